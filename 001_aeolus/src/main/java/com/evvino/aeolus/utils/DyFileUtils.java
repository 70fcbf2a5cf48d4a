/*
 * Looks up a resource by relative path, first as a file under the web root and then on the
 * classpath, and reads it as UTF-8 text or as raw bytes. Unless isroot is set, the lookup puts the
 * configured view prefix in front of the path and, when nothing is found, retries with the theme
 * folder swapped for default. The private lookup returns an open stream or null, and the public
 * readers drain and close it. A missing resource gives an empty string from the text readers but
 * null from the byte readers.
 */
package com.evvino.aeolus.utils;

import com.evvino.aeolus.common.config.Global;
import com.evvino.aeolus.servlet.listener.AeolusConfigListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DyFileUtils {

	private static Logger logger = LoggerFactory.getLogger(DyFileUtils.class);
	

	/**
	 * 按isroot=false读取资源
	 * @param resource
	 * @return
	 */
	private static InputStream readInputStreamFromResource(String resource) {
		// Passing isroot as false means the view prefix is added and the default-theme fallback is
		// allowed.
		return readInputStreamFromResource(resource, false);
	}
	
	/**
	 * 如果isroot=true,则仅按原路径读取,
	 * 否则先在webViewPrex下的主题目录中读取，找不到时再读取default目录
	 * 
	 * @param resource
	 * @param isroot
	 * @return
	 */
	private static InputStream readInputStreamFromResource(String resource,
			boolean isroot) {
		InputStream in = null;
		try {
			// The classpath lookups below strip the first match of this prefix again, and
			// replaceFirst reads the prefix as a regular expression.
			if (!isroot) {
				resource = Global.getWebViewPrex() + resource;
			}
			// in is still null at this point, so the web-root file is always tried before the
			// classpath.
			if (in == null) {
				// The web root is the one getWebRoot gives.
				File infile= new File(getWebRoot() + resource);
				if(infile.exists()){
					in = new FileInputStream(infile);
				}
			}
			// classes下
			if (in == null) {
				in = DyFileUtils.class.getResourceAsStream(resource.replaceFirst(Global.getWebViewPrex(), ""));
			}

			// classes/
			if (in == null && !isroot) {
				//读取default/下的
				String theme = resource.replaceFirst(Global.getWebViewPrex(), "");
				// For P/blue/css/a.css, where P is the prefix, the part after P is
				// /blue/css/a.css, which splits into "", blue, css and a.css, so the theme is blue
				// and the web-root file tried is P/default/css/a.css.
				String[] paths= theme.split("/");
				theme = paths.length > 1 ? paths[1] : "";
				// Global.getWebViewPrex()+"default/下
				String defaultResource = resource.replaceFirst(Global.getWebViewPrex()
						+ "/" + theme,
						Global.getWebViewPrex() + "/default");
				
				File infile= new File(getWebRoot() + defaultResource);
				 
				if(infile.exists()){
					in = new FileInputStream(infile);
				}
				
				// default/下
				if (in == null) {
					// The last try is the classpath with prefix and theme replaced by /default,
					// e.g. /default/css/a.css.
					defaultResource = resource.replaceFirst(Global.getWebViewPrex()
							+ "/" + theme,
							"/default");
					in = DyFileUtils.class.getResourceAsStream(defaultResource);
				}
			}
		} catch (IOException e) {
			logger.error(resource + "出错", e);
		}
		// An I/O failure is only logged, and whatever stream was found before it, usually none, is
		// returned.
		return in;
	}
	
	

	/**
	 * Web根目录：监听器记录的应用根路径，未记录时取类加载器根目录的上两级
	 */
	private static String getWebRoot() {
		String webRoot = System.getProperty(AeolusConfigListener.getRootPathKey());
		if (webRoot != null) {
			return webRoot;
		}
		return Thread.currentThread().getContextClassLoader().getResource("../../").getPath();
	}

	/**
	 * 读取 fileResource 文本文件中的所有内容。
	 * 
	 * @param resource
	 *            资源路径
	 * @return 文件内容
	 * @throws IOException
	 */

	public static String readFromResource(String resource) throws IOException {
		return readFromResource(resource, false);
	}
	
	/**
	 * 读取 fileResource 文本文件中的所有内容。
	 * 
	 * @param resource
	 *            资源路径
	 * @return 文件内容，资源不存在时为空字符串
	 * @throws IOException
	 */
	public static String readFromResource(String resource, boolean isroot) throws IOException {
		InputStream in = readInputStreamFromResource(resource, isroot);
		if (in == null) {
			// This is the empty-string result for a missing resource.
			return "";
		}
		String text = read(in);
		in.close();
		return text;
	}
	
	/**
	 * 读取流
	 */
	public static String read(InputStream in) {
		InputStreamReader reader = null;
		try {
			// The bytes are decoded as UTF-8 whatever the platform default is, and read(Reader)
			// closes this reader and with it the stream.
			reader = new InputStreamReader(in, "UTF-8");
			return read(reader);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e.getMessage(), e);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 读取文本。
	 */
	private static String read(Reader reader) {
		try {
			StringWriter writer = new StringWriter();

			// Copies in chunks of up to 4096 chars until read returns -1, turns an I/O error into
			// IllegalStateException and closes the reader in every case.
			char[] buffer = new char[4096];
			int n = 0;
			while (-1 != (n = reader.read(buffer))) {
				writer.write(buffer, 0, n);
			}
			writer.flush();
			writer.close();
			return writer.toString();
		} catch (IOException ex) {
			throw new IllegalStateException("read error", ex);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * 读取二进制文件内容
	 * @param resource
	 * @return
	 * @throws IOException
	 */
	public static byte[] readByteArrayFromResource(String resource) throws IOException{
		return readByteArrayFromResource(resource, false);
	}

	/**
	 * 读取二进制文件内容
	 * @param resource
	 * @return
	 * @throws IOException
	 */
	public static byte[] readByteArrayFromResource(String resource, boolean isroot) throws IOException {
		return readByteArray(readInputStreamFromResource(resource, isroot));
	}

	/**
	 * 读取二进制文件内容
	 * @param input
	 * @return
	 * @throws IOException
	 */
	private static byte[] readByteArray(InputStream input) throws IOException {
		// A missing resource gives null, which FileView answers with an empty body.
		if (input == null) {
			return null;
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try {
			copy(input, output);
		} finally {
			// The input is closed even when copying fails, and the exception then reaches the
			// caller.
			input.close();
		}
		byte[] out = output.toByteArray();
		if (output != null) {
			output.close();
		}
		return out;
	}
	
	/**
	 * 流拷贝
	 * @param input
	 * @param output
	 * @return
	 * @throws IOException
	 */
	private static long copy(InputStream input, OutputStream output) throws IOException {
		// Returns the total bytes written, e.g. 10000 for a 10000-byte stream, however the reads
		// split it.
		byte[] buffer = new byte[4096];
		long count = 0l;
		int n = 0;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}
	
}
