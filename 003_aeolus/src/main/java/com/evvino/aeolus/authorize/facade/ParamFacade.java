/*
 * Provides paging, creation and update endpoints over the T_SYS_PARAM table, and keeps the
 * property store reached through SystemParamUtils in step with that table. Adding checks that the
 * key is unused in both the table and the property store. It then checks the value against the
 * optional regex in PARAM_RULE, saves the row and publishes the value. Modifying takes the key and
 * rule from the stored row, writes the request values, then sets or clears the property. The list
 * endpoint reads only the property store, and every other endpoint needs activeRecordDAO to be set
 * first.
 */
package com.evvino.aeolus.authorize.facade;

import com.evvino.aeolus.annotation.HttpMethod;
import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.annotation.Service;
import com.evvino.aeolus.authorize.common.DataBaseID;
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

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.util.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 类ParamFacade.java的实现描述：获取系统运行参数门面类
 */
@Path(value = "/param", desc = "系统参数服务接口")
public class ParamFacade {

    private static Logger logger = LoggerFactory.getLogger(ParamFacade.class);

    /**
     * Stays null until setActiveRecordDAO is called; getProperties is the only endpoint that does
     * not use it.
     */
    private ActiveRecordDAO activeRecordDAO = null;

    /**
     * Setter method
     * 
     * @param activeRecordDAO
     *            the activeRecordDAO to set
     */
    public void setActiveRecordDAO(ActiveRecordDAO activeRecordDAO) {
        this.activeRecordDAO = activeRecordDAO;
    }

    /**
     * 获取系统中运行参数信息封装
     * 
     * @param data
     * @throws FacadeException
     */
    @Path(value = "", desc = "获取符合搜索条件的系统运行参数信息分页封装")
    @HttpMethod("GET")
    public Page<Record<String, Object>> getParamsPage(AeolusData data) throws FacadeException {
        logger.debug(LogUtils.format("获取符合搜索条件的系统运行参数信息分页封装", data));

        // 用户分页请求数据封装
        Pageable pageable = data.getPageRequest();
        // 查询参数传递值
        Record<String, Object> condition = data.getRecord();
        // The page request and the raw search record are passed to page as received, and rows come
        // back ordered by PARAM_KEY descending, e.g. "b.x" before "a.x".
        return this.activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_PARAM")
                .addSortOrder("PARAM_KEY", "DESC").page(pageable, condition);
    }

    /**
     * 增加系统运行参数
     * 
     * @param data
     * @throws FacadeException
     */
    @Path(value = "", desc = "增加系统运行参数")
    @HttpMethod("POST")
    public void addParam(AeolusData data) throws FacadeException {
        logger.debug(LogUtils.format("增加系统运行参数", data));
        // 参数转换
        Record<String, Object> param = data.getTableRecord(DataBaseID.getAuthorizeDataBaseID(), "T_SYS_PARAM");
        // The ID is set before validation, so the record that is validated is the record that is
        // saved; any PARAM_ID sent by the client is overwritten.
        param.setColumn("PARAM_ID", Random.generateUUID());
        // 验证参数
        RecordValidator.validateRecord(DataBaseID.getAuthorizeDataBaseID(), "T_SYS_PARAM", param);

        // 根据Key查询数据库中运行参数是否存在
        String key = param.getString("PARAM_KEY");
        // The key is bound through the #{KEY} placeholder of a separate one-column record rather
        // than through the submitted record.
        int count = this.activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_PARAM")
                .setCondition("AND", "PARAM_KEY = #{KEY}").count(new RecordImpl().setColumn("KEY", key));

        if (count > 0) {
            throw new ValidateException("AUTH-1015");
        }

        // A key can exist in the property store without a table row, and that case is rejected
        // with the same AUTH-1015 as a duplicate row.
        if (SystemParamUtils.getProperty(key) != null) {
            throw new ValidateException("AUTH-1015");
        }
        // 是否满足参数规则验证
        String value = param.getString("PARAM_VALUE");
        String pattern = param.getString("PARAM_RULE");
        String tip = param.getString("PARAM_TIP");
        // The rule check runs only when PARAM_RULE is non-empty; with no rule, any value is
        // accepted, including an empty one.
        if (StringUtils.isNotEmpty(pattern)) {
            Pattern p = null;
            try {
                // A malformed rule submitted with the new parameter is reported as AUTH-1021
                // instead of letting PatternSyntaxException escape.
                p = Pattern.compile(pattern);
            }
            catch (PatternSyntaxException e) {
                throw new ValidateException("AUTH-1021", e);
            }
            if (StringUtils.isEmpty(tip))
                tip = "无法匹配参数规则!";
            if (StringUtils.isEmpty(value))
                throw new ValidateException("SPV-0001", tip);
            // matches() requires the whole value to fit the rule, e.g. rule \d+ accepts "30" but
            // rejects "30s".
            if (!p.matcher(value).matches())
                throw new ValidateException("SPV-0001", tip);
        }
        // 新增
        this.activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_PARAM").save(param);
        // The property is published only after save returns; an empty value is stored in the table
        // but leaves the property store untouched.
        if (StringUtils.isNotEmpty(value))
            SystemParamUtils.setProperty(key, value);
    }

