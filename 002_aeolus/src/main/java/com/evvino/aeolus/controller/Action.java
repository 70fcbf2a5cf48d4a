/*
 * Binds one service method marked with a Path annotation to a request route and runs it: init
 * derives the route, HTTP verb, media types, page-jump mode, parameter list and handler chain from
 * the method's annotations, and must run before any other method is used. At dispatch time,
 * support decides whether an incoming request fits this route, and match tells whether two actions
 * would claim the same requests. invoke drives a fixed pipeline of abstract steps that subclasses
 * implement: header checks, path parsing, body or query parsing, argument building, the handler
 * chain, then forward, redirect or serialization of the result. doAction performs the reflective
 * call on the service instance.
 */
package com.evvino.aeolus.controller;

import com.evvino.aeolus.JsonToStringStyle;
import com.evvino.aeolus.MediaType;
import com.evvino.aeolus.annotation.Consumes;
import com.evvino.aeolus.annotation.Forward;
import com.evvino.aeolus.annotation.HeaderParam;
import com.evvino.aeolus.annotation.HttpMethod;
import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.annotation.PathParam;
import com.evvino.aeolus.annotation.Produces;
import com.evvino.aeolus.annotation.QueryParam;
import com.evvino.aeolus.annotation.Redirect;
import com.evvino.aeolus.annotation.Service;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.handler.ActionHandlerChain;
import com.evvino.aeolus.handler.ActionTarget;
import com.evvino.aeolus.handler.Handler;
import com.evvino.aeolus.handler.Target;
import com.evvino.aeolus.util.AntPathMatcher;
import com.evvino.aeolus.util.CollectionUtils;
import com.evvino.aeolus.util.ErrorCodeUtils;
import com.evvino.aeolus.util.LogFormatUtils;
import com.evvino.aeolus.util.ObjectUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply only the request-decoding, argument-building and output steps; routing, verb
 * rules and the invoke order stay fixed here.
 */
public abstract class Action {
	
	/**
	 * 服务地址的匹配工具,可自定义
	 */
	protected static AntPathMatcher antPathMatcher = new AntPathMatcher();
	
	/**
	 * 用于匹配变量的正则表达式模板
	 */
	private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\{[^/]+?\\}");
	
	/**
	 * Static, so the nested MethodParameter class logs through it too.
	 */
	private static Logger logger = LoggerFactory.getLogger(Action.class);
	
	/**
	 * CRUD操作支持的HTTP方法
	 */
	private static final String[] SERVICE_SUPPORT_METHOD = new String[] { "GET", "POST", "DELETE", "PUT"};
	
	/**
	 * 服务方法访问地址
	 */
	protected String address;

	/**
	 * http请求方法类型
	 */
	protected String httpMethod;
	
	/**
	 * 目标方法所在的类
	 */
	protected Class<?> clazz;
	
	/**
	 * 目标服务方法
	 */
	protected Method method;
	
	/**
	 * 目标对象 -- 对应服务接口服务类的实例对象
	 */
	protected Object target;
	
	/**
	 * 对目标方法的描述
	 */
	protected String pathDesc;
	
	/**
	 * 支持的请求内容类型
	 */
	protected List<MediaType> allowRequestMediaType;
	
	/**
	 * 支持的响应内容类型
	 */
	protected List<MediaType> allowResponseMediaType;
	
	/**
	 * 是否使用Forward跳转
	 */
	protected boolean forward = false;
	
	/**
	 * 目标方法参数信息
	 */
	protected List<MethodParameter> parameters = null;
	
	/**
	 * 页面跳转的前缀
	 */
	protected String forwardPrefix = "/";
	
	/**
	 * 页面跳转的后缀
	 */
	protected String forwardSuffix = ".jsp";
	
	/**
	 * 是否使用Redirect跳转
	 */
	protected boolean redirect = false;
	
	/**
	 * 页面跳转的前缀
	 */
	protected String redirectPrefix = "/";
	
	/**
	 * 页面跳转的后缀
	 */
	protected String redirectSuffix = ".jsp";
	
	/**
	 * 是否使用Service注解
	 */
	protected boolean userServiceAnnotation = false;
	
