package com.evvino.aeolus.common.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.TreeSet;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.evvino.aeolus.util.LogFormatUtils;

/**
 * 当前机器特征码工具
 */
public final class MFUtils {

	private static Logger logger = LoggerFactory.getLogger(MFUtils.class);

	private static volatile String machineSN = null;

	private MFUtils() {
	}

	/**
	 * 获取当前机器序列号：网卡物理地址(排序后)与主机名的SHA-256摘要，同一机器上保持不变
	 * 
	 * @return 64位十六进制大写字符串
	 */
	public static String getMachineSN() {
		if (machineSN == null) {
			TreeSet<String> macs = new TreeSet<String>();
			try {
				Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
				if (nis != null) {
					for (NetworkInterface ni : Collections.list(nis)) {
						byte[] mac = ni.getHardwareAddress();
						if (mac != null && mac.length > 0 && !ni.isVirtual()) {
							macs.add(Hex.encodeHexString(mac));
						}
					}
				}
			} catch (Exception e) {
				logger.warn(LogFormatUtils.formatFrameMessage("读取网卡物理地址失败!"), e);
			}
			String host = "";
			try {
				host = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				logger.warn(LogFormatUtils.formatFrameMessage("读取主机名失败!"), e);
			}
			machineSN = DigestUtils.sha256Hex(macs.toString() + "|" + host).toUpperCase();
		}
		return machineSN;
	}
}
