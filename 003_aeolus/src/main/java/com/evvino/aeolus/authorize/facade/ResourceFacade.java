/*
 * Serves paging, bulk registration, creation, update and deletion of rows in T_SYS_RESOURCE_INFO,
 * where a resource is identified by its HTTP_METHOD and RESOURCE_URI pair. initSystemResource
 * walks every registered Action and picks a resource type from a Permission annotation (method
 * before class) or from a system parameter. saveActionResource then inserts a row only when no row
 * with the same pair exists. addResource and modifyResource enforce the same pair uniqueness, and
 * modify leaves out the row being edited. Deletion removes user and role links before the resource
 * row, and paging returns every resource to admins but only the current user's resources to
 * everyone else.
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
import com.evvino.aeolus.authorize.utlis.Random;
import com.evvino.aeolus.authorize.utlis.SystemParamUtils;
import com.evvino.aeolus.context.AeolusContextImpl;
import com.evvino.aeolus.controller.Action;
import com.evvino.aeolus.dao.ActiveRecordDAO;
import com.evvino.aeolus.dao.data.Page;
import com.evvino.aeolus.dao.data.Pageable;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dao.validate.RecordValidator;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.exception.FacadeException;
import com.evvino.aeolus.exception.ValidateException;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 资源信息服务接口门面，主要提供5类服务接口<br>
 * 1.获取分页信息<br>
 * 2.初始化当前系统中资源信息，主要是提供启动时，初始化系统资源，便于条目服务附着到实际服务<br>
 * 3.增加资源信息<br>
 * 4.删除资源信息<br>
 * 5.修改资源信息<br>
 */
@Path(value = "/resource", desc = "资源服务接口")
public class ResourceFacade {

    private static Logger logger = LoggerFactory.getLogger(ResourceFacade.class);

    /** activerecord 数据访问统一入口 */
    protected ActiveRecordDAO activeRecordDAO = null;

