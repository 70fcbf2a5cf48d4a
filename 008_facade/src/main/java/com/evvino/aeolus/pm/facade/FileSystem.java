/*
 * Exposes a set of HTTP endpoints, guarded at super-user level, that browse and change the
 * server's file system. Each endpoint takes paths as URL-safe Base64 strings and decodes them into
 * File objects. Each endpoint checks existence and type before acting and reports failures as
 * ServiceException. The listing endpoint produces the Base64 "path" values that the client sends
 * back as fn, pn, todir or pd to the other endpoints. Block reading uses a private
 * RandomAccessFile helper and an XML escaper to return one slice of a text file per call, plus the
 * offsets the client needs to request the next slice.
 */
package com.evvino.aeolus.pm.facade;

import com.evvino.aeolus.annotation.Handler;
import com.evvino.aeolus.annotation.HttpMethod;
import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.annotation.PathParam;
import com.evvino.aeolus.annotation.QueryParam;
import com.evvino.aeolus.authorize.annotation.Level;
import com.evvino.aeolus.authorize.annotation.Permission;
import com.evvino.aeolus.authorize.utlis.LogUtils;
import com.evvino.aeolus.authorize.utlis.SystemParamUtils;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.download.util.AeolusDownloadUtils;
import com.evvino.aeolus.exception.FacadeException;
import com.evvino.aeolus.exception.ServiceException;
import com.evvino.aeolus.exception.ValidateException;
import com.evvino.aeolus.upload.handler.MultipartFormDataHandler;
import com.evvino.aeolus.util.TimestampUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every endpoint in this class needs SuperUserAccess, and each path below is relative to /pm/fs.
 */
@Permission(Level.SuperUserAccess)
@Path(value="/pm/fs", desc="文件系统服务接口")
public class FileSystem{
	
	/**
	 * The largest number of bytes that read requests from the RandomAccessFile in one call, and
	 * the size of its reusable buffer.
	 */
	private static final int BUFF_SIZE = 4096;

	private static Logger logger=LoggerFactory.getLogger(FileSystem.class);

