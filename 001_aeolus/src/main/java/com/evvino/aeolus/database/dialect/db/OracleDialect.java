/*
 * Builds Oracle-specific SQL text: ROWNUM-based paging wrappers around a query, plus DDL for
 * tables and columns. getDatatype turns a numeric-string type code into an Oracle type for the DDL
 * builders, which fill ${...} templates by string replacement. Oracle sets primary keys and column
 * or table comments with separate statements. So createTableSQL and the alter methods return
 * several semicolon-terminated statements joined with no separator, with the main statement first.
 * Nothing is executed here.
 */
package com.evvino.aeolus.database.dialect.db;

import com.evvino.aeolus.database.dialect.DDLDataType;
import com.evvino.aeolus.database.dialect.DDLField;
import com.evvino.aeolus.database.dialect.Dialect;

import java.util.List;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;

public class OracleDialect implements Dialect {

	private final String WRAP = "\n";

	/**
	 * Doubles single quotes for use inside '...'. Null passes through, but every caller checks for
	 * non-empty text first.
	 */
	private String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	public String name() {
		return "oracle";
	}

	public String driver() {
		return "oracle.jdbc.driver.OracleDriver";
	}

	public boolean supportsLimit() {
		return true;
	}

	public String getLimitString(String sql, int offset, int limit) {
		return getLimitString(sql, offset, Integer.toString(offset),
				Integer.toString(limit));
	}

	/**
	 * Wraps the query in nested selects instead of appending a clause, because paging here is done
	 * by filtering on rownum.
	 */
	public String getLimitString(String sql, int offset, String offsetPlaceholder, String limitPlaceholder) {
		sql = sql.trim();
		boolean isForUpdate = false;
		// ' for update' is 11 characters long. It is cut off here because it cannot sit inside the
		// nested subqueries, and is re-appended to the outermost select at the end. The check is
		// case-insensitive, so 'SELECT ... FOR UPDATE' also matches.
		if (sql.toLowerCase().endsWith(" for update")) {
			sql = sql.substring(0, sql.length() - 11);
			isForUpdate = true;
		}
		StringBuilder pagingSelect = new StringBuilder(sql.length() + 100);
		// With an offset, the inner select saves rownum as rownum_. This is needed because rownum
		// is assigned as rows are returned, so the lower bound must be tested on the saved alias
		// one level out.
		if (offset > 0) {
			pagingSelect.append("select * from ( select row_.*, rownum rownum_ from ( ");
		} else {
			pagingSelect.append("select * from ( ");
		}
		pagingSelect.append(sql);
		if (offset > 0) {
			// The upper bound is left as an expression for the database to evaluate. Offset 20 and
			// limit 10 give 'rownum <= 20+10) where rownum_ > 20', which is rows 21 to 30. Offset
			// 0 gives just 'rownum <= 10'.
			String endString = new StringBuilder(String.valueOf(offsetPlaceholder)).append("+").append(limitPlaceholder).toString();
			pagingSelect.append(new StringBuilder(" ) row_ where rownum <= ").append(endString).append(") where rownum_ > ").toString()).append(offsetPlaceholder);
		} else {
			pagingSelect.append(new StringBuilder(" ) where rownum <= ").append(limitPlaceholder).toString());
		}

		if (isForUpdate) {
			pagingSelect.append(" for update");
		}
		return pagingSelect.toString();
	}

	/**
	 * Works like the MySQL mapping but with Oracle types. Numbers without a scale become
	 * NUMBER(p), e.g. precision 8 gives NUMBER(8). Unknown codes or a null define return null.
	 */
	public String getDatatype(DDLDataType datatypeDefine) {
		if(datatypeDefine!=null){
			if ("1".equals(datatypeDefine.getType())// 字符(Char/Varchar)
					) {
				return new StringBuilder("VARCHAR2(").append(datatypeDefine.getPrecision()).append(")").toString();
			} else if ("2".equals(datatypeDefine.getType())) {// 數值
				if (datatypeDefine.getScale() != null) {
					return new StringBuilder("NUMBER(").append(datatypeDefine.getPrecision()).append(",").append(datatypeDefine.getScale()).append(")").toString();
				}else{
					return new StringBuilder("NUMBER(").append(datatypeDefine.getPrecision()).append(")").toString();
				}
			} else if ("3".equals(datatypeDefine.getType())) {// 日期
				// Dates are held as a 31-character string column rather than an Oracle DATE.
				return "VARCHAR2(31)";
			}else if ("4".equals(datatypeDefine.getType())) {// 长字符
				return "CLOB";
			}
		}
		return null;
	}