	/**
	 * 类级别的处理器
	 */
	protected Class<? extends Handler> classHandler = null;
	
	/**
	 * 方法级别的处理器
	 */
	protected Class<? extends Handler> methodHandler = null;
	
	/**
	 * 处理链
	 */
	protected List<Handler> handlers = new LinkedList<Handler>();
	
	/**
	 * 是否是CRUD方法--由HTTP方法类型判断得出
	 */
	private boolean curdMethod = false;
	
	/**
	 * 标注在父接口中的路径经解析后的模板字符串
	 */
	private String parentURIPattern = null;
	
	
	/**
	 * The Path annotation must be present, or path is null and reading desc() throws. clazz and
	 * method are assigned before the three init helpers because each of them reads those fields.
	 * parentPath must be non-null, since parseParentURI builds a regex matcher on it.
	 */
	protected void init(String parentPath, Method serviceMethod, Object service) throws AeolusException{
		logger.debug(LogFormatUtils.formatFrameMessage("初始化Action!", parentPath, serviceMethod, service));
		Path path = serviceMethod.getAnnotation(Path.class);
		this.pathDesc = path.desc();
		this.address = getAddress(parentPath, path.value());
		parseParentURI(parentPath);
		this.target = service;
		this.clazz = serviceMethod.getDeclaringClass();
		this.method = serviceMethod;
		initAnnotationInfo();
		initServiceMethodParameters();
		initHandler();
	}
	/**
	 * 解析出parentURIPattern
	 * @param parentPath
	 */
	private void parseParentURI(String parentPath){
		// Each {name} variable becomes #P#, so "/org/{id}" and "/org/{code}" both give "/org/#P#"
		// and count as the same parent in match. Double slashes are collapsed first so they do not
		// make two parents differ.
		Matcher m = VARIABLE_PATTERN.matcher(StringUtils.replace(parentPath, "//", "/"));    
		this.parentURIPattern = m.replaceAll("#P#");
	}
	
	/**
	 * Two actions with a null verb also pass the first test, and that is the case for every
	 * Service-annotated action. A Service action serves all four CRUD verbs, so it clashes with
	 * another Service action or any CRUD-verb action on an overlapping path, whichever side of the
	 * comparison it is on. Different non-CRUD verbs never clash.
	 */
	public boolean match(Action a){
		// HTTP请求方法明确时
		if(StringUtils.equals(httpMethod, a.httpMethod)){
			if(!StringUtils.equals(parentURIPattern, a.parentURIPattern)){
				return false;
			}
			// Matching in both directions catches the clash whichever address is the more general
			// pattern.
			return antPathMatcher.match(address, a.address) || antPathMatcher.match(a.address, address);
		}
		// HTTP请求方法不明确时
		// 当前Action是否为Service方法
		if(userServiceAnnotation && (a.userServiceAnnotation || a.curdMethod)){
			if(!StringUtils.equals(parentURIPattern, a.parentURIPattern)){
				return false;
			}
			return antPathMatcher.match(address, a.address) || antPathMatcher.match(a.address, address);
		}
		
		// 比较的Action是否为Service方法
		if(a.userServiceAnnotation && (userServiceAnnotation || curdMethod)){
			if(!StringUtils.equals(parentURIPattern, a.parentURIPattern)){
				return false;
			}
			return antPathMatcher.match(address, a.address) || antPathMatcher.match(a.address, address);
		}
		return false;
	}
	
	/**
	 * 组合类型上的路径与方法上的路径
	 * @param basePath 类路径
	 * @param methodPath 方法路径
	 * @return
	 */
	private String getAddress(String basePath, String methodPath){
		// A single replace pass can leave a double slash: "///a" becomes "//a", which the next
		// test trims to "/a". A path with no leading slash gets one, so "a/b" becomes "/a/b".
		String path = antPathMatcher.combine(basePath, methodPath);
		path = StringUtils.replace(path, "//", "/");
		if(StringUtils.startsWith(path, "//")){
			return StringUtils.removeStart(path, "/");
		} else if(!StringUtils.startsWith(path, "/")){
			return new StringBuilder("/").append(path).toString();
		}
		return path;
	}

