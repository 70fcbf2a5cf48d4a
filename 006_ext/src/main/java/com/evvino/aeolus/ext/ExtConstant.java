/*
 * Holds the string constants the extension module shares: the table and view names the user facade
 * passes to its DAO, a request parameter key, and property keys for the OAuth2 login settings.
 * Nested interfaces keep each group under its own prefix, as in ExtConstant.TableName.USER_VIEW.
 */
package com.evvino.aeolus.ext;

/**
 * 描述:系统用户相关常量信息
 */
public interface ExtConstant {

    interface TableName {
        // 证书数据表
        String CERT_INFO = "T_CERT_INFO";

        // CA用户信息表
        String CA_USER_INFO = "T_CA_USER_INFO";

        // 证书CA用户视图
        String CERT_CA_USER_VIEW = "V_CERT_USER_INFO";

        // 扩展信息数据表
        String USER_EXT_INFO = "T_USER_EXT_INFO";

        // 用户信息视图
        String USER_VIEW = "V_USER_INFO";

        @Override
        String toString();
    }

    String USER_TYPE_PARAM_KEY = "user_type";

    @Override
    String toString();

    interface SysParamKey {
        // OAUTH2登录成功后跳转地址的参数键
        String OAUTH2_LOGIN_SUCCESS_URL_KEY = "aeolus.oauth2.login.success.url";
        // CAS系统登录成功后获取当前用户信息的Url地址
        String AS_CURRENT_USER_INFO_URL_KEY = "aeolus.oauth2.as.current.user.info.url";
        // CAS系统登录成功后获取当前用户证书信息的Url地址
        String AS_CURRENT_CERT_INFO_URL_KEY = "aeolus.oauth2.as.current.cert.info.url";

        @Override
        String toString();
    }
}
