/*
 * A Beetl tag that writes a child template into the current page's output. It first builds a
 * resource id. The "includeFile" form takes the value attribute and, unless root is "true", puts
 * the configured web view prefix in front of it. Any other first argument is resolved relative to
 * the current template with the BeetlView.RESOURCE_ROOT prefix. The tag then loads the template,
 * passes it the page's global variables, dynamic keys and the optional map given as the second
 * argument, and renders it into the page's byte writer.
 */
package com.evvino.aeolus.tag;

import com.evvino.aeolus.common.config.Global;
import com.evvino.aeolus.view.BeetlView;

import java.util.Collection;
import java.util.Map;

import org.beetl.core.ByteWriter;
import org.beetl.core.GeneralVarTagBinding;
import org.beetl.core.Resource;
import org.beetl.core.ResourceLoader;
import org.beetl.core.Template;
import org.beetl.core.resource.ClasspathResourceLoader;
import org.beetl.core.resource.WebAppResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncludeViewFileTag extends GeneralVarTagBinding {

	private static Logger logger = LoggerFactory.getLogger(IncludeViewFileTag.class);
	/**
	 * 渲染被包含的子模板资源，
	 * 路径中可用"!"分隔多个候选，取第一个存在的；
	 * 先在webRoot中查找，找不到再从ClassPath加载，
	 * 第二个参数为传给子模板的变量
	 */
	@Override
	public void render(){
		String resourceId = "";
		String resource = (String)super.args[0];
		// The literal "includeFile" as the first argument switches the source of the path to the
		// value and root attributes.
		if("includeFile".equals(resource)){
			resource = (String) super.getAttributeValue("value");
			// Without a value attribute the tag only logs an error and writes nothing. The
			// exception exists here only to put a stack trace into the log.
			if(resource == null) {
				try {
					throw  new TagException("非设置value");
				} catch (TagException e) {
					logger.error("非设置value["+e.getMessage()+"]",e);
				}
				return;
			}
			String root = (String) super.getAttributeValue("root");
			
			// A missing root, or any value other than "true" in any case, adds the prefix. With a
			// prefix of "/views/", "a/b.html" becomes "/views/a/b.html".
			if(!"true".equalsIgnoreCase(root)){
				resource = Global.getWebViewPrex()+resource;
			}
			resourceId = resource;
		}else{
			WebAppResourceLoader loader = new WebAppResourceLoader();
			// Candidates are resolved in order, and the first one the web-root loader finds ends
			// the loop. If none is found, the last candidate is used.
			if(resource.contains("!")){
				String [] parts =resource.split("!");
				for(String rsId:parts){
					resourceId = getRelResourceId(rsId);
					if(loader.exist(resourceId))
						break;
				}
			}else{
				resourceId = getRelResourceId();
			}
		}

		//先查webRoot 然后查ClassPath
		WebAppResourceLoader loader = new WebAppResourceLoader();
		// The loader picked here serves this include; the page's own loader is set back after it.
		ResourceLoader pageLoader = gt.getResourceLoader();
		if(loader.exist(resourceId)){
			gt.setResourceLoader(loader);
		} else if(gt.getResourceLoader().exist(resourceId)){
		} else{
			// The classpath loader expects ids without RESOURCE_ROOT, so every occurrence of the
			// prefix is removed before the lookup.
			resourceId = resourceId.replace(BeetlView.RESOURCE_ROOT,"");
			//非web项目
			gt.setResourceLoader(new ClasspathResourceLoader());
		}
		

		Template t = gt.getTemplate(resourceId,ctx.getResourceId());
		t.binding(ctx.globalVar);
		// Passing the page's dynamic object keys makes the child treat the same variables as
		// dynamic.
		if (ctx.objectKeys != null && ctx.objectKeys.size() != 0) {
			t.dynamic(ctx.objectKeys);
		}

		// Map and Collection values are bound with the extra true flag, and other values with the
		// plain binding. If the second argument is not a Map, the cast throws ClassCastException.
		if(args.length==2){
			Map<String,Object> map = (Map)args[1];
			for(Map.Entry<String,Object> entry:map.entrySet()){
				Object value = entry.getValue();
				if(value instanceof Map|| value instanceof Collection){
					t.binding(entry.getKey(),value,true);
				}else{
					t.binding(entry.getKey(),value);
				}
			}
		}
		ByteWriter bw = ctx.byteWriter;
		t.renderTo(bw);
		gt.setResourceLoader(pageLoader);
	
	
	}
	

	/**
	 * 相对当前模板的资源路径，带上BeetlView.RESOURCE_ROOT前缀
	 * 
	 * @return
	 */
	protected   String getRelResourceId(){
		// Resolves args[0] against the current template through the current loader and always
		// prefixes RESOURCE_ROOT, so "/a.html" becomes RESOURCE_ROOT + "/a.html".
		Resource sibling = ctx.getResource();
		String rsid = gt.getResourceLoader().getResourceId(sibling, (String)args[0]);
		if(!rsid.startsWith("/")) rsid="/"+rsid;
		return BeetlView.RESOURCE_ROOT+rsid;
	}


 /**
	 * 相对当前模板的资源路径，缺少时补上BeetlView.RESOURCE_ROOT前缀
	 * 
	 * @return
	 */
	protected   String getRelResourceId(String rsid){
		Resource sibling = ctx.getResource();
		String rsidNew = gt.getResourceLoader().getResourceId(sibling,rsid);
		if(!rsidNew.startsWith("/")) rsidNew="/"+rsidNew;
		// Adds the prefix only when it is missing, so an id that already starts with RESOURCE_ROOT
		// is returned as it is.
		if(!rsidNew.startsWith(BeetlView.RESOURCE_ROOT)) return BeetlView.RESOURCE_ROOT+rsidNew;
		return rsidNew;
	}
		
}
