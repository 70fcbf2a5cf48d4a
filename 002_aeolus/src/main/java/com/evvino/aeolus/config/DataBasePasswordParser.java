/*
 * Turns a stored database password into plain text according to a type tag. Empty input gives an
 * empty string, and a missing or "NONE" type returns the input as is. "BASE64" only decodes it,
 * while "DES", "3DES" and "AES" Base64-decode it and then decrypt it with a machine key from
 * SymmetricEncryptionUtils.
 */
package com.evvino.aeolus.config;

import com.evvino.aeolus.common.utils.SymmetricDecryptionUtils;
import com.evvino.aeolus.common.utils.SymmetricEncryptionUtils;
import com.evvino.aeolus.util.LogFormatUtils;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库用户密码转换器
 *
 *
 */
class DataBasePasswordParser {

	private static Logger logger = LoggerFactory.getLogger(DataBasePasswordParser.class);

	/**
	 * 转换
	 * 
	 * @param srcpwd
	 * @param type
	 * @return
	 */
	protected static String parsePwd(String srcpwd, String type) {
		if (StringUtils.isEmpty(srcpwd))
			return "";
		if (StringUtils.isEmpty(type)
				|| StringUtils.equals("NONE", type))
			return srcpwd;
		// Decoding happens before the type is looked at, so every branch below works on these
		// bytes; new String(...) then uses the platform default charset.
		byte[] sybtes = Base64.decodeBase64(srcpwd);
		byte[] sd = null;
		if(StringUtils.equals("BASE64", type)){
			return new String(sybtes);
		}
		if (StringUtils.equals("DES", type)) {
			try {
				byte[] key = SymmetricEncryptionUtils.getMachineDESKeyNew();
				sd = SymmetricDecryptionUtils.decryptByDES(sybtes, key);
				return new String(sd);
			} catch (Exception e) {
				logger.error(LogFormatUtils.formatFrameMessage("数据库用户密码DES解密失败!"), e);
			}
		}
		if (StringUtils.equals("3DES", type)) {
			try {
				byte[] key = SymmetricEncryptionUtils.getMachine3DESKey();
				sd = SymmetricDecryptionUtils.decryptBy3DES(sybtes, key);
				return new String(sd);
			} catch (Exception e) {
				logger.error(LogFormatUtils.formatFrameMessage("数据库用户密码3DES解密失败!"), e);
			}
		}
		if (StringUtils.equals("AES", type)) {
			try {
				byte[] key = SymmetricEncryptionUtils.getMachineAESKey();
				sd = SymmetricDecryptionUtils.decryptByAES(sybtes, key);
				return new String(sd);
			} catch (Exception e) {
				logger.error(LogFormatUtils.formatFrameMessage("数据库用户密码AES解密失败!"), e);
			}
		}
		// Reached for an unrecognised type or when decryption threw; the error has only been
		// logged, so the input comes back unchanged, e.g. type "RSA" returns srcpwd.
		return srcpwd;
	}
}
