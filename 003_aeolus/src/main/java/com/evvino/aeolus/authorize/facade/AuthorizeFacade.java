/*
 * Exposes authorization reads and grant/revoke writes on the authorize database as annotated HTTP
 * endpoints. Current-user reads ask ApacheShiroUtils whether the caller is an admin, then pick an
 * all-functions statement for admins or a per-user statement otherwise. Both statements get the
 * same parameter record: USER_ID plus an optional filter column. Methods that take an explicit
 * user or role ID call validateUserID or validateRoleID before querying or writing; these reject
 * empty IDs and IDs with no matching row. The grant/revoke methods split comma-separated ID lists
 * and delete or re-insert link rows. All database work goes through activeRecordDAO, which starts
 * null and must be injected through setActiveRecordDAO.
 */
package com.evvino.aeolus.authorize.facade;

import com.evvino.aeolus.annotation.HttpMethod;
import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.annotation.PathParam;
import com.evvino.aeolus.annotation.Service;
import com.evvino.aeolus.authorize.annotation.Level;
import com.evvino.aeolus.authorize.annotation.Permission;
import com.evvino.aeolus.authorize.common.DataBaseID;
import com.evvino.aeolus.authorize.utlis.ApacheShiroUtils;
import com.evvino.aeolus.authorize.utlis.LogUtils;
import com.evvino.aeolus.dao.ActiveRecordDAO;
import com.evvino.aeolus.dao.data.Page;
import com.evvino.aeolus.dao.data.Pageable;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.FacadeException;
import com.evvino.aeolus.exception.ServiceException;
import com.evvino.aeolus.exception.ValidateException;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 授权组件服务接口
 * 提供当前用户，当前用户指定用户、指定角色所具有的菜单、资源等内容获取的服务接口
 */
@Path(value = "/auth", desc = "授权服务接口")
public class AuthorizeFacade {
    private static Logger logger = LoggerFactory.getLogger(AuthorizeFacade.class);

    /**
     * Null until setActiveRecordDAO is called. Every query and write below dereferences it, as do
     * the two validators once an ID passes the empty check.
     */
    protected ActiveRecordDAO activeRecordDAO = null;