	/**
	 * 获取指定目录下的所有文件列表
	 * @param parentName 父目录路径名称,进行base64编码后,为空时返回根目录列表
	 * @param data 系统当前会话的参数
	 * @return 指定目录下的所有文件或目录列表
	 * @throws FacadeException 服务异常, ServiceException
	 */
	@Path(value="ls", desc="获取指定目录下的所有文件列表")
	@HttpMethod("POST")
	public List<Record<String, Object>> getFiles(@QueryParam("pn") String parentName, AeolusData data) throws FacadeException{
		logger.debug(LogUtils.format("获取指定目录下的所有文件列表",  data));
		// A null parent stands for "list the file system roots" and is the case when pn is absent
		// or empty.
		File parent = null;
		if(!StringUtils.isEmpty(parentName)){
			// The Base64 bytes are turned into a String with the platform default charset,
			// matching how the "path" column is encoded below.
			parentName = new String(Base64.decodeBase64(parentName));
			logger.debug(LogUtils.format("父路径为:",  parentName));
			parent = new File(parentName);
		}
		// Listing continues only for the roots or an existing directory. A path that names a plain
		// file or nothing at all ends in the exception below.
		if(parent==null||(parent.exists()&&parent.isDirectory())){//为null或者合法目录
			File[] ls = null;
			if(parent==null){
				//\C:\D:\F:\等等
				 ls = File.listRoots();
			}else{
				//过滤
			    final Record<String,Object> params = data.getRecord();
				// The filter runs once per child and reads name, MIN_TIMESTMP and MAX_TIMESTMP
				// from the request record on every call, so the whole listing uses one set of
				// criteria.
				FileFilter filter = new FileFilter(){
					@Override
					public boolean accept(File file) {
						String name = params.getString("name");
						Long min = 0l;
						// By default the upper bound is one day past now, so files with a slightly
						// future modification time still pass.
						Long max = System.currentTimeMillis()+DateUtils.MILLIS_PER_DAY;
						String minTimestmp= params.getString("MIN_TIMESTMP");
						String maxTimestmp=params.getString("MAX_TIMESTMP");
						// An unparsable minimum date is treated as no lower bound rather than
						// rejecting the request.
						try{
							if(StringUtils.isNotEmpty(minTimestmp))
								min = TimestampUtils.getOneDayStartTimestamp(minTimestmp);
						}catch(ValidateException ve){
							min = 0l;
						}
						// An unparsable maximum date falls back to the same one-day-ahead default.
						try{
							if(StringUtils.isNotEmpty(maxTimestmp))
								max = TimestampUtils.getOneDayEndTimestamp(maxTimestmp);
						}catch(ValidateException ve){
							max =  System.currentTimeMillis()+DateUtils.MILLIS_PER_DAY;
						}
						// The name test is a case-sensitive substring match on the file name only,
						// and an empty name matches everything.
						boolean nameMatch = StringUtils.isEmpty(name) ? true : StringUtils.contains(file.getName(), name);
						// Both bounds are inclusive. For example, with MIN_TIMESTMP and
						// MAX_TIMESTMP on the same day, only files whose lastModified falls
						// between that day's start and end timestamps are kept.
						boolean timeMatch = min<=file.lastModified()&&max>=file.lastModified();
						if(nameMatch && timeMatch){
							return true;
						}
						return false;
					}
				};
				ls = parent.listFiles(filter);
			}
			List<Record<String, Object>> files = new LinkedList<Record<String,Object>>();
			// listFiles can return null, for example when the directory cannot be read, and that
			// case yields an empty list just like an empty directory.
			if(ls!=null && ls.length>0){
				Record<String, Object> file = null;
				String pathB64 = null;
				String name = null;
				for(File f : ls){
					file = new RecordImpl<String, Object>();
					//盘符要去掉\ :
					name = f.getName();
					// A root has an empty getName(), so its display name comes from the path with
					// ":\" removed. For example, "C:\" becomes "C".
					if(parent==null){
						name = StringUtils.replace(f.getPath(), ":\\", "");
					}
					// The Base64 "path" is the value the client passes back as pn or fn, so the
					// client can navigate without sending raw paths.
					pathB64 = Base64.encodeBase64URLSafeString(f.getAbsolutePath().getBytes());
					// id and pid are MD5 hex digests of absolute paths, which lets the client link
					// children to parents. Roots get a null pid.
					file.setColumn("id", DigestUtils.md5Hex(f.getAbsolutePath()))
						.setColumn("pid", parent==null?null:DigestUtils.md5Hex(parent.getAbsolutePath()))
						.setColumn("name", name)
						.setColumn("canExecute", f.canExecute())
						.setColumn("canRead", f.canRead())
						.setColumn("canWrite", f.canWrite())
						.setColumn("file", f.isFile())
						.setColumn("directory", f.isDirectory())
						.setColumn("hidden", f.isHidden())
						.setColumn("absolute", f.isAbsolute())
						.setColumn("absolutePath", f.getAbsolutePath())
						.setColumn("path", pathB64)
						.setColumn("extension", StringUtils.lowerCase(FilenameUtils.getExtension(name)))
						.setColumn("contentType", f.isFile()?AeolusDownloadUtils.getMimeType(name):null)
						.setColumn("lastModified", f.lastModified())
						.setColumn("length", f.length());
					files.add(file);
				}
			}
			return files;
		}else{
			// The message shows "null" only if the parent is null, but that case never reaches
			// here.
			throw new ServiceException("","["+parent+"]不是有效目录,或者目录不存在!");
		}
	}
	
	
	/**
	 * 下载文件
	 * @param type 下载方式, 0 返回内容下载
	 * @param fileName 文件全路径名称,进行base64编码后
	 * @param data 系统当前会话的参数
	 * @throws FacadeException 服务异常, ServiceException
	 */
	@Path(value="dl/{type}", desc="下载文件")
	@HttpMethod("GET")
	public void downloadFile(@PathParam("type") int type, @QueryParam("fn") String fileName, AeolusData data) throws FacadeException{
		logger.debug(LogUtils.format("下载文件", type, fileName, data));
		// An empty name is an error here, whereas removeFile silently ignores it.
		if(StringUtils.isEmpty(fileName)){
			throw new ServiceException("","要下载的文件不允许为空!");
		}
		fileName = new String(Base64.decodeBase64(fileName));
		File target = new File(fileName);
		if(target.exists()&&target.isFile()){
			HttpServletResponse response = data.getHttpServletResponse();
			// reset clears any headers and buffered output already set on the response before the
			// file headers are written.
			response.reset();
			// Type 0 streams the raw bytes inline with a MIME type derived from the name. Any
			// other value hands the file to AeolusDownloadUtils.write.
			if(type==0){//返回内容下载
				response.setContentType(AeolusDownloadUtils.getMimeType(fileName));
				response.setHeader("Content-Disposition", "inline; filename="+AeolusDownloadUtils.encodeFileName(data, fileName));
				OutputStream out = null;
				try {
					out = response.getOutputStream();
					FileUtils.copyFile(target, out);
				} catch (IOException e) {
					throw new ServiceException("","下载文件时发生异常!", e);
				}
			}else{
				AeolusDownloadUtils.write(data, target);
			}
		}else{
			throw new ServiceException("","["+target+"]不存在,或者不是一个有效文件!");
		}
	}
	