    /**
     * 修改系统运行参数
     * 
     * @param data
     * @throws FacadeException
     */
    @Path(value = "modify", desc = "修改系统运行参数")
    @Service
    public void modifyParam(AeolusData data) throws FacadeException {
        logger.debug(LogUtils.format("修改系统运行参数", data));
        // 参数转换
        Record<String, Object> record = data.getTableRecord(DataBaseID.getAuthorizeDataBaseID(), "T_SYS_PARAM");
        // A missing PARAM_ID and an ID with no stored row both end in AUTH-0005 before anything is
        // written.
        String pid = record.getString("PARAM_ID");
        if (StringUtils.isEmpty(pid))
            throw new ValidateException("AUTH-0005");
        Record<String, Object> pm = this.activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID())
                .table("T_SYS_PARAM").get(pid);
        if (CollectionUtils.isEmpty(pm))
            throw new ValidateException("AUTH-0005");

        // The key and rule come from the stored row pm, while the value and tip come from the
        // request, so a new value is always checked against the rule already saved.
        String key = pm.getString("PARAM_KEY");
        String value = record.getString("PARAM_VALUE");
        // 是否满足参数规则验证
        String pattern = pm.getString("PARAM_RULE");
        String tip = record.getString("PARAM_TIP");
        if (StringUtils.isNotEmpty(pattern)) {
            Pattern p = null;
            try {
                p = Pattern.compile(pattern);
            }
            catch (PatternSyntaxException e) {
                throw new ValidateException("AUTH-1021", e);
            }
            if (StringUtils.isEmpty(tip))
                tip = "无法匹配参数规则!";
            if (StringUtils.isEmpty(value))
                throw new ValidateException("SPV-0001", tip);
            if (!p.matcher(value).matches())
                throw new ValidateException("SPV-0001", tip);
        }
        // 修改(键和规则保留存储的值)
        record.remove("PARAM_KEY");
        record.remove("PARAM_RULE");
        // The request record, now without PARAM_KEY and PARAM_RULE, is handed to modify with its
        // PARAM_ID still in it.
        this.activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_PARAM").modify(record);
        // An empty new value clears the property instead of setting it to an empty string.
        if (StringUtils.isNotEmpty(value))
            SystemParamUtils.setProperty(key, value);
        else
            SystemParamUtils.clearProperty(key);
    }

    /**
     * 获取System.getProperties中所有的参数信息
     */
    @Path(value = "list", desc = "获取System.getProperties中所有的参数信息列表")
    @HttpMethod("GET")
    public List<Record<String, String>> getProperties() {
        Properties properties = SystemParamUtils.getProperties();
        Set<Object> keys = properties.keySet();
        // The key set is typed Object; toArray into String[] throws ArrayStoreException if any key
        // is not a String.
        String[] ks = keys.toArray(new String[keys.size()]);
        // Sorting is natural String order, ascending, so "a.b" is listed before "b".
        Arrays.sort(ks);

        List<Record<String, String>> params = new LinkedList<Record<String, String>>();

        Record<String, String> param = null;
        String value = null;
        for (String key : ks) {
            value = SystemParamUtils.getProperty(key);
            // Each entry is a fresh record with lowercase "key" and "value" columns, one per
            // property key.
            param = new RecordImpl().setColumn("key", key).setColumn("value", value);
            params.add(param);
        }
        return params;
    }
}
