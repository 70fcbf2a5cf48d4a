/*
 * Gives concrete actions a ready set of single-table endpoints: three page views, plus a paged
 * query, add, modify and comma-separated remove. A subclass supplies the table, title and catalog
 * through the abstract getters. getModel derives the view folder and file name from the subclass's
 * simple class name. Each page view starts from initModel, and each data endpoint resolves the
 * table per call through getTable and the ActiveRecordDAOImpl singleton.
 */
package com.evvino.aeolus.dyform.action;

import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.annotation.QueryParam;
import com.evvino.aeolus.annotation.Service;
import com.evvino.aeolus.authorize.annotation.Level;
import com.evvino.aeolus.authorize.annotation.Permission;
import com.evvino.aeolus.dao.ActiveRecordDAOImpl;
import com.evvino.aeolus.dao.data.Page;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.validate.RecordValidator;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.FacadeException;
import com.evvino.aeolus.servlet.BaseAction;
import com.evvino.aeolus.servlet.ModelAndView;
import com.evvino.aeolus.servlet.ModelMap;
import com.evvino.aeolus.util.LogFormatUtils;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 动态表单用到的Action模版
 */
@Path(value="/dyformTemplate",desc="动态表单Action模版")
@Permission(Level.SuperUserAccess)
public abstract class DyFormAction extends BaseAction{

	private static Logger logger = LoggerFactory.getLogger(DyFormAction.class);
	
	public static final String MODEL_NAME = "MODEL_NAME";
	public static final String MODEL_TITLE = "MODEL_TITLE";
	public static final String MODEL_CATALOG = "MODEL_CATALOG";

	public abstract String getTable();
	public abstract String getModelTitle();
	public abstract String getModelCatalog();

	
	protected String getModel(){
		// Every occurrence of Action and Facade is removed before uncapitalizing, e.g.
		// OrderFacadeAction becomes OrderFacade, then Order, then order.
		String model = getClass().getSimpleName().replace("Action", "").replace("Facade", "");
		return StringUtils.uncapitalize(model);
	}
	//----------------------普通界面显示接口-------------------------
	@Path(value="/listInit",desc="列表页面")
	@Service
	public ModelAndView listInit(AeolusData data) throws FacadeException {
		ModelMap model = initModel();
		// Request values are added after the defaults from initModel, so they sit in the same
		// model the template reads.
		model.putAll(data.getRecord());
		// With catalog sys and a UserAction subclass the view is the theme prefix followed by
		// sys/user/user.list.html; addInit and editInit differ only in the .add and .edit suffix.
		return new ModelAndView(getTheme(data.getHttpServletRequest()) + getModelCatalog() + "/" + getModel()+ "/" + getModel() + ".list.html",model);
	}

	@Path(value="/addInit",desc="增加页面")
	@Service
	public ModelAndView addInit(AeolusData data) throws FacadeException {
		ModelMap model = initModel();
		model.putAll(data.getRecord());
		return new ModelAndView(getTheme(data.getHttpServletRequest()) + getModelCatalog() + "/" + getModel()+ "/" + getModel() + ".add.html",model);
	}

	@Path(value="/editInit",desc="编辑页面")
	@Service
	public ModelAndView editInit(AeolusData data) throws FacadeException {
		ModelMap model = initModel();
		model.putAll(data.getRecord());
		return new ModelAndView(getTheme(data.getHttpServletRequest()) + getModelCatalog() + "/" + getModel()+ "/" + getModel() + ".edit.html",model);
	}
	
	
	@Path(value="/loadPage",desc="查询分页列表")
	@Service
	public Page<Record<String, Object>> loadPage(AeolusData data) throws FacadeException {
		Record<String, Object> params = data.getRecord();
		
		logger.debug(LogFormatUtils.formatFrameMessage("查询分页列表", getTable(), params));
		// The request record doubles as the query filter, and the request's pageable selects the
		// page.
		return ActiveRecordDAOImpl.getInstance().auto().table(getTable()).page(data.getPageRequest(), params);
	}

	@Path(value="/add",desc="增加")
	@Service
	public void add(AeolusData data) throws FacadeException {
		String table = getTable();
		logger.debug(LogFormatUtils.formatFrameMessage("增加", table, data));
		Record<String, Object> record = data.getTableRecord(table);
		
		// 获取ID值
		String id = UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
		// The ID is a random UUID with its dashes stripped and upper-cased, 32 hex characters, and
		// it is set before validation so the validator checks the same record that is saved.
		record.setColumn("ID", id);
		// 验证参数
		RecordValidator.validateRecord(table, record);

		ActiveRecordDAOImpl.getInstance().auto().table(table).save(record);
	}

	@Path(value="/modify",desc="修改信息")
	@Service
	public void modify(AeolusData data) throws FacadeException {
		String table = getTable();
		logger.debug(LogFormatUtils.formatFrameMessage("修改信息", table, data));
		Record<String, Object> record = data.getTableRecord(table);
		// 验证参数
		RecordValidator.validateRecord(table, record);
		
		// Unlike add, no ID is generated here; the record goes to modify with whatever columns
		// getTableRecord built from the request.
		ActiveRecordDAOImpl.getInstance().auto().table(table).modify(record);
	}
	
	@Path(value="remove", desc="删除信息")
	@Service
	public void remove(@QueryParam("ids")String ids, AeolusData data)throws FacadeException {
		String table = getTable();
		logger.debug(LogFormatUtils.formatFrameMessage("删除信息", table, ids));
		// commons-lang split drops empty tokens, so a1,,a2 yields two ids; each id is removed with
		// its own DAO call, and an exception stops the ones after it.
		String[] recordIDs = StringUtils.split(ids, ",");
		for(String recordID : recordIDs){
			ActiveRecordDAOImpl.getInstance().auto().table(table).remove(recordID);
		}
		
		
	}
	
	/**
	 * Each view method gets a fresh model holding MODEL_TITLE, MODEL_CATALOG and MODEL_NAME from
	 * the subclass getters.
	 */
	protected ModelMap initModel(){
		ModelMap model = new ModelMap();
		model.addAttribute(MODEL_TITLE,getModelTitle());
		model.addAttribute(MODEL_CATALOG,getModelCatalog());
		model.addAttribute(MODEL_NAME,getModel());
		return model;
	}
}