	/**
	 * 删除文件
	 * @param fileName 文件全路径名称,进行base64编码后
	 * @param data 系统当前会话的参数
	 * @throws FacadeException 服务异常, ServiceException
	 */
	@Path(value="rm", desc="删除文件")
	@HttpMethod("POST")
	public void  removeFile(@QueryParam("fn") String fileName, AeolusData data) throws FacadeException{
		logger.debug(LogUtils.format("删除文件", fileName, data));
		// Removing with no name is a no-op, not an error.
		if(StringUtils.isEmpty(fileName)){
			return;
		}
		fileName = new String(Base64.decodeBase64(fileName));
		File target = new File(fileName);
		//文件或者目录存在再删除
		if(!target.exists()){
			// A missing target also returns quietly, so deleting twice is harmless.
			return;
		}
		// deleteQuietly removes directories recursively and swallows failures, so the caller gets
		// no signal when nothing was deleted.
		FileUtils.deleteQuietly(target);
	}
	
	/**
	 * 重命名
	 * @param fileName 文件全路径名称,进行base64编码后
	 * @param newName 新名称
	 * @param data 系统当前会话的参数
	 * @throws FacadeException 服务异常, ServiceException
	 */
	@Path(value="rename", desc="重命名")
	@HttpMethod("POST")
	public void  renameFile(@QueryParam("fn") String fileName, @QueryParam("nfn") String newName, AeolusData data) throws FacadeException{
		logger.debug(LogUtils.format("重命名", fileName, newName, data));
		if(StringUtils.isEmpty(fileName)){
			throw new ServiceException("","源文件不允许为空!");
		}
		if(StringUtils.isEmpty(newName)){
			throw new ServiceException("","目标文件名不允许为空!");
		}
		fileName = new String(Base64.decodeBase64(fileName));
		File src = new File(fileName);
		//源文件或者目录必须存在
		if(!src.exists()){
			throw new ServiceException("","["+src+"]不存在!");
		}
		// The new name is resolved against the source's parent directory, so a rename keeps the
		// entry in the same directory.
		File target = new File(src.getParentFile(), newName);
		// renameTo reports failure only through its boolean, for example when the target exists or
		// the move crosses file systems.
		if(!src.renameTo(target)){
			throw new ServiceException("","["+src+"]重命名为["+target+"]失败!");
		}
	}
	
	/**
	 * 新建文件夹
	 * @param parentName 父文件路径名称,进行base64编码后
	 * @param dirName 文件夹名称
	 * @param data 系统当前会话的参数
	 * @throws FacadeException 服务异常, ServiceException
	 */
	@Path(value="mkdir", desc="新建文件夹")
	@HttpMethod("POST")
	public void mkdir(@QueryParam("pn") String parentName, @QueryParam("name") String dirName, AeolusData data)throws FacadeException{
		logger.debug(LogUtils.format("新建文件夹", parentName, dirName, data));
		if(StringUtils.isEmpty(parentName)){
			throw new ServiceException("","父目录不允许为空!");
		}
		if(StringUtils.isEmpty(dirName)){
			throw new ServiceException("","文件夹名称不允许为空!");
		}
		parentName = new String(Base64.decodeBase64(parentName));
		File parent = new File(parentName);
		if(parent.exists()&&parent.isDirectory()){//合法目录
			File dir = new File(parent, dirName);
			// mkdir creates exactly one level and returns false both when the directory already
			// exists and when creation fails.
			if(!dir.mkdir()){
				throw new ServiceException("","["+dir+"]已存在,或者创建失败!");
			}
		}else{
			throw new ServiceException("","["+parent+"]不存在,或者不是一个有效目录!");
		}
	}
	
