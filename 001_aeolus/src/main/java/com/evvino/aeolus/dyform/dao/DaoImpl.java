/*
 * Runs raw JDBC statements on the connection of the SqlSession that MybatisSqlSessionContext
 * supplies, through one shared instance. insert, update, delete and ddl all go through execute,
 * query and load go through executeQuery, and proc uses a CallableStatement. Each method closes
 * its own statement in finally but leaves the connection to the session. Failures of any kind
 * surface as a DAOException carrying the original message text.
 */
package com.evvino.aeolus.dyform.dao;

import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dyform.sqlBuilder.SQLFormatter;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.ext.dao.context.MybatisSqlSessionContext;
import com.evvino.aeolus.utils.ClobUtils;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaoImpl implements Dao {

    private static DaoImpl instance = new DaoImpl();

    protected Logger logger = LoggerFactory.getLogger(getClass());

    public static DaoImpl getInstance() {
        return instance;
    }

    /**
     * Describes the keys proc reads. IN and OUT match the paramIO values it checks (1 binds a
     * value, 2 registers an output), and paramType is passed straight to registerOutParameter,
     * which takes java.sql.Types codes.
     */
    public static class Param {

        public static final int TYPE_SHORT = 1;
        public static final int TYPE_INT = 2;
        public static final int TYPE_FLOAT = 3;
        public static final int TYPE_LONG = 4;
        public static final int TYPE_DOUBLE = 5;
        public static final int TYPE_BYTE = 6;
        public static final int TYPE_STRING = 7;
        public static final int TYPE_DATE = 8;
        public static final int TYPE_TIME = 9;
        public static final int TYPE_BLOB = 10;
        public static final int TYPE_BOOLEAN = 11;
        public static final int TYPE_OBJECT = 12;
        public static final int TYPE_CHAR = 13;
        public static final int IN = 1;
        public static final int OUT = 2;
        public static final int INOUT = 3;
    }

    /**
     * Each params record stands for one ? in order and needs paramIO. IN records also carry
     * paramValue, which is bound as a string. OUT records carry paramType and paramName, and after
     * execute the output is read back as a string under that name. For "p(?,?)" with an IN record
     * "A" and an OUT record named res, the result holds one entry, res, mapped to the second
     * parameter's value.
     */
    public Record<String, Object> proc(String procName, List<Record<String, Object>> params) throws DAOException{
        CallableStatement stmt = null;
        Record<String, Object> resForm = new RecordImpl();
        try {
            SqlSession sqlsession = MybatisSqlSessionContext.getSqlSession();
            Connection connection = sqlsession.getConnection();
            int start = procName.indexOf("(");
            int end = procName.indexOf(")");

            if (start == -1 || end == -1) {
                throw new DAOException("", "存储过程名   \"" + procName + "\"  缺少括号，存储过程名格式为 : proc(?,?,?)");
            }
            // Only the text between the first "(" and the first ")" is counted. "p(?,?,?)" gives
            // 3, while "p()" gives 0 and so expects no param records.
            String tmp = procName.substring(start + 1, end);

            String[] arr = tmp.trim().length() == 0 ? new String[0] : tmp.split(",");
            // A mismatch between the ? count and the record count stops before any call, for
            // example "p(?,?)" given three records.
            if (arr != null && params != null && arr.length != params.size()) {
                throw new DAOException("", "参数个数不对!?个数是：" + arr.length + "; 参数list个数是:" + params.size());
            }
            // Wrapping in the JDBC escape form turns "p(?,?)" into "{call p(?,?)}".
            procName = "{call " + procName + "}";
            stmt = connection.prepareCall(procName);

            // JDBC numbers parameters from 1, so record i binds position i + 1.
            for (int i = 0; i < params.size(); i++) {
                Record<String, Object> dataForm = params.get(i);
                int paramIO = dataForm.getInteger("paramIO");
                String paramValue = dataForm.getString("paramValue");
                int paramType = dataForm.getInteger("paramType");

                if (paramIO == 1) {
                    stmt.setString(i + 1, paramValue);
                }
                if (paramIO == 2) {
                    stmt.registerOutParameter(i + 1, paramType);
                }

            }

            stmt.execute();

            // Outputs are read only after execute and only for records marked 2, so the result has
            // no entry for IN records.
            for (int j = 0; j < params.size(); j++) {
                Record<String, Object> dataForm = params.get(j);

                int paramIO = dataForm.getInteger("paramIO");
                String paramName = dataForm.getString("paramName");
                if (paramIO == 2) {
                    String resString = stmt.getString(j + 1);
                    resForm.put(paramName, resString);
                }
            }
            return resForm;
        } catch (Exception e) {
            // Any failure, including the DAOExceptions thrown above, is rethrown as a new
            // DAOException with the message text.
            throw new DAOException("", e.getMessage());
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (Exception e) {
                throw new DAOException("", e.getMessage());
            }
        }
    }



    /**
     * Gives the lowercased product name reported by the connection metadata, so "MySQL" becomes
     * "mysql". It returns null when the lookup throws.
     */
    public String getDatabaseProductName() {
        String databaseProductName = null;
        try {
            DatabaseMetaData dbMetaData = getSqlSession().getConnection().getMetaData();
            databaseProductName = dbMetaData.getDatabaseProductName()
                    .toLowerCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return databaseProductName;
    }


    /**
     * Runs the statement through execute with no parameters, and the update count is dropped.
     */
    public void ddl(String sql) throws DAOException {
        execute(sql, null);
    }

    public SqlSession getSqlSession() {
        return MybatisSqlSessionContext.getSqlSession();
    }

    /**
     * Binds each list element with setObject at 1-based positions in list order, and a null list
     * binds nothing. It returns the executeUpdate count, which is 0 for statements that return
     * nothing, such as most DDL.
     */
    private Integer execute(String sql, List<?> params) throws DAOException {
        PreparedStatement pstmt = null;
        try {
            Connection conn = getSqlSession().getConnection();
            // The statement is logged through SQLFormatter before it is prepared, so the log shows
            // it even when preparation fails.
            logger.debug("\n\nDAOImpl SQL语句:"+new SQLFormatter().format(sql)+"\n参数:"+params+"\n");
            pstmt = conn.prepareStatement(sql);
            if (params != null) {
                for (int i = 0; i < params.size(); i++) {
                    pstmt.setObject(i + 1, params.get(i));
                }
            }
            return Integer.valueOf(pstmt.executeUpdate());
        } catch (Exception e) {
            throw new DAOException("", e.getMessage());
        } finally {
            try {
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
                throw new DAOException("", e.getMessage());
            }
        }
    }

    private List<Record<String, Object>> executeQuery(String sql, List<?> params)
            throws DAOException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            SqlSession sqlsession = MybatisSqlSessionContext.getSqlSession();
            Connection conn = sqlsession.getConnection();
            pstmt = conn.prepareStatement(sql);
            if ((params != null) && (params.size() > 0)) {
                for (int i = 0; i < params.size(); i++) {
                    pstmt.setObject(i + 1, params.get(i));
                }
            }
            rs = pstmt.executeQuery();

            List<Record<String, Object>> dataList = new ArrayList<Record<String, Object>>();

            ResultSetMetaData rsmd = rs.getMetaData();
            int colCount = rsmd.getColumnCount();
            // Each row becomes a new record keyed by column name, in result order; a result with
            // no rows yields an empty list, not null.
            while (rs.next()) {
                Record<String, Object> tmp = new RecordImpl();
                for (int i = 1; i <= colCount; i++) {
                    String colName = rsmd.getColumnName(i);
                    // Reading by name means a repeated column name returns the first matching
                    // column, and the put below lets the later column overwrite the same key.
                    Object colValue = rs.getObject(rsmd.getColumnName(i));
                    // 2005 为 CLOB 类型，转为字符串
                    if (rsmd.getColumnType(i) == Types.CLOB) {
                        tmp.put(colName, ClobUtils.ClobToString(rs.getClob(i)));
                    } else {
                        tmp.put(colName, colValue);
                    }

                }
                dataList.add(tmp);
            }
            return dataList;
        } catch (Exception e) {
            throw new DAOException("", e.getMessage());
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (pstmt != null) {
                    pstmt.close();
                }
            } catch (Exception e) {
                throw new DAOException("", e.getMessage());
            }
        }
    }

    public Integer insert(String sql, List<?> params) throws DAOException {
        return execute(sql, params);
    }

    public Integer update(String sql, List<?> params) throws DAOException {
        return execute(sql, params);
    }

    public Integer delete(String sql, List<?> params) throws DAOException {
        return execute(sql, params);
    }

    public List<Record<String, Object>> query(String sql, List<?> params)
            throws DAOException {
        return executeQuery(sql, params);
    }

    /**
     * Runs the full query and keeps only the first row, returning null when the query returns no
     * rows.
     */
    public Record<String, Object> load(String sql, List<?> params)
            throws DAOException {
        List<Record<String, Object>> list = query(sql, params);
        if ((list != null) && (list.size() > 0)) {
            return list.get(0);
        }
        return null;
    }
}
