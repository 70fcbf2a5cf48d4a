/*
 * Helpers for storing uploaded attachments on disk. They build a dated relative folder, copy an
 * input stream into a file, report a file's size and an image's width and height, and check stored
 * dimensions against limits in a constraint record. getAttachmentRealPath joins a caller-supplied
 * folder with the ID-plus-extension name from getAttachmentSaveName. IO failures are logged and
 * rethrown as a plain Exception whose message is an "upfile-" code, while dimension violations
 * raise FacadeException. The only shared state is the static logger.
 */
package com.evvino.aeolus.attach.common;

import com.evvino.aeolus.authorize.utlis.LogUtils;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.exception.FacadeException;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AttachUtlis {

  /**
   * Every failure path in write, isImage, getImageWidthAndHeight and validateImage logs through
   * this logger before throwing.
   */
  private static Logger logger = LoggerFactory.getLogger(AttachUtlis.class);

  /**
   * The private constructor means the class is used only through its static methods.
   */
  private AttachUtlis(){

  }

  /**
   * 删除指定路径的文件
   * @param sPath 传入文件路径
   * @return
   */
  public static boolean deleteFile(String sPath) {
    Boolean flag = false;
    File file = new File(sPath);
    // The isFile check makes a directory or a missing path return false without any delete
    // attempt; false also comes back when delete itself fails.
    if (file.isFile() && file.exists()) {
      flag = file.delete();
    }
    return flag;
  }

  public static String getAttachmentSavePath(int pathType){
    //附件根目录：使用系统日期作为子目录,
    // pathtype为0上传原附件，为1上传缩略图
    String date = DateFormatUtils.format(new Date(),"yyyy-MM-dd");
    // The result is relative: "SOURCE" or "THUMBNAIL", a platform separator, then today's date
    // formatted as year-month-day with dashes.
    if(pathType==0){
      return "SOURCE"+File.separator+date;
    }
    if(1==pathType){
      return "THUMBNAIL"+File.separator+date;
    }
    // Any pathType other than 0 or 1 falls through to an empty string.
    return "";
  }


  /**
   * 保存附件文件流到硬盘
   * @param inputStream 文件流
   * @param file 要生成的文件
   * @throws Exception 异常
   */
  public static void write(InputStream inputStream, File file)
      throws Exception {

    // fout starts as null so the finally block can tell whether the output file was ever opened.
    FileOutputStream fout = null;
    try {
      fout = new FileOutputStream(file);
      int read = 0;
      // read returns how many bytes it filled, and only that many are written, so a final partial
      // chunk of, say, 300 bytes is written as 300 and not 1024.
      byte[] bytes = new byte[1024];
      while ((read = inputStream.read(bytes)) != -1) {
        fout.write(bytes, 0, read);
      }
      fout.flush();
    } catch (IOException ioe) {
      logger.error(LogUtils.format(file.getName()+ "上传附件失败,保存附件时发生IO异常!", ioe));
      throw new Exception("upfile-03", ioe);
    } finally {
      // Both streams are closed whether or not the copy succeeded, so the caller's input stream is
      // consumed and closed by this method; a close failure is rethrown with code "upfile-04".
      try {
        if (inputStream != null) {
          inputStream.close();
        }
        if (fout != null) {
          fout.close();
        }
      } catch (IOException ioc) {
        logger.error(LogUtils.format(file.getName()+ "上传附件失败,保存附件时发生IO异常!", ioc));
        throw new Exception("upfile-04", ioc);
      }
    }
  }

  /**
   * 获得文件大小 (单位：Kb)
   * @param file
   * @return
   */
  public static long getFileSize(File file){
    // FileUtils.sizeOf returns bytes and the integer division truncates, so 1500 bytes reports 1
    // and anything under 1024 bytes reports 0.
    long size = FileUtils.sizeOf(file);
    return size / 1024;
  }

  /**
   * 判断文件是否为图片
   * @param source 文件
   * @return 是否是图片
   */
  public static boolean isImage(File source) throws Exception{
    Image image = null;
    try {
      // ImageIO.read returns null when no installed reader recognises the content, which separates
      // "not an image" (false) from a read failure (exception "upfile-06").
      image = ImageIO.read(source);
    } catch (IOException ioc) {
      logger.error(LogUtils.format(source.getName()+"判断文件是否为图片时发生IO异常!", ioc));
      throw new Exception("upfile-06", ioc);
    }
    if (image == null) {// 图片为空不能保存
      return false;
    }
    return true;
  }

  /**
   * 获取图片的实际宽高
   * @param image
   * @return
   */
  public static int[] getImageWidthAndHeight(File image) throws Exception{
    BufferedImage bi = null;
    try {
      // The whole image is decoded just to read its size; an 800 by 600 image returns {800, 600},
      // width first.
      bi = ImageIO.read(image);
      int width = bi.getWidth();
      int height = bi.getHeight();
      return new int[]{width,height};
    } catch (IOException ioc) {
      logger.error(LogUtils
          .format(image.getName()+"上传附件失败,获取图片宽高时发生IO异常!", ioc));
      throw new Exception("upfile-07", ioc);
    }
  }

  /**
   * 对上传图片的尺寸进行校验
   *
   * @param constraint  约束
   * @param attachment  附件
   */
  public static void validateImage(Record<String, Object> constraint,
      Record<String, Object> attachment) throws FacadeException {
    // A limit of -1 turns that check off, and so does an absent limit. Bounds are inclusive, so a
    // size equal to the limit passes.
    if (constraint.getInteger("N_MINWIDTH") != null
        && -1 != constraint.getInteger("N_MINWIDTH")) {
      // The checks run in the order min width, max width, min height, max height, so only the
      // first violated limit is reported; for example N_MINWIDTH 100 rejects width 99.
      if (constraint.getInteger("N_MINWIDTH")
          > attachment.getInteger("N_IMAGE_WIDTH")) {// 上传文件的图片小于最小限制
        logger.error(LogUtils
            .format("上传附件失败,上传的图片宽度小于最小限制!", constraint, attachment));
        // The error code is an empty string, so the reason is carried only by the message text.
        throw new FacadeException("", "上传附件失败,上传的图片宽度小于最小限制!");
      }
    }
    if (constraint.getInteger("N_MAXWIDTH") != null
        && -1 != constraint.getInteger("N_MAXWIDTH")) {
      if (constraint.getInteger("N_MAXWIDTH")
          < attachment.getInteger("N_IMAGE_WIDTH")) {// 附件图片超过最大限制
        logger.error(LogUtils
            .format("上传附件失败,上传的图片宽度超过最大限制!", constraint, attachment));
        throw new FacadeException("", "上传附件失败,上传的图片宽度超过最大限制!");
      }
    }
    if (constraint.getInteger("N_MINHEIGHT") != null
        && -1 != constraint.getInteger("N_MINHEIGHT")) {
      if (constraint.getInteger("N_MINHEIGHT")
          > attachment.getInteger("N_IMAGE_HEIGHT")) {// 上传文件的图片有小于最小限制
        logger.error(LogUtils
            .format("上传附件失败,上传的图片高度小于最小限制!", constraint, attachment));
        throw new FacadeException("", "上传附件失败,上传的图片高度小于最小限制!");
      }
    }
    if (constraint.getInteger("N_MAXHEIGHT") != null
        && -1 != constraint.getInteger("N_MAXHEIGHT")) {
      if (constraint.getInteger("N_MAXHEIGHT")
          < attachment.getInteger("N_IMAGE_HEIGHT")) {// 附件图片超过最大限制
        logger.error(LogUtils
            .format("上传附件失败,上传的图片高度超过最大限制!", constraint, attachment));
        throw new FacadeException("", "上传附件失败,上传的图片高度超过最大限制!");
      }
    }
  }

  /**
   * 根据附件属性获取文件存储路径
   *
   * @param attachment 附件属性
   * @return 获取存储的文件名。包括实际路径的相对路径
   */
  public static String getAttachmentRealPath(String subPath,
      Record<String, Object> attachment) {
    // With subPath "a", ATTACH_ID "42" and V_EXTENSION "png", this yields "a", the platform
    // separator, then "42.png".
    return subPath + File.separator + getAttachmentSaveName(attachment);
  }

  /**
   * 根据附件属性获取默认的文件存储名称
   *
   * @param attachment 附件属性
   * @return 默认的保存名称(默认以ID加上文件扩展名进行)
   */
  public static String getAttachmentSaveName(
      Record<String, Object> attachment) {
    return attachment.getString("ATTACH_ID") + "." + attachment
        .getString("V_EXTENSION");
  }

}
