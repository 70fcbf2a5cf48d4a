/*
 * Runs the per-request steps for one bound service method. It checks the request Content-Type and
 * Accept headers against the method's allowed media types, and gathers query, path and
 * deserialized body parameters into AeolusData. It also builds the reflective call arguments and
 * emits the result by serializer, forward or redirect. Every step reads fields inherited from
 * Action that init fills in the constructor, while request-specific state travels in the
 * AeolusData argument. Converters come from the default AeolusContext's converter mapper, and a
 * request parameter can override the header-driven choice.
 */
package com.evvino.aeolus.controller;

import com.evvino.aeolus.MediaType;
import com.evvino.aeolus.context.AeolusContextImpl;
import com.evvino.aeolus.converter.Deserializer;
import com.evvino.aeolus.converter.Serializer;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.exception.RestfulException;
import com.evvino.aeolus.util.CollectionUtils;
import com.evvino.aeolus.util.LogFormatUtils;
import com.evvino.aeolus.util.MultiValueMap;
import com.evvino.aeolus.util.StringUtils;
import com.evvino.aeolus.web.util.HttpGetUrlBuilder;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 说明： 对于RESTful请求的目标方法所对应的Action信息的数据模型(此类为组件中每一个在Bean中的RESTful方法在组件中都具有唯一的
 * Action实例对象(整个框架的生命周期内不会发生变化)，其所有实例变量以及该变量的所有内部类型的实例变量都会
 * 在Bean容器初始化之前完全初始化完成，不能在运行时改变任何实例变量的状态或内容，否则后续的请求处理会受到影响)
 */
public class ActionImpl extends Action{
	//系统日志对象
	private static Logger logger=LoggerFactory.getLogger(ActionImpl.class);

    /**
     * All field setup is delegated to the inherited init; any AeolusException it throws
     * propagates, so no instance is created.
     */
    public ActionImpl(String parentPath,Method method,Object target) throws AeolusException{
       init(parentPath, method, target);
    }    
   
    //执行序列化器方法
	@Override
	public void serialize(AeolusData data, Object result) throws AeolusException {
		logger.debug(LogFormatUtils.formatFrameMessage("开始调用序列化器处理响应结果."));
		// The serializer is chosen in this order. A non-empty _$s request parameter names one
		// directly. If that parameter is absent or names nothing the mapper knows, Accept
		// negotiation is used. Only when that also yields nothing is a RestfulException with
		// status 500 thrown.
		Serializer serializer=null;
		//检查是否存在扩展参数
		String index=data.getHttpServletRequest().getParameter("_$s");
		//如果存在,根据扩展参数获取序列化器
		if(StringUtils.isNotEmpty(index)){
			serializer=AeolusContextImpl.getDefaultAeolusContext().getConverterMapper().getSerializer(index);
		}
		//否则根据请求Accept自动获取序列化器参数
		if(serializer==null){
			//获取对应的Accept序列化器
			List<MediaType> types=getResponseContentType(data);
			//获取对应的序列化器
			serializer=AeolusContextImpl.getDefaultAeolusContext().getConverterMapper().getSerializer(types);
			//如果无法获取对应的类型,则抛出异常
			if(serializer==null){
				//记录日志
				logger.error(LogFormatUtils.formatFrameMessage("无法获取序列化参数的转换器.",types));
				//抛出错误码为500的错误信息
				throw new RestfulException(500,"0003");
			}
		}
		//执行序列化器序列化对象
		serializer.serialize(result,data);
		logger.debug(LogFormatUtils.formatFrameMessage("序列化器处理响应结果完成."));
	}
	
	//获取本来根据MimeTypes的得到的匹配的响应结果类型
	private List<MediaType> getResponseContentType(AeolusData data){
		//定义数据存放的集合
		List<MediaType> types=new LinkedList<MediaType>();
		//获取request的accept集合
		List<MediaType> accepts=data.getRequestAcceptMediaType();
		//循环允许的响应类型,从第一个开始优先本框架支持请求头(Accept)按顺序遍历
		for(MediaType type:allowResponseMediaType){
			//循环Accept中的请求类型.
			for(MediaType at:accepts){
				//是否兼容的类型
				if(type.isCompatible(at)){
					//处理全通配
					if("*/*".equals(at.getMediaType())){
						//存放服务器允许完整类型
						types.add(type);
					}
					else{
						//存放相对准确的Accept类型(当然Accept类型中相对可能还有通配情况，可能在后面的序列化器中携带指定类型
						//进行序列化,如后续有指定类型必须要是在服务方法中allowContentType的类型之内)
						//但是作为数据交换行为必须在列举的类型中交换,所以以请求Accept类型为准(即最大匹配的Accept类型)
						types.add(at);
					}
				}
			}
		}
		return types;
	}
	

