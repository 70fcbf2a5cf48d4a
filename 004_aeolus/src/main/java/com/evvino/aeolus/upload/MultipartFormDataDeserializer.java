/*
 * Turns a multipart/form-data request into a multi-value parameter map and saves each uploaded
 * file to disk along the way. deserialize first copies the request's URL and form parameters
 * through parseUrlParams. It then resolves and checks the save directory, and only after that lets
 * commons-fileupload read the body. Plain fields are stored as strings. Each file field is stored
 * as the saved File under its field name, with the client file name under the field name plus
 * FILE_NAME_SUFFIX.
 */
package com.evvino.aeolus.upload;

import com.evvino.aeolus.MediaType;
import com.evvino.aeolus.converter.Deserializer;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.upload.listener.AeolusUplaodListener;
import com.evvino.aeolus.util.LinkedMultiValueMap;
import com.evvino.aeolus.util.LogFormatUtils;
import com.evvino.aeolus.util.MultiValueMap;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class MultipartFormDataDeserializer implements Deserializer {

	private static Logger logger = LoggerFactory.getLogger(MultipartFormDataDeserializer.class);

	/**
	 * Appended to a file field's name to hold the client file name: field "doc" uploading "a.txt"
	 * yields "doc_$_NAME" → "a.txt" beside "doc" → the saved File.
	 */
	public static final String FILE_NAME_SUFFIX = "_$_NAME";

	@Override
	public MultiValueMap<String, Object> deserialize(AeolusData data) throws AeolusException {
		logger.debug(LogFormatUtils.formatFrameMessage("开始解析请求参数!"));
		MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
		HttpServletRequest request = data.getHttpServletRequest();

		//解析URL中的参数
		parseUrlParams(request, params);

		ServletContext context = request.getSession().getServletContext();
		ServletFileUpload upload = AeolusUplaodListener.createServletFileUpload(context);
		// The size-limit catches must stay ahead of the general FileUploadException catch because
		// both are its subtypes, and Java rejects a subtype catch placed after its supertype.
		try {
			// The directory is resolved and validated before parseRequest, so a missing or invalid
			// path fails before the request body is read.
			File savePath = AeolusUplaodListener.getSavePath(data);
			validate(savePath);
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
					String fileName = item.getName();
					// An item with an empty client file name gets no name entry, and saveFile
					// returns null for it, so the field is still added with a null value.
					if (StringUtils.isNotEmpty(fileName)) {
						params.add(name + FILE_NAME_SUFFIX, fileName);
					}
					params.add(name, saveFile(item, savePath));
				}
			}
		} catch(FileUploadBase.FileSizeLimitExceededException e) {
			logger.error(LogFormatUtils.formatFrameMessage("附件上传失败,["+e.getFileName()+"]文件超过了最大允许的值["+e.getPermittedSize()+"]B!"), e);
			throw new AeolusException("AU-0005", "附件上传失败,["+e.getFileName()+"]文件超过了最大允许的值["+e.getPermittedSize()+"]B!", e);
		} catch(FileUploadBase.SizeLimitExceededException e) {
			logger.error(LogFormatUtils.formatFrameMessage("附件上传失败,上传的文件总大小超过了最大允许的值["+e.getPermittedSize()+"]B!"), e);
			throw new AeolusException("AU-0005", "附件上传失败,上传的文件总大小超过了最大允许的值["+e.getPermittedSize()+"]B!", e);
		} catch (FileUploadException e) {
			logger.error(LogFormatUtils.formatFrameMessage("附件上传失败!"), e);
			throw new AeolusException("AU-0004", "附件上传失败!" , e);
		}

		logger.debug(LogFormatUtils.formatFrameMessage("请求参数解析完成!"));
		return params;
	}

	/**
	 * A name that splits on '.' into exactly two non-empty parts, like "user1.name", becomes a
	 * column of a Record keyed by its prefix, and only non-empty values are set. Every other name
	 * is put with all its values as a list, replacing any earlier entry. Digits are then stripped
	 * from each prefix, so "user1.name" and "user2.name" give two Records both added under "user",
	 * in HashMap iteration order rather than request order.
	 */
	protected void parseUrlParams(HttpServletRequest request, MultiValueMap<String, Object> params) {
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

	/**
	 * Passes only when the path exists and is not a regular file; null gives AU-0001, while a
	 * missing path or a plain file gives AU-0002.
	 */
	private static void validate(File savePath) throws AeolusException {
		if (null == savePath) {
			throw new AeolusException("AU-0001", "无法获取到文件保存路径!");
		}
		if (savePath.exists() && !savePath.isFile()) {
			return;
		}
		throw new AeolusException("AU-0002", "无效的保存路径!");
	}

	/**
	 * Writes the item under a fresh random name in savePath and keeps only the original extension,
	 * so the client name never decides the stored name. Returns null when the item has no file
	 * name, and any write failure becomes AU-0003.
	 */
	private static File saveFile(FileItem item, File savePath) throws AeolusException {
		String fileName = item.getName();
		if (StringUtils.isEmpty(fileName)) {
			return null;
		}
		String ext = FilenameUtils.getExtension(fileName);
		File file = new File(savePath, getNewName(ext));
		try {
			item.write(file);
		} catch (Exception e) {
			throw new AeolusException("AU-0003", "保存文件失败!");
		}
		return file;
	}

	/** 获取一个新文件名，为去掉横线的uuid，有扩展名时附加扩展名 */
	private static String getNewName(String ext) {
		// Dropping the hyphens leaves 32 hex characters; for "a.tar.gz" FilenameUtils gives ext
		// "gz", so the stored name ends in ".gz".
		String uuid = UUID.randomUUID().toString().replaceAll("-", "");
		if (StringUtils.isEmpty(ext)) {
			return uuid;
		}
		return new StringBuilder(uuid).append(".").append(ext).toString();
	}

	@Override
	public boolean supportDeserialize(MediaType mediaType) {
		return MediaType.MULTIPART_FORM_DATA_TYPE.isCompatible(mediaType);
	}

}
