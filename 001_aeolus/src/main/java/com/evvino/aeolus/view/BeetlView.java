/*
 * Renders Beetl templates, either for a ModelAndView or for a raw template string. Before
 * rendering, it binds the model plus request, session, path and theme variables. getViewTemplate
 * looks for the view in the web app under the view prefix, then on the classpath, then under the
 * 'default' theme folder, and builds a GroupTemplate over whichever loader found it.
 * newGroupTemplate builds a fresh configuration on each call, shaped by configurationMode. convert
 * writes straight to the response, while the convertToTemplate and converthtml variants return a
 * template or a rendered string.
 */
package com.evvino.aeolus.view;

import com.evvino.aeolus.common.config.Global;
import com.evvino.aeolus.servlet.ModelAndView;
import com.evvino.aeolus.servlet.listener.AeolusConfigListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.beetl.core.Configuration;
import org.beetl.core.GroupTemplate;
import org.beetl.core.Template;
import org.beetl.core.misc.BeetlUtil;
import org.beetl.core.resource.AllowAllMatcher;
import org.beetl.core.resource.ClasspathResourceLoader;
import org.beetl.core.resource.CompositeResourceLoader;
import org.beetl.core.resource.StringTemplateResourceLoader;
import org.beetl.core.resource.WebAppResourceLoader;
import org.beetl.ext.web.ParameterWrapper;
import org.beetl.ext.web.SessionWrapper;
import org.beetl.ext.web.WebVariable;

public class BeetlView implements ViewResolver {
    /**
     * Read once when the class loads. Every non-root view name gets this prefix, and exist also
     * retries names with it.
     */
    public static final String RESOURCE_ROOT = Global.getWebViewPrex();

    /**
     * Empty by default, which keeps Beetl's configured delimiters. newGroupTemplate reads it on
     * every call, so setConfigurationMode affects only templates loaded afterwards.
     */
    private String configurationMode = "";

    {
        // Beetl takes WEB-INF/classes/../.. as the web root, which holds only in an exploded WAR;
        // the root path the listener found is used whenever it is known.
        String webRoot = System.getProperty(AeolusConfigListener.getRootPathKey());
        if (webRoot != null) {
            BeetlUtil.setWebroot(webRoot);
        }
    }


    /**
     * Resolves in a fixed order: the prefixed name in the web app, then the unprefixed name on the
     * classpath, then, for non-root views, the default theme folder in the web app and on the
     * classpath. A root view found nowhere, or a themed view with no default copy, still gets a
     * web-app loader with the original prefixed name.
     */
    protected Template getViewTemplate(ModelAndView view) throws IOException {
        String viewname = getViewName(view);
        GroupTemplate gt = null;
        WebAppResourceLoader loader = new WebAppResourceLoader();
        ClasspathResourceLoader classloader = new ClasspathResourceLoader();
        if (exist(viewname)) {
            gt = this.newGroupTemplate(loader);
        } else if (existFromClasspath(view.getViewName())) {
            viewname = view.getViewName();//classpath下的view名称应该去掉prex
            gt = this.newGroupTemplate(classloader);
        }
      //实现主题
        if (gt == null && !view.isRoot()) {
			// /web/view/xx --> /web/view/default/xx
			String theme = viewname.replaceFirst(Global.getWebViewPrex(), "");
			// Example: with prefix P, the view '/blue/user/list.html' becomes
			// 'P/blue/user/list.html'. Stripping P leaves '/blue/user/list.html', whose split has
			// an empty first segment, so paths[1] is the theme 'blue'.
			String paths[] = theme.split("/");
			theme = paths.length > 1 ? paths[1] : "";
			// A name with nothing after the prefix yields no second segment, so the configured
			// 'theme' setting is used instead.
			if (StringUtils.isEmpty(theme)) {
				theme = Global.getConfig("theme");
			}
			// Continuing the example, the web-app fallback is 'P/default/user/list.html'.
			String defaultResource = viewname.replaceFirst(Global.getWebViewPrex() + "/" + theme,
					Global.getWebViewPrex() + "/default");
			// The classpath fallback drops the prefix as well, giving '/default/user/list.html'.
			String classPathDefaultResource = viewname.replaceFirst(Global.getWebViewPrex() + "/" + theme, "/default");
			if (this.exist(defaultResource)) {
				viewname = defaultResource;
				gt = this.newGroupTemplate(loader);
            } else if (existFromClasspath(classPathDefaultResource)) {
                viewname = classPathDefaultResource;
                gt = this.newGroupTemplate(classloader);
            } else {
                // No default copy exists either, so the web-app loader is kept and the original
                // prefixed name is looked up.
                gt = this.newGroupTemplate(loader);
            }
        }
        // Reached only for a root view found in neither place.
        if (gt == null) {
            gt = this.newGroupTemplate(loader);
        }
        return gt.getTemplate(viewname);
    }

