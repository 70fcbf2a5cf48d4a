/*
 * Serves every dynamic form through one set of wildcard routes. Each handler turns the request
 * path after /dyform/<operation>/ into a form id, loads the DyForm for it and works over the
 * form's ordered child forms, one table each. View handlers use the form id as the view name,
 * while save, update and delete write each child table through the injected activeRecordDAO and
 * report a ResultJson. The first child form is treated as the main table, and later ones may join
 * to an earlier table through joincolumn and pkcolumn; edit passes loaded records between them as
 * AeolusDyData_<table> request params, so child form order matters.
 */
package com.evvino.aeolus.dyform.action;

import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.annotation.Service;
import com.evvino.aeolus.authorize.annotation.Level;
import com.evvino.aeolus.authorize.annotation.Permission;
import com.evvino.aeolus.dao.ActiveRecordDAO;
import com.evvino.aeolus.dao.data.Page;
import com.evvino.aeolus.dao.data.Pageable;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.dyform.ChildForm;
import com.evvino.aeolus.dyform.DyForm;
import com.evvino.aeolus.dyform.DyFormOpeUtils;
import com.evvino.aeolus.dyform.DyFormUtils;
import com.evvino.aeolus.dyform.sqlBuilder.DySelectBuilder;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.exception.FacadeException;
import com.evvino.aeolus.servlet.BaseAction;
import com.evvino.aeolus.servlet.ModelAndView;
import com.evvino.aeolus.servlet.ModelMap;
import com.evvino.aeolus.util.AntPathMatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 动态表单业务处理
 * 
 */
@Path(value="/dyform", desc = "动态表单业务处理")
@Permission(Level.SuperUserAccess)
public class DynamicController extends BaseAction {
	/**
	 * Injected through setActiveRecordDAO and null until then; edit, save, update and delete all
	 * call it.
	 */
	private ActiveRecordDAO activeRecordDAO = null;

	
	@Path(value="/add/**", desc="新增页面")
	@Service
    public ModelAndView dyadd(final AeolusData data) throws DAOException {
		
		ModelMap model = new ModelMap();
		String formid = getFormid("add", data);
		DyForm form = DyFormUtils.getInstance().getDyFormByFormid(formid);
		
		// initVar, inherited from BaseAction, runs on the same model before the form attributes
		// are added.
		initVar(model);
		
		DyForm dyform= form;
		
        model.addAttribute("dyform", dyform);
        model.addAttribute("formid", formid);
        // The form id doubles as the view name.
        return new ModelAndView(formid, model);
    }
	
	@Path(value="/edit/**", desc="编辑页面")
	@Service
    public ModelAndView dyedit(final AeolusData data) throws DAOException, FacadeException {
		ModelMap model = new ModelMap();
		String formid = getFormid("edit", data);
		DyForm dyform = DyFormUtils.getInstance().getDyFormByFormid(formid);
		String id = (String) data.getParam("id");
		initVar(model);
		
		List<ChildForm> childs = dyform.getChildForms();
		
		Record<String, Object> record = new RecordImpl();
		
		// All child forms are merged into one df record in list order, so unprefixed columns from
		// a later form overwrite same-named keys from earlier ones.
		for(ChildForm childForm : childs){
			String prefix = childForm.getFieldprefix();
			String table = childForm.getTable();
			String joincolumn = childForm.getJoincolumn();
			String pkcolumn = childForm.getPkcolumn();
			/**
			 * 处理关联表条件
			 */
			if(joincolumn != null && !"".equals(joincolumn) && pkcolumn!=null && !"".equals(pkcolumn)){
				// joincolumn has the form table.column: for MAIN.ID the row is looked up where
				// pkcolumn equals the ID value of the MAIN record published earlier in this loop,
				// so the joined table's child form must come first.
				String joins[] = joincolumn.split("\\.");
				String jointable = joins[0];
				String joincol = joins[1];
				Record<String,Object> qcondition = new RecordImpl();
				Record<String,Object> joindata = (Record<String, Object>) data.getParam(new StringBuilder("AeolusDyData_").append(jointable).toString());
				qcondition.put(pkcolumn, joindata.get(joincol));
				Record<String, Object> recorddata = activeRecordDAO.auto().table(childForm.getTable()).setCondition("AND", new StringBuilder(pkcolumn).append("=#{").append(pkcolumn).append("}").toString()).get(qcondition);
				// The loaded record, possibly null, is published for any later child form that
				// joins to this table.
				data.addParam(new StringBuilder("AeolusDyData_").append(table).toString(), recorddata);
				if(recorddata != null){
					// Joined rows get the child form's prefix on every key so they stay apart from
					// main-table columns in df.
					record.putAll(setDataPrex(prefix, recorddata));
				}
			}else{
				// Without join settings the row is fetched by the request's id, and an empty
				// record is published when none is found.
				Record<String, Object> recorddata = activeRecordDAO.auto().table(childForm.getTable()).get(id);
				data.addParam(new StringBuilder("AeolusDyData_").append(table).toString(), recorddata != null ? recorddata : new RecordImpl());
				if(recorddata != null){
					record.putAll(recorddata);
				}
			}
		}
		model.addAttribute("df", record);
        model.addAttribute("dyform", dyform);
        model.addAttribute("id", id);
        model.addAttribute("formid", formid);
        return new ModelAndView(formid, model);
    }
	
