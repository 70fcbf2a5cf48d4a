/*
 * Validates a Record of parameters against form rules and collects one pass/fail entry per field
 * rule in validatorResults. Rules come from ValidatorMapper, by namespace or by rule string, or
 * from an XML file parsed with Commons Digester using validator_rules.xml. Each entry point merges
 * the global.xml named rules with the rule set's own rules, then walks each field through
 * addField. There, a rule becomes a Beetl expression, a custom Beetl script or a duplicate-count
 * SQL query. Nothing but the constructor clears validatorResults, so calls on one instance add to
 * the same results, which isvalid, getResults and show then read.
 */
package com.evvino.aeolus.utils.validator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.evvino.aeolus.dao.ActiveRecordDAOImpl;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dyform.dao.SQLDaoImpl;
import com.evvino.aeolus.exception.ServiceException;
import com.evvino.aeolus.exception.ValidateException;
import com.evvino.aeolus.view.BeetlView;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.collections.FastHashMap;
import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/***********************************************************************
 * 自定义校验器
 * ：Validator<br/>.
 ***********************************************************************/
public class Validator implements Serializable
{
    /** 是否是调试模式 */
    public static final boolean ISDEBUG = "true".equals(com.evvino.aeolus.common.config.Global.getConfig("validator_deveMode"));
    
    
    private static Logger log = LoggerFactory.getLogger(Validator.class);
    
    /** 返回结果 */
    protected ValidatorResults validatorResults = new ValidatorResults();
    
    public Validator() {
        // Starts each new validator with an empty result collection; later validate calls only add
        // to it.
        validatorResults.clear();
    }
    
    /**
     * 采用字符串验证表达式
     * @Title: validateStringRule
     * @param namespace 命名空间
     * @param valiatorString 验证规则
     * @param parameters 验证参数
     * @return 验证结果
     * @throws ServiceException
     */
    public ValidatorResults validateStringRule(String namespace, String valiatorString, Record<String, Object> parameters) throws ServiceException 
    {
        // A null lookup means the rule string could not be turned into a form, so the rule text is
        // put into the ValidateException message.
        ValidatorMapperObject obj = ValidatorMapper.getInstance().getValiatorByString(namespace, valiatorString);
        if(obj == null ){
            throw new ValidateException("", "验证解析失败{XML:"+valiatorString+"}");
        }
        
        Form form = obj.getForm();
        FastHashMap globalrule = obj.getLocalrule();
        
        // getGlobal parses global.xml again on each call and returns a new map, so putAll lets the
        // rule set's own same-named rules replace the global ones for this call only.
        Map<String,Global> global = getGlobal();
        global.putAll(globalrule);
        
        validate(form, global, parameters);
        return validatorResults;
    }
    
    /**
     * 使用唯一命名空间
     * @Title: validateRule
     * @param namespace 命名空间
     * @param parameters 验证参数
     * @return 验证结果
     * @throws ServiceException
     */
    public ValidatorResults validateRule(String namespace, Record<String, Object> parameters) throws ServiceException 
    {
        // Same flow as validateStringRule, but the rule set is found by namespace alone.
        ValidatorMapperObject obj = ValidatorMapper.getInstance().getValiatorByName(namespace);
        if(obj == null ){
            throw new ValidateException("", "验证解析失败或找不到验证文件{namespace:"+namespace+"}");
        }
        
        Form form = obj.getForm();
        FastHashMap globalrule = obj.getLocalrule();
        
        Map<String,Global> global = getGlobal();
        global.putAll(globalrule);
        
        validate(form, global, parameters);
        return validatorResults;
    }
    
    
    /** 校验表单 */
    public void addValidate(Form form, Record<String, Object> parameters) throws ServiceException 
    {
        // Only the global.xml rules are available here, since a bare Form carries no rule-set
        // globals.
        Map<String,Global> global = getGlobal();
        validate(form, global, parameters);
    }
    
    /** 校验字段 */
    public void addField(Field field, Record<String, Object> param) throws ServiceException 
    {
        addField(field, param, getGlobal());
    }

