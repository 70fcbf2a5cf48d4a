/*
 * Loads, saves and inspects dynamic form definitions, and the database columns behind them,
 * through one shared instance. Form XML is kept under the directory from
 * Global.getDyFormXmlPath(), with a classpath copy under /xml as a fallback. Ids ending in .html
 * map to the .xml file. The text is parsed into a DyForm, and fetchAllFields and fetchAllFieldsMap
 * then add the fields of each joined child form, loaded the same way by its id. getColumns and
 * getMetaData describe columns over the connection of the current MyBatis session; on Oracle,
 * column comments from the data dictionary replace the driver's remarks.
 */
package com.evvino.aeolus.dyform;

import com.evvino.aeolus.common.config.Global;
import com.evvino.aeolus.database.IntrospectedColumn;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.exception.ValidateException;
import com.evvino.aeolus.ext.dao.context.MybatisSqlSessionContext;
import com.evvino.aeolus.utils.DyFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.session.SqlSession;

public class DyFormUtils {
	public static final String DYFORM_TABLE_NAME = "T_DYFORM";
	
	/**
	 * Created eagerly and returned by getInstance; the class holds no other instance fields, so
	 * callers share this one object.
	 */
	private static DyFormUtils instance = new DyFormUtils();
	
	public static  DyFormUtils getInstance() {
		return instance;
	}	
	
	/**
	 * Saves form XML under the form directory. The id is appended to the directory with no
	 * separator added, and only the file name has .html changed to .xml, so id "/sub/a.html"
	 * writes a.xml into the directory plus "/sub/". An id with a ".." segment is rejected with
	 * IOException before anything is written.
	 */
	public void writeDyFormXml(String formid, String form_xml) throws IOException{
		if(!isWithinFormPath(formid)) {
			throw new IOException("Invalid form id: " + formid);
		}
		String path = Global.getDyFormXmlPath() + formid;
		String filename = FilenameUtils.getName(path);
		filename = filename.replace(".html", ".xml");
		FileresourceService.getInstance().createFile(FilenameUtils.getFullPath(path), filename, form_xml);
	}
	
