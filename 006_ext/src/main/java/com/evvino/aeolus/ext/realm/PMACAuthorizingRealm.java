/*
 * Adds per-user extension columns to an account-password login. It can also refuse that login,
 * based on a flag in T_USER_EXT_INFO.
 */
package com.evvino.aeolus.ext.realm;

import com.evvino.aeolus.authorize.realm.AeolusAccountPasswordAuthorizingRealm;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.util.CollectionUtils;

import org.apache.shiro.authc.AuthenticationException;

public class PMACAuthorizingRealm extends AeolusAccountPasswordAuthorizingRealm {

	protected void addExtensionInfo(Record<String, Object> user) throws DAOException {

		String userID = user.getString("USER_ID");

		// 获取用户扩展信息
		Record<String, Object> ext = activeRecordDAO
			.auto()
			.table("T_USER_EXT_INFO")
			.<String, Object> get(userID);

		if (!CollectionUtils.isEmpty(ext)) {

			Integer allow = ext.getInteger("N_ALLOW_AP_AUTH");
			// A missing flag or any non-zero value allows the login; only 0 rejects it.
			if(allow != null && allow == 0)
				throw new AuthenticationException("该用户不允许使用账号密码登录");

			// Extension columns overwrite user columns that have the same name.
			user.putAll(ext);
		}

	}

}
