/*
 * Builds a multi-value parameter map from a request without writing anything to disk. parse first
 * gathers URL and form parameters through parseUrlParams, then returns just those when the content
 * type is not multipart/form-data. For multipart requests commons-fileupload parses the body.
 * Plain fields are added as strings, and file fields are added as the FileItem objects themselves,
 * leaving reading or storing to callers. Upload failures, including size limits, become
 * ValidateException with code AU-0005 or AU-0004.
 */
package com.evvino.aeolus.upload.handler;

import com.evvino.aeolus.MediaType;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.ValidateException;
import com.evvino.aeolus.upload.listener.AeolusUplaodListener;
import com.evvino.aeolus.util.LinkedMultiValueMap;
import com.evvino.aeolus.util.LogFormatUtils;
import com.evvino.aeolus.util.MultiValueMap;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultipartFormDataParser {

	private static Logger logger = LoggerFactory.getLogger(MultipartFormDataParser.class);

	/**
	 * Names of the form prefix.column, meaning exactly two non-empty parts after splitting on '.',
	 * build one Record per prefix holding non-empty values only. Other names are put with all
	 * their values, overwriting earlier entries. Digits are then removed from prefixes, so
	 * "row1.id" and "row2.id" both land under "row" in HashMap order.
	 */
	protected static void parseUrlParams(HttpServletRequest request, MultiValueMap<String, Object> params) {
		logger.debug(LogFormatUtils.formatFrameMessage("开始Url中的参数!"));
		Enumeration<?> enumeration = request.getParameterNames();
		String[] vs = null, keys = null;
		String name, tn = null, pn = null, v = null;
		Record<String, Object> record = null; 
		Map<String, Record<String, Object>> records = new HashMap<String, Record<String,Object>>();
		while(enumeration.hasMoreElements()) {
			name = (String)enumeration.nextElement();
			keys = StringUtils.split(name, '.');
			if (keys != null && keys.length == 2) {
				tn = keys[0];
				pn = keys[1];
				Record<String, Object> o = records.get(tn);
				if (o == null) {
					o = new RecordImpl();
					records.put(tn, o);
				}
				v = request.getParameter(name);
				if (StringUtils.isNotEmpty(v)) {
					o.setColumn(pn, v);
				}
				
			} else {
				vs = request.getParameterValues(name);
				if (vs != null && vs.length > 0) {
					List<Object> vsl = new LinkedList<Object>();
					for (int i = 0; i < vs.length; i++) {
						vsl.add(vs[i]);
					}
					params.put(name, vsl);
				}
			}
		}
		if (!records.isEmpty()) {
			for (Map.Entry<String, Record<String, Object>> entry : records.entrySet()) {
				params.add(entry.getKey().replaceAll("\\d", ""), entry.getValue());
			}
		}
		logger.debug(LogFormatUtils.formatFrameMessage("Url参数解析完成!", params));
	}

	public static MultiValueMap<String, Object> parse(AeolusData data) throws ValidateException {
		logger.debug(LogFormatUtils.formatFrameMessage("开始解析请求参数!"));
		MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
		HttpServletRequest request = data.getHttpServletRequest();

		//解析URL中的参数
		parseUrlParams(request, params);
		
		MediaType contentType = data.getRequestContentType();
		// A non-multipart request still returns its URL parameters, with a warning, instead of
		// reaching parseRequest.
		if (!MediaType.MULTIPART_FORM_DATA_TYPE.isCompatible(contentType)) {
			logger.warn(LogFormatUtils.formatFrameMessage("请求的ContentType为["+contentType.toString()+"],不是["+MediaType.MULTIPART_FORM_DATA_TYPE.toString()+"]类型!"));
			return params;
		}

		// getSession() creates a session when none exists; here it is used only to reach the
		// servlet context.
		ServletContext context = request.getSession().getServletContext();
		ServletFileUpload upload = AeolusUplaodListener.createServletFileUpload(context);
		try {
			// The two size-limit catches must precede their supertype FileUploadException, or the
			// code would not compile.
			List<FileItem> items = upload.parseRequest(request);
			Iterator<FileItem> iter = items.iterator();
			while(iter.hasNext()) {
				FileItem item = iter.next();
				if (item.isFormField()) {
					// 处理普通表单项
					String name = item.getFieldName();
					String value = item.getString();
					params.add(name, value);
				} else {
					// 处理附件表单项
					String name = item.getFieldName();
					// The FileItem is stored unsaved, and unlike plain fields no separate entry
					// records its client file name.
					params.add(name, item);
				}
			}
		} catch(FileUploadBase.FileSizeLimitExceededException e) {
			logger.error(LogFormatUtils.formatFrameMessage("附件上传失败,["+e.getFileName()+"]文件超过了最大允许的值["+e.getPermittedSize()+"]B!"), e);
			throw new ValidateException("AU-0005", "附件上传失败,["+e.getFileName()+"]文件超过了最大允许的值["+e.getPermittedSize()+"]B!", e);
		} catch(FileUploadBase.SizeLimitExceededException e) {
			logger.error(LogFormatUtils.formatFrameMessage("附件上传失败,上传的文件总大小超过了最大允许的值["+e.getPermittedSize()+"]B!"), e);
			throw new ValidateException("AU-0005", "附件上传失败,上传的文件总大小超过了最大允许的值["+e.getPermittedSize()+"]B!", e);
		} catch (FileUploadException e) {
			logger.error(LogFormatUtils.formatFrameMessage("附件上传失败!"), e);
			throw new ValidateException("AU-0004", "附件上传失败!" , e);
		}

		logger.debug(LogFormatUtils.formatFrameMessage("请求参数解析完成!"));
		return params;
	}

}
