/*
 * Exposes HTTP endpoints under /userext that page and look up certificate users, bind and unbind
 * certificates, and add, modify and remove users. Each method builds a Record of columns and hands
 * it to the injected ActiveRecordDAO, picking a table or view by name from ExtConstant. A user is
 * one row in T_SYS_USER_BASE plus one row in the extension table under the same ID. Each write of
 * a certificate ID first writes the "A$NVL" marker over that ID on every extension row that holds
 * it. The DAO must be set before any endpoint runs.
 */
package com.evvino.aeolus.ext.facade;

import com.evvino.aeolus.annotation.HttpMethod;
import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.annotation.PathParam;
import com.evvino.aeolus.annotation.Service;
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
import com.evvino.aeolus.ext.ExtConstant;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统安全模块,用户扩展信息接口
 */
@Path(value = "/userext", desc = "用户信息服务扩展接口")
public class UserExtFacade {

    private static Logger logger = LoggerFactory.getLogger(UserExtFacade.class);

    /**
     * Stays null until setActiveRecordDAO is called, and every endpoint dereferences it, so the
     * setter has to run before the first request.
     */
    protected ActiveRecordDAO activeRecordDAO = null;

    public void setActiveRecordDAO(ActiveRecordDAO activeRecordDAO) {
        this.activeRecordDAO = activeRecordDAO;
    }

    /**
     * 获取符合搜索条件的CA用户信息分页封装
     *
     * @param data 数据封装
     * @return 符合搜索条件的CA用户信息分页封装
     * @throws FacadeException 接口访问层异常
     */
    @Path(value = "/causer", desc = "获取符合搜索条件的CA用户信息分页封装")
    @HttpMethod("GET")
    public Page<Record<String, Object>> getCAUsersPage(AeolusData data) throws FacadeException {
        logger.debug(LogUtils.format("获取符合搜索条件的CA用户信息分页封装", data));
        // The paging request and the filter record both come from the same request data, so the
        // caller's search fields decide which view rows are returned.
        Pageable pageable = data.getPageRequest();
        Record<String, Object> param = data.getRecord();
        // Results are sorted by N_CERT_UT ascending before the page is cut, so page boundaries
        // follow that column.
        return activeRecordDAO.auto().table(ExtConstant.TableName.CERT_CA_USER_VIEW)
                .addSortOrder("N_CERT_UT", "ASC")
                .page(pageable, param);
    }

    /**
     * 获取证书用户信息
     *
     * @param certID      证书ID
     * @param aeolusData 数据封装
     * @return 证书用户信息
     * @throws FacadeException 接口访问层异常
     */
    @Path(value = "/causer/{id}", desc = "获取证书用户信息")
    @HttpMethod("GET")
    public Record<String, Object> getCAUserInfo(@PathParam("id") String certID, AeolusData aeolusData)
            throws FacadeException {
        logger.debug(LogUtils.format("获取证书用户信息", aeolusData));
        Record<String, Object> condition = new RecordImpl();
        // The certID column in the condition record fills the #{certID} placeholder, so only rows
        // whose V_CERT_ID equals the path id match.
        return activeRecordDAO.auto().table(ExtConstant.TableName.CERT_CA_USER_VIEW)
                .setCondition("AND", "V_CERT_ID = #{certID}")
                .get(condition.setColumn("certID", certID));
    }

    /**
     * 解除证书绑定
     *
     * @param userID      用户ID
     * @param aeolusData 数据封装
     * @throws FacadeException 接口访问层异常
     */
    @Path(value = "/unbind/{uid}", desc = "解除证书绑定")
    @HttpMethod("POST")
    public void unbindCert(@PathParam("uid") String userID, AeolusData aeolusData)
            throws FacadeException {
        logger.debug(LogUtils.format("解除证书绑定", userID, aeolusData));
        Record<String, Object> temp = new RecordImpl();
        // No condition is set, so ID is the column the DAO uses to pick the extension row to
        // change.
        temp.setColumn("ID", userID);
        // Writes the "A$NVL" marker into V_CERT_ID; the same marker is used wherever this class
        // unbinds a certificate.
        temp.setColumn("V_CERT_ID", "A$NVL");
        activeRecordDAO.auto().table(ExtConstant.TableName.USER_EXT_INFO).modify(temp);
    }