	/**
	 * The class-level handler goes in before the method-level one, so the chain holds at most two
	 * handlers, outermost first.
	 */
	private void initHandler() throws AeolusException {
		com.evvino.aeolus.annotation.Handler handler = clazz.getAnnotation(com.evvino.aeolus.annotation.Handler.class);
		if(handler != null){
			classHandler = handler.value();
			handlers.add(createHandler(classHandler));
		}
		handler = method.getAnnotation(com.evvino.aeolus.annotation.Handler.class);
		if(handler != null){
			methodHandler = handler.value();
			handlers.add(createHandler(methodHandler));
		}
	}
	
	private Handler createHandler(Class<? extends Handler> hc) throws AeolusException{
		try {
			// This needs an accessible no-argument constructor. Any failure becomes error 0029
			// naming the class, and the original cause is dropped.
			return hc.newInstance();
		} catch (Exception e) {
			throw new AeolusException("0029", ErrorCodeUtils.formatErroDescByErrorCode("0029", hc.getName()));
		}
	}

	private void initAnnotationInfo() {
		Service sa = method.getAnnotation(Service.class);
		if(sa != null){
			this.userServiceAnnotation = true;
		} else {
			HttpMethod hm = method.getAnnotation(HttpMethod.class);
			if(hm == null){
				this.httpMethod = "GET";
			} else {
				this.httpMethod = hm.value().toUpperCase();
			}
			// 识别当前方法是否是CRUD方法
			this.curdMethod = ArrayUtils.contains(SERVICE_SUPPORT_METHOD, httpMethod);
		}
		
		Consumes consumes = method.getAnnotation(Consumes.class);
		allowRequestMediaType = new LinkedList<MediaType>();
		if(consumes != null){
			for(String type : consumes.value()){
				allowRequestMediaType.add(MediaType.valueOf(type));
			}
		} else {
			allowRequestMediaType.add(MediaType.WILDCARD_TYPE);
		}
		
		Produces produces = method.getAnnotation(Produces.class);
		allowResponseMediaType = new LinkedList<MediaType>();
		if(produces != null){
			for(String type : produces.value()){
				allowResponseMediaType.add(MediaType.valueOf(type));
			}
		} else {
			allowResponseMediaType.add(MediaType.WILDCARD_TYPE);
		}
		
		Forward f = method.getAnnotation(Forward.class);
		if(f != null){
			forward = true;
			// 校验方法返回值是否是String,否则机制有误
			Class<?> rt = method.getReturnType();
			// Forward and redirect hand the returned String to the page-jump step, so any other
			// return type fails init with an unchecked exception.
			if(rt != String.class){
				throw new RuntimeException("使用Forward进行注解的方法,其返回值类型只能是字符串类型!");
			}
			forwardPrefix = f.prefix();
			forwardSuffix = f.suffix();
		}
		
		Redirect r = method.getAnnotation(Redirect.class);
		// This runs after the Forward block, so a Forward method with a non-String return fails on
		// that check first. Because of this rule, invoke never sees forward and redirect both
		// true.
		if(f != null && r != null){
			throw new RuntimeException("不允许在方法同时使用Forward与Redirect注解!");
		}
		if(r != null){
			redirect = true;
			// 校验方法返回值是否是String,否则机制有误
			Class<?> rt = method.getReturnType();
			if(rt != String.class){
				throw new RuntimeException("使用Redirect进行注解的方法,其返回值类型只能是字符串类型!");
			}
			redirectPrefix = r.prefix();
			redirectSuffix = r.suffix();
		}
	}
	
	/**
	 * 初始化目标方法参数信息
	 */
	@Deprecated
	private void initServiceMethodParameters(){
		// When the method has no parameters, parameters stays null rather than becoming an empty
		// list. Each entry pairs a parameter type with a copy of its annotations, in declaration
		// order.
		Class<?>[] paramTypes = method.getParameterTypes();
		if(!ObjectUtils.isEmpty(paramTypes)){
			parameters = new LinkedList<MethodParameter>();
			MethodParameter meParam = null;
			List<Annotation> meas = null;
			Annotation[][] paramAnnotations = method.getParameterAnnotations();
			for(int i=0;i<paramAnnotations.length;i++){
				meParam = new MethodParameter(paramTypes[i]);
				if(paramAnnotations.length > 0){
					meas = new LinkedList<Annotation>();
					for(int j=0;j<paramAnnotations[i].length;j++){
						meas.add(paramAnnotations[i][j]);
					}
					meParam.setAnnotations(meas);
				}
				parameters.add(meParam);
			}
		}
	}
	
