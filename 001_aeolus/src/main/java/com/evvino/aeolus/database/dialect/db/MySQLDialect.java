/*
 * Builds MySQL-specific SQL text: a paging clause appended to a query, plus DDL for creating a
 * table and for adding or modifying a column. The DDL builders share getDatatype to turn a
 * numeric-string type code into a column type. They fill ${...} templates by plain string
 * replacement, wrap field names in backticks and pass comments through escapeLiteral. Nothing is
 * executed here; each method only returns a string.
 */
package com.evvino.aeolus.database.dialect.db;

import com.evvino.aeolus.database.dialect.DDLDataType;
import com.evvino.aeolus.database.dialect.DDLField;
import com.evvino.aeolus.database.dialect.Dialect;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MySQLDialect implements Dialect {

	/**
	 * Line terminator after each PRIMARY KEY and KEY clause, so every fragment ends in a comma
	 * plus newline just like a column line.
	 */
	private final String WRAP = "\n";

	/**
	 * A null comment becomes an empty string, giving COMMENT ''. Backslashes are doubled before
	 * quotes, so it's becomes it''s.
	 */
	private String escapeLiteral(String value) {
		return value == null ? "" : value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Doubles backticks so a name can sit inside `...`; a null value throws, so callers must pass
	 * a non-null name.
	 */
	private String escapeIdentifier(String value) {
		return value.replace("`", "``");
	}
	
	public String name() {
		return "mysql";
	}

	public String driver() {
		return "com.mysql.jdbc.Driver";
	}

	public String getLimitString(String sql, int offset, int limit) {
		return getLimitString(sql, offset, Integer.toString(offset),
				Integer.toString(limit));
	}

	public boolean supportsLimit() {
		return true;
	}

	/**
	 * The given strings are appended as-is. With offset 20 and limit 10 the result ends in ' limit
	 * 20,10', while offset 0 gives ' limit 10'. The int offset only picks the form, so a negative
	 * offset behaves like 0.
	 */
	public String getLimitString(String sql, int offset, String offsetPlaceholder, String limitPlaceholder) {
		// 直接使用参数替换，如果将此值置为占位符则需要在pstmt中使用参数替换
		StringBuilder stringBuilder = new StringBuilder(sql);
		stringBuilder.append(" limit ");
		if (offset > 0) {
			stringBuilder.append(offsetPlaceholder).append(",").append(limitPlaceholder);
		} else {
			stringBuilder.append(limitPlaceholder);
		}
		return stringBuilder.toString();
	}

	/**
	 * A null define, or any code other than 1 to 4, returns null, which makes createTableSQL skip
	 * the field. For example, code 2 with precision 10 and scale 2 gives NUMERIC(10,2); with no
	 * scale it gives INT(10).
	 */
	public String getDatatype(DDLDataType datatypeDefine) {
		if(datatypeDefine!=null){
			if ("1".equals(datatypeDefine.getType())// 字符(Char/Varchar)
					) {
				return new StringBuilder("VARCHAR(").append(datatypeDefine.getPrecision()).append(")").toString();
			} else if ("2".equals(datatypeDefine.getType())) {// 數值
				if (datatypeDefine.getScale() != null) {
					return new StringBuilder("NUMERIC(").append(datatypeDefine.getPrecision()).append(",").append(datatypeDefine.getScale()).append(")").toString();
				}else{
					return new StringBuilder("INT(").append(datatypeDefine.getPrecision()).append(")").toString();
				}
			} else if ("3".equals(datatypeDefine.getType())) {// 日期
				// Dates are held as a 31-character string column, not a MySQL date type.
				return "VARCHAR(31)";
			}else if ("4".equals(datatypeDefine.getType())) {// 长字符
				return "text";
			}
		}
		return null;
	}

	public String createTableSQL(String tablename, String tableComment, List<DDLField> fields) {
		StringBuffer sb = new StringBuffer();

		for (DDLField field : fields) {
			String datatype = getDatatype(field.getDatatype());
			// Fields with no name or no mappable type are dropped without notice.
			if (StringUtils.isEmpty(field.getName()) || StringUtils.isEmpty(datatype)) {
				continue;
			}
			String fieldname = escapeIdentifier(field.getName().trim().toUpperCase());

			String sql = "`${name}` ${datatype} ${defaultvalue} COMMENT '${comment}',\n";
			sql = sql.replace("${name}", fieldname);
			sql = sql.replace("${datatype}", datatype);
			// For a key field this consumes the ${defaultvalue} placeholder, so the DEFAULT
			// replacement below finds nothing and the column gets only NOT NULL.
			if (field.isPk()) {
				sql = sql.replace("${defaultvalue}", "NOT NULL");
			}
			if (field.getDefaultvalue() != null
					&& !"".equals(field.getDefaultvalue())) {
				sql = sql.replace("${defaultvalue}", new StringBuilder("DEFAULT ").append(field.getDefaultvalue()).toString());
			} else {
				sql = sql.replace("${defaultvalue}", "DEFAULT NULL");
			}
			sql = sql.replace("${comment}", escapeLiteral(field.getComment()));
			// Key and index clauses follow their column inline; an index is named IDX_ plus the
			// upper-cased field name.
			if (field.isPk()) {
				sql = new StringBuilder(sql).append("PRIMARY KEY (`").append(fieldname).append("`),").append(WRAP).toString();
			}
			if (field.isIndex()) {
				sql = new StringBuilder(sql).append("KEY `IDX_").append(fieldname).append("` (`").append(fieldname).append("`),").append(WRAP).toString();
			}
			sb.append(sql);
		}
		String tmp = sb.toString();
		if (!"".equals(tmp)) {
			// Every fragment ends with ',\n', so dropping the last two characters removes the
			// trailing comma before the closing parenthesis. When no field survived, null is
			// returned instead.
			tmp = tmp.substring(0, tmp.length() - 2);
			tmp = new StringBuilder("CREATE TABLE ${table} (").append(tmp).append(") ").append(WRAP).append(" ENGINE=InnoDB DEFAULT CHARSET=utf8 COMMENT '${comment}';").toString();
			tmp = tmp.replace("${table}", tablename);
			tmp = tmp.replace("${comment}", escapeLiteral(tableComment));
			return tmp;
		}
		return null;
	}

	/**
	 * Returns an empty string for an empty table name. The field needs a non-null name and a type
	 * that getDatatype maps, because String.replace throws on a null replacement.
	 */
	public String alterTableAddColumnSQL(String tablename, DDLField field) {
		if (StringUtils.isEmpty(tablename)) {
			return "";
		}
		String fieldname = escapeIdentifier(field.getName().trim().toUpperCase());
		String datatype = getDatatype(field.getDatatype());

		String sql = "ALTER TABLE ${table} ADD `${name}` ${datatype} ${defaultvalue} COMMENT '${comment}';";
		sql = sql.replace("${table}", tablename);
		sql = sql.replace("${oldname}", fieldname);
		sql = sql.replace("${name}", fieldname);
		sql = sql.replace("${datatype}", datatype);
		if (field.isPk()) {
			sql = sql.replace("${defaultvalue}", "NOT NULL");
		}
		if (field.getDefaultvalue() != null
				&& !"".equals(field.getDefaultvalue())) {
			sql = sql.replace("${defaultvalue}", new StringBuilder("DEFAULT ").append(field.getDefaultvalue()).toString());
		} else {
			sql = sql.replace("${defaultvalue}", "DEFAULT NULL");
		}
		sql = sql.replace("${comment}", escapeLiteral(field.getComment()));
		return sql;
	}

	/**
	 * Same template logic as the add method but using MODIFY, which redefines the column in place
	 * under its upper-cased name. A key field again gets NOT NULL and no DEFAULT.
	 */
	public String alterTableEditColumnSQL(String tablename, DDLField field) {
		if (StringUtils.isEmpty(tablename)) {
			return "";
		}
		String fieldname = escapeIdentifier(field.getName().trim().toUpperCase());
		String datatype = getDatatype(field.getDatatype());

		String sql = "ALTER TABLE ${table} MODIFY `${name}` ${datatype} ${defaultvalue} COMMENT '${comment}';";
		sql = sql.replace("${table}", tablename);
		sql = sql.replace("${oldname}", fieldname);
		sql = sql.replace("${name}", fieldname);
		sql = sql.replace("${datatype}", datatype);
		if (field.isPk()) {
			sql = sql.replace("${defaultvalue}", "NOT NULL");
		}
		if (field.getDefaultvalue() != null
				&& !"".equals(field.getDefaultvalue())) {
			sql = sql.replace("${defaultvalue}", new StringBuilder("DEFAULT ").append(field.getDefaultvalue()).toString());
		} else {
			sql = sql.replace("${defaultvalue}", "DEFAULT NULL");
		}
		sql = sql.replace("${comment}", escapeLiteral(field.getComment()));
		return sql;
	}

}
