/*
 * Hands a view to the servlet container. The model is copied into request attributes, along with
 * the path, theme and static-folder values that BeetlView binds for templates. The request is then
 * forwarded to the view or redirected. jsPath, cssPath and imagesPath are set only when earlier
 * code left them unset; the rest are always overwritten.
 */
package com.evvino.aeolus.view;

import com.evvino.aeolus.common.config.Global;
import com.evvino.aeolus.context.AeolusContextImpl;
import com.evvino.aeolus.servlet.ModelAndView;

import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class JspView implements ViewResolver {
    private final String prefix = "/";

    public JspView() {
    }

    public void convert(ModelAndView view, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String charset = AeolusContextImpl.getDefaultAeolusContext().getApplicationEncoding();
        response.setCharacterEncoding(charset);
        setAttribute(view.getModel(), request);

        //同BeetlView
        String path = request.getContextPath();
        request.setAttribute("path", path);
        request.setAttribute("basePath", new BeetlView().getBasePath(request));

        String jsPath = (String) request.getAttribute("jsPath");
        if (jsPath == null) {
            request.setAttribute("jsPath", path + "/static/js");
        }

        String cssPath = (String) request.getAttribute("cssPath");
        if (cssPath == null) {
            request.setAttribute("cssPath", path + "/static/css");
        }

        String imagesPath = (String) request.getAttribute("imagesPath");
        if (imagesPath == null) {
            request.setAttribute("imagesPath", path + "/static/images");
        }
        request.setAttribute("adminPath", Global.getAdminPath());
        request.setAttribute("frontPath", Global.getFrontPath());
        request.setAttribute("classpath", path + Global.getAdminPath() + "/dyform/resource/static?r=" + System.currentTimeMillis() + "&file=");
        request.setAttribute("__THEME__", Global.getTheme(request));

        // Any view name containing "redirect:" is redirected with every occurrence of the marker
        // removed; all others are forwarded. The prefix is added only to a name without a leading
        // slash, and the redirect keeps a single leading slash so that it stays on this host.
        String url = StringUtils.startsWith(view.getViewName(), prefix) ? view.getViewName() : prefix + view.getViewName();
        if (StringUtils.contains(url, "redirect:")) {
            // Example: 'redirect:/user/list' becomes '/redirect:/user/list', then '//user/list'
            // once the marker is removed. The client is then sent to the context path plus
            // '/user/list'.
            response.sendRedirect(path + prefix + StringUtils.stripStart(url.replace("redirect:", ""), "/"));
        } else {
            // The forward uses the slash-prefixed name, so it resolves from the web-app root.
            RequestDispatcher rd = request.getRequestDispatcher(url);
            rd.forward(request, response);
        }
    }

    /**
     * A null model does nothing. Entries are copied as they are and replace any request attribute
     * of the same name.
     */
    private void setAttribute(Map map, HttpServletRequest request) {
        Map<String, Object> values = map;
        if (values == null) return;
        for (Entry<String, Object> entry : values.entrySet()) {
            request.setAttribute(entry.getKey(), entry.getValue());
        }
    }

}
