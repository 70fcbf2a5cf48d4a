/*
 * Builds and holds the framework's single default context. The static init(config) creates an
 * instance whose constructor creates the configured interceptors, builds the converter mapper and
 * then scans service classes into actions. Each scanned class gets its base path from the service
 * config that includes it and does not exclude it, one shared instance per class name, and one
 * generated proxy action per scanned method. Each action is filed in the all-actions list and in
 * per-HTTP-method lists that are read back through getActions(method). getDefaultAeolusContext
 * fails until init has run, and a later init replaces the context.
 */
package com.evvino.aeolus.context;

import com.evvino.aeolus.config.AeolusConfig;
import com.evvino.aeolus.controller.Action;
import com.evvino.aeolus.controller.ActionProxyUtils;
import com.evvino.aeolus.controller.AeolusControllerImpl;
import com.evvino.aeolus.converter.ConverterMapper;
import com.evvino.aeolus.converter.ConverterMapperImpl;
import com.evvino.aeolus.dao.ActiveRecordDAO;
import com.evvino.aeolus.dao.ActiveRecordDAOImpl;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.interceptor.AeolusInterceptorChain;
import com.evvino.aeolus.interceptor.Interceptor;
import com.evvino.aeolus.plugin.AeolusPlugIn;
import com.evvino.aeolus.scan.ActionScanEntry;
import com.evvino.aeolus.scan.AeolusActionClassLoader;
import com.evvino.aeolus.util.Assert;
import com.evvino.aeolus.util.CollectionUtils;
import com.evvino.aeolus.util.ErrorCodeUtils;
import com.evvino.aeolus.util.LogFormatUtils;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上下文环境
 *
 *
 */
public class AeolusContextImpl implements AeolusContext {
	/**
	 * 日志记录器
	 */
	private static Logger logger = LoggerFactory.getLogger(AeolusContextImpl.class);

	/**
	 * 默认上下文
	 */
	private static AeolusContext defaultContext;

	/**
	 * 配置信息
	 */
	private AeolusConfig aeolusConfig;

	/**
	 * 动作链
	 */
	private List<Action> actions = new ArrayList<Action>();

	/**
	 * 拦截器集合列表
	 */
	private List<Interceptor> interceptors = new LinkedList<Interceptor>();

	/**
	 * 转换映射器
	 */
	private ConverterMapper mapper = null;

	/**
	 * get请求对应的动作集合
	 */
	private List<Action> getMethods = new ArrayList<Action>();

	/**
	 * post请求对应的动作集合
	 */
	private List<Action> postMethods = new ArrayList<Action>();

	/**
	 * put请求对应的动作集合
	 */
	private List<Action> putMethods = new ArrayList<Action>();

	/**
	 * delete请求对应的动作集合
	 */
	private List<Action> deleteMethods = new ArrayList<Action>();

	/**
	 * head请求对应的动作集合
	 */
	private List<Action> headMethods = new ArrayList<Action>();

	/**
	 * options请求对应的动作集合
	 */
	private List<Action> optionsMethods = new ArrayList<Action>();

	/**
	 * 插件Map<String,插件ID,AeolusPlugIn 具体插件实例>
	 */
	private Map<String, AeolusPlugIn> plugins = new HashMap<String, AeolusPlugIn>();

	/**
	 * 构造函数,初始化上下文环境
	 * 
	 * @param aeolusConfig 配置信息
	 * @throws Exception
	 */
	private AeolusContextImpl(AeolusConfig aeolusConfig) throws Exception {
		// The field must be set before init() runs, because every init step reads the config.
		this.aeolusConfig = aeolusConfig;
		logger.debug(LogFormatUtils.formatFrameMessage("初始化框架上下文环境!"));
		init();
		logger.debug(LogFormatUtils.formatFrameMessage("框架上下文环境初始化结束!"));
	}

	/**
	 * 初始化上下文环境,创建新的默认上下文
	 * 
	 * @param aeolusConfig Aeolus框架配置信息
	 * @throws Exception
	 */
	public synchronized static void init(AeolusConfig aeolusConfig)
			throws Exception {
		// The field is assigned only after construction finishes, so a build that throws leaves
		// any earlier context in place.
		defaultContext = new AeolusContextImpl(aeolusConfig);
	}

	/**
	 * 获取默认上下文
	 * 
	 * @return
	 */
	public static AeolusContext getDefaultAeolusContext() {
		// Throws through Assert when init(config) has not been called yet.
		Assert.notNull(defaultContext, "不存在上下文环境!");
		return defaultContext;
	}

