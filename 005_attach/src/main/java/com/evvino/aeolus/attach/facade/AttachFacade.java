/*
 * Serves the attachment module over HTTP: a tree of files and folders kept as rows in
 * T_ATTACH_FILE_INFO, each row tied to a type row in T_ATTACH_TYPE_INFO. The type's V_SAVEPATH is
 * the disk root, and each file is stored at V_SAVEPATH plus the row's V_REAL_PATH.
 * T_ATTACH_FILE_REFERENCE links a group ID (REFERENCE_ID) to member ATTACH_IDs. Upload endpoints
 * pass the multipart request to addAttach, which writes the file to disk and saves both the info
 * row and a reference row. Download endpoints first treat the given ID as an attachment and, when
 * no such row exists, as a group ID whose members are zipped. The injected activeRecordDAO is the
 * only dependency every method shares, so it must be set before any route is called.
 */
package com.evvino.aeolus.attach.facade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvino.aeolus.annotation.HttpMethod;
import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.annotation.PathParam;
import com.evvino.aeolus.annotation.Service;
import com.evvino.aeolus.attach.common.AttachUtlis;
import com.evvino.aeolus.attach.common.KindEditorResultVO;
import com.evvino.aeolus.attach.utils.Zip;
import com.evvino.aeolus.authorize.common.DataBaseID;
import com.evvino.aeolus.authorize.utlis.ApacheShiroUtils;
import com.evvino.aeolus.authorize.utlis.LogUtils;
import com.evvino.aeolus.authorize.utlis.Random;
import com.evvino.aeolus.common.utils.PDFConverterQueue;
import com.evvino.aeolus.dao.ActiveRecordDAO;
import com.evvino.aeolus.dao.data.Page;
import com.evvino.aeolus.dao.data.Pageable;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dao.validate.RecordValidator;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.download.util.AeolusDownloadUtils;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.exception.FacadeException;
import com.evvino.aeolus.exception.ServiceException;
import com.evvino.aeolus.exception.ValidateException;
import com.evvino.aeolus.ext.rs.ResultVO;
import com.evvino.aeolus.servlet.ModelAndView;
import com.evvino.aeolus.servlet.ModelMap;
import com.evvino.aeolus.upload.listener.AeolusUplaodListener;
import com.evvino.aeolus.util.CollectionUtils;
import com.evvino.aeolus.util.TimestampUtils;
import com.evvino.daemon.client.DocumentConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every route below is mounted under /attach. The class keeps no per-request state in fields: only
 * the injected DAO and a fixed relative download path live on the instance.
 */
@Path(value = "/attach", desc = "附件信息接口")
public class AttachFacade {

	private static Logger logger = LoggerFactory.getLogger(AttachFacade.class);

	// 数据库操作类
	private ActiveRecordDAO activeRecordDAO = null;

	/**
	 * Relative URL prefix handed to KindEditorResultVO by the KindEditor upload and list endpoints
	 * when they build links to stored files.
	 */
	private String downloadRelativePath = "authorize/attach/downfile/";

	/**
	 * Setter injection of the DAO; each method dereferences this field without a null check, so
	 * the setter must run before the first request.
	 */
	public void setActiveRecordDAO(ActiveRecordDAO activeRecordDAO) {
		this.activeRecordDAO = activeRecordDAO;
	}