	/**
	 * For example "com.x.UserService.find(java.lang.String,int)", with commas only between
	 * entries. A method with no parameters gives "…find()". The name uses the declaring class, not
	 * the runtime class of target.
	 */
	public String getCanonicalServiceMethodName(){
		StringBuilder sb = new StringBuilder(clazz.getCanonicalName());
		sb.append('.').append(method.getName()).append('(');
		if(!CollectionUtils.isEmpty(parameters)){
			int index = 0;
			for(MethodParameter mp : parameters){
				sb.append(mp.getType().getCanonicalName());
				if(index < parameters.size() - 1){
					sb.append(',');
				}
				index ++;
			}
		}
		sb.append(')');
		return sb.toString();
	}
	
	/**
	 * A Service action accepts any of the four CRUD verbs. Any other action needs an exact,
	 * case-sensitive match with its upper-cased verb. In both cases the action's address is the
	 * pattern and the request path is the candidate.
	 */
	public boolean support(AeolusData data){
		// 当请求HTTP请求方法是"POST", "PUT", "DELETE"等时 && 服务地址匹配
		if(userServiceAnnotation && support(data.getHttpMethod()) && antPathMatcher.match(address, data.getRequestPath())){
			return true;
		} 
		// 请求HTTP方法与服务HTTP方法相符 && 服务地址匹配
		else if(StringUtils.isNotEmpty(httpMethod) && httpMethod.equals(data.getHttpMethod()) && antPathMatcher.match(address, data.getRequestPath())){
			return true;
		}
		return false;
	}
	
	/**
	 * Exact, case-sensitive comparison; a null or lower-case verb returns false.
	 */
	private boolean support(String hm){
		for(String m : SERVICE_SUPPORT_METHOD){
			if(m.equals(hm)){
				return true;
			}
		}
		return false;
	}
	
	public final void invoke(AeolusData data) throws AeolusException{
		try {
			// GET and DELETE, in any letter case, skip the content-type check and body decoding,
			// and their arguments come from query parameters instead. The Accept check and path
			// parsing run for every verb.
			boolean paseInput = true;
			// 保留：当请求的HTTP方法为GET或DELETE时,用于关闭请求内容的解析
			if("GET".equalsIgnoreCase(data.getHttpMethod()) || "DELETE".equalsIgnoreCase(data.getHttpMethod())){
				paseInput = false;
			}
			if(paseInput){
				checkContentType(data);
			}
			checkRequestAcceptType(data);
			parseRequestPathParams(data);
			if(paseInput){
				deserialize(data);
			} else {
				parseQueryParams(data);
			}
			
			Object[] args = bulidCallMethodParams(data);
			
			// The chain receives this action and the prepared arguments together, and its result
			// is the value that is rendered.
			ActionHandlerChain chain = new ActionHandlerChain(handlers, this);
			logger.info(LogFormatUtils.formatFrameMessage("---- 执行业务处理链   ----"));
			long start = System.nanoTime();
			Target actionTarget = new ActionTarget(clazz, method, args, data);
			Object result = chain.doHandler(actionTarget);
			long end = System.nanoTime();
			logger.info(LogFormatUtils.formatFrameMessage(new StringBuilder("---- 业务处理链.总耗时(").append(end - start).append(")ns! ----").toString()));
			
			// At most one of these flags is set after init. With neither set, the result is
			// serialized as the response body.
			if(forward){
				forward(data, result);
			} else if(redirect){
				redirect(data, result);
			} else {
				serialize(data, result);
			}
			
		} catch(AeolusException e){
			// Rethrown unchanged so its error code is not wrapped by the generic catch below.
			throw e;
		} catch (InvocationTargetException e) {
			// Reflection wraps whatever the target method throws. Unwrapping lets an
			// AeolusException raised by business code reach the caller with its own code, while
			// other causes are wrapped whole.
			Throwable ex = e.getTargetException();
			if(ex != null && ex instanceof AeolusException){
				throw (AeolusException)ex;
			}
			throw new AeolusException(e);
		} catch (Exception e) {
			// Unchecked exceptions from the subclass steps end up here as well, so invoke only
			// ever throws AeolusException.
			throw new AeolusException(e);
		}
	}
	
