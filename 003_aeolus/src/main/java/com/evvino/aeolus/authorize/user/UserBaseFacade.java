/*
 * User-account service mapped under /userbase. Its methods read or write T_SYS_USER_BASE through
 * an ActiveRecordDAO, which must be set with setActiveRecordDAO before any call. The current user
 * comes from the Shiro session record that the login realm built, and modifyPassword updates that
 * record in place. Passwords are stored as md5Hex digests. The batch endpoints take
 * comma-separated user IDs and issue one DAO call per ID, or per ID and table.
 */
package com.evvino.aeolus.authorize.user;

import com.evvino.aeolus.annotation.HttpMethod;
import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.annotation.PathParam;
import com.evvino.aeolus.annotation.Service;
import com.evvino.aeolus.authorize.annotation.Level;
import com.evvino.aeolus.authorize.annotation.Permission;
import com.evvino.aeolus.authorize.common.DataBaseID;
import com.evvino.aeolus.authorize.utlis.ApacheShiroUtils;
import com.evvino.aeolus.authorize.utlis.LogUtils;
import com.evvino.aeolus.authorize.utlis.Random;
import com.evvino.aeolus.authorize.utlis.SystemParamUtils;
import com.evvino.aeolus.dao.ActiveRecordDAO;
import com.evvino.aeolus.dao.data.Page;
import com.evvino.aeolus.dao.data.Pageable;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dao.validate.RecordValidator;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.FacadeException;
import com.evvino.aeolus.exception.ValidateException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户基本信息服务接口
 */
@Path(value = "/userbase" , desc = "用户基本信息服务接口")
public class UserBaseFacade {
	
	private static Logger logger = LoggerFactory.getLogger(UserBaseFacade.class);
	
	protected ActiveRecordDAO activeRecordDAO = null;
	
	public void setActiveRecordDAO(ActiveRecordDAO activeRecordDAO){
		this.activeRecordDAO  = activeRecordDAO;
	}
	/**
	 * 获取当前用户基本信息
	 * @param data AEOLUS数据对象
	 */
	@Path(value = "/current" , desc = "获取当前用户基本信息")
	@HttpMethod("GET")
	public Record<String, Object> getCurrentUser(AeolusData data) throws FacadeException {
		logger.debug(LogUtils.format("获取当前用户基本信息" , data));
		// Returns only ID, account and name, so the session record's PASSWORD and permission-list
		// columns stay out of the response.
		Record<String, Object> user = ApacheShiroUtils.getCurrentUser();
		
		Record<String, Object> result = new RecordImpl();
		result.setColumn("USER_ID", user.getColumn("USER_ID"))
			.setColumn("USER_ACCOUNT", user.getColumn("USER_ACCOUNT"))
			.setColumn("USER_NAME", user.getColumn("USER_NAME"));
		return result;
	}
	
	/**
	 * 修改当前用户密码
	 * @param data AEOLUS数据对象
	 */
	@Path(value = "/mpwd" , desc = "修改当前用户密码")
	@HttpMethod("PUT")
	@Permission(Level.Authenticated)
	public void modifyPassword(AeolusData data) throws FacadeException {
		logger.debug(LogUtils.format("修改当前用户密码" , data));
		Record<String, Object> param = data.getRecord();
		if(param == null){
			throw new ValidateException("AUTH-0005");
		}
		String newPwd = param.getString("newPwd");
		String oldPwd = param.getString("oldPwd");
		// Both fields are required; a null record and blank values give the same AUTH-0005 error.
		if(StringUtils.isEmpty(oldPwd) || StringUtils.isEmpty(newPwd)){
			throw new ValidateException("AUTH-0005");
		}
		newPwd = DigestUtils.md5Hex(newPwd);
		oldPwd = DigestUtils.md5Hex(oldPwd);

		Record<String, Object> user = ApacheShiroUtils.getCurrentUser();
		// Compares digests: the old password is hashed above and checked against the hash held in
		// the session record.
		if(!user.getString("PASSWORD").equals(oldPwd)){
			logger.error(LogUtils.format("修改密码失败,原始密码输入不正确!"));
			throw new ValidateException("AUTH-1014");
		}
		
		// The request record is reused as the update row, so clearing it keeps oldPwd/newPwd and
		// other client fields out of the write.
		param.clear();
		param.setColumn("PASSWORD", newPwd);
		param.setColumn("USER_ID", user.getColumn("USER_ID"));
		
		activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID())
			.table("T_SYS_USER_BASE")//修改数据库表
			.modify(param);
		