	/**
	 * 查询项目的父父亲
	 * @param parentID
	 * @param attachIDs
	 * @return
	 * @throws FacadeException 
	 */
	public String getAttachIdByP(String parentID,String  attachIDs) throws FacadeException {
		// Walks up the folder chain one row at a time, prepending each ancestor's ATTACH_ID, so
		// the result lists the root first. For C with parent B and grandparent A, where A has no
		// parent row: (B,"") gives "B", then (A,"B") gives "A,B", and the lookup of A's
		// V_PARENT_ID finds nothing, so "A,B" is returned. The recursion ends only when a lookup
		// returns no row.
		Record<String, Object> param = new RecordImpl();
		param.setColumn("attachid", parentID);
		// Uses auto() with no database ID, unlike most lookups in this class, which pass
		// DataBaseID.getAuthorizeDataBaseID().
		Record<String, Object> redordAttach=activeRecordDAO.auto().table("T_ATTACH_FILE_INFO").setCondition("AND","ATTACH_ID=#{attachid}").get(param);
		if(redordAttach !=null){
			// The empty-string check keeps a leading comma off the first ID; each later ancestor
			// is joined in front with a comma.
			attachIDs="".equals(attachIDs)?redordAttach.getString("ATTACH_ID"):redordAttach.getString("ATTACH_ID")+","+attachIDs;
			return getAttachIdByP(redordAttach.getString("V_PARENT_ID"),attachIDs);
		}else{
			return attachIDs;
		}
	}
	/**
	 * 查询项目的父父亲
	 * @param parentID
	 * @param attachNames
	 * @return
	 * @throws FacadeException 
	 */
	public String getAttachNameByP(String parentID,String  attachNames) throws FacadeException {
		// Same upward walk as getAttachIdByP, but it joins V_NAME values with "/", so a file two
		// levels below "Docs" yields something like "Docs/Specs" (root first).
		Record<String, Object> param = new RecordImpl();
		param.setColumn("attachid", parentID);
		Record<String, Object> redordAttach=activeRecordDAO.auto().table("T_ATTACH_FILE_INFO").setCondition("AND","ATTACH_ID=#{attachid}").get(param);
		if(redordAttach !=null){
			attachNames="".equals(attachNames)?redordAttach.getString("V_NAME"):redordAttach.getString("V_NAME")+"/"+attachNames;
			return getAttachNameByP(redordAttach.getString("V_PARENT_ID"),attachNames);
		}else{
			return attachNames;
		}
	}
	/**
	 * 获取当前用户所具有的顶层附件列表
	 * 
	 * @return 返回当前用户所具有的顶层附件列表
	 * @throws FacadeException
	 */
	@Path(value = "/attachtypes", desc = "获取当前用户所具有的顶层附件列表")
	@HttpMethod("GET")
	public List<Record<String, Object>> getCurrentUserTopAttachs() throws FacadeException {
		// Both branches run the same mapped statement Attach.getAttachtypes; they differ only in
		// whether USER_ID is set in the parameter record, so any per-user filtering lives in that
		// statement.
		logger.debug(LogUtils.format("获取当前用户所具有的顶层附件列表"));

		boolean isAdmin = ApacheShiroUtils.isAdmin();
		String userID = ApacheShiroUtils.getCurrentUserID();
		Record<String, Object> param = new RecordImpl();
		if (isAdmin) {
			return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).loadList("Attach.getAttachtypes", param);
		} else {
			// 非管理员用户，获取当前用户所具有的附件列表
			param.setColumn("USER_ID", userID);
			return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).loadList("Attach.getAttachtypes", param);
		}
	}

	/**
	 * Paged search. Paging comes from the request's page request and filters come from its record.
	 * The count statement and the list statement are run together by selectPage. Each returned row
	 * is then given extra columns holding its ancestor IDs and names.
	 */
	@Path(value = "/datalist", desc = "获取符合搜索条件的附件信息分页封装")
	@HttpMethod("GET")
	public Page<Record<String, Object>> getAttachPage(AeolusData data) throws FacadeException {
		logger.debug(LogUtils.format("获取符合搜索条件的附件信息分页封装封", data));
		Pageable pageable = data.getPageRequest();
		Record<String, Object> param = data.getRecord();

		boolean isAdmin = ApacheShiroUtils.isAdmin();
		if (isAdmin) {
			// 管理员用户,获取所有附件信息
			Page<Record<String, Object>> page = activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).selectPage("Attach.getAllAttachCount", "Attach.getAllAttach", pageable,
					param);
			// Admin rows get V_PARENT_IDS and V_PARENT_NAMES built from each row's own
			// V_PARENT_ID. Rows without a parent get empty strings, because the two walks are
			// skipped.
			List<Record<String, Object>> list = page.getContent();
			for (Record<String, Object> record : list) {
				String attachIDs = "";
				String attachNames = "";
				if(StringUtils.isNotEmpty(record.getString("V_PARENT_ID"))) {
					attachIDs = getAttachIdByP(record.getString("V_PARENT_ID"),"");
					attachNames = getAttachNameByP(record.getString("V_PARENT_ID"), "");
				}
				record.setColumn("V_PARENT_IDS", attachIDs);
				record.setColumn("V_PARENT_NAMES", attachNames);
			}
			return page;
		} else {
			// 非管理员用户，按当前用户过滤附件信息
			String userID = ApacheShiroUtils.getCurrentUserID();

			// A non-admin call with no resolvable current user stops here with ValidateException
			// AUTH-0001 before any query runs.
			if (StringUtils.isEmpty(userID)) {
				throw new ValidateException("AUTH-0001");
			}
			// The request may carry no record fields, in which case getRecord yields null; a fresh
			// record is created so USER_ID can still be added as a filter.
			if (param == null) {
				param = new RecordImpl();
			}
			param.setColumn("USER_ID", userID);

			Page<Record<String, Object>> page = activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).selectPage("Attach.getAllAttachCount", "Attach.getAllAttach", pageable,
					param);
			List<Record<String, Object>> list = page.getContent();
			for (Record<String, Object> record : list) {
				String attachIDs = "";
				String attachNames = "";
				// In this branch the ancestor walk starts from the request parameter V_PARENT_ID
				// rather than from each row. Every row in the page therefore gets the same
				// attachIDs and attachNames values, under column names that differ from the admin
				// branch.
				if(StringUtils.isNotEmpty(data.getParam("V_PARENT_ID")+"")) {
					attachIDs = getAttachIdByP(data.getParam("V_PARENT_ID")+"",""); 
					attachNames = getAttachNameByP(data.getParam("V_PARENT_ID")+"",""); 
				}
				record.setColumn("attachIDs", attachIDs);
				record.setColumn("attachNames", attachNames);
			}
			return page;
		}
	}

	/**
	 * 获取指定附件下文件
	 * 
	 * @param attachtypeid
	 *            附件ID串
	 * @param parentid
	 *            指定父编号
	 * @throws FacadeException
	 */
	@Path(value = "/treegridfrist/{attachtypeid}/{parentid}", desc = "获取指定附件下文件")
	@HttpMethod("POST")
	public void treegridfrist(AeolusData data, @PathParam("attachtypeid") String attachtypeid, @PathParam("parentid") String parentid) throws FacadeException, IOException {
		// Writes easyui-style treegrid JSON ({"total", "rows"}) straight to the response writer
		// instead of returning a value. A parentid of "false" selects top-level entries by passing
		// a null PARENTID. The optional isdir and userid request parameters add N_IS_DIR and
		// V_USER_ID filters only when non-empty.
		logger.debug(LogUtils.format("获取指定附件下文件", attachtypeid, parentid));
		Record<String, Object> params = new RecordImpl();
		params.put("TYPEID", attachtypeid);
		if (!"false".equals(parentid)) {
			params.put("PARENTID", parentid);
		} else {
			params.put("PARENTID", null);
		}
		if (StringUtils.isNotEmpty(data.getParam("isdir", "") + "")) {
			params.put("N_IS_DIR", data.getParam("isdir", "") + "");
		}
		if (StringUtils.isNotEmpty(data.getParam("userid", "") + "")) {
			params.put("V_USER_ID", data.getParam("userid", "") + "");
		}
		List<Record<String, Object>> list = activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).loadList("Attach.getSubDirectorys", params);

		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();

		// total is the size of the full result list; the statement is not paged, so every child is
		// sent at once.
		jsonObject.put("total", list.size());
		if (list.size() > 0) {
			for (Record<String, Object> object : list) {
				JSONObject menuObject = new JSONObject();
				// V_NAME in the output is filled from the NAME column of Attach.getSubDirectorys,
				// not from a V_NAME column.
				menuObject.put("ATTACH_ID", object.getString("ATTACH_ID"));
				menuObject.put("V_NAME", object.getString("NAME"));
				menuObject.put("V_EXTENSION", object.getString("V_EXTENSION"));
				menuObject.put("N_SIZE", object.getString("N_SIZE"));
				menuObject.put("V_ATTACH_DESC", object.getString("V_ATTACH_DESC"));
				menuObject.put("D_CREATE_TIME", object.getString("D_CREATE_TIME"));
				menuObject.put("D_UPDATE_TIME", object.getString("D_UPDATE_TIME"));
				menuObject.put("N_IS_IMAGE", object.getString("N_IS_IMAGE"));
				menuObject.put("N_IS_DIR", object.getString("N_IS_DIR"));
				menuObject.put("V_FILETYPE_EXTS", object.get("V_FILETYPE_EXTS"));
				menuObject.put("N_MAXSIZE", object.get("N_MAXSIZE"));
				menuObject.put("N_IS_IMAGE", object.get("N_IS_IMAGE"));
				// ISFATHER must parse as an integer; a null or non-numeric value throws
				// NumberFormatException and aborts the whole response. A positive count marks the
				// row "closed" so the client can expand it and load its children.
				int isfather = Integer.parseInt(object.getString("ISFATHER"));
				if (isfather > 0) {
					menuObject.put("state", "closed");
				} else {
					if ("1".equals(object.getString("N_IS_DIR"))) {
						menuObject.put("iconCls", "icon-folder");
					} else {
						// Leaf icons are "icon-" plus the text after the last dot. "report.docx"
						// gives "icon-docx"; a name with no dot gives lastIndexOf -1, so
						// substring(0) yields the whole name, e.g. "README" gives "icon-README".
						String vname = object.getString("NAME");
						String icon = vname.substring(vname.lastIndexOf(".") + 1, vname.length());
						menuObject.put("iconCls", "icon-" + icon);
					}
				}
				jsonArray.add(menuObject);
			}
		}
		jsonObject.put("rows", jsonArray);
		data.getHttpServletResponse().setCharacterEncoding("UTF-8");
		PrintWriter out = data.getHttpServletResponse().getWriter();
		out.print(jsonObject);
	}

	/**
	 * 获取指定附件下文件
	 * 
	 * @param attachtypeid
	 *            附件ID串
	 * @param parentid
	 *            指定父编号
	 * @throws FacadeException
	 */
	@Path(value = "/treegrid/{attachtypeid}/{parentid}", desc = "获取指定附件下文件")
	@HttpMethod("POST")
	public void treegrid(AeolusData data, @PathParam("attachtypeid") String attachtypeid, @PathParam("parentid") String parentid) throws FacadeException, IOException {
		// Same listing and JSON shape as treegridfrist. Each row additionally carries _parentId,
		// which a treegrid uses for nesting, plus V_SAVEPATH and V_REAL_PATH. Rows that belong to
		// the group named by the refid request parameter are marked checked.
		logger.debug(LogUtils.format("获取指定附件下文件", attachtypeid, parentid));
		Record<String, Object> params = new RecordImpl();
		params.put("TYPEID", attachtypeid);
		if (!"false".equals(parentid)) {
			params.put("PARENTID", parentid);
		} else {
			params.put("PARENTID", null);
		}
		if (StringUtils.isNotEmpty(data.getParam("isdir", "") + "")) {
			params.put("N_IS_DIR", data.getParam("isdir", "") + "");
		}
		if (StringUtils.isNotEmpty(data.getParam("userid", "") + "")) {
			params.put("V_USER_ID", data.getParam("userid", "") + "");
		}
		List<Record<String, Object>> list = activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).loadList("Attach.getSubDirectorys", params);

		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();

		jsonObject.put("total", list.size());
		// A missing refid defaults to "", which skips the group lookup, leaves tempList null and
		// marks no row as checked.
		String refid = data.getParam("refid", "") + "";

		List<Record<String, Object>> reflist = null;
		String refs = "";
		List<String> tempList = null;
		if (StringUtils.isNotEmpty(refid)) {
			Record<String, Object> refRecord = new RecordImpl();
			refRecord.setColumn("REFERENCE_ID", refid);
			reflist = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_REFERENCE").list(refRecord);
			// Member ATTACH_IDs are joined into a comma string and split back into a list. Rows A1
			// and A2 give "A1,A2", then [A1, A2]. The list is used only for the contains test
			// below.
			if (reflist.size() > 0) {
				for (Record<String, Object> r : reflist) {
					if (StringUtils.isEmpty(refs)) {
						refs = r.getString("ATTACH_ID");
					} else {
						refs = refs + "," + r.getString("ATTACH_ID");
					}
				}
				String[] refids = refs.split(",");
				tempList = Arrays.asList(refids);
			}
		}

		if (list.size() > 0) {
			for (Record<String, Object> object : list) {
				JSONObject menuObject = new JSONObject();
				menuObject.put("ATTACH_ID", object.getString("ATTACH_ID"));
				menuObject.put("V_NAME", object.getString("NAME"));
				menuObject.put("V_EXTENSION", object.getString("V_EXTENSION"));
				menuObject.put("N_SIZE", object.getString("N_SIZE"));
				menuObject.put("V_ATTACH_DESC", object.getString("V_ATTACH_DESC"));
				menuObject.put("D_CREATE_TIME", object.getString("D_CREATE_TIME"));
				menuObject.put("D_UPDATE_TIME", object.getString("D_UPDATE_TIME"));
				menuObject.put("N_IS_IMAGE", object.getString("N_IS_IMAGE"));
				menuObject.put("_parentId", object.getString("V_PARENT_ID"));
				// 存储路径
				menuObject.put("N_IS_DIR", object.getString("N_IS_DIR"));
				menuObject.put("V_SAVEPATH", object.get("V_SAVEPATH"));
				menuObject.put("V_REAL_PATH", object.get("V_REAL_PATH"));
				menuObject.put("V_FILETYPE_EXTS", object.get("V_FILETYPE_EXTS"));
				menuObject.put("N_MAXSIZE", object.get("N_MAXSIZE"));
				menuObject.put("N_IS_IMAGE", object.get("N_IS_IMAGE"));
				// A row is marked checked only when a group was loaded and the row's ATTACH_ID
				// appears among its members.
				if (tempList != null && tempList.contains(object.getString("ATTACH_ID"))) {
					menuObject.put("checked", true);
				}
				int isfather = Integer.parseInt(object.getString("ISFATHER"));
				if (isfather > 0) {
					menuObject.put("state", "closed");
				} else {
					if ("1".equals(object.getString("N_IS_DIR"))) {
						menuObject.put("iconCls", "icon-folder");
					} else {
						String vname = object.getString("NAME");
						String icon = vname.substring(vname.lastIndexOf(".") + 1, vname.length());
						menuObject.put("iconCls", "icon-" + icon);
					}
				}
				jsonArray.add(menuObject);
			}
		}
		jsonObject.put("rows", jsonArray);
		data.getHttpServletResponse().setCharacterEncoding("UTF-8");
		PrintWriter out = data.getHttpServletResponse().getWriter();
		out.print(jsonObject);
	}

	/**
	 * 获取指定附件下文件夹
	 * 
	 * @param attachtypeid
	 *            附件ID串
	 * @param parentid
	 *            指定父编号
	 * @return
	 * @throws FacadeException
	 */
	@Path(value = "/getdirs/{attachtypeid}/{parentid}", desc = "获取指定附件下文件")
	@HttpMethod("GET")
	public List<Record<String, Object>> getdirs(@PathParam("attachtypeid") String attachtypeid, @PathParam("parentid") String parentid) throws FacadeException {
		// Folders only: N_IS_DIR is fixed to "1". Unlike the treegrid endpoints, TYPEID here is
		// the String[] produced by splitting attachtypeid on commas, so several types can be
		// queried at once, e.g. "t1,t2" gives ["t1","t2"]. The list is returned for the framework
		// to serialize.
		logger.debug(LogUtils.format("获取指定附件下文件", attachtypeid, parentid));
		Record<String, Object> params = new RecordImpl();
		params.put("TYPEID", StringUtils.split(attachtypeid, ","));
		params.put("N_IS_DIR", "1");
		if (!"false".equals(parentid)) {
			params.put("PARENTID", parentid);
		} else {
			params.put("PARENTID", null);
		}
		return activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).loadList("Attach.getSubDirectorys", params);
	}

	// 添加文件夹
	@Path(value = "/mkdir", desc = "增加文件夹")
	@HttpMethod("POST")
	public void mkdir(AeolusData data) throws FacadeException {
		// Creates a folder as a database row only; nothing here creates a directory on disk. The
		// record's fields come from the request, while the server sets the ID, owner, flags and
		// timestamps. Checks run in this order: the parent exists (mkdir-01), the parent is a
		// folder (mkdir-02), the type exists (mkdir-03), and a non-admin user holds that type
		// (mkdir-04).
		logger.debug(LogUtils.format("增加文件夹", data));
		Record<String, Object> attach = data.getTableRecord(DataBaseID.getAuthorizeDataBaseID(), "T_ATTACH_FILE_INFO");
		String userID = ApacheShiroUtils.getCurrentUserID();
		// 设置属性
		attach.setColumn("ATTACH_ID", Random.generateUUID());
		attach.setColumn("V_USER_ID", userID);
		attach.setColumn("N_IS_IMAGE", 0);
		attach.setColumn("N_IS_DIR", 1);
		// 是否有缩略图
		attach.setColumn("N_IS_THUMBNAIL", 0);
		Date now = new Date();
		attach.setColumn("D_CREATE_TIME", now);
		attach.setColumn("D_UPDATE_TIME", now);
		// 设置虚拟路径
		String realPath = "";
		// The "" default means a missing V_PARENT_ID creates a top-level folder, whose V_REAL_PATH
		// is just its own name (set below).
		String parentID = data.getParam("V_PARENT_ID", "") + "";
		if (StringUtils.isNotEmpty(parentID)) {
			Record<String, Object> parent = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_INFO").get(parentID);
			if (parent == null) {
				logger.error(LogUtils.format("增加文件目录对象失败,父目录不存在!"));
				throw new FacadeException("mkdir-01");
			} else if (!"1".equals(parent.getString("N_IS_DIR"))) {
				logger.error(LogUtils.format("增加文件目录对象失败,无效的父目录!"));
				throw new FacadeException("mkdir-02");
			} else {
				// The child path extends the parent's stored path with the platform separator:
				// parent "docs" and name "img" give "docs/img" on Unix.
				realPath = parent.getString("V_REAL_PATH") + File.separator + attach.getString("V_NAME");
				attach.setColumn("V_REAL_PATH", realPath);
			}
		}
		if(StringUtils.isEmpty(realPath)) {
			attach.setColumn("V_REAL_PATH", attach.getString("V_NAME"));
		}
		// 获取附件类型
		Record<String, Object> attachType = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_TYPE_INFO").get(attach.getString("ATTACH_TYPE_ID"));
		if (attachType == null) {
			logger.error(LogUtils.format("增加文件目录对象失败,无效的附件类型!"));
			throw new FacadeException("mkdir-03");
		} else {
			// 验证当前用户是否能够创建子目录,管理员忽略检查
			boolean isAdmin = ApacheShiroUtils.isAdmin();
			if (!isAdmin) {
				// The type IDs the user may use come from Attach.getUserAttachmentTypeIDs keyed by
				// the user ID. An empty list rejects the request just as a missing entry does.
				List<String> typeIDs = activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).loadList("Attach.getUserAttachmentTypeIDs", userID);
				if (typeIDs.isEmpty() || !typeIDs.contains(attach.getString("ATTACH_TYPE_ID"))) {
					logger.error(LogUtils.format("增加文件目录对象失败,用户无权限创建该类型目录!"));
					throw new FacadeException("mkdir-04");
				}
			}
		}
		// Validation runs only after all permission checks pass, right before the insert.
		RecordValidator.validateRecord(DataBaseID.getAuthorizeDataBaseID(), "T_ATTACH_FILE_INFO", attach);
		activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_INFO").save(attach);
	}

	// 编辑文件夹
	@Path(value = "/editdir", desc = "编辑文件")
	@HttpMethod("POST")
	public void editdir(AeolusData data) throws FacadeException {
		// Renames or redescribes an existing entry. Only V_NAME and V_ATTACH_DESC are copied from
		// the request onto the stored row; every other column keeps its stored value. V_REAL_PATH
		// is untouched, so the file on disk and the stored paths of any children still use the old
		// name.
		logger.debug(LogUtils.format("编辑文件", data));
		Record<String, Object> attach = data.getTableRecord(DataBaseID.getAuthorizeDataBaseID(), "T_ATTACH_FILE_INFO");
		Record<String, Object> oldAttach = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_INFO").get(attach.getString("ATTACH_ID"));
		if (oldAttach == null) {
			logger.error(LogUtils.format("编辑文件,文件信息不存在!"));
			throw new FacadeException("文件信息不存在");
		}
		oldAttach.setColumn("V_NAME", attach.getString("V_NAME"));
		oldAttach.setColumn("V_ATTACH_DESC", attach.getString("V_ATTACH_DESC"));
		RecordValidator.validateRecord(DataBaseID.getAuthorizeDataBaseID(), "T_ATTACH_FILE_INFO", oldAttach);
		activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_INFO").modify(oldAttach);
	}

	/**
	 * 删除附件信息对象
	 * 
	 * @param aids
	 *            附件信息逗号分隔串
	 * @throws FacadeException
	 *             抛出Facade异常对象
	 */
	@Path(value = "/remove/{aids}", desc = "删除附件信息对象")
	@Service
	public void removeAttach(@PathParam("aids") String aids) throws FacadeException {
		// Deletes each comma-separated ID together with its contents. For each ID it first handles
		// direct children: folders recurse through removeFiles, then each child's disk file and
		// info row are removed. After that, the entry's own info row, every reference row for it,
		// and its disk file are removed. An ID with no info row is passed over without error.
		logger.debug(LogUtils.format("删除附件信息对象!", aids));
		String[] attachids = StringUtils.split(aids, ",");
		 
		Record<String, Object> param = new RecordImpl();
		for (String attachid : attachids) {
			Record<String, Object> attachType = null;
			// One parameter record is reused across iterations, so it is cleared before each new
			// filter column is set.
			param.clear();
			param.setColumn("V_PARENT_ID", attachid);
			List<Record<String, Object>> list = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_INFO").setCondition("AND", "V_PARENT_ID= #{V_PARENT_ID}").list(param);
			for (Record<String, Object> child : list) {
				if ("1".equals(child.getString("N_IS_DIR"))) {
					removeFiles(child.getString("ATTACH_ID"));
				}
				// The child's type row is fetched to get V_SAVEPATH, because the disk location is
				// the type's root joined with the child's V_REAL_PATH.
				attachType = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_TYPE_INFO").get(child.getString("ATTACH_TYPE_ID"));
				// 删除文件
				AttachUtlis.deleteFile(attachType.getString("V_SAVEPATH") + File.separator + child.getString("V_REAL_PATH"));
				activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_INFO").remove(child.getString("ATTACH_ID"));
			}
			param.clear();
			param.setColumn("ATTACH_ID", attachid);
			Record<String, Object> attach = null;
			attach = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_INFO").get(attachid);
			if (attach != null) {
				// 获取附件类型信息
				attachType = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_TYPE_INFO").get(attach.getString("ATTACH_TYPE_ID"));
				 
				// remove(param) deletes by the ATTACH_ID column in param. The same record is then
				// applied to the reference table, which drops this attachment from every group it
				// belongs to.
				activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_INFO").remove(param);

				activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_REFERENCE").remove(param);
				// 删除文件
				AttachUtlis.deleteFile(attachType.getString("V_SAVEPATH") + File.separator + attach.getString("V_REAL_PATH"));
			}

		}
	}

	/**
	 * Depth-first delete of a folder's subtree. Each child's disk path is deleted before recursing
	 * into it, and its info row is removed after the recursion returns. The folder's own info row,
	 * references and disk path go last. The folder row for attachid is expected to exist, because
	 * its ATTACH_TYPE_ID is read without a null check.
	 */
	public void removeFiles(String attachid) throws FacadeException {
		Record<String, Object> param = new RecordImpl();
		Record<String, Object> attachType = null;
		param.clear();
		param.setColumn("V_PARENT_ID", attachid);
		List<Record<String, Object>> list = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_INFO").setCondition("AND", "V_PARENT_ID= #{V_PARENT_ID}").list(param);
		for (Record<String, Object> child : list) {
			attachType = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_TYPE_INFO").get(child.getString("ATTACH_TYPE_ID"));
			// 删除文件
			AttachUtlis.deleteFile(attachType.getString("V_SAVEPATH") + File.separator + child.getString("V_REAL_PATH"));
			if ("1".equals(child.getString("N_IS_DIR"))) {
				removeFiles(child.getString("ATTACH_ID"));
			}
			activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_INFO").remove(child.getString("ATTACH_ID"));
		}
		param.clear();
		param.setColumn("ATTACH_ID", attachid);
		Record<String, Object> attach = null;
		attach = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_INFO").get(attachid);
		attachType = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_TYPE_INFO").get(attach.getString("ATTACH_TYPE_ID"));
		// 删除文件信息
		activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_INFO").remove(param);
		// 删除引用信息
		activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_REFERENCE").remove(param);
		// 删除文件
		AttachUtlis.deleteFile(attachType.getString("V_SAVEPATH") + File.separator + attach.getString("V_REAL_PATH"));
	}

	/**
	 * 移动附件信息对象
	 * 
	 * @param moveids
	 *            移动附件信息逗号分隔串
	 * @param aid
	 *            新父目录
	 * @throws FacadeException
	 *             抛出Facade异常对象
	 */
	@Path(value = "movefile/{moveids}/{aid}", desc = "移动附件信息对象")
	@HttpMethod("POST")
	public void movefile(@PathParam("moveids") String moveids, @PathParam("aid") String aid) throws FacadeException {
		// Re-parents each comma-separated ID under aid with one UPDATE per ID. Only V_PARENT_ID
		// changes; V_REAL_PATH and the file on disk stay where they were, so the stored location
		// (V_SAVEPATH plus V_REAL_PATH) is unaffected by a move.
		logger.debug(LogUtils.format("移动附件信息对象!", moveids));
		String[] attachids = StringUtils.split(moveids, ",");
		for (String attachid : attachids) {
			activeRecordDAO.sql(DataBaseID.getAuthorizeDataBaseID(), "UPDATE T_ATTACH_FILE_INFO SET V_PARENT_ID = #{aid} WHERE ATTACH_ID = #{attachid}").setParam("aid", aid).setParam("attachid", attachid)
					.update();
		}
	}

	/**
	 * 删除附件组信息对象
	 * 
	 * @param aids
	 *            附件ID逗号分隔串
	 * @param refid
	 *            组ID
	 * @throws FacadeException
	 *             抛出Facade异常对象
	 */
	@Path(value = "delref/{aids}/{refid}", desc = "删除附件组信息对象")
	@Service
	public void removeAttachRef(@PathParam("aids") String aids, @PathParam("refid") String refid) throws FacadeException {
		// Removes only the link rows that match both ATTACH_ID and REFERENCE_ID. Info rows, other
		// groups' links and files on disk are left alone.
		logger.debug(LogUtils.format("删除附件组信息对象!", aids));
		String[] attachids = StringUtils.split(aids, ",");
		Record<String, Object> param = new RecordImpl();
		for (String attachid : attachids) {
			param.clear();
			param.setColumn("ATTACH_ID", attachid);
			param.setColumn("REFERENCE_ID", refid);
			activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_REFERENCE").remove(param);
		}
	}

	/**
	 * 添加引用关系
	 * 
	 * @param aids
	 * @param refid
	 * @throws FacadeException
	 */
	@Path(value = "addref/{aids}/{refid}", desc = "空间上传")
	@HttpMethod("POST")
	public void addAttachRef(@PathParam("aids") String aids, @PathParam("refid") String refid) throws FacadeException {
		// Adds each ID to group refid only when the pair is not already linked, so repeated calls
		// do not create duplicates. The same param record serves as the lookup key and then, with
		// N_COVER 0 and the current user added, as the inserted row.
		logger.debug(LogUtils.format("空间上传!", aids));
		String[] attachids = StringUtils.split(aids, ",");
		Record<String, Object> param = new RecordImpl();
		for (String attachid : attachids) {
			param.clear();
			param.setColumn("ATTACH_ID", attachid);
			param.setColumn("REFERENCE_ID", refid);
			Record<String, Object> record = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_REFERENCE").get(param);
			if (record == null) {
				param.setColumn("N_COVER", 0);
				param.setColumn("USER_ID", ApacheShiroUtils.getCurrentUserID());
				activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_REFERENCE").save(param);
			}
		}
	}

	/**
	 * filestatus selects the output. "downfile" streams the stored file as a download. For names
	 * that PDFConverterQueue supports, "lookfile" returns the preview page and any other status
	 * streams the PDF inline. Unsupported names are streamed inline with a guessed MIME type. When
	 * aid matches no attachment row, it is read as a group ID and the members are zipped.
	 */
	@Path(value = "/downfile/{aid}/{filestatus}", desc = "文件下载")
	@HttpMethod("GET")
	public ModelAndView downfile(@PathParam("aid") String aid, @PathParam("filestatus") String filestatus, AeolusData data) throws FacadeException, IOException {
		logger.debug(LogUtils.format("文件下载!", aid));
		// buildflag "1" forces the cached PDF to be regenerated even when it already exists.
		String buildflag = (String) data.getParam("buildflag");
		HttpServletResponse response = data.getHttpServletResponse();
		// reset clears any buffered output and headers before this method sets its own content
		// type and disposition.
		response.reset();
		Record<String, Object> attach = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_INFO").get(aid);
		if (attach != null) {
			// 获取附件类型信息
			Record<String, Object> attachType = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_TYPE_INFO").get(attach.getString("ATTACH_TYPE_ID"));
			String filePath = attachType.getString("V_SAVEPATH") + "/" + attach.getString("V_REAL_PATH");// 下载文档路径
			String fileName = attach.getString("V_NAME");
			File attachment = new File(filePath);
			if (StringUtils.equals("downfile", filestatus)) {
				AeolusDownloadUtils.write(data, new FileInputStream(attachment), fileName);
			} else {
				if (PDFConverterQueue.isSupport(fileName)) {
					File pdf = null;
					if (StringUtils.equals("pdf", StringUtils.lowerCase(attach.getString("V_EXTENSION")))) {
						pdf = new File(filePath);
					} else {
						// Non-PDF documents are converted once into a cache file at
						// V_SAVEPATH/pdf/<ATTACH_ID>.pdf. Later calls reuse that file unless
						// buildflag forces a rebuild. A failed conversion raises ServiceException
						// instead of sending a partial response.
						String pdfPath = attachType.getString("V_SAVEPATH") + "/pdf/" + attach.getString("ATTACH_ID") + ".pdf";
						pdf = new File(pdfPath);
						if (!pdf.exists() || StringUtils.equals("1", buildflag)) {
							if (!DocumentConverter.toPdf(attachment, pdf)) {
								throw new ServiceException("", "转换PDF文件失败!");
							}
						}
					}
					if ("lookfile".equals(filestatus)) {
						ModelMap model = new ModelMap();
						model.put("attachid", aid);
						// For "lookfile" the model carries only the attachment ID; the preview
						// page itself is rendered from that view template.
						return new ModelAndView("/default/attach/attach/attach.preview.html", model);
					} else {
						response.setContentType("application/pdf");
						response.setHeader("Content-Disposition", "inline; filename=" + AeolusDownloadUtils.encodeFileName(data, fileName));
						OutputStream out = response.getOutputStream();
						FileUtils.copyFile(pdf, out);
						return null;
					}
				} else {
					response.setContentType(AeolusDownloadUtils.getMimeType(fileName));
					response.setHeader("Content-Disposition", "inline; filename=" + AeolusDownloadUtils.encodeFileName(data, fileName));
					OutputStream out = response.getOutputStream();
					FileUtils.copyFile(new File(filePath), out);
					return null;
				}
			}
		} else {
			// Zips go under the JVM temp directory in a per-day folder (pattern yyyy-MM-dd).
			// mkdirs runs only when that path does not exist yet.
			String nowtime = TimestampUtils.parseTimestamp(System.currentTimeMillis(), "yyyy-MM-dd");
			// 存放临时文件的路径
			String path = System.getProperty("java.io.tmpdir") + File.separator + "zip" + File.separator + nowtime;
			File pathfile = new File(path);
			if (!pathfile.exists() && !pathfile.isDirectory()) {
				pathfile.mkdirs();
			}
			List<Record<String, Object>> referenceList = null;
			Record<String, Object> param = new RecordImpl();
			param.setColumn("REFERENCE_ID", aid);
			referenceList = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_REFERENCE").list(param);
			if (!CollectionUtils.isEmpty(referenceList)) {
				// The array is sized to the member count, but entries and names are filled only
				// when filestatus is "downfile". The zip entries are named from V_NAME through
				// zipFilesByNewName rather than from the stored disk names.
				File srcfile[] = new File[referenceList.size()];
				List<String> newName = new ArrayList<String>();
				for (int i = 0; i < referenceList.size(); i++) {
					Record<String, Object> refRecord = referenceList.get(i);
					Record<String, Object> attachRecord = activeRecordDAO.auto().table("T_ATTACH_FILE_INFO").get(refRecord.get("ATTACH_ID"));
					// 获取附件类型信息
					Record<String, Object> attachType = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_TYPE_INFO").get(attachRecord.getString("ATTACH_TYPE_ID"));
					String url = attachType.getString("V_SAVEPATH") + "/" + attachRecord.getString("V_REAL_PATH");

					if ("downfile".equals(filestatus)) {
						srcfile[i] = new File(url);
						newName.add(attachRecord.getString("V_NAME"));
					}
				}
				// The zip is written to <temp>/zip/<day>/<aid>.zip, so a second request for the
				// same group on the same day writes to that same file path.
				String zipurl = path + File.separator + aid + ".zip";
				Zip.zipFilesByNewName(srcfile, new File(zipurl), newName);
				AeolusDownloadUtils.write(data, new File(zipurl));
			}
		}
		return null;
	}

	@Path(value = "/downfilebyself/{aid}/{filestatus}", desc = "文件下载读取本地软件")
	@HttpMethod("GET")
	public ModelAndView downfilebyself(@PathParam("aid") String aid, @PathParam("filestatus") String filestatus, AeolusData data) throws FacadeException, IOException {
		// Same single-file and group-zip flow as downfile, without PDF conversion, and with the
		// filename encoded by hand according to the User-Agent. Firefox receives the UTF-8 bytes
		// of the name reinterpreted as ISO-8859-1 characters. Other browsers receive the
		// URLEncoder form, where "a b.txt" becomes "a+b.txt". The request must carry a User-Agent
		// header, since it is lower-cased without a null check.
		logger.debug(LogUtils.format("文件下载!", aid));
		HttpServletResponse response = data.getHttpServletResponse();
		response.reset();
		Record<String, Object> attach = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_INFO").get(aid);
		if (attach != null) {
			// 获取附件类型信息
			Record<String, Object> attachType = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_TYPE_INFO").get(attach.getString("ATTACH_TYPE_ID"));
			String fileName = attach.getString("V_NAME").toString();
			// 判断是否为火狐浏览器
			if (data.getHttpServletRequest().getHeader("User-Agent").toLowerCase().contains("firefox")) {
				// 得到设置的文件名,进行再转换转行成iso的字符
				fileName = new String(attach.getString("V_NAME").toString().getBytes("utf-8"), "iso-8859-1");
			} else {
				// 对文件名进行URL编码,保证特殊字符能下载
				fileName = URLEncoder.encode(attach.getString("V_NAME").toString(), "utf-8");
			}

			String url = attachType.getString("V_SAVEPATH") + "/" + attach.getString("V_REAL_PATH");
			// "downfile" sends an attachment disposition. If the file is missing on disk the
			// headers are still sent with an empty body; any other status streams the file inline
			// with a MIME type guessed from the encoded name.
			if ("downfile".equals(filestatus)) {
				response.setContentType("application/x-msdownload");
				// 设置在下载框默认显示的文件名
				response.addHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
				OutputStream out = response.getOutputStream();
				File file = new File(url);
				if (file.exists()) {
					FileUtils.copyFile(new File(url), out);
				}
				return null;
			} else {
				response.setContentType(AeolusDownloadUtils.getMimeType(fileName));
				response.setHeader("Content-Disposition", "inline; filename=" + fileName);
				OutputStream out = response.getOutputStream();
				FileUtils.copyFile(new File(url), out);
				return null;
			}
		} else {
			String nowtime = TimestampUtils.parseTimestamp(System.currentTimeMillis(), "yyyy-MM-dd");
			// 存放临时文件的路径
			String path = System.getProperty("java.io.tmpdir") + File.separator + "zip" + File.separator + nowtime;
			File pathfile = new File(path);
			if (!pathfile.exists() && !pathfile.isDirectory()) {
				pathfile.mkdirs();
			}
			List<Record<String, Object>> referenceList = null;
			Record<String, Object> param = new RecordImpl();
			param.setColumn("REFERENCE_ID", aid);
			referenceList = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_REFERENCE").list(param);
			// The group branch here checks size() directly, whereas downfile uses
			// CollectionUtils.isEmpty; both skip the zip when the group has no members.
			if (referenceList.size() > 0) {
				File srcfile[] = new File[referenceList.size()];
				List<String> newName = new ArrayList<String>();
				for (int i = 0; i < referenceList.size(); i++) {
					Record<String, Object> refRecord = referenceList.get(i);
					Record<String, Object> attachRecord = activeRecordDAO.auto().table("T_ATTACH_FILE_INFO").get(refRecord.get("ATTACH_ID"));
					// 获取附件类型信息
					Record<String, Object> attachType = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_TYPE_INFO").get(attachRecord.getString("ATTACH_TYPE_ID"));
					String url = attachType.getString("V_SAVEPATH") + "/" + attachRecord.getString("V_REAL_PATH");

					if ("downfile".equals(filestatus)) {
						srcfile[i] = new File(url);
						newName.add(attachRecord.getString("V_NAME"));
					}
				}
				String zipurl = path + File.separator + aid + ".zip";
				Zip.zipFilesByNewName(srcfile, new File(zipurl), newName);
				AeolusDownloadUtils.write(data, new File(zipurl));
			}
			return null;
		}
	}

	@Path(value = "/downfile/{aid}", desc = "文件下载")
	@Service
	public void downfile(@PathParam("aid") String aid, AeolusData data) throws FacadeException, IOException {
		// Download-only variant with no filestatus. It uses the same User-Agent based filename
		// encoding and the response charset is set to UTF-8. Groups are zipped with Zip.zipFiles
		// and no V_NAME list, so the entry names come from that utility rather than from the
		// stored display names.
		logger.debug(LogUtils.format("文件下载!", aid));
		HttpServletResponse response = data.getHttpServletResponse();
		response.reset();
		response.setCharacterEncoding("UTF-8");
		Record<String, Object> attach = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_INFO").get(aid);
		if (attach != null) {
			// 获取附件类型信息
			Record<String, Object> attachType = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_TYPE_INFO").get(attach.getString("ATTACH_TYPE_ID"));
			String fileName = attach.getString("V_NAME").toString();
			// 判断是否为火狐浏览器
			if (data.getHttpServletRequest().getHeader("User-Agent").toLowerCase().contains("firefox")) {
				// 得到设置的文件名,进行再转换转行成iso的字符
				fileName = new String(attach.getString("V_NAME").toString().getBytes("utf-8"), "iso-8859-1");
			} else {
				// 对文件名进行URL编码,保证特殊字符能下载
				fileName = URLEncoder.encode(attach.getString("V_NAME").toString(), "utf-8");
			}
			String url = attachType.getString("V_SAVEPATH") + "/" + attach.getString("V_REAL_PATH");
			response.setContentType("application/x-msdownload");
			// 设置在下载框默认显示的文件名
			response.addHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
			OutputStream out = response.getOutputStream();
			File file = new File(url);
			if (file.exists()) {
				FileUtils.copyFile(new File(url), out);
			}
		} else {
			String nowtime = TimestampUtils.parseTimestamp(System.currentTimeMillis(), "yyyy-MM-dd");
			// 存放临时文件的路径
			String path = System.getProperty("java.io.tmpdir") + File.separator + "zip" + File.separator + nowtime;
			File pathfile = new File(path);
			if (!pathfile.exists() && !pathfile.isDirectory()) {
				pathfile.mkdirs();
			}
			List<Record<String, Object>> referenceList = null;
			Record<String, Object> param = new RecordImpl();
			param.setColumn("REFERENCE_ID", aid);
			referenceList = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_REFERENCE").list(param);
			if (referenceList.size() > 0) {
				File srcfile[] = new File[referenceList.size()];
				for (int i = 0; i < referenceList.size(); i++) {
					Record<String, Object> refRecord = referenceList.get(i);
					Record<String, Object> attachRecord = activeRecordDAO.auto().table("T_ATTACH_FILE_INFO").get(refRecord.get("ATTACH_ID"));
					// 获取附件类型信息
					Record<String, Object> attachType = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_TYPE_INFO").get(attachRecord.getString("ATTACH_TYPE_ID"));
					String url = attachType.getString("V_SAVEPATH") + "/" + attachRecord.getString("V_REAL_PATH");
					srcfile[i] = new File(url);
				}
				String zipurl = path + File.separator + aid + ".zip";
				Zip.zipFiles(srcfile, new File(zipurl));
				AeolusDownloadUtils.write(data, new File(zipurl));
			}
		}
	}

	@Path(value = "/gettypeinfo", desc = "获取附件配置信息")
	@HttpMethod("POST")
	public String getTypeInfo(AeolusData data) throws Exception {
		// Looks up attachid first as a type ID and, failing that, as a file ID whose
		// ATTACH_TYPE_ID leads to the type row. The JSON holds "result" with the type row, or null
		// when neither lookup matches, in which case a "message" is added. "flag" stays false on
		// every path.
		data.getHttpServletResponse().getWriter();
		new ResultVO(true);
		JSONObject jsonObject = new JSONObject();
		String attachid = data.getParam("attachid", "") + "";
		jsonObject.put("flag", false);
		Record<String, Object> attachRecord = null;
		Record<String, Object> attachTypeRecord = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_TYPE_INFO").get(attachid);
		if (attachTypeRecord == null) {
			attachRecord = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_INFO").get(attachid);
			if (attachRecord == null) {
				logger.error(LogUtils.format("没有查询到对应的附件"));
				jsonObject.put("message", "没有查询到对应的附件");
			} else {
				attachTypeRecord = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_TYPE_INFO")
						.get(attachRecord.getString("ATTACH_TYPE_ID"));
			}
		}
		jsonObject.put("result", attachTypeRecord);
		return jsonObject.toString();
	}

	/**
	 * Returns the raw info row for the attachid parameter, or null when none matches; a missing
	 * parameter becomes "".
	 */
	@Path(value = "/getfileinfo", desc = "获取附件信息")
	@HttpMethod("POST")
	public Record<String, Object> getFileInfo(AeolusData data) throws Exception {
		String attachid = data.getParam("attachid", "") + "";
		return activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_INFO").get(attachid);
	}

	@Path(value = "/getfilebyref", desc = "根据组ID获取附件信息")
	@HttpMethod("POST")
	public String getFileByRef(AeolusData data) throws Exception {
		// Returns {"result": [...]} as a string, listing the rows that Attach.getFileByRef yields
		// for the refid parameter. The response is reset and set to UTF-8 before the framework
		// writes the returned text.
		HttpServletResponse response = data.getHttpServletResponse();
		response.reset();
		response.setCharacterEncoding("UTF-8");
		data.getHttpServletResponse().getWriter();
		JSONObject jsonObject = new JSONObject();
		Record<String, Object> param = new RecordImpl();
		String refid = data.getParam("refid", "") + "";
		param.put("REFID", refid);
		List<Record<String, Object>> list = activeRecordDAO.statement(DataBaseID.getAuthorizeDataBaseID()).selectList("Attach.getFileByRef", param);
		jsonObject.put("result", list);
		return jsonObject.toString();
	}

	/**
	 * jquery方式上传附件
	 * 
	 * @param data
	 *            请求数据
	 * @return
	 */
	@Path(value = "/upfile", desc = "文件上传")
	@HttpMethod("POST")
	public Record<String, Object> upfile(AeolusData data) throws FacadeException {
		// jQuery upload endpoint. attachid may name a type (file goes to the top level) or a
		// folder (file becomes its child). Without refid, a fresh 32-character dashless UUID
		// starts a new group. With updatefileid, the old info row and reference row for that ID
		// are removed, and the new upload is stored under the same ID.
		logger.debug(LogUtils.format("文件上传", data));
		HttpServletRequest request = data.getHttpServletRequest();
		data.getHttpServletResponse().setContentType("text/html; charset=UTF-8");
		Record<String, Object> jsonObject = new RecordImpl();
		jsonObject.put("flag", false);
		String attachid = request.getParameter("attachid");
		String refid = request.getParameter("refid");
		String updateFileId = request.getParameter("updatefileid");
		// 空间客户端调用时的标识
		String eString = request.getParameter("eString");
		// 客户端上传时使用的文件名
		String officeFileName = request.getParameter("officeFileName");
		// A UUID such as "123e4567-e89b-12d3-a456-426614174000" with its dashes removed becomes 32
		// hex characters. That is the length toFileUp checks before it trusts a refid.
		String auuid = UUID.randomUUID().toString().replaceAll("-", "");
		if (StringUtils.isEmpty(refid)) {
			refid = UUID.randomUUID().toString().replaceAll("-", "");
		}
		if (StringUtils.isNotEmpty(updateFileId)) {
			auuid = updateFileId;
			activeRecordDAO.auto().table("T_ATTACH_FILE_INFO").remove(updateFileId);
			activeRecordDAO.auto().table("T_ATTACH_FILE_REFERENCE").remove(updateFileId);
		}

		// Java passes auuid by value, so when a request carries several files the "attachid"
		// returned below is the ID of the first file; addAttach assigns later files new IDs
		// locally.
		Map<String, Object> map = addAttach(request, attachid, auuid, refid, eString, officeFileName);
		jsonObject.put("flag", map.get("flag"));
		jsonObject.put("message", map.get("message"));
		jsonObject.put("attachid", auuid);
		jsonObject.put("refid", refid);
		jsonObject.put("attachname", map.get("attachname"));
		jsonObject.put("attachsize", map.get("attachsize"));
		return jsonObject;
	}

	/**
	 * Convenience overload for callers without a client-supplied file name; it passes null for
	 * officeFileName.
	 */
	public Map<String, Object> addAttach(HttpServletRequest request, String attachid, String auuid, String refid, String eString) throws FacadeException {
		return addAttach(request, attachid, auuid, refid, eString, null);
	}

	/**
	 * 添加附件
	 * 
	 * @param request
	 * @param attachid
	 * @param auuid
	 * @param refid
	 * @param eString
	 * @return
	 * @throws FacadeException
	 */
	public Map<String, Object> addAttach(HttpServletRequest request, String attachid, String auuid, String refid, String eString, String officeFileName) throws FacadeException {
		// Performs the upload and reports through the returned map instead of throwing. "flag"
		// turns true after the first file's info and reference rows are saved. A FacadeException
		// puts its error description in "message", and any other exception puts a generic message.
		// Files saved before a later failure stay saved, and flag stays true for them.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("message", "上传成功!");
		map.put("flag", false);
		try {
			Record<String, Object> attachRecord = null;
			// attachid is tried as a type ID first; if no type matches, it is treated as a parent
			// file row whose type is then loaded. If neither matches, attachTypeRecord stays null,
			// the V_SAVEPATH read below throws, and the generic handler replaces the message.
			Record<String, Object> attachTypeRecord = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_TYPE_INFO").get(attachid);
			if (attachTypeRecord == null) {
				attachRecord = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_INFO").get(attachid);
				if (attachRecord == null) {
					logger.error(LogUtils.format("没有查询到对应的附件"));
					map.put("message", "没有查询到对应的附件");
				} else {
					attachTypeRecord = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_TYPE_INFO")
							.get(attachRecord.getString("ATTACH_TYPE_ID"));
				}
			}
			// 生成子目录目录
			String subSourcePath = AttachUtlis.getAttachmentSavePath(0);
			// 获取存储根路径
			String rootPath = attachTypeRecord.getString("V_SAVEPATH");

			if (StringUtils.isEmpty(subSourcePath)) {
				new File(rootPath);
			}
			// 转换成一个文件
			File dirFile = new File(rootPath, subSourcePath);
			// 判断子目录是否存在,不存在则创建
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			// The upload parser is configured by AeolusUplaodListener from the servlet context;
			// the header encoding is then forced to UTF-8 so non-ASCII file names parse correctly.
			ServletContext context = request.getSession().getServletContext();
			// 创建文件上传对象
			ServletFileUpload upload = AeolusUplaodListener.createServletFileUpload(context);
			upload.setHeaderEncoding("UTF-8");
			// 解析请求数据
			List<FileItem> items = upload.parseRequest(request);
			Iterator<FileItem> itr = items.iterator();
			// 判断上传文件的个数是否达到最大值
			if (!"-1".equals(attachTypeRecord.getString("N_MAXCOUNT")) && items.size() > Integer.parseInt(attachTypeRecord.getString("N_MAXCOUNT"))) {
				logger.error(LogUtils.format("上传文件失败,文件数量超过设定数量!"));
				throw new FacadeException("upfile-01");
			}
			// One record is reused for every file item; ATTACH_ID and the other columns are
			// overwritten on each pass before each save.
			Record<String, Object> record = new RecordImpl();
			while (itr.hasNext()) {
				FileItem item = itr.next();
				String fileName = item.getName();
				if (!item.isFormField()) {
					// 转换文件名称
					fileName = FilenameUtils.getName(fileName);
					// Clients that send eString may override the uploaded name with
					// officeFileName; the result is then URL-decoded, so "a%20b.doc" is stored as
					// "a b.doc".
					if (StringUtils.isNotEmpty(eString)) {// 如果从空间调用,标识不为空,为了识别空间的客户端
						// 使用客户端上传,重命名文件名
						if (StringUtils.isNotBlank(officeFileName)) {
							fileName = officeFileName;
						}
						fileName = URLDecoder.decode(fileName, "utf-8");
					}
					// When attachid matched a type directly the file sits at the top level; when
					// it matched a file row the file becomes that row's child and inherits its
					// type.
					if (attachRecord == null) {
						record.setColumn("ATTACH_TYPE_ID", attachTypeRecord.getString("ATTACH_TYPE_ID"));
					} else {
						// 附件ID
						record.setColumn("V_PARENT_ID", attachid);
						// 获取父附件对应的附件类型
						record.setColumn("ATTACH_TYPE_ID", attachRecord.getString("ATTACH_TYPE_ID"));
					}
					record.setColumn("ATTACH_ID", auuid);
					map.put("attachname", fileName);

					// 获取文件后缀名称
					String fileExt = item.getName().substring(item.getName().lastIndexOf(".") + 1).toLowerCase();
					// 判断文件类型是否符合设定类型
					if (!"*".equals(attachTypeRecord.getString("V_FILETYPE_EXTS"))) {
						// The extension is taken from the raw item name, not the overridden name,
						// and lower-cased: "Photo.JPG" gives "jpg". It is matched as a substring
						// of V_FILETYPE_EXTS, so with "jpg,png" an upload of "jpg" passes and
						// "gif" fails with upfile-02; "*" accepts any extension.
						if (!StringUtils.contains(attachTypeRecord.getString("V_FILETYPE_EXTS"), fileExt)) {
							logger.error(LogUtils.format("上传文件失败,文件类型不符合设定类型!"));
							throw new FacadeException("upfile-02");
						}
					}

					// 根据附件ID及附件自定义扩展对象名称设置上传文件新名称,规则为：${ATTACH_ID}.扩展对象名称
					File uploadedFile = new File(dirFile, record.getString("ATTACH_ID") + "." + fileExt);
					// 上传文件并输出指定结果
					AttachUtlis.write(item.getInputStream(), uploadedFile);
					// The size is measured from the written file, not from the request. Exceeding
					// N_MAXSIZE deletes that file before upfile-05 is thrown, so no oversized file
					// is left on disk.
					long nsize = AttachUtlis.getFileSize(uploadedFile);
					// 设置附件文件大小
					map.put("attachsize", nsize);
					record.setColumn("N_SIZE", nsize);
					// 设置其他属性
					record.setColumn("V_NAME", fileName);
					record.setColumn("V_EXTENSION", fileExt);
					Date now = new Date();
					record.setColumn("D_CREATE_TIME", now);
					record.setColumn("D_UPDATE_TIME", now);
					// 如果文件的大小超过了最大设定,则删除文件并报错
					if (nsize > attachTypeRecord.getInteger("N_MAXSIZE")) {
						logger.error(LogUtils.format("上传附件失败,附件大小超过最大限制!"));
						FileUtils.deleteQuietly(uploadedFile);
						throw new FacadeException("upfile-05");
					}
					// 设置是否为图像文件,如果否则不做验证
					record.setColumn("N_IS_IMAGE", 0);
					// Image dimensions are stored only for files AttachUtlis recognises as images,
					// and only those are checked against the type's image rules, which may throw.
					if (AttachUtlis.isImage(uploadedFile)) {
						record.setColumn("N_IS_IMAGE", 1);
						int wh[] = AttachUtlis.getImageWidthAndHeight(uploadedFile);
						record.setColumn("N_IMAGE_WIDTH", wh[0]);
						record.setColumn("N_IMAGE_HEIGHT", wh[1]);
						// 校验图像是否符合要求
						AttachUtlis.validateImage(attachTypeRecord, record);
					}
					// 计算文件相对路径
					record.setColumn("V_REAL_PATH", AttachUtlis.getAttachmentRealPath(subSourcePath, record));
					// 是否是文件夹(0不是，1是)
					record.setColumn("N_IS_DIR", 0);
					// 计算文件的MD5值码
					record.setColumn("V_MD5", DigestUtils.md5Hex(item.getInputStream()));
					// 设置当前用户为上传用户
					record.setColumn("V_USER_ID", ApacheShiroUtils.getCurrentUserID());
					// 是否有缩略图
					record.setColumn("N_IS_THUMBNAIL", 0);
					// 保存附件信息及其数据
					activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_INFO").save(record);

					// Each saved file gets its own link row into group refid, so every file in one
					// request joins the same group.
					Record<String, Object> refRecord = new RecordImpl();
					refRecord.setColumn("REFERENCE_ID", refid);
					refRecord.setColumn("ATTACH_ID", auuid);
					refRecord.setColumn("USER_ID", ApacheShiroUtils.getCurrentUserID());
					refRecord.setColumn("N_COVER", 0);
					RecordValidator.validateRecord("T_ATTACH_FILE_REFERENCE", refRecord);
					activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_REFERENCE").save(refRecord);
					map.put("flag", true);
					// the next file of the same request gets its own attachment ID, as in UploadifySerlet
					auuid = UUID.randomUUID().toString().replaceAll("-", "");
				}
			}
		} catch (FacadeException e) {
			// Only FacadeException carries a descriptive code such as upfile-02; it is logged and
			// surfaced as the message instead of propagating to the caller.
			logger.error(LogUtils.format(e.getErrorDesc()), e);
			map.put("message", e.getErrorDesc());
		} catch (Exception e) {
			logger.error("上传异常！", e);
			map.put("message", "上传异常！");
		}
		return map;
	}

	@Path(value = "/tofileup", desc = "跳转到文件上传页面")
	@HttpMethod("GET")
	public ModelAndView toFileUp(AeolusData data) throws FacadeException {
		// Renders the upload page after checking, in order, that the current user exists and is
		// unlocked, the type exists, and attachid is an existing folder. Each failed check
		// overwrites message, so only the last failure is shown: a missing type plus a missing
		// folder shows the folder message. Any failure renders the error page instead.
		logger.debug(LogUtils.format("跳转到文件上传页面!", data));

		String typeid = data.getParam("typeid", "") + "";
		String attachid = data.getParam("attachid", "") + "";
		String userid = ApacheShiroUtils.getCurrentUserID();
		String refid = data.getParam("refid", "") + "";
		String message = "";
		// 附件引用列表
		List<Record<String, Object>> refList = null;
		ModelMap map = new ModelMap();
		// 验证用户是否存在
		Record<String, Object> param = new RecordImpl();
		param.setColumn("userid", userid);
		Record<String, Object> userRecord = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_USER_BASE").setCondition("AND", "IS_LOCK=0")
				.setCondition("AND", "USER_ID=#{userid}").get(param);
		if (userRecord == null) {
			message = "提示：用户不存在";
		}
		// 验证附件类型是否存在
		Record<String, Object> attachTypeRecord = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_TYPE_INFO").get(typeid);
		if (attachTypeRecord == null) {
			message = "提示：附件类型不存在";
		}
		param = new RecordImpl();
		param.setColumn("attachid", attachid);
		// 验证附件目录是否存在
		Record<String, Object> attachRecord = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_INFO").setCondition("AND", "N_IS_DIR=1")
				.setCondition("AND", "ATTACH_ID=#{attachid}").get(param);
		if (attachRecord == null) {
			message = "提示：附件不存在";
		}
		// A refid is used only when it is exactly 32 characters, the shape produced by the
		// dashless UUIDs in this class. Its members are loaded with their names, and the stored
		// REFERENCE_ID of the first row is echoed back, or refid itself when the group is empty.
		if (StringUtils.isNotEmpty(refid) && refid.length() == 32) {
			// 分组编号存在的情况下记载分组中的附件信息
			String sql = "SELECT A.*,B.V_NAME FROM T_ATTACH_FILE_REFERENCE A LEFT JOIN T_ATTACH_FILE_INFO B ON A.ATTACH_ID=B.ATTACH_ID WHERE A.REFERENCE_ID=#{refid}";
			refList = activeRecordDAO.sql(DataBaseID.getAuthorizeDataBaseID(), sql).setParam("refid", refid).list();
			map.put("refList", refList);
			if (refList.size() < 1) {
				map.put("refid", refid);
			} else {
				map.put("refid", refList.get(0).get("REFERENCE_ID"));
			}
		} else {
			map.put("refid", null);
			map.put("refList", null);
		}
		map.put("typeid", typeid);
		map.put("attachid", attachid);
		map.put("attachTypeRecord", attachTypeRecord);
		if (StringUtils.isNotEmpty(message)) {
			map.put("message", message);
			return new ModelAndView("/default/error.html", map);
		} else {
			return new ModelAndView("/default/attach/attach/attach.facade.fileup.html", map);
		}
	}

	@Path(value = "/tofilelist", desc = "跳转到文件列表页面")
	@HttpMethod("GET")
	public ModelAndView tofilelist(AeolusData data) throws FacadeException {
		// Renders the list page after the same user and type checks as toFileUp. The folder check
		// runs only when attachid is non-empty, so an empty attachid lists from the top level of
		// the type.
		logger.debug(LogUtils.format("跳转到文件列表页面!", data));
		String typeid = data.getParam("typeid", "") + "";
		String attachid = data.getParam("attachid", "") + "";
		String userid = ApacheShiroUtils.getCurrentUserID();
		String message = "";
		ModelMap map = new ModelMap();
		Record<String, Object> param = new RecordImpl();
		param.setColumn("userid", userid);
		// 验证用户是否存在
		Record<String, Object> userRecord = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_SYS_USER_BASE").setCondition("AND", "IS_LOCK=0")
				.setCondition("AND", "USER_ID=#{userid}").get(param);
		if (userRecord == null) {
			message = "提示：用户不存在";
		}

		Record<String, Object> attachTypeRecord = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_TYPE_INFO").get(typeid);
		if (attachTypeRecord == null) {
			message = "提示：附件类型不存在";
		}
		if (StringUtils.isNotEmpty(attachid)) {
			param = new RecordImpl();
			param.setColumn("attachid", attachid);
			// 验证附件目录是否存在
			Record<String, Object> attachRecord = activeRecordDAO.auto(DataBaseID.getAuthorizeDataBaseID()).table("T_ATTACH_FILE_INFO").setCondition("AND", "N_IS_DIR=1")
					.setCondition("AND", "ATTACH_ID=#{attachid}").get(param);
			if (attachRecord == null) {
				message = "提示：附件不存在";
			}
		}
		if (StringUtils.isNotEmpty(message)) {
			map.put("message", message);
			return new ModelAndView("/default/error.html", map);
		} else {
			map.put("attachTypeId", typeid);
			map.put("attachId", attachid);
			return new ModelAndView("/default/attach/attach/attach.facade.list.html", map);
		}
	}

	/**
	 * 获取附件类型信息对象,以Json字符串输出
	 * 
	 * @param typeID
	 *            附件类型ID
	 * @throws FacadeException
	 */
	@Path(value = "get/{typeID}", desc = "获取附件类型信息对象")
	@Service
	public void getAttachmentType(AeolusData data, @PathParam("typeID") String typeID) throws FacadeException, IOException {
		// Writes {"result": typeRow} as text/html, with null when typeID matches no row. It looks
		// up through the default auto() rather than the authorize database ID, then flushes and
		// closes the writer itself.
		logger.debug(LogUtils.format("获取附件类型信息对象!"));

		data.getHttpServletResponse().setContentType("text/html; charset=UTF-8");
		PrintWriter out = data.getHttpServletResponse().getWriter();

		JSONObject jsonObject = new JSONObject();
		Record<String, Object> type = activeRecordDAO.auto().table("T_ATTACH_TYPE_INFO").get(typeID);
		jsonObject.put("result", type);
		out.print(jsonObject);
		out.flush();
		out.close();
	}

	/**
	 * KindEditor 4.x版本上传附件到指定附件类型下
	 * 
	 * @param typeID
	 *            附件类型ID
	 * @throws Exception
	 */
	@Path(value = "up1/{typeID}", desc = "KindEditor 4.x版本上传附件!")
	@Service
	public void uploadAttachment1(AeolusData data, @PathParam("typeID") String typeID) throws Exception {
		// KindEditor upload into a type: typeID is passed to addAttach as its attachid, so it
		// resolves as a type and the file is stored at the top level. The editor receives a
		// success result built from downloadRelativePath and the first file's ID, or a failure
		// result carrying addAttach's message.
		logger.debug(LogUtils.format("KindEditor 4.x版本上传附件!"));

		data.getHttpServletResponse().setContentType("text/html; charset=UTF-8");
		PrintWriter out = data.getHttpServletResponse().getWriter();
		HttpServletRequest request = data.getHttpServletRequest();
		String refid = request.getParameter("refid");
		if (StringUtils.isEmpty(refid)) {
			refid = UUID.randomUUID().toString().replaceAll("-", "");
		}
		String auuid = UUID.randomUUID().toString().replaceAll("-", "");
		Map<String, Object> map = addAttach(request, typeID, auuid, refid, null);
		KindEditorResultVO result = Boolean.TRUE.equals(map.get("flag")) ? KindEditorResultVO.createUploadSuccessResult(request, downloadRelativePath, auuid)
				: KindEditorResultVO.createUploadFailResult((String) map.get("message"));
		String text = JSON.toJSONString(result);
		out.print(text);
		out.flush();
		out.close();
	}

	/**
	 * KindEditor 4.x版本上传附件到请求参数pid指定的附件下
	 * 
	 * @param typeID
	 *            附件类型ID
	 * @throws Exception
	 */
	@Path(value = "up2/{typeID}", desc = "KindEditor 4.x版本上传附件!")
	@Service
	public void uploadAttachment2(AeolusData data, @PathParam("typeID") String typeID) throws Exception {
		// KindEditor upload under the folder named by the pid request parameter, which addAttach
		// receives as its attachid. The JSON content type set later replaces the text/html one set
		// first. The result is built the same way as in uploadAttachment1.
		logger.debug(LogUtils.format("KindEditor 4.x版本上传附件!"));

		data.getHttpServletResponse().setContentType("text/html; charset=UTF-8");
		PrintWriter out = data.getHttpServletResponse().getWriter();
		String parentID = data.getHttpServletRequest().getParameter("pid");
		HttpServletRequest request = data.getHttpServletRequest();
		data.getHttpServletResponse().setContentType("application/json; charset=UTF-8");// 设置返回的格式
		String refid = request.getParameter("refid");
		if (StringUtils.isEmpty(refid)) {
			refid = UUID.randomUUID().toString().replaceAll("-", "");
		}
		String auuid = UUID.randomUUID().toString().replaceAll("-", "");

		Map<String, Object> map = addAttach(request, parentID, auuid, refid, null);
		KindEditorResultVO result = Boolean.TRUE.equals(map.get("flag")) ? KindEditorResultVO.createUploadSuccessResult(data.getHttpServletRequest(), downloadRelativePath, auuid)
				: KindEditorResultVO.createUploadFailResult((String) map.get("message"));
		String text = JSON.toJSONString(result);
		out.print(text);
		out.flush();
		out.close();
	}

	@Path(value = "/list/{typeID}", desc = "KindEditor 获取附件信息列表!")
	@Service
	public void loadAttachments(AeolusData data, @PathParam("typeID") String typeID) throws FacadeException, ParseException, IOException {
		// KindEditor file manager listing. The request parameter "path" is the parent ID (empty
		// means top level), "order" picks the sort and "dir" picks the file category. The parent's
		// base info and the matching attachments are wrapped in a manager result and printed
		// through its string form.
		logger.debug(LogUtils.format("KindEditor 获取附件信息列表!"));

		data.getHttpServletResponse().setContentType("application/json; charset=UTF-8");
		PrintWriter out = data.getHttpServletResponse().getWriter();
		// 请求参数
		String parentID = data.getParam("path", "") + "";
		String orderKey = data.getParam("order", "") + "";
		String fileType = data.getParam("dir", "") + "";

		if (StringUtils.isEmpty(parentID)) {
			parentID = null;
		}
		// 排序规则 0-名称，1-大小，2-类型
		int order = 0;
		// Sort codes: "type" gives 2, "size" gives 1, anything else gives 0 (name). Matching is
		// case-insensitive, so "SIZE" also gives 1.
		if (StringUtils.isNotEmpty(orderKey)) {
			if (StringUtils.equals("type", orderKey.toLowerCase())) {
				order = 2;
			} else if (StringUtils.equals("size", orderKey.toLowerCase())) {
				order = 1;
			} else {
				order = 0;
			}
		}
		// 文件类型 0-图片，1-Flash,2-Media,3-其他
		int type = 0;
		// Category codes: "image" gives 0, "flash" gives 1, "media" gives 2 and any other
		// non-empty value gives 3. An absent dir stays 0, so "dir=Media" gives 2 while an empty
		// dir lists images.
		if (StringUtils.isNotEmpty(fileType)) {
			if (StringUtils.equals("image", fileType.toLowerCase())) {
				type = 0;
			} else if (StringUtils.equals("flash", fileType.toLowerCase())) {
				type = 1;
			} else if (StringUtils.equals("media", fileType.toLowerCase())) {
				type = 2;
			} else {
				type = 3;
			}
		}
		// Without a parent an empty record is passed on, so the manager result is always given a
		// non-null base record for the top level.
		Record<String, Object> attachRecord = new RecordImpl();
		if (StringUtils.isNotEmpty(parentID)) {
			attachRecord = getAttachmentBaseInfo(parentID);
		}
		List<Record<String, Object>> attachments = loadAttachments(typeID, parentID, order, type);

		KindEditorResultVO result = KindEditorResultVO.createMgrResult(data, downloadRelativePath, attachRecord, attachments);
		out.print(result);
		out.flush();
		out.close();
	}

	/**
	 * 获取指定附件ID对应的附件信息
	 * 
	 * @param attachmentID
	 *            附件ID
	 * @return 返回指定附件ID对应的附件信息,不存在则返回null
	 * @throws FacadeException
	 */
	public Record<String, Object> getAttachmentBaseInfo(String attachmentID) throws FacadeException {
		// Looks up one attachment through the mapped statement Attach.getAttachment using the
		// default statement() source; it returns null when nothing matches.
		logger.debug(LogUtils.format("获取指定附件ID对应的附件信息!", attachmentID));

		Record<String, Object> param = new RecordImpl();
		param.put("ATTACHID", attachmentID);
		return activeRecordDAO.statement().selectOne("Attach.getAttachment", param);
	}

	/**
	 * 获取附件信息对象
	 * 
	 * @param typeID
	 *            附件类型ID
	 * @param parentID
	 *            父附件ID
	 * @param order
	 *            排序规则 0-名称，1-大小，2-类型
	 * @param type
	 *            文件类型 0-图片，1-Flash,2-Media,3-其他
	 * @return
	 * @throws FacadeException
	 */
	public List<Record<String, Object>> loadAttachments(String typeID, String parentID, int order, int type) throws FacadeException {
		// Guards the listing: an empty typeID throws FP-S-KF-0001 and an unknown type throws
		// FP-S-KF-0002. Otherwise it delegates with the current user's ID, so the listing is
		// scoped by whatever the statement does with USERID.
		logger.debug(LogUtils.format("KindEditor获取符合条件的附件信息对象!", typeID, parentID, order, type));

		if (StringUtils.isEmpty(typeID)) {
			logger.error(LogUtils.format("KindEditor获取符合条件的附件信息对象失败,附件类型ID不允许为空!"));
			throw new FacadeException("FP-S-KF-0001");
		} else {
			// 验证附件类型信息是否存在
			if (activeRecordDAO.auto().table("T_ATTACH_TYPE_INFO").get(typeID) == null) {
				logger.error(LogUtils.format("KindEditor获取符合条件的附件信息对象失败,无效的附件类型!"));
				throw new FacadeException("FP-S-KF-0002");
			}
		}
		return loadAttachments(typeID, parentID, ApacheShiroUtils.getCurrentUserID(), order, type);
	}

	/**
	 * 获取附件信息对象
	 * 
	 * @param typeID
	 *            附件类型ID
	 * @param parentID
	 *            父附件ID
	 * @param userID
	 *            用户ID
	 * @param order
	 *            排序规则 0-名称，1-大小，2-类型
	 * @param type
	 *            文件类型 0-图片，1-Flash,2-Media,3-其他
	 * @return
	 * @throws DAOException
	 */
	public List<Record<String, Object>> loadAttachments(String typeID, String parentID, String userID, int order, int type) throws DAOException {

		// Packs the five filters into one record for Attach.loadKindEditorAttachments. ORDER and
		// TYPE are the integer codes documented above, and PARENTID may be null to mean the top
		// level; any database failure surfaces as DAOException.
		Record<String, Object> params = new RecordImpl();
		params.put("TYPEID", typeID);
		params.put("PARENTID", parentID);
		params.put("USERID", userID);
		params.put("ORDER", order);
		params.put("TYPE", type);
		return activeRecordDAO.statement().selectList("Attach.loadKindEditorAttachments", params);
	}
}