    /**
     * 绑定证书
     *
     * @param userID       用户ID
     * @param certID       证书ID
     * @param aeolusData 数据封装
     * @throws FacadeException 接口访问层异常
     */
    @Path(value = "/binding/{uid}/{caid}", desc = "绑定证书")
    @HttpMethod("POST")
    public void bindingCert(@PathParam("uid") String userID, @PathParam("caid") String certID, AeolusData aeolusData)
            throws FacadeException {
        logger.debug(LogUtils.format("绑定证书", userID, certID, aeolusData));
        Record<String, Object> temp = new RecordImpl();
        // 根据证书找人:解除该证书与其他用户的绑定
        temp.setColumn("V_CERT_ID", "A$NVL");
        // caid is not a table column; it only fills the #{caid} placeholder, so every extension
        // row holding this certificate, including this user's own, gets the marker.
        temp.setColumn("caid", certID);
        activeRecordDAO.auto().table(ExtConstant.TableName.USER_EXT_INFO)
                .setCondition("AND", "V_CERT_ID = #{caid}")
                .modify(temp);
        // 根据人找证书:判断用户是否存在扩展信息
        temp.clear();
        temp.setColumn("ID", userID);
        int count = activeRecordDAO.auto().table(ExtConstant.TableName.USER_EXT_INFO).count(temp);
        // Set after the count so it does not narrow the existence check; it is then used by
        // whichever branch runs.
        temp.setColumn("V_CERT_ID", certID);
        if (count > 0) {
            // 存在：执行证书映射更新操作
            activeRecordDAO.auto().table(ExtConstant.TableName.USER_EXT_INFO).modify(temp);
        } else {
            // 不存在：证书映射增加操作
            temp.setColumn("N_ALLOW_AP_AUTH", 0);
            temp.setColumn("V_CREATE_USER",
                    ApacheShiroUtils.getCurrentUserID())
                    .setColumn("N_CREATE_TIME",
                            System.currentTimeMillis());
            temp.setColumn("N_UPDATE_TIME",
                    System.currentTimeMillis())
                    .setColumn("V_UPDATE_USER",
                            ApacheShiroUtils.getCurrentUserID());
            activeRecordDAO.auto().table(ExtConstant.TableName.USER_EXT_INFO).save(temp);
        }
    }

    /**
     * 获取符合搜索条件的用户信息分页封装
     *
     * @param data 数据封装
     * @return 符合搜索条件的用户信息分页封装
     * @throws FacadeException 接口访问层异常
     */
    @Path(value = "", desc = "获取符合搜索条件的用户信息分页封装")
    @HttpMethod("GET")
    public Page<Record<String, Object>> getUsersPage(AeolusData data) throws FacadeException {
        logger.debug(LogUtils.format("获取符合搜索条件的用户信息分页封装", data));
        Pageable pageable = data.getPageRequest();
        Record<String, Object> condition = data.getRecord();
        return activeRecordDAO.auto().table(ExtConstant.TableName.USER_VIEW)
                .page(pageable, condition);
    }

    /**
     * 增加用户信息对象
     *
     * @param data 数据封装
     * @throws FacadeException 接口访问层异常
     */
    @Path(value = "", desc = "增加用户信息对象")
    @HttpMethod("POST")
    public void addUser(AeolusData data) throws FacadeException {
        logger.debug(LogUtils.format("增加用户信息对象", data));
        // The record holds the view's columns, and one such record is saved into both the base
        // table and the extension table, so each insert picks up its own columns from it.
        Record<String, Object> user = data.getTableRecord(ExtConstant.TableName.USER_VIEW);
        // 主键不取自请求数据,直接生成
        String userID = Random.generateUUID();
        // ID and USER_ID get the same generated UUID, which links the base row and the extension
        // row.
        user.setColumn("ID", userID);
        user.setColumn("USER_ID", userID);
        user.setColumn("IS_ADMIN", 0);
        user.setColumn("V_CREATE_USER",
                ApacheShiroUtils.getCurrentUserID())
                .setColumn("N_CREATE_TIME",
                        System.currentTimeMillis());
        user.setColumn("N_UPDATE_TIME",
                System.currentTimeMillis())
                .setColumn("V_UPDATE_USER",
                        ApacheShiroUtils.getCurrentUserID());
        // 数据验证
        RecordValidator.validateRecord("T_SYS_USER_BASE", user);
        RecordValidator.validateRecord(ExtConstant.TableName.USER_EXT_INFO, user);
        String password = user.getString("PASSWORD");
        // An empty or missing password is left as it is; any other value is replaced by its
        // lowercase MD5 hex digest.
        if (StringUtils.isNotEmpty(password)) {
            password = DigestUtils.md5Hex(password);
            user.setColumn("PASSWORD", password);
        }
        Record<String, Object> param = new RecordImpl();
        // 判断登录名是否存在
        param.setColumn("UAC", user.getString("USER_ACCOUNT"));
        int count = activeRecordDAO.auto().table("T_SYS_USER_BASE")
                .setCondition("AND", "USER_ACCOUNT = #{UAC}")
                .count(param);
        // The duplicate check runs before any write, so a taken login name fails with AUTH-1007
        // and leaves both tables untouched.
        if (count > 0) {
            logger.error(LogUtils.format("增加用户信息对象失败,用户登录名已存在!"));
            throw new ValidateException("AUTH-1007");
        }
        // 保存用户信息
        activeRecordDAO.auto().table("T_SYS_USER_BASE").save(user);
        // 更新证书绑定
        String certID = user.getString("V_CERT_ID");
        // Clearing runs after the base insert but before the extension insert, so the marker hits
        // only other users' rows and the new row keeps the certificate.
        if (StringUtils.isNotEmpty(certID)) {
            param.clear();
            param.setColumn("V_CERT_ID", "A$NVL");
            param.setColumn("caid", certID);
            activeRecordDAO.auto().table(ExtConstant.TableName.USER_EXT_INFO)
                    .setCondition("AND", "V_CERT_ID = #{caid}")
                    .modify(param);
        }
        // 保存用户扩展信息
        activeRecordDAO.auto().table(ExtConstant.TableName.USER_EXT_INFO).save(user);
    }


