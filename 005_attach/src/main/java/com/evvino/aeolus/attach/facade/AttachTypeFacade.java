/*
 * Serves HTTP endpoints for attachment types. They page attachment types, add, edit and delete
 * rows of T_ATTACH_TYPE_INFO, read and change a type's role links in T_ATTACH_TYPE_ROLE, and
 * resolve a type ID from its name. Every endpoint works through the injected ActiveRecordDAO, so
 * setActiveRecordDAO must run before any request is handled. Reads use named statements under
 * AttachType, and writes use the table-level auto() API, in both cases against the authorize
 * database ID, except the name lookup, which calls auto() with no ID.
 */
package com.evvino.aeolus.attach.facade;

import com.evvino.aeolus.annotation.HttpMethod;
import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.annotation.PathParam;
import com.evvino.aeolus.annotation.Service;
import com.evvino.aeolus.authorize.common.DataBaseID;
import com.evvino.aeolus.authorize.utlis.ApacheShiroUtils;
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
 * 提供附件信息外观API
 **/
@Path(value = "/attachType", desc = "附件分类信息接口")
public class AttachTypeFacade {
	private static Logger logger = LoggerFactory.getLogger(AttachTypeFacade.class);
	private ActiveRecordDAO activeRecordDAO = null;

	/**
	 * 设置激活模型记录数据访问对象
	 * 
	 * @param activeRecordDAO
	 *            对ActiveRecordDAO赋值
	 */
	public void setActiveRecordDAO(ActiveRecordDAO activeRecordDAO) {
		this.activeRecordDAO = activeRecordDAO;
	}

