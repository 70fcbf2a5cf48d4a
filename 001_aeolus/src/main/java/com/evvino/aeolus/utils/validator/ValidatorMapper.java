/*
 * Reads form validation definitions, parsed by Commons Digester into FormSet objects, and returns
 * for a form name a ValidatorMapperObject that holds that form and the globals of its set.
 * getValiatorByName fills a static synchronized cache from every XML file under validator/config
 * on the classpath, and later lookups read from it unless Validator.ISDEBUG is set.
 * getValiatorByString parses a given XML string on each call and caches nothing. One shared
 * instance is returned by getInstance.
 */
package com.evvino.aeolus.utils.validator;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class ValidatorMapper {

	/**
	 * Built with the platform separator; it is changed to "/" before the classpath lookup, since
	 * resource names always use "/".
	 */
	public static final String VALIDATOR_CONFIG_PATH = "validator" + File.separator + "config";

	private static Logger logger = LoggerFactory
			.getLogger(ValidatorMapper.class);

	/**
	 * Keyed by form name and filled only by getValiatorByName; nothing here removes entries, so
	 * forms from earlier loads stay.
	 */
	private static Map<String, ValidatorMapperObject> mappercache = Collections
			.synchronizedMap(new HashMap<String, ValidatorMapperObject>());

	private static ValidatorMapper instance = new ValidatorMapper();

	public static ValidatorMapper getInstance() {
		return instance;
	}

	public ValidatorMapperObject getValiatorByString(String namespace,
			String valiatorString) {

		// Builds an object for each form in turn and returns the first whose name equals
		// namespace; gives null if none matches or parsing fails.
		URL rulesUrl = this.getClass().getResource("validator_rules.xml");
		Digester digester = DigesterLoader.createDigester(rulesUrl);
		try {
			FormSet formset = (FormSet) digester.parse(new StringReader(
					valiatorString));
			Map<String, Form> forms = formset.getForms();

			Iterator<String> iterator = forms.keySet().iterator();

			String f;
			ValidatorMapperObject o;
			while (iterator.hasNext()) {
				f = iterator.next();
				o = new ValidatorMapperObject();
				o.setForm(forms.get(f));
				o.setLocalrule(formset.getGlobals());
				if (StringUtils.equals(f, namespace)) {
					return o;
				}
			}
		} catch (IOException e) {
			logger.error("解析验证配置出错", e);
		} catch (SAXException e) {
			logger.error("解析验证配置出错", e);
		}
		return null;
	}

	public ValidatorMapperObject getValiatorByName(String namespace) {
		if (StringUtils.isEmpty(namespace)) {
			return null;
		}

		// 调试状态不去缓存
		if (mappercache.containsKey(namespace) && !Validator.ISDEBUG) {
			return mappercache.get(namespace);
		}

		// Every form from every XML file under validator/config on the classpath goes into the
		// cache. A later file with the same form name replaces an earlier one. The folder itself is
		// looked up, so it is found in whichever classpath root holds it.
		URL classpathUrl = this.getClass().getResource("/" + VALIDATOR_CONFIG_PATH.replace(File.separatorChar, '/'));
		// The folder is not on the classpath, so nothing can be loaded.
		if (classpathUrl == null) {
			return null;
		}
		String validatorPath;
		try {
			// Converting through a URI decodes escapes such as %20. If the URL is not a plain file
			// URI, the raw URL path is used instead; if that names no directory, the file list is
			// empty and only the cache is checked.
			validatorPath = new File(classpathUrl.toURI()).getPath();
		} catch (URISyntaxException e) {
			validatorPath = classpathUrl.getPath();
		} catch (IllegalArgumentException e) {
			validatorPath = classpathUrl.getPath();
		}

		List<File> fileList = getXmlFileList(validatorPath);

		URL rulesUrl = this.getClass().getResource("validator_rules.xml");
		Digester digester = DigesterLoader.createDigester(rulesUrl);
		try {

			// One Digester is reused for every file. A parse error in any file stops the loop and
			// returns null, but forms from files parsed before it stay cached.
			for (File file : fileList) {

				FormSet formset = (FormSet) digester.parse(file);
				Map<String, Form> forms = formset.getForms();

				Iterator<String> iterator = forms.keySet().iterator();

				String f;
				ValidatorMapperObject o;
				while (iterator.hasNext()) {
					f = iterator.next();
					o = new ValidatorMapperObject();
					o.setForm(forms.get(f));
					o.setLocalrule(formset.getGlobals());
					mappercache.put(f, o);
				}
			}

			if (mappercache.containsKey(namespace)) {
				return mappercache.get(namespace);
			}

		} catch (IOException e) {
			logger.error("解析验证配置出错", e);
			return null;
		} catch (SAXException e) {
			logger.error("解析验证配置出错", e);
			return null;
		}
		return null;
	}

	/**
	 * Walks the folder tree recursively. Any name ending in "xml", in any case, is taken, so
	 * "FORMS.XML" counts. listFiles gives no set order, so which file wins a duplicate form name
	 * is not fixed.
	 */
	private static List<File> getXmlFileList(String strPath) {
		File dir = new File(strPath);
		List<File> filelist = new ArrayList<File>();

		File[] files = dir.listFiles();
		if (files == null) {
			return filelist;
		}

		for (int i = 0; i < files.length; i++) {
			String fileName = files[i].getName();

			if (files[i].isDirectory()) {
				filelist.addAll(getXmlFileList(files[i].getAbsolutePath()));
			} else if (fileName.toLowerCase().endsWith("xml")) {
				filelist.add(files[i]);
			}
		}
		return filelist;
	}
}
