/*
 * Resolves an upload directory from a path pattern. An empty pattern yields the JVM working
 * directory as is. Otherwise ${name} system-property placeholders are replaced, each %d{format}
 * token becomes the current time in that format, and the directory is created if absent.
 */
package com.evvino.aeolus.upload.handler;

import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.AeolusException;

import java.io.File;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.commons.lang.time.DateFormatUtils;

@Deprecated
public class DefaultUploadSavePathParser implements UploadSavePathParser {

	@Override
	public File getSavePath(String pattern, AeolusData data) throws AeolusException {
		if (StringUtils.isEmpty(pattern)) {
			String path = System.getProperty("user.dir");
			return new File(path);
		}
		pattern = StrSubstitutor.replaceSystemProperties(pattern);
		pattern = parseDate(pattern);
		File dir = new File(pattern);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	private String parseDate(String source) {
		// One Date serves every token, so "%d{yyyy}/%d{MM}" takes year and month from the same
		// instant.
		Date now = new Date();
		int start = -1;
		String pattern = null, date = null;
		while(true) {
			start = StringUtils.indexOf(source, "%d{");
			if (-1 == start) {
				break ;
			}
			int end = StringUtils.indexOf(source, "}", start);
			pattern = StringUtils.substring(source, start+3, end);
			date = DateFormatUtils.format(now, pattern);
			// Each pass replaces only the first remaining token, and the loop ends once no "%d{"
			// is left.
			source = new StringBuilder(StringUtils.substring(source, 0, start)).append(date).append(StringUtils.substring(source, end+1)).toString();
		}
		return source;
	}
}
