/*
 * Serves the Tomcat logs directory through annotated endpoints: it lists the directory's entries
 * with their attributes, streams a named file to the caller, and returns a byte range of a named
 * file as escaped text. The directory is resolved once in the static initializer from the
 * catalina.home property, and every endpoint shares it. A range request flows through
 * getFileBlockContent, which validates and clamps the range. It then goes to read, which copies
 * the bytes in buffered chunks and decodes them, and finally to escapeXml, which entity-encodes
 * markup characters before the text is returned.
 */
package com.evvino.aeolus.pm.facade;

import com.evvino.aeolus.annotation.HttpMethod;
import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.annotation.PathParam;
import com.evvino.aeolus.annotation.QueryParam;
import com.evvino.aeolus.authorize.utlis.SystemParamUtils;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.download.util.AeolusDownloadUtils;
import com.evvino.aeolus.exception.FacadeException;
import com.evvino.aeolus.exception.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * <p>
 * Tomcat logs <br/>
 *    1.提供读取文件列表<br/>
 *    2.下载文件<br/>
 *    3.根据偏移量获取内容片段<br/>
 * </p>
 *
 */
@Path(value = "/pm/logs", desc = "Tomcat 日志文件服务接口")
public class TomcatLogs {

	// ~ Static Field Area

	// 读取缓存
	private static final int BUFF_SIZE = 4096;
	// Tomcat路径变量名称
	private static final String TOMCAT_HOME = "catalina.home";
	// Tomcat安装路径
	private static File tomcatHome = null;
	// logs目录
	private static File logs = null;

	static {
		// Runs once when the class is initialized; an empty property throws here, which makes
		// initialization of the whole class fail.
		String home = SystemParamUtils.getProperty(TOMCAT_HOME);
		if (StringUtils.isEmpty(home)) {
			throw new RuntimeException("无法从系统运行参数中获取到Tomcat Home路径!");
		}
		tomcatHome = new File(home);
		logs = new File(tomcatHome, "logs");
	}

	// ~ Method Area

	/**
	 * 获取tomcat logs目录下的文件数组
	 * 
	 * @param data Aeolus
	 * @return 文件数组
	 */
	@Path(value = "", desc = "获取tomcat logs目录下的文件数组")
	@HttpMethod("GET")
	public List<Record<String, Object>> getFiles(AeolusData data)
			throws FacadeException {
		// listFiles returns null when logs is not a readable directory; that case and an empty
		// directory both yield an empty list, never null. Subdirectories are included, in whatever
		// order listFiles gives.
		File[] ls = logs.listFiles();
		List<Record<String, Object>> files = new LinkedList<Record<String, Object>>();
		if (ls != null && ls.length > 0) {
			Record<String, Object> file = null;
			for (File f : ls) {
				// A new record for each entry, so every list element is a distinct object.
				file = new RecordImpl();
				file.setColumn("canExecute", f.canExecute())
						.setColumn("canRead", f.canRead())
						.setColumn("canWrite", f.canWrite())
						.setColumn("absolutePath", f.getAbsolutePath())
						.setColumn("name", f.getName())
						.setColumn("lastModified", f.lastModified())
						.setColumn("length", f.length());
				files.add(file);
			}
			return files;
		} else {
			return files;
		}
	}

	/**
	 * 下载指定文件名称的日志文件
	 * 
	 * @param fileName
	 *            指定下载的日志文件
	 * @param data
	 *            Aeolus
	 */
	@Path(value = "dl", desc = "下载指定文件名的日志文件")
	@HttpMethod("GET")
	public void downloadLogFile(@QueryParam("fn") String fileName,
			AeolusData data) throws FacadeException {
		if (StringUtils.isEmpty(fileName)) {
			throw new ServiceException("", "文件名称不允许为空!");
		}
		// 只取文件名部分, 防止访问logs目录以外的文件
		File target = new File(logs, new File(fileName).getName());
		// Unlike getFileBlockContent, no existence or isFile check is made before target is handed
		// to AeolusDownloadUtils.write.
		AeolusDownloadUtils.write(data, target);
	}

	/**
	 * 获取以指定大小分割指定页码的区块内容
	 * 
	 * @param start
	 *            起始读取位置
	 * @param offset
	 *            偏移量(页面大小)
	 * @param fileName
	 *            日志名称
	 * @param charsetName
	 *            字符集 如果为空 则使用系统默认(GBK)字符集
	 * @param data
	 *            Aeolus
	 * @return Record<String,Object>
	 */
	@Path(value = "fbc/{start}/{offset}", desc = "获取以指定大小分割指定页码的区块内容")
	@HttpMethod("GET")
	public Record<String, Object> getFileBlockContent(
			@PathParam("start") long start, @PathParam("offset") long offset,
			@QueryParam("fn") String fileName,
			@QueryParam("charset") String charsetName, AeolusData data)
			throws FacadeException {
		// ~ 参数检查
		if (StringUtils.isEmpty(fileName)) {
			throw new ServiceException("", "文件名称不允许为空!");
		}
		// start is a zero-based byte position and offset is the block size in bytes.
		if (start < 0) {
			throw new ServiceException("", "起始位置不允许小于0!");
		}
		if (offset <= 0) {
			throw new ServiceException("", "偏移量必须大于0!");
		}
		// ~ 检查文件
		// 只取文件名部分, 防止访问logs目录以外的文件
		File target = new File(logs, new File(fileName).getName());
		if (!target.exists()) {
			throw new ServiceException("", "文件不存在!");
		}
		if (!target.isFile()) {
			throw new ServiceException("", "不是一个标准文件!");
		}
		long length = target.length();
		// start equal to length is rejected too, so asking for the block after the last one yields
		// this error instead of an empty result.
		if (start >= length) {
			throw new ServiceException("", "已经到达文件末尾!");
		}
		// ~ 计算偏移量
		long readLength = offset;
		// Clamps the last block: with length 10000, start 8192 and offset 4096, 8192+4096=12288
		// exceeds 10000, so readLength becomes 1808.
		if (start + offset > length) {
			readLength = length - start;
		}
		Record<String, Object> result = read(target, start, readLength,
				charsetName);
		// N_START is where the next block begins (8192+1808=10000 in the example above), so a
		// client can pass it back as start; it equals N_LENGTH once the final block has been read.
		// N_OFFSET echoes the requested size, not the clamped one.
		result.setColumn("N_START", (start + readLength));
		result.setColumn("N_OFFSET", offset);
		result.setColumn("N_LENGTH", length);
		return result;
	}

