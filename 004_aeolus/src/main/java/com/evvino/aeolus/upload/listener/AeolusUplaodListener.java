/*
 * Sets up Commons FileUpload for the web application. When the servlet context starts, init
 * parameters override static defaults for buffer size, temp directory, size limits, save path and
 * save-path parser, and the superclass then registers a file cleaning tracker. The static factory
 * methods build upload objects from these shared static values, so they reflect whatever the last
 * initialized context set. getSavePath resolves the target directory through the configured
 * parser.
 */
package com.evvino.aeolus.upload.listener;

import com.evvino.aeolus.context.AeolusContextImpl;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.upload.handler.DefaultUploadSavePathParser;
import com.evvino.aeolus.upload.handler.UploadSavePathParser;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.FileCleanerCleanup;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileCleaningTracker;
import org.apache.commons.lang.StringUtils;

public class AeolusUplaodListener extends FileCleanerCleanup {

	/**
	 * 上传文件保存路径在ServletContext中的属性名，值来自<init-param>的savePath
	 */
	@Deprecated
	public static final String SAVE_PATH = "aeolus.upload.save.dir";

	@Deprecated
	private static final String UPLAOD_SAVE_PATH_PARSER = "savePathParser";
	@Deprecated
	private static final String UPLOAD_SAVE_PATH = "savePath";
	/**
	 * 设置单个文件最大值
	 */
	private static final String UPLOAD_FILE_MAX_SIZE = "fileMaxSize";
	/**
	 * 最大上传总值
	 */
	private static final String UPLAOD_MAX_SIZE = "maxSize";
	/**
	 * 临时文件保存地址，注意这里给的是File路径
	 */
	@Deprecated
	private static final String UPLAOD_TEMP_DIR = "tempDir";
	/**
	 * 设置fist swap 文件的 最大值 默认10k 超过将被 会被存在 临时文件/临时路径下
	 */
	private static final String UPLAOD_BUFF_SIZE = "buffSize";

	/**
	 * 1024 * 1024 = 1,048,576 bytes (1 MiB); this caps the total request size unless maxSize
	 * overrides it.
	 */
	private static final long DEFAULT_MAX_SIZE = 1024 * 1024;
	private static final long DEFAULT_FILE_MAX_SIZE = 1024 * 1024;
	private static File tempDir;
	private static long fileMaxSize = DEFAULT_FILE_MAX_SIZE;
	private static long maxSize = DEFAULT_MAX_SIZE;
	/**
	 * Items up to 10240 bytes stay in memory; larger items are written to a file under tempDir.
	 */
	private static int buffSize = 10240;
	private static UploadSavePathParser parser = new DefaultUploadSavePathParser();

	static {
		// The default temp directory is the JVM's java.io.tmpdir, used when no tempDir init
		// parameter is given.
		String path = System.getProperty("java.io.tmpdir");
		tempDir = new File(path);
	}

	public static File getSavePath(final AeolusData data) throws AeolusException {
		// The attribute exists only if the savePath init parameter was set, so the parser may
		// receive null.
		Object saveDir = data.getHttpServletRequest().getSession().getServletContext().getAttribute(SAVE_PATH);
		return parser.getSavePath((String) saveDir, data);
	}

	public static DiskFileItemFactory createDiskFileItemFactory(ServletContext context) {
		// The tracker is found only after super.contextInitialized has run, so call this after
		// context startup.
		FileCleaningTracker fileCleaningTracker = FileCleanerCleanup.getFileCleaningTracker(context);
		DiskFileItemFactory factory = new DiskFileItemFactory(buffSize, tempDir);
		factory.setFileCleaningTracker(fileCleaningTracker);
		return factory;
	}

	public static ServletFileUpload createServletFileUpload(ServletContext context) {
		DiskFileItemFactory factory = createDiskFileItemFactory(context);
		ServletFileUpload upload = new ServletFileUpload(factory);
		String encoding = AeolusContextImpl.getDefaultAeolusContext().getAeolusConfig().getEcoding();
		upload.setHeaderEncoding(encoding);
		// sizeMax limits the whole request, while fileSizeMax limits each uploaded file.
		upload.setSizeMax(maxSize);
		upload.setFileSizeMax(fileMaxSize);
		return upload;
	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		ServletContext context = sce.getServletContext();
		String bs = context.getInitParameter(UPLAOD_BUFF_SIZE);
		if (StringUtils.isNotEmpty(bs)) {
			// A non-numeric value throws NumberFormatException and stops context startup.
			buffSize = Integer.valueOf(bs);
		}
		String temp = context.getInitParameter(UPLAOD_TEMP_DIR);
		if (StringUtils.isNotEmpty(temp)) {
			tempDir = new File(temp);
			if (!tempDir.exists()) {
				tempDir.mkdir();
			}
		}
		String max = context.getInitParameter(UPLAOD_MAX_SIZE);
		if (StringUtils.isNotEmpty(max)) {
			maxSize = Long.valueOf(max);
		}
		String fm = context.getInitParameter(UPLOAD_FILE_MAX_SIZE);
		if (StringUtils.isNotEmpty(fm)) {
			fileMaxSize = Long.valueOf(fm);
		}
		String sp = context.getInitParameter(UPLOAD_SAVE_PATH);
		if (StringUtils.isNotEmpty(sp)) {
			context.setAttribute(SAVE_PATH, sp);
		}
		String pclass = context.getInitParameter(UPLAOD_SAVE_PATH_PARSER);
		if (StringUtils.isNotEmpty(pclass)) {
			try {
				// The named class needs an accessible no-argument constructor; any failure is
				// rethrown as a RuntimeException.
				parser = (UploadSavePathParser) Class.forName(pclass).newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		// Runs last so the superclass registers the file cleaning tracker that
		// createDiskFileItemFactory looks up.
		super.contextInitialized(sce);
	}

}