	//处理跳转
	@Override
	public void forward(AeolusData data, Object result) throws AeolusException {
		//处理返回地址
		String url=new StringBuilder(forwardPrefix).append((String)result).append(forwardSuffix).toString();
		// The view path is forwardPrefix + result + forwardSuffix, and result must be a String or
		// the cast fails. Example: prefix /WEB-INF/views/, result home and suffix .jsp give
		// /WEB-INF/views/home.jsp.
		logger.debug(LogFormatUtils.formatFrameMessage("处理跳转请求.",url));
		//获取请求参数
		Map<String,?> forwardResult=data.getForwardResult();
		//将参数设置到(HttpServletRequest中)
		if(!CollectionUtils.isEmpty(forwardResult)){
			// Forward results are copied into request attributes before dispatch, so the
			// forwarded-to resource can read them; an empty map copies nothing.
			for(Map.Entry<String,?> entry:forwardResult.entrySet()){
				data.getHttpServletRequest().setAttribute(entry.getKey(),entry.getValue());
			}
		}
		//跳转
		try {
			data.getHttpServletRequest().getRequestDispatcher(url).forward(data.getHttpServletRequest(),data.getHttpServletResponse());
		} catch (Exception e) {
			// Servlet and IO failures from dispatching are wrapped, so callers deal with a single
			// AeolusException type.
			throw new AeolusException(e);
		}
	}

	
	//处理重定向
	@Override
	public void redirect(AeolusData data, Object result) throws AeolusException {
		// A redirectPrefix starting with / is treated as application-relative and gets
		// data.getBasePath() in front; any other prefix, such as a full URL, is used unchanged.
		// Example: base path /app, prefix /user/, result 42 and an empty suffix give /app/user/42.
		StringBuilder url=new StringBuilder();
		//处理地址  通过/开头以及非/开头的定位链接
		if(redirectPrefix.startsWith("/")){
			//应用内部的URL
			url.append(data.getBasePath()).append(redirectPrefix).append((String)result).append(redirectSuffix);
		}
		else{
			//非/开头的URL,直接使用
			url.append(redirectPrefix).append((String)result).append(redirectSuffix);
		}
		logger.debug(LogFormatUtils.formatFrameMessage("处理重定向请求.",url.toString()));
		//定位
		HttpGetUrlBuilder urlBuilder=new HttpGetUrlBuilder(url.toString());
		try {
			//获取请求参数
			Map<String,String> params=data.getRedirectParams();
			// Redirect parameters become query parameters on the target URL, because request
			// attributes do not survive into the browser's next request.
			if(!CollectionUtils.isEmpty(params)){
				for(Map.Entry<String,String> entry:params.entrySet()){
					urlBuilder.addParameter(entry.getKey(), entry.getValue());
				}
			}
			//执行重定向
			data.getHttpServletResponse().sendRedirect(urlBuilder.getUrl());
		} catch (Exception e) {
			// Failures from building the URL or from sendRedirect are wrapped as AeolusException.
			throw new AeolusException(e);
		}
	}

