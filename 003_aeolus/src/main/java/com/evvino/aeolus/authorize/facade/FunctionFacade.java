/*
 * Serves the menu tree stored in T_SYS_FUNC_INFO as HTTP endpoints for paged listing, top-level
 * listing, child lookup, add, modify and remove. Each read sends administrators to an all-menus
 * query and everyone else to a per-user query keyed by the current user's ID. Every write keeps
 * three columns consistent with each other: PARENT_ID links, the IS_LEAF flag and FUNC_CODE.
 * FUNC_CODE is built from the parent's code, and the modify path relies on a descendant's code
 * starting with its ancestor's code. activeRecordDAO must be injected through setActiveRecordDAO
 * before any endpoint runs.
 */
package com.evvino.aeolus.authorize.facade;

import com.evvino.aeolus.annotation.HttpMethod;
import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.annotation.PathParam;
import com.evvino.aeolus.annotation.Service;
import com.evvino.aeolus.authorize.common.DataBaseID;
import com.evvino.aeolus.authorize.utlis.ApacheShiroUtils;
import com.evvino.aeolus.authorize.utlis.GenerateCodeUtils;
import com.evvino.aeolus.authorize.utlis.LogUtils;
import com.evvino.aeolus.authorize.utlis.Random;
import com.evvino.aeolus.dao.ActiveRecordDAO;
import com.evvino.aeolus.dao.data.Page;
import com.evvino.aeolus.dao.data.Pageable;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dao.validate.RecordValidator;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.FacadeException;
import com.evvino.aeolus.exception.ValidateException;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p>菜单服务接口</p>
 *
 */
@Path(value = "/func", desc = "菜单服务接口")
public class FunctionFacade {

	private static Logger logger = LoggerFactory.getLogger(FunctionFacade.class);

	/**
	 * Stays null until setActiveRecordDAO is called, and every endpoint dereferences it on each
	 * call.
	 */
	protected ActiveRecordDAO activeRecordDAO = null;