	/**
	 * 初始化
	 * 
	 * @throws Exception
	 */
	private void init() throws Exception {
		logger.info(LogFormatUtils.formatFrameMessage("开始初始化拦截器!",
				aeolusConfig.getInterceptors()));
		// Each interceptor class needs an accessible no-arg constructor; the list keeps config
		// order and is passed as is to every chain.
		for (Class<? extends Interceptor> clazz : aeolusConfig.getInterceptors()) {
			interceptors.add(clazz.newInstance());
		}
		logger.info(LogFormatUtils.formatFrameMessage("拦截器初始化完成!"));

		logger.info(LogFormatUtils.formatFrameMessage("开始初始化转换映射器!"));
		mapper = new ConverterMapperImpl(aeolusConfig);
		logger.info(LogFormatUtils.formatFrameMessage("转换映射器完成初始化!"));

		// 初始化动作列表
		initActions();
	}

	/**
	 * 初始化动作列表
	 * 
	 * @throws Exception
	 */
	private void initActions() throws Exception {
		logger.info(LogFormatUtils.formatFrameMessage("开始扫描服务类!"));
		List<String> packages = aeolusConfig.getBasePackages();
		List<String> excludes = aeolusConfig.getExcludes();
		// Collects scan entries for classes under the base packages, skipping the configured
		// excludes.
		List<ActionScanEntry> entrys = AeolusActionClassLoader.create()
				.setScanPackages(packages).setExcludes(excludes).scan();
		List<AeolusConfig.ServiceConfig> scfs = aeolusConfig.getServiceConfigs();
		String className = null;
		ActionScanEntry entry = null;
		// Every service config is tested against every scanned class. A class that already holds a
		// base path has been claimed by an earlier config, so startup aborts with error 0028
		// instead of overwriting the path.
		for (AeolusConfig.ServiceConfig config : scfs) {
			for (int i = 0; i < entrys.size(); i++) {
				entry = entrys.get(i);
				className = entry.getName();
				if (config.isInclude(className)) {
					if (!config.isExclude(className)) {
						if (StringUtils.isNotEmpty(entry.getBasePath())) {
							logger.error(LogFormatUtils
									.formatFrameMessage("同一个类被多个路径引用!",
											entry, config));
							throw new AeolusException(
									"0028",
									ErrorCodeUtils
											.formatErroDescByErrorCode(
													"0028",
													entry.getName(),
													entry.getBasePath(),
													config.getAddress()));
						}
						entry.setBasePath(config.getAddress());
					}
				}
			}
		}

		logger.info(LogFormatUtils.formatFrameMessage("开始装载服务静态代理实例!"));
		long start = System.currentTimeMillis();
		Action action = null;
		Class<?> clazz = null;
		Map<String, Object> services = new HashMap<String, Object>();
		List<Method> methods = null;
		Object instance = null;
		// Entries with the same class name share one instance through the services map, so
		// instantiation and setDAO run once per name.
		for (ActionScanEntry en : entrys) {
			instance = services.get(en.getName());
			clazz = en.getActionClass();
			methods = en.getMethods();
			if (instance == null) {// 实例不存在则创建并缓存
				instance = clazz.newInstance();
				// 设置动作class类的DAO属性
				setDAO(clazz, instance);
				services.put(en.getName(), instance);
			}
			String basePath = en.getServicePath();
			if (!CollectionUtils.isEmpty(methods)) {
				for (Method method : methods) {
					// A proxy class is generated for each (class, method) pair and built through
					// its (String, Method, Object) constructor with the service path, the method
					// and the shared instance.
					action =(Action)ActionProxyUtils.createActionClass(clazz, method).getConstructor(String.class, Method.class,Object.class)
					.newInstance(basePath, method,instance);
					this.addAction(action);
				}
			}
		}
		long end = System.currentTimeMillis();
		logger.info(LogFormatUtils.formatFrameMessage("服务静态代理实例装载完成,"
				+ "共装载了(" + actions.size() + ")个代理,耗时(" + (end - start) + ")毫秒!"));
		logger.info(LogFormatUtils.formatFrameMessage("开始校验URI是否重复!"));
		start = System.currentTimeMillis();
		// Runs only after every action has been added, so all registered pairs are compared.
		this.validateRepetitionUri();
		end = System.currentTimeMillis();
		logger.info(LogFormatUtils.formatFrameMessage("URI重复校验完成,"
				+ "耗时(" + (end - start) + ")毫秒!"));
		logger.debug(LogFormatUtils.formatFrameMessage(
				"\r\n******************************************服务路径列表************************************************\r\n",
				actions, "\r\n*****************************************************************************************************\r\n"));
	}
	
