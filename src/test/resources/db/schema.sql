-- 测试用数据库结构：在测试类路径上替代 src/main/resources/db/schema.sql，执行同样的脚本并加入测试数据
RUNSCRIPT FROM 'classpath:db/authorize.sql';
RUNSCRIPT FROM 'classpath:db/dyform.sql';
RUNSCRIPT FROM 'classpath:db/logback.sql';
RUNSCRIPT FROM 'classpath:db/attach.sql';
-- 程序启动时由SystemParamPlugIn发布的参数
MERGE INTO T_SYS_PARAM (PARAM_ID, PARAM_KEY, PARAM_VALUE) KEY (PARAM_ID) VALUES ('SYSTEST1', 'sys.test.boot', 'on');
