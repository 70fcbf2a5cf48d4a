/*
 * Reads an XML configuration from a URL with dom4j and turns it into an AeolusConfig. build loads
 * the document, sets the encoding from the applcation-encoding element, then hands each top-level
 * section (interceptors, converter, services, scan-tables, plugins) to its own parse method, which
 * writes into the shared config object. Every section is optional, since each parser does nothing
 * when its element is absent, but a present section is checked by Assert calls for required
 * children and attributes. Class names are loaded with Class.forName, so a missing class ends the
 * build with ClassNotFoundException.
 */
package com.evvino.aeolus.config;

import com.evvino.aeolus.config.AeolusConfig.ScanConfig;
import com.evvino.aeolus.config.AeolusConfig.ServiceConfig;
import com.evvino.aeolus.converter.Deserializer;
import com.evvino.aeolus.converter.Serializer;
import com.evvino.aeolus.dao.sql.Dialect;
import com.evvino.aeolus.interceptor.Interceptor;
import com.evvino.aeolus.plugin.AeolusPlugIn;
import com.evvino.aeolus.util.Assert;
import com.evvino.aeolus.util.LogFormatUtils;

import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置工厂
 */
@Deprecated
public abstract class AeolusConfigFactory {

	private static Logger logger = LoggerFactory.getLogger(AeolusConfigFactory.class);
	