    /**
     * Root views are used as given. Others get RESOURCE_ROOT prepended with no separator added, so
     * any slash between the two must come from the view name.
     */
    protected String getViewName(ModelAndView view) {
        String viewname = view.getViewName();
        if (!view.isRoot()) {
            viewname = RESOURCE_ROOT + view.getViewName();
        }
        return viewname;
    }

    /**
     * Renders directly to the response writer, with the model bound before init. path and basePath
     * are also set as request attributes, so code reading the request, not only the template, can
     * see them.
     */
    public void convert(ModelAndView view, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Template t = getViewTemplate(view);
        t.binding(view.getModel());
        String path = request.getContextPath();
        request.setAttribute("path", path);
        request.setAttribute("basePath", getBasePath(request));
        init(t, request, response);
        t.renderTo(response.getWriter());
    }

    /**
     * Method: getBasePath <br>
     * @Description: 获得 base path. <br>
     * @param request <br>
     * @return <br>
     */
    public String getBasePath(HttpServletRequest request) {
        // Joins scheme, '://', host, ':', port and context path. The port is always written, so 80
        // still yields ':80'. A 'serverPort' attribute on the servlet context takes precedence
        // over the request's own port.
        String path = request.getContextPath();
        String servetPort = (String) request.getSession().getServletContext().getAttribute("serverPort");
        if (StringUtils.isEmpty(servetPort)) {
            servetPort = request.getServerPort() + "";
        }
        return request.getScheme() + "://" + request.getServerName() + ":" + servetPort + path;
    }

    /**
     * 注册一些需要的变量
     *
     * @param t
     * @param request
     * @param response
     */
    private void init(Template t, HttpServletRequest request, HttpServletResponse response) {
        // Sets text/html for every caller, including the string conversions FileView uses, so a
        // caller needing another type must set it afterwards.
        response.setContentType("text/html;charset=utf-8");
        String path = request.getContextPath();
        //支持获取webapp变量，类似tag，比如获取session，可以用 servlet.session,获取cookie,可以servlet.cookie(name)
        WebVariable webVariable = new WebVariable();
        webVariable.setRequest(request);
        webVariable.setResponse(response);
        webVariable.setSession(request.getSession());

        t.binding("session", new SessionWrapper(webVariable.getRequest(), webVariable.getSession()));
        t.binding("request", webVariable.getRequest());
        t.binding("response", webVariable.getResponse());

        t.binding("path", path);
        t.binding("basePath", getBasePath(request));

        t.binding("param", new ParameterWrapper(request));
        t.binding("adminPath", Global.getAdminPath());
        t.binding("frontPath", Global.getFrontPath());
        t.binding("webViewPrex", Global.getWebViewPrex());
        t.binding("jsPath", path + "/static/js");
        t.binding("cssPath", path + "/static/css");
        t.binding("imagesPath", path + "/static/images");
        // The current time in the r parameter gives each render a different URL prefix for files
        // served by the dyform static endpoint; templates append a file name after 'file='.
        t.binding("classpath", path + Global.getAdminPath() + "/dyform/resource/static?r=" + System.currentTimeMillis() + "&file=");
        // Resolved per request and bound under both names.
        String theme = Global.getTheme(request);
        t.binding("__THEME__", theme);//默认设置当前的默认主题为__THEME__
        t.binding("theme", theme);
        //用户可以使用servlet 绑定变量
        t.binding("servlet", webVariable);
        //添加一个全局变量
        t.binding("rnd", UUID.randomUUID().toString().replaceAll("-", "").toUpperCase());
    }

    /**
     * Renders to a String rather than the response, through the deprecated convertTemplate, which
     * does the same as the three-argument convertToTemplate.
     */
    public String converthtml(ModelAndView view, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return this.convertTemplate(view, request, response).render();
    }

    /**
     * Binds only the model and no request-derived variables, so it needs no servlet request.
     */
    public String converthtmlByNone(ModelAndView view) throws Exception {
        return this.convertToTemplate(view).render();
    }

    @Deprecated
    public Template convertTemplate(ModelAndView view, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Template t = convertToTemplate(view);
        this.init(t, request, response);
        return t;
    }

    public Template convertToTemplate(ModelAndView view, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Template t = convertToTemplate(view);
        this.init(t, request, response);
        return t;
    }

    public Template convertToTemplate(ModelAndView view) throws Exception {
        Template t = getViewTemplate(view);
        t.binding(view.getModel());
        return t;
    }

    /**
     * Here content is the template source itself, not a path. Only the variables from init are
     * bound, no model.
     */
    public String convert(String content, HttpServletRequest request, HttpServletResponse response) throws Exception {
        return this.convertToTemplate(content, request, response).render();
    }


