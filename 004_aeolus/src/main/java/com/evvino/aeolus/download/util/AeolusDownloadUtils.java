/*
 * Sends a file, stream or byte array to the HTTP client as a download. It picks the Content-Type
 * from the file name's extension and builds a Content-Disposition attachment header whose file
 * name is encoded for the requesting browser. Each write overload follows the same order: look up
 * the MIME type, encode the name from the request's User-Agent, set headers, then copy the bytes
 * to the servlet response taken from the AeolusData container. The extension table is one static
 * map shared by all callers and open to additions at runtime. IO and encoding failures surface as
 * ServiceException, with a code for each kind of failure.
 */
package com.evvino.aeolus.download.util;

import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.ServiceException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Static-only helper; the private constructor stops instantiation.
 */
public final class AeolusDownloadUtils {
	/**
	 * Keys are lowercase extensions without the leading dot, e.g. "pdf". Several extensions map to
	 * the same type, such as jpe, jpeg and jpg all to image/jpeg.
	 */
	private static final Map<String, String> MIME_TYPE = new HashMap<String, String>();
	/**
	 * Fallback returned by getMimeType when neither the exact nor the lowercased extension is in
	 * the table.
	 */
	private static final String UNKNOWN_MIME_TYPE = "application/octet-stream";
	static {
		// Filled once when the class is loaded; later entries come only through addMimeType or
		// through the map handed out by getMimeTypes.
		MIME_TYPE.put("apk", "application/vnd.android.package-archive");// .apk
		MIME_TYPE.put("3gp", "video/3gpp"); // .3gp
		MIME_TYPE.put("ai", "application/postscript"); // .ai .eps .ps
		MIME_TYPE.put("aif", "audio/x-aiff"); // .aif .aifc .aiff
		MIME_TYPE.put("aifc", "audio/x-aiff");
		MIME_TYPE.put("aiff", "audio/x-aiff");
		MIME_TYPE.put("asc", "text/plain"); // .asc .txt
		MIME_TYPE.put("atom", "application/atom+xml"); // .atom
		MIME_TYPE.put("au", "audio/basic"); // .au .snd
		MIME_TYPE.put("avi", "video/x-msvideo"); // .avi
		MIME_TYPE.put("bcpio", "application/x-bcpio"); // .bcpio
		MIME_TYPE.put("bin", "application/octet-stream"); // .bin .dms .lha .lzh
															// .so
		MIME_TYPE.put("bmp", "image/bmp"); // .bmp
		MIME_TYPE.put("cdf", "application/x-netcdf"); // .cdf .nc
		MIME_TYPE.put("cgm", "image/cgm"); // .cgm
		MIME_TYPE.put("class", "application/octet-stream"); // .class
		MIME_TYPE.put("cpio", "application/x-cpio"); // .cpio
		MIME_TYPE.put("cpt", "application/mac-compactpro"); // .cpt
		MIME_TYPE.put("csh", "application/x-csh"); // .csh
		MIME_TYPE.put("css", "text/css"); // .css
		MIME_TYPE.put("dcr", "application/x-director"); // .dcr .dir .dxr
		MIME_TYPE.put("dif", "video/x-dv"); // .dif .dv
		MIME_TYPE.put("dir", "application/x-director");
		MIME_TYPE.put("djv", "image/vnd.djvu"); // .djv .djvu
		MIME_TYPE.put("djvu", "image/vnd.djvu");
		MIME_TYPE.put("dll", "application/octet-stream"); // .dll
		MIME_TYPE.put("dmg", "application/octet-stream"); // .dmg
		MIME_TYPE.put("dms", "application/octet-stream"); // .dms
		MIME_TYPE.put("doc", "application/msword"); // .doc
		MIME_TYPE.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"); // .docx
		MIME_TYPE.put("dtd", "application/xml-dtd"); // .dtd
		MIME_TYPE.put("dv", "video/x-dv"); // .dv .dif
		MIME_TYPE.put("dvi", "application/x-dvi"); // .dvi
		MIME_TYPE.put("dxr", "application/x-director");
		MIME_TYPE.put("eps", "application/postscript");
		MIME_TYPE.put("etx", "text/x-setext"); // .etx
		MIME_TYPE.put("exe", "application/octet-stream"); // .exe
		MIME_TYPE.put("ez", "application/andrew-inset"); // .ez
		MIME_TYPE.put("flv", "video/x-flv"); // .flv
		MIME_TYPE.put("gif", "image/gif"); // .gif
		MIME_TYPE.put("gram", "application/srgs"); // .gram
		MIME_TYPE.put("grxml", "application/srgs+xml"); // .grxml
		MIME_TYPE.put("gtar", "application/x-gtar"); // .gtar
		MIME_TYPE.put("gz", "application/x-gzip"); // .gz
		MIME_TYPE.put("hdf", "application/x-hdf"); // .hdf
		MIME_TYPE.put("hqx", "application/mac-binhex40"); // .hqx
		MIME_TYPE.put("htm", "text/html"); // .html .htm
		MIME_TYPE.put("html", "text/html");
		MIME_TYPE.put("ice", "x-conference/x-cooltalk"); // .ice
		MIME_TYPE.put("ico", "image/x-icon"); // .ico
		MIME_TYPE.put("ics", "text/calendar"); // .ics .ifb
		MIME_TYPE.put("ief", "image/ief"); // .ief
		MIME_TYPE.put("ifb", "text/calendar");
		MIME_TYPE.put("iges", "model/iges"); // .iges .igs
		MIME_TYPE.put("igs", "model/iges");
		MIME_TYPE.put("jnlp", "application/x-java-jnlp-file"); // .jnlp
		MIME_TYPE.put("jp2", "image/jp2"); // .jp2
		MIME_TYPE.put("jpe", "image/jpeg"); // .jpe .jpeg .jpg
		MIME_TYPE.put("jpeg", "image/jpeg");
		MIME_TYPE.put("jpg", "image/jpeg");
		MIME_TYPE.put("js", "application/x-javascript"); // .js
		MIME_TYPE.put("kar", "audio/midi"); // .kar .mid .midi
		MIME_TYPE.put("latex", "application/x-latex"); // .latex
		MIME_TYPE.put("lha", "application/octet-stream"); // .lha
		MIME_TYPE.put("lzh", "application/octet-stream");
		MIME_TYPE.put("m3u", "audio/x-mpegurl"); // .m3u
		MIME_TYPE.put("m4a", "audio/mp4a-latm"); // .m4a .m4p
		MIME_TYPE.put("m4p", "audio/mp4a-latm");
		MIME_TYPE.put("m4u", "video/vnd.mpegurl"); // .m4u .mxu
		MIME_TYPE.put("m4v", "video/x-m4v"); // .m4v
		MIME_TYPE.put("mac", "image/x-macpaint"); // .mac
		MIME_TYPE.put("man", "application/x-troff-man"); // .man
		MIME_TYPE.put("mathml", "application/mathml+xml"); // .mathml
		MIME_TYPE.put("me", "application/x-troff-me"); // .me
		MIME_TYPE.put("mesh", "model/mesh"); // .mesh .silo .msh
		MIME_TYPE.put("mid", "audio/midi"); // .mid .midi
		MIME_TYPE.put("midi", "audio/midi");
		MIME_TYPE.put("mif", "application/vnd.mif"); // .mif
		MIME_TYPE.put("mov", "video/quicktime"); // .qt .mov
		MIME_TYPE.put("movie", "video/x-sgi-movie"); // .movie
		MIME_TYPE.put("mp2", "audio/mpeg"); // .mp2 .mp3 .mpga
		MIME_TYPE.put("mp3", "audio/mpeg");
		MIME_TYPE.put("mp4", "video/mp4"); // .mp4
		MIME_TYPE.put("mpe", "video/mpeg"); // .mpe .mpeg .mpg
		MIME_TYPE.put("mpeg", "video/mpeg");
		MIME_TYPE.put("mpg", "video/mpeg");
		MIME_TYPE.put("mpga", "audio/mpeg");
		MIME_TYPE.put("ms", "application/x-troff-ms"); // .ms
		MIME_TYPE.put("msh", "model/mesh");
		MIME_TYPE.put("mxu", "video/vnd.mpegurl");
		MIME_TYPE.put("nc", "application/x-netcdf"); // .nc
		MIME_TYPE.put("oda", "application/oda"); // .oda
		MIME_TYPE.put("ogg", "application/ogg"); // .ogg
		MIME_TYPE.put("ogv", "video/ogv"); // .ogv
		MIME_TYPE.put("pbm", "image/x-portable-bitmap"); // .pbm
		MIME_TYPE.put("pct", "image/pict"); // .pct .pic
		MIME_TYPE.put("pdb", "chemical/x-pdb"); // .pdb
		MIME_TYPE.put("pdf", "application/pdf"); // .pdf
		MIME_TYPE.put("pgm", "image/x-portable-graymap"); // .pgm
		MIME_TYPE.put("pgn", "application/x-chess-pgn"); // .pgn
		MIME_TYPE.put("pic", "image/pict");
		MIME_TYPE.put("pict", "image/pict");
		MIME_TYPE.put("png", "image/png"); // .png
		MIME_TYPE.put("pnm", "image/x-portable-anymap"); // .pnm
		MIME_TYPE.put("pnt", "image/x-macpaint"); // .pnt .pntg
		MIME_TYPE.put("pntg", "image/x-macpaint");
		MIME_TYPE.put("ppm", "image/x-portable-pixmap"); // .ppm
		MIME_TYPE.put("ppt", "application/vnd.ms-powerpoint"); // .ppt
		MIME_TYPE.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"); // .pptx
		MIME_TYPE.put("pps", "application/vnd.ms-powerpoint"); // .pps
		MIME_TYPE.put("ppsx", "application/vnd.openxmlformats-officedocument.presentationml.slideshow"); // .ppsx
		MIME_TYPE.put("ps", "application/postscript"); // .ps .ai .eps
		MIME_TYPE.put("qt", "video/quicktime");
		MIME_TYPE.put("qti", "image/x-quicktime"); // .qti .qtif
		MIME_TYPE.put("qtif", "image/x-quicktime");
		MIME_TYPE.put("ra", "audio/x-pn-realaudio"); // .ra .ram
		MIME_TYPE.put("ram", "audio/x-pn-realaudio");
		MIME_TYPE.put("ras", "image/x-cmu-raster"); // .ras
		MIME_TYPE.put("rdf", "application/rdf+xml"); // .rdf
		MIME_TYPE.put("rgb", "image/x-rgb"); // .rgb
		MIME_TYPE.put("rm", "application/vnd.rn-realmedia"); // .rm
		MIME_TYPE.put("roff", "application/x-troff"); // .roff .t .tr
		MIME_TYPE.put("rtf", "text/rtf"); // .rtf
		MIME_TYPE.put("rtx", "text/richtext"); // .rtx
		MIME_TYPE.put("sgm", "text/sgml"); // .sgm .sgml
		MIME_TYPE.put("sgml", "text/sgml");
		MIME_TYPE.put("sh", "application/x-sh"); // .sh
		MIME_TYPE.put("shar", "application/x-shar"); // .shar
		MIME_TYPE.put("silo", "model/mesh"); // .silo .mesh .msh
		MIME_TYPE.put("sit", "application/x-stuffit"); // .sit
		MIME_TYPE.put("skd", "application/x-koan"); // .skp .skd .skt .skm
		MIME_TYPE.put("skm", "application/x-koan");
		MIME_TYPE.put("skp", "application/x-koan");
		MIME_TYPE.put("skt", "application/x-koan");
		MIME_TYPE.put("smi", "application/smil"); // .smi .smil
		MIME_TYPE.put("smil", "application/smil");
		MIME_TYPE.put("snd", "audio/basic"); // .snd .au
		MIME_TYPE.put("so", "application/octet-stream"); // .so
		MIME_TYPE.put("spl", "application/x-futuresplash"); // .spl
		MIME_TYPE.put("src", "application/x-wais-source"); // .src
		MIME_TYPE.put("sv4cpio", "application/x-sv4cpio"); // .sv4cpio
		MIME_TYPE.put("sv4crc", "application/x-sv4crc"); // .sv4crc
		MIME_TYPE.put("svg", "image/svg+xml"); // .svg
		MIME_TYPE.put("swf", "application/x-shockwave-flash"); // .swf
		MIME_TYPE.put("t", "application/x-troff"); // .t .tr .roff
		MIME_TYPE.put("tar", "application/x-tar"); // .tar
		MIME_TYPE.put("tcl", "application/x-tcl"); // .tcl
		MIME_TYPE.put("tex", "application/x-tex"); // .tex
		MIME_TYPE.put("texi", "application/x-texinfo"); // .texi .texinfo
		MIME_TYPE.put("texinfo", "application/x-texinfo");
		MIME_TYPE.put("tif", "image/tiff"); // .tif .tiff
		MIME_TYPE.put("tiff", "image/tiff");
		MIME_TYPE.put("tr", "application/x-troff");
		MIME_TYPE.put("tsv", "text/tab-separated-values"); // .tsv
		MIME_TYPE.put("txt", "text/plain"); // .txt .asc
		MIME_TYPE.put("ustar", "application/x-ustar"); // .ustar
		MIME_TYPE.put("vcd", "application/x-cdlink"); // .vcd
		MIME_TYPE.put("vrml", "model/vrml"); // .vrml .wrl
		MIME_TYPE.put("vxml", "application/voicexml+xml"); // .vxml
		MIME_TYPE.put("wav", "audio/x-wav"); // .wav
		MIME_TYPE.put("wbmp", "image/vnd.wap.wbmp"); // .wbmp
		MIME_TYPE.put("wbxml", "application/vnd.wap.wbxml"); // .wbxml
		MIME_TYPE.put("webm", "video/webm");// .webm
		MIME_TYPE.put("wml", "text/vnd.wap.wml"); // .wml
		MIME_TYPE.put("wmlc", "application/vnd.wap.wmlc"); // .wmlc
		MIME_TYPE.put("wmls", "text/vnd.wap.wmlscript"); // .wmls
		MIME_TYPE.put("wmlsc", "application/vnd.wap.wmlscriptc"); // .wmlsc
		MIME_TYPE.put("wmv", "video/x-ms-wmv");// .wmv
		MIME_TYPE.put("wrl", "model/vrml");
		MIME_TYPE.put("xbm", "image/x-xbitmap"); // .xbm
		MIME_TYPE.put("xht", "application/xhtml+xml"); // .xhtml .xht
		MIME_TYPE.put("xhtml", "application/xhtml+xml");
		MIME_TYPE.put("xls", "application/vnd.ms-excel"); // .xls
		MIME_TYPE.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"); // .xlsx
		MIME_TYPE.put("xml", "application/xml"); // .xml .xsl
		MIME_TYPE.put("xpm", "image/x-xpixmap"); // .xpm
		MIME_TYPE.put("xsl", "application/xml");
		MIME_TYPE.put("xslt", "application/xslt+xml"); // .xslt
		MIME_TYPE.put("xul", "application/vnd.mozilla.xul+xml"); // .xul
		MIME_TYPE.put("xwd", "image/x-xwindowdump"); // .xwd
		MIME_TYPE.put("xyz", "chemical/x-xyz"); // .xyz
		MIME_TYPE.put("zip", "application/zip"); // .zip
	}
	private AeolusDownloadUtils(){
		
	}
	/**
	 * 增加文件的MimeType
	 * @param extension 文件扩展名
	 * @param mimeType 对应的MimeType
	 */
	public static void addMimeType(String extension,String mimeType){
		// Writes into the shared static map, so the entry affects every later lookup and replaces
		// any existing type for the same key. Lookups try the exact extension before its lowercase
		// form. A key added in upper case, e.g. "DAT", therefore matches only names ending exactly
		// in ".DAT", while a lowercase key matches any casing.
		MIME_TYPE.put(extension, mimeType);
	}

