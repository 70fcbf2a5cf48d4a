/*
 * Keeps two static registries, one for guests and one for authenticated users, of URIs exempt from
 * permission checks. Each registry is grouped by upper-cased HTTP method name. The add methods
 * append a URI to the list for its method. The get methods build a new list: first the URIs
 * registered under SERVICE, which apply to every method, then those under the requested method.
 */
package com.evvino.aeolus.authorize.common;

import com.evvino.aeolus.util.CollectionUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 需要进行权限检查的例外资源
 */
public class PermissionContext {
	/** 特殊标志,所有HTTP REQUEST METHOD */
	public static final String SERVICE_METHOD_NAME = "SERVICE";
	
	/** 访客用户例外资源 */
	private static Map<String,List<String>> guestUris = new HashMap<String,List<String>>();
	
	/** 已认证用户例外资源 */
	private static Map<String,List<String>> authenticatedUris = new HashMap<String,List<String>>();
	
	/**
	 * A blank method or URI is ignored, and duplicates are kept, so adding the same URI twice
	 * lists it twice.
	 */
	public static void addGuestUri(String httpMethodName,String uri){
		if(StringUtils.isEmpty(httpMethodName)||StringUtils.isEmpty(uri)){
			return;
		}
		// Upper-casing makes "get" and "GET" share one list, and the lookups upper-case the same
		// way.
		httpMethodName = StringUtils.upperCase(httpMethodName);
		List<String> uris = guestUris.get(httpMethodName);
		if(uris==null){
			uris = new LinkedList<String>();
		}
		uris.add(uri);
		// The put is what stores a newly created list; re-putting an existing list changes
		// nothing.
		guestUris.put(httpMethodName, uris);		
	}
	
	public static void addAuthenticatedUri(String httpMethodName,String uri){
		if(StringUtils.isEmpty(httpMethodName)||StringUtils.isEmpty(uri)){
			return;
		}
		httpMethodName = StringUtils.upperCase(httpMethodName);
		List<String> uris = authenticatedUris.get(httpMethodName);
		if(uris==null){
			uris = new LinkedList<String>();
		}
		uris.add(uri);
		authenticatedUris.put(httpMethodName, uris);
	}
	
	/**
	 * Returns null for an empty method name; otherwise it returns a new list, possibly empty, that
	 * callers can change without touching the registry. For example, with SERVICE:[/a] and
	 * GET:[/b], the call "get" returns [/a, /b]. Asking for "SERVICE" itself returns its URIs
	 * twice.
	 */
	public static List<String> getGuestUris(String httpMethodName){
		if(StringUtils.isEmpty(httpMethodName)){
			return null;
		}
		httpMethodName = StringUtils.upperCase(httpMethodName);
		List<String> serviceUris = guestUris.get(SERVICE_METHOD_NAME);
		List<String> uris = guestUris.get(httpMethodName);
		List<String> rs = new LinkedList<String>();
		if(!CollectionUtils.isEmpty(serviceUris)){
			rs.addAll(serviceUris);
		}
		if(!CollectionUtils.isEmpty(uris)){
			rs.addAll(uris);
		}
		return rs;
	}
	
	/**
	 * Works like getGuestUris, but merges from the authenticated-user registry.
	 */
	public static List<String> getAuthenticatedUris(String httpMethodName){
		if(StringUtils.isEmpty(httpMethodName)){
			return null;
		}
		httpMethodName = StringUtils.upperCase(httpMethodName);
		List<String> serviceUris = authenticatedUris.get(SERVICE_METHOD_NAME);
		List<String> uris = authenticatedUris.get(httpMethodName);
		List<String> rs = new LinkedList<String>();
		if(!CollectionUtils.isEmpty(serviceUris)){
			rs.addAll(serviceUris);
		}		
		if(!CollectionUtils.isEmpty(uris)){
			rs.addAll(uris);
		}
		return rs;
	}
}