    /** 校验字段，使用给定的全局规则 */
    private void addField(Field field, Record<String, Object> param, Map<String,Global> global) throws ServiceException 
    {
        // Works on a copy so that the null placeholder added for a missing field never changes the
        // caller's record.
        Record<String, Object> parameters = new RecordImpl();
        if(param!=null) parameters.putAll(param);
        
        String fieldName = field.getTitle();
        String fieldProperty = field.getProperty();
        List<Rules> rules = field.getRules();

        // Each rule of the field is evaluated on its own and adds its own result, so one field can
        // produce several entries.
        for(Rules rule:rules)
        {
            String dependName = rule.getName();
            String dependMessage = rule.getMessage();
            String deExpression = rule.getExpression();
            String expression = deExpression;
            String script = rule.getScript();
            
            //查找依赖的验证规则
            if(global.containsKey(dependName))
            {
                Global globalobj = global.get(dependName);
                //赋予默认值
                if(StringUtils.isEmpty(expression)) expression = globalobj.getValue();
                if(StringUtils.isEmpty(dependMessage)) dependMessage = globalobj.getMessage();
            }
            
            // A rule must end up with either an expression or a script, otherwise validation stops
            // with an exception.
            if(StringUtils.isEmpty(expression) && StringUtils.isEmpty(script))
            {
                throw new ValidateException("","解析表达式或自定义脚本为空");
            }
            
            
            // #name# becomes the field title, or the property name when the title is empty.
            if(StringUtils.isNotEmpty(fieldName))
            {
                dependMessage = StringUtils.replace(dependMessage, "#name#", fieldName);
            }else{
                dependMessage = StringUtils.replace(dependMessage, "#name#", fieldProperty);
            }
            
            String valueText = null;
            // A present value is turned into text, with null becoming "". An absent key is added
            // with a null value so that templates referring to the property still see the
            // variable.
            if(parameters!=null && parameters.containsKey(fieldProperty))
            {
                Object value = parameters.get(fieldProperty);
                value = value==null ? "":value.toString();
                valueText = value.toString();
            }else{ 
                parameters.put(fieldProperty, null);
            }
            
            //解析模板，字段值在解析后再填入，避免被当作模板执行
            dependMessage = parseText(dependMessage,parameters);
            if(valueText != null && dependMessage != null)
            {
                // quoteReplacement makes $ and \ in the value literal, so a value "a$1" appears as
                // "a$1" in the message.
                dependMessage = dependMessage.replaceAll("#value#", Matcher.quoteReplacement(valueText));
            }
            // In expressions #value# becomes the property name, so "#value# > 18" on property age
            // evaluates as "age > 18" against the parameters.
            if(expression != null) expression=expression.replaceAll("#value#", fieldProperty);
            
            //计算表达式
            Boolean ispass = false;
            // A script takes precedence, then the two duplicate-query rule names, then the plain
            // expression.
            if(StringUtils.isNotEmpty(script)){
                ispass = parseScript(script,parameters);
            }else if("QueryRepeat".equals(dependName)){
                // The expression is a count query. Any count above zero means the value already
                // exists and the rule fails.
                Number exist = ActiveRecordDAOImpl.getInstance().statement().getOne(expression, parameters);
                if(exist.intValue() > 0 ){
                    ispass = false;
                }else{
                    ispass = true;
                }
            } else if("SQLQueryRepeat".equals(dependName)){
                // Only the first value of the returned record is read, as a Number. A null record
                // counts as zero and passes.
                Record<String, Object> existRecord = new SQLDaoImpl().get(expression, parameters);
                Integer exist = 0;
                if(existRecord != null ){
                    exist = ((Number)existRecord.values().toArray()[0]).intValue();
                }
                if(exist > 0 ){
                    ispass = false;
                }else{
                    ispass = true;
                }
            }                else {
                ispass = parseExpression(expression,parameters);
            }
   
            // Results are keyed as property.ruleName, for example email.required.
            String key = new StringBuilder(String.valueOf(fieldProperty)).append(".").append(dependName).toString();
            
            // A passing rule stores the fixed text 验证通过 instead of its message.
            if(ispass){//通过
                validatorResults.add(key, field, ispass, "验证通过");
            }else{//不通过
                validatorResults.add(key, field, ispass, dependMessage);
            }
        }
    }
    
    /**
     * Validates every form in the file, visited in the key order of the form map.
     */
    public ValidatorResults validate(String validateFile, Record<String, Object> parameters) throws ServiceException 
    {
        FormSet formSet = this.getFormSet(validateFile);
        if(formSet == null ){
            throw new ValidateException("", "验证解析失败或找不到验证文件");
        }
        
        Map<String,Global> global = getGlobal();
        // The file's own globals override the global.xml rules of the same name.
        Map<String,Global> customGlobal = formSet.getGlobals();
        global.putAll(customGlobal);
        

        Map<String,Form> forms = formSet.getForms();
        Iterator iterator = forms.keySet().iterator();
        while(iterator.hasNext()){
            String formname = (String)iterator.next();
            validate(forms.get(formname),global,parameters);
        }
        return validatorResults;
    }
    
