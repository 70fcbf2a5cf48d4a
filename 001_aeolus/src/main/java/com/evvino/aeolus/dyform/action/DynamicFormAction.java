/*
 * Handles requests under /dy by treating part of the request path as a form id. getUrl cuts out
 * the text between "/dy" and the action suffix, and DyFormUtils resolves that id to a DyForm whose
 * child forms supply the tables involved. The page actions (listInit, addInit, editInit) return a
 * view named after the form id, with the request record copied into the model. loadPage, add,
 * modify and remove read or write the database. For writes, each child form yields its own record
 * and table, so one request can change several tables in child-form order.
 */
package com.evvino.aeolus.dyform.action;

import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.annotation.QueryParam;
import com.evvino.aeolus.annotation.Service;
import com.evvino.aeolus.authorize.annotation.Level;
import com.evvino.aeolus.authorize.annotation.Permission;
import com.evvino.aeolus.dao.ActiveRecordDAOImpl;
import com.evvino.aeolus.dao.data.Page;
import com.evvino.aeolus.dao.data.Pageable;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dao.validate.RecordValidator;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.dyform.ChildForm;
import com.evvino.aeolus.dyform.DyForm;
import com.evvino.aeolus.dyform.DyFormOpeUtils;
import com.evvino.aeolus.dyform.DyFormUtils;
import com.evvino.aeolus.dyform.sqlBuilder.DySelectBuilder;
import com.evvino.aeolus.exception.FacadeException;
import com.evvino.aeolus.servlet.ModelAndView;
import com.evvino.aeolus.servlet.ModelMap;
import com.evvino.aeolus.util.LogFormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 动态表单业务处理类
 */
@Path(value = "/dy", desc = "动态表单业务处理")
@Permission(Level.SuperUserAccess)
public class DynamicFormAction extends DyFormAction {

    private static Logger logger = LoggerFactory.getLogger(DynamicFormAction.class);

    /**
     * Within this class the table name appears only in the loadPage log line; the tables read and
     * written come from the DyForm's child forms.
     */
    @Override
    public String getTable() {
        return "T_USER";
    }

    @Override
    public String getModelTitle() {
        return "";
    }

    @Override
    public String getModelCatalog() {
        return "";
    }

    @Override
    protected String getModel() {
        return "";
    }

    /**
     * For a path such as /dy/sales/order/listInit, the form id and the view name are both
     * /sales/order, and MODEL_NAME becomes /dy/sales/order.
     */
    @Override
    @Path(value = "/**/listInit", desc = "列表页面")
    @Service
    public ModelAndView listInit(AeolusData data) throws FacadeException {
        ModelMap model = initModel();
        String url = getUrl("/listInit", data);

        DyForm dyform = DyFormUtils.getInstance().getDyFormByFormid(url);

        model.addAttribute("MODEL_TITLE", dyform.getName());
        model.addAttribute("MODEL_NAME", new StringBuilder("/dy").append(url).toString());
        // This runs after the two attributes above, so a request field named MODEL_TITLE or
        // MODEL_NAME replaces them.
        model.putAll(data.getRecord());
        return new ModelAndView(url, model);
    }

    @Override
    @Path(value = "/**/addInit", desc = "增加页面")
    @Service
    public ModelAndView addInit(AeolusData data) throws FacadeException {
        // The add page reuses the list path with its file name swapped, so /shop/list.html becomes
        // /shop/add.html; a path without list.html is used as is.
        String url = getUrl("/addInit", data).replace("list.html","add.html");
        ModelMap model = initModel();
        model.putAll(data.getRecord());
        return new ModelAndView(url, model);
    }

    @Override
    @Path(value = "/**/editInit", desc = "编辑页面")
    @Service
    public ModelAndView editInit(AeolusData data) throws FacadeException {
        // Editing renders the same add.html view as adding; the record being edited reaches the
        // page only through the request values copied into the model.
        String url = getUrl("/editInit", data).replace("list.html","add.html");
        ModelMap model = initModel();
        model.putAll(data.getRecord());
        return new ModelAndView(url, model);
    }

    @Override
    @Path(value = "/**/loadPage", desc = "查询分页列表")
    @Service
    public Page<Record<String, Object>> loadPage(AeolusData data) throws FacadeException {
        String formid = getUrl("/loadPage", data);

        DyForm dyform = DyFormUtils.getInstance().getDyFormByFormid(formid);

        Record<String, Object> params = data.getRecord();
        Pageable pageable = data.getPageRequest();
        logger.debug(LogFormatUtils.formatFrameMessage("查询分页列表", getTable(), params));
        // DySelectBuilder builds the query from the form definition and the request record, then
        // pages it with the request's paging data.
        DySelectBuilder builder = new DySelectBuilder(dyform, params);
        return builder.page(pageable);
    }

