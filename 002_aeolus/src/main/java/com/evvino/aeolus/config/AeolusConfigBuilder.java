/*
 * Loads the framework's XML configuration from three layers (a bundled default template, every
 * AeolusConfig.xml the class loader can see, and the stream handed to the constructor). It parses
 * each layer into a nested Record of strings, lists and maps, then merges the layers so that later
 * ones override earlier ones. The constructor does all loading and merging up front, and it also
 * pushes the listed property files and error codes into PropertiesUtils and ErrorCodeUtils.
 * Afterwards, buildAeolusConfig turns the merged record into a cached AeolusConfig of resolved
 * classes, service settings and scan settings. buildMybatisConfig fills a MyBatis XML template
 * with environments and mappers taken from the same merged record, so both build methods depend on
 * a finished constructor.
 */
package com.evvino.aeolus.config;

import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dao.sql.Dialect;
import com.evvino.aeolus.util.Assert;
import com.evvino.aeolus.util.CollectionUtils;
import com.evvino.aeolus.util.ErrorCodeUtils;
import com.evvino.aeolus.util.LogFormatUtils;
import com.evvino.aeolus.util.PropertiesUtils;
import com.evvino.aeolus.util.ResourceUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName: AeolusConfigBuilder
 * @Description: AeolusConfig配置文件解析器
 */
public class AeolusConfigBuilder {

    private static Logger logger = LoggerFactory.getLogger(AeolusConfigBuilder.class);

    // Aeolus默认配置文件路径
    private final static String DEFAULT_AEOLUS_CONFIG_URL = "classpath:com/evvino/aeolus/config/template/default-aeolus-config.xml";

    //  Mybatis配置文件模板路径
    private final static String MYBATIS_CONFIG_TEMPLATE_URL = "classpath:com/evvino/aeolus/config/template/mybatis-config-template.xml";

    // 配置文件路径
    private final static String CONFIG_URL = "AeolusConfig.xml";

    // 默认配置文件路径
    private URL dacURL = null;
    // Mybatis配置文件模板路径
    private URL mctURL = null;
    // 解析后的Map对象
    private Record<String, Object> finalConfig = null;
    // 解析后的AeolusConfig对象
    private AeolusConfig aeolusConfig = null;

    /**
     * Opens the URL and delegates to the stream constructor. That constructor's finally block
     * closes the stream, so the caller must not close it. A failure to open the URL propagates
     * before any default or classpath configuration is read.
     */
    public AeolusConfigBuilder(URL config) throws Exception {
        this(config.openStream());
    }

    /**
     * Builds the merged configuration eagerly. Precedence from lowest to highest is: the bundled
     * default, then each classpath AeolusConfig.xml in the order the class loader enumerates them
     * (later ones winning), then the supplied stream. For example, if the default sets one
     * encoding, a jar config leaves it blank and the project file sets another, the project value
     * is kept. The supplied stream is closed even when parsing the default or a jar file fails.
     */
    public AeolusConfigBuilder(InputStream input) throws Exception {
        // Both template locations are resolved here. mctURL is only read later, by
        // buildMybatisConfig.
        dacURL = ResourceUtils.getURL(DEFAULT_AEOLUS_CONFIG_URL);
        mctURL = ResourceUtils.getURL(MYBATIS_CONFIG_TEMPLATE_URL);
        // 按顺序加载配置放入集合(按配置文件的前后顺序加载,前面的会被后面的覆盖)
        List<Record<String, Object>> configList = new LinkedList<Record<String, Object>>();

        // Declared outside the try so the merge steps below can use them. parse returns a record
        // or throws, so both are non-null once the try block completes.
        Record<String, Object> defaultConfig = null;
        Record<String, Object> lastConfig = null;
        try {
            logger.debug(LogFormatUtils.formatFrameMessage("加载缺省配置!"));
            // 加载默认的AeolusConfig配置
            InputStream in = dacURL.openStream();
            try {
                // The default template's stream is closed here, separately from the caller's
                // input, which the outer finally closes.
                defaultConfig = parse(in);
            } finally {
                IOUtils.closeQuietly(in);
            }
            logger.debug(LogFormatUtils.formatFrameMessage("加载Jar包中的配置!"));
            // 加载各个Jar包中的配置
            loadConfigs(configList);

            // 加载项目本身的配置
            logger.debug(LogFormatUtils.formatFrameMessage("加载项目配置!"));
            // The caller's document is parsed last and kept out of configList, so it is merged
            // after, and therefore over, everything else.
            lastConfig = parse(input);
        } finally {
            IOUtils.closeQuietly(input);
        }

        // 合并所有的配置
        logger.debug(LogFormatUtils.formatFrameMessage("合并Jar包中的配置!"));
        // Folds the jar configs left to right. When no AeolusConfig.xml is found on the classpath
        // this yields null, and the next merge then returns the default record unchanged.
        finalConfig = unionList(configList);

        logger.debug(LogFormatUtils.formatFrameMessage("合并缺省配置!"));
        // The default is passed as the lower-precedence side, so any non-blank value from a jar
        // config replaces it.
        finalConfig = mergeConfig(defaultConfig, finalConfig);

        logger.debug(LogFormatUtils.formatFrameMessage("合并最终配置!"));
        // Both sides are non-null here, so this call always takes the full merge path. Afterwards
        // properties, error-codes and the three index maps are non-null, though they may be empty.
        // Services, data-sources, mappers and plugins stay null when no layer declares them.
        finalConfig = mergeConfig(finalConfig, lastConfig);

        logger.debug(LogFormatUtils.formatFrameMessage("最终合并后的配置!", finalConfig));

        // 加载properties属性(根据合并后的配置遍历加载)
        loadProperties();
        // 加载错误码
        loadErrorCode();
    }

