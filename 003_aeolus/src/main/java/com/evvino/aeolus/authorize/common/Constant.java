/*
 * Shared constants for the authorization module: date patterns, maximum lengths for function and
 * dictionary codes, defaults and parameter keys for startup resource registration, the reset
 * password and the login page. The nested TableName and DBID interfaces group the database table
 * names and the data source identifiers. Names ending in _KEY hold parameter keys, and they sit
 * beside the default values they relate to.
 */
package com.evvino.aeolus.authorize.common;

/**
 * 静态常量定义
 */
public interface Constant {
	/** 常规时间显示字符串 */
	public static final String DATE_YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH:mm:ss";
	/** 常规时间显示字符串 */
	public static final String DATE_YYYY_MM_DD = "yyyy-MM-dd";
	/** 常规时间显示字符串 */
	public static final String DATE_YYYY_MM = "yyyy-MM";
	
	/**系统分隔符*/
	public static final String LINE_SEPARATOR=System.getProperty("line.separator");
	
	/** 功能代码最大长度 */
	public final static int FUNC_CODE_MAX_LENGTH = 100;
	/** 功能代码层级码最大长度 */
	public final static int FUNC_LAYER_CODE_MAX_LENGTH=4;
	
	/** 字典代码最大长度 */
	public final static int DICT_CODE_MAX_LENGTH = 1000;
	/** 字典代码层级码最大长度 */
	public final static int DICT_LAYER_CODE_MAX_LENGTH=8;
	
	/**系统启动初始化 需要注册的资源类型
	 * 0 :Service 服务类型
	 * 1 :Handler 过滤处理类
	 * 2 :所有类型
	 */
	public final static int INIT_RESOURCE_TYPE=2;
	
	/** 需要注册的资源类型(键值) */
	public final static String INIT_RESOURCE_TYPE_KEY="aeolus.auth.resource.init.type";
	
	/** 重置密码值  */
	public final static String RESET_PASSWORD="88888888";
	
	/** 重置密码系统参数值(KEY) */
	public final static String RESET_PASSWORD_KEY="aeolus.auth.reset.pwd";
	
	/** 登录页面地址 */
	public final static String LOGIN_URL_KEY="aeolus.auth.login.url";
	
	/**
	 * Redeclares Object.toString with no change in behaviour; implementers still use Object's
	 * version unless they override it.
	 */
	@Override
	String toString();
	
	/**
	 * 数据表名定义
	 */
	public static interface TableName{
		/**操作日志表*/
		public static final String OPERAT_LOG = "T_OPERAT_LOG";	
		/**访问日志表*/
		public static final String LOGGING_EVENT = "LOGGING_EVENT";
		/**
		 * Further log tables, named with LOGGING_EVENT as their prefix.
		 */
		public static final String LOGGING_EVENT_PROPERTY = "LOGGING_EVENT_PROPERTY";
		public static final String LOGGING_EVENT_EXCEPTION = "LOGGING_EVENT_EXCEPTION";
		/**系统用户基本信息表名称*/
		public static final String USER_BASE = "T_SYS_USER_BASE";
		/**系统功能信息表名称*/
		public static final String FUNC_INFO = "T_SYS_FUNC_INFO";
		/**系统角色资源信息表名称*/
		public static final String RESOURCE_INFO = "T_SYS_RESOURCE_INFO";
		/**系统角色信息表名称*/
		public static final String ROLE_INFO = "T_SYS_ROLE_INFO"; 
		/**系统角色功能关系表名称*/
		public static final String ROLE_FUNC = "T_SYS_ROLE_FUNC";
		/**系统角色资源（服务）关系表名称*/
		public static final String ROLE_RESOURCE = "T_SYS_ROLE_RESOURCE";
		/**系统用户功能关系表名称*/
		public static final String USER_FUNC = "T_SYS_USER_FUNC";
		/**系统用户资源（服务）关系表名称*/
		public static final String USER_RESOURCE = "T_SYS_USER_RESOURCE";
		/**系统用户角色关系表名称*/
		public static final String USER_ROLE = "T_SYS_USER_ROLE";	
		/**系统参数信息表名称*/
		public static final String PARAM = "T_SYS_PARAM";	
		/**字典信息表名称*/
		public static final String DICT = "T_SYS_DICT";
		/**用户附件类型表名*/
		public static final String T_ATTACH_TYPE_INFO = "T_ATTACH_TYPE_INFO";
		/**附件类型角色表名*/
		public static final String T_ATTACH_TYPE_ROLE = "T_ATTACH_TYPE_ROLE";
		/**用户附件文件基本信息表*/
		public static final String T_ATTACH_FILE_INFO = "T_ATTACH_FILE_INFO";
		/**内部文件引用表*/
		public static final String T_ATTACH_FILE_REFERENCE = "T_ATTACH_FILE_REFERENCE";
		
		/**
		 * Same redeclaration of Object.toString as the outer interface, with no effect on
		 * behaviour.
		 */
		@Override
		String toString();
	}
	
	/**
	 * 数据库标识定义
	 */
	public static interface DBID{
		
		/**日志数据源标识*/
		public static final String LOG_ID = "log";
		/**
		 * DataBaseID.getLogDataBaseID looks up this key and passes the configured default scan ID
		 * as the fallback, not LOG_ID.
		 */
		public static final String LOG_ID_KEY = "aeolus.auth.db.log.id";
		/**系统数据源标识*/
		public static final String AUTHORIZE_ID = "authorize";
		/**
		 * DataBaseID.getAuthorizeDataBaseID looks up this key and also passes the default scan ID
		 * as the fallback, not AUTHORIZE_ID.
		 */
		public static final String AUTHORIZE_ID_KEY = "aeolus.auth.db.authorize.id";
		
		/**
		 * Same redeclaration of Object.toString, with no effect on behaviour.
		 */
		@Override
		String toString();
	}
}
