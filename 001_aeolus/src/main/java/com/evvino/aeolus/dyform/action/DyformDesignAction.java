/*
 * Serves the form designer's web requests. It lists, creates, edits and deletes template files
 * through FileresourceService, and turns a posted form definition into a DyForm that is written as
 * XML. For an existing form, that definition is also regenerated into an HTML template. On save,
 * saveform rebuilds the DyForm from request parameters, then buildhtml renders the theme's dy
 * template with Beetl, stamps row and column positions with parseHtmlToLayout, merges the result
 * with the current file through mergeHtml and writes it. Marker attributes such as fieldcompid,
 * fieldid, fieldname, sortid and xy pair elements between generated and existing jsoup documents
 * and are stripped before output.
 */
package com.evvino.aeolus.dyform.action;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.annotation.Service;
import com.evvino.aeolus.authorize.annotation.Level;
import com.evvino.aeolus.authorize.annotation.Permission;
import com.evvino.aeolus.common.config.Global;
import com.evvino.aeolus.common.file.FileWrap;
import com.evvino.aeolus.dao.ActiveRecordDAO;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.database.IntrospectedColumn;
import com.evvino.aeolus.dyform.ChildForm;
import com.evvino.aeolus.dyform.ChildFormER;
import com.evvino.aeolus.dyform.DyForm;
import com.evvino.aeolus.dyform.DyFormField;
import com.evvino.aeolus.dyform.DyFormUtils;
import com.evvino.aeolus.dyform.DyFormXMLBuilder;
import com.evvino.aeolus.dyform.FileresourceService;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.exception.FacadeException;
import com.evvino.aeolus.exception.ValidateException;
import com.evvino.aeolus.servlet.BaseAction;
import com.evvino.aeolus.servlet.ModelAndView;
import com.evvino.aeolus.servlet.ModelMap;
import com.evvino.aeolus.util.MultiValueMap;
import com.evvino.aeolus.view.BeetlView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * 表单可视化Action
 */
@Path(value = "/dyform/design", desc = "表单设计")
@Permission(Level.SuperUserAccess)
public class DyformDesignAction extends BaseAction {
	private final String ROOT = "";
	/**
	 * Root folder of the web views; template paths are this prefix plus a form id, and edit cuts
	 * it off a file id to get the form id.
	 */
	private final String PRE_PATH = Global.getWebViewPrex();
	private static Logger logger = LoggerFactory.getLogger(DyformDesignAction.class);
	/**
	 * Injected through setActiveRecordDAO.
	 */
	private ActiveRecordDAO activeRecordDAO = null;

	
	/**
	 * 添加页面
	 */
	@Path(value = "/add", desc = "添加页面")
	@Service
	public ModelAndView add(AeolusData data) {		
		ModelMap model = new ModelMap();	
		this.initVar(model);
		// View names are the request's theme followed by a path under dyformdesign.
		return new ModelAndView(getTheme(data.getHttpServletRequest())+"/dyformdesign/dyform.add.html", model);
	}

