/*
 * Shiro realm that logs users in and grants their permissions from the authorize database. Login
 * looks up the T_SYS_USER_BASE row by account, rejects missing or locked users, and runs a
 * subclass hook. For non-admins it also attaches per-HTTP-method lists of allowed URIs to that
 * row. The row then becomes the principal, with its stored PASSWORD as the credential Shiro checks
 * against the token. Later, authorization reads the same principal back: admins get wildcard
 * permissions and everyone else gets role IDs from a named statement.
 */
package com.evvino.aeolus.authorize.realm;

import com.evvino.aeolus.authorize.common.DataBaseID;
import com.evvino.aeolus.authorize.utlis.LogUtils;
import com.evvino.aeolus.dao.ActiveRecordDAO;
import com.evvino.aeolus.dao.ActiveRecordDAOImpl;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.exception.DAOException;

import java.util.LinkedList;
import java.util.List;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * 基本认证实现
 */
public class AeolusAccountPasswordAuthorizingRealm extends AuthorizingRealm {
	
	private static Logger logger = LoggerFactory.getLogger(AeolusAccountPasswordAuthorizingRealm.class);
	
	/**
	 * Shared DAO instance; protected so subclasses that override getUser or addExtensionInfo can
	 * run their own queries.
	 */
	protected ActiveRecordDAO activeRecordDAO = ActiveRecordDAOImpl.getInstance();
	
	@Override 
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
		//授权
		Record<String,Object> user = (Record<String,Object>) principals.getPrimaryPrincipal();
		
		// The principal is the user Record that buildAuthcInfo put in, so its columns are
		// available here without another query.
		logger.debug(LogUtils.format("获取用户的权限" , user));
		
		int admin = user.getInteger("IS_ADMIN");
		SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
		
		// Admins get both "*" and "*:*" so that either permission form matches, and they skip the
		// role lookup.
		if(1 == admin){
			info.addStringPermission("*");
			info.addStringPermission("*:*");
			return info;
		}
		