	/**
	 * <p>获取当前用户所具有且符合搜索条件的菜单信息分页封</p>
	 *
	 * @param data
	 * @return
	 * @throws FacadeException
	 */
	@Path(value = "", desc = "获取当前用户所具有且符合搜索条件的菜单信息分页封")
	@HttpMethod(value = "GET")
	public Page<Record<String, Object>> getCurrentUserFuncsPage(AeolusData data) throws FacadeException {

		logger.debug(LogUtils.format("获取当前用户所具有且符合搜索条件的菜单信息分页封", data));

		// Admin status and user ID come from the Shiro subject bound to the current request, so
		// results differ per caller.
		boolean admin = ApacheShiroUtils.isAdmin();
		String userID = ApacheShiroUtils.getCurrentUserID();

		Pageable pageable = data.getPageRequest();
		Record<String, Object> param = data.getRecord();

		// Administrators get the unfiltered query, and the request record is passed through as is,
		// which may be null.
		if (admin) {
			return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID())
					.selectPage("Function.getAllFunctionsCount", "Function.getAllFunctions", pageable, param);
		} else {
			// The per-user query needs a record to carry USER_ID, so a missing search record
			// becomes an empty one.
			if (param == null) {
				param = new RecordImpl();
			}
			// This overwrites any USER_ID the request carried, so a non-admin's page is scoped to
			// the logged-in user.
			param.setColumn("USER_ID", userID);
			return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID())
					.selectPage("Function.getUserFunctionsCount", "Function.getUserFunctions", pageable, param);
		}
	}

	/**
	 * <p>获取当前用户所具有且符合搜索条件的顶层菜单信息分页封装</p>
	 *
	 * @param data
	 * @return
	 * @throws FacadeException
	 */
	@Path(value = "tree", desc = "获取当前用户所具有且符合搜索条件的顶层菜单信息分页封装")
	@HttpMethod(value = "GET")
	public Page<Record<String, Object>> getCurrentUserTopFuncsPage(AeolusData data) throws FacadeException {

		logger.debug(LogUtils.format("获取当前用户所具有且符合搜索条件的顶层菜单信息分页封装", data));

		boolean admin = ApacheShiroUtils.isAdmin();
		String userID = ApacheShiroUtils.getCurrentUserID();

		Pageable pageable = data.getPageRequest();
		Record<String, Object> param = data.getRecord();

		// Uses the same admin/user split as the full listing, but with the top-level menu queries.
		if (admin) {
			return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID())
					.selectPage("Function.getAllTopFuncsCount", "Function.getAllTopFuncs", pageable, param);
		} else {
			if (param == null) {
				param = new RecordImpl();
			}
			param.setColumn("USER_ID", userID);
			return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID())
					.selectPage("Function.getUserTopFuncsCount", "Function.getUserTopFuncs", pageable, param);
		}
	}

	/**
	 * <p>获取当前用户所具有的指定菜单下的所有一级子菜单列表</p>
	 *
	 * @param parentID
	 * @return
	 * @throws FacadeException
	 */
	@Path(value = "tree/{pid}", desc = "获取当前用户所具有的指定菜单下的所有一级子菜单列表")
	@HttpMethod(value = "GET")
	public List<Record<String, Object>> getChildrenFunctions(@PathParam("pid") String parentID) throws FacadeException {

		logger.debug(LogUtils.format("获取当前用户所具有的指定菜单下的所有一级子菜单列表", parentID));

		boolean admin = ApacheShiroUtils.isAdmin();
		String userID = ApacheShiroUtils.getCurrentUserID();

		Record<String, Object> param = new RecordImpl();
		param.setColumn("PARENT_ID", parentID);
		// USER_ID is set for administrators too, and the admin query simply receives it alongside
		// PARENT_ID.
		param.setColumn("USER_ID", userID);

		if (admin) {
			return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).selectList("Function.getAllChildrenFuncs", param);
		} else {
			return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).selectList("Function.getUserChildrenFuncs", param);
		}
	}

	/**
	 * <p>新增菜单</p>
	 *
	 * @param data
	 * @throws FacadeException
	 */
	@Path(value = "", desc = "增加菜单")
	@HttpMethod(value = "POST")
	public void addFunction(AeolusData data) throws FacadeException {

		logger.debug(LogUtils.format("增加菜单", data));

		Record<String, Object> func = data.getTableRecord(DataBaseID.getAuthorizeDataBaseID(), "T_SYS_FUNC_INFO");
		// A new menu gets a fresh UUID and always starts as a leaf. FUNC_CODE holds a placeholder
		// that is overwritten with the generated code before saving.
		func.setColumn("FUNC_ID", Random.generateUUID());
		func.setColumn("IS_LEAF", 1);
		func.setColumn("FUNC_CODE", "----");
		RecordValidator.validateRecord(DataBaseID.getAuthorizeDataBaseID(), "T_SYS_FUNC_INFO", func);

		String parentID = func.getString("PARENT_ID");
		Record<String, Object> param = null;
		String parentCode = null;
		// A null PARENT_ID makes a top-level menu, so the parent check, the parent code lookup and
		// the parent's IS_LEAF update are all skipped.
		if (parentID != null) {
			param = new RecordImpl();
			param.setColumn("PID", parentID);
			int count = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_FUNC_INFO")
					.setCondition("AND", "FUNC_ID = #{PID}").count(param);
			// A missing parent aborts with AUTH-1001 before any row is written.
			if (count <= 0) {
				logger.error(LogUtils.format("增加菜单对象失败,输入的父菜单不存在!"));
				throw new ValidateException("AUTH-1001"); // 参数校验错误
			}
			parentCode = (String) activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).getOne("Function.getFunctionCode", parentID);

			// The parent is about to gain a child, so it is marked non-leaf; param is reused,
			// keyed by FUNC_ID.
			param.setColumn("FUNC_ID", parentID);
			param.setColumn("IS_LEAF", 0);
			activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_FUNC_INFO").modify(param);
		}

		// With a null parentID this asks for the highest top-level code. GenerateCodeUtils then
		// derives the new code from the parent's code and that highest sibling code.
		String maxChildrenCode = (String) activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).getOne("Function.getMaxChildrenCode", parentID);
		String funcCode = GenerateCodeUtils.generateNextCode(parentCode, maxChildrenCode, 100, 4);
		func.setColumn("FUNC_CODE", funcCode);
		activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_FUNC_INFO").save(func);
	}

	/**
	 * <p>修改菜单</p>
	 *
	 * @param data
	 * @throws FacadeException
	 */
	@Path(value = "modify", desc = "修改菜单")
	@Service
	public void modifyFunction(AeolusData data) throws FacadeException {

		logger.debug(LogUtils.format("修改菜单", data));

		Record<String, Object> func = data.getTableRecord(DataBaseID.getAuthorizeDataBaseID(), "T_SYS_FUNC_INFO");

		/**
		 *  静态需要剔除的两个属性：IS_LEAF、FUNC_CODE 
		 */
		func.remove("IS_LEAF");
		// These columns are derived by this class, so caller-supplied values are dropped and
		// recomputed only when the parent changes.
		func.remove("FUNC_CODE");

		String funcID = func.getString("FUNC_ID");

		Record<String, Object> param = new RecordImpl();
		// Fails with AUTH-1002 if FUNC_ID is empty or names no existing row.
		if (StringUtils.isEmpty(funcID)) {
			logger.error(LogUtils.format("修改菜单对象失败,菜单对象不存在!"));
			throw new ValidateException("AUTH-1002"); // 参数校验错误
		} else {
			param.setColumn("FID", funcID);
			int count = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_FUNC_INFO").setCondition("AND", "FUNC_ID = #{FID}").count(param);
			if (count <= 0) {
				logger.error(LogUtils.format("修改菜单对象失败,菜单对象不存在!"));
				throw new ValidateException("AUTH-1002"); // 参数校验错误
			}
		}

		String parentID = func.getString("PARENT_ID");
		// Fails with AUTH-1003 for a named parent that does not exist. A request without PARENT_ID
		// is not rejected; it is treated as a move to the top level.
		if (parentID != null) {
			param.clear();
			param.setColumn("PID", parentID);
			int count = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_FUNC_INFO").setCondition("AND", "FUNC_ID = #{PID}").count(param);
			if (count <= 0) {
				logger.error(LogUtils.format("修改菜单对象失败,输入的父菜单不存在!"));
				throw new ValidateException("AUTH-1003");
			}
		}

		// The stored row supplies the old parent and old code, which the request fields are
		// compared against.
		Record<String, Object> historyFunc = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_FUNC_INFO").get(funcID);
		String oldParentID = historyFunc.getString("PARENT_ID");
		// Codes and leaf flags are rebuilt only when the parent actually changes. For example, old
		// parent X and no PARENT_ID in the request counts as a change.
		if (!StringUtils.equals(oldParentID, parentID)) {
			// Fails with AUTH-1004 when a menu is made its own parent.
			if (StringUtils.equals(funcID, parentID)) {
				logger.error(LogUtils.format("修改菜单对象失败,不允许将自己设定为父菜单!"));
				throw new ValidateException("AUTH-1004");
			}

			String oldCode = historyFunc.getString("FUNC_CODE");
			// Asked before the parent is cleared below, so the new code is the next one after the
			// new parent's existing children. A null parentID asks for the next top-level code.
			String maxChildrenCode = (String) activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).getOne("Function.getMaxChildrenCode", parentID);

			String parentCode = null;
			if (parentID != null) {
				parentCode = (String) activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).getOne("Function.getFunctionCode", parentID);
				/* 排除掉子、孙菜单成为父菜单的情况 */
				if (StringUtils.startsWith(parentCode, oldCode)) {
					logger.error(LogUtils.format("修改菜单对象失败,不允许将子孙菜单设置为父菜单!"));
					throw new ValidateException("AUTH-1005");
				}

				param.clear();
				param.setColumn("FUNC_ID", parentID);
				param.setColumn("IS_LEAF", 0);
				// Marks the new parent as non-leaf.
				activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_FUNC_INFO").modify(param);
			} else {
				/* 将父菜单ID设置为空值 */
				activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).update("Function.modifyNullParentID", funcID);
			}

			// The new code follows the new parent's existing children, because maxChildrenCode was
			// read before this menu was attached.
			String newCode = GenerateCodeUtils.generateNextCode(parentCode, maxChildrenCode, 100, 4);
			func.setColumn("FUNC_CODE", newCode);
			/**
			 * 判断是否有子菜单，如果有子菜单则一并需要修改子孙菜单的Code
			 */
			param.clear();
			param.setColumn("PARENT_ID", funcID);
			// Counts children whose PARENT_ID is this menu, to decide whether their codes need
			// rewriting.
			int count = (Integer) activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).getOne("Function.haveChildrenFunctions", param);
			if (count > 0) {
				/**
				 * 将所有子孙菜单Code中的原Code前缀替换为新Code
				 */
				param.clear();
				param.setColumn("NEW_CODE", newCode);
				param.setColumn("OLD_CODE", oldCode);
				// Passes both codes so the descendants' oldCode prefix can be swapped for newCode,
				// keeping the prefix relation the AUTH-1005 check depends on.
				activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).update("Function.modifyChildrenFuncCode", param);
			}

			if (oldParentID != null) {
				/**
				 * 判断原先所挂父菜单是否还有子菜单
				 */
				param.clear();
				param.setColumn("PARENT_ID", oldParentID);
				param.setColumn("FUNC_ID", funcID);
				// The count is taken for the old parent with the moved menu's FUNC_ID passed
				// along. If it returns zero, the old parent is flagged as a leaf again.
				count = (Integer) activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).getOne("Function.haveChildrenFunctions", param);
				if (count <= 0) {
					/**
					 * 将原先所挂父菜单设置为叶子节点
					 */
					param.clear();
					param.setColumn("FUNC_ID", oldParentID);
					param.setColumn("IS_LEAF", 1);
					activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_FUNC_INFO").modify(param);
				}
			}
		}

		/* 修改了 是否可用和菜单类型的需要修改子菜单 */
		Integer type = func.getInteger("FUNC_TYPE");
		Integer available = func.getInteger("IS_AVAILABLE");
		String funcCode = func.getString("FUNC_CODE");
		// When the parent did not change, FUNC_CODE was removed earlier, so the stored code is
		// used to locate the children.
		if (StringUtils.isEmpty(funcCode)) {
			funcCode = historyFunc.getString("FUNC_CODE");
		}

		param.clear();
		param.setColumn("FUNC_CODE", funcCode);
		param.setColumn("FUNC_TYPE", type);
		param.setColumn("IS_AVAILABLE", available);

		// A FUNC_TYPE or IS_AVAILABLE present in the request is pushed to the children matched by
		// funcCode before the menu itself is saved.
		if (type != null) {
			activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).update("Function.modifyChildType", param);
		}
		if (available != null) {
			activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).update("Function.modifyChildAvailable", param);
		}
		// Writes the remaining request fields, plus the new FUNC_CODE when the parent changed.
		activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_FUNC_INFO").modify(func);
	}

	/**
	 * <p>删除菜单</p>
	 *
	 * @param fids
	 * @throws FacadeException
	 */
	@Path(value = "remove/{fids}", desc = "删除菜单")
	@Service
	public void removeFunctions(@PathParam("fids") String fids) throws FacadeException {

		logger.debug(LogUtils.format("删除菜单!", fids));

		// fids is a comma-separated ID list taken from the path.
		String[] ids = StringUtils.split(fids, ",");
		// The IDs returned from Function.loadChildFuncIDs for the given ones are what actually get
		// processed and deleted.
		List<String> funcIDs = activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).loadList("Function.loadChildFuncIDs", (Object[]) ids);
		Record<String, Object> param = new RecordImpl();
		Record<String, Object> func = null;
		String parentID = null;
		for (String funcID : funcIDs) {

			func = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_FUNC_INFO").get(funcID);
			// An ID with no row, for example one deleted earlier in this loop, is skipped.
			if (func == null) {
				continue;
			}

			parentID = func.getString("PARENT_ID");
			// Same old-parent check as in modifyFunction: a parent left with no counted children
			// becomes a leaf again.
			if (StringUtils.isNotEmpty(parentID)) {
				/**
				 * 判断原先所挂父菜单是否还有子菜单
				 */
				param.clear();
				param.setColumn("PARENT_ID", parentID);
				param.setColumn("FUNC_ID", funcID);
				int count = (Integer) activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).getOne("Function.haveChildrenFunctions", param);
				if (count <= 0) {
					/**
					 * 将原先所挂父菜单设置为叶子节点
					 */
					param.clear();
					param.setColumn("FUNC_ID", parentID);
					param.setColumn("IS_LEAF", 1);
					activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_FUNC_INFO").modify(param);
				}
			}

			/**
			 * 删除相关角色、用户与菜单关联关系数据
			 */
			param.clear();
			// One FUNC_ID record drives all three deletes: user links, then role links, then the
			// menu row itself.
			param.setColumn("FUNC_ID", funcID);
			activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_USER_FUNC").remove(param);
			activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_ROLE_FUNC").remove(param);

			//删除菜单
			activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_FUNC_INFO").remove(param);
		}
	}

	public void setActiveRecordDAO(ActiveRecordDAO activeRecordDAO) {
		this.activeRecordDAO = activeRecordDAO;
	}
}