	/**
	 * 获取常用的mimeType。
	 * @return 扩展名到MimeType的映射
	 */
	public static Map<String, String> getMimeTypes() {
		// Returns the live static map itself, so changes made through it act exactly like
		// addMimeType.
		return MIME_TYPE;
	}
	/**
	 * 编码文件名。
	 * @param data 页面的数据容器
	 * @param fileName 文件名称
	 * @return 编码后的文件名
	 */
	public static String encodeFileName(AeolusData data, String fileName) throws ServiceException {
		
		String fn;
		
		// The header may be absent. StringUtils.contains treats a null text as containing nothing,
		// so a missing User-Agent falls to the non-IE branch.
		String userAgent = data.getHeader("User-Agent");
		
		// Three patterns count as Internet Explorer or Edge: the classic MSIE token, the IE 11
		// signature combining rv:11.0 with like Gecko, and the Edge token alongside like Gecko.
		boolean isIE = StringUtils.contains(userAgent, "MSIE")
				|| (StringUtils.contains(userAgent, "rv:11.0") && StringUtils.contains(userAgent, "like Gecko"))
				|| (StringUtils.contains(userAgent, "like Gecko") && StringUtils.contains(userAgent, "Edge"));
		
		try {
			if (isIE) {
				// These browsers take a percent-encoded name. URLEncoder encodes spaces as plus
				// signs, which would appear literally in the saved name, so they become %20: "my
				// report.pdf" turns into "my+report.pdf" and then "my%20report.pdf".
				fn = StringUtils.replace(URLEncoder.encode(fileName, "UTF-8"), "+", "%20");
			} else {
				StringBuilder sb = new StringBuilder();
				// Other browsers get the name in quotes, with each UTF-8 byte turned into one
				// ISO-8859-1 character. A container writing the header as ISO-8859-1 then sends
				// the raw UTF-8 bytes, and a name holding one two-byte character yields a
				// two-character string. The quotes keep spaces and semicolons in the name from
				// splitting the header value.
				fn = sb.append("\"")
						.append(new String(fileName.getBytes("UTF-8"), "ISO-8859-1"))
						.append("\"")
						.toString();
			}
		} catch (UnsupportedEncodingException exp) {
			// Any charset conversion failure is wrapped with code AD-0003.
			throw new ServiceException("AD-0003", "文件名转换发生异常!", exp);
		}
		return fn;
	}
	
