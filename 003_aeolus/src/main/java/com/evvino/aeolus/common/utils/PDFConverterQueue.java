/*
 * Runs document-to-PDF and PDF-page-to-image conversions through PDFConverter while capping how
 * many run at once, and offers extension checks for deciding whether a file can be converted. Each
 * conversion method logs the state of the source and target directory, returns false if the source
 * is missing, and creates the target's parent directories. It then puts a per-thread token into a
 * bounded static queue before calling the converter, and removes the token in finally whatever the
 * outcome. There is one queue per conversion kind, so a sixteenth concurrent caller of the same
 * kind blocks until a token is removed.
 */
package com.evvino.aeolus.common.utils;

import com.evvino.common.converter.PDFConverter;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 调用外部dll转换PDF的正常转换工具类
 */
@Deprecated
public class PDFConverterQueue {
    /**
     * Lower-case extensions without the dot; every support check lower-cases its input before
     * comparing against this list.
     */
    public final static String[] SUPPORT_EXTENSIONS = {"pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "ssp", "et", "dps", "wps"};
    /**
     * Serves only as a counting gate: capacity 15 lets at most fifteen toPdf calls hold a token at
     * once, and tokens are only put and removed.
     */
    private final static BlockingQueue<String> CONVERT_PDF_QUEUE = new LinkedBlockingQueue<String>(15);
    private final static BlockingQueue<String> CONVERT_IMG_QUEUE = new LinkedBlockingQueue<String>(15);
    private static Logger logger = LoggerFactory.getLogger(PDFConverterQueue.class);

    /**
     * Takes a bare extension, so "DOCX" becomes "docx" and matches; null stays null and returns
     * false.
     */
    public static boolean isSupportExt(String ext) {
        ext = StringUtils.lowerCase(ext);
        return ArrayUtils.contains(SUPPORT_EXTENSIONS, ext);
    }

    /**
     * The extension is the text after the last dot, so "report.XLSX" passes and "README" yields an
     * empty extension and fails; the file need not exist here.
     */
    public static boolean isSupport(String fileName) {
        String ext = FilenameUtils.getExtension(fileName);
        ext = StringUtils.lowerCase(ext);
        return ArrayUtils.contains(SUPPORT_EXTENSIONS, ext);
    }

    public static boolean isSupport(File file) {
        if (file != null && file.exists()) {
            return isSupport(file.getName());
        }
        return false;
    }

    /**
     * Target must have a parent path, because getParentFile() is dereferenced for logging before
     * src is checked. Any Throwable from the converter is turned into false.
     */
    public static boolean toPdf(File src, File target) {
        logger.info("源文件是否存在:" + src.exists());
        logger.info("源文件是否可读:" + src.canRead());
        logger.info("目标目录是否存在:" + target.getParentFile().exists());
        logger.info("目标目录是否可读:" + target.getParentFile().canRead());
        logger.info("目标目录是否可写:" + target.getParentFile().canWrite());
        if (!src.exists()) {
            return false;
        }
        File parentDir = target.getParentFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        // The id prefix keeps tokens distinct between threads that share a name, so the remove in
        // finally takes out this call's own token.
        long id = Thread.currentThread().getId();
        String threadName = Thread.currentThread().getName();
        threadName = id + "-" + threadName;
        try {
            // Blocks while fifteen other conversions hold tokens; an interruption lands in the
            // catch and still reaches finally.
            CONVERT_PDF_QUEUE.put(threadName);
            logger.info("将[" + src + "]转换为[" + target + "]" + System.currentTimeMillis());
            boolean flag = PDFConverter.toPDF(src, target);
            logger.info("转换是否成功:" + flag);
            return flag;
        } catch (Throwable e) {
            logger.info("调用DLL进行PDF转换失败!", e);
            return false;
        } finally {
            logger.info("[" + src + "]转换为[" + target + "]操作结束" + System.currentTimeMillis());
            CONVERT_PDF_QUEUE.remove(threadName);
        }
    }

    public static boolean toPdf(String srcPath, String targetPath) {
        return toPdf(new File(srcPath), new File(targetPath));
    }

    public static boolean toImage(String pdfPath, int pageNum, String imagePath) {
        return toImage(new File(pdfPath), pageNum, new File(imagePath));
    }

    /**
     * Gated like toPdf but on its own queue, so image and PDF conversions each have a separate
     * limit of fifteen; pageNum is passed through unchecked.
     */
    public static boolean toImage(File pdf, int pageNum, File image) {
        logger.info("源文件是否存在:" + pdf.exists());
        logger.info("源文件是否可读:" + pdf.canRead());
        logger.info("目标目录是否存在:" + image.getParentFile().exists());
        logger.info("目标目录是否可读:" + image.getParentFile().canRead());
        logger.info("目标目录是否可写:" + image.getParentFile().canWrite());
        if (!pdf.exists()) {
            return false;
        }
        File parentDir = image.getParentFile();
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        long id = Thread.currentThread().getId();
        String threadName = Thread.currentThread().getName();
        threadName = id + "-" + threadName;
        try {
            CONVERT_IMG_QUEUE.put(threadName);
            logger.info("将[" + pdf + "]第[" + pageNum + "]转换为[" + image + "]" + System.currentTimeMillis());
            boolean flag = PDFConverter.toImage(pdf, pageNum, image);
            logger.info("转换是否成功:" + flag);
            return flag;
        } catch (Throwable e) {
            logger.info("调用DLL进行图片转换失败!", e);
            return false;
        } finally {
            logger.info("[" + pdf + "]第[" + pageNum + "]转换为[" + image + "]操作结束" + System.currentTimeMillis());
            CONVERT_IMG_QUEUE.remove(threadName);
        }
    }

}
