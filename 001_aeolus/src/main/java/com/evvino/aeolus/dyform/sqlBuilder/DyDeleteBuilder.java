/*
 * Builds and runs one DELETE for a form. Callers register filter fields with setWhere. execute
 * then rejects an empty restriction set and rebuilds the DeleteBuilder with a where fragment for
 * each form field whose id has a restriction. It logs the MyBatis SQL, requires at least one
 * parameter key to be a form field, and passes the SQL and parameters to SQLDao.delete. Failures
 * are logged and yield 0 rather than an exception.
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

public class DyDeleteBuilder extends AbstractDySqlBuilder {
	
	private DyForm dyform=null; 
	private Record<String, Object> param=new RecordImpl<String, Object>();
	
	protected String sql="";
	protected DeleteBuilder builder=null;
	
	protected DySqlQueryRestrictions rests=new DySqlQueryRestrictions();

	public DyDeleteBuilder(DyForm dyform,Record<String, Object> param){
		this.dyform=dyform;
		this.param=param;
		this.builder=new DeleteBuilder(dyform.getTable()); 
	} 
	
	public int execute() throws DAOException{ 
		if(rests.isEmpty()){
			try {
				// The exception is thrown and caught on the spot, so only the error flag and the
				// log record it, and the caller sees 0.
				throw new DyFormSqlBuilderException("条件不能为空!");
			} catch (Exception e) {
				haserror=true;
				logger.error("条件不能为空!");
			}
			return 0;
		}
		// Rebuilding here replaces any DeleteBuilder given through setBuilder or made in the
		// constructor.
		deleteBuilder();
		
		sql=builder.toMyBatisString(); 
		
		log(dyform,sql,param);
		
		//参数校验：至少一个参数是表单字段
		boolean pass=validation(dyform, param);
		if(!pass){
			try {
				throw new DyFormSqlBuilderException("数据格式不合规!"+param);
			} catch (Exception e) {
				haserror=true;
				logger.error("数据格式不合规!"+param);
			}
			return 0;
		}
			
		// haserror persists on the instance, so a builder that failed once returns 0 on every
		// later call.
		if(!haserror){
			return getSqlDao().delete(sql, param);
		}
		
		return 0;
	}
	
	public void setWhere(String fieldid,String querytype) { 
		rests.addRestrictions(fieldid, querytype);
	}
	
	public void setWhere(String fieldid,DySqlRestriction rest) { 
		rests.addRestrictions(fieldid, rest);
	}

	private DeleteBuilder deleteBuilder(){
		String tablename = dyform.getTable();
		builder = new DeleteBuilder(tablename);
		List<DyFormField> fields=dyform.getFields();
		for(DyFormField dyFormField:fields){
			String fieldid=dyFormField.getId();
			if(rests.containsKey(fieldid)){
				// Fields are visited in the form's list order, and only restricted fields add a
				// clause; no table alias is used.
				builder.set(where(false,dyFormField,rests.get(fieldid)));//无别名
			}
		}
		return builder; 
	}
	
	public String getSql() {
		return sql;
	}
	
	public DeleteBuilder getBuilder(){
		return builder;
	}
	
	public void setBuilder(DeleteBuilder b){
		this.builder = b;
	}
	
	
	public static void main(String[] args) throws IOException, SAXException, DAOException {
		URL rulesUrl = DyForm.class.getResource("dyform_rules.xml");
		Digester digester = DigesterLoader.createDigester(rulesUrl);
		URL dataUrl = DyForm.class.getResource("test/test_dyform.xml");
		DyForm dyform= (DyForm) digester.parse(dataUrl);
		
		Record<String, Object> param=new RecordImpl<String, Object>();
		param.put("F24C16FBE993544BDA5A188904CB910F9 ", "11");
		DyDeleteBuilder bui = new DyDeleteBuilder(dyform,param);
		bui.execute();
	}
}
