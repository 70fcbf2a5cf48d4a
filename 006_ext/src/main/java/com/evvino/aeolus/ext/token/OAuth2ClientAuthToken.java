/*
 * Carries the user info returned by an OAuth2 provider, together with the OAuth token, into the
 * authentication flow.
 */
package com.evvino.aeolus.ext.token;

import com.evvino.aeolus.dao.data.Record;

import org.apache.oltu.oauth2.common.token.OAuthToken;
import org.apache.shiro.authc.AuthenticationToken;

public class OAuth2ClientAuthToken implements AuthenticationToken {

	private static final long serialVersionUID = -1806776026526236115L;

	private Record<String, Object> userInfo;
	private OAuthToken token;

	public OAuth2ClientAuthToken(Record<String, Object> userInfo, OAuthToken token) {
		this.userInfo = userInfo;
		this.token = token;
	}

	@Override
	public Object getCredentials() {
		// The login name doubles as the credential, so no password travels with this token.
		return userInfo.getString("V_LOGIN_NAME");
	}

	@Override
	public Object getPrincipal() {
		return userInfo.getString("V_LOGIN_NAME");
	}

	public Record<String, Object> getUserInfo() {
		return userInfo;
	}

	public OAuthToken getToken() {
		return token;
	}

}
