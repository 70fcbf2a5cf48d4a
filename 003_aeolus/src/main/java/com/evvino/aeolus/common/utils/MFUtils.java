/*
 * Works out a machine serial once and caches it. The serial is a machine key from
 * SymmetricEncryptionUtils, hex-encoded in upper case.
 */
package com.evvino.aeolus.common.utils;

import org.apache.commons.codec.binary.Hex;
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
		// On failure the error is logged and null is returned. The field stays null, so the next
		// call tries again.
		if (machineSN == null) {
			try {
				machineSN = Hex.encodeHexString(SymmetricEncryptionUtils.getMachineKey("SN", 32)).toUpperCase();
			} catch (Exception e) {
				logger.warn(LogFormatUtils.formatFrameMessage("读取机器序列号失败!"), e);
			}
		}
		return machineSN;
	}
}
