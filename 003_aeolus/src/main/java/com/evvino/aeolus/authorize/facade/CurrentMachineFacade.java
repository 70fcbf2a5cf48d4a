/*
 * Two GET endpoints under /machine that describe the host. One writes a QR code of the MFUtils
 * machine serial number, at a size chosen by the caller, to the response. The other gathers JVM,
 * thread, heap, operating system, class-loading and system-property figures into a record,
 * together with the serial and a 200x200 QR code as a base64 data URI. toDuration turns the JVM
 * uptime in milliseconds into readable text, using two shared static formatters under one lock.
 * Every failure while building or writing an image becomes FacadeException EXT-0001.
 */
package com.evvino.aeolus.authorize.facade;

import com.evvino.aeolus.annotation.HttpMethod;
import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.annotation.PathParam;
import com.evvino.aeolus.authorize.utlis.LogUtils;
import com.evvino.aeolus.authorize.utlis.QRCodeUtils;
import com.evvino.aeolus.common.utils.MFUtils;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.FacadeException;

import java.io.OutputStream;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 当前主机基本信息查询
 */
@Path(value="/machine", desc="当前机器信息服务接口")
public class CurrentMachineFacade {
	/**图片内容类型*/
	private static final String IMAGE_CONTENT_TYPE = "image/jpeg";
	/**图片默认宽度*/
	private static final int DEF_WIDTH = 200;
	/**图片默认高度*/
	private static final int DEF_HEIGHT = 200;
	
	/**
	 * FMT_I groups whole numbers with separators (1234 gives "1,234"), and FMT_D keeps three
	 * decimals (45.5 gives "45.500"). DecimalFormat is not thread-safe, so toDuration uses both
	 * only while holding the lock on FMT_I.
	 */
	private final static NumberFormat FMT_I = new DecimalFormat("###,###",new DecimalFormatSymbols());
	private final static NumberFormat FMT_D = new DecimalFormat("###,##0.000",new DecimalFormatSymbols());
	/** 1MB的字节数 */
	private static final int MB = 1024 * 1024;
	
	private static Logger logger = LoggerFactory.getLogger(CurrentMachineFacade.class);
	
	@Path(value="/qrcode/{w}/{h}", desc="获取当前机器二维码")
	@HttpMethod("GET")
	public void getMachineQRCode(@PathParam("w")int width,@PathParam("h")int height,AeolusData data)throws FacadeException{
		logger.debug(LogUtils.format("获取当前机器二维码图片!",data));
		OutputStream out = null;
		try{
			// The content type is set before the body stream is fetched and written, because
			// headers cannot change once the response is committed.
			data.getHttpServletResponse().setContentType(IMAGE_CONTENT_TYPE);
			out = data.getHttpServletResponse().getOutputStream();
			String mfsn = MFUtils.getMachineSN();
			// The image size comes straight from the w and h path parameters.
			QRCodeUtils.generateImage(mfsn, null, width, height, false).write(out);
		}catch(Exception e){
			throw new FacadeException("EXT-0001",e);
		}
	}
	