    public String convert(String content, Map<String, Object> model) throws Exception {
        return this.convertToTemplate(content, model).render();
    }

    /**
     * StringTemplateResourceLoader treats the key passed to getTemplate as the template text, and
     * AllowAllMatcher routes every key to that loader.
     */
    public Template convertToTemplate(String content, HttpServletRequest request, HttpServletResponse response) throws Exception {
        CompositeResourceLoader loader = new CompositeResourceLoader();
        //可以用StringTemplateResourceLoader以及ClassPathResourceLoader
        loader.addResourceLoader(new AllowAllMatcher(), new StringTemplateResourceLoader());
        GroupTemplate gt = this.newGroupTemplate(loader);
        Template t = gt.getTemplate(content);
        WebVariable webVariable = new WebVariable();
        webVariable.setRequest(request);
        webVariable.setResponse(response);
        webVariable.setSession(request.getSession());
        this.init(t, request, response);
        return t;
    }

    /**
     * Model-only variant: no request, response or session is bound, and no content type is set.
     */
    public Template convertToTemplate(String content, Map<String, Object> model) throws Exception {
        CompositeResourceLoader loader = new CompositeResourceLoader();
        //可以用StringTemplateResourceLoader以及ClassPathResourceLoader
        loader.addResourceLoader(new AllowAllMatcher(), new StringTemplateResourceLoader());
        GroupTemplate gt = this.newGroupTemplate(loader);
        Template t = gt.getTemplate(content);
        t.binding(model);
        return t;
    }

    /**
     * Tries the name as given, then with RESOURCE_ROOT in front. getViewTemplate passes an already
     * prefixed name, so there the second check tests a doubly prefixed path.
     */
    public boolean exist(String viewname) {
        WebAppResourceLoader loader = new WebAppResourceLoader();
        if (loader.exist(viewname)) {
            return true;
        } else if (loader.exist(RESOURCE_ROOT + viewname)) {
            return true;
        }
        return false;
    }

    /**
     * A resource counts as present when Class.getResource finds it under the loader's root;
     * nothing is read.
     */
    public boolean existFromClasspath(String viewname) {
        ClasspathResourceLoader classloader = new ClasspathResourceLoader();
        URL url = classloader.getClass().getResource(classloader.getRoot() + viewname);
        if (url != null) {
            return true;
        }
        return false;
    }

    /**
     * Builds a new Configuration and GroupTemplate on every call, so nothing is cached between
     * renders. The optional /beetl-config.properties is only probed with a stream that is closed
     * at once, then added by name over the defaults.
     */
    private GroupTemplate newGroupTemplate(Object loader) throws IOException {
        Configuration cfg = Configuration.defaultConfiguration();
        InputStream ins = Configuration.class.getResourceAsStream("/beetl-config.properties");
        if (ins != null) {
            ins.close();
            cfg.add("/beetl-config.properties");
        }
        //自定义标签
        if ("generateConfig".equals(configurationMode)) {
            // 'generateConfig' switches HTML tags to the #tag form; 'generateConfig2' also starts
            // placeholders with '#{'.
            cfg.setHtmlTagFlag("#tag");
            cfg.setHtmlTagStart("<#tag");
            cfg.setHtmlTagEnd("</#tag>");
        } else if ("generateConfig2".equals(configurationMode)) {
            cfg.setPlaceholderStart("#{");
            cfg.setHtmlTagFlag("#tag");
            cfg.setHtmlTagStart("<#tag");
            cfg.setHtmlTagEnd("</#tag>");
        }
        GroupTemplate gt = null;
        // Each branch casts to the concrete loader type to reach the matching GroupTemplate
        // constructor. The callers shown pass web-app, classpath or composite loaders.
        if (loader instanceof WebAppResourceLoader) {
            WebAppResourceLoader rsloader = (WebAppResourceLoader) loader;
            gt = new GroupTemplate(rsloader, cfg);
        } else if (loader instanceof ClasspathResourceLoader) {
            ClasspathResourceLoader rsloader = (ClasspathResourceLoader) loader;
            gt = new GroupTemplate(rsloader, cfg);
        } else if (loader instanceof StringTemplateResourceLoader) {
            StringTemplateResourceLoader rsloader = (StringTemplateResourceLoader) loader;
            gt = new GroupTemplate(rsloader, cfg);
        } else if (loader instanceof CompositeResourceLoader) {
            CompositeResourceLoader rsloader = (CompositeResourceLoader) loader;
            gt = new GroupTemplate(rsloader, cfg);
        }
        return gt;
    }

    public void setConfigurationMode(String configurationMode) {
        this.configurationMode = configurationMode;
    }


}
