/*
 * Builds form XML by filling two classpath templates with property values read from a DyForm and
 * its fields. Each "${name}" placeholder in the form template is replaced for every simple
 * property of DyForm and its superclass. The field template is filled once per field and the
 * copies are joined into ${fields}, and generated <child> elements go into ${childform}. The
 * remaining placeholders are blanked, and the result is run through XmlFormatter. Property names
 * come from reflection over declared fields and values from BeanUtils getters, so each listed
 * field needs a readable property.
 */
package com.evvino.aeolus.dyform;

import com.evvino.aeolus.utils.XmlFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;

public class DyFormXMLBuilder {
	/* xml模板 */
	public final String template_dyform_field = "template_dyform_field.xml";
	/**
	 * Both names are relative, so getResourceAsStream on DyFormHelper looks them up inside that
	 * class's package.
	 */
	public final String template_dyform = "template_dyform.xml";

    private static DyFormXMLBuilder instance = new DyFormXMLBuilder();
	
	public static  DyFormXMLBuilder getInstance() {
		return instance;
	}	
	
	// 根据文件模板生成表单xml
	public String buildFormXml(DyForm dyform) {
		String templateDyformXml = getTemplateDyformXml(); 
		String templateFieldXml = getTemplateFieldXml();
		Map<String, String> table_fields = getTable_Fields(); 
        // The field template's XML declaration is removed so its copies can be embedded in the
        // form document.
        try {
			// field XML模板
        	templateFieldXml = templateFieldXml.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
        	
        	//table的实体字段属性遍历
            Iterator iterator = table_fields.keySet().iterator();
            while(iterator.hasNext()){
            	String table_field = (String)iterator.next();
                // A null value becomes an empty string so the placeholder is still removed. A
                // field with no getter makes BeanUtils throw NoSuchMethodException, which stops
                // the filling at that point.
                String obj = BeanUtils.getProperty(dyform,table_field);
                if(obj==null){
                	obj="";
                }
                templateDyformXml = templateDyformXml.replace("${"+table_field+"}", obj);
            }	
            
            Map<String, String> field_fields = getField_Fields();
            List<DyFormField> fieldlist = dyform.getFields();
            //拼接主表的字段
            StringBuffer templateFieldXmls = new StringBuffer();
            for (DyFormField field : fieldlist) {
            	// Each field starts from a fresh copy of the template, because String.replace
            	// returns a new string.
            	String templateFieldXmlClone = templateFieldXml;
            	//字段实体字段属性遍历
                Iterator iterator1 = field_fields.keySet().iterator();
                while(iterator1.hasNext()){
                	String field_field = (String)iterator1.next();
                    String obj = BeanUtils.getProperty(field,field_field);
                    if(obj==null){
                    	obj="";
                    }
                    templateFieldXmlClone = templateFieldXmlClone.replace("${"+field_field+"}", obj);
                } 
                templateFieldXmls.append(templateFieldXmlClone);
			}
            templateDyformXml = templateDyformXml.replace("${fields}", templateFieldXmls.toString());
            
            
            List<ChildForm> childForms = dyform.getChildForms();                       
            StringBuffer childFormStrs = new StringBuffer();
            ChildForm firstform =new ChildForm();
            // The first child form is the reference for the others. A later child missing a join
            // column gets the first child's "table.pkcolumn", for example "T_A.ID", and an empty
            // relationship becomes "one-to-one".
            for (int i=0;i<childForms.size();i++) {
                ChildForm childForm = childForms.get(i);
                if(i>0){
                	if(StringUtils.isEmpty(childForm.getJoincolumn())
                			&& StringUtils.isNotEmpty(firstform.getPkcolumn())){
                		//主表字段要和从表字段相匹配，否则就是笛卡尔
                		childForm.setJoincolumn(firstform.getTable()+"."+firstform.getPkcolumn());
                	}
                	if(StringUtils.isEmpty(childForm.getRelationship())){
                		childForm.setRelationship("one-to-one");
                	}
                	
                }else{
                    firstform = childForm;
                }
                // Text attributes go through escAttr; the two booleans are written directly as
                // true or false.
                childFormStrs.append("<child id=\""+escAttr(childForm.getId())
                				 +"\" table=\""+escAttr(childForm.getTable())
                				 +"\" fieldprefix=\""+escAttr(childForm.getFieldprefix())
                				 +"\" title=\""+escAttr(childForm.getTitle())
                				 +"\" type=\""+escAttr(childForm.getType())
                				 +"\" join=\""+childForm.isJoin()
                				 +"\" formshow=\""+childForm.isFormshow()
                				 +"\" pkcolumn=\""+escAttr(childForm.getPkcolumn())
                				 +"\" joincolumn=\""+escAttr(childForm.getJoincolumn())
                				 +"\" relationship=\""+escAttr(childForm.getRelationship())+"\" >");
                // Stored ER columns are written as they are. Otherwise each primary key field of
                // the child's table becomes a column with ope "uuid".
                if(childForm.getFields()!=null && childForm.getFields().size()>0){//新建的无子表就为空，有就会存
                	List<ChildFormER> ercolumns = childForm.getFields();
                	for (ChildFormER childFormER : ercolumns) {
                		childFormStrs.append("<column name=\""+escAttr(childFormER.getName())+"\" ope=\""+escAttr(childFormER.getOpe())+"\" />");
					}
                }else{
                	List<DyFormField> fieldlistByTable = dyform.getFields(childForm.getTable());
                	for (DyFormField field : fieldlistByTable) {
						if(field.isPk()){
							childFormStrs.append("<column name=\""+escAttr(field.getName())+"\" ope=\"uuid\" />");
						}
					}
                }
                
                childFormStrs.append("</child>");
            }
            templateDyformXml = templateDyformXml.replace("${childform}", childFormStrs.toString());
            
            // These placeholders have no source data here, so they are cleared to leave no
            // "${...}" text for them.
            templateDyformXml = templateDyformXml.replace("${dywhere}", "");
            templateDyformXml = templateDyformXml.replace("${template}", "");
            templateDyformXml = templateDyformXml.replace("${formsql}", "");
            
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
		// Also runs after a reflection error, so a partly filled template is still formatted and
		// returned.
		templateDyformXml = new XmlFormatter().format(templateDyformXml, 400);
		return templateDyformXml;
	}
	/**
	 * Escapes text for a double-quoted attribute. & is replaced first so the entities added after
	 * it are not escaped again. String.valueOf turns null into the text "null", so an unset title
	 * gives title="null".
	 */
	private static String escAttr(Object value){
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}
	private final String getTemplateDyformXml(){		
		return readXMLContent(DyFormHelper.class.getResourceAsStream(template_dyform));
	}
	private final String getTemplateFieldXml(){	
		return readXMLContent(DyFormHelper.class.getResourceAsStream(template_dyform_field));
	}
	/**
	 * Collects property names from DyForm and its direct superclass as name-to-same-name entries.
	 * Only fields declared exactly as List or Map are skipped, and serialVersionUID is dropped so
	 * it is never looked up as a property.
	 */
	private final Map<String, String> getTable_Fields(){
		Map<String, String> map = new HashMap<String, String>();
		Field[] field = DyForm.class.getSuperclass().getDeclaredFields();
		for (int i=0;i<field.length;i++){
			if(List.class.equals(field[i].getType()) || Map.class.equals(field[i].getType())){
				continue;
			}
			map.put(field[i].getName(), field[i].getName());
		}			
		Field[] field2 = DyForm.class.getDeclaredFields();
		for (int i=0;i<field2.length;i++){
			if(List.class.equals(field2[i].getType()) || Map.class.equals(field2[i].getType())){
				continue;
			}
			map.put(field2[i].getName(), field2[i].getName());
		}
		map.remove("serialVersionUID");
		return map;
	}
	
	/**
	 * Takes every declared field of DyFormField, with no collection filter, except
	 * serialVersionUID.
	 */
	private final Map<String, String> getField_Fields(){
		Map<String, String> map = new HashMap<String, String>();
		Field[] field = DyFormField.class.getDeclaredFields();
		for (int i=0;i<field.length;i++){
			map.put(field[i].getName(), field[i].getName());
		}
		map.remove("serialVersionUID");
		return map;
	}
	
	/**
     * 加载流文件内容
     * 
     * @param inputStream
     * @return
     */
    private String readXMLContent(InputStream inputStream) {
        // Lines are read as UTF-8 and appended without separators, so line breaks disappear from
        // the template. A read error is printed and the text read so far is returned.
        BufferedReader reader = null;
        StringBuffer sb = new StringBuffer();
        
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream,"UTF-8"));
            String tempString = null;
            int line = 1;
            // 一次读入一行，直到读入null为文件结束
            while ((tempString = reader.readLine()) != null) {
                sb.append(tempString);
                line++;
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
                if (reader != null) {
                        try {
                                reader.close();
                        } catch (IOException e1) { 
                        	e1.printStackTrace();
                        }
                }
        }
        return sb.toString();
    }
    
    private String readXMLContent(String fileName) {
        // Same reading, from a file path on disk instead of a stream.
        BufferedReader reader = null;
        StringBuffer sb = new StringBuffer();        
        try {
            File file = new File(fileName);
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8"));
            String tempString = null;
            int line = 1;
            // 一次读入一行，直到读入null为文件结束
            while ((tempString = reader.readLine()) != null) {
                sb.append(tempString);
                line++;
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
                if (reader != null) {
                        try {
                                reader.close();
                        } catch (IOException e1) { 
                        	e1.printStackTrace();
                        }
                }
        }
        return sb.toString();
    }
}
