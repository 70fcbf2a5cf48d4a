/*
 * Static helpers read the current Apache Shiro subject and treat its principal as a Record holding
 * USER_ACCOUNT, USER_ID, USER_NAME, IS_ADMIN and PERMITTED_<METHOD>_URIS entries. When the
 * principal is not such a Record, the identity getters return null, return the client IP, or throw
 * an AUTH-0001 ValidateException. canCallUri lets admins through at once. For everyone else it
 * matches the URI against pattern lists taken from PermissionContext, the user record or a
 * database query of anonymous resources, using the shared path matcher. A per-thread client IP,
 * stored with setClientIP, takes the place of the account when there is no subject or no Record
 * principal.
 */
package com.evvino.aeolus.authorize.utlis;

import com.evvino.aeolus.authorize.common.DataBaseID;
import com.evvino.aeolus.authorize.common.PermissionContext;
import com.evvino.aeolus.dao.ActiveRecordDAO;
import com.evvino.aeolus.dao.ActiveRecordDAOImpl;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.exception.ValidateException;
import com.evvino.aeolus.util.AntPathMatcher;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;

/**
 * apache shiro工具类
 * 
 */
public final class ApacheShiroUtils {

	/**
	 * Holds one value per thread and nothing here removes it, so an IP set on a thread stays until
	 * setClientIP overwrites it.
	 */
	private static final ThreadLocal<String> CLIENT_IP = new ThreadLocal<String>();

	/**
	 * One instance is shared by all threads, and canAccess passes each stored entry as the pattern
	 * and the requested URI as the path.
	 */
	private static AntPathMatcher pathMatcher = new AntPathMatcher();

	private ApacheShiroUtils() {
	}

	/**
	 * 获得当前用户账号
	 * 
	 * @return String 非登录状态下返回客户端IP
	 */
	public static String getCurrentUserAccount() {
		Subject currentUser = null;
		try {
			currentUser = SecurityUtils.getSubject();
		} catch (Exception e) {// 表明当前上下文中不存在安全管理器对象
			return getClientIP();
		}

		// A principal that is not a Record, including null for an anonymous subject, falls through
		// to the thread's IP, which is null if none was set.
		Object principal = currentUser.getPrincipal();
		if ((principal != null) && (principal instanceof Record)) {
			@SuppressWarnings("unchecked")
			Record<String, Object> record = (Record<String, Object>) principal;
			return record.getString("USER_ACCOUNT");
		}
		return getClientIP();
	}

	/**
	 * 获得当前用户
	 * 
	 * @return Record<String,Object>
	 * @throws ValidateException
	 *             [AUTH-0001] 非登录状态
	 * 
	 */
	public static Record<String, Object> getCurrentUser() throws ValidateException {
		// Unlike getCurrentUserAccount, this does not catch a failure of getSubject, so that
		// exception reaches the caller.
		Subject currentUser = SecurityUtils.getSubject();
		Object principal = currentUser.getPrincipal();

		if ((principal != null) && (principal instanceof Record)) {
			@SuppressWarnings("unchecked")
			Record<String, Object> record = (Record<String, Object>) principal;
			return record;
		} else {
			throw new ValidateException("AUTH-0001");
		}
	}