	/**
	 * 获取符合搜索条件的附件分类信息记录分页封装
	 * 
	 * @param data
	 *            分页请求
	 * @return 返回附件分类信息模型页对象
	 * @throws FacadeException
	 *             外观层通信异常
	 */
	@Path(value = "", desc = "获取符合搜索条件的附件分类信息分页封装")
	@HttpMethod("GET")
	public Page<Record<String, Object>> getAttachTypePage(AeolusData data) throws FacadeException {
		logger.debug(LogUtils.format("获取符合搜索条件的附件分类信息分页封装封", data));
		Pageable pageable = data.getPageRequest();
		Record<String, Object> param = data.getRecord();
		// Admins and other users run the same count and list statements. A user who is not an
		// admin must have a current user ID, or AUTH-0001 is thrown.
		boolean admin = ApacheShiroUtils.isAdmin();
		if (admin) {
			return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).selectPage("AttachType.getAllAttachTypeCount",
					"AttachType.getAllAttachType", pageable, param);
		} else {
			String userID = ApacheShiroUtils.getCurrentUserID();

			if (StringUtils.isEmpty(userID)) {
				throw new ValidateException("AUTH-0001");
			}
			// A null search record is replaced with an empty one, so the statements always receive
			// a parameter object.
			if (param == null) {
				param = new RecordImpl();
			}
			return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).selectPage("AttachType.getAllAttachTypeCount",
					"AttachType.getAllAttachType", pageable, param);
		}

	}

	/**
	 * 添加附件分类信息模型对象
	 * 
	 * @param data
	 *            附件分类信息封装的记录对象数据
	 * @throws FacadeException
	 *             外观层通信异常
	 */
	@Path(value = "", desc = "增加附件分类信息对象")
	@HttpMethod("POST")
	public void addAttachType(AeolusData data) throws FacadeException {
		logger.debug(LogUtils.format("增加附件分类信息对象", data));
		Record<String, Object> attachType = data.getTableRecord(DataBaseID.getAuthorizeDataBaseID(), "T_ATTACH_TYPE_INFO");
		// A fresh UUID becomes the key before validation, so the record that is validated and
		// saved carries the generated ID.
		attachType.setColumn("ATTACH_TYPE_ID", Random.generateUUID());
		RecordValidator.validateRecord(DataBaseID.getAuthorizeDataBaseID(), "T_ATTACH_TYPE_INFO", attachType);
		activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_TYPE_INFO").save(attachType);
	}

	/**
	 * 修改附件分类信息对象
	 * 
	 * @param data
	 *            附件分类信息封装的记录对象数据
	 * @throws FacadeException
	 *             外观层通信异常
	 */
	@Path(value = "/edit", desc = "修改附件分类信息对象")
	@Service
	public void modifyAttachType(AeolusData data) throws FacadeException {
		logger.debug(LogUtils.format("修改附件分类信息对象", data));
		// No key is generated here, unlike in addAttachType; the incoming record is validated and
		// passed to modify as given.
		Record<String, Object> attachType = data.getTableRecord(DataBaseID.getAuthorizeDataBaseID(), "T_ATTACH_TYPE_INFO");
		RecordValidator.validateRecord(DataBaseID.getAuthorizeDataBaseID(), "T_ATTACH_TYPE_INFO", attachType);
		activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_TYPE_INFO").modify(attachType);
	}

	/**
	 * 根据附件分类信息ID删除附件分类信息记录
	 * 
	 * @param aids
	 *            附件分类ID，以逗号分隔
	 * @throws FacadeException
	 *             外观层通信异常
	 */
	@Path(value = "remove/{aids}", desc = "删除附件分类信息对象")
	@Service
	public void removeAttachType(@PathParam("aids") String aids) throws FacadeException {
		logger.debug(LogUtils.format("删除附件分类信息对象!", aids));
		// The IDs are comma-separated, so "a,b" deletes two rows and an empty string deletes none.
		String[] attachTypeids = StringUtils.split(aids, ",");
		Record<String, Object> param = new RecordImpl();
		for (String attachTypeid : attachTypeids) {
			// One parameter record is reused, so it is cleared on each pass to keep the previous
			// ID out of the next delete.
			param.clear();
			param.setColumn("ATTACH_TYPE_ID", attachTypeid);
			activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_TYPE_INFO").remove(param);
		}
	}

	/**
	 * 获取指定附件分类所具有的角色ID链表
	 * 
	 * @param attachTypeID
	 *            附件分类ID
	 * @return 指定附件分类具有的角色ID链表
	 * @throws FacadeException
	 *             外观层通信异常
	 */
	@Path(value = "/arids/{uid}", desc = "获取指定附件分类所具有的角色ID链表")
	@HttpMethod("GET")
	public List<String> getAttachTypeRoleIDs(@PathParam("uid") String attachTypeID) throws FacadeException {
		logger.debug(LogUtils.format("获取指定附件分类所具有的角色ID链表", attachTypeID));
		return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).loadList("AttachType.getAttachTypeRoleIDs", attachTypeID);
	}

	/**
	 * 授予与收回附件分类角色
	 * 
	 * @param data
	 *            承载了附件分类所授予与收回的角色信息ID
	 * @throws FacadeException
	 *             外观层通信异常
	 */
	@Path(value = "/grr2a", desc = "授予与收回附件分类角色")
	@Service
	public void grantAndRevokeAttachTypeRoles(AeolusData data) throws FacadeException {
		logger.debug(LogUtils.format("授予与收回附件分类角色", data));
		Record<String, Object> input = data.getRecord();
		String attachtypeID = input.getString("attachtypeID");
		String rrids = input.getString("revokeIDs");
		String grids = input.getString("grantIDs");

		Record<String, Object> param = new RecordImpl();

		// Revokes run before grants, so a role ID listed in both revokeIDs and grantIDs is first
		// removed and then granted again.
		if (StringUtils.isNotEmpty(rrids)) {
			String revokeIDs[] = StringUtils.split(rrids, ",");
			for (String roleID : revokeIDs) {
				param.clear();
				param.setColumn("ATTACH_TYPE_ID", attachtypeID);
				param.setColumn("ROLE_ID", roleID);
				activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_TYPE_ROLE").remove(param);
			}
		}

		if (StringUtils.isNotEmpty(grids)) {
			String grantIDs[] = StringUtils.split(grids, ",");
			for (String roleID : grantIDs) {
				param.clear();
				param.setColumn("ATTACH_TYPE_ID", attachtypeID);
				param.setColumn("ROLE_ID", roleID);
				// Each grant first deletes any existing link for the same pair, so granting a role
				// twice still leaves a single row.
				activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_TYPE_ROLE").remove(param);
				// N_SIZE is added to the same record after the delete, so the saved row holds
				// ATTACH_TYPE_ID, ROLE_ID and N_SIZE = 0; the next pass clears it again.
				param.setColumn("N_SIZE",0);
				activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_TYPE_ROLE").save(param);
			}
		}
	}
	
	@Path(value = "/gettypeid", desc = "通过附件类型名称获取附件类型ID")
	@HttpMethod("GET")
	public String getTypeIdByTypeName(AeolusData data) throws FacadeException{
		String typeName = (String) data.getParam("typename");
		@SuppressWarnings("unchecked")
		List<Record<String, Object>> list = activeRecordDAO.auto()
				.table("T_ATTACH_TYPE_INFO")
				.setCondition("AND", "V_TYPENAME = #{TYPENAME}")
				.list(new RecordImpl().setColumn("TYPENAME", typeName));
		// Zero matching rows means the name is unknown, and more than one means the name is
		// duplicated. Only exactly one row with a non-empty ATTACH_TYPE_ID returns a value.
		if(list==null||list.size()<1){
			throw new ValidateException("", "找不到该附件类型");
		}
		if(list.size()>1){
			throw new ValidateException("", "附件类型名称重复");
		}else{
			String tyepID = list.get(0).getString("ATTACH_TYPE_ID");
			if(StringUtils.isEmpty(tyepID)){
				throw new ValidateException("", "找不到该附件类型");
			}else{
				return tyepID;
			}
		}
	}
}
