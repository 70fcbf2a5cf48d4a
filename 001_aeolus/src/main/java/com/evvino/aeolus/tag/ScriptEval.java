/*
 * Beetl function that expands each ${expr} in its text argument by running expr as a Beetl print
 * statement against the caller's global variables, then writes the text to the caller's output.
 */
package com.evvino.aeolus.tag;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.beetl.core.Context;
import org.beetl.core.Function;
import org.beetl.core.Template;
import org.beetl.core.resource.StringTemplateResourceLoader;

public class ScriptEval implements Function {
    @Override
    public String call(Object[] paras, Context ctx) {
        if(paras == null || paras.length != 1){
            return "";
        }
        try {
            String scripts = (String) paras[0];
            if(scripts == null){
                return "";
            }
            if(scripts.contains("${")){
                // substringsBetween returns null when no closed pair exists, hence the empty-array
                // fallback. "Hi ${name}" with name bound to Bob writes "Hi Bob", and replace swaps
                // every copy of the same placeholder.
                String[] vars =  StringUtils.substringsBetween(scripts,"${","}");
                for (String string : vars == null ? new String[0] : vars) {
                    String script =  "<% print("+string+"); %>";
                    Template template = ctx.gt.getTemplate(script, new StringTemplateResourceLoader());
                    template.fastBinding(ctx.globalVar);
                    scripts = scripts.replace("${"+string+"}",template.render());
                }
            }
            ctx.byteWriter.writeString(scripts);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