	@Override
	public void deserialize(AeolusData data) throws AeolusException {
		logger.debug(LogFormatUtils.formatFrameMessage("开始调用反序列化器解析请求中的参数."));
		// This uses the same selection order as serialize. A non-empty _$d parameter picks a
		// deserializer by name; otherwise the request Content-Type decides. If neither finds a
		// match, a RestfulException with status 500 is thrown.
		Deserializer deserializer=null;
		//检查是否存在扩展参数
		String index=data.getHttpServletRequest().getParameter("_$d");
		//如果存在,根据扩展参数获取反序列化器
		if(StringUtils.isNotEmpty(index)){
			deserializer=AeolusContextImpl.getDefaultAeolusContext().getConverterMapper().getDeserializer(index);
		}
		//否则根据请求Content-Type自动获取反序列化器
		if(deserializer==null){
			//获取请求Content-Type
			MediaType contentType=data.getRequestContentType();
			//获取对应的反序列化器
			deserializer=AeolusContextImpl.getDefaultAeolusContext().getConverterMapper().getDeserializer(contentType);
			//如果无法获取对应的类型,则抛出异常
			if(deserializer==null){
				//记录日志
				logger.error(LogFormatUtils.formatFrameMessage("无法获取解析请求Content-Type参数对应的转换器.",contentType));
				//抛出错误码为500的错误信息
				throw new RestfulException(500,"0004");
			}
		}
		//执行反序列化获取请求参数
		MultiValueMap<String,Object> map=deserializer.deserialize(data);
		//所有的元素全部以键值对的形式存放
		data.getParamsMap().putAll(map);
		// The deserialized map is merged into the same params map that parseQueryParams fills, so
		// both sources feed the later argument lookup through getParam.
		logger.debug(LogFormatUtils.formatFrameMessage("反序列化器解析请求中的参数完成.",map));
	}

	
	//解析路径参数
	@Override
	public void parseRequestPathParams(AeolusData data) throws AeolusException {
		logger.debug(LogFormatUtils.formatFrameMessage("开始解析路径参数."));
		// The stored address template is matched against the request path. Example: address
		// /users/{id} with path /users/7 yields {id=7}, which generated argument code later reads
		// via data.getPathParam("id").
		Map<String,String> pathParams=antPathMatcher.extractUriTemplateVariables(address,data.getRequestPath());
		data.addPathParams(pathParams);
		logger.debug(LogFormatUtils.formatFrameMessage("路径参数解析完成.",data.getPathParamsMap()));
	}


	@Override
	public void checkContentType(AeolusData data) throws AeolusException {
		// The request is rejected with 415 when its Content-Type is compatible with no entry of
		// allowRequestMediaType. An empty allowed list therefore rejects every request.
		logger.debug(LogFormatUtils.formatFrameMessage("开始校验业务方法是否能够处理客户端请求."));
		//检查请求的类型
		MediaType type=data.getRequestContentType();
		//如果不支持直接抛出异常
		if(!supportContentType(type)){
			//记录日志
			logger.error(LogFormatUtils.formatFrameMessage("无效的请求类型(Content-Type).",type));
			//抛出异常
			throw new RestfulException(415,"0005");
		}
	}
	
	//支持类型
	private boolean supportContentType(MediaType contentType){
		//在请求中允许的类型中进行检查
		for(MediaType type:allowRequestMediaType){
			// The first compatible allowed type is enough; the order of the allowed list does not
			// change the outcome.
			if(type.isCompatible(contentType)){
				return true;
			}
		}
		return false;
	}


	/**
	 * A 406 is raised when no pair of allowed response type and Accept entry is compatible. The
	 * pairing is the same as in getResponseContentType, so a request that passes here gives
	 * serialize a non-empty candidate list.
	 */
	@Override
	public void checkRequestAcceptType(AeolusData data) throws AeolusException {
		//检测资源类型是否在请求Accept中
		List<MediaType> accepts=data.getRequestAcceptMediaType();
		//如果不支持直接抛出异常
		if(!supportAcceptMediaTypes(accepts)){
			//记录日志
			logger.error(LogFormatUtils.formatFrameMessage("请求的资源的内容特性无法满足请求头中的条件(Accept).",accepts));
			//抛出异常
			throw new RestfulException(406,"0006");
		}
	}

