/*
 * Handles a multipart upload against an existing attachment record named by the attachid
 * parameter. It loads that record and its type record, creates a dated SOURCE directory under the
 * type's save path, and writes each uploaded file there under a fresh dashless UUID name. Each
 * file is checked against the type's count, extension, size and image-dimension limits, then saved
 * as a T_ATTACH_FILE_INFO row built on the parent record plus a T_ATTACH_FILE_REFERENCE row, with
 * a commit after each file. Any exception rolls back and prints JSON with flag false and the
 * current message; otherwise flag true is printed, and the session is closed on both paths.
 */
package com.evvino.aeolus.attach.facade;

import com.alibaba.fastjson.JSONObject;
import com.evvino.aeolus.authorize.utlis.LogUtils;
import com.evvino.aeolus.dao.ActiveRecordDAO;
import com.evvino.aeolus.dao.ActiveRecordDAOImpl;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dao.validate.RecordValidator;
import com.evvino.aeolus.ext.dao.context.MybatisSqlSessionContext;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadifySerlet extends HttpServlet {

	private static Logger logger = LoggerFactory.getLogger(HttpServlet.class);
	
	/**
	 * GET requests run the same upload flow as POST.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	@SuppressWarnings("unchecked")
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.debug(LogUtils.format("文件上传",request));
		ActiveRecordDAO dao = ActiveRecordDAOImpl.getInstance();
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; charset=UTF-8");
		PrintWriter out = response.getWriter();
		// 返回定义
		JSONObject jsonObject = new JSONObject();
		// Each known failure reassigns message before throwing, so the catch block reports the
		// latest one; an exception thrown before any reassignment, such as a parse failure,
		// reports this default text.
		String message = "没有查询到对应的附件!";
		boolean flag = false;
		jsonObject.put("flag", flag);
		Record<String, Object> attachRecord = null;
		Record<String, Object> attachTypeRecord = null;
		String subSourcePath = null;
		// 文件目录实例
		File dirFile = null;
		// 获取表单参数
		request.getParameter("attachid");
		String refid = request.getParameter("refid");
		String userid = request.getParameter("userid");
		String auuid = UUID.randomUUID().toString().replaceAll("-", "");
		try {
			// A missing parent record is turned into an IOException so it flows through the shared
			// catch block and JSON error response.
			attachRecord = dao.auto().table("T_ATTACH_FILE_INFO").get(request.getParameter("attachid"));
			
			if (attachRecord == null) {
				message = "没有查询到对应的附件";
				logger.error(LogUtils.format("没有查询到对应的附件",new Object[]{}));
				throw new IOException(message);
			}
			//根据类型查询类型表
			attachTypeRecord = dao.auto().table("T_ATTACH_TYPE_INFO").get(attachRecord.getString("ATTACH_TYPE_ID"));
			// 获取原图保存物理路径
			subSourcePath = getAttachmentSavePath(0);
			// 目录名称
			String rootPath = attachTypeRecord.getString("V_SAVEPATH");
			if (StringUtils.isEmpty(subSourcePath)) {
				new File(rootPath);
			}

			// 获取目录实例
			dirFile = new File(rootPath, subSourcePath);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}

			DiskFileItemFactory factory = new DiskFileItemFactory();
			ServletFileUpload upload = new ServletFileUpload(factory);
			upload.setHeaderEncoding("UTF-8");
			List<FileItem> items = upload.parseRequest(request);
			// The count limit below uses items.size(), which includes plain form fields as well as
			// files, so a limit of 2 with one file and two form fields fails; an N_MAXCOUNT of
			// "-1" disables the check.
			Iterator<FileItem> itr = items.iterator();
			// 获取类型最大允许上传数量
			if (!"-1".equals(attachTypeRecord.getString("N_MAXCOUNT"))
					&& (items.size() > Integer.parseInt(attachTypeRecord
							.getString("N_MAXCOUNT")))) {
				message = "上传文件失败,文件数量超过设定数量!";
				logger.error(LogUtils.format("上传文件失败,文件数量超过设定数量!",new Object[]{}));
				throw new Exception("upfile-01");
			}
			// 附件对象
			Record<String, Object> originalRecord = null;
			while (itr.hasNext()) {
				FileItem item = itr.next();
				// 原始文件名
				String name = item.getName();
				if (item.isFormField()) {
					item.getFieldName();
					item.getString("UTF-8");
				} else {
					// This is the same object as attachRecord, not a copy, so each file overwrites
					// its ATTACH_ID and metadata columns while inheriting every other column of
					// the parent, and V_PARENT_ID links the new row back to attachid.
					originalRecord = attachRecord;
					auuid = UUID.randomUUID().toString().replaceAll("-", "");
					originalRecord.setColumn("ATTACH_ID", auuid);

					// 需保存附件信息
					originalRecord.setColumn("V_PARENT_ID", request
							.getParameter("attachid"));

					// 文件后缀名
					String extension = item.getName()
							.substring(item.getName().lastIndexOf(".") + 1)
							.toLowerCase();

					// The extension is the text after the last dot, lowercased, so "a.tar.GZ"
					// gives "gz" and a name with no dot yields the whole name; a V_FILETYPE_EXTS
					// of "*" accepts any extension.
					if (!"*".equals(attachTypeRecord
							.getString("V_FILETYPE_EXTS"))
							&& (!isAllowedExtension(
									attachTypeRecord
											.getString("V_FILETYPE_EXTS"),
									extension))) {
						// 判断附件类型是否符合
						message = item.getName() + "上传文件失败,文件类型不符合设定类型!";
						logger.error(LogUtils.format("上传文件失败,文件类型不符合设定类型!",new Object[]{}));
						throw new Exception("upfile-02");
					}
					// 获取保存在磁盘上的文件名,这个文件名是最新的文件ID加文件扩展名
					File uploadedFile = new File(dirFile, originalRecord.getString("ATTACH_ID")
							+ "." + extension);
					// The file is written before the size check, and write closes the item's input
					// stream.
					write(item.getInputStream(), uploadedFile);

					// 文件尺寸
					long nsize = getFileSize(uploadedFile);
					// nsize is in whole kilobytes, truncated, so it is compared against N_MAXSIZE
					// on that scale; 1536 bytes counts as 1.
					originalRecord.setColumn("N_SIZE", nsize);
					originalRecord.setColumn("V_NAME", name);
					originalRecord.setColumn("V_EXTENSION", extension);
					Date now = new Date();
					originalRecord.setColumn("D_CREATE_TIME", now);
					originalRecord.setColumn("D_UPDATE_TIME", now);
					// 附件多余类型的最大容量错误
					if (nsize > attachTypeRecord.getInteger("N_MAXSIZE")) {
						message = item.getName()
								+ "上传附件失败,附件大小超过最大限制!";
						logger.error(LogUtils.format("上传附件失败,附件大小超过最大限制!",new Object[]{}));
						throw new Exception("upfile-05");
					}

					// 设置类型为非图片类型
					originalRecord.setColumn("N_IS_IMAGE", 0);
					// 是否为图片
					if (isImage(uploadedFile)) {
						// isImage reads the saved file through ImageIO, so only formats ImageIO
						// can decode set this flag and trigger the dimension checks.
						originalRecord.setColumn("N_IS_IMAGE", 1);
						// 获取图片的宽度和高度
						int[] widthHeight = getImageWidthAndHeight(uploadedFile);
						originalRecord.setColumn("N_IMAGE_WIDTH",
								widthHeight[0]);
						originalRecord.setColumn("N_IMAGE_HEIGHT",
								widthHeight[1]);
						// 验证图片尺寸是否超过类型定义数量
						validateImage(attachTypeRecord, originalRecord);
					}
					originalRecord.setColumn("V_REAL_PATH",
							getAttachmentRealPath(subSourcePath, originalRecord));
					originalRecord.setColumn("N_IS_DIR", 0);
					// 保存附件记录
					dao.auto().table("T_ATTACH_FILE_INFO").save(originalRecord);
					
					//保存附件关联表信息
					Record<String, Object> reference = new RecordImpl();
					reference.setColumn("REFERENCE_ID", refid);
					reference.setColumn("ATTACH_ID", auuid);
					reference.setColumn("USER_ID", userid);
					reference.setColumn("N_COVER", 0);
					RecordValidator.validateRecord("T_ATTACH_FILE_REFERENCE", reference);
					dao.auto().table("T_ATTACH_FILE_REFERENCE").save(reference);
					//提交修改
					MybatisSqlSessionContext.commit();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			MybatisSqlSessionContext.rollback();
			jsonObject.put("message",message);
			out.print(jsonObject);
			logger.error(LogUtils.format("没有查询到对应的附件!",new Object[]{}));
			return;
		}finally{
			MybatisSqlSessionContext.closeSession();
		}
		// Reached only when the loop finishes without an exception, because the catch block
		// returns.
		message = "上传成功!";
		flag = true;
		jsonObject.put("flag", flag);
		jsonObject.put("message", message);
		out.print(jsonObject);
		out.flush();
		out.close();

	}

	/**
	 * 判断扩展名是否在类型允许的扩展名列表中(逐项完整匹配)
	 * 
	 * @param allowedExts
	 * @param extension
	 * @return
	 */
	private static boolean isAllowedExtension(String allowedExts, String extension) {
		// Splits on runs of non-alphanumeric characters and needs a whole-token, case-insensitive
		// match: "jpg, png;GIF" accepts "gif", but "pn" is rejected. The empty token produced by a
		// leading separator is skipped by the length check.
		if (StringUtils.isEmpty(allowedExts) || StringUtils.isEmpty(extension)) {
			return false;
		}
		for (String ext : allowedExts.split("[^A-Za-z0-9]+")) {
			if (ext.length() > 0 && ext.equalsIgnoreCase(extension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取附件保存路径
	 * 
	 * @param pathType
	 * @return
	 */
	private static String getAttachmentSavePath(int pathType) {
		// Type 0 gives SOURCE plus the date and type 1 gives THUMBNAIL plus the date; any other
		// value gives an empty string. Only 0 is requested here.
		String date = DateFormatUtils.format(new Date(), "yyyy-MM-dd");
		if (pathType == 0) {
			return new StringBuilder("SOURCE").append(File.separator)
					.append(date).toString();
		} else if (1 == pathType) {
			return new StringBuilder("THUMBNAIL").append(File.separator)
					.append(date).toString();
		}
		return "";
	}

	/**
	 * Copies the stream in 1 KB chunks and closes both the input and output streams. A copy error
	 * becomes upfile-03 and a close error becomes upfile-04; an exception thrown in finally
	 * replaces any exception already in flight.
	 */
	public static void write(InputStream inputStream, File file)
			throws Exception {
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(file);
			int read = 0;
			byte[] bytes = new byte[1024];
			while ((read = inputStream.read(bytes)) != -1) {
				fout.write(bytes, 0, read);
			}
			fout.flush();
		} catch (IOException e) {
			logger.error(LogUtils.format(new StringBuilder(file.getName()).append(
					"上传附件失败,保存附件时发生IO异常!").toString(), new Object[]{e}));
			throw new Exception("upfile-03", e);
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
				if (fout != null)
					fout.close();
			} catch (IOException e) {
				logger.error(LogUtils.format(new StringBuilder(file.getName()).append(
				"上传附件失败,保存附件时发生IO异常!").toString(), new Object[]{e}));
				throw new Exception("upfile-04", e);
			}
		}
	}

	/**
	 * 获取文件大小 返回单位为k
	 * 
	 * @param file
	 * @return
	 */
	public static long getFileSize(File file) {
		// Integer division truncates, so a 1023-byte file reports 0.
		long size = FileUtils.sizeOf(file);
		return size / 1024;
	}

	/**
	 * 判断是否为图片
	 * 
	 * @param source
	 * @return
	 */
	private static boolean isImage(File source) throws Exception {
		Image image = null;
		try {
			// ImageIO.read returns null when no installed reader recognises the format, so
			// non-image files give false, while real read errors raise upfile-06.
			image = ImageIO.read(source);
		} catch (IOException e) {
			logger.error(LogUtils.format(new StringBuilder(source.getName()).append(
					"判断文件是否为图片时发生IO异常!").toString(), new Object[]{e}));
			throw new Exception("upfile-06", e);
		}
		if (image != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获取图片的宽度和高度
	 * 
	 * @param image
	 * @return
	 */
	private static int[] getImageWidthAndHeight(File image) throws Exception {
		try {
			// Reads and decodes the file a second time; it is called only after isImage returned
			// true for the same file, so bi is expected to be non-null.
			BufferedImage bi = ImageIO.read(image);
			int width = bi.getWidth();
			int height = bi.getHeight();
			return new int[] { width, height };
		} catch (IOException e) {
			logger.error(LogUtils.format(new StringBuilder(image.getName()).append(
					"上传附件失败,获取图片宽高时发生IO异常!").toString(), new Object[]{e}));
			throw new Exception("upfile-07", e);
		}
	}

	/**
	 * 验证图片尺寸是否超过最大限制
	 * 
	 * @param attachType
	 * @param attachment
	 */
	private static void validateImage(Record<String, Object> attachType,
			Record<String, Object> attachment) throws Exception {
		// Width is checked before height, so only one violation is reported; a null or -1 limit
		// disables that dimension. For example, N_MAXWIDTH 800 with a 1024-pixel-wide image throws
		// upfile-08.
		if (attachType.getInteger("N_MAXWIDTH") != null
				&& -1 != attachType.getInteger("N_MAXWIDTH")
				&& (attachType.getInteger("N_MAXWIDTH") < attachment
						.getInteger("N_IMAGE_WIDTH"))) {
			logger.error(LogUtils.format("上传附件失败,上传的图片宽度超过最大限制!",new Object[]{attachType,attachment}));
			throw new Exception("upfile-08");
		} else if (attachType.getInteger("N_MAXHEIGHT") != null
				&& -1 != attachType.getInteger("N_MAXHEIGHT")
				&& (attachType.getInteger("N_MAXHEIGHT") < attachment
						.getInteger("N_IMAGE_HEIGHT"))) {
			logger.error(LogUtils.format("上传附件失败,上传的图片高度超过最大限制!",new Object[]{attachType,attachment}));
			throw new Exception("upfile-09");
		}
	}

	/**
	 * 得到附件的实际保存地址
	 * 
	 * @param subPath
	 *            相对地址
	 * @param attachment
	 * @return
	 */
	private static String getAttachmentRealPath(String subPath,
			Record<String, Object> attachment) {
		// String.valueOf turns a null subPath into the text "null" instead of throwing.
		return new StringBuilder(String.valueOf(subPath)).append(File.separator)
				.append(getAttachmentSaveName(attachment)).toString();
	}

	/**
	 * 获得附件的保存磁盘名称
	 * 
	 * @param attachment
	 * @return
	 */
	private static String getAttachmentSaveName(Record<String, Object> attachment) {
		// Builds the same id.extension name used for the file on disk, from the ATTACH_ID and
		// V_EXTENSION columns set earlier in doPost.
		return new StringBuilder(String.valueOf(attachment.getString("ATTACH_ID"))).append(".")
				.append(attachment.getString("V_EXTENSION")).toString();
	}
}
