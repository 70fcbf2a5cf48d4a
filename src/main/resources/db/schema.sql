-- H2数据库结构：连接打开时由URL中的INIT执行，每个业务部分一个脚本，脚本可重复执行
RUNSCRIPT FROM 'classpath:db/authorize.sql';
RUNSCRIPT FROM 'classpath:db/dyform.sql';
RUNSCRIPT FROM 'classpath:db/logback.sql';
RUNSCRIPT FROM 'classpath:db/attach.sql';