	/**
	 * 设置DAO
	 * @param clazz
	 * @param target
	 */
	private void setDAO(Class<?> clazz, Object target){
		// The DAO is injected only when the class has a public
		// setActiveRecordDAO(ActiveRecordDAO). Otherwise getMethod throws NoSuchMethodException,
		// which is logged at debug level, and the class is left as it is.
		ActiveRecordDAO activeRecordDAO = ActiveRecordDAOImpl.getInstance();
		Method setDAOMethod = null;
		try{
			setDAOMethod = clazz.getMethod("setActiveRecordDAO", ActiveRecordDAO.class);
			if(setDAOMethod != null){
				setDAOMethod.invoke(target, activeRecordDAO );
			}
		}catch(Exception e){
			logger.debug(LogFormatUtils.formatFrameMessage("调用Action的setActiveRecordDAO方法设置持久层对象实例失败!", clazz));
		}
	}

	/**
	 * 校验最终URI是否重复
	 * 
	 * @throws AeolusException
	 */
	private void validateRepetitionUri() throws AeolusException {
		// Compares each pair i<j once with Action.match, so n actions take n(n-1)/2 checks (4
		// actions give 6). The first match aborts with error 0001.
		int length = actions.size();
		Action action = null;
		Action other = null;
		for (int i = 0; i < length; i++) {
			action = actions.get(i);
			if (i == length - 1) {
				break;
			}
			for (int j = i + 1; j < length; j++) {
				other = actions.get(j);
				if (action.match(other)) {
					logger.error(LogFormatUtils.formatFrameMessage(
							"存在重复的路径定义,请仔细检查!", other, action));
					throw new AeolusException("0001");
				}
			}
		}
	}

	/**
	 * 添加动作实例
	 * 
	 * @param action
	 * @throws AeolusException
	 */
	private void addAction(Action action) throws AeolusException {
		// Actions flagged by isUserServiceAnnotation are registered for GET, POST, DELETE and PUT
		// at once, but not HEAD or OPTIONS.
		if(action.isUserServiceAnnotation()){
			getMethods.add(action);
			postMethods.add(action);
			deleteMethods.add(action);
			putMethods.add(action);
			actions.add(action);
			return;
		}
		// getActions returns the stored list itself, so adding to it registers the action for its
		// HTTP method.
		List<Action> macs = this.getActions(action.getHttpMethod());
		macs.add(action);
		actions.add(action);
	}

	@Override
	public String getApplicationEncoding() {
		return this.aeolusConfig.getEcoding();
	}

	@Override
	public ConverterMapper getConverterMapper() {
		return mapper;
	}

	@Override
	public AeolusInterceptorChain getAeolusInterceptorChain() {
		// Each call builds a new chain and a new controller over the shared interceptor list.
		return new AeolusInterceptorChain(interceptors,
				new AeolusControllerImpl());
	}

	@Override
	public List<Action> getActions() {
		// The live list is returned, so callers see every registered action in registration order.
		return actions;
	}

	@Override
	public List<Action> getActions(String httpMethodName) {
		// Matching ignores case, so "get" and "GET" give the same list; any other method name gets
		// null.
		if ("GET".equalsIgnoreCase(httpMethodName)) {
			return getMethods;
		} else if ("POST".equalsIgnoreCase(httpMethodName)) {
			return postMethods;
		} else if ("PUT".equalsIgnoreCase(httpMethodName)) {
			return putMethods;
		} else if ("DELETE".equalsIgnoreCase(httpMethodName)) {
			return deleteMethods;
		} else if ("HEAD".equalsIgnoreCase(httpMethodName)) {
			return headMethods;
		} else if ("OPTIONS"
				.equalsIgnoreCase(httpMethodName)) {
			return optionsMethods;
		}
		return null;
	}

	@Override
	public AeolusConfig getAeolusConfig() {
		return this.aeolusConfig;
	}

	@Override
	public Map<String, AeolusPlugIn> getPlugIns() {
		return this.plugins;
	}

	/**
	 * 添加插件
	 * 
	 * @param plugInID 插件的ID
	 * @param plugin 具体插件实例
	 */
	public void addPlugIn(String plugInID, AeolusPlugIn plugin) {
		// A repeated ID replaces the plugin stored before it.
		this.plugins.put(plugInID, plugin);
	}

	@Override
	public Charset getDefaultCharset() {
		// The charset is resolved on every call from the configured encoding; Charset.forName
		// throws for an unsupported name.
		return Charset.forName(getApplicationEncoding());
	}
}