	/**
	 * Returns a new record with prefix prepended to every key, e.g. prefix p_ turns NAME into
	 * p_NAME; a null record gives null, and a null prefix is written as the text null by
	 * String.valueOf.
	 */
	private Record<String, Object> setDataPrex(String prefix, Record<String, Object> record){
		if(record == null){
			return null;
		}
		Record<String,Object> newrecord = new RecordImpl();
		for(Iterator iterator = record.keySet().iterator(); iterator.hasNext();){
			String k = (String)iterator.next();
			newrecord.put(new StringBuilder(String.valueOf(prefix)).append(k).toString(), record.get(k));
		}
		return newrecord;
	}
	
	@Path(value="/save/**", desc="保存")
	@Service
    public ResultJson dysave(final AeolusData data) throws FacadeException {
		ResultJson result = new ResultJson();
		String formid = getFormid("save", data);
		DyForm dyform = DyFormUtils.getInstance().getDyFormByFormid(formid);
		
		List<ChildForm> childs = dyform.getChildForms();
		for(ChildForm childForm : childs){
			String table = childForm.getTable();
			// Builds this child form's columns from the request; an empty or null result skips the
			// table, so child forms with no submitted fields write nothing.
			Record<String,Object> record = DyFormOpeUtils.getInstance().getTableRecord(data, dyform, childForm, true);
			if(record != null && record.size()>0){
				activeRecordDAO.auto().table(table).save(record);
			}
		}
		
		// Success is reported whenever every child form was processed; DAO exceptions propagate
		// instead of reaching this point.
		result.setSuccess(true);
		result.setMsg("操作成功");
        return result;
    }
	
	@Path(value="/update/**", desc="更新")
	@Service
    public ResultJson dyupdate(final AeolusData data) throws FacadeException {		
		ResultJson result = new ResultJson();
		String formid = getFormid("update", data);
		DyForm dyform = DyFormUtils.getInstance().getDyFormByFormid(formid);
		
		List<ChildForm> childs = dyform.getChildForms();
		for(ChildForm childForm : childs){
			String table = childForm.getTable();
			// Same flow as dysave, but with the final flag false and modify in place of save.
			Record<String,Object> record = DyFormOpeUtils.getInstance().getTableRecord(data, dyform, childForm, false);
			if(record != null && record.size()>0){
				activeRecordDAO.auto().table(table).modify(record);
			}
		}
		
		result.setSuccess(true);
		result.setMsg("操作成功");
        return result;
    }
	
	@Path(value="/delete/**", desc="删除")
	@Service
    public ResultJson dydelete(final AeolusData data) throws FacadeException {	
		ResultJson result = new ResultJson();
		String formid = getFormid("delete", data);
		String ids = (String) data.getParam("ids");
		
		DyForm dyform = DyFormUtils.getInstance().getDyFormByFormid(formid);
		List<ChildForm> childs = dyform.getChildForms();
		
		// Splits on commas and drops empty tokens, so A,,B gives two ids.
		String[] idsStr = StringUtils.split(ids, ',');
		
		List<Object> idsList = new ArrayList<Object>();
		Collections.addAll(idsList, idsStr);
		/** 第一个主表的数据   */
		int sum =activeRecordDAO.auto().table(childs.get(0).getTable()).remove(idsList);
		/**
		 * 其他表删除
		 */
		for(int i=1; i<childs.size(); i++){
			// Child forms after the first are touched only when both joincolumn and pkcolumn are
			// set; the rest keep their rows.
			ChildForm childForm = childs.get(i);
			String table = childForm.getTable();
			try{
				String joincolumn = childForm.getJoincolumn();
				String pkcolumn = childForm.getPkcolumn();
				if(joincolumn != null && !"".equals(joincolumn) && pkcolumn!=null && !"".equals(pkcolumn)){
					for(String delid : idsStr){
						String joins[] = joincolumn.split("\\.");
						String joincol = joins[1];
						Record<String,Object> pks = new RecordImpl();
						pks.put(pkcolumn, delid);
						// Rows are removed where the child table's pkcolumn equals the id, e.g.
						// pkcolumn MAIN_ID gives "MAIN_ID=#{MAIN_ID}".
						activeRecordDAO.auto().table(table).setCondition("AND", new StringBuilder(pkcolumn).append("=#{").append(pkcolumn).append("}").toString()).remove(pks);
					}
				}
			}catch(Exception e){
				// Any failure in a child-table delete is rethrown as a FacadeException that
				// carries the original message.
				throw new FacadeException("","提交数据异常" + e.getMessage());
			}
		}
		// Success depends only on the count removed from the main table: if ids A,B match no rows
		// there, the result is a failure even though child-table deletes ran.
		if(sum > 0){
			result.setSuccess(true);
			result.setMsg("操作成功");
		}else{
			result.setSuccess(false);
			result.setMsg("操作失败");
		}
        return result;
    }
	