		try {
			ActiveRecordDAO dao = ActiveRecordDAOImpl.getInstance();
			List<String> roleIDs = dao.statement(DataBaseID.getAuthorizeDataBaseID()).loadList("Authrorize.getUserRoleIDs", user.getString("USER_ID"));
			// Role IDs come from the user's USER_ID; if the query fails, the log entry is the only
			// trace and the returned info has no roles.
			info.addRoles(roleIDs);
		} catch (DAOException e) {
			logger.error(LogUtils.format("获取授权信息时发生异常!"), e);
		}
		return info;
	}
	
	@Override
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authcToken) {
		//登录验证
		logger.debug(LogUtils.format("触发登录请求" , authcToken.getPrincipal()));
		Record<String, Object> user = null;
		try{
			// getUser casts the token to UsernamePasswordToken, which supports() guarantees.
			user = getUser(authcToken);
			
			if(user == null){
				throw new UnknownAccountException();
			}
			
			// Runs only for a found user and before the lock check, so a subclass can add columns
			// to the principal; a DAOException it throws fails the login the same way as a lookup
			// failure.
			addExtensionInfo(user);
		} catch (DAOException e) {
			logger.error(LogUtils.format("登录时发生异常" , authcToken.getPrincipal() , e.getErrorDesc()), e);
			// Wrapping the DAO error lets Shiro report a failed login instead of a data-layer
			// exception.
			throw new AuthenticationException(e);
		}
		
		int lock = user.getInteger("IS_LOCK");
		if(1 == lock){
			throw new LockedAccountException();
		}
		
		// Admins skip the URI lists because their wildcard permissions already cover everything.
		if(1 != user.getInteger("IS_ADMIN")){
			doGetUserResourcesInfo(user);
		}
		
		return buildAuthcInfo(user);
	}
	
	/**
	 * 组装安全认证信息
	 */
	protected AuthenticationInfo buildAuthcInfo(Record<String, Object> user){
		// The full user Record is the principal, and the stored PASSWORD is the credential Shiro's
		// matcher compares with the submitted password.
		return new SimpleAuthenticationInfo(user, user.getString("PASSWORD"), getName());
	}
	
	/**
	 * 获取用户信息
	 */
	protected Record<String , Object> getUser(AuthenticationToken authcToken) throws DAOException{
		UsernamePasswordToken token = (UsernamePasswordToken) authcToken;
		Record<String, Object> param = new RecordImpl();
		param.setColumn("account", token.getUsername());
		// Matches only on USER_ACCOUNT; the account name comes from the token's username.
		return activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID())
				.table("T_SYS_USER_BASE")
				.setCondition("AND", "USER_ACCOUNT=#{account}")
				.get(param);
	}
	
	/**
	 * 子类扩展的取用户身份时，设置附加的无附带信息
	 */
	protected void addExtensionInfo(Record<String, Object> user) throws DAOException{
		
	}
	
	/** 
	 * 用于获取用户的资源权限信息
	 */
	protected void doGetUserResourcesInfo(Record<String, Object> user){
		// Each list is filled from the user's resource rows and stored on the user as a
		// PERMITTED_*_URIS column.
		List<Record<String, Object>> resources = null;
		List<String> getUris = new LinkedList<String>();
		List<String> postUris = new LinkedList<String>();
		List<String> putUris = new LinkedList<String>();
		List<String> deleteUris = new LinkedList<String>();
		List<String> headUris = new LinkedList<String>();
		List<String> optionsUris = new LinkedList<String>();
		List<String> serviceUris = new LinkedList<String>();
		try {
			resources = activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).selectList("Authrorize.getUserResources" , user);
			
			if(resources != null && !resources.isEmpty()){
				String method = null;
				String uri = null;
				for(Record<String, Object> rs : resources){
					method = rs.getString("HTTP_METHOD");
					uri = rs.getString("RESOURCE_URI");

					// Example: rows (GET,/a), (SERVICE,/b) and (HEAD,/c) give GET [/a,/b],
					// POST/PUT/DELETE [/b], HEAD [/c], OPTIONS [] and SERVICE [/a,/b]. Any other
					// method value is ignored.
					if("GET".equalsIgnoreCase(method)){
						getUris.add(uri);
						serviceUris.add(uri);
					}else if("POST".equalsIgnoreCase(method)){
						postUris.add(uri);
						serviceUris.add(uri);
					}else if("PUT".equalsIgnoreCase(method)){
						putUris.add(uri);
						serviceUris.add(uri);
					}else if("DELETE".equalsIgnoreCase(method)){
						deleteUris.add(uri);
						serviceUris.add(uri);
					}else if("HEAD".equalsIgnoreCase(method)){
						headUris.add(uri);
					}else if("OPTIONS".equalsIgnoreCase(method)){
						optionsUris.add(uri);
					}else if("SERVICE".equalsIgnoreCase(method)){
						getUris.add(uri);
						postUris.add(uri);
						putUris.add(uri);
						deleteUris.add(uri);
						serviceUris.add(uri);
					}
				}
			}
			
		} catch (DAOException e) {
			// A failed query only logs; the lists stay empty but are still set below, so login
			// goes on with no URI access.
			logger.warn(LogUtils.format("获取资源信息时发生异常" , user) , e);
		}
		
		user.setColumn("PERMITTED_GET_URIS", getUris);
		user.setColumn("PERMITTED_POST_URIS", postUris);
		user.setColumn("PERMITTED_PUT_URIS", putUris);
		user.setColumn("PERMITTED_DELETE_URIS", deleteUris);
		user.setColumn("PERMITTED_HEAD_URIS", headUris);
		user.setColumn("PERMITTED_OPTIONS_URIS", optionsUris);
		user.setColumn("PERMITTED_SERVICE_URIS", serviceUris);
	}
	
	@Override 
	public boolean supports(AuthenticationToken token) {
		// Restricts this realm to username/password logins, which matches the cast in getUser.
		return token instanceof UsernamePasswordToken;
	}
	
}
