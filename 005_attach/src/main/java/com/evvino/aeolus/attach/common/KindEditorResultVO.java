/*
 * Builds the reply objects returned to the KindEditor rich-text editor for uploads and for its
 * file manager. createUploadSuccessResult and createUploadFailResult produce upload replies,
 * either error 0 with a full URL or error 1 with a message. createMgrResult fills the current and
 * parent directory fields, the download URL prefix, the count and a list of FileInfo. That list
 * comes from the private valueOf, which calls FileInfo.valueOf once per attachment record. Fields
 * a factory does not set stay null. equals, hashCode and toString all cover every instance field.
 */
package com.evvino.aeolus.attach.common;

import com.evvino.aeolus.JsonToStringStyle;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.data.AeolusData;

import java.io.Serializable;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * KindEditor富文本编辑器,上传响应VO
 */
public class KindEditorResultVO implements Serializable {
  private static final long serialVersionUID = 6873759806416110241L;

  /**
   * 错误代码
   */
  private Integer error;
  /**
   * 访问资源路径
   */
  private String url;
  /**
   * 错误信息
   */
  private String message;
  /**
   * 文件下载地址前缀
   */
  private String downloadURL;
  /**
   * 当前目录ID
   */
  private String currentDirID;
  /**
   * 当前目录名称
   */
  private String currentDirName;
  /**
   * 上级目录ID
   */
  private String moveupDirID;
  /**
   * 文件列表
   */
  private List<FileInfo> fileList;
  /**
   * 列表文件总数
   */
  private Integer totalCount;

  /**
   * kindEditor文件列表管理显示的文件信息
   */
  public static class FileInfo implements Serializable {
    private static final long serialVersionUID = 8433474045152396750L;
    /**
     * 文件名
     */
    private String fileName;
    /**
     * 文件大小
     */
    private Long fileSize;
    /**
     * 文件类型
     */
    private String fileType;
    /**
     * 是否有文件
     */
    private Boolean hasFile;
    /**
     * 是否为目录
     */
    private Boolean directory;
    /**
     * 是否为图片
     */
    private Boolean image;
    /**
     * 创建时间
     */
    private String createTime;
    /**
     * 文件ID
     */
    private String fileID;

    /**
     * 根据附件信息，创建显示的文件信息
     * @param attachment
     * @return
     */
    public static FileInfo valueOf(Record<String, Object> attachment) throws ParseException {
      // A null record yields null, and the list builder adds that null as an entry rather than
      // skipping it.
      if(attachment==null){
        return null;
      }
      Boolean image = false;
      Boolean dir=false;
      // Only the exact string "1" counts as true; "0", null or any other text leaves the flag
      // false.
      if("1".equals(attachment.getString("N_IS_IMAGE"))){
        image = true;
      }
      if("1".equals(attachment.getString("N_IS_DIR"))){
        dir = true;
      }
      FileInfo file = new FileInfo();
      file.setFileID(attachment.getString("ATTACH_ID"));
      file.setCreateTime(attachment.getString("D_CREATE_TIME"));
      file.setDirectory(dir);
      file.setFileName(attachment.getString("V_NAME"));
      file.setFileType(attachment.getString("V_EXTENSION"));
      file.setImage(image);
      // Directories report hasFile true and size 0. Files report hasFile false and parse N_SIZE as
      // a decimal long, so a missing or non-numeric N_SIZE throws NumberFormatException.
      if(dir){
        file.setHasFile(true);
        file.setFileSize(0l);
      }else {
        file.setHasFile(false);
        file.setFileSize(Long.parseLong(attachment.getString("N_SIZE")));
      }
      return file;
    }

    public String getFileName() {
      return fileName;
    }

    public void setFileName(String fileName) {
      this.fileName = fileName;
    }

    public Long getFileSize() {
      return fileSize;
    }

    public void setFileSize(Long fileSize) {
      this.fileSize = fileSize;
    }

    public String getFileType() {
      return fileType;
    }

    public void setFileType(String fileType) {
      this.fileType = fileType;
    }

    public Boolean getHasFile() {
      return hasFile;
    }

    public void setHasFile(Boolean hasFile) {
      this.hasFile = hasFile;
    }

