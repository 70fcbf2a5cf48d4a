/*
 * Configures the shared DyFormAction handling for /dytest by supplying a fixed table, a page title
 * and the model name dytest.
 */
package com.evvino.aeolus.dyform.action;

import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.authorize.annotation.Level;
import com.evvino.aeolus.authorize.annotation.Permission;

/**
 * 动态表单测试
 */
@Path(value = "/dytest", desc = "动态表单Action模版")
@Permission(Level.SuperUserAccess)
public class DytestAction extends DyFormAction {

    @Override
    public String getTable() {
        return "T_DYFORM_TEST";
    }

    @Override
    public String getModelTitle() {
        return "动态表单测试";
    }

    @Override
    public String getModelCatalog() {
        return "";
    }

    /**
     * Returns the fixed name dytest whatever the class name is.
     */
    @Override
    protected String getModel() {
        String simpleName = this.getClass().getSimpleName();
        String model = simpleName.replace("Action","").replace("Facade","");


        return "dytest";
    }
}