    /**
     * @Title: loadErrorCode
     * @Description: 加载错误码
     */
    private void loadErrorCode() throws Exception {
        // After the final merge the error-codes record holds a file list and an entry map, either
        // of which may be empty. Resource files are handed to ErrorCodeUtils first and the inline
        // entry map last.
        Object v = finalConfig.get("error-codes");
        Record<String, Object> ercs = null;
        List<String> files = null;
        Map<String, String> entrys = null;
        if (v != null) {
            ercs = (Record<String, Object>) v;
            // 从指定的文件中加载
            v = ercs.get("file");
            if (v != null) {
                files = (List<String>) v;
                URL url = null;
                // Each name goes through ResourceUtils.getURL, the same resolver used for the
                // classpath-prefixed template paths above.
                for (String file : files) {
                    url = ResourceUtils.getURL(file);
                    ErrorCodeUtils.putAll(url);
                }
            }
            // 从AeolusConfig中的entry节点加载
            v = ercs.get("entrys");
            if (v != null) {
                entrys = (Map<String, String>) v;
                ErrorCodeUtils.putAll(entrys);
            }
            logger.debug(LogFormatUtils.formatFrameMessage("加载异常码结束!", ErrorCodeUtils.getProperties()));
        }
    }

    /**
     * @Title: loadProperties
     * @Description: 加载配置
     */
    private void loadProperties() throws Exception {
        // The merged list holds the distinct resource names from every layer. Each name is
        // resolved to a URL and passed to PropertiesUtils in list order; nothing is loaded when
        // the value is null.
        Object v = finalConfig.get("properties");
        if (v != null) {
            List<String> rs = (List<String>) v;
            URL url = null;
            // After a merge the list keeps first-occurrence order, so files load from lowest to
            // highest precedence.
            for (String r : rs) {
                url = ResourceUtils.getURL(r);
                PropertiesUtils.addAll(url);
            }
            logger.debug(LogFormatUtils.formatFrameMessage("加载配置结束!", PropertiesUtils.getProperties()));
        } else {
            return;
        }
    }

    /**
     * @Title: unionList
     * @Description: 聚合集合中的配置
     */
    private Record<String, Object> unionList(List<Record<String, Object>> configs) {
        // Returns null for an empty list, so mergeConfig treats the missing layer as absent. A
        // single config is returned as is, without copying.
        if (CollectionUtils.isEmpty(configs)) {
            return null;
        }
        if (1 == configs.size()) {
            return configs.get(0);
        }
        Record<String, Object> rs = configs.get(0);
        // This is a left fold: for configs A, B and C the result is merge(merge(A, B), C), so C
        // overrides B, which overrides A.
        for (int i = 1; i < configs.size(); i++) {
            rs = mergeConfig(rs, configs.get(i));
        }
        return rs;
    }

    /**
     * @Title: loadConfigs
     * @Description: 加载Jar包中的配置
     */
    private void loadConfigs(List<Record<String, Object>> configList) throws Exception {
        // Every class-path root that contains a resource named CONFIG_URL contributes one parsed
        // record, appended in enumeration order. That order decides which jar wins in unionList. A
        // parse failure in any one file aborts construction, after that file's stream has been
        // closed.
        ClassLoader cl = ResourceUtils.getDefaultClassLoader();
        // 加载全部AeolusConfig配置
        Enumeration<URL> urls = cl.getResources(CONFIG_URL);
        if (urls != null) {
            Record<String, Object> config = null;
            URL url = null;
            InputStream input = null;
            while (urls.hasMoreElements()) {
                url = urls.nextElement();
                input = url.openStream();
                try {
                    config = parse(input);
                } finally {
                    IOUtils.closeQuietly(input);
                }
                configList.add(config);
            }
        }
    }

    /**
     * @Title: buildAeolusConfig
     * @Description: 构建AeolusConfig配置
     */
    public AeolusConfig buildAeolusConfig() throws Exception {
        // The result is cached. The first successful call builds the object, and later calls
        // return the same instance without reading finalConfig again.
        if (aeolusConfig != null) {
            return aeolusConfig;
        }
        aeolusConfig = new AeolusConfig();
        // 设置编码
        aeolusConfig.setEcoding(finalConfig.getString("applcation-encoding"));
        Map<Integer, String> map = null;
        List<String> classNames = null;
        Record<String, Object> cf = null;
        Object v = null;

        // 转换并加载拦截器
        v = finalConfig.get("interceptors");
        // After merging, the value is an index-to-class-name map that may be empty. sort returns
        // null for an empty map, which is why classNames is checked again.
        if (v != null) {
            map = (Map<Integer, String>) v;
            classNames = sort(map);
            if (classNames != null) {
                for (String className : classNames) {
                    // Classes are loaded in sort order: ascending by index, with index -1 last. A
                    // name that cannot be loaded aborts the build with ClassNotFoundException.
                    aeolusConfig.addInterceptor((Class) Class.forName(className));
                }
            }
        }
        // 转换并加载反序列化器
        v = finalConfig.get("deserializers");
        if (v != null) {
            map = (Map<Integer, String>) v;
            // Deserializers are registered twice. They are first keyed by their index as a string
            // through addDeserializers, and then added by position in sorted order through the
            // single-argument overload.
            addDeserializers(map);
            classNames = sort(map);
            if (classNames != null) {
                for (String className : classNames) {
                    aeolusConfig.addDeserializer((Class) Class.forName(className));
                }
            }
        }
        // 转换并加载序列化器
        v = finalConfig.get("serializers");
        if (v != null) {
            map = (Map<Integer, String>) v;
            // Serializers follow the same two-step registration: first keyed by index, then in
            // sorted order.
            addSerializers(map);
            classNames = sort(map);
            if (classNames != null) {
                for (String className : classNames) {
                    aeolusConfig.addSerializer((Class) Class.forName(className));
                }
            }
        }
        // 转换并加载服务配置
        v = finalConfig.get("services");
        // Services and data sources are whole records taken from the highest layer that declares
        // them, so their fields are not combined across layers.
        if (v != null) {
            cf = (Record<String, Object>) v;
            setServices(cf);
        }
        // 转换并加载数据源配置
        v = finalConfig.get("data-sources");
        if (v != null) {
            cf = (Record<String, Object>) v;
            // Only scan settings are derived here. The connection details of the same data sources
            // are used by buildMybatisConfig.
            setScanTables(cf);
        }
        // 转换插件配置
        v = finalConfig.get("plugins");
        if (v != null) {
            // Plugin ids map to class names in the winning layer's declaration order. Plugins
            // switched off were already removed by parsePluginsNode.
            Map<String, String> pls = (Map<String, String>) v;
            String id = null;
            String className = null;
            for (Map.Entry<String, String> pl : pls.entrySet()) {
                id = pl.getKey();
                // The parser stores a null id or class when the attribute is missing or blank, so
                // these assertions reject such plugins at build time.
                Assert.notNull(id, "plugin节点下的id属性不允许为空!");
                className = pl.getValue();
                Assert.notNull(className, "plugin节点下的class属性不允许为空!");
                aeolusConfig.addPlugin(id, (Class) Class.forName(className));
            }
        }
        logger.debug(LogFormatUtils.formatFrameMessage("解析配置文件并转换成配置对象成功!", aeolusConfig));
        return aeolusConfig;
    }