    /**
     * 获取符合搜索条件的资源信息分页封装
     * 
     * @param data
     * @throws FacadeException
     */
    @Path(value = "", desc = "获取符合搜索条件的资源信息分页封装")
    @HttpMethod("GET")
    public Page<Record<String, Object>> getResourcesPage(AeolusData data) throws FacadeException {
        logger.debug(LogUtils.format("获取符合搜索条件的资源信息分页封装封", data));
        // 用户分页请求数据封装
        Pageable pageable = data.getPageRequest();
        // 查询参数传递值
        Record<String, Object> param = data.getRecord();
        // Non-admin callers are limited by a USER_ID column added to the search record, and the
        // record is created if the request sent none.
        boolean admin = ApacheShiroUtils.isAdmin();
        if (admin) {
            return this.activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).selectPage(
                    "Resource.getAllResourcesCount", "Resource.getAllResources", pageable, param);
        }
        else {
            String userID = ApacheShiroUtils.getCurrentUserID();
            if (param == null)
                param = new RecordImpl();
            param.setColumn("USER_ID", userID);
            return this.activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).selectPage(
                    "Resource.getUserResourcesCount", "Resource.getUserResources", pageable, param);
        }
    }

    /**
     * 初始化系统资源，检查系统资源，对于新添加的资源重新初始化到数据库中
     * 
     * @throws FacadeException
     */
    @Path(value = "/init", desc = "初始化当前系统中存在的所有资源数据")
    @HttpMethod("POST")
    public void initSystemResource() throws FacadeException {
        logger.debug(LogUtils.format("初始化当前系统中存在的所有资源数据"));
        // Only actions present in the default context at call time are considered.
        List<Action> actions = AeolusContextImpl.getDefaultAeolusContext().getActions();

        // 用于存储服务类
        Class<?> serviceClass = null;
        // 用于存储服务方法
        Method serviceMethod = null;
        // 用于存储权限注释信息，优先取方法上的注释，方法上没有时取类上的注释
        Permission permission = null;
        // 用于存储权限级别信息
        Level level = null;

        // Running this again inserts nothing for actions already stored, because
        // saveActionResource skips method/URI pairs that already exist.
        for (Action action : actions) {
            serviceMethod = action.getTargetMethod();
            // The method annotation takes priority; when it is present, the class annotation is
            // never looked at.
            permission = serviceMethod.getAnnotation(Permission.class);
            if (permission != null) {
                level = permission.value();
                // Under a Permission annotation, only Level.Force produces a row, typed
                // Level.Force.value(); any other level skips the action, and continue prevents any
                // fallback.
                if (Level.Force == level)
                    this.saveActionResource(action, Level.Force.value());
                continue;
            }
            serviceClass = action.getTargetClass();
            permission = serviceClass.getAnnotation(Permission.class);
            if (permission != null) {
                level = permission.value();
                if (Level.Force == level)
                    this.saveActionResource(action, Level.Force.value());
                continue;
            }
            // An action with no Permission annotation on either its method or its class is saved
            // with the type from aeolus.auth.resource.init.type, or 2 when that parameter is
            // unset.
            this.saveActionResource(action, SystemParamUtils.getInteger("aeolus.auth.resource.init.type",
                    Integer.valueOf(2)));
        }
    }

    /**
     * 保存条目服务信息到资源表中
     * 
     * @param action
     * @param resourceType
     * @throws DAOException
     */
    private void saveActionResource(Action action, int resourceType) throws DAOException {
        // resource is the row that may be inserted, while param holds only the HMD and URI
        // bindings for the existence check.
        Record<String, Object> resource = new RecordImpl();
        Record<String, Object> param = new RecordImpl();
        // Endpoints marked @Service are recorded with the method "SERVICE" instead of an HTTP
        // verb, e.g. the modify endpoint becomes ("SERVICE", its address).
        String methodName = action.isUserServiceAnnotation() ? "SERVICE" : action.getHttpMethod();
        // 资源ID
        resource.setColumn("RESOURCE_ID", Random.generateUUID());
        // 可用标志要注意
        resource.setColumn("IS_AVAILABLE", 1);
        // 资源类型根据参数决定
        resource.setColumn("RESOURCE_TYPE", resourceType);
        // 资源名称
        String desc = action.getPathDesc();
        // 资源名称是属性不能为空
        if (StringUtils.isEmpty(desc))
            desc = "未知服务名称";
        // The name and the memo both take the path description, or the placeholder when the
        // description is empty.
        resource.setColumn("RESOURCE_NAME", desc);
        // 资源说明
        resource.setColumn("RESOURCE_MEMO", desc);
        // 资源URI方法调用的地址
        resource.setColumn("RESOURCE_URI", action.getAddress());
        param.setColumn("URI", action.getAddress());
        // 资源的请求方法
        resource.setColumn("HTTP_METHOD", methodName);
        param.setColumn("HMD", methodName);
        // The insert happens only when no row shares both the method and the URI, so an existing
        // row keeps its type and availability even if the annotation has changed since.
        int count = this.activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_RESOURCE_INFO")
                .setCondition("AND", "HTTP_METHOD = #{HMD}").setCondition("AND", "RESOURCE_URI = #{URI}").count(param);
        if (count <= 0)
            this.activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_RESOURCE_INFO").save(resource);
    }

    /**
     * 添加资源
     * 
     * @param data
     * @throws FacadeException
     */
    @Path(value = "", desc = "增加资源")
    @HttpMethod("POST")
    public void addResource(AeolusData data) throws FacadeException {
        logger.debug(LogUtils.format("增加资源", data));
        // A generated UUID replaces any RESOURCE_ID sent by the client before the record is
        // validated.
        Record<String, Object> resource = data.getTableRecord(DataBaseID.getAuthorizeDataBaseID(),
                "T_SYS_RESOURCE_INFO");
        // 资源ID
        resource.setColumn("RESOURCE_ID", Random.generateUUID());

        // 资源数据验证
        RecordValidator.validateRecord(DataBaseID.getAuthorizeDataBaseID(), "T_SYS_RESOURCE_INFO", resource);

        // 查询数据库是否存在
        Record<String, Object> param = new RecordImpl();
        // The pair is read from the validated record; a pair that already exists rejects the
        // request with AUTH-1008 and saves nothing.
        param.setColumn("HMD", resource.getColumn("HTTP_METHOD"));
        param.setColumn("URI", resource.getColumn("RESOURCE_URI"));
        int count = this.activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_RESOURCE_INFO")
                .setCondition("AND", "HTTP_METHOD = #{HMD}").setCondition("AND", "RESOURCE_URI = #{URI}").count(param);
        if (count > 0)
            throw new ValidateException("AUTH-1008");
        // 资源数据持久化
        this.activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_RESOURCE_INFO").save(resource);
    }

    /**
     * 保存修改数据
     * 
     * @param data
     * @throws FacadeException
     */
    @Path(value = "modify", desc = "修改资源")
    @Service
    public void modifyResource(AeolusData data) throws FacadeException {
        logger.debug(LogUtils.format("修改资源", data));
        // Unlike addResource, the RESOURCE_ID comes from the request and is what both the
        // duplicate check and modify use to identify the row.
        Record<String, Object> resource = data.getTableRecord(DataBaseID.getAuthorizeDataBaseID(),
                "T_SYS_RESOURCE_INFO");
        // 资源数据验证
        RecordValidator.validateRecord(DataBaseID.getAuthorizeDataBaseID(), "T_SYS_RESOURCE_INFO", resource);

        // 查询数据库是否存在
        Record<String, Object> param = new RecordImpl();
        // The RESOURCE_ID != #{RID} condition leaves out the row being edited, so resubmitting its
        // own method and URI passes, while a pair held by another row gives AUTH-1008.
        param.setColumn("RID", resource.getColumn("RESOURCE_ID"));
        param.setColumn("HMD", resource.getColumn("HTTP_METHOD"));
        param.setColumn("URI", resource.getColumn("RESOURCE_URI"));
        int count = this.activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_RESOURCE_INFO")
                .setCondition("AND", "RESOURCE_ID != #{RID}").setCondition("AND", "HTTP_METHOD = #{HMD}")
                .setCondition("AND", "RESOURCE_URI = #{URI}").count(param);

        if (count > 0) {
            throw new ValidateException("AUTH-1008");
        }
        // 资源数据持久化
        this.activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_RESOURCE_INFO").modify(resource);
    }

    /**
     * 删除用户资源关系、角色资源关系和资源信息
     * 
     * @param rids
     * @throws FacadeException
     */
    @Path(value = "remove/{rids}", desc = "删除资源")
    @Service
    public void removeResources(@PathParam("rids") String rids) throws FacadeException {
        logger.debug(LogUtils.format("删除资源!", rids));
        // rids is a comma-separated list, e.g. "a,b" deletes two resources; StringUtils.split
        // drops empty tokens, so "a,,b" also yields two IDs.
        String[] resourceIDs = StringUtils.split(rids, ",");
        // 在删除资源信息时候同时删除用户资源关系表和角色资源信息关系表

        Record<String, Object> param = new RecordImpl();
        // For each ID, the user and role link rows are deleted before the resource row.
        for (String resourceID : resourceIDs) {
            // One param record is reused, and it is cleared each pass so that only the current ID
            // is the filter.
            param.clear();
            param.setColumn("RESOURCE_ID", resourceID);
            // 删除T_SYS_USER_RESOURCE表
            this.activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_USER_RESOURCE").remove(param);
            // 删除T_SYS_ROLE_RESOURCE表
            this.activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_ROLE_RESOURCE").remove(param);
            // 删除T_SYS_RESOURCE_INFO表
            this.activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_RESOURCE_INFO").remove(param);
        }
    }

    /**
     * Setter method
     * 
     * @param activeRecordDAO
     *            the activeRecordDAO to set
     */
    public void setActiveRecordDAO(ActiveRecordDAO activeRecordDAO) {
        // This setter must be called before any endpoint runs, since every data access goes
        // through this field.
        this.activeRecordDAO = activeRecordDAO;
    }

}
