package com.evvino.aeolus.utils;

/**
 * 文件工具，沿用commons-io的FileUtils
 */
public class FileUtils extends org.apache.commons.io.FileUtils {
}