	/**
	 * 拷贝文件
	 * @param fileName 文件全路径名称,进行base64编码后
	 * @param dirName 目标文件路径名称,进行base64编码后
	 * @param name 目标文件名称
	 * @param data 系统当前会话的参数
	 * @throws FacadeException 服务异常, ServiceException
	 */
	@Path(value="copy", desc="拷贝文件")
	@HttpMethod("POST")
	public void  copy(@QueryParam("fn") String fileName, @QueryParam("todir") String dirName, @QueryParam("name") String name,  AeolusData data) throws FacadeException{

		logger.debug(LogUtils.format("拷贝文件", fileName, dirName, name, data));
		if(StringUtils.isEmpty(fileName)){
			throw new ServiceException("","源文件不允许为空!");
		}
		
		if(StringUtils.isEmpty(dirName)){
			throw new ServiceException("","目标目录不允许为空!");
		}
		if(StringUtils.isEmpty(name)){
			throw new ServiceException("","目标文件不允许为空!");
		}
		fileName = new String(Base64.decodeBase64(fileName));
		File src = new File(fileName);
		//源文件或者目录必须存在
		if(!src.exists()){
			throw new ServiceException("","["+src+"]不存在!");
		}
		dirName = new String(Base64.decodeBase64(dirName));
		File dir = new File(dirName);
		// The destination must already be an existing directory, and name is the new entry created
		// inside it.
		if(dir.exists()&&dir.isDirectory()){//合法目录
			//目标文件的完整路径
			File target = new File(dir, name);
			//文件名冲突时不拷贝
			if(target.exists()){
				throw new ServiceException("","["+target+"]已存在!");
			}else{
				try {
					// Directories are copied recursively with their contents. Plain files are
					// copied byte for byte.
					if(src.isDirectory()){
						FileUtils.copyDirectory(src, target);
					}else{
						FileUtils.copyFile(src, target);
					}
				} catch (IOException e) {
					throw new ServiceException("","拷贝失败!",e);
				}
			}
		}else{
			throw new ServiceException("","["+dir+"]不存在,或者不是一个有效目录!");
		}
	}
	
	/**
	 * 移动文件
	 * @param fileName 文件全路径名称,进行base64编码后
	 * @param dirName 目标文件路径名称,进行base64编码后
	 * @param name 目标文件名称
	 * @param data 系统当前会话的参数
	 * @throws FacadeException 服务异常, ServiceException
	 */
	@Path(value="move", desc="移动文件")
	@HttpMethod("POST")
	public void  move(@QueryParam("fn") String fileName, @QueryParam("todir") String dirName, @QueryParam("name") String name,  AeolusData data) throws FacadeException{
		logger.debug(LogUtils.format("移动文件",  fileName,  dirName, name, data));
		if(StringUtils.isEmpty(fileName)){
			throw new ServiceException("","源文件不允许为空!");
		}
		
		if(StringUtils.isEmpty(dirName)){
			throw new ServiceException("","目标目录不允许为空!");
		}
		
		if(StringUtils.isEmpty(name)){
			throw new ServiceException("","目标文件不允许为空!");
		}
		
		fileName = new String(Base64.decodeBase64(fileName));
		File src = new File(fileName);
		//源文件或者目录必须存在
		if(!src.exists()){
			throw new ServiceException("","["+src+"]不存在!");
		}
		dirName = new String(Base64.decodeBase64(dirName));
		File dir = new File(dirName);
		if(dir.exists()&&dir.isDirectory()){//合法目录
			//目标文件的完整路径
			File target = new File(dir, name);
			//文件名冲突时不移动
			if(target.exists()){
				throw new ServiceException("","["+target+"]已存在!");
			}else{
				try {
					// Directories and files need different FileUtils calls, and each call fails
					// with an IOException if the move cannot be completed.
					if(src.isDirectory()){
						FileUtils.moveDirectory(src, target);
					}else{
						FileUtils.moveFile(src, target);
					}
				} catch (IOException e) {
					throw new ServiceException("","移动文件失败!",e);
				}
			}
		}else{
			throw new ServiceException("","["+dir+"]不存在,或者不是一个有效目录!");
		}
	}
	