    /**
     * 修改用户信息对象
     *
     * @param data 数据封装
     * @throws FacadeException 接口访问层异常
     */
    @Path(value = "modify", desc = "修改用户信息对象")
    @Service
    public void modifyUser(AeolusData data) throws FacadeException {
        logger.debug(LogUtils.format("修改用户信息对象", data));
        Record<String, Object> user = data.getTableRecord(ExtConstant.TableName.USER_VIEW);
        // The client sends USER_ID; copying it to ID makes ID the key used by the modify and count
        // calls below.
        user.setColumn("ID", user.getColumn("USER_ID"));
        user.setColumn("N_UPDATE_TIME",
                System.currentTimeMillis())
                .setColumn("V_UPDATE_USER",
                        ApacheShiroUtils.getCurrentUserID());
        // "-----" and IS_ADMIN 3 only pass the required-field checks; both are removed before any
        // write, so the stored login name and admin flag stay unchanged.
        user.setColumn("USER_ACCOUNT", "-----");
        // 数据验证:临时填充不修改的必填字段,验证后移除
        user.setColumn("IS_ADMIN", 3);
        RecordValidator.validateRecord("T_SYS_USER_BASE", user);
        RecordValidator.validateRecord(ExtConstant.TableName.USER_EXT_INFO, user);
        user.remove("IS_ADMIN");
        user.remove("USER_ACCOUNT");
        String password = user.getString("PASSWORD");
        if (StringUtils.isNotEmpty(password)) {
            password = DigestUtils.md5Hex(password);
            user.setColumn("PASSWORD", password);
        }
        // The base update runs before certificate handling; a later failure does not undo it
        // within this method.
        activeRecordDAO.auto().table("T_SYS_USER_BASE").modify(user);
        // 更改证书绑定
        Record<String, Object> temp = new RecordImpl();
        String certID = user.getString("V_CERT_ID");
        // 解除该证书与其他用户的绑定
        if (StringUtils.isNotEmpty(certID)) {
            temp.clear();
            temp.setColumn("V_CERT_ID", "A$NVL");
            temp.setColumn("caid", certID);
            activeRecordDAO.auto().table(ExtConstant.TableName.USER_EXT_INFO)
                    .setCondition("AND", "V_CERT_ID = #{caid}")
                    .modify(temp);
        }
        // 更新用户扩展信息(增加或修改)
        temp.clear();
        // The existence check keys on USER_ID, the same value copied into ID at the top.
        temp.setColumn("ID", user.getColumn("USER_ID"));
        int count = activeRecordDAO.auto().table(ExtConstant.TableName.USER_EXT_INFO).count(temp);
        // An existing row is updated from the full user record; a missing one is inserted with
        // creator fields added, giving an insert-or-update on the extension table.
        if (count > 0) {
            activeRecordDAO.auto().table(ExtConstant.TableName.USER_EXT_INFO).modify(user);
        } else {
            user.setColumn("V_CREATE_USER",
                    ApacheShiroUtils.getCurrentUserID())
                    .setColumn("N_CREATE_TIME",
                            System.currentTimeMillis());
            activeRecordDAO.auto().table(ExtConstant.TableName.USER_EXT_INFO).save(user);
        }
    }

    /**
     * 删除用户信息对象
     *
     * @param uids 用户ID
     * @throws FacadeException 接口访问层异常
     */
    @Path(value = "remove/{uids}", desc = "删除用户信息对象")
    @Service
    public void removeUserBases(@PathParam("uids") String uids) throws FacadeException {
        logger.debug(LogUtils.format("删除用户信息对象!", uids));
        // Commons Lang split skips empty tokens, so "a,,b" removes two users, a and b.
        String[] userIDs = StringUtils.split(uids, ",");
        Record<String, Object> param = new RecordImpl();
        // Each user's permission links go before the base row, then the extension row, so a user
        // with no matching rows in a table just has nothing removed there.
        for (String userID : userIDs) {
            param.clear();
            param.setColumn("USER_ID", userID);
            // 在此移除对应用户与功能权限的数据
            activeRecordDAO.auto().table("T_SYS_USER_FUNC").remove(param);
            // 在此移除对应用户与角色权限的数据
            activeRecordDAO.auto().table("T_SYS_USER_ROLE").remove(param);
            // 在此移除对应用户与资源权限的数据
            activeRecordDAO.auto().table("T_SYS_USER_RESOURCE").remove(param);
            // 最后删除用户信息数据
            activeRecordDAO.auto().table("T_SYS_USER_BASE").remove(userID);
            activeRecordDAO.auto().table(ExtConstant.TableName.USER_EXT_INFO).remove(userID);
        }
    }
}
