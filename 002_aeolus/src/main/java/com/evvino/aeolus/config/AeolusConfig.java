/*
 * Holds the framework's settings as mutable collections filled by add and set calls, as
 * AeolusConfigFactory does, and read back through getters that hand out the live collections
 * rather than copies. Converters are kept both as ordered lists and as maps keyed by an index
 * string, scan settings are keyed by id with one id marked as the default, and plugins are kept in
 * insertion order with unique ids. The nested ServiceConfig groups include and exclude class-name
 * patterns under one base address, and class-name checks at both levels go through
 * PatternMatchUtils.simpleMatch.
 */
package com.evvino.aeolus.config;

import com.evvino.aeolus.JsonToStringStyle;
import com.evvino.aeolus.converter.Deserializer;
import com.evvino.aeolus.converter.Serializer;
import com.evvino.aeolus.dao.sql.Dialect;
import com.evvino.aeolus.interceptor.Interceptor;
import com.evvino.aeolus.plugin.AeolusPlugIn;
import com.evvino.aeolus.util.PatternMatchUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;

public class AeolusConfig {

	private List<String> basePackages = new LinkedList<String>();
	private List<String> excludes = new LinkedList<String>();
	/**
	 * Defaults to utf-8 until setEcoding replaces it; the factory sets it from the trimmed text of
	 * an applcation-encoding element.
	 */
	private String ecoding = "utf-8";
	private List<ServiceConfig> serviceConfigs= new LinkedList<ServiceConfig>();
	private List<Class<? extends Interceptor>> interceptors= new LinkedList<Class<? extends Interceptor>>();
	private List<Class<? extends Deserializer>> deserializers = new LinkedList<Class<? extends Deserializer>>();
	/**
	 * Keyed alternative to the deserializers list; a repeated index overwrites the earlier class,
	 * and toString leaves this map and serializersMap out.
	 */
	private Map<String, Class<? extends Deserializer>> deserializersMap = new HashMap<String, Class<? extends Deserializer>>();
	private List<Class<? extends Serializer>> serializers = new LinkedList<Class<? extends Serializer>>();
	private Map<String, Class<? extends Serializer>> serializersMap = new HashMap<String, Class<? extends Serializer>>();

	/**
	 * Keyed by ScanConfig id, so adding a second config with an existing id replaces the first.
	 */
	private Map<String, ScanConfig> scanConfigs = new HashMap<String, ScanConfig>();

	/**
	 * Id looked up in scanConfigs by getDefaultScanConfig; stays null until set.
	 */
	private String defaultScanID = null;

	/**
	 * LinkedHashMap so plugins come back in registration order; addPlugin keeps the ids unique.
	 */
	private Map<String, Class<? extends AeolusPlugIn>> plugins = new LinkedHashMap<String, Class<? extends AeolusPlugIn>>();

	@Override
	public String toString() {
		return new ToStringBuilder(this, JsonToStringStyle.JSON_STYLE)
				.append("ecoding", ecoding)
				.append("interceptors", interceptors)
				.append("deserializers", deserializers)
				.append("serializers", serializers)
				.append("basePackages", basePackages)
				.append("excludes", excludes)
				.append("serviceConfigs", serviceConfigs)
				.append("defaultScanID", defaultScanID)
				.append("scanConfigs", scanConfigs)
				.append("plugins", plugins)
				.toString();
	}

	public void addScanConfig(ScanConfig cf) {
		// Keys by the id read at this moment; changing the ScanConfig's id afterwards leaves it
		// under the old key.
		scanConfigs.put(cf.getId(), cf);
	}

	public void addDeserializer(Class<? extends Deserializer> d) {
		deserializers.add(d);
	}

	public void addDeserializer(String index, Class<? extends Deserializer> d) {
		deserializersMap.put(index, d);
	}

	public void addSerializer(Class<? extends Serializer> s) {
		serializers.add(s);
	}

	public void addSerializer(String index, Class<? extends Serializer> s) {
		serializersMap.put(index, s);
	}

	public void addInterceptor(Class<? extends Interceptor> interceptor) {
		interceptors.add(interceptor);
	}

	public String getEcoding() {
		return ecoding;
	}

	public void setEcoding(String ecoding) {
		this.ecoding = ecoding;
	}

	public List<Class<? extends Interceptor>> getInterceptors() {
		return interceptors;
	}

	public List<Class<? extends Deserializer>> getDeserializers() {
		return deserializers;
	}

	public List<Class<? extends Serializer>> getSerializers() {
		return serializers;
	}


	/**
	 * One table-scanning setup: an id, a dialect, an optional schema pattern and the table-name
	 * prefixes, all null until set.
	 */
	public static class ScanConfig {
		private String[] tableNamePrefixs = null;
		private String schemaPattern = null;
		private Dialect dialect = null;
		private String id = null;