    public Boolean getDirectory() {
      return directory;
    }

    public void setDirectory(Boolean directory) {
      this.directory = directory;
    }

    public Boolean getImage() {
      return image;
    }

    public void setImage(Boolean image) {
      this.image = image;
    }

    public String getCreateTime() {
      return createTime;
    }

    public void setCreateTime(String createTime) {
      this.createTime = createTime;
    }

    public String getFileID() {
      return fileID;
    }

    public void setFileID(String fileID) {
      this.fileID = fileID;
    }

    @Override
    public int hashCode() {
      // The hash uses the same eight fields as equals, so equal FileInfo objects hash alike.
      return new HashCodeBuilder(-588414873, 1767316999).append(fileSize).append(createTime).append(fileType).append(fileID).append(directory).append(fileName).append(image).append(hasFile).toHashCode();
    }

    @Override
    public boolean equals(Object object) {
      // instanceof also returns false for null, so no separate null check is needed.
      if (!(object instanceof FileInfo)) {
        return false;
      }
      FileInfo rhs = ((FileInfo) object);
      return new EqualsBuilder().append(fileSize, rhs.fileSize).append(createTime, rhs.createTime).append(fileType, rhs.fileType).append(fileID, rhs.fileID).append(directory, rhs.directory).append(fileName, rhs.fileName).append(image, rhs.image).append(hasFile, rhs.hasFile).isEquals();
    }

    @Override
    public String toString() {
      return new ToStringBuilder(this, JsonToStringStyle.JSON_STYLE).append("fileSize", fileSize).append("createTime", createTime).append("fileType", fileType).append("fileID", fileID).append("directory", directory).append("fileName", fileName).append("image", image).append("hasFile", hasFile).toString();
    }
  }


  public Integer getError() {
    return error;
  }

