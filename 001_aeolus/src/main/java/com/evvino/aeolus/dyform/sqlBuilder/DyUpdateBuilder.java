/*
 * Builds and runs one UPDATE on the form's table. Fields with a restriction registered through
 * setWhere become WHERE conditions, and every other field is passed to updateset and added as a
 * SET clause. execute will not build without any restriction. updateBuilder sets haserror when
 * none of the registered ids matches a form field, which stops the DAO call. The result is the
 * DAO's update count, or 0 when nothing ran.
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

public class DyUpdateBuilder extends AbstractDySqlBuilder {

	private DyForm dyform = null;
	private Record<String, Object> param = new RecordImpl<String, Object>();
	protected DySqlQueryRestrictions rests = new DySqlQueryRestrictions();
	protected String sql = "";
	/**
	 * Replaced by updateBuilder on each execute, so changes made through setBuilder are lost when
	 * execute runs.
	 */
	public UpdateBuilder builder = null;
	
	public DyUpdateBuilder(DyForm dyform, Record<String, Object> param) {
		super();
		this.dyform = dyform;
		this.param = param;
		this.builder = new UpdateBuilder(dyform.getTable());
	}
	
	/**
	 * A 0 result can mean a refused call, a haserror stop, or an update that matched no rows.
	 */
	public int execute() throws DAOException {
		if(!rests.isEmpty()){
			updateBuilder(this.dyform);
			sql = builder.toMyBatisString();
			log(dyform, sql, param);
			if(!haserror)
				return getSqlDao().update(sql, param);
		}else{
			try {
				throw new DyFormSqlBuilderException("条件不能为空!");
			} catch (Exception e) {
				logger.error("条件不能为空!");
			}
		}
		return 0;
	};

	public void setWhere(String fieldid, String querytype) {
		rests.addRestrictions(fieldid, querytype);
	}

	public void setWhere(String fieldid, DySqlRestriction rest) {
		rests.addRestrictions(fieldid, rest);
	}
	
	/**
	 * Starting a new UpdateBuilder keeps repeated execute calls from piling up SET and WHERE
	 * clauses.
	 */
	private UpdateBuilder updateBuilder(DyForm dyform) {
		String tablename = dyform.getTable();
		builder = new UpdateBuilder(tablename);
		List<DyFormField> children = dyform.getFields();
		boolean haswhere = false;
		for (DyFormField dyFormField : children) {
			String fieldid = dyFormField.getId();
			// Example: with a restriction for F1 and form fields F1 and F2, F1 goes into the WHERE
			// and F2 into the SET.
			if(rests.containsKey(fieldid)){
				builder.wheres(where(false, dyFormField, rests.get(fieldid)));
				haswhere = true;
			}else{
				builder.set(updateset(dyFormField, new DySqlRestriction()));
			}
		}
		// This catches restrictions whose keys are not field ids of this form. For example,
		// setWhere("X", ...) with no field X leaves haswhere false and blocks the update.
		if(!haswhere){
			try {
				throw new DyFormSqlBuilderException("请设置更新条件!");
			} catch (Exception e) {
				this.haserror = true;
				logger.error("请设置更新条件!",e);
			}
		}
		return builder;
	}


	public String getSql() {
		return sql;
	}

	public UpdateBuilder getBuilder() {
		return builder;
	}

	public void setBuilder(UpdateBuilder builder) {
		this.builder = builder;
	}

	/**
	 * Manual driver: no setWhere is called, so execute logs the missing-condition error and
	 * returns 0.
	 */
	public static void main(String[] args) throws IOException, SAXException, DAOException {
		URL rulesUrl = DyForm.class.getResource("dyform_rules.xml");
		
		Digester digester = DigesterLoader.createDigester(rulesUrl);
		
		URL dataUrl = DyForm.class.getResource("test/test_dyform.xml");
		DyForm dyform = (DyForm)digester.parse(dataUrl);
		
		Record<String ,Object> param = new RecordImpl<String , Object>();
		param.put("F24C16FBE993544BDA5A188904CB910F9 ", "11");
		DyUpdateBuilder bui = new DyUpdateBuilder(dyform, param);
		bui.execute();
	}
	
}
