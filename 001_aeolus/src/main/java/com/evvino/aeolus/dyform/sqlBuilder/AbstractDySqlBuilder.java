/*
 * Base for the dynamic-form SQL builders, turning one form field and its DySqlRestriction into a
 * MyBatis XML fragment: a where clause, an update assignment, or an insert column and value pair.
 * Each fragment is wrapped in an <if> whose test comes from getIf, built from the restriction's
 * null and empty flags and the field's datatype. Subclasses assemble the fragments, check
 * parameters with validation, log through log and run statements through the lazily created
 * SQLDao. The haserror flag records a failure on the builder instance.
 */
package com.evvino.aeolus.dyform.sqlBuilder;

import com.evvino.aeolus.dyform.DyForm;
import com.evvino.aeolus.dyform.DyFormField;
import com.evvino.aeolus.dyform.DyFormUtils;
import com.evvino.aeolus.dyform.dao.SQLDao;
import com.evvino.aeolus.dyform.dao.SQLDaoImpl;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractDySqlBuilder {
	protected Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Once set, this flag stays set for the life of the builder; nothing here resets it.
	 */
	protected boolean haserror=false;
	public final static String TABLE_NAME_PREFIX="T";
	
	private SQLDao sqldao=null;
	
	protected SQLDao getSqlDao(){
		if(sqldao==null){
			sqldao=new SQLDaoImpl();
		}
		return sqldao;
	}
	
	//调试 打印
	protected void log(DyForm dyform,String sql,Map param){
		logger.debug("\n\nSQL表单:"+dyform.getName()+"("+dyform.getTable()+"):"+dyform.getId()+":\n"
					+new SQLFormatter().format(sql)+"\n"
					+"参数:"+param+"\n");
	}
	
	//获取表名
	protected String getTableName(String table){
		// Strips a schema or database qualifier, so "db.T_USER" gives "T_USER". With more than one
		// dot, only the second segment is kept.
		if(table.contains(".")){
			String[] tables = table.split("\\.");
			return tables[1].trim();
		}else{
			return table.trim();
		}
	}
	
	protected String where(boolean hasalias,DyFormField dyFormField,DySqlRestriction rest){
		if(DyFormUtils.getInstance().isVirtualField(dyFormField)){
			return "";
		}
		
		String fieldname=dyFormField.getName();
		String fieldid=dyFormField.getId();
		String alias = "";
		if(hasalias){
			// The qualifier is the bare table name, so a field NAME of table "db.T_USER" is
			// written as T_USER.NAME.
			alias = getTableName(dyFormField.getTable())+".";
		}
		
		String tpl=getIf(dyFormField,rest);		
		String andOr = rest.getAndOr();
		
		//构建SQL where条件
		String querytype=rest.getQuerytype();
		// For fuzzy search with field id NAME and andOr "and", the body becomes <bind
		// name="NAME_LIKE" value="'%' + NAME + '%'"/> and NAME like #{NAME_LIKE}. The bind sits
		// inside the <if>, so the pattern is only built when the test passes. The prefix and
		// suffix variants differ only in which side gets the wildcard.
		if(DyCondition.fuzzyQuery.equalsIgnoreCase(querytype)){
			return String.format(tpl,new StringBuilder().append(likeBind(fieldid,"'%' + ",	" + '%'")).append(" ").append(andOr).append(" ").append(alias).append(fieldname).append(" like #{").append(fieldid).append("_LIKE} ").toString());
		}else if(DyCondition.prefixQuery.equalsIgnoreCase(querytype)){
			return String.format(tpl,new StringBuilder().append(likeBind(fieldid,"''+ "," + '%'")).append(" ").append(andOr).append(" ").append(alias).append(fieldname).append(" like #{").append(fieldid).append("_LIKE} ").toString());
		}else if(DyCondition.suffixQuery.equalsIgnoreCase(querytype)){
			return String.format(tpl,new StringBuilder().append(likeBind(fieldid,"'%' + ","")).append(" ").append(andOr).append(" ").append(alias).append(fieldname).append(" like #{").append(fieldid).append("_LIKE} ").toString());
		}else if(DyCondition.equal.equalsIgnoreCase(querytype)){
			return String.format(tpl,new StringBuilder().append(" ").append(andOr).append(" ").append(alias).append(fieldname).append(" = #{").append(fieldid).append("} ").toString());
		}else if(DyCondition.noequal.equalsIgnoreCase(querytype)){
			return String.format(tpl,new StringBuilder().append(" ").append(andOr).append(" ").append(alias).append(fieldname).append(" != #{").append(fieldid).append("} ").toString());
		}else if(DyCondition.queryYear.equalsIgnoreCase(querytype)){
			// Range types emit two independent <if> blocks, testing ID_START and ID_END, so a
			// caller may give only one bound. The &gt; and &lt; are escaped because the text goes
			// into XML.
			String conf = String.format(getIf(dyFormField,rest, "_START"),new StringBuilder().append(" ").append(andOr).append(" ").append(alias).append(fieldname).append(" &gt;= #{").append(fieldid).append("_START} ").toString());
			conf += String.format(getIf(dyFormField,rest, "_END"),new StringBuilder().append(" ").append(andOr).append(" ").append(alias).append(fieldname).append(" &lt;= #{").append(fieldid).append("_END} ").toString());
			return conf;
		}else if(DyCondition.queryYearMonth.equalsIgnoreCase(querytype)){
			String conf = String.format(getIf(dyFormField,rest, "_START"),new StringBuilder().append(" ").append(andOr).append(" ").append(alias).append(fieldname).append(" &gt;= #{").append(fieldid).append("_START} ").toString());
			conf += String.format(getIf(dyFormField,rest, "_END"),new StringBuilder().append(" ").append(andOr).append(" ").append(alias).append(fieldname).append(" &lt;= #{").append(fieldid).append("_END} ").toString());
			return conf;
		}else if(DyCondition.date.equalsIgnoreCase(querytype)){
			String conf = String.format(getIf(dyFormField,rest, "_START"),new StringBuilder().append(" ").append(andOr).append(" ").append(alias).append(fieldname).append(" &gt;= #{").append(fieldid).append("_START} ").toString());
			conf += String.format(getIf(dyFormField,rest, "_END"),new StringBuilder().append(" ").append(andOr).append(" ").append(alias).append(fieldname).append(" &lt;= #{").append(fieldid).append("_END} ").toString());
			return conf;
		}else {
			// Any other query type falls back to plain equality.
			return String.format(tpl,new StringBuilder().append(" ").append(andOr).append(" ").append(alias).append(fieldname).append(" = #{").append(fieldid).append("} ").toString());
		} 
	}
	
	private String likeBind(String fieldid,String before,String after){
		return new StringBuilder().append("<bind name=\"").append(fieldid).append("_LIKE\" value=\"").append(before).append(fieldid).append(after).append("\"/>").toString();
	}
	
	protected String updateset(DyFormField dyFormField,DySqlRestriction rest){
		if(DyFormUtils.getInstance().isVirtualField(dyFormField)){
			return "";
		}
		
		String fieldname=dyFormField.getName();
		String fieldid=dyFormField.getId();
		
		// The caller's restriction is ignored here; a new default one decides the test.
		String tpl=getIf(dyFormField,new DySqlRestriction());//更新时使用默认条件
		// Each assignment ends with a comma separator, for example " NAME = #{NAME} ,".
		return String.format(tpl,new StringBuilder().append(" ").append(fieldname).append(" = #{").append(fieldid).append("} ").append(",").toString());
	}
	
	protected String[] insertset(DyFormField dyFormField,DySqlRestriction rest){
		if(DyFormUtils.getInstance().isVirtualField(dyFormField)){
			return null;
		}
		
		String fieldname=dyFormField.getName();
		String fieldid=dyFormField.getId();
		
		String tpl=getIf(dyFormField,rest);
		// Column and value share one template, so both are included or both dropped, which keeps
		// the column list aligned with the value list. A virtual field yields null instead of a
		// pair.
		return new String[]{
				String.format(tpl,new StringBuilder().append(fieldname).append(",").toString()),
				String.format(tpl,new StringBuilder().append("#{").append(fieldid).append("},").toString())
				};
	}
	
	protected String getIf(DyFormField dyFormField,DySqlRestriction rest) { 
		return getIf(dyFormField,rest,"");
	}

	protected String getIf(DyFormField dyFormField,DySqlRestriction rest,String suffix) { 
		String tpl="\n<if test=\"#IF#\" >%s</if>";
		String _if="";
		// With neither flag set, the template is the empty string. String.format on an empty
		// format discards its argument, so the field contributes no fragment at all.
		if(!rest.isNonull()&&!rest.isNoempty()){
			return "";
		}
		
		if(rest.isNonull()){
			_if+=nonullif(dyFormField.getId()+suffix);
		}
			
		String datatype=dyFormField.getDatatype();
		boolean needNumberLenVaild=false;
		// A null or empty datatype also counts as numeric, because matches returns true for it.
		needNumberLenVaild=matches(datatype, "^(?i:bigint|mediumint|numeric|smallint|tinyint|int|integer|float|decimal|double|number)$");
		if(datatype!=null&&(datatype.contains("numeric")||datatype.contains("decimal")||datatype.contains("datetime")||datatype.contains("date")||datatype.contains("timestamp"))){
			needNumberLenVaild=true;
		}
		
		// Example: id AGE, datatype int, nonull only and suffix "" give the test " AGE != null and
		// AGE != '' ". So numbers and dates also skip blank strings even when noempty is off.
		if(rest.isNoempty()||needNumberLenVaild){   
			if(!_if.isEmpty()){
				_if+="and";
			}
			_if+=noemptyif(dyFormField.getId()+suffix);
		}  
		
		tpl=tpl.replace("#IF#", _if);
		return tpl;
	}
	
	protected boolean validation(DyForm dyform, Map param) {
		boolean pass=false;
		Iterator iterator=param.keySet().iterator();
		while(iterator.hasNext()){
			String key=(String) iterator.next();
			// This passes when at least one parameter key is a form field; an empty map fails.
			if(dyform.containsField(key)){
    			pass=true;
    			break;
    		}  
		}
		return pass;
	}

	protected String nonullif(String fieldid){
		return new StringBuilder().append(" ").append(fieldid).append(" != null ").toString();
	}
	
	protected String noemptyif(String fieldid){
		return new StringBuilder().append(" ").append(fieldid).append(" != '' ").toString();
	}
	
	private boolean matches(String v,String regex) {
		if (v == null || "".equals(v)) { 
			return true;
		}

		Pattern pattern = Pattern.compile(regex);
		Matcher m = pattern.matcher(v);
		if (m.matches()) {
			return true;
		}
		return false;
	}
}
