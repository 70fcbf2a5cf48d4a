/*
 * Authenticates users who arrive with an OAuth2 token, and builds the user record the rest of the
 * login flow works with. The login name in the token selects a row in T_SYS_USER_BASE. An
 * extension row, if one exists, can change which ID is used to read V_USER_INFO. The provider's
 * user info and the access token are then merged into that record. The record becomes both the
 * principal and the source of the stored credential.
 */
package com.evvino.aeolus.ext.realm;

import com.evvino.aeolus.authorize.realm.AeolusAccountPasswordAuthorizingRealm;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.ext.token.OAuth2ClientAuthToken;
import com.evvino.aeolus.util.CollectionUtils;

import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;

public class OAuth2ClientAuthTokenRealm extends AeolusAccountPasswordAuthorizingRealm {

	@Override
	public boolean supports(AuthenticationToken token) {
		// Only OAuth2 client tokens reach this realm; other token types fall through to other
		// realms.
		return token instanceof OAuth2ClientAuthToken;
	}

	@Override
	protected AuthenticationInfo buildAuthcInfo(Record<String, Object> user) {
		// The stored credential is USER_ACCOUNT, which the lookup matched against the token's
		// login name, so no password is compared.
		return new SimpleAuthenticationInfo(user, user.getString("USER_ACCOUNT"), getName());
	}

	@Override
	protected Record<String, Object> getUser(AuthenticationToken authcToken) throws DAOException {

		OAuth2ClientAuthToken token = (OAuth2ClientAuthToken) authcToken;
		// The principal is the provider's V_LOGIN_NAME, matched against USER_ACCOUNT.
		String account = (String) token.getPrincipal();

		// 获取用户基本信息
		Record<String, Object> param = new RecordImpl();
		param.setColumn("account", account);
		Record<String, Object> userBase = activeRecordDAO
			.auto()
			.table("T_SYS_USER_BASE")
			.setCondition("AND", "USER_ACCOUNT=#{account}")
			.<String, Object> get(param);
		// 账号不存在时返回null,由父类抛出UnknownAccountException
		if (userBase == null) {
			return null;
		}
		String userID = userBase.getString("USER_ID");

		// 获取用户扩展信息
		Record<String, Object> ext = activeRecordDAO
			.auto()
			.table("T_USER_EXT_INFO")
			.<String, Object> get(userID);

		// When an extension row exists, its ID replaces USER_ID as the key for the view lookup
		// below.
		if (!CollectionUtils.isEmpty(ext)) {
			userID = ext.getString("ID");
		}

		// 获取用户信息视图信息
		param.clear();
		param.<String, Object> setColumn("uid", userID);
		Record<String, Object> user = activeRecordDAO
			.auto()
			.table("V_USER_INFO")
			.setCondition("AND", "USER_ID = #{uid}")
			.<String, Object> get(param);

		// Provider fields overwrite view columns that share the same key.
		user.putAll(token.getUserInfo());// 将认证用户信息放入账号信息

		user.setColumn("ACCESS_TOKEN", token.getToken().getAccessToken());
		// The whole OAuthToken is kept alongside the bare access string.
		user.setColumn("OAUTH2_TOKEN", token.getToken());

		return user;

	}
}