	/**
	 * 上传文件
	 * @param data 系统当前会话的参数
	 * @throws FacadeException 服务异常, ServiceException
	 */
	@Path(value="up", desc="上传文件")
	@HttpMethod("POST")
	@Handler(value=MultipartFormDataHandler.class)
	public void upload(AeolusData data) throws FacadeException{
		logger.debug(LogUtils.format("上传文件",  data));

		Record<String,Object> record =  data.getRecord();
		// The file part is present only because the MultipartFormDataHandler named on this method
		// parsed the multipart body into data.
		FileItem fileItem = (FileItem)data.getParam("file");
		if(fileItem==null){
			throw new ServiceException("","附件不允许为空!");
		}
		String parentDir = record.getString("pd");
		if(StringUtils.isEmpty(parentDir)){
			throw new ServiceException("","父目录不允许为空!");
		}
		parentDir = new String(Base64.decodeBase64(parentDir));
		File parent = new File(parentDir);
		if(parent.exists()&&parent.isDirectory()){
			// The stored name is whatever name the uploaded item reports, placed inside the
			// decoded parent directory.
			String fileName = fileItem.getName();
			File target = new File(parent, fileName);
			try {
				// FileItem.write declares a plain Exception, so any failure is logged and wrapped.
				fileItem.write(target);
			}catch (Exception e) {
				logger.error(LogUtils.format("保存附件发生异常!"), e);
				throw new ServiceException("","保存附件发生异常!", e);
			}
		}else{
			throw new ServiceException("","["+parent+"]不存在,或者不是一个有效目录!");
		}
	}
	
	/**
	 * 获取以指定大小分割指定页码的区块内容
	 * @param start 起始字节
	 * @param offset 偏移量
	 * @param fileName 文件全路径名称,进行base64编码后
	 * @param charsetName 文件编码
	 * @param data 系统当前会话的参数
	 * @return 文件片断内容及读取位置信息
	 * @throws FacadeException 服务异常, ServiceException
	 */
	@Path(value="showfbc/{start}/{offset}", desc="获取以指定大小分割指定页码的区块内容")
	@HttpMethod("GET")
	public Record<String, Object> getFileBlockContent(@PathParam("start") long start,
			@PathParam("offset") long offset, @QueryParam("fn") String fileName,  @QueryParam("charset") String charsetName, AeolusData data) throws FacadeException{
		
		logger.debug(LogUtils.format("获取以指定大小分割指定页码的区块内容", start, offset, fileName, data));
		
		
		if(StringUtils.isEmpty(fileName)){
			throw new ServiceException("","源文件不允许为空!");
		}
		
		// Start is a zero-based byte position, and offset is the maximum number of bytes to
		// return.
		if(start<0){
			throw new ServiceException("","起始位置不允许小于0!");
		}
		
		if(offset<=0){
			throw new ServiceException("","偏移量必须大于0!");
		}
		fileName = new String(Base64.decodeBase64(fileName));
		
		File target = new File(fileName);
		if(!target.exists()){
			throw new ServiceException("","文件不存在!");
		}else if(!target.isFile()){
			throw new ServiceException("","不是一个标准文件!");
		}else{
			//文件长度
			long length = target.length();
			// A start at or past the end means there is nothing left to read, and the client
			// receives this exception as its end-of-file signal.
			if(start>=length){
				throw new ServiceException("","已经到达文件末尾!");
			}
			
			// The last block is clipped to what remains. For example, with length 10000, start
			// 8192 and offset 4096, readLength is 1808 and N_START becomes 10000.
			long readLength  = offset;
			if(start+offset>length)
				readLength = length-start;
			
			
			Record<String, Object> result = read(target, start, readLength, charsetName);
			// N_START is where the next request should begin. N_LENGTH lets the client tell how
			// far through the file it is.
			result.setColumn("N_START", start+readLength);
			result.setColumn("N_OFFSET", offset);
			result.setColumn("N_LENGTH", length);
			return result;
		}
	}
	