		@Override
		public String toString() {
			return new ToStringBuilder(this, JsonToStringStyle.JSON_STYLE)
					.append("id", id)
					.append("dialect", dialect).append("schemaPattern", schemaPattern)
					.append("tableNamePrefixs", tableNamePrefixs).toString();
		}

		public String[] getTableNamePrefixs() {
			return tableNamePrefixs;
		}

		public void setTableNamePrefixs(String[] tableNamePrefixs) {
			this.tableNamePrefixs = tableNamePrefixs;
		}

		public String getSchemaPattern() {
			return schemaPattern;
		}

		public void setSchemaPattern(String schemaPattern) {
			this.schemaPattern = schemaPattern;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public Dialect getDialect() {
			return dialect;
		}

		public void setDialect(Dialect dialect) {
			this.dialect = dialect;
		}
	}

	public Collection<ScanConfig> getScanConfigs() {
		// Returns the live values view of the map, in no defined order.
		return scanConfigs.values();
	}

	public void setDefaultScanID(String defaultScanID) {
		this.defaultScanID = defaultScanID;
	}

	public String getDefaultScanID() {
		return defaultScanID;
	}
	
	public ScanConfig getDefaultScanConfig() {
		// Null when no default id has been set or no config with that id was added.
		return scanConfigs.get(defaultScanID);
	}
	
	public ScanConfig getScanConfig(String id) {
		return scanConfigs.get(id);
	}

	public void addPlugin(String pluginID, Class<? extends AeolusPlugIn> plugin) {
		// Rejects a repeated plugin id with a RuntimeException instead of replacing the earlier
		// class.
		if (plugins.containsKey(pluginID)) {
			throw new RuntimeException("插件ID已存在!");
		}
		plugins.put(pluginID, plugin);
	}

	public Map<String, Class<? extends AeolusPlugIn>> getPlugins() {
		return plugins;
	}

	/**
	 * Groups class-name patterns under one base address; the includes and excludes lists stay null
	 * until the first add call creates them, so their getters can return null.
	 */
	public static class ServiceConfig {

		// 基路径
		private String address;
		/**
		 * 包含表达式：
		 * abc.*,abc.*,abc.def.ghi?
		 */
		private List<String> includes;
		/**
		 * 排除表达式
		 */
		private List<String> excludes;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public List<String> getIncludes() {
			return includes;
		}

		public void addInclude(String include) {
			if (includes == null) {
				includes = new LinkedList<String>();
			}
			includes.add(include);
		}

		public void addIncludes(List<String> ics) {
			if (includes == null) {
				includes = new LinkedList<String>();
			}
			includes.addAll(ics);
		}

		public List<String> getExcludes() {
			return excludes;
		}

		public void addExclude(String exclude) {
			if (excludes == null) {
				excludes = new LinkedList<String>();
			}
			excludes.add(exclude);
		}

		public void addExcludes(List<String> ecs) {
			if (excludes == null) {
				excludes = new LinkedList<String>();
			}
			excludes.addAll(ecs);
		}
		
		public boolean isInclude(String className){
			return PatternMatchUtils.simpleMatch(includes, className);
		}
		
		public boolean isExclude(String className){
			return PatternMatchUtils.simpleMatch(excludes, className);
		}

		@Override
		public String toString() {
			return new ToStringBuilder(this, JsonToStringStyle.JSON_STYLE)
					.append("address", address)
					.append("includes", includes)
					.append("excludes", excludes)
					.toString();
		}
	}

	public void setExcludes(List<String> excludes) {
		// Replaces the list by reference, so later changes to the caller's list show up here too.
		this.excludes = excludes;
	}
	
	public boolean isExclude(String className ){
		// Top-level exclusion check over the patterns from setExcludes, separate from each
		// ServiceConfig's own excludes.
		return PatternMatchUtils.simpleMatch(excludes, className);
	}

	public List<ServiceConfig> getServiceConfigs() {
		return serviceConfigs;
	}

	public void addServiceConfigs(Collection<ServiceConfig> scfs) {
		// Appends, so repeated calls keep earlier service configs.
		serviceConfigs.addAll(scfs);
	}

	public List<String> getBasePackages() {
		return basePackages;
	}

	public void setBasePackages(List<String> basePackages) {
		this.basePackages = basePackages;
	}

	public List<String> getExcludes() {
		return excludes;
	}

	public Map<String, Class<? extends Deserializer>> getDeserializersMap() {
		return deserializersMap;
	}

	public Map<String, Class<? extends Serializer>> getSerializersMap() {
		return serializersMap;
	}
}