    /**
     * @Title: addDeserializers
     * @Description: 转换反序列化配置
     */
    private void addDeserializers(Map<Integer, String> map) throws ClassNotFoundException {
        // The Integer index becomes the string key; for example, index 2 is registered under "2".
        // Iteration follows HashMap order, not index order.
        Set<Integer> keys = map.keySet();
        for (Integer key : keys) {
            aeolusConfig.addDeserializer(key.toString(), (Class) Class.forName(map.get(key)));
        }
    }

    /**
     * @Title: addSerializers
     * @Description: 转换序列化配置
     */
    private void addSerializers(Map<Integer, String> map) throws ClassNotFoundException {
        // Same keying as addDeserializers: each serializer is registered under its index rendered
        // as a string.
        Set<Integer> keys = map.keySet();
        for (Integer key : keys) {
            aeolusConfig.addSerializer(key.toString(), (Class) Class.forName(map.get(key)));
        }
    }

    /**
     * @Title: setScanTables
     * @Description: 转换扫描表配置
     */
    private void setScanTables(Record<String, Object> cf) {
        // Adds one ScanConfig per data-source in declaration order. The default id must match at
        // least one data-source id, but this is only checked after the loop, once every entry has
        // been added.
        String defID = cf.getString("default");
        Assert.notNull(defID, "data-sources节点的default属性不允许为空!");
        // 指定默认数据源
        aeolusConfig.setDefaultScanID(defID);

        Object v = cf.get("datasources");
        // This value is absent when the data-sources element has no data-source children, because
        // parseDataSourcesNode only sets this key when at least one exists.
        Assert.notNull(v, "data-source节点不允许为空");
        List<Record<String, Object>> datas = (List<Record<String, Object>>) v;
        String id = null;
        String dialect = null;
        String scanPattern = null;
        String userName = null;
        String schema = null;
        String sp = null;
        boolean exist = false;
        AeolusConfig.ScanConfig scf = null;
        String[] strs = (String[]) null;
        for (Record<String, Object> ds : datas) {
            scf = new AeolusConfig.ScanConfig();
            id = ds.getString("id");
            // 数据源id
            scf.setId(id);
            Assert.notNull(id, "data-source节点的id属性不允许为空!");

            dialect = ds.getString("dialect");
            Assert.notNull(dialect, "data-source节点的dialect属性不允许为空!");
            // 数据源SQL方言
            scf.setDialect(Dialect.valueOfName(dialect));

            scanPattern = ds.getString("scanPattern");
            // The parser trims attribute values to null, so an absent or blank scanPattern becomes
            // "%".
            if (StringUtils.isEmpty(scanPattern)) {
                scanPattern = "%";
            }
            // 需要扫描的表的前缀
            strs = StringUtils.split(scanPattern, ',');
            scf.setTableNamePrefixs(strs);

            userName = ds.getString("user");
            schema = ds.getString("schema");
            // The schema falls back to the user name; for example, user APP with no schema gives
            // the schema pattern APP. Both values may be null.
            sp = StringUtils.isEmpty(schema) ? userName : schema;
            // 扫描模式
            scf.setSchemaPattern(sp);
            // defID is non-null after the assertion at the top, so equals is called on it rather
            // than on id.
            if (defID.equals(id)) {
                exist = true;
            }
            aeolusConfig.addScanConfig(scf);
        }
        Assert.isTrue(exist, "data-sources节点的default属性对应的data-source节点不存在!");
    }

    /**
     * @Title: setServices
     * @Description: 转换服务配置
     */
    private void setServices(Record<String, Object> cf) {
        // 基础包
        String bps = cf.getString("base-package");
        // base-package is a comma-separated list. When it is absent or blank, no base packages are
        // set.
        if (StringUtils.isNotEmpty(bps)) {
            String[] pkgs = StringUtils.split(bps, ',');
            aeolusConfig.setBasePackages(Arrays.asList(pkgs));
        }

        Object v = cf.get("excludes");
        if (v != null) {
            // 过滤规则
            Set<String> exs = (Set<String>) v;
            List<String> excs = new LinkedList<String>();
            String[] exss = (String[]) null;
            for (String ex : exs) {
                exss = StringUtils.split(ex, ',');
                if (null != exss) {
                    excs.addAll(Arrays.asList(exss));
                }
            }
            aeolusConfig.setExcludes(excs);
        }

        v = cf.get("services");
        if (v != null) {
            List<Map<String, String>> scsl = (List<Map<String, String>>) v;
            AeolusConfig.ServiceConfig scf = null;
            String address = null;
            String include = null;
            String exclude = null;
            String[] strs = (String[]) null;
            List<AeolusConfig.ServiceConfig> scfs = new LinkedList<AeolusConfig.ServiceConfig>();
            for (Map<String, String> sc : scsl) {
                scf = new AeolusConfig.ServiceConfig();
                address = sc.get("base-address");
                include = sc.get("include");
                exclude = sc.get("exclude");
                // base-address and include are both required; notNull and hasLength together
                // reject both missing and empty text. exclude is optional.
                Assert.notNull(address, "service节点的base-address属性不允许为空!");
                Assert.hasLength(address, "service节点的base-address属性不允许为空!");
                Assert.notNull(include, "service节点的include属性不允许为空!");
                Assert.hasLength(include, "service节点的include属性不允许为空!");
                scf.setAddress(address);
                // For example, include "a.*,b.*" gives the includes [a.*, b.*]. Empty tokens
                // between commas are dropped.
                strs = StringUtils.split(include, ',');
                scf.addIncludes(Arrays.asList(strs));
                if (StringUtils.isNotEmpty(exclude)) {
                    strs = StringUtils.split(exclude, ',');
                    scf.addExcludes(Arrays.asList(strs));
                }
                scfs.add(scf);
            }
            // Service configs are handed over in one call, after every entry has passed
            // validation, so a failing entry means none of them are added.
            aeolusConfig.addServiceConfigs(scfs);
        } else {
            return;
        }
    }