	@SuppressWarnings("unchecked")
	private static void parseInterceptors(Element interceptors,AeolusConfig config) throws ClassNotFoundException{
		logger.debug(LogFormatUtils.formatFrameMessage("读取interceptors节点!"));
		if(interceptors!=null){
			List<Element> ems = interceptors.elements("interceptor");
			Assert.notNull(ems,"interceptors节点下的interceptor节点不允许为空!");
			Attribute attribute = null;;
			String className = null;
			for(Element em : ems){
				attribute = em.attribute("class");
				Assert.notNull(attribute,"interceptor节点的class属性不允许为空!");
				className = attribute.getText();
				config.addInterceptor((Class<Interceptor>)Class.forName(className));
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private static void parseConverter(Element converter,AeolusConfig config) throws ClassNotFoundException{
		logger.debug(LogFormatUtils.formatFrameMessage("读取converter节点!"));
		if(converter!=null){
			Element dle = converter.element("deserializer-list");
			Assert.notNull(dle,"converter节点下的deserializer-list节点不允许为空!");
			
			List<Element> ds  = dle.elements("deserializer");
			Assert.notNull(ds,"deserializer-list节点下的deserializer节点不允许为空!");
			
			Attribute attribute = null;;
			String className = null;
			for(Element deser : ds){
				attribute = deser.attribute("class");
				Assert.notNull(attribute,"deserializer节点的class属性不允许为空!");
				className = attribute.getText();
				config.addDeserializer((Class<Deserializer>)Class.forName(className));
			}
			
			Element sle = converter.element("serializer-list");
			Assert.notNull(sle,"converter节点下的serializer-list节点不允许为空!");
			
			List<Element> sers  = sle.elements("serializer");
			Assert.notNull(sers,"serializer-list节点下的serializer节点不允许为空!");
			
			for(Element ser : sers){
				attribute = ser.attribute("class");
				Assert.notNull(attribute,"serializer节点的class属性不允许为空!");
				className = attribute.getText();
				config.addSerializer((Class<Serializer>)Class.forName(className));
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private static void parseScanTables(Element scanTables,AeolusConfig config){
		logger.debug(LogFormatUtils.formatFrameMessage("读取scan-tables节点!"));
		if(scanTables!=null){
			
			Attribute sdid = scanTables.attribute("default");
			Assert.notNull(sdid,"scan-tables节点的default属性不允许为空!");
			String sdidStr = sdid.getText();
			Assert.notNull(sdidStr,"scan-tables节点的default属性的值不允许为空!");
			config.setDefaultScanID(sdidStr);
			boolean exist = false;
			List<Element> sts  = scanTables.elements("scan-table");
			Assert.notNull(sts,"scan-table节点不允许为空!");
			ScanConfig scf = null;
			for(Element st : sts){
				scf = new ScanConfig();
				Attribute id = st.attribute("id");
				Assert.notNull(id,"scan-table节点的id属性不允许为空!");
				String idStr = id.getText();
				Assert.notNull(idStr,"scan-table节点的id属性的值不允许为空!");
				scf.setId(idStr);
				
				Attribute prefix = st.attribute("prefix");
				Assert.notNull(prefix,"scan-table节点的prefix属性不允许为空!");
				String prefixStr = prefix.getText();
				Assert.notNull(prefixStr,"scan-table节点的prefix属性的值不允许为空!");
				// commons-lang split drops empty tokens, so prefix="t_,,sys_" gives [t_, sys_].
				String[] ps = StringUtils.split(prefixStr, ',');
				scf.setTableNamePrefixs(ps);
				
				Attribute schemaPattern = st.attribute("schemaPattern");
				if(schemaPattern!=null){
					String t = schemaPattern.getText();
					scf.setSchemaPattern(t);
				}
				
				Attribute dialect = st.attribute("dialect");
				Assert.notNull(dialect,"scan-table节点的dialect属性不允许为空!");
				String dialectText = dialect.getText();
				Assert.notNull(dialectText,"scan-table节点的dialect属性的值不允许为空!");
				scf.setDialect(Dialect.valueOfName(dialectText));
				// Example: default="main" with scan-table ids main and log sets exist on the first
				// element.
				if(sdidStr.equals(idStr)){
					exist = true;
				}
				
				// A later scan-table with the same id replaces the earlier entry in the config's
				// map.
				config.addScanConfig(scf);
			}
			Assert.isTrue(exist, "scan-tables节点的id属性对应的scan-table节点不存在!");
		}
	}
	
	@SuppressWarnings("unchecked")
	private static void parsePlugins(Element pe, AeolusConfig config) throws Exception{
		logger.debug(LogFormatUtils.formatFrameMessage("读取plugins节点!"));
		if(pe!=null){
			List<Element> pls = pe.elements("plugin");
			Assert.notNull(pls,"plugins节点下的plugin节点不允许为空!");
			Attribute id=null,clazz = null;
			String idstr = null,clazzstr = null;
			Class<?> plugin = null;
			for(Element pl : pls){
				id=pl.attribute("id");
				Assert.notNull(id,"plugin节点下的id属性不允许为空!");
				clazz=pl.attribute("class");
				Assert.notNull(clazz,"plugin节点下的class属性不允许为空!");
				idstr=id.getText();
				clazzstr=clazz.getText();
				plugin = Class.forName(clazzstr);
				config.addPlugin(idstr, (Class<? extends AeolusPlugIn>) plugin);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private static void parseServices(Element services,AeolusConfig config) {
		logger.debug(LogFormatUtils.formatFrameMessage("读取services节点!"));
		if(services!=null){
			Attribute basePackage = services.attribute("base-package");
			if(basePackage!=null){
				String pkg = basePackage.getText();
				if(StringUtils.isNotEmpty(pkg)){
					// base-package="a.b,c.d" becomes the list [a.b, c.d], replacing the default
					// empty list.
					String[] pkgs = StringUtils.split(pkg, ',');
					config.setBasePackages(Arrays.asList(pkgs));
				}
			}
			List<Element> excludes = services.elements("exclude");
			if(excludes!=null){
				List<String> patterns = new LinkedList<String>();
				Attribute pattern = null;
				String ptn = null;
				String[] ptns = null;
				for(Element exclude : excludes){
					pattern = exclude.attribute("pattern");
					Assert.notNull(pattern,"exclude节点的pattern属性不允许为空!");
					ptn = pattern.getText();
					ptns = StringUtils.split(ptn, ',');
					patterns.addAll(Arrays.asList(ptns));
				}
				// Patterns from all exclude elements are concatenated into one list that replaces
				// the config's excludes, even when there were no exclude elements.
				config.setExcludes(patterns);
			}
			List<Element> ses = services.elements("service");
			if(ses!=null){
				// 同一基路径的service节点合并为一个配置
				Map<String,ServiceConfig> scfs = new HashMap<String,ServiceConfig>();
				Attribute address = null;
				Attribute include = null;
				Attribute exclude = null;
				String path = null;
				String[] iptns = null;
				String iptn = null;
				String[] eptns = null;
				String eptn = null;
				ServiceConfig scf = null;
				for(Element service : ses){
					address = service.attribute("base-address");
					include = service.attribute("include");
					exclude = service.attribute("exclude");
					Assert.notNull(address,"service节点的base-address属性不允许为空!");
					Assert.notNull(include,"service节点的include属性不允许为空!");
					path = address.getText();
					Assert.hasLength(path,"service节点的base-address属性不允许为空!");
					iptn = include.getText();
					Assert.hasLength(iptn,"service节点的include属性不允许为空!");
					
					// Reuses the config already built for this base address, so its patterns
					// accumulate.
					scf = scfs.get(path);
					if(scf==null){
						scf = new ServiceConfig();
					}
					scf.setAddress(path);
					iptns = StringUtils.split(iptn, ',');
					// Example: two service elements with base-address /api and include a.* and b.*
					// end as one ServiceConfig whose includes are [a.*, b.*].
					scf.addIncludes(Arrays.asList(iptns));
					if(exclude!=null){
						eptn = exclude.getText();
						if(StringUtils.isNotEmpty(eptn)){
							eptns = StringUtils.split(eptn, ',');
							scf.addExcludes(Arrays.asList(eptns));
						}
					}
					scfs.put(path, scf);
				}
				// HashMap values come in no defined order, so service configs are not added in
				// document order.
				config.addServiceConfigs(scfs.values());
			}
		}
	}
	
	/**
	 * Each parse step gets a section element that may be null plus the shared config, and they
	 * write separate fields; a failure in an earlier section stops the later ones from being read.
	 */
	public static AeolusConfig build(URL url) throws Exception {
		logger.debug(LogFormatUtils.formatFrameMessage("从URL中读取配置文件,并创建AeolusConfig对象!", url));
		SAXReader reader = new SAXReader();
		Document document = reader.read(url);
		Element root = document.getRootElement();

		AeolusConfig config = new AeolusConfig();
		
		logger.debug(LogFormatUtils.formatFrameMessage("读取applcation-encoding节点!"));
		Element element = root.element("applcation-encoding");
		if(element!=null){
			// getTextTrim strips surrounding whitespace; without the element the utf-8 default
			// stays.
			config.setEcoding(element.getTextTrim());
		}
		
		parseInterceptors(root.element("interceptors"),config);
		
		parseConverter(root.element("converter"),config);
		
		parseServices(root.element("services"), config);
		
		parseScanTables(root.element("scan-tables"), config);
		
		parsePlugins(root.element("plugins"),config);
		
		logger.debug(LogFormatUtils.formatFrameMessage("框架配置信息读取完毕!",config));
		return config;
	}
}
