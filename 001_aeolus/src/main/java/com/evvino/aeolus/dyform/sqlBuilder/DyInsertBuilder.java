/*
 * Builds and runs one INSERT for a dynamic form. The table comes from the DyForm, and each field
 * for which insertset returns a pair adds that column and value to an InsertBuilder. execute
 * builds only when the param record has entries. The SQL is then rendered with toMyBatisString,
 * logged, and passed together with param to the DAO's insert.
 */
package com.evvino.aeolus.dyform.sqlBuilder;

import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dyform.DyForm;
import com.evvino.aeolus.dyform.DyFormField;
import com.evvino.aeolus.exception.DAOException;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.xml.sax.SAXException;

/**
 * 根据DyForm定义，精简的插入构造器<br>
 * 通过判断传入的记录数据param中，是否存在与字段的匹配关系以支持sql语句的生成<br>
 * 如果参数param存在多于输入字段的情况，不影响。
 */
public class DyInsertBuilder extends AbstractDySqlBuilder {

	private DyForm dyform = null;
	private Record<String, Object> param = new RecordImpl<String, Object>();
	
	protected DySqlQueryRestrictions rests = new DySqlQueryRestrictions();
	
	protected String sql = "";
	
	protected InsertBuilder builder = null;
	
	public DyInsertBuilder(DyForm dyform, Record<String, Object> param) {
		super();
		this.dyform = dyform;
		this.param = param;
		// This builder holds only the table name; execute replaces it, so getBuilder before
		// execute returns no columns.
		this.builder = new InsertBuilder(dyform.getTable());
	}

	/**
	 * Returns whatever the DAO insert returns. An empty param is only logged as an error and gives
	 * null instead of an exception, so callers must check for null.
	 */
	public Integer execute() throws DAOException {
		if(param.size()>0){
			this.insertBuilder(dyform);
			sql = builder.toMyBatisString();
			log(dyform, sql,param);
			return getSqlDao().insert(sql, param);
		}else{
			try {
				throw new DyFormSqlBuilderException("条件不能为空!");
			} catch (Exception e) {
				logger.error("条件不能为空!");
			}
			return null;
		}
	}
	
	/**
	 * Starting a new InsertBuilder here keeps repeated execute calls from piling up set clauses.
	 */
	private InsertBuilder insertBuilder(DyForm dyform) {
		String tablename = dyform.getTable();
		builder = new InsertBuilder(tablename);
		List<DyFormField> children = dyform.getFields();
		for (DyFormField dyFormField : children) {
			String fieldid = dyFormField.getId();
			// Each field is handed a fresh default restriction (equal, nonull true, noempty
			// false).
			DySqlRestriction rest = new DySqlRestriction();
			String[] s = insertset(dyFormField, rest );
			// A null pair leaves the field out of the insert; otherwise element 0 and element 1
			// are passed to builder.set.
			if(s!=null){
				builder.set(s[0], s[1]);
			}
		}
		return builder;
	}

	public String getSql() {
		return sql;
	}

	public InsertBuilder getBuilder() {
		return builder;
	}

	public void setBuilder(InsertBuilder builder) {
		this.builder = builder;
	}

	/**
	 * Manual driver: loads the Digester rules stored beside DyForm, parses a test form and inserts
	 * one parameter.
	 */
	public static void main(String[] args) throws IOException, SAXException, DAOException {
		URL rulesUrl = DyForm.class.getResource("dyform_rules.xml");
		
		Digester digester = DigesterLoader.createDigester(rulesUrl);
		
		URL dataUrl = DyForm.class.getResource("test/test_dyform.xml");
		DyForm dyform = (DyForm)digester.parse(dataUrl);
		
		Record<String ,Object> param = new RecordImpl<String , Object>();
		param.put("F24C16FBE993544BDA5A188904CB910F9 ", "11");
		DyInsertBuilder bui = new DyInsertBuilder(dyform, param);

		bui.execute();
	}
	
}
