/*
 * Builds a TimerConfig from an XML file at a URL. createTimerConfig reads the document with
 * external entities and external DTD loading turned off, then applies an optional
 * scheduler-factory class. It turns each job element into a Record through parseJobElement and
 * each trigger element through parseTriggerElement, adding each to the config as soon as it is
 * parsed. Jobs are loaded before triggers because TimerConfig checks a named trigger's ref against
 * jobs already added. A missing required element or attribute, a class that cannot be loaded, or a
 * failed validation ends the whole read with an exception.
 */
package com.evvino.aeolus.timer.config;

import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.util.Assert;
import com.evvino.aeolus.util.LogFormatUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 定时器的配置参数工厂抽象类
 * 
 * 
 */
@SuppressWarnings("unchecked")
public abstract class TimerConfigFactory {

	private static Logger logger = LoggerFactory
			.getLogger(TimerConfigFactory.class);

	/**
	 * 创建TimerConfig对象
	 * 
	 * @param url
	 *            配置文件的URL
	 * @return
	 */
	public static TimerConfig createTimerConfig(URL url) throws Exception {
		logger.debug(LogFormatUtils.formatFrameMessage(
				"从URL中读取配置文件,并创建TimerConfig对象!", url));
		SAXReader reader = new SAXReader();
		// 禁止解析外部实体与外部DTD
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = reader.read(url);
		Element root = document.getRootElement();
		TimerConfig config = new TimerConfig();
		/*
		 * 读取scheduler-factory调度工厂 class:调度工厂类
		 */
		logger
				.debug(LogFormatUtils
						.formatFrameMessage("读取scheduler-factory节点!"));
		// The element is optional; without it the config keeps StdSchedulerFactory.
		Element element = root.element("scheduler-factory");
		if (element != null) {
			Attribute attribute = element.attribute("class");
			Assert.notNull(attribute, "scheduler-factory节点class属性不允许为空!");
			String sfClass = attribute.getText();
			// The class is loaded at parse time, so a misspelt name fails here with
			// ClassNotFoundException.
			Class clazz = Class.forName(sfClass);
			config.setSchedulerFactoryClass(clazz);
		}
		/*
		 * 读取jobs集合
		 */
		logger.debug(LogFormatUtils.formatFrameMessage("读取jobs节点!"));
		element = root.element("jobs");
		Assert.notNull(element, "jobs节点不允许为空!");
		List<Element> jobs = element.elements("job");
		Assert.notNull(jobs, "jobs节点下的job节点不允许为空!");
		Record<String, Object> record = null;
		for (Element job : jobs) {
			record = parseJobElement(job);
			// The id attribute becomes the key in TimerConfig, so if two job elements share an id,
			// the second one fails.
			config.addJob(record.getString("id"), record);
		}
		/*
		 * 读取triggers集合
		 */
		logger.debug(LogFormatUtils.formatFrameMessage("读取triggers节点!"));
		element = root.element("triggers");
		Assert.notNull(element, "triggers节点不允许为空!");
		List<Element> triggers = element.elements("trigger");
		Assert.notNull(triggers, "triggers节点下的trigger节点不允许为空!");
		// Triggers are added in document order; one that has both name and group must have a ref
		// matching a job id read above.
		for (Element tge : triggers) {
			record = parseTriggerElement(tge);
			config.addTrigger(record);
		}

		return config;
	}

	/**
	 * Copies ref and cron-expression, which are required, and the optional name, group and desc
	 * into a Record as plain text. The cron expression is not parsed here, so a malformed one
	 * passes this step.
	 */
	private static Record<String, Object> parseTriggerElement(Element tge) {
		Record<String, Object> record = new RecordImpl();
		Attribute attribute = null;
		/*
		 * ref
		 */
		attribute = tge.attribute("ref");
		Assert.notNull(attribute, "trigger节点的ref属性不允许为空!");
		record.setColumn("ref", attribute.getText());
		/*
		 * cron expression
		 */
		attribute = tge.attribute("cron-expression");
		Assert.notNull(attribute, "trigger节点的cron-expression属性不允许为空!");
		record.setColumn("cron-expression", attribute.getText());
		/*
		 * name
		 */
		attribute = tge.attribute("name");
		if (attribute != null) {
			record.setColumn("name", attribute.getText());
		}
		/*
		 * group
		 */
		attribute = tge.attribute("group");
		if (attribute != null) {
			record.setColumn("group", attribute.getText());
		}
		/*
		 * desc
		 */
		attribute = tge.attribute("desc");
		if (attribute != null) {
			record.setColumn("desc", attribute.getText());
		}
		return record;
	}

	/**
	 * Builds a job Record with the same optional name, group and desc as a trigger, plus a
	 * required id. It also stores the job class as a loaded Class object under "class" and, when a
	 * parameters element exists, a name-to-value map under "params".
	 */
	private static Record<String, Object> parseJobElement(Element job)
			throws Exception {
		Record<String, Object> record = new RecordImpl();
		Attribute attribute = null;
		/*
		 * id
		 */
		attribute = job.attribute("id");
		Assert.notNull(attribute, "job节点的id属性不允许为空!");
		String id = attribute.getText();
		record.setColumn("id", id);
		/*
		 * class
		 */
		attribute = job.attribute("class");
		Assert.notNull(attribute, "job节点的class属性不允许为空!");
		String jc = attribute.getText();
		// Loading the class here means a job whose class is absent from the classpath fails the
		// whole configuration read.
		Class jobClass = Class.forName(jc);
		record.setColumn("class", jobClass);
		/*
		 * name
		 */
		attribute = job.attribute("name");
		if (attribute != null) {
			record.setColumn("name", attribute.getText());
		}
		/*
		 * group
		 */
		attribute = job.attribute("group");
		if (attribute != null) {
			record.setColumn("group", attribute.getText());
		}
		/*
		 * desc
		 */
		attribute = job.attribute("desc");
		if (attribute != null) {
			record.setColumn("desc", attribute.getText());
		}
		/*
		 * parameters
		 */
		Element pe = job.element("parameters");
		if (pe != null) {
			record.setColumn("params", parseJobParams(pe
					.elements("parameter")));
		}
		return record;
	}

	/**
	 * 解析parameters下的一组parameter节点
	 * @param paramElements
	 * @return
	 */
	private static Map<String, String> parseJobParams(
			List<Element> paramElements) {
		Assert.notNull(paramElements, "parameters节点下的parameter节点不允许为空!");
		Attribute attribute = null;
		String key = null;
		String value = null;
		Map<String, String> params = new HashMap<String, String>();
		// Values are kept as strings; if two parameter elements are both named "a", the later
		// value replaces the earlier one in the map.
		for (Element pe : paramElements) {
			attribute = pe.attribute("name");
			Assert.notNull(attribute, "parameter节点的name属性不允许为空!");
			key = attribute.getText();
			attribute = pe.attribute("value");
			Assert.notNull(attribute, "parameter节点的value属性不允许为空!");
			value = attribute.getText();
			params.put(key, value);
		}
		return params;
	}
}
