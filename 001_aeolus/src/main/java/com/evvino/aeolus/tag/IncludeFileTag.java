/*
 * A Beetl tag that renders another template into the current page. It first works out a resource
 * id in one of two ways. The "includeFile" form reads the value attribute and puts
 * Global.getWebViewPrex in front of it unless root is "true". The path form resolves the path
 * against the current template, tries each "!"-separated candidate and adds the
 * BeetlView.RESOURCE_ROOT prefix. The tag then chooses a loader, binds the page's global variables
 * and the optional map given as the second argument into the child, and writes the result to the
 * page's byte writer.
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

public class IncludeFileTag extends GeneralVarTagBinding{

	private static Logger logger = LoggerFactory.getLogger(IncludeFileTag.class);
	/**
	 * 渲染被包含的子模板资源，
	 * 第二个参数为传给子模板的变量
	 * 
	 */
	@Override
	public void render(){
		String resourceId = "";
		String resource = (String)super.args[0];
		// When the first argument is the literal "includeFile", the path comes from the tag's
		// attributes instead of from that argument.
		if("includeFile".equals(resource)){
			resource = (String) super.getAttributeValue("value");
			// A missing value attribute is logged and nothing is rendered. The exception is thrown
			// and caught here only so that the log entry carries a stack trace.
			if(resource == null) {
				try {
					throw  new TagException("非设置value");
				} catch (TagException e) {
					logger.error("非设置value["+e.getMessage()+"]",e);
				}
				return;
			}
			String root = (String) super.getAttributeValue("root");
			
			// Any root value other than "true" in any case, and a missing root, adds the prefix.
			// With a prefix of "/views/", the value "a/b.html" becomes "/views/a/b.html".
			if(!"true".equalsIgnoreCase(root)){
				resource = Global.getWebViewPrex()+resource;
			}
			resourceId = resource;
		}else{
			WebAppResourceLoader loader = new WebAppResourceLoader();
			// For "x.html!y.html", each candidate is resolved in turn, and the loop stops at the
			// first one the web-root loader finds. If none exists, resourceId is left as the last
			// candidate.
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
		// Order is web root, then the current loader, then the classpath with RESOURCE_ROOT
		// stripped. The page's own loader is set back once the included file is rendered.
		ResourceLoader pageLoader = gt.getResourceLoader();
		if(loader.exist(resourceId)){
			gt.setResourceLoader(loader);
		} else if(gt.getResourceLoader().exist(resourceId)){
		} else{
			// Classpath resources are looked up without the RESOURCE_ROOT prefix, so it is removed
			// here. replace removes every occurrence of it, not only the leading one.
			resourceId = resourceId.replace(BeetlView.RESOURCE_ROOT,"");
			//非web项目
			gt.setResourceLoader(new ClasspathResourceLoader());
		}
		

		Template t = gt.getTemplate(resourceId,ctx.getResourceId());
		t.binding(ctx.globalVar);
		// The page's dynamic object keys are passed on, so the child template treats the same
		// variables as dynamic.
		if (ctx.objectKeys != null && ctx.objectKeys.size() != 0) {
			t.dynamic(ctx.objectKeys);
		}

		// Map and Collection values are bound with the extra true flag, and all other values with
		// the plain binding. A second argument that is not a Map throws ClassCastException.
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
	 * @return
	 */
	protected   String getRelResourceId(){
		// Resolves args[0] against the current template through the current loader and always adds
		// the prefix, so "/a.html" becomes RESOURCE_ROOT + "/a.html".
		Resource sibling = ctx.getResource();
		String rsid = gt.getResourceLoader().getResourceId(sibling, (String)args[0]);
		if(!rsid.startsWith("/")) rsid="/"+rsid;
		return BeetlView.RESOURCE_ROOT+rsid;
	}


 /**
	 * 相对当前模板的资源路径，缺少时补上BeetlView.RESOURCE_ROOT前缀
	 * @return
	 */
	protected   String getRelResourceId(String rsid){
		Resource sibling = ctx.getResource();
		String rsidNew = gt.getResourceLoader().getResourceId(sibling,rsid);
		if(!rsidNew.startsWith("/")) rsidNew="/"+rsidNew;
		// Unlike the form without arguments, this adds the prefix only when it is missing, so an
		// id already under RESOURCE_ROOT does not get it twice.
		if(!rsidNew.startsWith(BeetlView.RESOURCE_ROOT)) return BeetlView.RESOURCE_ROOT+rsidNew;
		return rsidNew;
	}
		
}
