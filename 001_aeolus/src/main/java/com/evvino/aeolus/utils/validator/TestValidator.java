/*
 * JUnit tests that drive the validator from several sources: an XML config file, Digester parsing
 * into a FormSet, a named rule set, an Excel model plus a rule set, rule text read from a file,
 * and the attachments of a JSON document. Results are printed to standard output rather than
 * asserted. testAttachs is the only test that can fail by itself, by throwing a ServiceException.
 * The tests depend on resources found next to this class and on the class-path root.
 */
package com.evvino.aeolus.utils.validator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.exception.ServiceException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Test;

public class TestValidator {
	//测试通过xml来传送数据
	@Test
	public void validate() throws Exception {
		// Resolves testValidator.xml beside this class and passes its file path, together with the
		// parameters, to Validator.validate.
		String dataUrl = TestValidator.class.getResource(
				"testValidator.xml").getFile();
		
		Validator validator=new Validator();
		Record<String,Object>parameters=new RecordImpl();
		parameters.put("username","123");
		parameters.put("date","2016-02-10");
		ValidatorResults  validatorResults=validator.validate(dataUrl,parameters);
		// Results are grouped by property name, and each property's result is serialized to JSON
		// with default settings.
		Set set=validatorResults.getPropertyNames();
		Iterator iterator=set.iterator();
		while(iterator.hasNext()){
			String key=(String)iterator.next();
			System.out.println(JSON.toJSONString(validatorResults.getValidatorResult(key), new SerializeConfig(),new SerializerFeature[] {}));
		}
		System.out.println(validator.show("","<br>"));		
	}

	@Test
    public void digestByConfig() throws Exception {
        URL rulesUrl = getClass().getResource("validator_rules.xml");

        // Builds a Digester from the rule definitions in validator_rules.xml. Parsing
        // testValidator.xml with it produces the FormSet root object.
        Digester digester = DigesterLoader.createDigester(rulesUrl);

        URL dataUrl = getClass().getResource(
				"testValidator.xml");
        
		FormSet formSet = (FormSet) digester.parse(dataUrl);
		// Adds a global after parsing. Globals are keyed by name, so a parsed global already named
		// "xxxx" would be replaced.
		Global global=new Global();
		global.setValue("进而");
		global.setName("xxxx");
		formSet.addGlobal(global);
		
		System.out.println(formSet);
    }
	
	@Test
    public void digestByGlobalConfig() throws Exception {
        URL rulesUrl = getClass().getResource("validator_rules.xml");

        Digester digester = DigesterLoader.createDigester(rulesUrl);

        URL dataUrl = getClass().getResource("global.xml");
        
		FormSet formSet = (FormSet) digester.parse(dataUrl);
		// Reads the protected globals field directly, which the test can do because it shares
		// FormSet's package.
		System.out.println(formSet.globals);
    }
	
	@Test
	public void eachXml() {
		//获取指定目录下的所有xml
		URL rulesUrl = getClass().getResource("/");
		System.out.println(rulesUrl);
		
		System.out.println(rulesUrl.toString().replaceFirst("file:/", "")+ "validator" + File.separator + "config");
		
		// The config directory is looked up under the class-path root, and every XML file beneath
		// it is listed.
		String path = rulesUrl.getPath() +"validator" + File.separator + "config";
		
		List<File> lists = getFileList(path);
		for (File f : lists) {
			System.out.println(f);
		}

	}
	

	//测试通过valiator的name和data来进行校验
	@Test
	public void valiatorByName() throws ServiceException {
		Validator validator=new Validator();
		Record<String,Object>parameters=new RecordImpl();
		parameters.put("number","a");
		parameters.put("username","1");
		parameters.put("date","2016-02-10");
		// Runs the rule set registered as testForm directly, with no file or Excel path.
		ValidatorResults  validatorResults=validator.validateRule("testForm",parameters);
		Set set=validatorResults.getPropertyNames();
		Iterator iterator=set.iterator();
		while(iterator.hasNext()){
			String key=(String)iterator.next();
			System.out.println(JSON.toJSONString(validatorResults.getValidatorResult(key), new SerializeConfig(),new SerializerFeature[] {}));
		}
		System.out.println(validator.show("","<br>"));
	}
	