	/**
	 * 读取指定区块的内容 防止内存不足,采用增量读取文件块的方式,而不是一次性读入
	 * 
	 * @param target 日志文件
	 * @param start  起始位置
	 * @param length 偏移量
	 * @param charsetName 字符集
	 * @return Record<String,Object> 
	 *         包含: 区块内容字段(V_CONTENT)，已读取大小(N_READ_LENGTH)
	 */
	private static Record<String, Object> read(File target, long start,
			long length, String charsetName) throws ServiceException {
		// Declared outside the try so the finally block can close them on both the normal and the
		// exception path.
		RandomAccessFile raf = null;
		ByteArrayOutputStream out = null;
		try {
			raf = new RandomAccessFile(target, "r");
			out = new ByteArrayOutputStream();
			// ~ 设置起始偏移量
			raf.seek(start);
			byte[] buffer = new byte[BUFF_SIZE];
			long readLength = 0;
			long canRead = length - readLength;
			int n = 0;
			// ~  结束条件: 到达设定值，到达文件末尾 
			int len = 0;
			// Reads at most BUFF_SIZE bytes per call, e.g. length 10000 takes 4096, 4096, then
			// 1808. A read may return fewer bytes than asked, so canRead is recomputed from what
			// actually arrived, and -1 ends the loop early if the file ends before length bytes.
			while (0 < canRead) {
				if (canRead > BUFF_SIZE) {
					len = BUFF_SIZE;
				} else {
					len = (int) canRead;
				}
				n = raf.read(buffer, 0, len);
				if (-1 == n) {
					break;
				}
				readLength += n;
				canRead = length - readLength;
				out.write(buffer, 0, n);
			}
			out.flush();
			// Closing a ByteArrayOutputStream has no effect, so toByteArray below still returns
			// the bytes; the finally block repeats both closes for the exception path.
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(raf);
			Record<String, Object> result = new RecordImpl();
			// An empty charset falls back to the file.encoding property, then GBK. An unknown name
			// makes new String throw UnsupportedEncodingException, an IOException, which surfaces
			// as the ServiceException below.
			if (StringUtils.isEmpty(charsetName)) {
				charsetName = SystemParamUtils.getProperty("file.encoding",
						"GBK");
			}
			result.setColumn(
					"V_CONTENT",
					escapeXml(new String(out.toByteArray(), charsetName)));
			// A byte count, not a character count.
			result.setColumn("N_READ_LENGTH", readLength);
			return result;
		} catch (IOException e) {
			throw new ServiceException("", "读取文件块发生异常!", e);
		} finally {
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(raf);
		}
	}

	/**
	 * Replaces < > " ' and & with entities. The builder is only created at the first such
	 * character and seeded with the untouched prefix, so text without any returns the same String
	 * instance. For example, "a<b" becomes "a&lt;b".
	 */
	private static String escapeXml(String value) {
		if (value == null || value.length() == 0) {
			return value;
		}
		int len = value.length();
		StringBuilder buf = null;
		for (int i = 0; i < len; i++) {
			char ch = value.charAt(i);
			switch (ch) {
			case '<': {
				if (buf == null) {
					buf = new StringBuilder(len * 2);
					if (i > 0) {
						buf.append(value.substring(0, i));
					}
				}
				buf.append("&lt;");
				break;
			}
			case '>': {
				if (buf == null) {
					buf = new StringBuilder(len * 2);
					if (i > 0) {
						buf.append(value.substring(0, i));
					}
				}
				buf.append("&gt;");
				break;
			}
			case '"': {
				if (buf == null) {
					buf = new StringBuilder(len * 2);
					if (i > 0) {
						buf.append(value.substring(0, i));
					}
				}
				buf.append("&quot;");
				break;
			}
			case '\'': {
				if (buf == null) {
					buf = new StringBuilder(len * 2);
					if (i > 0) {
						buf.append(value.substring(0, i));
					}
				}
				buf.append("&apos;");
				break;
			}
			case '&': {
				if (buf == null) {
					buf = new StringBuilder(len * 2);
					if (i > 0) {
						buf.append(value.substring(0, i));
					}
				}
				buf.append("&amp;");
				break;
			}
			default: {
				if (buf != null) {
					buf.append(ch);
				}
				break;
			}
			}
		}

		if (buf == null) {
			return value;
		} else {
			return buf.toString();
		}
	}
}
