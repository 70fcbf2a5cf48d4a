/*
 * Builds hierarchical codes in which each level appends a fixed-width, zero-padded number to its
 * parent's code. generateNextCode derives a new child code from the largest existing sibling, and
 * getNewCode rewrites a code when its parent prefix changes.
 */
package com.evvino.aeolus.authorize.utlis;

import com.evvino.aeolus.exception.ValidateException;

import org.apache.commons.lang.StringUtils;

public final class GenerateCodeUtils {

	private static final char ZERO = '0';
	private static final char ONE = '1';

	private GenerateCodeUtils() {
	}

	/**
	 * 生成新的规则Code(只修改父级规则Code,如果存在子规则，name子规则相应变动)
	 * 
	 * @param oldCode
	 * @param oldPCode
	 * @param newPCode
	 * @return
	 */
	public static String getNewCode(String oldCode, String oldPCode, String newPCode) {
		// Swaps the parent prefix: oldCode "010203", oldPCode "0102" and newPCode "05" give
		// "0503". If oldPCode does not occur in oldCode, the tail is empty and only newPCode
		// remains.
		return new StringBuilder(String.valueOf(newPCode))
				.append(StringUtils.substringAfter(oldCode, oldPCode)).toString();
	}

	/**
	 * 生成下一个Code
	 * 
	 * @param parentCode
	 * @param maxChildCode
	 * @param maxTotalLength
	 * @param maxLength
	 * @return
	 * @throws ValidateException
	 *             [AUTH-0003] 隶属{maxTotalLength}部门不能超过规定数量
	 * @throws ValidateException
	 *             [AUTH-0004] 隶属{maxTotalLength}位Code不能超过规定位数
	 */
	public static String generateNextCode(String parentCode, String maxChildCode, int maxTotalLength, int maxLength)
			throws ValidateException {
		if (StringUtils.isEmpty(parentCode)) {
			parentCode = "";
		}

		if (StringUtils.isEmpty(maxChildCode)) {
			// 该组织单元没有一个子级
			if (StringUtils.isEmpty(parentCode)) {
				// 没有父级，无下级的情况
				return new StringBuilder(String.valueOf(getZeroString(maxLength - 1))).append(ONE).toString();
			}
			// The first child gets number 1, so parent "01" with maxLength 3 gives "01001".
			return new StringBuilder(String.valueOf(parentCode)).append(getZeroString(maxLength - 1)).append(ONE)
					.toString();
		}
		// 获取最大子级的末尾固定位数的code值
		int beginIndex = maxChildCode.length() - maxLength;
		// maxChildCode must be at least maxLength characters long, or substring throws, and its
		// last maxLength characters must parse as an integer.
		String suffix = maxChildCode.substring(beginIndex, maxChildCode.length());
		int nextCode = Integer.valueOf(suffix);

		nextCode++;
		suffix = new StringBuilder(String.valueOf(nextCode)).toString();

		int length = suffix.length();
		// 在新的code值之前加上前置0
		suffix = new StringBuilder(String.valueOf(getZeroString(maxLength - length))).append(suffix).toString();

		// Suffix "003" becomes 4 and is padded to "004". Suffix "999" becomes "1000",
		// getZeroString(-1) adds nothing, and the 4-character result exceeds maxLength 3, which
		// raises AUTH-0004.
		if (maxLength < suffix.length()) {
			// 隶属{maxTotalLength}下的子级不能超过规定数量
			throw new ValidateException("AUTH-0004");
		}
		String code = new StringBuilder(String.valueOf(parentCode)).append(suffix).toString();

		// The parent plus the new suffix must fit within maxTotalLength, or AUTH-0003 is raised.
		if (maxTotalLength < code.length()) {
			// 隶属{maxTotalLength}部门不能超过规定数量
			throw new ValidateException("AUTH-0003");
		}
		return code;
	}

	// 获取零字符串
	private static String getZeroString(int length) {
		StringBuilder sb = new StringBuilder();
		// A zero or negative length gives an empty string.
		for (int i = 0; i < length; i++) {
			sb.append(ZERO);
		}
		return sb.toString();
	}
}