    /**
     * Validates only the named form; an unknown form name throws instead of passing silently.
     */
    public ValidatorResults validate(String validateFile, Record<String, Object> parameters, String formname) throws ServiceException 
    {
        FormSet formSet = this.getFormSet(validateFile);
        if(formSet == null ){
            throw new ValidateException("", "验证解析失败或找不到验证文件{file:"+validateFile+"}");
        }
        
        Map<String,Global> global = getGlobal();
        Map<String,Global> customGlobal = formSet.getGlobals();
        global.putAll(customGlobal);
        
        Map<String,Form> forms = formSet.getForms();
        Form form = forms.get(formname);
        if(form == null ){
            throw new ValidateException("", "找不到验证表单{form:"+formname+"}");
        }
        validate(form,global,parameters);
        
        return validatorResults;
    }
    
    private void validate(Form form, Map<String,Global> global,Record<String, Object> parameters) throws ServiceException 
    {
        // Fields are checked in list order, each with the same merged global rules.
        List<Field> fields = form.getFields();
        for(Field field:fields)
        {
            addField(field, parameters, global);
        }
    }
    
    /** 解析模版 */
    private String parseText(String text,Record<String, Object> model)
    {
        // On a rendering error the original text is returned, so the message is still shown, just
        // unrendered.
        try {
            log.debug(text);
            return new BeetlView().convert(text, model);
        } catch (Exception e) {
            log.error("解析模版出错",e);
            return text;
        } 
    }

    /** 解析表达式 */
    private boolean parseExpression(String expression,Record<String, Object> model)
    {
        // An empty expression counts as a failure rather than an error.
        if(StringUtils.isEmpty(expression)) return false;

        // Wraps the condition in a Beetl script that prints true or false. For "age > 18" it
        // becomes if (age > 18){ ispass= true; } followed by print(ispass).
        expression = new StringBuilder("<% DIRECTIVE SAFE_OUTPUT_OPEN; var ispass = false;\n ")
                       .append("if (").append(expression).append("){ ispass= true; } \n ")
                       .append("print(ispass); DIRECTIVE SAFE_OUTPUT_CLOSE;%>")
                       .toString();
        
        String content = "";
        
        try {
            log.debug(expression);
            content = new BeetlView().convert(expression, model);
        } catch (Exception e) {
            log.error("解析模版出错",e);
        } 
        
        // Only output exactly equal to true passes. A rendering error leaves content empty, so the
        // rule fails.
        if(StringUtils.isNotBlank(content) && "true".equals(content)){
            return true;
        }
        return false;
    }
    
    /** 解析脚本 */
    private boolean parseScript(String script,Record<String, Object> model)
    {
        // An empty script counts as a failure.
        if(StringUtils.isEmpty(script)) return false;
        
        // Unlike parseExpression, no ispass variable is declared here, so the script itself must
        // assign ispass before the appended print(ispass).
        script = new StringBuilder("<% DIRECTIVE SAFE_OUTPUT_OPEN; ")
                  .append(script)
                  .append(" \n print(ispass); DIRECTIVE SAFE_OUTPUT_CLOSE;%>")
                  .toString();
        
        String content = "";
        
        try {
            log.debug(script);
            content = new BeetlView().convert(script, model);
        } catch (Exception e) {
            log.error("解析模版出错",e);
        } 
        
        // As with expressions, only rendered output exactly equal to true counts as a pass.
        if(StringUtils.isNotBlank(content) && "true".equals(content)){
            return true;
        }
        return false;
    }
    
    /**
     * True only for the seven listed JDBC numeric codes, so DECIMAL and REAL give false.
     */
    public static boolean isNumberType(int sqltype)
    {
        switch(sqltype)
        {
        case java.sql.Types.BIGINT:
        case java.sql.Types.FLOAT:
        case java.sql.Types.DOUBLE:
        case java.sql.Types.INTEGER:
        case java.sql.Types.SMALLINT:
        case java.sql.Types.TINYINT:
        case java.sql.Types.NUMERIC:
            return true;
        default:
            return false;
        }
    }
    
    /**
     * True for the JDBC DATE, TIME and TIMESTAMP codes.
     */
    public static boolean isDateType(int sqltype)
    {
        switch(sqltype)
        {
        case java.sql.Types.DATE:
        case java.sql.Types.TIME:
        case java.sql.Types.TIMESTAMP:
            return true;
        default:
            return false;
        }
    }
    