	@Path(value="/list/**", desc="列表页面")
	@Service
    public ModelAndView dylist(final AeolusData data) throws DAOException {
		ModelMap model = new ModelMap();
		String formid = getFormid("list", data);
		DyForm dyform = DyFormUtils.getInstance().getDyFormByFormid(formid);
		
		initVar(model);
		
        model.addAttribute("PK", dyform.getPK());
        model.addAttribute("dyform", dyform);
        model.addAttribute("formid", formid);
        return new ModelAndView(formid, model);
    }
	
	@Path(value="/data/**", desc="列表数据")
	@Service
    public Page<Record<String, Object>> dydata(final AeolusData data) throws DAOException {
		String formid = getFormid("data", data);
		DyForm dyform = DyFormUtils.getInstance().getDyFormByFormid(formid);
		Record<String,Object> condition = data.getRecord();
		Pageable pageable = data.getPageRequest();
		
		// The request record serves as the search condition, and the request's pageable selects
		// the page.
		DySelectBuilder builder = new DySelectBuilder(dyform, condition);
        return builder.page(pageable);
    }
	
	
	@Path(value="/tree/**", desc="树形数据")
	@Service
    public List<Record<String, Object>> dytreedata(final AeolusData data) throws DAOException {
		String formid = getFormid("tree", data);
		DyForm dyform = DyFormUtils.getInstance().getDyFormByFormid(formid);
		// id names the parent whose child nodes are requested; when it is absent or empty, the
		// condition gets an empty string for the parent column.
		String pid = (String) data.getParam("id");
		
		String _id =  (String) data.getParam("_id");
		String _text = (String) data.getParam("_text");
		String _pid = (String) data.getParam("_pid");
		
		// The node id, label and parent column names can be overridden per request and default to
		// ID, NAME and PARENT_ID.
		_id = _id==null ? "ID" : _id;
		_text = _text==null ? "NAME" : _text;
		_pid = _pid==null ? "PARENT_ID" : _pid;
		Record<String,Object> condition = new RecordImpl();
		
		if(pid == null || "".equals(pid)){
			pid = "";
		}
		
		condition.put(_pid, pid);
		
		DySelectBuilder builder = new DySelectBuilder(dyform, condition);
		builder.setSearchmode(false);
        List<Record<String, Object>> list = builder.list();
        
        for(Record<String,Object> record : list){
        	// Each row keeps its own columns and also gets id, name and text copied from the
        	// chosen id and label columns.
        	record.put("id", record.get(_id));
			record.put("name", record.get(_text));
			record.put("text", record.get(_text));
			
			Record<String,Object> conf = new RecordImpl();
			conf.put(_pid, record.get(_id));
			
			// One count query per row checks for children: a row with ID 5 counts rows whose
			// parent column is 5, and any positive count marks it a parent with state open, while
			// leaves get state closed.
			DySelectBuilder loadbuilder = new DySelectBuilder(dyform, conf);
			
			if(loadbuilder.count() > 0){
				record.put("isParent", true);
				record.put("state", "open");
			}else{
				record.put("isParent", false);
				record.put("state", "closed");
			}
        }
        
        return list;
    }
	
	public void setActiveRecordDAO(ActiveRecordDAO activeRecordDAO) {
		this.activeRecordDAO = activeRecordDAO;
	}

	private String getFormid(String pattern, AeolusData data){
		return new StringBuilder("/").append(new AntPathMatcher().extractPathWithinPattern(new StringBuilder("/dyform/").append(pattern).append("/*").toString(), data.getRequestPath())).toString();
	}
}
