/*
 * Beetl function that treats its one argument as template source, renders it against the calling
 * template's global variables and writes the output into the caller's output.
 */
package com.evvino.aeolus.tag;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.beetl.core.Context;
import org.beetl.core.Function;
import org.beetl.core.Template;
import org.beetl.core.resource.StringTemplateResourceLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenderFunction implements Function {

    private static Logger logger = LoggerFactory.getLogger(RenderFunction.class);

    /**
     * Returns "" in every path, so output goes only through ctx.byteWriter. A non-String argument
     * throws ClassCastException, which is not caught; blank text writes nothing.
     */
    @Override
    public String call(Object[] paras, Context ctx) {
        if(paras == null || paras.length != 1){
            return "";
        }
        try {
            if(paras[0] == null){
                return "";
            }
            String scripts = (String) paras[0];
            if(StringUtils.isNotBlank(scripts)){
                Template template = ctx.gt.getTemplate(scripts, new StringTemplateResourceLoader());
                template.fastBinding(ctx.globalVar);
                scripts = template.render();
                ctx.byteWriter.writeString(scripts);
            }
        } catch (IOException e) {
            logger.error("渲染视图失败",e);
        }
        return "";
    }
}
