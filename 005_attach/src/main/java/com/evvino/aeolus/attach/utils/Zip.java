/*
 * Writes several files into one zip archive. Each entry is named after its file or a supplied
 * name, and repeated names are made unique with a counter. zipFiles is zipFilesByNewName with no
 * names.
 */
package com.evvino.aeolus.attach.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * 附件打包工具类,将多个文件压缩为一个zip文件
 */
public final class Zip {

	private Zip() {
	}

	/**
	 * 将文件压缩到zip文件中,条目名称为文件名(重复的名称加序号,如notes(2).txt)
	 * 
	 * @param srcfile
	 *            源文件(为null的项跳过)
	 * @param zipfile
	 *            生成的zip文件
	 * @throws IOException
	 */
	public static void zipFiles(File[] srcfile, File zipfile) throws IOException {
		zipFilesByNewName(srcfile, zipfile, null);
	}

	/**
	 * 将文件压缩到zip文件中,条目名称取newNames中对应位置的名称(重复的名称加序号,如notes(2).txt)
	 * 
	 * @param srcfile
	 *            源文件(为null的项跳过)
	 * @param zipfile
	 *            生成的zip文件
	 * @param newNames
	 *            条目名称,为空时使用文件名
	 * @throws IOException
	 */
	public static void zipFilesByNewName(File[] srcfile, File zipfile, List<String> newNames) throws IOException {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipfile));
		try {
			int n = 0;
			Set<String> names = new HashSet<String>();
			for (File file : srcfile) {
				if (file == null) {
					continue;
				}
				// n counts only non-null files, so newNames lines up with the non-null files
				// rather than with array positions. Past the end of newNames the file's own name
				// is used.
				String entry = newNames != null && n < newNames.size() ? newNames.get(n) : file.getName();
				n++;
				int dot = entry.lastIndexOf('.');
				String name = entry;
				// Example: a second notes.txt becomes notes(2).txt and a third becomes
				// notes(3).txt. A name with no dot after its first character, such as .cfg, gets
				// the counter at the end: .cfg(2).
				for (int i = 2; !names.add(name); i++) {
					name = dot > 0 ? entry.substring(0, dot) + "(" + i + ")" + entry.substring(dot) : entry + "(" + i + ")";
				}
				out.putNextEntry(new ZipEntry(name));
				FileUtils.copyFile(file, out);
				out.closeEntry();
			}
		} finally {
			// Closing in finally releases the file even when a copy fails, leaving whatever
			// entries were already written.
			out.close();
		}
	}
}