	/**
	 * 获取Action调用目标方法的参数
	 * @param data
	 * @return
	 * @throws AeolusException
	 */
	public abstract Object[] bulidCallMethodParams(AeolusData data) throws AeolusException;
	
	/**
	 * 对入参进行解码
	 * @param data
	 * @throws AeolusException
	 */
	public abstract void deserialize(AeolusData data) throws AeolusException;
	
	/**
	 * 解析Query查询数据
	 * @param data
	 * @throws AeolusException
	 */
	public abstract void parseQueryParams(AeolusData data) throws AeolusException;
	
	/**
	 * 解析请求Path参数
	 * @param data
	 * @throws AeolusException
	 */
	public abstract void parseRequestPathParams(AeolusData data) throws AeolusException;
	
	/**
	 * 校验请求中的content-type
	 * @param data
	 * @throws AeolusException
	 */
	public abstract void checkContentType(AeolusData data) throws AeolusException;
	
	/**
	 * 校验请求中的Accept类型
	 * @param data
	 * @throws AeolusException
	 */
	public abstract void checkRequestAcceptType(AeolusData data) throws AeolusException;
	
	/**
	 * 对输出数据进行编码
	 * @param data
	 * @throws AeolusException
	 */
	public abstract void serialize(AeolusData data, Object returnObj) throws AeolusException;
	
	/**
	 * 请求页面跳转
	 * @param data
	 * @param returnObj
	 * @throws AeolusException
	 */
	public abstract void forward(AeolusData data, Object returnObj) throws AeolusException;
	
	/**
	 * 请求页面跳转
	 * @param data
	 * @param returnObj
	 * @throws AeolusException
	 */
	public abstract void redirect(AeolusData data, Object returnObj) throws AeolusException;
	
	/**
	 * 使用目标方法进行业务调用
	 * @param args
	 * @return
	 * @throws Exception
	 */
	public Object doAction(Object... args) throws Exception{
		// Exceptions thrown by the target arrive as InvocationTargetException, which invoke
		// unwraps. Timing is measured in nanoseconds around the reflective call only.
		logger.info(LogFormatUtils.formatFrameMessage(new StringBuilder("调用目标方法[").append(getCanonicalServiceMethodName()).append("]执行业务逻辑").toString()));
		long start = System.nanoTime();
		Object result = method.invoke(target, args);
		long end = System.nanoTime();
		logger.info(LogFormatUtils.formatFrameMessage(new StringBuilder("目标方法[").append(getCanonicalServiceMethodName()).append("]执行结束.总耗时(").append(end - start).append(")ns!").toString()));
		return result;
	}
	