    @Override
    @Path(value = "/**/add", desc = "增加")
    @Service
    public void add(AeolusData data) throws FacadeException {

        String formid = getUrl("/add", data);
        DyForm dyform= DyFormUtils.getInstance().getDyFormByFormid(formid);

        List<ChildForm> childs = dyform.getChildForms();
        for(ChildForm childForm:childs) {
            String table = childForm.getTable();
            // The flag is true here and false in modify; it is the only difference in how the two
            // methods build each child record.
            Record<String, Object> record =  DyFormOpeUtils.getInstance().getTableRecord(data,dyform,childForm,true);

            logger.debug(LogFormatUtils.formatFrameMessage("增加", table, data));
            // A child form that yields a null or empty record is skipped, so it is neither
            // validated nor saved; validation runs before the save for each table.
            if (record != null && record.size() > 0) {
                RecordValidator.validateRecord(table, record);
                ActiveRecordDAOImpl.getInstance().auto().table(table).save(record);
            }
        }

    }

    @Override
    @Path(value = "/**/modify", desc = "修改信息")
    @Service
    public void modify(AeolusData data) throws FacadeException {

        String formid = getUrl("/modify", data);
        DyForm dyform = DyFormUtils.getInstance().getDyFormByFormid(formid);

        List<ChildForm> childs = dyform.getChildForms();
        for(ChildForm childForm:childs) {
            String table = childForm.getTable();
            Record<String, Object> record =  DyFormOpeUtils.getInstance().getTableRecord(data,dyform,childForm,false);
            logger.debug(LogFormatUtils.formatFrameMessage("修改", table, data));
            // Follows the same per-table rule as add: validate first, then modify, and skip child
            // forms whose record is null or empty.
            if (record != null && record.size() > 0) {
                RecordValidator.validateRecord(table, record);
                ActiveRecordDAOImpl.getInstance().auto().table(table).modify(record);
            }
        }
    }

    @Override
    @Path(value = "/**/remove", desc = "删除信息")
    @Service
    public void remove(@QueryParam("ids") String ids, AeolusData data) throws FacadeException {
        String formid = getUrl("/remove", data);
        DyForm dyform = DyFormUtils.getInstance().getDyFormByFormid(formid);

        List<ChildForm> childs = dyform.getChildForms();
        //删除主表
        String[] idsStr = StringUtils.split(ids, ',');
        List<Object> idsList = new ArrayList<Object>();
        Collections.addAll(idsList, idsStr);

        // Index 0 is taken as the main table, and its rows are removed in one call with the whole
        // id list before any other child table is touched.
        ActiveRecordDAOImpl.getInstance().auto().table(childs.get(0).getTable()).remove(idsList);
        //如果含有子表,则删除子表相应记录. 子表与主表的关联字段在joincolumn
        for(int i=1;i<childs.size();i++) {
            ChildForm childForm = childs.get(i);
            String table = childForm.getTable();
            String joincolumn = childForm.getJoincolumn();
            String pkcolumn = childForm.getPkcolumn();
            if(joincolumn==null||"".equals(joincolumn)||pkcolumn==null||"".equals(pkcolumn)) {
                //没有对应主表关系或没有外键，无法删除
                continue;
            }
            for(String delid:idsStr) {
                String[] joins = joincolumn.split("\\.");
                String joincol = joins[1];
                Record<String,Object> pks = new RecordImpl();
                pks.put(pkcolumn, delid);
                // Each id removes the rows of this table whose pkcolumn equals it, binding the
                // value through the #{} placeholder named after pkcolumn; with ids 3 and 5 that
                // makes two delete calls per child table.
                ActiveRecordDAOImpl.getInstance().auto().table(table).setCondition("AND",pkcolumn+"=#{"+pkcolumn+"}").remove(pks);
            }
        }
    }

    /**
     * Takes the part of the request path between the first "/dy" and the next occurrence of
     * pattern, so "/dy/hr/leave/add" with "/add" gives "/hr/leave". StringUtils.substringBetween
     * returns null when either marker is missing.
     */
    private String getUrl(String pattern, AeolusData data){
        String url = StringUtils.substringBetween(data.getRequestPath(), "/dy", pattern);
        logger.debug("模版地址："+url);
        return url;
    }
}