    /**
     * 根据菜单ID获取当前用户的菜单信息
     * @param funcID          菜单ID
     * @return 菜单记录
     * @throws FacadeException
     */
    @Path(value = "/func/{fid}", desc = "获取指定菜单ID的菜单信息对象")
    @HttpMethod("GET")
    @Permission(Level.Guest)
    public Record<String, Object> getCurrentUserFunc(@PathParam("fid") String funcID)
            throws FacadeException {
        // The admin flag only chooses which named statement runs. USER_ID is still put into the
        // record in both branches, so either statement may read it.
        boolean admin = ApacheShiroUtils.isAdmin();
        String userID = ApacheShiroUtils.getCurrentUserID();
        Record<String, Object> param = new RecordImpl();
        param.setColumn("USER_ID", userID);
        // FUNC_ID narrows the lookup to one function, and getOne returns a single record rather
        // than a list.
        param.setColumn("FUNC_ID", funcID);
        if (admin)
            return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).getOne("Authrorize.getAllFunctions", param);
        else
            return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).getOne("Authrorize.getUserFunctions", param);
    }

    /**
     * 获取当前用户所具有的所有菜单列表
     * @return 菜单列表
     * @throws FacadeException
     */
    @Path(value = "/allfuncs", desc = "获取当前用户所具有的所有菜单列表")
    @HttpMethod("GET")
    @Permission(Level.Guest)
    public List<Record<String, Object>> getCurrentUserAllFuncs()
            throws FacadeException {
        // LogUtils.format builds the debug text. Here it gets only the fixed message, with no
        // extra argument.
        logger.debug(LogUtils.format("获取当前用户所具有的所有菜单列表"));
        boolean admin = ApacheShiroUtils.isAdmin();
        String userID = ApacheShiroUtils.getCurrentUserID();
        Record<String, Object> param = new RecordImpl();
        // Only USER_ID is set here. The same two statements serve the sibling methods, which
        // differ only by the extra TOP, PARENT_ID or FUNC_ID column they add.
        param.setColumn("USER_ID", userID);
        if (admin)
            return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).loadList("Authrorize.getAllFunctions", param);
        else
            return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).loadList("Authrorize.getUserFunctions", param);
    }

    /**
     * 获取当前用户所具有的根目录下的所有一级子菜单列表
     * @return 菜单列表
     * @throws FacadeException
     */
    @Path(value = "/funcs", desc = "获取当前用户所具有的顶层菜单列表")
    @HttpMethod("GET")
    @Permission(Level.Guest)
    public List<Record<String, Object>> getCurrentUserTopFuncs() throws FacadeException {
        logger.debug(LogUtils.format("获取当前用户所具有的顶层菜单列表"));
        boolean admin = ApacheShiroUtils.isAdmin();
        String userID = ApacheShiroUtils.getCurrentUserID();
        Record<String, Object> param = new RecordImpl();
        param.setColumn("USER_ID", userID);
        // TOP is set to the literal "TOP". This column is the only difference between this call
        // and getCurrentUserAllFuncs.
        param.setColumn("TOP", "TOP");
        if (admin)
            return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).loadList("Authrorize.getAllFunctions", param);
        else
            return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).loadList("Authrorize.getUserFunctions", param);
    }

    /**
     * 获取当前用户所具有的一级子菜单列表
     * @param parentID        菜单父ID
     * @return 菜单列表
     * @throws FacadeException
     */
    @Path(value = "/funcs/{pid}", desc = "获取指定父菜单下当前用户所具有的一级子菜单列表")
    @HttpMethod("GET")
    @Permission(Level.Guest)
    public List<Record<String, Object>> getCurrentUserFuncs(@PathParam("pid") String parentID)
            throws FacadeException {
        logger.debug(LogUtils.format("获取指定父菜单下当前用户所具有的一级子菜单列表", parentID));
        boolean admin = ApacheShiroUtils.isAdmin();
        String userID = ApacheShiroUtils.getCurrentUserID();
        Record<String, Object> param = new RecordImpl();
        param.setColumn("USER_ID", userID);
        // parentID is passed through without validation, so a null or empty path value still
        // reaches the statement as PARENT_ID.
        param.setColumn("PARENT_ID", parentID);
        if (admin)
            return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).loadList("Authrorize.getAllFunctions", param);
        else
            return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).loadList("Authrorize.getUserFunctions", param);
    }

    /**
     * 获取用户具有的所有授权可访问的菜单ID链表
     * @param userID          用户ID
     * @return ID链表
     * @throws FacadeException
     */
    @Path(value = "/ufids/{uid}", desc = "获取用户所具有的所有授权可访问类型的菜单ID链表")
    @HttpMethod("GET")
    public List<String> getUserAuthzFuncIDs(@PathParam("uid") String userID)
            throws FacadeException {
        logger.debug(LogUtils.format("获取用户所具有的所有授权可访问类型的菜单ID链表", userID));
        // Unlike the current-user methods above, this endpoint carries no Permission annotation.
        // It validates the explicit user ID first, so an empty or unknown ID throws
        // ValidateException before any list query runs.
        validateUserID(userID);
        Record<String, Object> param = new RecordImpl();
        param.setColumn("USER_ID", userID);
        // The result is declared as a list of ID strings, while the current-user queries return
        // records.
        return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).loadList("Authrorize.getUserAllAuthzFuncIDs", param);
    }

    /**
     * 获取指定角色所具有的所有授权可访问类型的菜单ID链表
     * @param roleID          角色ID
     * @return ID链表
     * @throws FacadeException
     */
    @Path(value = "/rfids/{rid}", desc = "获取指定角色所具有的所有授权可访问类型的菜单ID链表")
    @HttpMethod("GET")
    public List<String> getRoleFuncIDs(@PathParam("rid") String roleID)
            throws FacadeException {
        logger.debug(LogUtils.format("获取指定角色所具有的所有授权可访问类型的菜单ID链表", roleID));
        validateRoleID(roleID);
        // The role ID itself is the statement parameter here, not a record with a named column as
        // in the user queries.
        return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).loadList("Authrorize.getRoleFuncIDs", roleID);
    }

    /**
     * 获取指定角色所具有的所有授权可访问类型的资源ID链表
     * @param roleID          角色ID
     * @return ID链表
     * @throws FacadeException
     */
    @Path(value = "/rrids/{rid}", desc = "获取指定角色所具有的所有授权可访问类型的资源ID链表")
    @HttpMethod("GET")
    public List<String> getRoleResourceIDs(@PathParam("rid") String roleID)
            throws FacadeException {
        logger.debug(LogUtils.format("获取指定角色所具有的所有授权可访问类型的资源ID链表", roleID));
        validateRoleID(roleID);
        return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).loadList("Authrorize.getRoleResourceIDs", roleID);
    }

    /**
     * Rejects an empty role ID with code AUTH-0005. It then counts T_SYS_ROLE_INFO rows whose
     * ROLE_ID matches and rejects a count of zero with AUTH-1009. Callers rely on it throwing
     * before they touch the database further.
     */
    private void validateRoleID(String roleID)
            throws ServiceException {
        if (StringUtils.isEmpty(roleID)) {
            throw new ValidateException("AUTH-0005");
        }
        Record<String, Object> param = new RecordImpl();
        param.setColumn("RID", roleID);
        // The condition binds #{RID} from the record's RID column, so the column name set just
        // above must match the placeholder.
        int count = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID())
                .table("T_SYS_ROLE_INFO")
                .setCondition("AND", "ROLE_ID = #{RID}")
                .count(param);
        // A non-positive count means no such role. For example, a role ID absent from
        // T_SYS_ROLE_INFO gives 0 and throws AUTH-1009.
        if (count <= 0) {
            throw new ValidateException("AUTH-1009");
        }
    }

    /**
     * 获取指定用户所具有的所有授权可访问类型的资源ID链表
     * @param userID          用户ID
     * @return ID链表
     * @throws FacadeException
     */
    @Path(value = "/ursids/{uid}", desc = "获取指定用户所具有的所有授权可访问类型的资源ID链表")
    @HttpMethod("GET")
    public List<String> getUserAuthzResourceIDs(@PathParam("uid") String userID)
            throws FacadeException {
        logger.debug(LogUtils.format("获取指定用户所具有的所有授权可访问类型的资源ID链表", userID));
        validateUserID(userID);
        Record<String, Object> param = new RecordImpl();
        param.setColumn("USER_ID", userID);
        // Uses the same validate-then-query pattern as getUserAuthzFuncIDs, only against the
        // resource-ID statement.
        return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).loadList("Authrorize.getUserAuthzResourceIDs", param);
    }

    /**
     * 获取指定用户所具有的角色ID链表
     * @param userID          用户ID
     * @return ID链表
     * @throws FacadeException
     */
    @Path(value = "/urids/{uid}", desc = "获取指定用户所具有的角色ID链表")
    @HttpMethod("GET")
    public List<String> getUserRoleIDs(@PathParam("uid") String userID)
            throws FacadeException {
        logger.debug(LogUtils.format("获取指定用户所具有的角色ID链表", userID));
        validateUserID(userID);
        // As with the role queries, the raw user ID is the statement parameter instead of a
        // record.
        return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).loadList("Authrorize.getUserRoleIDs", userID);
    }

    /**
     * 获取当前用户所具有的所有授权可访问类型的资源分页封装
     * @param data            分页封装
     * @return 分页封装的资源
     * @throws FacadeException
     */
    @Path(value = "/cuares", desc = "获取当前用户所具有的所有授权可访问类型的资源分页封装")
    @HttpMethod("GET")
    public Page<Record<String, Object>> getCurrentUserAuthzResourcesPage(AeolusData data)
            throws FacadeException {
        logger.debug(LogUtils.format("获取当前用户所具有的所有授权可访问类型的资源分页封装", data));
        // Both the paging request and the filter record come from the request data. The record may
        // be null, and the branches below handle that differently.
        Pageable pageable = data.getPageRequest();
        Record<String, Object> param = data.getRecord();
        boolean admin = ApacheShiroUtils.isAdmin();
        // Admins get the caller's record passed as is, possibly null, to both the count statement
        // and the page statement. No USER_ID is added.
        if (admin) {
            return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).selectPage("Authrorize.getAllAuthzResourcesCount", "Authrorize.getAllAuthzResources", pageable, param);
        } else {
            String userID = ApacheShiroUtils.getCurrentUserID();
            // Creates a record only when the request carried none, so setColumn below has
            // something to write into.
            if (param == null)
                param = new RecordImpl();
            // This overwrites any USER_ID the caller put in the request record. The non-admin
            // count and page statements are therefore always bound to the logged-in user's ID.
            param.setColumn("USER_ID", userID);
            return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).selectPage("Authrorize.getUserAuthzResourcesCount", "Authrorize.getUserAuthzResources", pageable, param);
        }
    }

    /**
     * 获取当前用户所具有的所有授权可访问类型的菜单ID链表
     * @return ID链表
     * @throws FacadeException
     */
    @Path(value = "/cuafs", desc = "获取当前用户所具有的所有授权可访问类型的菜单ID链表")
    @HttpMethod("GET")
    public List<Record<String, Object>> getCurrentUserAllAuthzFuncs()
            throws FacadeException {
        logger.debug(LogUtils.format("获取当前用户所具有的所有授权可访问类型的菜单ID链表"));
        boolean admin = ApacheShiroUtils.isAdmin();
        if (admin) {
            // The admin statement is called with no parameter at all. The non-admin branch builds
            // a USER_ID record instead.
            return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).loadList("Authrorize.getAllAuthzFunctions");
        } else {
            String userID = ApacheShiroUtils.getCurrentUserID();
            Record<String, Object> param = new RecordImpl();
            param.setColumn("USER_ID", userID);
            return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).loadList("Authrorize.getUserAllAuthzFuncs", param);
        }
    }

    /**
     * Same checks as validateRoleID, but counts rows of T_SYS_USER_BASE by USER_ID via the UID
     * placeholder. Empty input gives AUTH-0005; no matching row gives AUTH-1009.
     */
    private void validateUserID(String userID)
            throws ServiceException {
        if (StringUtils.isEmpty(userID)) {
            throw new ValidateException("AUTH-0005");
        }
        Record<String, Object> param = new RecordImpl();
        param.setColumn("UID", userID);
        int count = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID())
                .table("T_SYS_USER_BASE")
                .setCondition("AND", "USER_ID = #{UID}")
                .count(param);
        if (count <= 0) {
            throw new ValidateException("AUTH-1009");
        }
    }

    /**
     * 授予与收回用户菜单
     * @param data            数据封装
     * @throws FacadeException
     */
    @Path(value = "/grfs2u", desc = "授予与收回用户菜单")
    @Service
    public void grantAndRevokeUserFunctions(AeolusData data)
            throws FacadeException {
        logger.debug(LogUtils.format("授予与收回用户菜单", data));
        Record<String, Object> input = data.getRecord();
        String userID = input.getString("userID");
        // Validation runs before any link row is changed, so an unknown user ID causes no deletes
        // or inserts.
        validateUserID(userID);
        String rfids = input.getString("revokeIDs");
        String gfids = input.getString("grantIDs");
        // One record is reused for every ID. It is cleared at the top of each iteration so only
        // the current pair of columns is sent.
        Record<String, Object> param = new RecordImpl();
        if (StringUtils.isNotEmpty(rfids)) {
            // Commons Lang split drops empty tokens but keeps spaces. For example, "f1,,f2" yields
            // f1 and f2, while "f1, f2" yields f1 and " f2".
            String[] revokeIDs = StringUtils.split(rfids, ",");
            for (String funcID : revokeIDs) {
                param.clear();
                param.setColumn("USER_ID", userID);
                param.setColumn("FUNC_ID", funcID);

                // Removes the T_SYS_USER_FUNC rows matching the record's USER_ID and FUNC_ID
                // columns.
                activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_USER_FUNC")
                        .remove(param);
            }
        }
        // Grants are processed after revokes. If revokeIDs is "a" and grantIDs is "a", the row is
        // removed, removed again, then saved, so the user ends up granted.
        if (StringUtils.isNotEmpty(gfids)) {
            String[] grantIDs = StringUtils.split(gfids, ",");
            for (String funcID : grantIDs) {
                param.clear();
                param.setColumn("USER_ID", userID);
                param.setColumn("FUNC_ID", funcID);

                // Deleting the pair before saving means re-granting an existing link still leaves
                // a single row for that user and function instead of adding another.
                activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_USER_FUNC")
                        .remove(param);
                // Inserts the user and function link using the same record that was just used as
                // the delete filter.
                activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_USER_FUNC")
                        .save(param);
            }
        }
    }

    /**
     * 授予与收回用户资源
     * @param data            数据封装
     * @throws FacadeException
     */
    @Path(value = "/grres2u", desc = "授予与收回用户资源")
    @Service
    public void grantAndRevokeUserResources(AeolusData data)
            throws FacadeException {
        logger.debug(LogUtils.format("授予与收回用户资源", data));
        Record<String, Object> input = data.getRecord();
        String userID = input.getString("userID");
        // Follows the same flow as grantAndRevokeUserFunctions, with RESOURCE_ID links in
        // T_SYS_USER_RESOURCE instead.
        validateUserID(userID);
        String rrids = input.getString("revokeIDs");
        String grids = input.getString("grantIDs");
        Record<String, Object> param = new RecordImpl();
        if (StringUtils.isNotEmpty(rrids)) {
            String[] revokeIDs = StringUtils.split(rrids, ",");
            for (String resourceID : revokeIDs) {
                param.clear();
                param.setColumn("USER_ID", userID);
                param.setColumn("RESOURCE_ID", resourceID);

                activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_USER_RESOURCE")
                        .remove(param);
            }
        }
        // Runs after the revoke loop, so an ID listed in both strings ends up granted.
        if (StringUtils.isNotEmpty(grids)) {
            String[] grantIDs = StringUtils.split(grids, ",");
            for (String resourceID : grantIDs) {
                param.clear();
                param.setColumn("USER_ID", userID);
                param.setColumn("RESOURCE_ID", resourceID);

                // Deletes any existing user-resource pair before saving it again, keeping at most
                // one row per pair after a grant.
                activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_USER_RESOURCE")
                        .remove(param);
                activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_USER_RESOURCE")
                        .save(param);
            }
        }
    }

    /**
     * 授予与收回用户角色
     * @param data            数据封装
     * @throws FacadeException
     */
    @Path(value = "/grrs2u", desc = "授予与收回用户角色")
    @Service
    public void grantAndRevokeUserRoles(AeolusData data)
            throws FacadeException {
        logger.debug(LogUtils.format("授予与收回用户角色", data));
        Record<String, Object> input = data.getRecord();
        String userID = input.getString("userID");
        // Same flow again for user roles in T_SYS_USER_ROLE. The user ID is checked before any
        // revoke or grant.
        validateUserID(userID);
        String rrids = input.getString("revokeIDs");
        String grids = input.getString("grantIDs");
        Record<String, Object> param = new RecordImpl();
        if (StringUtils.isNotEmpty(rrids)) {
            String[] revokeIDs = StringUtils.split(rrids, ",");
            for (String roleID : revokeIDs) {
                param.clear();
                param.setColumn("USER_ID", userID);
                param.setColumn("ROLE_ID", roleID);

                activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_USER_ROLE")
                        .remove(param);
            }
        }
        // Grant loop after revoke loop, so grants win when an ID appears in both lists.
        if (StringUtils.isNotEmpty(grids)) {
            String[] grantIDs = StringUtils.split(grids, ",");
            for (String roleID : grantIDs) {
                param.clear();
                param.setColumn("USER_ID", userID);
                param.setColumn("ROLE_ID", roleID);

                // The remove-then-save pair keeps a repeated role grant from adding a second
                // T_SYS_USER_ROLE row for the same user and role.
                activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_USER_ROLE")
                        .remove(param);
                activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_USER_ROLE")
                        .save(param);
            }
        }
    }

    /**
     * 授予与收回角色菜单
     * @param data            数据封装
     * @throws FacadeException
     */
    @Path(value = "/grfs2r", desc = "授予与收回角色菜单")
    @Service
    public void grantAndRevokeRoleFunctions(AeolusData data)
            throws FacadeException {
        logger.debug(LogUtils.format("授予与收回角色菜单", data));
        Record<String, Object> input = data.getRecord();
        String roleID = input.getString("roleID");
        // Role-side variant: roleID comes from the input record and must pass validateRoleID
        // before T_SYS_ROLE_FUNC is changed.
        validateRoleID(roleID);
        String rfids = input.getString("revokeIDs");
        String gfids = input.getString("grantIDs");
        Record<String, Object> param = new RecordImpl();
        if (StringUtils.isNotEmpty(rfids)) {
            String[] revokeIDs = StringUtils.split(rfids, ",");
            for (String funcID : revokeIDs) {
                param.clear();
                param.setColumn("ROLE_ID", roleID);
                param.setColumn("FUNC_ID", funcID);

                activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_ROLE_FUNC")
                        .remove(param);
            }
        }
        // Grants follow revokes, so an ID in both revokeIDs and grantIDs is left granted to the
        // role.
        if (StringUtils.isNotEmpty(gfids)) {
            String[] grantIDs = StringUtils.split(gfids, ",");
            for (String funcID : grantIDs) {
                param.clear();
                param.setColumn("ROLE_ID", roleID);
                param.setColumn("FUNC_ID", funcID);

                // Deletes the role-function pair first so that saving it again does not duplicate
                // the link.
                activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_ROLE_FUNC")
                        .remove(param);
                activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_ROLE_FUNC")
                        .save(param);
            }
        }
    }

    /**
     * 授予与收回角色资源
     * @param data            数据封装
     * @throws FacadeException
     */
    @Path(value = "/grres2r", desc = "授予与收回角色资源")
    @Service
    public void grantAndRevokeRoleResources(AeolusData data)
            throws FacadeException {
        logger.debug(LogUtils.format("授予与收回角色资源", data));
        Record<String, Object> input = data.getRecord();
        String roleID = input.getString("roleID");
        // Same role-side flow for T_SYS_ROLE_RESOURCE, validated against T_SYS_ROLE_INFO before
        // any change.
        validateRoleID(roleID);
        String rrids = input.getString("revokeIDs");
        String grids = input.getString("grantIDs");
        Record<String, Object> param = new RecordImpl();
        if (StringUtils.isNotEmpty(rrids)) {
            String[] revokeIDs = StringUtils.split(rrids, ",");
            for (String resourceID : revokeIDs) {
                param.clear();
                param.setColumn("ROLE_ID", roleID);
                param.setColumn("RESOURCE_ID", resourceID);

                activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_ROLE_RESOURCE")
                        .remove(param);
            }
        }
        // Runs after revocation, so a resource ID in both lists ends up linked to the role.
        if (StringUtils.isNotEmpty(grids)) {
            String[] grantIDs = StringUtils.split(grids, ",");
            for (String resourceID : grantIDs) {
                param.clear();
                param.setColumn("ROLE_ID", roleID);
                param.setColumn("RESOURCE_ID", resourceID);

                // The remove-then-save order keeps at most one T_SYS_ROLE_RESOURCE row for each
                // role and resource after a grant.
                activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_ROLE_RESOURCE")
                        .remove(param);
                activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_ROLE_RESOURCE")
                        .save(param);
            }
        }
    }

    /**
     * Injection point for the DAO that every query and write uses. It must be called before the
     * endpoints reach the database.
     */
    public void setActiveRecordDAO(ActiveRecordDAO activeRecordDAO) {
        this.activeRecordDAO = activeRecordDAO;
    }
}