	@Path(value="/base", desc="获取当前机器详细信息")
	@HttpMethod("GET")
	public Record<String, Object> getCurrentMachineBaseInfo(AeolusData data)throws FacadeException{
		logger.debug(LogUtils.format("获取当前机器详细信息!",data));
		// These MXBeans come from the JVM platform and are read fresh on each call.
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		ThreadMXBean threads = ManagementFactory.getThreadMXBean();
		MemoryMXBean mem = ManagementFactory.getMemoryMXBean();
		ClassLoadingMXBean cl = ManagementFactory.getClassLoadingMXBean();
		Record<String, Object> baseInfo = new RecordImpl();
		baseInfo.setColumn("JVM_START_ARGS", runtime.getInputArguments());
		baseInfo.setColumn("JVM_NAME", runtime.getVmName());
		baseInfo.setColumn("JVM_VERSION", runtime.getVmVersion());
		baseInfo.setColumn("JVM_VENDOR", runtime.getVmVendor());
		baseInfo.setColumn("JVM_UPTIME", toDuration(runtime.getUptime()));
		baseInfo.setColumn("THREADS_LIVE", threads.getThreadCount());
		baseInfo.setColumn("THREADS_DAEMON", threads.getDaemonThreadCount());
		baseInfo.setColumn("THREADS_PEAK", threads.getPeakThreadCount());
		baseInfo.setColumn("THREADS_TOTAL", threads.getTotalStartedThreadCount());
		// Integer division rounds down to whole megabytes: 1,572,864 bytes used gives "1MB". When
		// the heap maximum is undefined, getMax returns -1, and this gives "0MB".
		baseInfo.setColumn("HEAP_USED", String.valueOf(mem.getHeapMemoryUsage().getUsed() / MB)+"MB");
		baseInfo.setColumn("HEAP_MAX", String.valueOf(mem.getHeapMemoryUsage().getMax() / MB)+"MB");
		baseInfo.setColumn("HEAP_COMMITTED", String.valueOf(mem.getHeapMemoryUsage().getCommitted() / MB)+"MB");
		baseInfo.setColumn("HEAP_INIT", String.valueOf(mem.getHeapMemoryUsage().getInit()/MB)+"MB");
		// The raw MemoryUsage objects are stored alongside their toString forms.
		baseInfo.setColumn("HEAP_MEMORY_USAGE", mem.getHeapMemoryUsage());
		baseInfo.setColumn("NON_HEAP_MEMORY_USAGE", mem.getNonHeapMemoryUsage());
		baseInfo.setColumn("HEAP_MEMORY_USAGE_STRING", mem.getHeapMemoryUsage().toString());
		baseInfo.setColumn("NON_HEAP_MEMORY_USAGE_STRING", mem.getNonHeapMemoryUsage().toString());
		baseInfo.setColumn("OS_NAME", os.getName());
		baseInfo.setColumn("OS_VERSION", os.getVersion());
		baseInfo.setColumn("OS_ARCH", os.getArch());
		baseInfo.setColumn("OS_CORES", os.getAvailableProcessors());
    	baseInfo.setColumn("LOADED_CLASS_COUNT", cl.getLoadedClassCount());
    	baseInfo.setColumn("LOADED_TOTAL_CLASS_COUNT", cl.getTotalLoadedClassCount());
    	baseInfo.setColumn("UNLOADED_CLASS_COUNT", cl.getUnloadedClassCount());
    	Properties properties = System.getProperties();
    	String key = null;
    	// Each property key becomes a column name with dots replaced by underscores and the result
    	// upper-cased, so java.version becomes JAVA_VERSION. Note that os.name, os.version and
    	// os.arch map onto the OS_* column names already set above.
    	for(Map.Entry<Object, Object> entry:properties.entrySet()){
    		// The cast assumes every property key is a String; any other key type would throw
    		// ClassCastException.
    		key = (String)entry.getKey();
    		baseInfo.setColumn(StringUtils.replace(key,".","_").toUpperCase(),entry.getValue());
    	}
    	
    	String mfsn = MFUtils.getMachineSN();
    	try{    		
    		// The image is built before either column is set, so a failure adds neither column and
    		// the call throws.
    		String qrCode = QRCodeUtils.generateImage(mfsn, null, DEF_WIDTH, DEF_HEIGHT, false).asJpegBase64String();
    		baseInfo.setColumn("CURRENT_MACHINE_SN_QRCODE",mfsn);
    		// Produces a data URI of the form "data:image/jpeg;base64,..." that a page can use
    		// directly as an image source.
    		baseInfo.setColumn("CURRENT_MACHINE_SN_QRCODE_IMG","data:"+IMAGE_CONTENT_TYPE+";base64,"+qrCode);
    	}catch(Exception e){
    		throw new FacadeException("EXT-0001",e);
    	}
		return baseInfo;
	}

	/**
	 * Divides milliseconds down step by step and stops at the first unit below its limit. For
	 * example, 45,500 ms gives "45.500 seconds", 90,000 ms gives "1 minute", and 3,723,000 ms is
	 * 1.034 hours, giving "1 hour 2 minutes". 109,800,000 ms is 1.27 days, giving "1 day 6 hours".
	 */
	private String toDuration(double uptime) {
      synchronized (FMT_I) {
        uptime /= 1000;
        if(uptime < 60) {
            return FMT_D.format(uptime)+" seconds";
        }
        uptime /= 60;
        if(uptime < 60) {
            // Casting truncates, so partial minutes are dropped rather than rounded.
            long minutes = (long)uptime;
            return FMT_I.format(minutes) + (minutes > 1 ? " minutes" : " minute");
        }
        uptime /= 60;
        if(uptime < 24) {
            long hours = (long)uptime;
            // The leftover fraction of an hour is converted to whole minutes.
            long minutes = (long)((uptime - hours) * 60);
            String s = FMT_I.format(hours) + (hours > 1 ? " hours" : " hour");
            // A zero remainder is left out, so exactly two hours gives "2 hours".
            if(minutes != 0L) {
                s += " " + FMT_I.format(minutes) + (minutes > 1 ? " minutes" : " minute");
            }
            return s;
        }
        uptime /= 24;
        long days = (long)uptime;
        // The leftover fraction of a day is converted to whole hours; days are the largest unit,
        // however long the uptime.
        long hours = (long)((uptime - days) * 24);
        String s = FMT_I.format(days) + (days > 1 ? " days" : " day");
        if(hours != 0L) {
            s += " " + FMT_I.format(hours) + (hours > 1 ? " hours" : " hour");
        }
        return s;
      }
    }
}
