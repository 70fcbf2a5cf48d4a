/*
 * Wraps a File for a file-manager view and computes every display value from it on each call.
 * These values are the absolute path, the name, the size, an icon and an editable flag taken from
 * the lowercased extension. It also holds a child list that only a caller fills.
 */
package com.evvino.aeolus.common.file;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 文件包装对象，供文件资源管理使用
 * name为文件的绝对路径，filename为文件名
 */
public class FileWrap {

	/**
	 * 可在线编辑的文本文件后缀
	 */
	private static final String[] EDITABLE_EXTS = new String[] { "html", "htm", "jsp", "js", "css", "txt", "xml", "json", "properties", "sql" };

	private File file;

	/**
	 * Starts empty and changes only when a caller passes in a list through setChild.
	 */
	private List<FileWrap> child = new ArrayList<FileWrap>();

	public FileWrap(File file) {
		this.file = file;
	}

	/**
	 * 文件的绝对路径
	 */
	public String getName() {
		return file.getAbsolutePath();
	}

	/**
	 * 文件名
	 */
	public String getFilename() {
		return file.getName();
	}

	/**
	 * 文件大小（字节），目录为0
	 */
	public long getSize() {
		return file.isDirectory() ? 0 : file.length();
	}

	/**
	 * 图标：目录为folder，文件为其后缀名
	 */
	public String getIco() {
		if (file.isDirectory()) {
			return "folder";
		}
		String ext = getExtension();
		// A file with no extension falls back to the generic "file" icon.
		return "".equals(ext) ? "file" : ext;
	}

	public Date getLastModifiedDate() {
		return new Date(file.lastModified());
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	/**
	 * 文本类文件可编辑
	 */
	public boolean isEditable() {
		if (file.isDirectory()) {
			return false;
		}
		String ext = getExtension();
		for (String editable : EDITABLE_EXTS) {
			if (editable.equals(ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 子文件（仅目录有）
	 */
	public List<FileWrap> getChild() {
		return child;
	}

	public void setChild(List<FileWrap> child) {
		this.child = child;
	}

	private String getExtension() {
		String filename = file.getName();
		int index = filename.lastIndexOf('.');
		// Takes the text after the last dot and lowercases it: "Page.HTML" gives "html", "README"
		// gives "", and ".bashrc" gives "bashrc".
		return index < 0 ? "" : filename.substring(index + 1).toLowerCase();
	}
}
