/*
 * Returns the view named by the request parameter file, with the request record as the model, once
 * that name passes a check that none of its path segments is "..".
 */
package com.evvino.aeolus.dyform.action;

import com.evvino.aeolus.annotation.HttpMethod;
import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.authorize.annotation.Level;
import com.evvino.aeolus.authorize.annotation.Permission;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.servlet.BaseAction;
import com.evvino.aeolus.servlet.ModelAndView;
import com.evvino.aeolus.servlet.ModelMap;

/**
 * CSS 与 JAVASCRIPT 文件加载 资源加载
 */

@Path(value = "/dyform/resource", desc = "资源")
@Permission(Level.SuperUserAccess)
public class ResourceAction extends BaseAction{

    @Path(value = "/static", desc = "静态资源调用 ")
    @HttpMethod("GET")
    @Permission(Level.SuperUserAccess)
    public ModelAndView resources(AeolusData data) {
        ModelMap model = new ModelMap();
        String file = (String) data.getParam("file");
        if (!isRelativeWithinBase(file)) {
            throw new IllegalArgumentException("Invalid resource path: " + file);
        }

        model.putAll(data.getRecord());
        return new ModelAndView(file, model);
    }

    /**
     * Splits on both forward and back slashes and fails on any trimmed segment equal to "..".
     * "css/../a.js" and "js\..\a.js" fail, "css/a..b.js" passes, and a null name passes.
     */
    private static boolean isRelativeWithinBase(String file) {
        if (file == null) {
            return true;
        }
        for (String part : file.split("[/\\\\]")) {
            if ("..".equals(part.trim())) {
                return false;
            }
        }
        return true;
    }
}