	public String createTableSQL(String tablename, String tableComment, List<DDLField> fields) {
		StringBuffer sb = new StringBuffer();
		// Collects the follow-up statements (key constraints and column comments in field order,
		// then the table comment) that are appended after CREATE TABLE.
		StringBuffer comments = new StringBuffer();

		for (DDLField field : fields) {
			String datatype = getDatatype(field.getDatatype());
			if (StringUtils.isEmpty(field.getName()) || StringUtils.isEmpty(datatype)) {
				continue;
			}
			// Names are left unquoted here, unlike in the MySQL dialect.
			String fieldname = field.getName().trim().toUpperCase();

			String sql = "${name} ${datatype} ${defaultvalue},\n";
			sql = sql.replace("${name}", fieldname);
			sql = sql.replace("${datatype}", datatype);
			// As in MySQL, this consumes the placeholder, so a key column gets NOT NULL and no
			// DEFAULT.
			if (field.isPk()) {
				sql = sql.replace("${defaultvalue}", "NOT NULL");
				// The constraint name is the current time in milliseconds plus three random
				// digits, so each call yields a different PK_ name. Each key field gets its own
				// ADD CONSTRAINT statement.
				String tname = System.currentTimeMillis() + RandomStringUtils.randomNumeric(3);
				comments.append(new StringBuilder("ALTER TABLE ").append(tablename).append(" ADD CONSTRAINT PK_").append(tname).append(" PRIMARY KEY(").append(fieldname).append(");").toString());
			}
			
			if (field.getDefaultvalue() != null && !"".equals(field.getDefaultvalue())) {
				sql = sql.replace("${defaultvalue}", new StringBuilder("DEFAULT ").append(field.getDefaultvalue()).toString());
			} else {
				sql = sql.replace("${defaultvalue}", "DEFAULT NULL");
			}
			// Column comments are emitted only for non-empty text.
			if(StringUtils.isNotEmpty(field.getComment())){
				comments.append(new StringBuilder("comment on column ").append(tablename).append(".").append(fieldname).append(" is '").append(escapeLiteral(field.getComment())).append("';").toString());
			}
			sb.append(sql);
		}
		String tmp = sb.toString();
		if (!"".equals(tmp)) {
			// Drops the trailing ',\n' of the last column line. If no field had both a name and a
			// mappable type, null is returned and no follow-up statements are emitted.
			tmp = tmp.substring(0, tmp.length() - 2);
			tmp = new StringBuilder("CREATE TABLE ${table} (").append(tmp).append(")").append(";").toString();
			tmp = tmp.replace("${table}", tablename);
			// The table comment is emitted only when the table has at least one column, and it
			// comes last.
			if(StringUtils.isNotEmpty(tableComment)){
				comments.append(new StringBuilder("COMMENT ON table ").append(tablename).append(" IS '").append(escapeLiteral(tableComment)).append("';").toString());
			}
			// For example: CREATE TABLE T (ID NUMBER(8) NOT NULL);ALTER TABLE T ADD CONSTRAINT
			// PK_...;comment on column T.ID is 'x';
			return new StringBuilder(tmp).append(comments.toString()).toString();
		}
		return null;
	}

	/**
	 * An empty table name yields an empty string. The name and mapped type must be non-null, as in
	 * the MySQL version. A comment statement is appended directly after the ADD statement when the
	 * field has comment text.
	 */
	public String alterTableAddColumnSQL(String tablename, DDLField field) {
		if (StringUtils.isEmpty(tablename)) {
			return "";
		}
		String fieldname = field.getName().trim().toUpperCase();
		String datatype = getDatatype(field.getDatatype());

		String sql = "ALTER TABLE ${table} ADD ${name} ${datatype} ${defaultvalue};";
		sql = sql.replace("${table}", tablename);
		sql = sql.replace("${name}", fieldname);
		sql = sql.replace("${datatype}", datatype);
		if (field.isPk()) {
			sql = sql.replace("${defaultvalue}", "NOT NULL");
		}
		if (field.getDefaultvalue() != null && !"".equals(field.getDefaultvalue())) {
			sql = sql.replace("${defaultvalue}", new StringBuilder("DEFAULT ").append(field.getDefaultvalue()).toString());
		} else {
			sql = sql.replace("${defaultvalue}", "DEFAULT NULL");
		}
		if(StringUtils.isNotEmpty(field.getComment())){
			sql = new StringBuilder(sql).append("comment on column ").append(tablename).append(".").append(fieldname).append(" is '").append(escapeLiteral(field.getComment())).append("';").toString();
		}
		return sql;
	}

	/**
	 * Same as the add method but using MODIFY. The appended comment statement sets the column
	 * comment again when one is given.
	 */
	public String alterTableEditColumnSQL(String tablename, DDLField field) {
		if (StringUtils.isEmpty(tablename)) {
			return "";
		}
		String fieldname = field.getName().trim().toUpperCase();
		String datatype = getDatatype(field.getDatatype());

		String sql = "ALTER TABLE ${table} MODIFY ${name} ${datatype} ${defaultvalue};";
		sql = sql.replace("${table}", tablename);
		sql = sql.replace("${name}", fieldname);
		sql = sql.replace("${datatype}", datatype);
		if (field.isPk()) {
			sql = sql.replace("${defaultvalue}", "NOT NULL");
		}
		if (field.getDefaultvalue() != null	&& !"".equals(field.getDefaultvalue())) {
			sql = sql.replace("${defaultvalue}", new StringBuilder("DEFAULT ").append(field.getDefaultvalue()).toString());
		} else {
			sql = sql.replace("${defaultvalue}", "DEFAULT NULL");
		}
		if(StringUtils.isNotEmpty(field.getComment())){
			sql = new StringBuilder(sql).append("comment on column ").append(tablename).append(".").append(fieldname).append(" is '").append(escapeLiteral(field.getComment())).append("';").toString();
		}
		return sql;
	}

}