    /**
     * True for the six listed JDBC character codes, and false for CLOB and other types.
     */
    public static boolean isStringType(int sqltype)
    {
        switch(sqltype)
        {
        case java.sql.Types.CHAR:
        case java.sql.Types.LONGNVARCHAR:
        case java.sql.Types.LONGVARCHAR:
        case java.sql.Types.NCHAR:
        case java.sql.Types.NVARCHAR:
            case java.sql.Types.VARCHAR:
                return true;
            default:
                return false;
        }
    }
    
    /**
     * Reports whatever the result collection's isEmpty returns for the accumulated results.
     */
    public boolean isvalid()
    {
        return validatorResults.isEmpty();
    }

    public ValidatorResults getResults()
    {
        return validatorResults;
    }

    /**
     * Lists each message followed by <br>, with no prefix and no surrounding text.
     */
    public String show()
    {
        return show("", "<br>");
    }

    public String show(String prefix, String suffix)
    {
        return show("", "", prefix, suffix);
    }

    /**
     * Wraps the listed messages in top and bottom. Each message gets prefix before it and suffix
     * after it.
     */
    public String show(String top, String bottom, String prefix, String suffix)
    {
        StringBuffer messages = new StringBuffer();
        messages.append(top);
        List<ValidatorResult> set =  validatorResults.getResults();
        for (ValidatorResult result : set) {
            // Normally only failed rules are listed; with validator_deveMode set to true, passing
            // rules are listed as well.
            if(!result.isPass() || ISDEBUG){
                messages.append(prefix);
                messages.append(result.getValue());
                messages.append(suffix);
            }
            // Every result, listed or not, is logged as JSON at debug level.
            log.debug(JSON.toJSONString(result, new SerializeConfig(), new SerializerFeature[0]));
        }
        messages.append(bottom);
        return messages.toString();
    }
    
    /**
     * Each getFormSet overload builds a new Digester from validator_rules.xml beside this class.
     * On an IOException or SAXException it logs and returns null, which the public callers turn
     * into a ValidateException.
     */
    private FormSet getFormSet(URL validateFileUrl){
        Digester digester;
        try {
            URL rulesUrl = getClass().getResource("validator_rules.xml");
            digester = DigesterLoader.createDigester(rulesUrl);
            return (FormSet) digester.parse(validateFileUrl);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } catch (SAXException e) {
            log.error(e.getMessage(), e);
        } 
        
        return null;
    }

    private FormSet getFormSet(String validateFile){
        Digester digester;
        try {
            URL rulesUrl = getClass().getResource("validator_rules.xml");
            digester = DigesterLoader.createDigester(rulesUrl);
            // The argument is treated as a file system path and turned into a file: URL.
            URL url    = new URL("file:" + validateFile);
            return (FormSet) digester.parse(url);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } catch (SAXException e) {
            log.error(e.getMessage(), e);
        } 
        
        return null;
    }

    private FormSet getFormSet(StringReader string){
        Digester digester;
        try {
            URL rulesUrl = getClass().getResource("validator_rules.xml");
            digester = DigesterLoader.createDigester(rulesUrl);
            return (FormSet) digester.parse(string);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } catch (SAXException e) {
            log.error(e.getMessage(), e);
        } 
        
        return null;
    }

    /**
     * On an IOException or SAXException the method logs and returns an empty map, so rules that
     * need no global defaults can still run.
     */
    private Map<String,Global> getGlobal(){
        Digester digester;
        URL rulesUrl = getClass().getResource("validator_rules.xml");
        digester = DigesterLoader.createDigester(rulesUrl);
        URL dataUrl    = getClass().getResource("global.xml");
        try {
            FormSet global = (FormSet) digester.parse(dataUrl);
            return global.getGlobals();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } catch (SAXException e) {
            log.error(e.getMessage(), e);
        } 
        return new HashMap<String,Global>();
    }

    /**
     * Same as getGlobal(), except the globals come from the given reader instead of global.xml.
     */
    private Map<String,Global> getGlobal(StringReader string){
        Digester digester;
        URL rulesUrl = getClass().getResource("validator_rules.xml");
        digester = DigesterLoader.createDigester(rulesUrl);
        try {
            FormSet global = (FormSet) digester.parse(string);
            return global.getGlobals();
        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } catch (SAXException e) {
            log.error(e.getMessage(), e);
        } 
        return new HashMap<String,Global>();
    }
}
