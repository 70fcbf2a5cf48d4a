/*
 * Provides endpoints over the T_SYS_ROLE_INFO table for paging, adding with a generated ROLE_ID,
 * modifying and deleting roles. Paging returns every role to admins, but only roles tied to the
 * current user to anyone else. Add and modify validate the record against the table before writing
 * it. Delete first removes the role's rows from three link tables, then the role row itself.
 * activeRecordDAO must be set through the setter before any of these endpoints run.
 */
package com.evvino.aeolus.authorize.facade;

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

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 角色信息门面层，提供4类服务<br>
 * 1.获取分页信息<br>
 * 2.保存角色对象<br>
 * 3.修改角色对象<br>
 * 4.删除角色相关联的信息<br>
 */
@Path(value = "/role", desc = "角色服务接口")
public class RoleFacade {

    private static Logger logger = LoggerFactory.getLogger(RoleFacade.class);

    /** active record */
    protected ActiveRecordDAO activeRecordDAO = null;

    /**
     * 获取符合搜索条件的角色信息分页封装
     * 
     * @param data
     * @throws FacadeException
     */
    @Path(value = "", desc = "获取符合搜索条件的角色信息分页封装")
    @HttpMethod("GET")
    public Page<Record<String, Object>> getRolesPage(AeolusData data) throws FacadeException {
        logger.debug(LogUtils.format("获取符合搜索条件的角色信息分页封装封", data));
        // 用户分页请求数据封装
        Pageable pageable = data.getPageRequest();
        // 查询参数传递值
        Record<String, Object> param = data.getRecord();
        // Admins page through all roles with no user filter; any other caller goes down the
        // user-filtered branch.
        boolean admin = ApacheShiroUtils.isAdmin();
        if (admin) {
            return this.activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).selectPage(
                    "Role.getAllRolesCount", "Role.getAllRoles", pageable, param);
        }
        else {
            String userID = ApacheShiroUtils.getCurrentUserID();
            // A non-admin caller with no current user ID is rejected with AUTH-0001 before any
            // query runs.
            if (StringUtils.isEmpty(userID))
                throw new ValidateException("AUTH-0001");
            // The search record is created when the request has none, so the USER_ID filter can
            // always be added.
            if (param == null)
                param = new RecordImpl();
            param.setColumn("USER_ID", userID);
            return this.activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).selectPage(
                    "Role.getUserRolesCount", "Role.getUserRoles", pageable, param);
        }
    }

    /**
     * 保存角色对象
     * 
     * @param data
     * @throws FacadeException
     */
    @Path(value = "", desc = "增加角色信息对象")
    @HttpMethod("POST")
    public void addRole(AeolusData data) throws FacadeException {
        logger.debug(LogUtils.format("增加角色信息对象", data));
        Record<String, Object> role = data.getTableRecord(DataBaseID.getAuthorizeDataBaseID(), "T_SYS_ROLE_INFO");
        // 角色ID
        role.setColumn("ROLE_ID", Random.generateUUID());
        // 验证值有效性
        RecordValidator.validateRecord(DataBaseID.getAuthorizeDataBaseID(), "T_SYS_ROLE_INFO", role);
        // 执行保存
        this.activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_ROLE_INFO").save(role);
    }

    /**
     * 修改角色对象
     * 
     * @param data
     * @throws FacadeException
     */
    @Path(value = "modify", desc = "修改角色信息对象")
    @Service
    public void modifyRole(AeolusData data) throws FacadeException {
        logger.debug(LogUtils.format("修改角色信息对象", data));
        // No existence or uniqueness check is made here; the ROLE_ID in the request record is what
        // modify uses to identify the row.
        Record<String, Object> role = data.getTableRecord(DataBaseID.getAuthorizeDataBaseID(), "T_SYS_ROLE_INFO");
        // 验证值有效性
        RecordValidator.validateRecord(DataBaseID.getAuthorizeDataBaseID(), "T_SYS_ROLE_INFO", role);
        // 执行修改
        this.activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_ROLE_INFO").modify(role);
    }

    /**
     * 删除角色信息，并删除相关的用户角色信息，角色资源信息和角色功能信息
     * 
     * @param rids
     * @throws FacadeException
     */
    @Path(value = "remove/{rids}", desc = "删除角色信息对象")
    @Service
    public void removeRoles(@PathParam("rids") String rids) throws FacadeException {
        logger.debug(LogUtils.format("删除角色信息对象!", rids));
        // rids is comma-separated and empty tokens are dropped, e.g. "r1,,r2" removes two roles.
        String[] roleIDs = StringUtils.split(rids, ",");
        // 在删除角色信息时候，同时删除角色功能关系表、角色资源信息关系表和用户角色关系表
        Record<String, Object> param = new RecordImpl();
        // For each role, its function, resource and user links are deleted before the role row.
        for (String roleID : roleIDs) {
            // The shared param record is cleared each pass so that only the current ROLE_ID is
            // used as the filter.
            param.clear();
            param.setColumn("ROLE_ID", roleID);
            // 删除T_SYS_ROLE_FUNC表中相关角色信息
            this.activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_ROLE_FUNC").remove(param);
            // 删除T_SYS_ROLE_RESOURCE表中相关角色信息
            this.activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_ROLE_RESOURCE").remove(param);
            // 删除T_SYS_USER_ROLE表中相关角色信息内容
            this.activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_USER_ROLE").remove(param);
            // 删除T_SYS_ROLE_INFO表中角色信息对象
            this.activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_ROLE_INFO").remove(param);
        }
    }

    /**
     * Setter method
     * 
     * @param activeRecordDAO
     *            the activeRecordDAO to set
     */
    public void setActiveRecordDAO(ActiveRecordDAO activeRecordDAO) {
        // This field must be set before any endpoint is called, because every query and write goes
        // through it.
        this.activeRecordDAO = activeRecordDAO;
    }

}
