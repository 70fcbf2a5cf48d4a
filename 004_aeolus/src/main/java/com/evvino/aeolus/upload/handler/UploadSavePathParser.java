/*
 * Strategy that turns a save-path pattern and request data into the directory uploads are written
 * to.
 */
package com.evvino.aeolus.upload.handler;

import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.AeolusException;

import java.io.File;

/**
 * 文件保存路径解析器，依据路径规则动态解析出文件的保存路径.
 */
@Deprecated
public interface UploadSavePathParser {

	File getSavePath(String savePathPattern, AeolusData data) throws AeolusException;
}