	private boolean supportAcceptMediaTypes(List<MediaType> accepts){
		//在服务端允许输出的类型中进行检查
		for(MediaType type:allowResponseMediaType){
			//针对Accept请求中能够接收中多种情况
			for(MediaType at:accepts){
				if(type.isCompatible(at)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Combines the superclass hash with the same field set that equals compares, keeping equal
	 * actions equal in hash. Change both methods together when adding fields.
	 */
	@Override
	public int hashCode() {
        return new HashCodeBuilder(-461844821, -68207467).appendSuper(super.hashCode()).append(redirectSuffix)
            .append(httpMethod).append(pathDesc).append(address).append(forward).append(forwardSuffix)
            .append(target).append(allowResponseMediaType).append(forwardPrefix).append(redirectPrefix).append(method)
            .append(redirect).append(parameters).append(clazz).append(allowRequestMediaType).toHashCode();
	}

	/**
	 * Because the check is instanceof, generated ActionImpl subclasses can compare equal to each
	 * other when their fields match.
	 */
	@Override
	public boolean equals(Object object) {
        if (!(object instanceof ActionImpl)) {
            return false;
        }
        ActionImpl rhs = (ActionImpl) object;
        return new EqualsBuilder().appendSuper(super.equals(object)).append(redirectSuffix, rhs.redirectSuffix)
            .append(httpMethod, rhs.httpMethod).append(pathDesc, rhs.pathDesc).append(address, rhs.address)
            .append(forward, rhs.forward).append(forwardSuffix, rhs.forwardSuffix).append(target, rhs.target)
            .append(allowResponseMediaType, rhs.allowResponseMediaType).append(forwardPrefix, rhs.forwardPrefix)
            .append(redirectPrefix, rhs.redirectPrefix).append(method, rhs.method).append(redirect, rhs.redirect)
            .append(parameters, rhs.parameters).append(clazz, rhs.clazz)
            .append(allowRequestMediaType, rhs.allowRequestMediaType).isEquals();
	}

	/**
	 * The controller logs this framed banner when it selects an action, showing address, HTTP
	 * method and target method name.
	 */
	@Override
	public String toString() {
		return new StringBuilder().append("\r\n--------------------------------------------------------------------------------------------------------------------------------")
				.append("\r\n服务地址:[").append(address).append("], HTTP请求方法:[").append(getHttpMethod()).append("], 目标方法:[")
				.append(getCanonicalServiceMethodName()).append("]").append("\r\n--------------------------------------------------------------------------------------------------------------------------------\r\n").toString();
	}

	@Override
	public void parseQueryParams(AeolusData data) throws AeolusException {
		// 获取请求中的参数，并从结果中获得特定的数据对象
		logger.debug(LogFormatUtils.formatFrameMessage("开始解析查询参数."));
		// Each value of a repeated parameter is added separately, so ?tag=a&tag=b stores both a
		// and b under tag. The _$s and _$d selector parameters are collected like any other
		// parameter.
		Enumeration<?> enumeration = data.getHttpServletRequest().getParameterNames();
		String[] vs = (String[]) null;
		String name = null;
		while (enumeration.hasMoreElements()) {
			name = (String) enumeration.nextElement();
			// 获取参数的所有值
			vs = data.getHttpServletRequest().getParameterValues(name);
			if (vs != null && vs.length > 0) {
				for (int i = 0; i < vs.length; i++) {
					// 所有的元素全部以键值对的形式存放
					data.addParam(name, vs[i]);
				}
			}
		}
		logger.debug(LogFormatUtils.formatFrameMessage("查询参数解析完成.",data.getParamsMap()));
	}
	
	/**
	 * 说明： 构造反射调用目标方法所需要的参数数组集合
	 * @param data
	 * @return Object[]
	 * @throws AeolusException
	 */
	@Override
	@Deprecated
	public Object[] bulidCallMethodParams(AeolusData data) throws AeolusException{
		// This is the generic path: each stored parameter descriptor is asked for its value in
		// declaration order. It returns null, not an empty array, when there are no parameters.
		// Classes generated by ActionProxyUtils replace it with inline code.
		logger.debug(LogFormatUtils.formatFrameMessage("开始构造方法调用参数."));
		Object[] args=(Object[])null;
		//如果存在参数，取值构造方法参数
		if(!CollectionUtils.isEmpty(parameters)){
			args=new Object[parameters.size()];
			try {
				for(int i=0;i<parameters.size();i++){
					args[i]=parameters.get(i).getParameterValue(data);
				}
			} catch (Exception e) {
				// Any failure while extracting a single value aborts the whole argument build as
				// an AeolusException.
				throw new AeolusException(e);
			}
		}
		logger.debug(LogFormatUtils.formatFrameMessage("方法调用参数构造完毕.",args));
		return args;
	}
}