	/**
	 * 判断是否为管理员
	 * 
	 * @return boolean
	 * 
	 */
	public static boolean isAdmin() {
		Subject currentUser = SecurityUtils.getSubject();
		Object principal = currentUser.getPrincipal();
		if ((principal != null) && (principal instanceof Record)) {
			@SuppressWarnings("unchecked")
			Record<String, Object> record = (Record<String, Object>) principal;

			Integer admin = record.getInteger("IS_ADMIN");
			// Only the exact value 1 counts as admin; null, 0 or any other number gives false.
			if ((admin != null) && (1 == admin)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 判断是否是登录状态
	 * 
	 * @return boolean
	 * 
	 */
	public static boolean isAuthenticated() {
		Subject currentUser = SecurityUtils.getSubject();

		return currentUser.isAuthenticated();
	}

	// 角色先忽略
	/**
	 * 
	 * 判断当前用户是否能访问某资源
	 * 
	 * @param methodName
	 *            请求方法(get post delete put)
	 * @param uri
	 *            请求资源
	 * @return boolean
	 */
	@SuppressWarnings("unchecked")
	public static boolean canCallUri(String methodName, String uri) {
		// A null or empty method or URI is denied before the subject is consulted.
		if (StringUtils.isEmpty(methodName) || StringUtils.isEmpty(uri)) {
			return false;
		}

		Subject subject = SecurityUtils.getSubject();

		// Only authenticated subjects reach the per-user checks, and all other subjects take the
		// guest branch.
		if (subject.isAuthenticated()) {
			Object principal = subject.getPrincipal();
			if ((principal != null) && (principal instanceof Record)) {
				Record<String, Object> user = (Record<String, Object>) principal;
				// 如果是管理员直接可以访问全部资源，不受限制
				Integer admin = user.getInteger("IS_ADMIN");
				if ((admin != null) && (1 == admin)) {
					return true;
				}
				// The key is derived from the method, so "get" becomes "PERMITTED_GET_URIS". The
				// stored value is cast unchecked to List<String>: a value of another type fails
				// with ClassCastException, and a missing one matches nothing.
				String key = new StringBuilder("PERMITTED_").append(methodName.toUpperCase()).append("_URIS").toString();

				// 登录用户的基本权限可以访问所有登录用户允许访问的资源
				if (canAccess(uri, PermissionContext.getGuestUris(methodName))
						|| canAccess(uri, PermissionContext.getAuthenticatedUris(methodName))
						|| canAccess(uri, (List<String>) user.get(key))) {
					return true;
				}
				return false;
			} else {
				// An authenticated subject whose principal is not a Record is denied.
				return false;
			}
		} else {
			// 未登录用户只允许访问游客资源
			if (canAccess(uri, PermissionContext.getGuestUris(methodName))
					|| canAccess(uri, ApacheShiroUtils.getDbGuestUris(methodName.toUpperCase()))) {
				// A guest is allowed if the URI matches the configured guest patterns or the
				// anonymous resources loaded from the database; that database list is consulted
				// only in this unauthenticated branch.
				return true;
			}
			return false;
		}
	}

	private static List<String> getDbGuestUris(String methodName) {
		try {
			ActiveRecordDAO dao = ActiveRecordDAOImpl.getInstance();
			// Runs the anonymous-resource statement against the authorize database on every call,
			// with the upper-cased method as its parameter; nothing is cached here.
			return dao.statement(DataBaseID.getAuthorizeDataBaseID()).loadList("Authrorize.getAnonymousResources",
					methodName.toUpperCase());
		} catch (DAOException e) {
			// A DAOException becomes null, which canAccess treats as no match, so a database
			// failure denies access instead of throwing.
			return null;
		}
	}

	private static boolean canAccess(String uri, List<String> uris) {
		// A null or empty list matches nothing.
		if ((uris == null) || (uris.isEmpty())) {
			return false;
		}
		Iterator<String> iterator = uris.iterator();
		while (iterator.hasNext()) {
			String temp = iterator.next();
			// Returns on the first matching pattern, so the order of the list does not change the
			// result.
			if (pathMatcher.match(temp, uri)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获得当前用户ID
	 * 
	 * @return String (非登录状态返回null)
	 * 
	 */
	public static String getCurrentUserID() {
		Subject currentUser = SecurityUtils.getSubject();
		Object principal = currentUser.getPrincipal();

		if ((principal != null) && (principal instanceof Record)) {
			@SuppressWarnings("unchecked")
			Record<String, Object> record = (Record<String, Object>) principal;
			return record.getString("USER_ID");
		} else {
			return null;
		}
	}

	/**
	 * 获得当前用户名
	 * 
	 * @return String (非登录状态返回null）
	 * 
	 */
	public static String getCurrentUserName() {
		Subject currentUser = SecurityUtils.getSubject();
		Object principal = currentUser.getPrincipal();

		if ((principal != null) && (principal instanceof Record)) {
			@SuppressWarnings("unchecked")
			Record<String, Object> record = (Record<String, Object>) principal;
			return record.getString("USER_NAME");
		} else {
			return null;
		}
	}

	/**
	 * 获取会话(无条件)
	 * 
	 * @return
	 */
	public static Session getSession() {
		Subject subject = SecurityUtils.getSubject();

		// Shiro's no-argument getSession creates a session if none exists, so calling this starts
		// one even for an anonymous subject.
		return subject.getSession();
	}

	/**
	 * 获取会话ID
	 * 
	 * @return
	 */
	public static String getSessionID() {
		// The id is rendered with toString, whatever id type the session manager uses.
		return getSession().getId().toString();
	}

	/**
	 * 添加客户端IP
	 * 
	 * @param clientIP
	 */
	public static void setClientIP(String clientIP) {
		CLIENT_IP.set(clientIP);
	}

	/**
	 * 获取客户端IP
	 * 
	 * @return
	 */
	public static String getClientIP() {
		return CLIENT_IP.get();
	}
}