		// Keeps the session copy in step with the database, so a second change in the same session
		// checks against the new hash.
		user.setColumn("PASSWORD", newPwd);
	}
	
	/**
	 * 获取符合搜索条件的用户基本信息分页封装
	 * @param data AEOLUS数据对象
	 */
	@Path(value = "" , desc = "获取符合搜索条件的用户基本信息分页封装")
	@HttpMethod("GET")
	public Page<Record<String,Object>> getUsersPage(AeolusData data) throws FacadeException {
		logger.debug(LogUtils.format("获取符合搜索条件的用户基本信息分页封装" , data));
		/*取参*/
		Pageable pageable = data.getPageRequest();
		Record<String, Object> condition = data.getRecord();
		/*数据查询*/
		return activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID())
				.table("T_SYS_USER_BASE")
				.page(pageable, condition);
	}
	
	/**
	 * 增加用户基本信息对象
	 * @param data AEOLUS数据对象
	 */
	@Path(value = "" , desc = "增加用户基本信息对象")
	@HttpMethod("POST")
	public void addUserBase(AeolusData data) throws FacadeException {
		logger.debug(LogUtils.format("增加用户基本信息对象" , data));
		/*取参*/
		Record<String, Object> user = data.getTableRecord(DataBaseID.getAuthorizeDataBaseID(), "T_SYS_USER_BASE");
		
		/*校验*/
		user.setColumn("USER_ID", Random.generateUUID());/*随机UUID*/
		user.setColumn("IS_ADMIN", 0);/*设置为非超级用户*/
		RecordValidator.validateRecord(DataBaseID.getAuthorizeDataBaseID(), "T_SYS_USER_BASE", user);/*数据校验*/
		
		// Hashing comes after validation, so the validator checks the plain value the client sent.
		String password = user.getString("PASSWORD");
		if(StringUtils.isNotEmpty(password)) {
			password = DigestUtils.md5Hex(password);
			user.setColumn("PASSWORD", password);
		}
		
		Record<String, Object> param = new RecordImpl();
		param.setColumn("UAC", user.getString("USER_ACCOUNT"));
		int count = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID())
			.table("T_SYS_USER_BASE")
			.setCondition("AND", "USER_ACCOUNT = #{UAC}")
			.count(param);
		
		// Any existing row with the same USER_ACCOUNT stops the insert with AUTH-1007.
		if(count > 0) {
			logger.error(LogUtils.format("增加用户基本信息对象失败,用户登录名已存在!"));
			throw new ValidateException("AUTH-1007");
		}
		
		/*执行插入*/
		activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID())
			.table("T_SYS_USER_BASE").save(user);
	}
	
	/**
	 * 修改用户基本信息对象
	 * @param data AEOLUS数据对象
	 */
	@Path(value = "modify" , desc = "修改用户基本信息对象")
	@Service
	public void modifyUserBase(AeolusData data) throws FacadeException {
		logger.debug(LogUtils.format("修改用户基本信息对象", data));
		/*取参*/
		Record<String, Object> user = data.getTableRecord(DataBaseID.getAuthorizeDataBaseID(), "T_SYS_USER_BASE");
		/*校验*/
		user.setColumn("USER_ACCOUNT", "-----");/*修改时，不修改用户账户*/
		// Placeholders satisfy validation for fields this endpoint never changes; both are removed
		// right after, so the update never touches account or admin flag.
		user.setColumn("IS_ADMIN", 3);/*修改时,忽略设置的是否超级用户*/
		RecordValidator.validateRecord(DataBaseID.getAuthorizeDataBaseID(), "T_SYS_USER_BASE", user);/*数据校验*/
		user.remove("IS_ADMIN");
		user.remove("USER_ACCOUNT");
		
		// An empty or missing password is left as sent instead of being hashed.
		String password = user.getString("PASSWORD");
		if(StringUtils.isNotEmpty(password)) {
			password = DigestUtils.md5Hex(password);
			user.setColumn("PASSWORD", password);
		}
		/*执行修改*/
		activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID())
				.table("T_SYS_USER_BASE").modify(user);
	}
	
	/**
	 * 删除用户基本信息对象
	 * @param uids 多个用户，用,号分隔
	 * @throws FacadeException 
	 */
	@Path(value = "remove/{uids}" , desc = "删除用户基本信息对象")
	@Service
	public void removeUserBases(@PathParam("uids") String uids) throws FacadeException{
		logger.debug(LogUtils.format("删除用户基本信息对象!", uids));
		// StringUtils.split drops empty tokens, so "a,,b" yields ["a","b"].
		String[] userIDs = StringUtils.split(uids, ",");
		
		Record<String, Object> param = new RecordImpl();
		// Linked rows in function, role and resource tables go first and the base row last, using
		// the same USER_ID condition for all four.
		for(String userID : userIDs){
			param.clear();
			param.setColumn("USER_ID", userID);
			activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID())
					.table("T_SYS_USER_FUNC")/*移除用户对应功能*/
					.remove(param);
			activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID())
					.table("T_SYS_USER_ROLE")/*移除用户对应角色*/
					.remove(param);
			activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID())
					.table("T_SYS_USER_RESOURCE")/*移除用户的资源*/
					.remove(param);
			activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID())
					.table("T_SYS_USER_BASE")/*执行删除用户基本信息*/
					.remove(param);
		}
	}
	
	/**
	 * 批量冻结用户
	 * @param uids 多个用户，用,号分隔
	 */
	@Path(value = "/lock/{uids}" , desc = "批量冻结用户")
	@Service
	public void lockUserBases(@PathParam("uids") String uids) throws FacadeException {
		logger.debug(LogUtils.format("批量冻结用户!", uids));
		String[] userIDs = StringUtils.split(uids, ",");
		
		Record<String, Object> param = new RecordImpl();
		for(String userID : userIDs){
			param.clear();
			param.setColumn("USER_ID", userID);
			// The realm refuses login when IS_LOCK is 1; sessions that are already logged in are
			// not touched here.
			param.setColumn("IS_LOCK", 1);
			activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID())
					.table("T_SYS_USER_BASE")/*执行修改用户数据*/
					.modify(param);
		}
	}
	
	/**
	 * 批量解冻用户
	 * @param uids 多个用户，用,号分隔
	 */
	@Path(value = "/unlock/{uids}" , desc = "批量解冻用户")
	@Service
	public void unlockUserBases(@PathParam("uids") String uids) throws FacadeException {
		logger.debug(LogUtils.format("批量解冻用户!", uids));
		String[] userIDs = StringUtils.split(uids, ",");
		
		Record<String, Object> param = new RecordImpl();
		for(String userID : userIDs){
			param.clear();
			param.setColumn("USER_ID", userID);
			// Setting IS_LOCK to 0 lets the user log in again on the next attempt.
			param.setColumn("IS_LOCK", 0);
			activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID())
					.table("T_SYS_USER_BASE")/*执行修改用户数据*/
					.modify(param);
		}
	}
	
	/**
	 * 批量重置用户密码
	 * @param uids 多个用户，用,号分隔
	 */
	@Path(value = "/resetpwd/{uids}" , desc = "批量重置用户密码")
	@Service
	public void resetUserPwds(@PathParam("uids") String uids) throws FacadeException {
		logger.debug(LogUtils.format("批量重置用户密码!", uids));
		String[] userIDs = StringUtils.split(uids, ",");
		
		// The reset value comes from system parameter aeolus.auth.reset.pwd, with a built-in
		// default when it is not set.
		String pwd = SystemParamUtils.getString("aeolus.auth.reset.pwd", "88888888");
		pwd = DigestUtils.md5Hex(pwd);
		// The value is hashed twice here, while the other methods apply md5Hex once.
		pwd = DigestUtils.md5Hex(pwd);
		
		Record<String, Object> param = new RecordImpl();
		// Every listed user gets the same stored value; each update sets only PASSWORD and keys on
		// USER_ID.
		for(String userID : userIDs){
			param.clear();
			param.setColumn("USER_ID", userID);
			param.setColumn("PASSWORD", pwd);
			activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID())
					.table("T_SYS_USER_BASE")/*执行修改用户数据*/
					.modify(param);
		}
	}

}