	/**
	 * Reads up to length bytes from start into memory, decodes them with the given charset or the
	 * configured default, and returns the XML-escaped text along with the number of bytes actually
	 * read.
	 */
	private static Record<String,Object> read(File target, long start, long length, String charsetName) throws ServiceException {
		RandomAccessFile raf = null;
		ByteArrayOutputStream out = null;
		try {
			raf = new RandomAccessFile(target, "r");
			out = new ByteArrayOutputStream();
			//移动到起始位置
			raf.seek(start);
			//读取的字节
			byte[] buffer = new byte[BUFF_SIZE];
			//已经读到的字节总数
			long readLength = 0;
			//可以读到的字节数
			long canRead = length - readLength;
			//int单次实际读取的字节数
			int n = 0;
			//int型要读取的字节数
			int len = 0;
			// For example, with length 5000 the loop reads 4096 bytes, then 904 bytes, and stops
			// when canRead reaches 0.
			while (0<canRead) {
				if(canRead>BUFF_SIZE){
					len = BUFF_SIZE;
				}else{
					len = (int)canRead;
				}
				//实际读到的值在 -1到len之间
				n=raf.read(buffer, 0, len);
				// -1 means end of file was reached early, for example if the file shrank after its
				// length was taken. The bytes gathered so far are still returned.
				if(-1==n){
					break;
				}
				readLength += n;
				//更新可读长度
				canRead = length - readLength;
				out.write(buffer, 0, n);
			}
			// toByteArray on a ByteArrayOutputStream still works after the stream is closed, so
			// closing before decoding does not lose data.
			out.flush();
			
			//关闭连接
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(raf);
			
			Record<String,Object> result = new RecordImpl<String, Object>();
			// An empty charset falls back to the file.encoding system parameter, with GBK when
			// that parameter is unset.
			if(StringUtils.isEmpty(charsetName)){
				//未指定编码时取系统参数file.encoding,默认GBK
				charsetName = SystemParamUtils.getProperty("file.encoding", "GBK");
			}
			// An unknown charset name raises UnsupportedEncodingException, an IOException, which
			// becomes the ServiceException below. A block boundary can split a multi-byte
			// character, so the text may start or end with a garbled character.
			result.setColumn("V_CONTENT", escapeXml(new String(out.toByteArray(), charsetName)));
			result.setColumn("N_READ_LENGTH", readLength);
			return result;
		} catch (IOException e) {
			throw new ServiceException("","读取文件块发生异常!", e);
		} finally {
			// The finally block closes both streams again, and that is harmless because
			// closeQuietly ignores repeat closes and errors.
			IOUtils.closeQuietly(out);
			IOUtils.closeQuietly(raf);
		}
	}
	
	/**
	 * 屏蔽特殊字符
	 * @param value 过滤前的字符串
	 * @return 过滤后的字符串
	 */
	private static String escapeXml(String value){
		// Null and empty input are returned unchanged.
		if (value == null||value.length() == 0) {
			return value;
		}
		int len = value.length();
		// The builder is created only when the first special character appears, so a string with
		// no specials is returned as the same instance.
		StringBuilder buf = null;
		for (int i=0; i < len; i++) {
			char ch = value.charAt(i);
			switch (ch) {
			case ('&') :
				if (buf == null) {	
					// On first use, the untouched prefix before position i is copied in so that no
					// earlier characters are lost. The capacity of twice the length leaves room
					// for the entities.
					buf = new StringBuilder(len*2);
					if(i>0){
						buf.append(value.substring(0, i));
					}
				}
				buf.append("&amp;");
				break;
			case ('<') :
				if (buf == null) {
					buf = new StringBuilder(len*2);
					if(i>0){
						buf.append(value.substring(0, i));
					}
				}
				buf.append("&lt;");
				break;
			case ('>') :
				if (buf == null) {
					buf = new StringBuilder(len*2);
					if(i>0){
						buf.append(value.substring(0, i));
					}
				}
				buf.append("&gt;");
				break;	
			case ('\'') :
				if (buf == null) {
					buf = new StringBuilder(len*2);
					if(i>0){
						buf.append(value.substring(0, i));
					}
				}
				buf.append("&apos;");
				break;
			case ('\"') :
				if (buf == null) {
					buf = new StringBuilder(len*2);
					if(i>0){
						buf.append(value.substring(0, i));
					}
				}
				buf.append("&quot;");
				break;
			// Ordinary characters are appended only once a builder exists. Before that point, they
			// are covered by the prefix copy.
			default :
				if (buf != null) {
					buf.append(ch);
				}
				break;
			}
		}
		// For example, "a<b" becomes "a&lt;b", while "abc" comes back as the original object.
		if (buf != null) {
			return buf.toString();
		} else {
			return value;
		}
	}

	
}