  public void setError(Integer error) {
    this.error = error;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  /**
   * 创建上传成功的响应结果
   * @param request
   * @return
   */
  public static KindEditorResultVO createUploadSuccessResult(HttpServletRequest request,String downloadRelativePath,String attachmentID){
    // getContextPath is empty for an application at the root, and otherwise begins with a slash,
    // so it joins directly after the port.
    String path = request.getContextPath();
    // A non-empty "serverPort" attribute on the servlet context overrides the port, for example
    // when the client-facing port differs from the one the request arrived on; otherwise the
    // request's own port is used.
    String servetPort = (String)request.getSession().getServletContext().getAttribute("serverPort");
    if(StringUtils.isEmpty(servetPort)){
      servetPort = request.getServerPort()+"";
    }
    String basePath = request.getScheme()+"://"+request.getServerName()+":"+servetPort+path+"/";
    // The relative path and the attachment ID are joined with no separator, so
    // downloadRelativePath must end with its own slash or the ID runs into its last segment.
    String url = basePath+downloadRelativePath+attachmentID;
    KindEditorResultVO result = new KindEditorResultVO();
    // Error 0 signals success to the editor; message stays null.
    result.setError(0);
    result.setUrl(url);
    return result;
  }

  /**
   * 创建上传失败的响应结果
   * @param message
   * @return
   */
  public static KindEditorResultVO createUploadFailResult(String message){
    KindEditorResultVO result = new KindEditorResultVO();
    // Error 1 signals failure; url stays null, so the editor shows only the message.
    result.setError(1);
    result.setMessage(message);
    return result;
  }

  public String getDownloadURL() {
    return downloadURL;
  }

  public void setDownloadURL(String downloadURL) {
    this.downloadURL = downloadURL;
  }

  public String getCurrentDirID() {
    return currentDirID;
  }

  public void setCurrentDirID(String currentDirID) {
    this.currentDirID = currentDirID;
  }

  public String getCurrentDirName() {
    return currentDirName;
  }

  public void setCurrentDirName(String currentDirName) {
    this.currentDirName = currentDirName;
  }

  public String getMoveupDirID() {
    return moveupDirID;
  }

  public void setMoveupDirID(String moveupDirID) {
    this.moveupDirID = moveupDirID;
  }

  public List<FileInfo> getFileList() {
    return fileList;
  }

  public void setFileList(List<FileInfo> fileList) {
    this.fileList = fileList;
  }

  public Integer getTotalCount() {
    return totalCount;
  }

  public void setTotalCount(Integer totalCount) {
    this.totalCount = totalCount;
  }

  /**
   * 根据附件文件列表值对象，创建文件列表信息
   * @param attachments 目录下的附件列表
   * @return 编辑器的文件列表
   */
  private static List<FileInfo> valueOf(List<Record<String, Object>> attachments)
      throws ParseException {
    // A null list gives a null file list rather than an empty one.
    if (attachments == null) {
      return null;
    }
    // Records are converted in their given order, so the editor lists files in the order the
    // caller supplied.
    List<FileInfo> files = new LinkedList<FileInfo>();
    for (Record<String, Object> attachment : attachments) {
      files.add(FileInfo.valueOf(attachment));
    }
    return files;
  }

  /**
   * 根据数据，创建文件管理模式的返回结果
   * @param aeolusData 请求数据
   * @param downloadRelativePath 下载相对路径
   * @param dir 当前目录
   * @param attachments 目录下的附件列表
   * @return 文件管理模式的返回结果
   */
  public static KindEditorResultVO createMgrResult(AeolusData aeolusData,
      String downloadRelativePath, Record<String, Object> dir,
      List<Record<String, Object>> attachments)
      throws ParseException {
    //创建文件下载地址前缀
    String path = aeolusData.getBasePath();
    // Unlike createUploadSuccessResult, the base comes from aeolusData and not from the request.
    // One slash is appended, so a downloadRelativePath that begins with a slash produces a double
    // slash.
    String basePath = path + "/";
    //文件下载地址
    String url = basePath + downloadRelativePath;

    // attachments must not be null here, because its size() is read directly when totalCount is
    // set.
    KindEditorResultVO result = new KindEditorResultVO();
    //设置当前文件夹
    if(dir!=null){
      result.setCurrentDirID(dir.getString("ATTACH_TYPE_ID"));
      result.setCurrentDirName(dir.getString("V_NAME"));
      // A missing V_PARENT_ID becomes an empty string, so a top-level directory reports the same
      // empty move-up ID as the case with no directory at all.
      result.setMoveupDirID(dir.getString("V_PARENT_ID")==null?"":dir.getString("V_PARENT_ID"));
    }else{
      // With no directory record, all three directory fields are empty strings rather than null.
      result.setCurrentDirID("");
      result.setCurrentDirName("");
      result.setMoveupDirID("");
    }

    //下载路径前缀
    result.setDownloadURL(url);

    //文件总数
    result.setTotalCount(attachments.size());

    //文件列表
    result.setFileList(valueOf(attachments));
    // totalCount is the number of records passed in, which equals the length of fileList because
    // null records are kept as entries.
    return result;
  }

  @Override
  public int hashCode() {
    // The hash covers the same nine fields as equals, in step with it, so equal results hash
    // alike.
    return new HashCodeBuilder(325440567, 1036121001).append(message).append(fileList).append(downloadURL).append(error).append(totalCount).append(moveupDirID).append(currentDirName).append(currentDirID).append(url).toHashCode();
  }

  @Override
  public boolean equals(Object object) {
    // Any object that is not a KindEditorResultVO, including null, is unequal.
    if (!(object instanceof KindEditorResultVO)) {
      return false;
    }
    KindEditorResultVO rhs = ((KindEditorResultVO) object);
    return new EqualsBuilder().append(message, rhs.message).append(fileList, rhs.fileList).append(downloadURL, rhs.downloadURL).append(error, rhs.error).append(totalCount, rhs.totalCount).append(moveupDirID, rhs.moveupDirID).append(currentDirName, rhs.currentDirName).append(currentDirID, rhs.currentDirID).append(url, rhs.url).isEquals();
  }

  @Override
  public String toString() {
    // fileList is printed through FileInfo.toString, so nested entries show all eight of their own
    // fields.
    return new ToStringBuilder(this, JsonToStringStyle.JSON_STYLE).append("message", message).append("fileList", fileList).append("downloadURL", downloadURL).append("error", error).append("totalCount", totalCount).append("moveupDirID", moveupDirID).append("currentDirName", currentDirName).append("currentDirID", currentDirID).append("url", url).toString();
  }
}