	/**
	 * Returns an empty string when reading fails, with the error only logged, so callers treat an
	 * unreadable template the same as an empty one; edit and buildhtml both test for emptiness
	 * before parsing.
	 */
	private String readTplContent(String formid) {
		String content = "";
		try {
			content = FileresourceService.getInstance().readFile(formid);
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
		return content;
	}
	
	/**
	 * 编辑页面
	 */
	@Path(value = "/edit", desc = "编辑页面")
	@Service
	public ModelAndView edit(AeolusData data) throws ValidateException, DAOException {		
		ModelMap model = new ModelMap();	
		// The id is a template file path as produced by list and treeData; a missing id makes the
		// endsWith check below throw.
		String id = data.getParam("id");
		String content = this.readTplContent(id);
		this.initVar(model);
		model.addAttribute("content", content);
		// Only .html and .jsp files open in the form editor; any other file falls through to the
		// plain file editor view at the end.
		if(id.endsWith(".html") || id.endsWith(".jsp")){
			// With commons-lang, substringAfter returns an empty string when the prefix is not in
			// the id, so such a file gets an empty form id.
			String formid = StringUtils.substringAfter(id,PRE_PATH);
			DyForm dyform = DyFormUtils.getInstance().getDyFormByFormid(formid);
			// A form with no stored definition starts empty, so every column below is treated as
			// new and built from table metadata.
			if ( dyform == null ) {
				dyform = new DyForm();
			}
			dyform.setId(formid);
			
			Map<String,List<IntrospectedColumn>> columnsMap = new LinkedHashMap<String,List<IntrospectedColumn>>();
			Map<String,List<IntrospectedColumn>> availableColumnsMap = new LinkedHashMap<String,List<IntrospectedColumn>>();
			List<ChildForm> childs = dyform.getChildForms();
			// Each child form binds a table to a field prefix; field ids are prefix plus column
			// name, e.g. prefix "t1_" and column "NAME" give "t1_NAME".
			for(ChildForm childForm:childs){
				List<IntrospectedColumn> columns = DyFormUtils.getInstance().getColumns(childForm.getTable());
				List<IntrospectedColumn> availableColumns = new ArrayList<IntrospectedColumn>();
				if(StringUtils.isNotEmpty(childForm.getTable())){
					for(IntrospectedColumn column:columns){
						DyFormField dyfield = dyform.getField(childForm.getFieldprefix() + column.getName());
						dyfield.setId(childForm.getFieldprefix() + column.getName());
						dyfield.setName(column.getName());
						dyfield.setPk(column.isPk());
						dyfield.setDatatype(column.getDatatype());
						dyfield.setDefaultvalue(column.getDefaultValue());
						dyfield.setComment(column.getRemarks());
						dyfield.setTable(childForm.getTable());
						dyfield.setFieldprefix(childForm.getFieldprefix());
						// When no primary key column is configured, the first key column met in
						// the table becomes the child form's pkcolumn.
						if(StringUtils.isEmpty(childForm.getPkcolumn()) && column.isPk()){
							childForm.setPkcolumn(column.getName());
						}
						// A field already stored keeps its design settings; it is offered as
						// available only while it sits at row 0, col 0, which is the unplaced
						// position.
						if(dyform.containsField(dyfield.getId()) && !StringUtils.isEmpty(dyfield.getId())){
							if(dyfield.getRow() == 0 && dyfield.getCol() == 0){
								availableColumns.add(column);
							}
						}else{
							// A column with no stored field gets a fresh field from the column
							// metadata; key columns are hidden, and every new field is offered as
							// available.
							if(dyfield!=null)
								dyform.removeField(dyfield.getId());
							dyfield = new DyFormField();
							dyfield.setId(childForm.getFieldprefix() + column.getName());
							dyfield.setName(column.getName());
							dyfield.setPk(column.isPk());
							if(column.isPk()){
								dyfield.setShow(false);
								dyfield.setUitype("hidden");
							}
							dyfield.setDatatype(column.getDatatype());
							dyfield.setDatalength(column.getDatalength());
							dyfield.setDefaultvalue(column.getDefaultValue());
							dyfield.setTitle(column.getRemarks());
							dyfield.setComment(column.getRemarks());
							dyfield.setSqltype(column.getJdbcType());
							dyfield.setTable(childForm.getTable());
							dyfield.setFieldprefix(childForm.getFieldprefix());
							dyform.addField(dyfield);
							availableColumns.add(column);
						}
					}
					// Both maps are keyed by table name and keep child form order, which the view
					// uses to group columns.
					columnsMap.put(childForm.getTable(), columns);
					availableColumnsMap.put(childForm.getTable(), availableColumns);
				}
			}
			// Second pass drops fields of each table whose id no longer equals prefix plus name,
			// for example fields saved under an earlier prefix.
			for(ChildForm childForm:childs){
				List<DyFormField> allfields = dyform.getFields(childForm.getTable());
				for (DyFormField dyFormField : allfields) {
					if(!dyFormField.getId().equals(childForm.getFieldprefix() + dyFormField.getName())){
						dyform.removeField(dyFormField.getId());
					}
				}
			}
			dyform.setDefault_id(dyform.getPK());
			model.put("columns", columnsMap);
			model.put("availableColumns", availableColumnsMap);
			if(StringUtils.isNotEmpty(content)){
				// Marker attributes are added and then removed again on this parsed copy.
				Document doc = Jsoup.parse(content);
				//读取已经有的表单内容
				parseHtmlToComponents(doc);
				doc.select("[fieldname]").removeAttr("fieldname");
				doc.select("[fieldid]").removeAttr("fieldid");
				doc.select("[fieldcompid]").removeAttr("fieldcompid");
			}
			model.put("dyform", dyform);
			
	    	// The view receives both the DyForm object and its XML serialization.
	    	String formXml = DyFormXMLBuilder.getInstance().buildFormXml(dyform);
	    	model.put("dyform_xml", formXml);
	    	return new ModelAndView(getTheme(data.getHttpServletRequest())+"/dyformdesign/dyform.editform.html", model);
		}
		return new ModelAndView(getTheme(data.getHttpServletRequest())+"/dyformdesign/dyform.edit.html", model);
	}
	
	/**
	 * 模版管理首页
	 */
	@Path(value = "/index", desc = "模版管理首页")
	@Service
	public ModelAndView index(AeolusData data) {
		ModelMap model = new ModelMap();	
		this.initVar(model);
		return new ModelAndView(getTheme(data.getHttpServletRequest())+"/dyformdesign/dyform.index.html", model);
	}
	
	/**
	 * 模版列表页面
	 */
	@Path(value = "/list", desc = "文件列表页面")
	@Service
	public ModelAndView list(AeolusData data) {
		ModelMap model = new ModelMap();	
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		String id = data.getParam("id");
		// Each FileWrap becomes one row; its name serves as the id that edit, update and
		// deleteSingle take back.
		List<FileWrap> filelist = FileresourceService.getInstance().listFile(id,"",true);
		for (FileWrap fileWrap : filelist) {
			Map<String,Object> rootmap = new HashMap<String, Object>();
			rootmap.put("id", fileWrap.getName());
			rootmap.put("name", fileWrap.getFilename());
			rootmap.put("size", fileWrap.getSize());
			rootmap.put("icon", fileWrap.getIco());
			rootmap.put("lastModifiedDate",fileWrap.getLastModifiedDate());
			rootmap.put("isParent",fileWrap.isDirectory());
			rootmap.put("isEditable", fileWrap.isEditable());
			list.add(rootmap);	
		}
		model.addAttribute("list", list);	
		this.initVar(model);
		return new ModelAndView(getTheme(data.getHttpServletRequest())+"/dyformdesign/dyform.list.html", model);
	}
	
	
	/**
	 * 文件资源树
	 */
	@Path(value = "/treeData", desc = "文件资源树")
	@Service
	public List<Map<String,Object>> treeData(AeolusData data) {		
		String id = data.getParam("id");
		// Without an id the tree starts at the real file-system path of the view root.
		if(id==null){
			id = getRealPath(PRE_PATH, data.getHttpServletRequest());
		}
		List<Map<String,Object>> mapList = new ArrayList<Map<String,Object>>();
		List<FileWrap> list = FileresourceService.getInstance().listFile(id,"",true);
		for (FileWrap fileWrap : list) {
			Map<String,Object> rootmap = new HashMap<String, Object>();
			rootmap.put("id", fileWrap.getName());
			rootmap.put("text", fileWrap.getFilename());
			// Folders with children are reported closed so the tree fetches them later by posting
			// their id back here.
			rootmap.put("state", fileWrap.getChild().size()>0?"closed":"open");
			rootmap.put("isParent",fileWrap.isDirectory());
			rootmap.put("isEditable", fileWrap.isEditable());
			mapList.add(rootmap);			
		}
		return mapList;
	}
	
	/**
	 * 添加文件
	 */
	@Path(value = "/save", desc = "添加文件")
	@Service
	public JSONObject save(AeolusData data) throws FacadeException {
		JSONObject json = new JSONObject();
		try {
			 try{
					String name = data.getParam("name");
					// A missing name throws here; the catch below turns that into an error
					// response.
					name = name.trim();
					String path = data.getParam("path");
					String formdata = data.getParam("data");			
					// The posted content is HTML-unescaped before writing, so entities such as
					// &lt; are stored as <.
					FileresourceService.getInstance().createFile(path,name, StringEscapeUtils.unescapeHtml(formdata));
					json.put("tip", "操作成功!");
			 }
			 catch(Exception e){
				 json.put("error", true);
				 // The exception message is only appended to the tip when debug logging is on; the
				 // full stack trace is always logged.
				 json.put("tip","操作失败!"+(logger.isDebugEnabled()?e.getMessage():""));
				 logger.error("出错了", e);			
			 }
		}catch(Throwable e){};
		return json;
	}
	
	
	/**
	 * 保存动态表单
	 */
	@Path(value = "/saveform", desc = "保存动态表单")
	@Service
	public JSONObject saveform(AeolusData data) throws FacadeException {
		JSONObject json = new JSONObject();
		try {
			 try{
				 String designmode = "0";
				 Map<String, String[]> order2idMap = new LinkedHashMap<String, String[]>();
				 DyForm dyform = new DyForm();
				 MultiValueMap<String, Object> obj = data.getParamsMap();
				 // Content and designmode are taken out first so that the remaining keys can be
				 // mapped onto DyForm properties.
				 String content = (String) obj.getFirst("content");
				 obj.remove("content");
				 designmode = (String) obj.getFirst("designmode");
				 obj.remove("designmode");
				 // Row orders are read for rows 0 through 20 inclusive, each a pipe-separated list
				 // of field ids; "row2SortOrder"="a|b" becomes "2" -> [a, b]. Rows above 20 are
				 // not read.
				 for (int j = 0; j <= 20; j++) {
					 if(obj.containsKey("row"+j+"SortOrder")){
						 String order = (String) obj.getFirst("row"+j+"SortOrder");
						 if(StringUtils.isNotEmpty(order)){
							 order2idMap.put(j+"", order.split("\\|"));
						 }
						 obj.remove("row"+j+"SortOrder");
					 }
				 }
				 String subform = "";
				 if(obj.containsKey("subform")){
					 subform = (String) obj.getFirst("subform");
					 obj.remove("subform");
				 }
				 int fieldsize = 0;
				 List<Map> fieldlist = new ArrayList<Map>();
				 // Keys containing "[]" are parallel arrays of field properties; every other key
				 // is set on the DyForm by BeanUtils under the same property name.
				 for (String key : obj.keySet()) {
					 List<Object> ll =  obj.get(key);
					 if(key.contains("[]")){
						 // singletonList wraps the whole value list, so this loop runs once per
						 // array key with all its values.
						 for (Object object : Collections.singletonList(ll)) {
							 List<Object> fields = (List<Object>) object;
							 Map fieldValusList = new HashMap();
							 List fieldvaluelist = new ArrayList();
							 // The field count comes from the first array key seen; every array is
							 // indexed up to that count, so a shorter array throws and the save
							 // ends with an error response.
							 if(fieldsize == 0){
								fieldsize = fields.size();
							 }
							 for (Object f :fields) {
								 fieldvaluelist.add(f);
							 }
							 fieldValusList.put(key.replace("[]", ""), fieldvaluelist);
							 fieldlist.add(fieldValusList);
						 }
					 }else{
						 BeanUtils.setProperty(dyform, key, obj.getFirst(key));
					 }
				 }
				 // Field j takes element j of every array; "id[]"=[a, b] with "name[]"=[x, y]
				 // yields fields {id a, name x} and {id b, name y}. Null elements leave the
				 // property unset.
				 for (int j = 0; j< fieldsize; j++) {
					 DyFormField f = new DyFormField();
					 for (int k = 0; k < fieldlist.size(); k++) {
						Map<String, List> fmap = fieldlist.get(k);
						if(fmap!=null){
							for (String col : fmap.keySet()) {
								List valuelist = fmap.get(col);
								Object valobj = valuelist.get(j);
								if(valobj!=null)
									BeanUtils.setProperty(f, col, valobj);
							}
						}
					 }
					 dyform.addField(f);
				 }
				 // Row "0" marks unplaced fields at (0,0); other rows give 1-based columns by list
				 // position, so "2" -> [a, b] puts a at (2,1) and b at (2,2). Ids not in the form
				 // are skipped.
				 for (String row : order2idMap.keySet()) {
					 String[] fieldids = order2idMap.get(row);
					 for (int col = 0; col < fieldids.length ; col++) {
						 String fieldid = fieldids[col];
						 if(dyform.containsField(fieldid)){
							 DyFormField field = dyform.getField(fieldid);
							 if(field!=null){
								 if("0".equals(row)){
									 field.setCol(0);
									 field.setRow(0);
								 }else{
									 field.setRow(Integer.valueOf(row));
									 field.setCol(col + 1);
								 }
							 }
						 }
					 }
				 }
				 // Subforms arrive as a JSON array; each object becomes a ChildForm, with its
				 // table name upper-cased.
				 if(StringUtils.isNotEmpty(subform)){
					JSONArray subformArr = JSONArray.parseArray(subform);
					for(Iterator iterator = subformArr.iterator();iterator.hasNext();){
						JSONObject object = (JSONObject) iterator.next();
						ChildForm childform = new ChildForm();
						childform.setId(object.getString("id"));
						childform.setTable(object.getString("table").toUpperCase());
						childform.setFieldprefix(object.getString("fieldprefix"));
						childform.setType(object.getString("type"));
						childform.setTitle(object.getString("title"));
						childform.setJoin(object.getBoolean("join"));
						childform.setFormshow(object.getBoolean("formshow"));
						childform.setPkcolumn(object.getString("pkcolumn"));
						childform.setJoincolumn(object.getString("joincolumn"));
						childform.setRelationship(object.getString("relationship"));
						// Columns are kept as the raw JSON string and also parsed into ChildFormER
						// entries when non-empty.
						childform.setColumns(object.getString("columns"));
						if(StringUtils.isNotEmpty(childform.getColumns())){
							JSONArray arr = object.getJSONArray("columns");
							for(int i=0;i<arr.size();i++){
								JSONObject object2 = arr.getJSONObject(i);
								ChildFormER column = JSONObject.toJavaObject(object2, ChildFormER.class);
								childform.addColumn(column);
							}
						}
						dyform.addChildForm(childform);
					}
				 }
				
				 Record<String, Object> record = new RecordImpl<String, Object>();
				 // Only a form whose XML already exists gets its HTML regenerated. buildhtml runs
				 // before the XML is written, so a failure there leaves the stored XML unchanged.
				 // It also updates field positions from the layout, which then go into the XML
				 // below.
				 boolean exists = DyFormUtils.getInstance().existsDyFormXml(dyform.getId());
				 if(exists){
					 record.put("UPDATE_DATE", new Date());
					 this.buildhtml(dyform,content,data,designmode);
				 }else{
					 record.put("CREATE_DATE", new Date());
					 record.put("UPDATE_DATE", new Date());
				 }
				 String formXml = DyFormXMLBuilder.getInstance().buildFormXml(dyform);
				 record.put("ID", dyform.getId());
				 record.put("EXTENDINFO", formXml);
				 record.put("TYPE", "DYFORM");
				 record.put("CODE", dyform.getCode());
				 record.put("NAME", dyform.getName());
				 // The XML is written under the form id, replacing any earlier definition.
				 DyFormUtils.getInstance().writeDyFormXml(dyform.getId(),formXml);
				json.put("tip", "操作成功!");
			 }
			 catch(Exception e){
				 json.put("error", true);
				 json.put("tip","操作失败!"+(logger.isDebugEnabled()?e.getMessage():""));
				 logger.error("出错了", e);			
			 }
		}catch(Throwable e){};
		return json;
	}
	/**
	 * 复制动态表单到其他页面XML
	 */
	@Path(value = "/copyForm", desc = "复制动态表单到其他页面XML")
	@Service
	public JSONObject copyForm(AeolusData data) throws Exception {
		// The source id chooses which two sibling pages are produced from the one definition.
		String formid = data.getParam("sourceformid");
		String designmode = data.getParam("designmode");
		String isbuild	 = data.getParam("isbuild");
		DyForm dyform = DyFormUtils.getInstance().getDyFormByFormid(formid);
		JSONObject json = new JSONObject();
		// An unknown source form gets an error response and nothing is written.
		if(dyform == null){
			json.put("error", true);
			json.put("tip","操作失败!");
			return json;
		}
		String copyformid1 = "";
		String copyformid2 = "";
		// A list page is copied to its add and edit siblings by swapping the suffix in both id and
		// type, e.g. "x.list.html" gives "x.add.html" and "x.edit.html". The type chooses which dy
		// template buildhtml renders.
		if(formid.endsWith("list.html")){
			DyForm form1 = dyform.clone();
			DyForm form2 = dyform.clone();
			copyformid1 = form1.getId().replace("list.html", "add.html");
			form1.setType(form1.getType().replace("list.html", "add.html"));
			copyForm(form1,copyformid1);
			// With isbuild "1" each copy's HTML is also regenerated and merged with whatever
			// template already exists at the copy's path.
			if("1".equals(isbuild)){
				String tplpath = Global.getWebViewPrex()+copyformid1;
				tplpath = getRealPath(tplpath, data.getHttpServletRequest());
				this.buildhtml(form1,this.readTplContent(tplpath),data,designmode);
			}
			copyformid2 = form2.getId().replace("list.html", "edit.html");
			form2.setType(form2.getType().replace("list.html", "edit.html"));
			copyForm(form2,copyformid2);
			if("1".equals(isbuild)){
				String tplpath = Global.getWebViewPrex()+copyformid2;
				tplpath = getRealPath(tplpath, data.getHttpServletRequest());
				this.buildhtml(form2,this.readTplContent(tplpath),data,designmode);
			}
		}else if(formid.endsWith("add.html")){
			DyForm form1 = dyform.clone();
			DyForm form2 = dyform.clone();
			copyformid1 = form1.getId().replace("add.html", "list.html");
			form1.setType(form1.getType().replace("add.html", "list.html"));
			copyForm(form1,copyformid1);
			if("1".equals(isbuild)){
				String tplpath = Global.getWebViewPrex()+copyformid1;
				tplpath = getRealPath(tplpath, data.getHttpServletRequest());
				this.buildhtml(form1,this.readTplContent(tplpath),data,designmode);
			}
			copyformid2 = form2.getId().replace("add.html", "edit.html");
			form2.setType(form2.getType().replace("add.html", "edit.html"));
			copyForm(form2,copyformid2);
			if("1".equals(isbuild)){
				String tplpath = Global.getWebViewPrex()+copyformid2;
				tplpath = getRealPath(tplpath, data.getHttpServletRequest());
				this.buildhtml(form2,this.readTplContent(tplpath),data,designmode);
			}
		}else if(formid.endsWith("edit.html")){
			DyForm form1 = dyform.clone();
			DyForm form2 = dyform.clone();
			copyformid1 = form1.getId().replace("edit.html", "list.html");
			form1.setType(form1.getType().replace("edit.html", "list.html"));
			copyForm(form1,copyformid1);
			if("1".equals(isbuild)){
				String tplpath = Global.getWebViewPrex()+copyformid1;
				tplpath = getRealPath(tplpath, data.getHttpServletRequest());
				this.buildhtml(form1,this.readTplContent(tplpath),data,designmode);
			}
			copyformid2 = form2.getId().replace("edit.html", "add.html");
			form2.setType(form2.getType().replace("edit.html", "add.html"));
			copyForm(form2,copyformid2);
			if("1".equals(isbuild)){
				String tplpath = Global.getWebViewPrex()+copyformid2;
				tplpath = getRealPath(tplpath, data.getHttpServletRequest());
				this.buildhtml(form2,this.readTplContent(tplpath),data,designmode);
			}
		}
		json.put("tip", "操作成功!");
		return json;
	}
	
	/**
	 * Changes the given form in place: its id and every field's formid become the copy id, then
	 * the XML is written under that id.
	 */
	private void copyForm(DyForm dyform, String copyformid) throws IOException {
		dyform.setId(copyformid);
		List<DyFormField> fields = dyform.getFields();
		for (DyFormField dyFormField : fields) {
			dyFormField.setFormid(copyformid);
		}
		String formXml = DyFormXMLBuilder.getInstance().buildFormXml(dyform);
		DyFormUtils.getInstance().writeDyFormXml(dyform.getId(),formXml);
	}
	
	/**
	 * 修改文件
	 */
	@Path(value = "/update", desc = "修改文件")
	@Service
	public JSONObject update(AeolusData data) throws FacadeException {
		JSONObject json = new JSONObject();
		try {
			 try{
					String id = data.getParam("id");
					String formdata = data.getParam("data");		
					// Overwrites the file with the HTML-unescaped content, as save does on create.
					FileresourceService.getInstance().updateFile(id, StringEscapeUtils.unescapeHtml(formdata));		
					json.put("tip", "操作成功!");
			 }
			 catch(Exception e){
				 json.put("error", true);
				 json.put("tip","操作失败!"+(logger.isDebugEnabled()?e.getMessage():""));
				 logger.error("出错了", e);			
			 }
		}catch(Throwable e){};
		return json;
	}
	
	/**
	 * 删除单个文件
	 */
	@Path(value = "/deleteSingle", desc = "删除单个文件")
	@Service
	public JSONObject deleteSingle(AeolusData data) throws FacadeException {
		JSONObject json = new JSONObject();
		try {
			 try{
					String id = data.getParam("id");		
					// The single id is wrapped in an array for the batch delete call.
					FileresourceService.getInstance().delete(new String[]{id});
					json.put("tip", "操作成功!");
			 }
			 catch(Exception e){
				 json.put("error", true);
				 json.put("tip","操作失败!"+(logger.isDebugEnabled()?e.getMessage():""));
				 logger.error("出错了", e);			
			 }
		}catch(Throwable e){};
		return json;
	}

	/**
	 * 加载UI设计页面
	 */
	@Path(value = "/loadUiDesignPage", desc = "加载UI设计页面")
	@Service
	public ModelAndView loadUiDesignPage(AeolusData data) {
		ModelMap model = new ModelMap();
		try{
			String component = data.getParam("uitype");
			this.initVar(model);
			// The request parameters are flattened into single values for the panel template.
			model.addAttribute("vo", getSingleMap(data.getParamsMap()));
			// A uitype of "component", or one with no matching template file, falls back to the
			// generic component.html. A missing uitype gives the path "null.html", which normally
			// does not exist, so it falls back too.
			if(!"component".equals(component)){
	    		// The existence check uses File.separator on the file system, while the returned
	    		// view name always uses "/".
	    		String tplpath = Global.getWebViewPrex()+getTheme(data.getHttpServletRequest())+File.separator+"dyformdesign"+File.separator+"ui"+File.separator+component+".html";
	    		tplpath = getRealPath(tplpath, data.getHttpServletRequest());
	    		File file = new File(tplpath);
	    		if(file.exists()){
	    			return new ModelAndView(getTheme(data.getHttpServletRequest())+"/dyformdesign/ui/"+component+".html", model);
	    		}else{
	    			return new ModelAndView(getTheme(data.getHttpServletRequest())+"/dyformdesign/ui/component.html", model);
	    		}    		
	        }
		}catch(Exception e){
			logger.error("出错了", e);
		}
		return new ModelAndView(getTheme(data.getHttpServletRequest())+"/dyformdesign/ui/component.html", model);
	}
	
	/**
	 * Renders the form's template, stamps layout positions, merges with the previous HTML and
	 * overwrites the file at PRE_PATH plus the form id.
	 */
	private void buildhtml(DyForm dyform,String orihtml,AeolusData data,String designmode) throws Exception {
		ModelMap model = new ModelMap();
		String theme = getTheme(data.getHttpServletRequest());
		model.addAttribute("__THEME__", theme);
		model.put("dyform", dyform);
		model.put("formreadonly", false);
		model.put("DYFORM_VAR", "DYFORM_VAR");
		model.put("PK",dyform.getPK());
		// The form type names the template under the theme's dy folder.
		ModelAndView mv = new ModelAndView(getTheme(data.getHttpServletRequest())+"/dy/"+dyform.getType(),model);
		BeetlView beetlview = new BeetlView();
		// In generateConfig mode the Beetl view is rendered to a string rather than to the
		// response.
		beetlview.setConfigurationMode("generateConfig");
		String html = beetlview.converthtml(mv,data.getHttpServletRequest(),data.getHttpServletResponse());
		// "==" is swapped for a placeholder before any jsoup parsing and swapped back only after
		// merging; the two helpers below must stay paired.
		Document doc =  Jsoup.parse(specialCharConvert(html));
		this.parseHtmlToLayout(doc,dyform);
		Document oridoc = null;
		// An empty previous template leaves oridoc null, which makes mergeHtml return the
		// generated HTML unchanged.
		if(StringUtils.isNotEmpty(orihtml)){
			oridoc = Jsoup.parse(specialCharConvert(orihtml));
		}
		html = this.mergeHtml(oridoc,doc,designmode);
		html = specialCharRestore(html);
		String rootpath = getRealPath(PRE_PATH+dyform.getId(), data.getHttpServletRequest());
		// The file is opened without append and written as UTF-8, replacing the old content.
		OutputStreamWriter outWriter= new OutputStreamWriter(new FileOutputStream(rootpath,false),"UTF-8");
		Writer out = new BufferedWriter(outWriter);
		out.write(html);
		out.flush();
		out.close();
	}
	
	/**
	 * Replaces every "==" with a placeholder before parsing; specialCharRestore undoes it after
	 * serialization.
	 */
	private String specialCharConvert(String content){
		content = StringUtils.replace(content, "==", "@@equals@@");
		return content;
	}
	
	private String specialCharRestore(String content){
		content = StringUtils.replace(content, "@@equals@@", "==");
		return content;
	}
	
	
	private String mergeHtml(Document oridoc,Document doc,String designmode){
		// With no previous document the generated HTML is returned without stripping markers.
		if(oridoc == null)return doc.html();
		// Design mode "1" discards the previous HTML entirely and keeps the freshly generated
		// markup, minus the marker attributes.
		if("1".equals(designmode)){
			doc.select("[fieldname]").removeAttr("fieldname");
			doc.select("[fieldid]").removeAttr("fieldid");// 字段的唯一标识
			doc.select("[fieldcompid]").removeAttr("fieldcompid");// 组件的唯一标识
			doc.select("[trid]").removeAttr("trid");
			doc.select("[tdid]").removeAttr("tdid");
			doc.select("[sortid]").removeAttr("sortid");
			doc.select("[xy]").removeAttr("xy");
			doc.select("[data-label]").removeAttr("data-label");
			return doc.html();
		}
		// Otherwise both documents are marked. The generated table body is placed into a copy of
		// the previous page, and per component the previous cell content and attributes are
		// carried over.
		this.parseHtmlToComponents(oridoc);
		this.parseHtmlToComponents(doc);
		doc = copyAllElementsByFormComp(oridoc,doc);
		this.mergeDesignElementsByFieldComp(oridoc,doc);
		Document enddoc = doc;
		enddoc.select("[fieldname]").removeAttr("fieldname");
		enddoc.select("[fieldid]").removeAttr("fieldid");//字段的唯一标识
		enddoc.select("[fieldcompid]").removeAttr("fieldcompid");//组件的唯一标识
		enddoc.select("[trid]").removeAttr("trid");
		enddoc.select("[tdid]").removeAttr("tdid");
		enddoc.select("[sortid]").removeAttr("sortid");
		enddoc.select("[xy]").removeAttr("xy");
		enddoc.select("[data-label]").removeAttr("data-label");
		return enddoc.html();
	}
	
	/**
	 * Gives every tr and td in both documents a random 32-character upper-case id, a UUID without
	 * dashes. It then maps each tr[custom=true] row of the previous document to the fieldid of the
	 * first element found in its sibling rows. A later row with the same key replaces the earlier
	 * one.
	 */
	private Map<String, Element> parseCustomHtmlToComponents(Document oridoc, Document doc) {
		Elements trEls0 = oridoc.select("tr");
		for(Element element:trEls0){
			element.attr("trid", UUID.randomUUID().toString().replaceAll("-", "").toUpperCase());
		}
		Elements trEls1 = doc.select("tr");
		for(Element element:trEls1){
			element.attr("trid", UUID.randomUUID().toString().replaceAll("-", "").toUpperCase());
		}
		Elements trEls2 = oridoc.select("td");
		for(Element element:trEls2){
			element.attr("tdid", UUID.randomUUID().toString().replaceAll("-", "").toUpperCase());
		}
		Elements trEls3 = doc.select("td");
		for(Element element:trEls3){
			element.attr("tdid", UUID.randomUUID().toString().replaceAll("-", "").toUpperCase());
		}
		Map<String, Element> map = new LinkedHashMap<String, Element>();
		Elements trEls = oridoc.select("tr[custom=true]");
		for(Element element:trEls){
			Element preElement = element.siblingElements().select("[fieldid]").first();
			if(preElement !=null){
				String id = preElement.attr("fieldid");
				map.put(id, element);
			}
		}
		return map;
	}
	/**
	 * 给HTML元素增加fieldcompid属性
	 * @param doc
	 */
	private void parseHtmlToComponents(Document doc) {
		// Marks data cells, meaning any td without the sztabletext class. Each direct child with a
		// name gives its cell fieldcompid=name and itself fieldid=name; nested inputs are not
		// marked, and with several named children the cell keeps the last name.
		Elements tdEls = doc.select("td:not(.sztabletext)");
		for(Element element:tdEls){
			List<Node> nodes = element.childNodes();
			for (Node node : nodes) {
				if(node.hasAttr("name")){
					String name = node.attr("name");
					Node pnode = node.parentNode();
					pnode.attr("fieldcompid", name);
					node.attr("fieldid", name);
				}
			}
		}
		// Label cells must have exactly the class attribute "sztabletext". The first child node's
		// trimmed outer HTML, which may be plain text, becomes the cell's fieldname.
		Elements labelEls = doc.select("td[class=sztabletext]");
		for(Element element:labelEls){
			List<Node> nodes = element.childNodes();
			if(nodes.size()>0){
				Node node = nodes.get(0);
				String title = node.outerHtml();
				Node pnode = node.parentNode();
				pnode.attr("fieldname", title.trim());
			}
		}
	}
	/**
	 * 获取所有的名称元素
	 * @param doc
	 */
	private Map<String,Object> parseHtmlToComponentsByLable(Document doc) {
		// Same label marking as parseHtmlToComponents; the map goes from label text to its cell,
		// and repeated labels keep the last cell.
		Map<String,Object> compMap = new HashMap<String,Object>();
		Elements labelEls = doc.select("td[class=sztabletext]");
		for(Element element:labelEls){
			List<Node> nodes = element.childNodes();
			if(nodes.size()>0){
				Node node = nodes.get(0);
				String title = node.outerHtml();
				Node pnode = node.parentNode();
				pnode.attr("fieldname", title.trim());
				compMap.put(title.trim(), pnode);
			}
		}
		return compMap;
	}
	//复制所有具有此属性的元素
    private void copyAllAttrByOne(Document oridoc,Document doc,String selector){
    	// Copies attributes both ways between elements sharing a selector value. Generated {a:1}
    	// with previous {a:2,b:3} leaves both as {a:1,b:3}, so generated values win on shared
    	// keys. Elements with no partner are left alone.
    	Map<String,Element> elmap = new HashMap<String, Element>();
		Elements els = doc.select("["+selector+"]");
		for (Element element : els) {
			String name = element.attr(selector);
			elmap.put(name, element);
		}
		Map<String,Element> orielmap = new HashMap<String, Element>();
		Elements oriels = oridoc.select("["+selector+"]");
		for (Element orielement : oriels) {
			String name = orielement.attr(selector);
			orielmap.put(name, orielement);
			Element el = elmap.get(name);
			//以预览为主
			copyAllAttr(el,orielement);
		}
		Elements els2 = doc.select("["+selector+"]");
		for (Element element : els2) {
			String name = element.attr(selector);
			Element oriel = orielmap.get(name);
			//记住以隐藏表单设计相关属性为主
			copyAllAttr(oriel,element);
		}
	}
   /**
    * 获取指定属性的的元素
    * @param doc
    * @param selector
    * @return
    */
    private ConcurrentHashMap<String,Element> getElMap(Document doc,String selector){
    	// Maps attribute value to element; a value found on several elements keeps the last in
    	// document order.
    	ConcurrentHashMap<String,Element> elmap = new ConcurrentHashMap<String, Element>();
		Elements els = doc.select("["+selector+"]");
		for (Element element : els) {
			String name = element.attr(selector);
			elmap.put(name, element);
		}
		return elmap;
	}
	
	/**
	 * Works only when both documents have exactly one .sztable and the previous table is not
	 * empty; it returns the previous document, edited. Failing that, it returns the previous
	 * document if it has a formGrid, else the generated one.
	 */
	private Document copyElementsByBody(Document oridoc, Document doc) {
		Elements oriels = oridoc.select(".sztable");
		Elements els = doc.select(".sztable");
		Element formGridels = oridoc.getElementById("formGrid");
		if(oriels.size() == 1 && els.size() == 1 && oriels.first().children().size() >0){
			Map<String, Element> compid_map = this.getElMap(doc, "fieldcompid");
			Elements el = oridoc.select("[fieldcompid]");
			for (Element element : el) {
				if(element.hasAttr("fieldcompid")){
					String name = element.attr("fieldcompid");
					if(compid_map.containsKey(name)){
						String[] oldxy = element.attr("xy").split(",");
						Element compareEl = compid_map.get(name);
						String[] comparexy = compareEl.attr("xy").split(",");
						// A component whose row sortid changed is moved. Its previous cells at the
						// old xy are removed and the first two generated elements with the new xy
						// are appended to the previous row with that sortid, or to the last row.
						// In document order those two are the label cell and the data cell.
						if(!element.parentNode().attr("sortid").equals(compareEl.parentNode().attr("sortid"))){
							oridoc.select("[xy="+element.attr("xy")+"]").remove();
							Elements changeEle = doc.select("[xy="+compareEl.attr("xy")+"]");
							Elements oriel = oridoc.select("tr[sortid="+comparexy[0]+"]");
							if(oriel.size()>0){
								String outhtml = changeEle.get(0).outerHtml()+changeEle.get(1).outerHtml();
								oriel.append(outhtml);
							}else{
								String outhtml = changeEle.get(0).outerHtml()+changeEle.get(1).outerHtml();
								oridoc.select("tr").last().append(outhtml);
							}
						}
					}else{
						Element compareEl = compid_map.get(name);
						if(
								compareEl !=null && 
								compareEl.attr("xy")!=null 
							){
							String[] comparexy = compareEl.attr("xy").split(",");
							boolean suc = oridoc.select("tr[sortid="+comparexy[0]+"] td[sortid="+comparexy[1]+"] ").add(compareEl);
							if(!suc){
								oridoc.select("tr[sortid="+comparexy[0]+"]").add(compareEl);
							}
						}
					}
				}
			}
			
			// Generated components missing from the previous document are appended the same way.
			// If no row has their sortid, a new tr carrying it is added to the table body.
			Map<String, Element> ori_compid_map = this.getElMap(oridoc, "fieldcompid");
			Elements el2 = doc.select("[fieldcompid]");
			for (Element element : el2) {
				if(element.hasAttr("fieldcompid")){
					String name = element.attr("fieldcompid");
					if(!ori_compid_map.containsKey(name)){
						Element compareEl = element;
						if(compareEl != null&&compareEl.attr("xy")!=null){
							String[] comparexy = compareEl.attr("xy").split(",");
							oridoc.select("[xy="+element.attr("xy")+"]").remove();
							Elements changeEle = doc.select("[xy="+compareEl.attr("xy")+"]");
							Elements oriel = oridoc.select("tr[sortid="+comparexy[0]+"]");
							if(oriel.size()>0){
								String outhtml = changeEle.get(0).outerHtml()+changeEle.get(1).outerHtml();
								oriel.append(outhtml);
							}else{
								String outhtml = changeEle.get(0).outerHtml()+changeEle.get(1).outerHtml();
								oridoc.select("table.sztable tbody").append("<tr sortid="+comparexy[0]+">"+outhtml+"</tr>");
							}
						}
					}
				}
			}
			return oridoc;
		}else if(formGridels != null){
			return oridoc;
		}
		return doc;
	}
	
	/**
	 * Performs the same row-level merge as copyElementsByBody, with the same conditions and return
	 * values.
	 */
	private Document copyAllElementsByBody(Document oridoc, Document doc) {
		Elements oriels = oridoc.select(".sztable");
		Elements els = doc.select(".sztable");
		Element formGridels = oridoc.getElementById("formGrid");
		if(oriels.size() == 1 && els.size() == 1 && oriels.first().children().size() >0){
			Map<String, Element> compid_map = this.getElMap(doc, "fieldcompid");
			Elements el = oridoc.select("[fieldcompid]");
			for (Element element : el) {
				if(element.hasAttr("fieldcompid")){
					String name = element.attr("fieldcompid");
					if(compid_map.containsKey(name)){
						String[] oldxy = element.attr("xy").split(",");
						Element compareEl = compid_map.get(name);
						String[] comparexy = compareEl.attr("xy").split(",");
						if(!element.parentNode().attr("sortid").equals(compareEl.parentNode().attr("sortid"))){
							oridoc.select("[xy="+element.attr("xy")+"]").remove();
							Elements changeEle = doc.select("[xy="+compareEl.attr("xy")+"]");
							Elements oriel = oridoc.select("tr[sortid="+comparexy[0]+"]");
							if(oriel.size()>0){
								String outhtml = changeEle.get(0).outerHtml()+changeEle.get(1).outerHtml();
								oriel.append(outhtml);
							}else{
								String outhtml = changeEle.get(0).outerHtml()+changeEle.get(1).outerHtml();
								oridoc.select("tr").last().append(outhtml);
							}
						}
					}else{
						Element compareEl = compid_map.get(name);
						if(
								compareEl !=null && 
								compareEl.attr("xy")!=null 
							){
							String[] comparexy = compareEl.attr("xy").split(",");
							boolean suc = oridoc.select("tr[sortid="+comparexy[0]+"] td[sortid="+comparexy[1]+"] ").add(compareEl);
							if(!suc){
								oridoc.select("tr[sortid="+comparexy[0]+"]").add(compareEl);
							}
						}
					}
				}
			}
			
			Map<String, Element> ori_compid_map = this.getElMap(oridoc, "fieldcompid");
			Elements el2 = doc.select("[fieldcompid]");
			for (Element element : el2) {
				if(element.hasAttr("fieldcompid")){
					String name = element.attr("fieldcompid");
					if(!ori_compid_map.containsKey(name)){
						Element compareEl = element;
						if(compareEl != null&&compareEl.attr("xy")!=null){
							String[] comparexy = compareEl.attr("xy").split(",");
							oridoc.select("[xy="+element.attr("xy")+"]").remove();
							Elements changeEle = doc.select("[xy="+compareEl.attr("xy")+"]");
							Elements oriel = oridoc.select("tr[sortid="+comparexy[0]+"]");
							if(oriel.size()>0){
								String outhtml = changeEle.get(0).outerHtml()+changeEle.get(1).outerHtml();
								oriel.append(outhtml);
							}else{
								String outhtml = changeEle.get(0).outerHtml()+changeEle.get(1).outerHtml();
								oridoc.select("table.sztable tbody").append("<tr sortid="+comparexy[0]+">"+outhtml+"</tr>");
							}
						}
					}
				}
			}
			return oridoc;
		}else if(formGridels != null){
			return oridoc;
		}
		return doc;
	}
	//复制自定义元素
	private void copyCustomElements(Element fromEl,Element toEl){
		// Only child elements are removed, so text nodes of the target stay; the source's inner
		// HTML is then appended, and a null source changes nothing.
		if(fromEl == null)return;
		Elements fromels = fromEl.select("[custom]");
		Elements els = toEl.children();
		for (Element element : els) {
			element.remove();
		}
		toEl.append(fromEl.html());
	}
	
	//合并属性元素
	private void mergeDesignElementsByFieldComp(Document oridoc,Document doc){
		// For each generated component cell, the attributes of its fieldid children are
		// remembered, together with their tag.
		Map<String,Attributes> designFieldMap = new HashMap<String,Attributes>();
		Map<String, Element> compidMap = this.getElMap(doc, "fieldcompid");
		Map<String, Element> compidOrimap = this.getElMap(oridoc, "fieldcompid");
		
		for (String k : compidMap.keySet()) {
			Element el = compidMap.get(k);
			Element oriel = compidOrimap.get(k);
			String tag = "";
			String oritag = "";
			List<Node> nodes = el.childNodes();
			for (Node object : nodes) {
				Attributes attrs = object.attributes();
				if(attrs!=null){
					if(attrs.hasKey("fieldid")){
						designFieldMap.put(attrs.get("fieldid"), attrs);
						tag = object.nodeName();
					}
				}
			}
			Attributes pattrs = el.attributes();

			// The previous cell's attributes, except sortid and xy, are added onto the generated
			// cell and win on shared keys. When the field tag is unchanged, or both cells lack a
			// fieldid child, the cell's inner HTML is replaced by the previous one.
			if(oriel!=null){
				List<Node> orinodes = oriel.childNodes();
				for (Node object : orinodes) {
					Attributes attrs = object.attributes();
					if(attrs!=null){
						if(attrs.hasKey("fieldid")){
							oritag = object.nodeName();
						}
					}
				}
				Attributes pattrsOri = oriel.attributes();
				pattrsOri.remove("sortid");
				pattrsOri.remove("xy");
				pattrs.addAll(pattrsOri);
				if(tag.equals(oritag)){
					el.html(oriel.html());
				}
			}
			// The remembered generated attributes are then laid back onto matching fieldid
			// children, so template-driven attributes win over the previous ones.
			List<Node> newnodes = el.childNodes();
			for (Node object : newnodes) {
				Attributes attrs = object.attributes();
				if(attrs!=null){
					if(attrs.hasKey("fieldid")){
						String fieldid =  attrs.get("fieldid");
						if(designFieldMap.containsKey(fieldid)){
							attrs.addAll(designFieldMap.get(fieldid));
						}
					}
				}
			}
		}
	}
	
	private void mergeElementsByFieldComp(Document oridoc,Document doc){
		// Adds the attributes of each generated fieldid node onto the previous node with the same
		// fieldid; generated values win on shared keys.
		Map<String,Attributes> designFieldMap = new HashMap<String,Attributes>();
		Map<String, Element> compid_map = this.getElMap(doc, "fieldcompid");
		for (String k : compid_map.keySet()) {
			Element el = compid_map.get(k);
			List<Node> nodes = el.childNodes();
			for (Node object : nodes) {
				Attributes attrs = object.attributes();
				if(attrs!=null){
					if(attrs.hasKey("fieldid")){
						designFieldMap.put(attrs.get("fieldid"), attrs);
					}
				}
			}
		}
		Map<String, Element> compid_orimap = this.getElMap(oridoc, "fieldcompid");
		for (String k : compid_orimap.keySet()) {
			Element el = compid_orimap.get(k);
			List<Node> nodes = el.childNodes();
			for (Node object : nodes) {
				Attributes attrs = object.attributes();
				if(attrs!=null){
					if(attrs.hasKey("fieldid")){
						String fieldid =  attrs.get("fieldid");
						if(designFieldMap.containsKey(fieldid)){
							attrs.addAll(designFieldMap.get(fieldid));
						}
					}
				}
			}
		}
	}
	//复制所有元素
	private void copyAllElementsByFieldComp(Document oridoc, Document doc) {
		// For each generated component, the last descendant whose fieldid equals the component
		// name supplies attributes to same-tag, same-fieldid elements in the previous cell. The
		// generated cell's content is then replaced by the previous cell's.
		Map<String, Element> compid_map = this.getElMap(doc, "fieldcompid");
		Map<String, Element> compid_orimap = this.getElMap(oridoc, "fieldcompid");
		Elements els = doc.select("[fieldcompid]");
		for (Element element : els) {
		 String name = element.attr("fieldcompid");
		 Element fromEl = compid_map.get(name);
		 Elements fromels = fromEl.getElementsByAttributeValue("fieldid",name);
		 Element fromFieldEl =null;
		 for (Element _fromel : fromels) {
			 if(_fromel.hasAttr("fieldid")){
				 fromFieldEl = _fromel;
			 }
		 }
		 Element toEl = compid_orimap.get(name);

		 if(fromFieldEl !=null && toEl!=null){
			 Elements compElements = toEl.getAllElements().select("[fieldid]");
			 for (Element comp : compElements) {
				 if(comp.hasAttr("fieldid")){
					 if(name.equals(comp.attr("fieldid")) && fromFieldEl.tagName().equals(comp.tagName())){
						 copyAllAttr(fromFieldEl,comp);
					 }
				 }
			 }
		 }
	  if(toEl !=null){
		  copyAllElements(toEl,element);
	  }
	}
		
	}
	
    //复制所有列表元素
	private void copyAllElementsByListComp(Document oridoc, Document doc) {
		// Replaces the generated formGrid and searchForm-toolbar contents with the previous ones
		// when the previous page has them.
		Element formGridElement = doc.getElementById("formGrid");
		Element formGridElement_ori = oridoc.getElementById("formGrid");
		Element tbElement = doc.getElementById("searchForm-toolbar");
		Element tbElement_ori = oridoc.getElementById("searchForm-toolbar");
		if(formGridElement_ori!=null){
			copyAllElements(formGridElement_ori,formGridElement);
		}
		if(tbElement_ori!=null){
			copyAllElements(tbElement_ori,tbElement);
		}
	}
	
	//复制所有表单组件元素
	private Document copyAllElementsByFormComp(Document oridoc, Document doc) {
		// The generated formGrid content goes into the previous grid first; the clone taken next
		// therefore includes it.
		if(oridoc !=null){
			Element formGridElement = doc.getElementById("formGrid");
			Element formGridElementOri = oridoc.getElementById("formGrid");
			if(formGridElementOri!=null){
				copyAllElements(formGridElement,formGridElementOri);
			}
			
			// The result is a clone of the previous page in which every .sztable's inner HTML is
			// set to the combined inner HTML of the generated tables.
			Elements els = doc.select(".sztable");
			doc = oridoc.clone();
			doc.select(".sztable").html(els.html());
		}
		return doc;
	}
	
	private void parseHtmlToLayout(Document doc,DyForm dyform) {
		// Numbers the rows of .sztable from 1 as sortid and, within each row, the data cells from
		// 1, skipping label cells; a label, input, label, input row gives its input cells 1 and 2.
		Elements trEls = doc.select(".sztable tr");
		int trindex = 1;
		for (Element element : trEls) {
			element.attr("sortid", trindex+"");
			trindex++;
			int tdindex = 1;
			Elements tdEls =  element.select("td:not(.sztabletext)");
			for (Element element2 : tdEls) {
				element2.attr("sortid",tdindex+"");
				tdindex++;
			}
		}
		
		Map<String,String> sortMap = new HashMap<String,String>();
		Map<String,String> classMap = new HashMap<String,String>();
		Map<String,String> styleMap = new HashMap<String,String>();
		Elements tdEls = doc.select("td:not(.sztabletext)");
		for(Element element:tdEls){
			List<Node> nodes = element.childNodes();
			for (Node node : nodes) {
				// For each named direct child that is a form field, the "row,col" value is stamped
				// as xy on the child, its cell and the node two siblings before the cell. It is
				// also recorded for the field. With a whitespace text node between cells, that
				// earlier node is the label cell.
				if(node.hasAttr("name") && dyform.containsField(node.attr("name"))){
					Node pnode = node.parentNode();
					Node ppnode = pnode.parentNode();
					String name = node.attr("name");
					node.attr("xy",ppnode.attr("sortid")+","+pnode.attr("sortid"));
					pnode.attr("xy",ppnode.attr("sortid")+","+pnode.attr("sortid"));
					pnode.previousSibling().previousSibling().attr("xy",ppnode.attr("sortid")+","+pnode.attr("sortid"));
					sortMap.put(name, ppnode.attr("sortid")+","+pnode.attr("sortid"));
				}
				if(node.hasAttr("name") && node.hasAttr("class")){
					classMap.put(node.attr("name"), node.attr("class"));
				}
				if(node.hasAttr("name") && node.hasAttr("style")){
					styleMap.put(node.attr("name"), node.attr("style"));
				}
			}
		}
		
		Map<String,String> cumstomhtmlMap = new HashMap<String,String>();
		// Cells without component or label markers are recorded under custom_ keys built from the
		// current time, so entries made in the same millisecond overwrite each other.
		Elements customtdEls = doc.select("td:not([fieldcompid])");
		for(Element element:customtdEls){
			if(!element.hasAttr("fieldname")){
				List<Node> nodes = element.childNodes();
				for (Node node : nodes) {
					Node pnode = node.parentNode();
					Node ppnode = pnode.parentNode();
					String id = "custom_"+System.currentTimeMillis();
					sortMap.put(id, ppnode.attr("sortid")+","+pnode.attr("sortid"));
					cumstomhtmlMap.put(id, element.html());
				}
			}
		}
		
		// Only keys naming form fields update the DyForm; xy "3,2" sets row 3, col 2, and these
		// positions are what saveform then writes into the XML.
		for (String compid: sortMap.keySet()) {
			String xy[] = sortMap.get(compid).split(",");
			if(dyform.containsField(compid)){
				DyFormField field = dyform.getField(compid);
				field.setRow(Integer.valueOf(xy[0]));
				field.setCol(Integer.valueOf(xy[1]));
			}
		}
		logger.debug(doc.html());
	}
	//复制所有元素
	private void copyAllElements(Element fromEl, Element toEl) {
		// Removes child elements only, leaving text nodes, then appends the source's inner HTML; a
		// null source changes nothing.
		if(fromEl == null)return;
		Elements els = toEl.children();
		for (Element element : els) {
			element.remove();
		}
		toEl.append(fromEl.html());
	}
	//复制所有属性
	private void copyAllAttr(Element fromEl,Element toEl){
		// Attributes are set one by one, so shared keys take the source value and the target's
		// other attributes remain.
		if(fromEl == null)return;
		Attributes attrs = fromEl.attributes();
		for (Attribute attribute : attrs) {
			toEl.attr(attribute.getKey(), attribute.getValue());
		}
	}
	
	private String getRealPath(String path,HttpServletRequest request){
		// Resolves through the servlet context, which returns null when a path cannot be mapped to
		// the file system.
		return request.getSession().getServletContext().getRealPath(path);
	}
	public void setActiveRecordDAO(ActiveRecordDAO activeRecordDAO) {
		this.activeRecordDAO = activeRecordDAO;
	}
}
