/*
 * Reads, writes, lists and deletes files for the form designer through a single shared instance
 * that holds no per-call state. Text is always read and written as UTF-8 through commons-io.
 * listFile returns FileWrap objects sorted with directories first and, on request, expands one
 * level of children.
 */
package com.evvino.aeolus.dyform;

import com.evvino.aeolus.common.file.FileWrap;
import com.evvino.aeolus.util.LogFormatUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件资源服务：表单设计器对页面模版及表单xml文件的读写，路径均为绝对路径
 */
public class FileresourceService {

	private static Logger logger = LoggerFactory.getLogger(FileresourceService.class);

	private static final String ENCODING = "UTF-8";

	private static FileresourceService instance = new FileresourceService();

	public static FileresourceService getInstance() {
		return instance;
	}

	/**
	 * 在目录dir下创建（或覆盖）文件name，目录不存在时创建
	 */
	public void createFile(String dir, String name, String content) throws IOException {
		File file = new File(dir, name);
		logger.debug(LogFormatUtils.formatFrameMessage("创建文件", file.getAbsolutePath()));
		// writeStringToFile creates any missing parent directories and replaces any existing
		// content.
		FileUtils.writeStringToFile(file, content, ENCODING);
	}

	/**
	 * 读取文件内容
	 */
	public String readFile(String path) throws IOException {
		return FileUtils.readFileToString(new File(path), ENCODING);
	}

	/**
	 * 列出目录下的文件，目录在前
	 * @param dir 目录
	 * @param filter 文件后缀过滤，为空时不过滤
	 * @param withChildren 是否同时列出子目录下的文件
	 */
	public List<FileWrap> listFile(String dir, String filter, boolean withChildren) {
		List<FileWrap> list = new ArrayList<FileWrap>();
		if (dir == null) {
			return list;
		}
		File[] files = new File(dir).listFiles();
		// listFiles returns null when dir does not exist, is not a directory or cannot be read,
		// and each of these cases gives an empty list.
		if (files == null) {
			return list;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				if (f1.isDirectory() != f2.isDirectory()) {
					return f1.isDirectory() ? -1 : 1;
				}
				return f1.getName().compareTo(f2.getName());
			}
		});
		for (File file : files) {
			// The suffix filter applies only to files, so directories are always kept. The match
			// is case-sensitive: with filter ".xml", "a.xml" passes and "a.XML" does not.
			if (!file.isDirectory() && StringUtils.isNotEmpty(filter) && !file.getName().endsWith(filter)) {
				continue;
			}
			FileWrap wrap = new FileWrap(file);
			if (withChildren && file.isDirectory()) {
				// The recursive call passes withChildren=false, so only one level below dir is
				// expanded.
				wrap.setChild(listFile(file.getAbsolutePath(), filter, false));
			}
			list.add(wrap);
		}
		return list;
	}

	/**
	 * 修改已有文件的内容
	 */
	public void updateFile(String path, String content) throws IOException {
		File file = new File(path);
		logger.debug(LogFormatUtils.formatFrameMessage("修改文件", path));
		FileUtils.writeStringToFile(file, content, ENCODING);
	}

	/**
	 * 删除文件或目录
	 */
	public void delete(String[] paths) throws IOException {
		for (String path : paths) {
			File file = new File(path);
			logger.debug(LogFormatUtils.formatFrameMessage("删除文件", path));
			if (file.isDirectory()) {
				// deleteDirectory removes a directory together with its contents. A plain file
				// uses File.delete, and a false return becomes an IOException that stops the loop,
				// leaving any later paths in place.
				FileUtils.deleteDirectory(file);
			} else if (!file.delete()) {
				throw new IOException("删除文件失败:" + path);
			}
		}
	}
}
