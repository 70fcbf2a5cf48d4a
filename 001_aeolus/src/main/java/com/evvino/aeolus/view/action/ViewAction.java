/*
 * Maps request paths under the root to view names and theme settings: setTheme stores a theme in a
 * cookie, getTheme reports the current one, and resource, view and viewx turn the rest of the
 * request path into a ModelAndView name. Each view method extracts the path after its own prefix
 * pattern and rejects it through hasParentSegment if any segment is "..", and only then builds the
 * view. Resource also requires a static-file extension.
 */
package com.evvino.aeolus.view.action;

import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.annotation.Service;
import com.evvino.aeolus.authorize.annotation.Level;
import com.evvino.aeolus.authorize.annotation.Permission;
import com.evvino.aeolus.common.config.Global;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.FacadeException;
import com.evvino.aeolus.exception.ValidateException;
import com.evvino.aeolus.servlet.BaseAction;
import com.evvino.aeolus.servlet.ModelAndView;
import com.evvino.aeolus.util.AntPathMatcher;
import com.evvino.aeolus.util.LogFormatUtils;
import com.evvino.aeolus.utils.CookieUtils;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 页面View请求解析
 */
@Path(value="/",desc="视图接口")
@Permission(Level.Authenticated)
public class ViewAction extends BaseAction {

    private static Logger logger = LoggerFactory.getLogger(ViewAction.class);

    /**
     * Shared by the three view methods, and each passes its own prefix pattern.
     */
    private AntPathMatcher pathMatcher = new AntPathMatcher();
    /**
     * 临时设置主题cookies保存一天
     */
    @Path(value="setTheme",desc="临时设置主题cookies保存一天")
    @Service
    @Permission(Level.Guest)
    public String setTheme(AeolusData data) throws FacadeException {
        String theme= (String) data.getParam("theme");
        // An empty or missing theme sets no cookie and yields the failure message, which then
        // shows "null" or nothing after the text.
        if(theme!=null && StringUtils.isNotEmpty(theme)){
            CookieUtils.setCookie(data.getHttpServletRequest(),data.getHttpServletResponse(), "COOKIES_THEME",theme);
            return "临时设置主题"+theme+"成功";
        }else{
            return "临时设置主题"+theme+"失败";

        }
    }
    /**
     * 获取主题
     */
    @Path(value="getTheme",desc="获取主题")
    @Service
    @Permission(Level.Guest)
    public  Record<String,Object> getTheme(AeolusData data) throws FacadeException {
        Record<String, Object> model = new RecordImpl();
        // Wrapped in a Record so the caller receives a single "theme" key.
        model.put("theme",Global.getTheme(data.getHttpServletRequest()));
        return model;
    }

    /**
     * 访问文件资源：/res/后跟文件路径<br>
     * 只允许访问js、css、jpg、png、gif文件
     */
    @Path(value="res/**",desc="访问文件资源视图")
    @Service
    @Permission(Level.Guest)
    public ModelAndView resource(AeolusData data) throws FacadeException{
        logger.debug(LogFormatUtils.formatOperateMessage(null,"访问文件资源视图",data));
        String viewPath = pathMatcher.extractPathWithinPattern("/res/*", data.getRequestPath());
        // Lowercased only for the extension test, so "A.PNG" passes while the view name keeps the
        // original casing.
        String viewname = viewPath.toLowerCase();
        if(!(viewname.endsWith(".js")  //视图是js结尾
                || viewname.endsWith(".css")  //视图是css结尾
                || viewname.endsWith(".jpg")   //视图是jpg结尾
                || viewname.endsWith(".png")	//视图是png结尾
                || viewname.endsWith(".gif")    //视图是gif结尾
        )){
            logger.error(LogFormatUtils.formatOperateMessage(null,"非法调用其他资源视图"));
            throw new ValidateException("VIEW-NO-AUTH","非法调用其他资源视图");
        }
        // Checked after the extension test, so "../x.js" passes the first test and is stopped
        // here.
        if(hasParentSegment(viewPath)){
            logger.error(LogFormatUtils.formatOperateMessage(null,"非法调用其他资源视图"));
            throw new ValidateException("VIEW-NO-AUTH","非法调用其他资源视图");
        }
        ModelAndView view = new ModelAndView("/"+viewPath);
        // Only resource views are marked as root, while view and viewx leave the flag as
        // ModelAndView sets it.
        view.setRoot(true);
        return view;
    }

    /**
     * 访问权限管理系统视图<br>
     */
    @Path(value="view/**",desc="访问权限管理系统视图")
    @Service
    public ModelAndView view(AeolusData data) throws FacadeException{
        logger.debug(LogFormatUtils.formatOperateMessage(null,"访问权限管理系统视图",data));
        String viewPath = pathMatcher.extractPathWithinPattern("/view/*",data.getRequestPath());
        String theme=(String)data.getParam("theme");
        if(StringUtils.isBlank(theme)){
            // A blank theme parameter falls back to getTheme(HttpServletRequest), not to the
            // getTheme service method above.
            theme=getTheme(data.getHttpServletRequest());
        }
        // The theme is checked too because it becomes the leading directory: theme "../x" with
        // path "a.html" would give "../x/a.html".
        if(hasParentSegment(theme) || hasParentSegment(viewPath)){
            logger.error(LogFormatUtils.formatOperateMessage(null,"非法调用其他资源视图"));
            throw new ValidateException("VIEW-NO-AUTH","非法调用其他资源视图");
        }
        // Unlike resource and viewx, no leading slash is added, so the name starts with the theme.
        return new ModelAndView(theme+"/"+viewPath);
    }

    /**
     * 访问权限管理系统视图<br>
     *  ps:主题自己定义好
     */
    @Path(value="viewx/**",desc="访问权限管理系统视图-自己指定主题")
    @Service
    public ModelAndView viewx(AeolusData data) throws FacadeException{
        logger.debug(LogFormatUtils.formatOperateMessage(null,"访问权限管理系统视图-自己指定主题",data));
        String viewPath = pathMatcher.extractPathWithinPattern("/viewx/*",data.getRequestPath());
        if(hasParentSegment(viewPath)){
            logger.error(LogFormatUtils.formatOperateMessage(null,"非法调用其他资源视图"));
            throw new ValidateException("VIEW-NO-AUTH","非法调用其他资源视图");
        }
        // No theme is prefixed, so any theme directory must be part of the requested path itself.
        return new ModelAndView("/"+viewPath);
    }

    /**
     * 判断路径中是否含有上级目录（..）片段
     */
    private static boolean hasParentSegment(String path){
        // A null path counts as having no parent segment.
        if(path==null){
            return false;
        }
        // Backslashes become slashes first, so "css\..\x.js" splits into "css", ".." and "x.js"
        // and returns true. Segments are trimmed, so " .. " also matches, while "a..b" does not.
        for(String segment : path.replace('\\','/').split("/")){
            if("..".equals(segment.trim())){
                return true;
            }
        }
        return false;
    }
}
