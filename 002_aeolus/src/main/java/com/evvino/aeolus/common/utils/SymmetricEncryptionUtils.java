/*
 * Derives per-machine symmetric keys. getMachineKey builds a string from the host name, the sorted
 * hardware addresses and the algorithm name, hashes it with SHA-256 and keeps the leading bytes.
 * The three public methods ask for 8, 24 or 16 bytes. The same machine therefore yields the same
 * key for each algorithm, and renaming the host or changing its network interfaces changes the
 * key.
 */
package com.evvino.aeolus.common.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

/**
 * 对称加密工具:提供根据本机信息(主机名及网卡物理地址)生成的密钥
 */
public abstract class SymmetricEncryptionUtils {

	/**
	 * 本机DES密钥(8字节)
	 */
	public static byte[] getMachineDESKeyNew() throws Exception {
		return getMachineKey("DES", 8);
	}

	/**
	 * 本机3DES密钥(24字节)
	 */
	public static byte[] getMachine3DESKey() throws Exception {
		return getMachineKey("DESede", 24);
	}

	/**
	 * 本机AES密钥(16字节)
	 */
	public static byte[] getMachineAESKey() throws Exception {
		return getMachineKey("AES", 16);
	}

	/**
	 * 由主机名、网卡物理地址(排序后)和算法名做SHA-256摘要,截取所需长度作为密钥(MFUtils取整个摘要作为机器序列号)
	 */
	static byte[] getMachineKey(String algorithm, int length) throws Exception {
		List<String> macs = new ArrayList<String>();
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		while (null != interfaces && interfaces.hasMoreElements()) {
			byte[] mac = interfaces.nextElement().getHardwareAddress();
			if (null != mac && mac.length > 0) {
				macs.add(Hex.encodeHexString(mac));
			}
		}
		// Sorting makes the key independent of the order in which interfaces are enumerated.
		Collections.sort(macs);
		StringBuilder machine = new StringBuilder(InetAddress.getLocalHost().getHostName());
		for (String mac : macs) {
			machine.append('|').append(mac);
		}
		// Appending the algorithm gives each algorithm its own digest, e.g. host|mac1|mac2|AES
		// versus host|mac1|mac2|DES.
		machine.append('|').append(algorithm);
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(machine.toString().getBytes("UTF-8"));
		byte[] key = new byte[length];
		// SHA-256 yields 32 bytes, so length must be at most 32 or arraycopy throws.
		System.arraycopy(digest, 0, key, 0, length);
		return key;
	}
}
