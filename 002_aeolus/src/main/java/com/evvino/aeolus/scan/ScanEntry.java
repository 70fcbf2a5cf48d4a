/*
 * Plain holder for one classpath scan hit: its entry name, the jar file or directory it was found
 * in, and whether it is a directory. Only the name can be changed afterwards.
 */
package com.evvino.aeolus.scan;

import java.io.File;

/**
 * 类路径扫描条目:条目名称(类文件路径或类名)、所在的jar文件或目录、是否为目录
 */
public class ScanEntry {

	/** 条目名称 **/
	protected String name;

	/** 条目所在的jar文件或目录 **/
	protected File target;

	/** 是否为目录 **/
	protected boolean directory;

	public ScanEntry(String name, File target, boolean directory) {
		this.name = name;
		this.target = target;
		this.directory = directory;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public File getTarget() {
		return target;
	}

	public boolean isDirectory() {
		return directory;
	}
}