	/**
	 * Pairs a parameter type with its annotations so a value can be resolved from the request
	 * data.
	 */
	public static class MethodParameter{
		private Class<?> type;
		private List<Annotation> annotations;
		public MethodParameter(Class<?> type){
			this.type = type;
		}
		@Deprecated
		public Object getParameterValue(AeolusData data) throws Exception{
			logger.debug(LogFormatUtils.formatFrameMessage("从上下文环境中获取参数的值", this));
			// A parameter whose type accepts the AeolusData object receives the request data
			// itself. Otherwise the first HeaderParam, PathParam or QueryParam annotation decides
			// the value, and a parameter with none of them gets null.
			if(type.isInstance(data)){
				return data;
			} else {
				if(!CollectionUtils.isEmpty(annotations)){
					for(Annotation annotation : annotations){
						if(HeaderParam.class == annotation.annotationType()){
							HeaderParam header = (HeaderParam)annotation;
							String name = header.value();
							String value = data.getHeader(name);
							// A missing header yields null only for String parameters. Primitive
							// types are parsed, so a missing header on an int parameter makes
							// Integer.parseInt(null) throw. Other types need a public constructor
							// that takes a String.
							if(type.isInstance(value) || (value == null && type == String.class)){
								return value;
							} else {
								Object primitiveValue = getPrimitiveValue(value);
								if(primitiveValue != null){
									return primitiveValue;
								}
								Constructor<?> con = type.getConstructor(String.class);
								return con.newInstance(value);
							}
						} else if(PathParam.class == annotation.annotationType()){
							PathParam pms = (PathParam)annotation;
							String name = pms.value();
							String value = data.getPathParam(name);
							// There is no null shortcut here, so a missing path value still goes
							// through the conversion steps.
							if(type.isInstance(value)){
								return value;
							} else {
								Object primitiveValue = getPrimitiveValue(value);
								if(primitiveValue != null){
									return primitiveValue;
								}
								Constructor<?> con = type.getConstructor(String.class);
								return con.newInstance(value);
							}
						} else if(QueryParam.class == annotation.annotationType()){
							QueryParam qms = (QueryParam)annotation;
							String name = qms.value();
							Object value = data.getParam(name);
							// A missing query value returns null at once. Other values are
							// converted: "42" with type long gives 42L. With type Integer,
							// isInstance fails and getPrimitiveValue returns null because Integer
							// is not int, so Integer(String) builds 42. Non-String values look up
							// a constructor taking their own runtime class.
							if(value == null || type.isInstance(value)){
								return value;
							} else {
								if(value instanceof String){
									String vl = (String)value;
									Object primitiveValue = getPrimitiveValue(vl);
									if(primitiveValue != null){
										return primitiveValue;
									}
								}
								
								Constructor<?> con = type.getConstructor(value.getClass());
								return con.newInstance(value);
							}
						}
					}
				} 
				return null;
			}
		}
		@Deprecated
		private Object getPrimitiveValue(String value){
			// Only seven primitive classes are handled: char and all wrapper types return null.
			// The numeric parsers throw NumberFormatException on bad text, while parseBoolean
			// never throws and gives false for anything but "true", ignoring case.
			if(int.class == type){
				return Integer.parseInt(value);
			} 
			if(byte.class == type) {
				return Byte.parseByte(value);
			} 
			if(boolean.class == type) {
				return Boolean.parseBoolean(value);
			} 
			if(double.class == type) {
				return Double.parseDouble(value);
			} 
			if(float.class == type) {
				return Float.parseFloat(value);
			} 
			if(long.class == type) {
				return Long.parseLong(value);
			} 
			if(short.class == type) {
				return Short.parseShort(value);
			}
			return null;
		}
		public Class<?> getType() {
			return type;
		}
		public void setType(Class<?> type) {
			this.type = type;
		}
		public List<Annotation> getAnnotations() {
			return annotations;
		}
		public void setAnnotations(List<Annotation> annotations) {
			this.annotations = annotations;
		}
		@Override
		public int hashCode() {
			// equals and hashCode use the same two fields, annotations and type, so equal
			// parameters hash alike.
			return new HashCodeBuilder(-1602636527, 1442189361).append(this.annotations).append(this.type).toHashCode();
		}
		@Override
		public boolean equals(Object object) {
			if (!(object instanceof MethodParameter)) {
				return false;
			}
			MethodParameter rhs = (MethodParameter) object;
			return new EqualsBuilder().append(this.annotations, rhs.annotations).append(this.type, rhs.type).isEquals();
		}
		@Override
		public String toString() {
			// JSON-style output, which the debug log in getParameterValue prints.
			return new ToStringBuilder(this, JsonToStringStyle.JSON_STYLE).append("annotations", this.annotations).append("type", this.type).toString();
		}
	}
	public String getAddress() {
		return address;
	}
	/**
	 * This is null for Service-annotated actions, which answer any CRUD verb.
	 */
	public String getHttpMethod() {
		return httpMethod;
	}
	public boolean isUserServiceAnnotation() {
		return userServiceAnnotation;
	}
	public String getPathDesc() {
		return pathDesc;
	}
	public Class<?> getTargetClass() {
		return clazz;
	}
	public Method getTargetMethod() {
		return method;
	}
}