    /**
     * @Title: sort
     * @Description: 对于有索引的配置按索引順序进行排列
     */
    private List<String> sort(Map<Integer, String> map) {
        // Returns null for an empty map, which callers treat as nothing to register. Otherwise
        // names are ordered by ascending index, the entry at index -1 is moved to the end, and
        // empty names are dropped. For example, {3: A, -1: Z, 1: B} gives [B, A, Z]. Other
        // negative indexes sort normally, before zero.
        if (map.isEmpty()) {
            return null;
        }
        List<Integer> indexs = new LinkedList<Integer>();
        indexs.addAll(map.keySet());
        // 首先对索引进行排序
        Collections.sort(indexs);
        List<String> result = new LinkedList<String>();
        String last = null;
        String value = null;
        for (Integer index : indexs) {
            value = map.get(index);
            // At most one entry can have index -1, because the keys come from a map.
            if (-1 == index.intValue()) {
                last = value;
                // 索引为-1的放在最后
                continue;
            }
            if (StringUtils.isNotEmpty(value)) {
                result.add(value);
            }
        }
        if (StringUtils.isNotEmpty(last)) {
            result.add(last);
        }
        return result;
    }

    /**
     * @Title: buildMybatisConfig
     * @Description: 构建Mybatis配置文件
     */
    public String buildMybatisConfig() throws Exception {
        // 加载模板文件
        InputStream mctInput = mctURL.openStream();
        // 读取文件内容
        List<String> lines;
        // The template is read again on every call. Its lines are rejoined with CRLF after each
        // line, including the last one.
        try {
            lines = IOUtils.readLines(mctInput, "UTF-8");
        } finally {
            IOUtils.closeQuietly(mctInput);
        }
        StringBuilder xml = new StringBuilder();
        for (String line : lines) {
            xml.append(line).append("\r\n");
        }
        // 文件内容
        String template = xml.toString();
        // 构建environments节点之间的xml
        String envs = buildEnvironmentsNode();
        // 没有配置则返回null
        if (StringUtils.isEmpty(envs)) {
            // When no layer defines data-sources there is nothing to generate, so no MyBatis
            // config is produced at all. Mappers alone are not enough.
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("environments", envs);
        // This is an empty string when no mappers are configured, so the placeholder is replaced
        // with nothing rather than left in the output.
        params.put("mappers", buildMappersNode());
        // StrSubstitutor uses the ${...} syntax by default, so the template is expected to contain
        // ${environments} and ${mappers}. Any other placeholder without a value is left untouched.
        StrSubstitutor ssb = new StrSubstitutor(params);
        return ssb.replace(template);
    }

    /**
     * @Title: buildMappersNode
     * @Description: 构建mappers节点及包含的子节点xml文本
     */
    private String buildMappersNode() {
        // Each resource path is emitted as a mapper element, in the merged list's order. For
        // example, [a.xml, b.xml] gives <mappers><mapper resource="a.xml" /><mapper
        // resource="b.xml" /></mappers>.
        Object v = finalConfig.get("mappers");
        if (v != null) {
            List<String> mappers = (List<String>) v;
            StringBuilder node = new StringBuilder();
            node.append("<mappers>");
            for (String s : mappers) {
                node.append("<mapper resource=\"").append(s).append("\" />");
            }
            node.append("</mappers>");
            return node.toString();
        }
        return "";
    }

    /**
     * @Title: buildEnvironmentsNode
     * @Description: 构建environments节点及包含的子节点xml文本
     */
    private String buildEnvironmentsNode() {
        // Emits one environment per data-source, each with a JDBC transaction manager and a
        // dataSource whose factory and property names depend on the type attribute. Returns null
        // when no layer defines data-sources. The same default-id rule as setScanTables is
        // asserted, but only after the whole fragment is built.
        Object v = finalConfig.get("data-sources");
        if (v != null) {
            StringBuilder node = new StringBuilder();
            Record<String, Object> cf = (Record<String, Object>) v;
            // 默认指定的数据源节点id
            String defID = cf.getString("default");
            Assert.notNull(defID, "data-sources节点的default属性不允许为空!");

            // 数据源节点
            node.append("<environments default=\"").append(defID).append("\">");

            v = cf.get("datasources");
            Assert.notNull(v, "data-source节点不允许为空");
            List<Record<String, Object>> datas = (List<Record<String, Object>>) v;
            String id = null;
            String di = null;
            Dialect dialect = null;
            String type = null;
            String user = null;
            String password = null;
            String pwdtype = null;
            String url = null;
            String driver = null;
            boolean exist = false;
            List<Map.Entry<String, String>> property = null;
            for (Record<String, Object> ds : datas) {
                id = ds.getString("id");
                Assert.notNull(id, "data-source节点的id属性不允许为空!");
                di = ds.getString("dialect");
                Assert.notNull(di, "data-source节点的dialect属性不允许为空!");
                dialect = Dialect.valueOfName(di);
                type = ds.getString("type");
                // type, password and url are required here even though scanning ignores them.
                // driver and user may be absent.
                Assert.notNull(type, "data-source节点的type节点不允许为空!");
                driver = ds.getString("driver");
                user = ds.getString("user");
                password = ds.getString("password");
                // The parser stores an empty string when the password element exists without a
                // value, so only a missing password element fails this check.
                Assert.notNull(password, "data-source节点的password节点不允许为空!");
                pwdtype = ds.getString("pwdtype");
                // The stored text and its type attribute (empty when absent) are passed to
                // DataBasePasswordParser, and its result is what gets written into the XML.
                password = DataBasePasswordParser.parsePwd(password, pwdtype);
                url = ds.getString("url");
                Assert.notNull(url, "data-source节点的url节点不允许为空!");

                node.append("<environment id=\"").append(id).append("\">").append("\r\n");
                node.append("<transactionManager type=\"JDBC\" />").append("\r\n");
                node.append("<dataSource type=\"");
                // The three known pool names match case-insensitively, so "Druid" and "DRUID"
                // select the same factory. Each pool family uses its own property names for the
                // driver, url, user and password.
                if (StringUtils.equalsIgnoreCase("druid", type)) {
                    // 设置Druid连接池
                    node.append("com.evvino.aeolus.ext.datasource.DruidDataSourceFactory").append("\">").append("\r\n");
                    node.append("<property name=\"driverClassName\" value=\"").append(getDriverClassName(driver, dialect)).append("\" />").append("\r\n");
                    node.append("<property name=\"url\" value=\"").append(url).append("\" />").append("\r\n");
                    node.append("<property name=\"username\" value=\"").append(user).append("\" />").append("\r\n");
                    node.append("<property name=\"password\" value=\"").append(password).append("\" />").append("\r\n");
                } else if (StringUtils.equalsIgnoreCase("c3p0", type)) {
                    // 设置C3P0连接池
                    node.append("com.evvino.aeolus.ext.datasource.C3P0DataSourceFactory").append("\">").append("\r\n");
                    node.append("<property name=\"driverClass\" value=\"").append(getDriverClassName(driver, dialect)).append("\" />").append("\r\n");
                    node.append("<property name=\"jdbcUrl\" value=\"").append(url).append("\" />").append("\r\n");
                    node.append("<property name=\"user\" value=\"").append(user).append("\" />").append("\r\n");
                    node.append("<property name=\"password\" value=\"").append(password).append("\" />").append("\r\n");
                } else if (StringUtils.equalsIgnoreCase("dbcp", type)) {
                    // 设置dbcp连接池
                    node.append("com.evvino.aeolus.ext.datasource.DBCPDataSourceFactory").append("\">").append("\r\n");
                    node.append("<property name=\"driverClassName\" value=\"").append(getDriverClassName(driver, dialect)).append("\" />").append("\r\n");
                    node.append("<property name=\"url\" value=\"").append(url).append("\" />").append("\r\n");
                    node.append("<property name=\"username\" value=\"").append(user).append("\" />").append("\r\n");
                    node.append("<property name=\"password\" value=\"").append(password).append("\" />").append("\r\n");
                } else {
                    // 使用自定义的连接池实现类
                    node.append(type).append("\">").append("\r\n");
                }

                // Extra property elements are appended after the built-in ones, in declaration
                // order. For a custom type they are the only properties written, because that
                // branch emits no driver, url, user or password.
                v = ds.get("propertys");
                if (v != null) {
                    property = (List<Map.Entry<String, String>>) v;
                    for (Map.Entry<String, String> entry : property) {
                        node.append("<property name=\"").append(entry.getKey()).append("\" value=\"").append(entry.getValue()).append("\" />").append("\r\n");
                    }
                }
                node.append("</dataSource>").append("\r\n");
                node.append("</environment>").append("\r\n");
                if (defID.equals(id)) {
                    exist = true;
                }
            }
            // Checked only after every environment has been appended, so a default id that matches
            // no data-source discards the whole fragment.
            Assert.isTrue(exist, "data-sources节点的default属性对应的data-source节点不存在!");
            node.append("</environments>");
            return node.toString();
        } else {
            return null;
        }
    }

    /**
     * @Title: getDriverClassName
     * @Description: 获取数据库驱动类名
     */
    private String getDriverClassName(String driver, Dialect dialect) {
        // An explicit driver value wins. Otherwise a default class name is chosen per dialect, and
        // a dialect without a default yields an empty string, written as an empty value attribute.
        if (StringUtils.isNotEmpty(driver)) {
            return driver;
        } else {
            // 采用默认值
            if (Dialect.MYSQL == dialect) {
                return "com.mysql.jdbc.Driver";
            } else if (Dialect.ORACLE == dialect) {
                return "oracle.jdbc.driver.OracleDriver";
            } else if (Dialect.H2 == dialect) {
                return "org.h2.Driver";
            } else if (Dialect.SQL_SERVER == dialect) {
                return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            } else if (Dialect.Access == dialect) {
                return "sun.jdbc.odbc.JdbcOdbcDriver";
            } else {
                return "";
            }
        }
    }

    /**
     * @Title: mergeConfig
     * @Description: 合并两个配置, two覆盖one
     */
    protected Record<String, Object> mergeConfig(Record<String, Object> one, Record<String, Object> two) {
        // 为空的时候直接返回另外一个
        if ((one == null) && (two != null)) {
            // When exactly one side is null, the other is returned as is, uncopied. When both are
            // non-null, a fresh record is built and neither input is changed.
            return two;
        } else if ((one != null) && (two == null)) {
            return one;
        }
        Record<String, Object> result = new RecordImpl<String, Object>();

        // applcation-encoding, 普通节点
        result.setColumn("applcation-encoding", StringUtils.defaultIfBlank(two.getString("applcation-encoding"), one.getString("applcation-encoding")));

        // properties, 有唯一性, 直接合并
        result.setColumn("properties", union(getStringList(one, "properties"), getStringList(two, "properties")));

        // error-codes, 含有子节点
        result.setColumn("error-codes", unionErrorCode(one, two));

        // interceptors, 合并规则直接取并集(相同索引以two为准)
        result.setColumn("interceptors", unionMap(one, two, "interceptors"));

        // converter(包括反串行化器和串行化器), 含有子节点
        result.setColumn("deserializers", unionMap(one, two, "deserializers"));
        result.setColumn("serializers", unionMap(one, two, "serializers"));

        // services, 含有子节点
        result.setColumn("services", unionObject(one, two, "services"));

        // data-sources, 含有子节点
        result.setColumn("data-sources", unionObject(one, two, "data-sources"));
        // mappers, like services, data-sources and plugins, goes through unionObject. two's whole
        // value replaces one's whenever it is present, so a project that declares one data-source
        // or one mapper drops every one from the lower layers.
        result.setColumn("mappers", unionObject(one, two, "mappers"));

        // plugins, 含有id属性
        result.setColumn("plugins", unionObject(one, two, "plugins"));

        return result;
    }

    /**
     * @Title: unionObject
     * @Description: 对普通object节点设置值
     */
    private Object unionObject(Record<String, Object> one, Record<String, Object> two, String key) {
        // Returns the object itself, not a copy, so the merged record shares it with the input
        // layer it came from.
        Object v1 = one.get(key);
        Object v2 = two.get(key);
        if (v2 != null) {
            return v2;
        } else {
            return v1;
        }
    }

    /**
     * @Title: unionMap
     * @Description: 聚合部分相同Map
     */
    private Map<Integer, String> unionMap(Record<String, Object> one, Record<String, Object> two, String key) {
        Object v = one.get(key);
        Map<Integer, String> temp = null;
        // Always returns a new map, possibly empty. For example, one {1: A, 2: B} and two {2: C,
        // 5: D} give {1: A, 2: C, 5: D}.
        Map<Integer, String> result = new HashMap<Integer, String>();
        if (v != null) {
            temp = (Map<Integer, String>) v;
            result.putAll(temp);
        }
        v = two.get(key);
        if (v != null) {
            temp = (Map<Integer, String>) v;
            result.putAll(temp);
        }
        return result;
    }

    /**
     * @Title: unionErrorCode
     * @Description: 聚合错误码配置
     */
    private Record<String, Object> unionErrorCode(Record<String, Object> one, Record<String, Object> two) {
        Record<String, Object> eco = null;
        Record<String, Object> ect = null;
        Map<String, String> temp = null;

        // Inline entries are merged by code, with two winning; for example, {E1: x} and {E1: y,
        // E2: z} give {E1: y, E2: z}. File lists are unioned in first-occurrence order, with one's
        // files first. The result always carries both the file and entrys keys.
        Object ecs = one.get("error-codes");
        Map<String, String> entrys = new HashMap<String, String>();
        if (ecs != null) {
            eco = (Record<String, Object>) ecs;
            ecs = eco.get("entrys");
            if (ecs != null) {
                temp = (Map<String, String>) ecs;
                entrys.putAll(temp);
            }
        }
        ecs = two.get("error-codes");
        if (ecs != null) {
            ect = (Record<String, Object>) ecs;
            ecs = ect.get("entrys");
            if (ecs != null) {
                temp = (Map<String, String>) ecs;
                entrys.putAll(temp);
            }
        }

        Record<String, Object> result = new RecordImpl<String, Object>();

        result.setColumn("file", union(getStringList(eco, "file"), getStringList(ect, "file")));
        result.setColumn("entrys", entrys);

        return result;
    }

    /**
     * @Title: getStringList
     * @Description: 从Record中获取指定属性的字符集合
     */
    private List<String> getStringList(Record<String, Object> r, String key) {
        // Returns null rather than an empty list when the record is empty, the key is absent or
        // the value is not a List, so callers must accept null.
        if (CollectionUtils.isEmpty(r)) {
            return null;
        }
        Object v = r.get(key);
        if (v == null) {
            return null;
        }
        if (v instanceof List<?>) {
            return (List<String>) v;
        } else {
            return null;
        }
    }

    /**
     * @Title: union
     * @Description: 取两个字符串集合的并集
     */
    private List<String> union(List<String> first, List<String> second) {
        // Duplicates are removed through a LinkedHashSet, so the result keeps first-occurrence
        // order, first before second. The result is never null, possibly empty.
        Set<String> temp = new LinkedHashSet<String>();
        if (!CollectionUtils.isEmpty(first)) {
            temp.addAll(first);
        }
        if (!CollectionUtils.isEmpty(second)) {
            temp.addAll(second);
        }
        List<String> result = new LinkedList<String>();
        result.addAll(temp);
        return result;
    }

    /**
     * @Title: parse
     * @Description: 解析配置文件, 并且按一定规则封装成Map
     */
    protected Record<String, Object> parse(InputStream input) throws Exception {
        // 使用dom4j加载XML文件
        SAXReader reader = new SAXReader();
        // Reads the whole document but does not close the stream; every caller closes it in its
        // own finally block. The root element's name is not checked, and only the named children
        // below are looked up.
        Document document = reader.read(input);
        Record<String, Object> config = new RecordImpl<String, Object>();

        Element root = document.getRootElement();
        // Element.element returns the first matching child, so a repeated top-level section after
        // the first is ignored.
        Element element = root.element("applcation-encoding");
        // applcation-encoding:applcation-encoding
        if (element != null) {
            config.setColumn("applcation-encoding", element.getTextTrim());
        }

        // properties:resource，resource
        config.setColumn("properties", parsePropertiesNode(root.element("properties")));

        // error-codes:file:file...，entry，entry...
        config.setColumn("error-codes", parseErrorCodesNode(root.element("error-codes")));

        // interceptors:interceptor，interceptor...
        config.setColumn("interceptors", parseInterceptorsNode(root.element("interceptors")));

        // converter:deserializer-list:deserializer，deserializer...
        // converter:serializer-list:serializer，serializer...
        Element converter = root.element("converter");
        // The serializer keys are set only when a converter element exists. The other sections are
        // stored even when their value is null.
        if (converter != null) {
            config.setColumn("deserializers", parseDeserializersNode(converter.element("deserializer-list")));
            config.setColumn("serializers", parseSerializersNode(converter.element("serializer-list")));
        }

        // services:属性，service，service...
        config.setColumn("services", parseServicesNode(root.element("services")));

        // data-sources:属性，data-source，data-source...
        config.setColumn("data-sources", parseDataSourcesNode(root.element("data-sources")));
        config.setColumn("mappers", parseMappersNode(root.element("mappers")));

        // plugins:属性、plugin、plugin...
        config.setColumn("plugins", parsePluginsNode(root.element("plugins")));
        return config;
    }

    /**
     * @Title: parsePluginsNode
     * @Description: 解析plugins节点
     */
    private Map<String, String> parsePluginsNode(Element pnode) {
        // Returns null when there is no plugins element or it has no plugin children. A
        // LinkedHashMap keeps declaration order. A repeated id replaces the earlier class but
        // keeps the earlier position.
        if (pnode == null) {
            return null;
        }
        List<Element> plugins = pnode.elements("plugin");
        if (!CollectionUtils.isEmpty(plugins)) {
            Map<String, String> pls = new LinkedHashMap<String, String>();
            Attribute id = null;
            Attribute className = null;
            Attribute to = null;
            String idText = null;
            String cnText = null;
            String toText = null;
            for (Element plugin : plugins) {
                id = plugin.attribute("id");
                className = plugin.attribute("class");
                to = plugin.attribute("switch");
                idText = getAttributeValue(id);
                cnText = getAttributeValue(className);
                toText = getAttributeValue(to);
                // Only switch="off", in any letter case, disables a plugin. A missing switch or
                // any other value keeps it.
                if (StringUtils.equalsIgnoreCase("off",toText)) {
                    // 插件配置设置为失效(不继续添加)
                    continue;
                }
                // id or class may be null here; buildAeolusConfig asserts both later.
                pls.put(idText, cnText);
            }
            return pls;
        } else {
            return null;
        }
    }

    /**
     * @Title: parseMappersNode
     * @Description: 解析mappers节点
     */
    private List<String> parseMappersNode(Element mnode) {
        // Returns null only when there is no mappers element or no mapper child. Mapper elements
        // without a resource are skipped, so the returned list can be empty.
        if (mnode == null) {
            return null;
        }
        List<Element> mappers = mnode.elements("mapper");
        if (!CollectionUtils.isEmpty(mappers)) {
            List<String> resources = new LinkedList<String>();
            Attribute attribute = null;
            String resource = null;
            for (Element mapper : mappers) {
                attribute = mapper.attribute("resource");
                resource = getAttributeValue(attribute);
                if (resource != null) {
                    resources.add(resource);
                }
            }
            return resources;
        } else {
            return null;
        }
    }

    /**
     * @Title: parseDataSourcesNode
     * @Description: 解析data-sources节点
     */
    private Record<String, Object> parseDataSourcesNode(Element dsnode) {
        // Returns a record even when there is no data-source child; it then holds only the default
        // id. The build methods therefore fail their datasources assertion instead of silently
        // skipping data sources.
        if (dsnode == null) {
            return null;
        }
        Record<String, Object> result = new RecordImpl<String, Object>();
        Attribute defID = dsnode.attribute("default");
        String id = getAttributeValue(defID);
        result.setColumn("default", id);
        List<Element> dns = dsnode.elements("data-source");
        if (!CollectionUtils.isEmpty(dns)) {
            List<Record<String, Object>> datas = new LinkedList<Record<String, Object>>();
            Attribute attribute = null;
            Record<String, Object> ds = null;
            List<Map.Entry<String, String>> property = null;
            Element element = null;
            List<Element> pes = null;
            String key = null;
            String value = null;
            for (Element dn : dns) {
                ds = new RecordImpl<String, Object>();
                // id属性
                attribute = dn.attribute("id");
                ds.setColumn("id", getAttributeValue(attribute));
                // type属性
                attribute = dn.attribute("type");
                ds.setColumn("type", getAttributeValue(attribute));
                // dialect属性
                attribute = dn.attribute("dialect");
                ds.setColumn("dialect", getAttributeValue(attribute));
                // scanPattern属性
                attribute = dn.attribute("scanPattern");
                ds.setColumn("scanPattern", getAttributeValue(attribute));
                // schema属性
                attribute = dn.attribute("schema");
                ds.setColumn("schema", getAttributeValue(attribute));
                // driver节点
                element = dn.element("driver");
                // driver, user, password and url are child elements whose text comes from a value
                // attribute. id, type, dialect, scanPattern and schema, by contrast, are
                // attributes of data-source itself.
                if (element != null) {
                    attribute = element.attribute("value");
                    ds.setColumn("driver", getAttributeValue(attribute));
                }
                // user节点
                element = dn.element("user");
                if (element != null) {
                    attribute = element.attribute("value");
                    ds.setColumn("user", getAttributeValue(attribute));
                }
                // password节点(加密类型)
                element = dn.element("password");
                if (element != null) {
                    attribute = element.attribute("value");
                    String pd = getAttributeValue(attribute);
                    // Empty strings rather than null mark a password element that has no value or
                    // type. This lets the later not-null check on the password pass.
                    ds.setColumn("password", (pd == null) ? "" : pd);
                    attribute = element.attribute("type");
                    String type = getAttributeValue(attribute);
                    ds.setColumn("pwdtype", (type == null) ? "" : type);
                }
                // url节点
                element = dn.element("url");
                if (element != null) {
                    attribute = element.attribute("value");
                    ds.setColumn("url", getAttributeValue(attribute));
                }
                pes = dn.elements("property");
                if (!CollectionUtils.isEmpty(pes)) {
                    // 存在其他属性配置
                    property = new LinkedList<Map.Entry<String, String>>();
                    for (Element pe : pes) {
                        attribute = pe.attribute("name");
                        key = getAttributeValue(attribute);
                        attribute = pe.attribute("value");
                        value = getAttributeValue(attribute);
                        // A list of pairs rather than a map keeps declaration order and duplicate
                        // names. Both name and value may be null.
                        property.add(new AbstractMap.SimpleEntry<String, String>(key, value));
                    }
                    ds.setColumn("propertys", property);
                }
                datas.add(ds);
            }
            result.setColumn("datasources", datas);
            return result;
        } else {
            return result;
        }
    }

    /**
     * @Title: parseServicesNode
     * @Description: 解析services节点
     */
    private Record<String, Object> parseServicesNode(Element servicesNode) {
        // Returns null when there is no services element. Otherwise it returns a record with
        // base-package (possibly null), an excludes set only when exclude children exist, and a
        // services list only when service children exist.
        if (servicesNode == null) {
            return null;
        }
        // 返回值
        Record<String, Object> result = new RecordImpl<String, Object>();

        // base-package属性
        Attribute basePackage = servicesNode.attribute("base-package");
        String bp = getAttributeValue(basePackage);
        result.setColumn("base-package", bp);

        // exclude子节点
        List<Element> excludes = servicesNode.elements("exclude");
        if (!CollectionUtils.isEmpty(excludes)) {
            Attribute pattern = null;
            String pt = null;
            // The HashSet drops duplicate patterns and does not keep element order.
            Set<String> pts = new HashSet<String>();
            for (Element exclude : excludes) {
                pattern = exclude.attribute("pattern");
                pt = getAttributeValue(pattern);
                if (pt != null) {
                    pts.add(pt);
                }
            }
            result.setColumn("excludes", pts);
        }

        // service节点
        List<Element> services = servicesNode.elements("service");
        if (!CollectionUtils.isEmpty(services)) {
            Attribute address = null;
            Attribute include = null;
            Attribute exclude = null;
            List<Map<String, String>> scsl = new LinkedList<Map<String, String>>();
            Map<String, String> scs = null;
            for (Element service : services) {
                scs = new HashMap<String, String>();
                // base-address属性
                address = service.attribute("base-address");
                // include属性
                include = service.attribute("include");
                // exclude 属性
                exclude = service.attribute("exclude");
                // Missing attributes are stored as null and validated later, in setServices.
                scs.put("base-address", getAttributeValue(address));
                scs.put("include", getAttributeValue(include));
                scs.put("exclude", getAttributeValue(exclude));
                scsl.add(scs);
            }
            result.setColumn("services", scsl);
            return result;
        } else {
            return result;
        }

    }

    /**
     * @Title: parseSerializersNode
     * @Description: 解析serializer-list节点
     */
    private Map<Integer, String> parseSerializersNode(Element snode) {
        // Elements without an index are skipped. The index must parse as an int, or
        // Integer.valueOf throws NumberFormatException and the whole parse fails. A repeated index
        // within one file keeps the last class, and the class may be null.
        if (snode == null) {
            return null;
        }
        // serializer节点
        List<Element> serializerNodes = snode.elements("serializer");
        if (!CollectionUtils.isEmpty(serializerNodes)) {
            Attribute index = null;
            Attribute className = null;
            Integer iv = null;
            String ivs = null;
            String cn = null;
            Map<Integer, String> serializers = new HashMap<Integer, String>();
            for (Element em : serializerNodes) {
                index = em.attribute("index");
                className = em.attribute("class");
                ivs = getAttributeValue(index);
                cn = getAttributeValue(className);
                if (ivs == null) {
                    continue;
                }
                iv = Integer.valueOf(ivs);
                serializers.put(iv, cn);
            }
            return serializers;
        } else {
            return null;
        }
    }

    /**
     * @Title: parseDeserializersNode
     * @Description: 解析deserializer-list节点
     */
    private Map<Integer, String> parseDeserializersNode(Element dnode) {
        // Same rules as for serializers: an index is required and must be numeric, the last
        // duplicate index wins, and the class may be null.
        if (dnode == null) {
            return null;
        }
        // deserializer节点
        List<Element> ds = dnode.elements("deserializer");
        if (!CollectionUtils.isEmpty(ds)) {
            Attribute index = null;
            Attribute className = null;
            Integer iv = null;
            String ivs = null;
            String cn = null;
            Map<Integer, String> deserializers = new HashMap<Integer, String>();
            for (Element em : ds) {
                index = em.attribute("index");
                className = em.attribute("class");
                ivs = getAttributeValue(index);
                cn = getAttributeValue(className);
                if (ivs == null) {
                    continue;
                }
                iv = Integer.valueOf(ivs);
                deserializers.put(iv, cn);
            }
            return deserializers;
        } else {
            return null;
        }
    }

    /**
     * @Title: parseInterceptorsNode
     * @Description: 解析interceptors节点
     */
    private Map<Integer, String> parseInterceptorsNode(Element inode) {
        // Same rules as the converter lists. Indexes here later drive sort, so -1 marks the
        // interceptor that runs last.
        if (inode == null) {
            return null;
        }
        // interceptor节点
        List<Element> ems = inode.elements("interceptor");
        if (!CollectionUtils.isEmpty(ems)) {
            Attribute index = null;
            Attribute className = null;
            Integer iv = null;
            String ivs = null;
            String cn = null;
            Map<Integer, String> interceptors = new HashMap<Integer, String>();
            for (Element em : ems) {
                index = em.attribute("index");
                className = em.attribute("class");
                ivs = getAttributeValue(index);
                cn = getAttributeValue(className);
                if (ivs == null) {
                    continue;
                }
                iv = Integer.valueOf(ivs);
                interceptors.put(iv, cn);
            }
            return interceptors;
        } else {
            return null;
        }
    }

    /**
     * @Title: parseErrorCodesNode
     * @Description: 解析error-codes节点
     */
    private Record<String, Object> parseErrorCodesNode(Element ecnode) {
        // Returns a record, possibly empty, whenever an error-codes element exists. file is set
        // only when file children exist, and entrys only when entry children exist.
        if (ecnode == null) {
            return null;
        }

        Record<String, Object> ecs = new RecordImpl<String, Object>();

        List<Element> eles = ecnode.elements("file");
        if (!CollectionUtils.isEmpty(eles)) {
            List<String> fs = new LinkedList<String>();
            String rs = null;
            Attribute resource = null;
            for (Element e : eles) {
                resource = e.attribute("resource");
                rs = getAttributeValue(resource);
                if (rs != null) {
                    fs.add(rs);
                }
            }
            ecs.setColumn("file", fs);
        }
        List<Element> entrys = ecnode.elements("entry");
        if (!CollectionUtils.isEmpty(entrys)) {
            Map<String, String> ercs = new HashMap<String, String>();
            String key = null;
            String value = null;
            Attribute code = null;
            Attribute desc = null;
            for (Element e : entrys) {
                code = e.attribute("code");
                desc = e.attribute("desc");
                key = getAttributeValue(code);
                value = getAttributeValue(desc);
                // A missing code or desc attribute becomes a null key or value. A repeated code
                // keeps the last description.
                ercs.put(key, value);
            }
            ecs.setColumn("entrys", ercs);
            return ecs;
        } else {
            return ecs;
        }
    }

    /**
     * @Title: getAttributeValue
     * @Description: 获取attribute的属性文本值
     */
    private String getAttributeValue(Attribute attribute) {
        // trimToNull makes missing, empty and whitespace-only attributes all read as null, which
        // is why the parsers only test for null.
        if (attribute == null) {
            return null;
        } else {
            String value = attribute.getText();
            return StringUtils.trimToNull(value);
        }
    }

    /**
     * @Title: parsePropertiesNode
     * @Description: 解析properties节点
     */
    private List<String> parsePropertiesNode(Element pnode) {
        // Takes element text rather than an attribute value. Blank entries are dropped and the
        // rest are trimmed. Returns null when there is no properties element or no resource child.
        if (pnode == null) {
            return null;
        }
        List<Element> eles = pnode.elements("resource");
        if (!CollectionUtils.isEmpty(eles)) {
            List<String> result = new LinkedList<String>();
            String rtxt = null;
            for (Element res : eles) {
                rtxt = res.getText();
                if (StringUtils.isNotBlank(rtxt)) {
                    result.add(StringUtils.trimToNull(rtxt));
                }
            }
            return result;
        } else {
            return null;
        }
    }
}