	/**
	 * The .html to .xml swap happens before the path check, and a rejected id answers false rather
	 * than throwing.
	 */
	public boolean existsDyFormXml(String formid) {
		formid = formid.replace(".html", ".xml");
		if(!isWithinFormPath(formid)) {
			return false;
		}
		String path = Global.getDyFormXmlPath() + formid;
		File file = new File(path);
		if(file.exists()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Prefers the file on disk and otherwise reads the classpath resource "/xml" + id, so id
	 * "/a.html" falls back to resource "/xml/a.xml". An empty string comes back for a rejected id,
	 * for no copy in either place, or for a read error, which is printed and swallowed.
	 */
	public String getDyFormByFile(String formid){
		String content = "";
		InputStream io;
		try {
			formid = formid.replace(".html", ".xml");
			if(!isWithinFormPath(formid)) {
				return content;
			}
			String path = Global.getDyFormXmlPath() + formid;
			// existsDyFormXml repeats the .html swap, which changes nothing here because it was
			// already applied.
			if(existsDyFormXml(formid)) {
				content = FileresourceService.getInstance().readFile(path);
			} else {
				io = this.getClass().getResourceAsStream("/xml" +formid);
				if(io != null) {
					content = DyFileUtils.read(io);
				}
			}			
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return content;
	}
	
	
	
	/**
	 * Splits the id on both slash kinds and rejects it if any segment is exactly ".."; null is
	 * rejected too. "a/../b.xml" fails, while "a..b.xml" passes because its only segment is not
	 * exactly two dots.
	 */
	private boolean isWithinFormPath(String formid) {
		if(formid == null) {
			return false;
		}
		for(String part : formid.split("[/\\\\]")) {
			if("..".equals(part)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Gives null when no XML text was found, because getDyForm maps empty text to null.
	 */
	public DyForm getDyFormByFormid(String formid) throws ValidateException,DAOException{
		return getDyForm(getDyFormByFile(formid));
	}
	
	/**
	 * Reads one table's comment from Oracle's all_tab_comments, keyed by table name; a table
	 * without a comment gives an empty map. The name is compared exactly, so it must match the
	 * dictionary's spelling and case. Any failure, including while closing, becomes a DAOException
	 * carrying only the cause's message.
	 */
	protected Map<String,String> getOracleTableComments(Connection conn, String table_name) throws DAOException {
		Map<String,String> answer = new HashMap<String,String>();       
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		try {
			StringBuilder sqlBuilder = new StringBuilder("select table_name tname,comments from all_tab_comments where comments is not null ");
			sqlBuilder.append(" and table_name = ? ");
			preparedStatement = conn.prepareStatement(sqlBuilder.toString());
			preparedStatement.setString(1, table_name);
			rs =  preparedStatement.executeQuery();
			while(rs.next()) {
				answer.put(rs.getString("tname"),rs.getString("comments"));
			}
			return answer;
		} catch (Exception e) {
			throw new DAOException("",e.getMessage());
		} finally {
			try {
				if(rs!=null){rs.close();}
				if(preparedStatement!=null){preparedStatement.close();}
			} catch (Exception e) {
				throw new DAOException("",e.getMessage());
			}
		}
	}
	
	/**
	 * Outer key is the table name and the inner map goes from column name to comment. A table none
	 * of whose columns has a comment is absent, so get(table) on the result can return null.
	 */
	protected Map<String,Map<String,String>> getOracleColumnComments(Connection conn,String table_name) throws DAOException {
		Map<String,Map<String,String>> answer = new HashMap<String,Map<String,String>>();       
		PreparedStatement preparedStatement = null;
		ResultSet rs = null;
		try {
			StringBuilder sqlBuilder = new StringBuilder("select table_name tname,column_name cname,comments from ");
			sqlBuilder.append("all_col_comments ");
			sqlBuilder.append("where comments is not null ");
			sqlBuilder.append(" and table_name = ? ");
			preparedStatement = conn.prepareStatement(sqlBuilder.toString());
			preparedStatement.setString(1, table_name);
			rs =  preparedStatement.executeQuery();
			while(rs.next()) {
				String tname = rs.getString("tname");
				if(answer.containsKey(tname) == false){
					answer.put(tname,new HashMap<String, String>());
				}
				answer.get(tname).put(rs.getString("cname"),rs.getString("comments"));
			}
			return answer;
		} catch (Exception e) {
			throw new DAOException("",e.getMessage());
		} finally {
			try {
				if(rs!=null){rs.close();}
				if(preparedStatement!=null){preparedStatement.close();}
			} catch (Exception e) {
				throw new DAOException("",e.getMessage());
			}
		}
	}
	
	/**
	 * Runs the query and describes its result columns from ResultSetMetaData, without reading any
	 * rows. Each column takes its label as remarks and the table name the driver reports.
	 */
	public List<IntrospectedColumn> getMetaData(String sql) throws DAOException {
		List<IntrospectedColumn> introspectedColumns = new ArrayList<IntrospectedColumn>();
		
        SqlSession sqlsession = MybatisSqlSessionContext.getSqlSession();
        // The connection is taken from the MyBatis session; only the statement and result set are
        // closed here.
        Connection connection = sqlsession.getConnection();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
        	pstmt = connection.prepareStatement(sql);
        	rs = pstmt.executeQuery();
			ResultSetMetaData rsmd = rs.getMetaData();
			int colCount = rsmd.getColumnCount();  
			for(int i = 1; i <= colCount; i++){				
				IntrospectedColumn column = new IntrospectedColumn();
				column.setJdbcType(rsmd.getColumnType(i));
				column.setType(rsmd.getColumnTypeName(i));
				column.setLength(rsmd.getPrecision(i));
				column.setName(rsmd.getColumnName(i));
				// isNullable can also report unknown, and only a definite columnNullable counts as
				// nullable.
				column.setNullable(rsmd.isNullable(i) == ResultSetMetaData.columnNullable);
				column.setScale(rsmd.getScale(i));	
				column.setRemarks(rsmd.getColumnLabel(i));
				column.setTable(rsmd.getTableName(i));
				if(column.getFullyQualifiedJavaType()!=null) {
					column.setFullyQualifiedName(column.getFullyQualifiedJavaType().getFullyQualifiedName());			
				}
				// Date, time, datetime and number types keep their bare type name. Other types get
				// the length, plus the scale when it is positive, so VARCHAR with precision 50
				// becomes "varchar(50)".
				String jdbcTypeName = column.getType();
				//不为date和time和number
				if (!column.isJDBCDateColumn() 
						&& !column.isJDBCTimeColumn() 
						&& !column.isJDBCNumberColumn() 
						&& !column.isJDBCDatetimeColumn()) {
					jdbcTypeName += "(" + column.getLength();
					if(column.getScale()>0){
						jdbcTypeName +="," + column.getScale(); 
					}
					jdbcTypeName += ")";
				}
				column.setDatatype(jdbcTypeName.toLowerCase());
				
				introspectedColumns.add(column);
			}		
        } catch (Exception e) {
			throw new DAOException("",e.getMessage());
		} finally {
			try {
				if(rs!=null){rs.close();}
				if(pstmt!=null){pstmt.close();}
			} catch (Exception e) {
				throw new DAOException("",e.getMessage());
			}
		}
        return introspectedColumns;
	}
	
	/**
	 * 获取当前表的字段，首先获取主键，供下面在DatabaseMetaData.getColumns后，用来判断是否是主键，采用mybatis缓存池
	 * @param tablename
	 * @return
	 * @throws DAOException
	 */
	public List<IntrospectedColumn> getColumns(String tablename) throws DAOException {
		// Returns columns in the order DatabaseMetaData.getColumns reports them. An empty or null
		// name gives an empty list without touching the database.
		List<IntrospectedColumn> introspectedColumns = new ArrayList<IntrospectedColumn>();
		
		if(StringUtils.isEmpty(tablename)){
			return new ArrayList<IntrospectedColumn>(0);
		}
		
		SqlSession sqlsession = MybatisSqlSessionContext.getSqlSession();		
        Connection connection = sqlsession.getConnection();
        ResultSet resultSet = null;
        try {
			DatabaseMetaData dbMetaData = connection.getMetaData();
			String catalog = null;
			// Starts from the connection's current schema; a dotted table name can override it
			// below.
			String schemaPattern = dbMetaData.getConnection().getSchema();
			
			String databaseProductName = dbMetaData.getDatabaseProductName();
			// For "owner.table", MySQL takes the prefix as the catalog and Oracle takes it as the
			// schema. Other products get the dotted name unchanged. Only the first two parts are
			// used, so "a.b.c" looks up table "b".
			if(tablename.contains(".")){
				String[] tables = tablename.split("\\.");
				if("mysql".equalsIgnoreCase(databaseProductName.toLowerCase())){
					catalog = tables[0];
					schemaPattern = null;
					tablename = tables[1];
				}else if("oracle".equalsIgnoreCase(databaseProductName.toLowerCase())){
					catalog = null;
					schemaPattern = tables[0];
					tablename = tables[1];
				}				
			}			
			resultSet = dbMetaData.getColumns(catalog, schemaPattern, tablename, null);
			//结果集中已排好序			
			Map<String,Boolean> pkmap = new HashMap<String, Boolean> ();
			// Primary key column names are collected first so each column below is flagged with
			// one map lookup.
			ResultSet pk = dbMetaData.getPrimaryKeys(catalog, schemaPattern, tablename);
			while(pk.next()) {
				pkmap.put(pk.getString("COLUMN_NAME"), true);
			}
			pk.close();
			Map<String,String> colCommentMap = new HashMap<String,String>();
			if("oracle".equalsIgnoreCase(databaseProductName.toLowerCase())){
				// Can be null when no column of the table has a comment; the check below allows
				// for that.
				colCommentMap = getOracleColumnComments(dbMetaData.getConnection(),tablename).get(tablename);				
			}
			
			while (resultSet.next()) {				
				
				IntrospectedColumn column = new IntrospectedColumn();
				column.setTable(tablename);
				column.setJdbcType(resultSet.getInt("DATA_TYPE"));//对应java中的类型
				column.setType(resultSet.getString("TYPE_NAME"));//对应数据库中的类型
				column.setLength(resultSet.getInt("COLUMN_SIZE"));
				column.setName(resultSet.getString("COLUMN_NAME"));
				// NULLABLE 1 is DatabaseMetaData.columnNullable, so an unknown answer (2) counts
				// as not nullable.
				column.setNullable(resultSet.getInt("NULLABLE")==1 ? true:false);
				column.setScale(resultSet.getInt("DECIMAL_DIGITS"));	
				column.setRemarks(resultSet.getString("REMARKS"));
				column.setDefaultValue(resultSet.getString("COLUMN_DEF"));
				// A comment from Oracle's dictionary for this column replaces the REMARKS value
				// given by the driver.
				if("oracle".equalsIgnoreCase(databaseProductName.toLowerCase())
						&& colCommentMap!=null 
						&& colCommentMap.containsKey(column.getName())){
					//存在就获取
					column.setRemarks(colCommentMap.get(column.getName()));
				}
				if(pkmap.containsKey(column.getName())){
					column.setPk(true);
				}
				if(column.getFullyQualifiedJavaType()!=null) {
					column.setFullyQualifiedName(column.getFullyQualifiedJavaType().getFullyQualifiedName());			
				}
				String jdbcTypeName = column.getType();
				//不为date和time和number
				if (!column.isJDBCDateColumn() 
						&& !column.isJDBCTimeColumn() 
						&& !column.isJDBCNumberColumn() 
						&& !column.isJDBCDatetimeColumn()) {
					// Datalength holds the size text without the type name. VARCHAR2 of size 20
					// gives datalength "20" and datatype "varchar2(20)", and a scale of 2 on size
					// 10 gives "10,2".
					column.setDatalength(column.getLength() + "");
					jdbcTypeName += "(" + column.getLength();
					if(column.getScale()>0){
						jdbcTypeName +="," + column.getScale(); 
						column.setDatalength(column.getLength()+"," + column.getScale());
					}
					jdbcTypeName += ")";
				}
				column.setDatatype(jdbcTypeName.toLowerCase());						
				introspectedColumns.add(column);
			}
		} catch (Exception e) {
			throw new DAOException("",e.getMessage());
		} finally {
			try {
				if(resultSet!=null){resultSet.close();}
			} catch (Exception e) {
				throw new DAOException("",e.getMessage());
			}
		}
		
        return introspectedColumns;
	}
	
	/**
	 * Empty or null text gives null without calling the parser; this is how a missing form reaches
	 * callers.
	 */
	private DyForm getDyForm(String xml) {
		if(StringUtils.isEmpty(xml)){
			return null;
		}
		return DyFormHelper.parseForm(xml);
	}
	
	// 是否为公式字段(或者匹配的字段)
	public Boolean isVirtualField(DyFormField field) {
		if (field.getName().contains("~")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Adds the main form's fields, then those of each joined child form in child order. Children
	 * that are not joined are skipped, a joined child with no definition adds nothing, and
	 * duplicates across forms are kept.
	 */
	public List<DyFormField> fetchAllFields(DyForm dyform) throws ValidateException,DAOException {
		List<DyFormField> list = new ArrayList<DyFormField>();
		list.addAll(dyform.getFields());			
		List<ChildForm> childforms = dyform.getChildForms();
		for (ChildForm childForm : childforms) {
			if(childForm.isJoin()) {
				//获取从表的表单定义
				DyForm child = getDyFormByFormid(childForm.id);
				if(child != null) {
					list.addAll(child.getFields());
				}
			}
		}
		return list;
	}
	
	/**
	 * Merges each form's lFieldsMap, main form first and children after it. A key present in both
	 * ends up with the child's field, and a later child wins over an earlier one.
	 */
	public Map<String,DyFormField> fetchAllFieldsMap(DyForm dyform) throws ValidateException,DAOException {
		Map<String,DyFormField> map = new HashMap<String,DyFormField>();
		map.putAll(dyform.lFieldsMap);
		List<ChildForm> childforms = dyform.getChildForms();
		for (ChildForm childForm : childforms) {
			if(childForm.isJoin()) {
				//获取从表的表单定义
				DyForm child = getDyFormByFormid(childForm.id);
				if(child != null) {
					map.putAll(child.lFieldsMap);
				}
			}
		}
		return map;
	}

	public Map listUitype() {
		return DyFormField.listUitype();
	}

	/**
	 * Fixed set of 13 simple widget types, each mapping "simple/x" to "x". LinkedHashMap keeps
	 * them in the listed order.
	 */
	public Map listSimpleUitype() {
		Map data = new LinkedHashMap();

		data.put("simple/text", "text");

		data.put("simple/password", "password");

		data.put("simple/hidden", "hidden");

		data.put("simple/textarea", "textarea");

		data.put("simple/date", "date");

		data.put("simple/datetime", "datetime");

		data.put("simple/radio", "radio");
		data.put("simple/checkbox", "checkbox");
		data.put("simple/select", "select");
		data.put("simple/multiselect", "multiselect");
		data.put("simple/comboTree", "comboTree");
		data.put("simple/comboMultiTree", "comboMultiTree");
		data.put("simple/boolean", "boolean");
		
		return data;
	}
	
	public Map listQueryType() {
		return DyFormField.listQueryType();
	}

	public Map listSubFormType() {
		return ChildForm.listSubFormType();
	}
	
	public DyFormField getField(DyForm dyform, String fieldid) {
		return dyform.getField(fieldid);
	}
	
	public DyFormField getFieldByName(DyForm dyform, String fieldname) {
		return dyform.getFieldByName(fieldname);
	}
	
	public String getFieldIdByName(DyForm dyform, String fieldname) {
		return dyform.getFieldIdByName(fieldname);
	}
	
	/**
	 * The builder fills in missing child-form defaults on the ChildForm objects of the passed form
	 * itself.
	 */
	public String buildFormXml(DyForm dyform) {
		return DyFormXMLBuilder.getInstance().buildFormXml(dyform);
	}
	
	/**
	 * Unlike getDyForm, this passes empty text straight to the parser.
	 */
	public DyForm parseDyForm(String xml) {
		return DyFormHelper.parseForm(xml);
	}
	
	public String getFieldDataRule(DyFormField field) {
		return "";
	}
}