	@Test
	public void testValitor() {
		Record<String, Object> parameters = new RecordImpl();
		parameters.put("username", "");
		parameters.put("date", "2016-02-10");
		try {
			String excelPath = TestValidator.class.getResource("test.xls")
					.getFile();
			// Adds the Excel model's fields first and then applies the testForm rules to the same
			// parameters.
			Validator result = EasyValidator.check("testForm", excelPath,
					parameters);
			System.out.println(result.isvalid());
			System.out.println(result.show());
		} catch (ServiceException e) {
			e.printStackTrace();
		}
	}
	@Test
	public void testValitorString() throws IOException{
		Record<String, Object> parameters = new RecordImpl();
		parameters.put("username", "");
		parameters.put("date", "2016-02-10");
		try {
			String validatorPath = TestValidator.class.getResource("testValidator.xml").getFile();
			// The same XML used by validate is read here as UTF-8 text and handed over as a rule
			// string instead of a path.
			String valiatorString = FileUtils.readFileToString(new File(validatorPath), "UTF-8");
			Validator result = EasyValidator.checkString("testForm", valiatorString,
					parameters);
			System.out.println(result.isvalid());
			System.out.println(result.show());
		} catch (ServiceException e) {
			e.printStackTrace();
		}
	}
	
	@Test
	public void testAttachs() throws Exception{
		// Loads a JSON document and copies its top-level keys into a Record. Each element of its
		// ATTACHMENTS array is then validated on its own.
		String json = FileUtils.readFileToString(new File(
				"E:/sz_workspace_dev/Aeolus_Ext/config/validator/config/JSON.txt"),
				"UTF-8");
		JSONObject datajson = JSONObject.parseObject(json);

		Record<String, Object> data = new RecordImpl();
		data.putAll(datajson);
		System.out.println(data);
		if (datajson.containsKey("ATTACHMENTS")) {
			StringBuffer errs = new StringBuffer();
			JSONArray arr = datajson.getJSONArray("ATTACHMENTS");
			JSONObject attach;
			for (int i = 0; i < arr.size(); i++) {
				// A fresh Record per attachment holds only that attachment under "attach", so each
				// check sees one element at a time.
				Record<String, Object> data2 = new RecordImpl();
				attach = arr.getJSONObject(i);
				data2.put("attach", attach);
				System.out.println("param:" + data2);
				String namespace = "112.attach.check";
				Validator validResult2 = EasyValidator.check(namespace, "",
						data2);
				if (!validResult2.isvalid()) {
					System.out.println(validResult2.getResults());
					// Output from each failing attachment builds up in one buffer, so later
					// attachments are still checked after an earlier one fails.
					errs.append(validResult2.show("", ";"));
				}

			}
			if (StringUtils.isNotEmpty(errs.toString())) {
				System.out.println(errs.toString());

				// Raised once, after the loop, carrying the combined messages of every failed
				// attachment.
				throw new ServiceException("R-1002", errs.toString());
			}
		}
	}

	/**
	 * Walks the directory recursively and keeps files whose names end in "xml" ignoring case, so
	 * "A.XML" counts. A path that is not a readable directory makes listFiles return null, which
	 * gives an empty list.
	 */
	private static List<File> getFileList(String strPath) {
		File dir = new File(strPath);
		List<File> filelist = new ArrayList<File>();
		File[] files = dir.listFiles(); // 该文件目录下文件全部放入数组

		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				String fileName = files[i].getName();
				if (files[i].isDirectory()) { // 判断是文件还是文件夹
					// 获取文件绝对路径
					filelist.addAll(getFileList(files[i].getAbsolutePath() ));
				} else if (fileName.toLowerCase().endsWith("xml")) { // 判断文件名是否是xml文件
					filelist.add(files[i]);
				}
			}

			return filelist;
		} else {

			return filelist;
		}
	}
}
