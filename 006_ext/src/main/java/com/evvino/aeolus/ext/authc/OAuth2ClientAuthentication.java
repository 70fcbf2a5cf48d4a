/*
 * Handles the OAuth2 login callback. It reads the access token from the request and fetches the
 * current user's info from a URL held in a system parameter. It then logs in with a token built
 * from that info and the access token, and redirects to the configured success URL. Guest
 * permission lets a caller who is not yet logged in reach it.
 */
package com.evvino.aeolus.ext.authc;

import com.alibaba.fastjson.JSON;
import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.annotation.Redirect;
import com.evvino.aeolus.annotation.Service;
import com.evvino.aeolus.authorize.annotation.Level;
import com.evvino.aeolus.authorize.annotation.Permission;
import com.evvino.aeolus.authorize.authc.Authentication;
import com.evvino.aeolus.authorize.utlis.LogUtils;
import com.evvino.aeolus.authorize.utlis.SystemParamUtils;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.FacadeException;
import com.evvino.aeolus.exception.ValidateException;
import com.evvino.aeolus.ext.ExtConstant.SysParamKey;
import com.evvino.aeolus.ext.token.OAuth2ClientAuthToken;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.oltu.oauth2.common.OAuth;
import org.apache.oltu.oauth2.common.token.BasicOAuthToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OAuth2客户端登录服务
 * 认证服务器携带访问令牌将浏览器重定向至回调地址,以该令牌获取当前用户信息并登录
 */
@Path(value="/oauth2", desc="OAuth2客户端登录服务接口")
@Permission(Level.Guest)
public class OAuth2ClientAuthentication {
	private static Logger logger = LoggerFactory.getLogger(OAuth2ClientAuthentication.class);

	/**
	 * 登录回调:请求参数access_token为访问令牌,登录成功后重定向至系统参数aeolus.oauth2.login.success.url
	 */
	@Path(value="/callback", desc="OAuth2登录回调")
	@Service
	@Redirect(prefix="", suffix="")
	public String callback(AeolusData data) throws FacadeException {
		logger.debug(LogUtils.format("OAuth2登录回调", data));
		String accessToken = data.getRecord().getString(OAuth.OAUTH_ACCESS_TOKEN);
		Record<String, Object> userInfo = new RecordImpl<String, Object>();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(SystemParamUtils.getString(SysParamKey.AS_CURRENT_USER_INFO_URL_KEY)).openConnection();
			// The token is sent in the Authorization header, after the OAuth header name.
			conn.setRequestProperty(OAuth.HeaderType.AUTHORIZATION, OAuth.OAUTH_HEADER_NAME + " " + accessToken);
			try (InputStream in = conn.getInputStream()) {
				// The JSON object's fields are copied into the record that the login token
				// carries.
				userInfo.putAll(JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8)));
			}
		} catch (IOException e) {
			logger.error(LogUtils.format("登录失败,获取认证服务器用户信息失败!"), e);
			// Any IOException ends as validation error AUTH-1013. This includes an error status
			// from the server, since getInputStream throws on one.
			throw new ValidateException("AUTH-1013");
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		Authentication.login(new OAuth2ClientAuthToken(userInfo, new BasicOAuthToken(accessToken, OAuth.OAUTH_HEADER_NAME)));
		// Falls back to "/" when the success URL parameter is unset.
		return SystemParamUtils.getString(SysParamKey.OAUTH2_LOGIN_SUCCESS_URL_KEY, "/");
	}
}