	public static String getMimeType(String fileName) {
		// A null or empty name yields null rather than the octet-stream fallback, and the write
		// methods pass that result straight into setContentType.
		if (StringUtils.isEmpty(fileName)) {
			return null;
		}
		
		// getExtension returns the text after the last dot, or an empty string when there is none.
		// For example, "archive" gives "", which no key matches, so the result is
		// application/octet-stream.
		String ext = FilenameUtils.getExtension(fileName);
		String mime = MIME_TYPE.get(ext);
		
		if (mime == null) {
			// Second try for names in mixed or upper case: "Photo.JPG" misses on "JPG" and then
			// hits "jpg", giving image/jpeg.
			mime = MIME_TYPE.get(ext.toLowerCase());
		}
		
		return mime==null?UNKNOWN_MIME_TYPE:mime;
	}
	/**
	 * 下载文件
	 * @param data
	 * @param file 
	 */
	public static void write(AeolusData data, File file) throws ServiceException {
		// The file's own name on disk is used both for the MIME type and as the download name.
		HttpServletResponse response = data.getHttpServletResponse();
		
		try {
			String mime = getMimeType(file.getName());
			// Content type and headers are set before getOutputStream and the copy, because once
			// the response is committed the container no longer sends header changes.
			response.setContentType(mime);
			response.setHeader("Content-Disposition",
					new StringBuilder("attachment;filename=").append(
							encodeFileName(data, file.getName())).toString());
			// The length comes from the file's size, so the client knows where the body ends. The
			// stream overload has no size and leaves this unset.
			response.setContentLength((int) FileUtils.sizeOf(file));
			
			OutputStream out = response.getOutputStream();
			
			// copyFile opens and closes the source file itself; the response stream is left open
			// for the container to finish.
			FileUtils.copyFile(file, out);
        } catch (IOException e) {
        	// Failures reading the file or writing the response are reported with code AD-0001.
        	throw new ServiceException("AD-0001", "文件读写发生异常!", e);
		}
	}
	/**
	 * 下载文件
	 * @param data 页面的数据容器
	 * @param file 文件对象
	 * @param fileName 文件名称
	 */
	public static void write(AeolusData data, File file, String fileName)
			throws ServiceException {
		// Lets the download name differ from the name on disk, e.g. serving a temporary file under
		// a user-facing title.
		FileInputStream fin = null;
		
		try {
			// A missing or unreadable file fails here, before any header is set, and is reported
			// with code AD-0001.
			fin = new FileInputStream(file);
			// Set here because the stream overload has no size to work from; it has to happen
			// before the delegate writes any body bytes.
			data.getHttpServletResponse().setContentLength((int)FileUtils.sizeOf(file));
			// Ownership of fin passes to the stream overload, which closes it in its finally
			// block.
			write(data,fin, fileName);
		} catch (FileNotFoundException exp) {
			throw new ServiceException("AD-0001", "文件读写发生异常!", exp);
		}
	}
	/**
	 * 下载文件
	 * @param data 页面的数据容器
	 * @param input 文件输入流
	 * @param fileName 生成的文件名
	 */
	public static void write(AeolusData data, InputStream input, String fileName)
			throws ServiceException {
		// This overload sets no content length, so the container frames the body itself unless a
		// caller set the length beforehand, as the File-and-name overload does.
		HttpServletResponse response = data.getHttpServletResponse();
		
		try {
			String mime =getMimeType(fileName);
			
			response.setContentType(mime);
			response.setHeader(
					"Content-Disposition",
					new StringBuilder("attachment;filename=").append(
							encodeFileName(data, fileName)).toString());
			OutputStream out = response.getOutputStream();
			
			// IOUtils.copy reads until end of stream through an internal buffer, so input of any
			// length streams through without being held whole in memory.
			IOUtils.copy(input, out);
		} catch (IOException e) {
			throw new ServiceException("AD-0002", "操作失败,发生IO异常!", e);
		}
		finally {
			try {
				// The caller's stream is closed here whether the copy succeeded or failed, so
				// callers must not reuse it after this call.
				input.close();
			} catch (IOException e) {
				throw new ServiceException("AD-0002", "操作失败,发生IO异常!", e);
			}
		}
	}
	/**
	 * 下载文件
	 * @param data 页面的数据容器
	 * @param datas 文件的byte[]
	 * @param fileName 生成的文件名
	 */
	public static void write(AeolusData data, byte[] datas, String fileName)
			throws ServiceException {
		// Suited to content already held in memory, such as a generated report.
		HttpServletResponse response = data.getHttpServletResponse();
		
		try {
			String mime = getMimeType(fileName);
			response.setContentType(mime);
			response.setHeader(
					"Content-Disposition",
					new StringBuilder("attachment;filename=").append(
							encodeFileName(data, fileName)).toString());
			// The array length gives the exact body size, so the header can be set before writing.
			response.setContentLength(datas.length);
			
			OutputStream out = response.getOutputStream();
			// Writes the whole array in one call; the response stream is not closed here.
			IOUtils.write(datas, out);
		} catch (IOException e) {
			throw new ServiceException("AD-0002", "操作失败,发生IO异常!", e);
		}
	}
}
