/*
 * Exercises the ActiveRecordDAO singleton inside the running program against three tables it
 * creates at run time. It also uses existing system tables, the program's MyBatis mappers and its
 * HTTP actions. Tables are created once per class and then scanned so the metadata context knows
 * their columns. Before each test the main table is emptied and refilled with three committed
 * rows, a1, a2 and a3 with ages 10, 20 and 30. After each test the thread's session is rolled back
 * and closed. The tests cover each access path: auto table CRUD, raw and dynamic SQL, mapper
 * statements, the pandora builder, JDBC, a separate stateful DAO and transactions around HTTP
 * actions.
 */
package com.evvino.aeolus.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import org.apache.commons.lang.StringUtils;

import com.alibaba.fastjson.JSONObject;
import com.evvino.aeolus.config.AeolusConfig;
import com.evvino.aeolus.context.AeolusContextImpl;
import com.evvino.aeolus.dao.data.Page;
import com.evvino.aeolus.dao.data.PageRequest;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dao.metadata.Table;
import com.evvino.aeolus.dao.sql.Dialect;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.ext.dao.context.MybatisSqlSessionContext;
import com.evvino.aeolus.ext.metadata.DBMetadataContext;
import com.evvino.aeolus.ext.metadata.scanner.DBMetadataScannerFactory;
import com.evvino.aeolus.test.TestHttp;
import com.evvino.aeolus.test.WebAppServer;

/**
 * The DAO singleton as the running program sets it up (listener, aeolus-config.xml, H2), on two
 * tables this test creates and then has the program's metadata scanner pick up.
 */
public class ActiveRecordDAOTest {

	/**
	 * The main table; its columns are ID (key), NAME, AGE, BORN, STAMP and MEMO.
	 */
	private static final String T = "T_DAO_TEST";

	private ActiveRecordDAO dao;

	@BeforeClass
	public static void createTables() throws Exception {
		// Brings up the program, so its data sources and DAO singleton exist before any table is
		// created.
		WebAppServer.base();
		// DDL runs on a separate stateful DAO, closed in the finally block whatever happens.
		StatefulDAO ddl = new StatefulDAOImpl();
		try {
			ddl.sql("CREATE TABLE IF NOT EXISTS T_DAO_TEST (ID VARCHAR(32) NOT NULL PRIMARY KEY, NAME VARCHAR(100),"
					+ " AGE INT, BORN TIMESTAMP, STAMP BIGINT, MEMO VARCHAR(2000))").update();
			ddl.sql("CREATE TABLE IF NOT EXISTS T_DAO_NOKEY (A VARCHAR(10), B VARCHAR(10))").update();
			ddl.sql("CREATE TABLE IF NOT EXISTS T_DAO_ORDER (ORDER_ID VARCHAR(10) NOT NULL PRIMARY KEY, NAME VARCHAR(10))").update();
		} finally {
			ddl.close();
		}
		// tables created at run time reach auto() only after a metadata scan
		Map<String, List<Table>> scanned = new HashMap<String, List<Table>>();
		// Each configured scan is run on its own data source, keyed by the scan id. The whole map
		// is handed to the metadata context, so auto() can resolve the new tables' columns and
		// keys.
		for (AeolusConfig.ScanConfig scf : AeolusContextImpl.getDefaultAeolusContext().getAeolusConfig().getScanConfigs()) {
			scanned.put(scf.getId(), DBMetadataScannerFactory.getDBMetadataScanner(scf.getDialect())
					.scanMetadata(MybatisSqlSessionContext.openSqlSession(scf.getId()), scf));
		}
		DBMetadataContext.init(scanned);
	}

	@AfterClass
	public static void dropTables() throws Exception {
		StatefulDAO ddl = new StatefulDAOImpl();
		try {
			// Tables are dropped with IF EXISTS, so a failed creation does not make this cleanup
			// fail too.
			ddl.sql("DROP TABLE IF EXISTS T_DAO_TEST").update();
			ddl.sql("DROP TABLE IF EXISTS T_DAO_NOKEY").update();
			ddl.sql("DROP TABLE IF EXISTS T_DAO_ORDER").update();
		} finally {
			ddl.close();
		}
	}

	@Before
	public void fill() throws Exception {
		// T_DAO_ORDER is not cleared here; autoTableCrud removes the one row it adds there.
		dao = ActiveRecordDAOImpl.getInstance();
		dao.sql("DELETE FROM T_DAO_TEST").delete();
		dao.sql("DELETE FROM T_DAO_NOKEY").delete();
		Auto.Table t = dao.auto().table(T);
		t.save(row("a1", "apple pie", 10, "2020-01-05 08:00:00"));
		t.save(row("a2", "banana", 20, "2020-03-15 12:00:00"));
		t.save(row("a3", "apple tart", 30, "2021-01-01 00:00:00"));
		// The commit makes the three rows visible to other sessions, such as the HTTP requests and
		// the stateful DAO used by the tests.
		MybatisSqlSessionContext.commit();
	}

	@After
	public void close() {
		// Rolling back first throws away whatever a test left uncommitted, so the next test starts
		// from the committed rows only.
		MybatisSqlSessionContext.rollback();
		MybatisSqlSessionContext.closeSession();
	}

	private static Record<String, Object> row(String id, String name, int age, String born) {
		// Timestamp.valueOf needs the "yyyy-mm-dd hh:mm:ss" form.
		Timestamp ts = Timestamp.valueOf(born);
		// STAMP holds the same instant as BORN, in epoch milliseconds, so the TIMESTAMP_*
		// conditions on STAMP follow the BORN dates.
		return rec("ID", id, "NAME", name, "AGE", age, "BORN", ts, "STAMP", ts.getTime());
	}

	/**
	 * Arguments alternate key and value. Keys must be Strings, or the cast fails. An odd count
	 * ends in an ArrayIndexOutOfBoundsException on the missing value.
	 */
	private static Record<String, Object> rec(Object... kv) {
		Record<String, Object> r = new RecordImpl<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			r.put((String) kv[i], kv[i + 1]);
		}
		return r;
	}

	/**
	 * IDs are joined with commas in row order; an empty list gives "".
	 */
	private static String ids(List<Record<String, Object>> rows) {
		StringBuilder sb = new StringBuilder();
		for (Record<String, Object> r : rows) {
			sb.append(sb.length() == 0 ? "" : ",").append(r.getString("ID"));
		}
		return sb.toString();
	}

	@Test
	public void autoTableCrud() throws Exception {
		Auto.Table t = dao.auto().table(T);
		assertEquals("banana", t.get("a2").getString("NAME"));
		// a key column whose name begins with OR keeps its name in the WHERE clause
		Auto.Table orders = dao.auto().table("T_DAO_ORDER");
		orders.save(rec("ORDER_ID", "o1", "NAME", "first"));
		assertEquals("first", orders.get("o1").getString("NAME"));
		assertEquals(1, orders.modify(rec("ORDER_ID", "o1", "NAME", "second")));
		assertEquals(1, orders.remove("o1"));
		// NAME "apple" matches both "apple pie" and "apple tart", so an auto NAME condition
		// matches part of the value.
		assertEquals(2, t.list(rec("NAME", "apple")).size());
		// With MIN_AGE 15 and MAX_AGE 30 the ages 20 and 30 qualify, which gives a2 and a3; the
		// upper bound is inclusive.
		assertEquals("a2,a3", ids(dao.auto().table(T).addSortOrder("ID", "ASC").list(rec("MIN_AGE", 15, "MAX_AGE", 30))));
		assertEquals("a2", ids(t.list(rec("AGE", 20))));
		// START_BORN and ENT_BORN bound BORN. From 2020-02-01 to 2020-12-31, only a2 (2020-03-15)
		// falls inside.
		assertEquals("a2", ids(t.list(rec("START_BORN", Timestamp.valueOf("2020-02-01 00:00:00"),
				"ENT_BORN", Timestamp.valueOf("2020-12-31 00:00:00")))));
		assertEquals(2, t.count(rec("NAME", "apple")));

		// Sorted by AGE descending the rows are a3, a2, a1. With a page size of 2 there are two
		// pages, and page index 1, the second page, holds only a1.
		Page<Record<String, Object>> page = dao.auto().table(T).addSortOrder("AGE", "DESC").page(new PageRequest(1, 2), null);
		assertEquals(3, page.getTotalElements());
		assertEquals(2, page.getTotalPages());
		assertEquals("a1", ids(page.getContent()));
		// The first row under AGE DESC is a3 (age 30).
		assertEquals("a3", ids(dao.auto().table(T).addSortOrder("AGE", "DESC").top(null, 1)));

		// The value "A$NVL" writes NULL into NAME, as the assertion on the row read back shows.
		assertEquals(1, t.modify(rec("ID", "a1", "NAME", "A$NVL", "AGE", 11)));
		Record<String, Object> a1 = t.get("a1");
		assertNull(a1.getString("NAME"));
		assertEquals(Integer.valueOf(11), a1.getInteger("AGE"));

		try {
			// A remove by a record that holds no key column is refused with error code "0038"
			// rather than deleting by NAME.
			t.remove(rec("NAME", "banana"));
			fail("remove without a key column");
		} catch (DAOException e) {
			assertEquals("0038", e.getErrorCode());
		}
		assertEquals(1, t.remove("a2"));
		// After a2 is removed, two of the three filled rows remain; a null condition counts every
		// row.
		assertEquals(2, t.count(null));

		// a table without key or NOT NULL column: the first column may be left out of an insert
		Auto.Table nokey = dao.auto().table("T_DAO_NOKEY");
		assertEquals(1, nokey.save(rec("B", "x")));
		assertEquals(1, nokey.list(rec("B", "x")).size());
	}

	@Test
	public void sqlTextAndBuild() throws Exception {
		// #{age} is a MyBatis parameter filled by setParam.
		String select = "SELECT ID, NAME FROM T_DAO_TEST WHERE AGE >= #{age} ORDER BY ID";
		assertEquals("a2,a3", ids(dao.sql(select).setParam("age", 20).list()));
		assertEquals("a2", dao.sql(select).setParam("age", 20).get().getString("ID"));
		assertEquals(2, dao.sql("SELECT COUNT(*) FROM T_DAO_TEST WHERE AGE >= #{age}").setParam("age", 20).count());
		// Two rows match; page index 1 of size 1 is the second row in ID order, a3.
		Page<Record<String, Object>> page = dao.sql(select).setParam("age", 20).page(new PageRequest(1, 1));
		assertEquals(2, page.getTotalElements());
		assertEquals("a3", ids(page.getContent()));
		assertEquals("a2", ids(dao.sql(select).setParam("age", 20).top(1)));

		assertEquals(1, dao.sql("INSERT INTO T_DAO_TEST(ID, NAME, AGE) VALUES (#{id}, #{name}, #{age})")
				.setParams(rec("id", "s1", "name", "cherry", "age", 40)).insert());
		assertEquals(1, dao.sql("UPDATE T_DAO_TEST SET NAME = #{name} WHERE ID = #{id}").setParam("id", "s1").setParam("name", "plum").update());
		assertEquals("plum", dao.auto().table(T).get("s1").getString("NAME"));
		assertEquals(1, dao.sql("DELETE FROM T_DAO_TEST WHERE ID = #{id}").setParam("id", "s1").delete());

		// <if> and <bind>: the bound LIKE pattern must reach the statement
		String dynamic = "SELECT ID FROM T_DAO_TEST <where><if test=\"age != null\">AGE = #{age}</if>"
				+ "<if test=\"name != null\"><bind name=\"pat\" value=\"'%' + name + '%'\"/> AND NAME LIKE #{pat}</if></where> ORDER BY ID";
		// build evaluates the if and bind tags against the record. With only name set, the bind
		// makes %apple% and matches a1 and a3; with only age 20, the AGE test alone applies and
		// gives a2.
		assertEquals("a1,a3", ids(dao.sql(dynamic).build(rec("name", "apple")).list()));
		assertEquals("a2", ids(dao.sql(dynamic).build(rec("age", 20)).list()));
	}

	@Test
	public void statementOnMapper() throws Exception {
		// T_SYS_ROLE_INFO is a program table read by the Role mapper. The two rows are removed and
		// committed in finally so they do not outlive the test.
		Auto.Table roles = dao.auto().table("T_SYS_ROLE_INFO");
		roles.save(rec("ROLE_ID", "DAOTEST1", "ROLE_NAME", "daotest alpha"));
		roles.save(rec("ROLE_ID", "DAOTEST2", "ROLE_NAME", "daotest beta"));
		try {
			Statement st = dao.statement();
			// The count statement comes first, then the list statement. Both get the ROLE_NAME
			// condition, and page index 1 of size 1 is the second matching row.
			Page<Record<String, Object>> page = st.selectPage("Role.getAllRolesCount", "Role.getAllRoles", new PageRequest(1, 1),
					rec("ROLE_NAME", "daotest"));
			assertEquals(2, page.getTotalElements());
			assertEquals("daotest beta", page.getContent().get(0).getString("ROLE_NAME"));
			// Called directly, the list statement needs offset and size in its parameters.
			assertEquals(2, st.selectList("Role.getAllRoles", rec("ROLE_NAME", "daotest", "offset", 0, "size", 10)).size());
			Integer count = st.getOne("Role.getAllRolesCount", rec("ROLE_NAME", "daotest alpha"));
			assertEquals(Integer.valueOf(1), count);
		} finally {
			// A list of key values removes several rows in one call.
			roles.remove(Arrays.<Object>asList("DAOTEST1", "DAOTEST2"));
			MybatisSqlSessionContext.commit();
		}
	}

	@Test
	public void pandoraConditions() throws Exception {
		assertEquals("a2", ids(dao.pandora().SELECT_ALL_FROM(T).EQUAL("AGE", 20).list()));
		assertEquals("a1,a3", ids(dao.pandora().SELECT_ALL_FROM(T).LIKE("NAME", "apple").ORDER_BY("ID").list()));
		// a dialect without a LIKE form of its own takes the standard SQL one
		Pandora other = dao.pandora();
		other.setDialect(Dialect.OTHER);
		assertEquals("a1,a3", ids(other.SELECT_ALL_FROM(T).STARTS_WITH("NAME", "app").ORDER_BY("ID").list()));
		assertEquals("a1,a3", ids(dao.pandora().SELECT_ALL_FROM(T).IN("ID", new Object[] { "a1", "a3" }).ORDER_BY("ID").list()));
		// an empty IN list matches no row
		assertEquals("", ids(dao.pandora().SELECT_ALL_FROM(T).IN("ID", new Object[0]).list()));
		// BETWEEN 15 and 35 includes ages 20 and 30.
		assertEquals("a2,a3", ids(dao.pandora().SELECT_ALL_FROM(T).BETWEEN("AGE", 15, 35).ORDER_BY("ID").list()));
		// inclusive bounds take the whole period: >= its start, <= its end
		assertEquals("a2,a3", ids(dao.pandora().SELECT_ALL_FROM(T).TIMESTAMP_GREATER_THAN_OR_EQUAL("STAMP", "2020-03").ORDER_BY("ID").list()));
		// A partial timestamp "2020-03" stands for the whole month. Rows from its start onward
		// give a2 and a3, rows up to its end give a1 and a2, and strictly after it only a3
		// remains.
		assertEquals("a1,a2", ids(dao.pandora().SELECT_ALL_FROM(T).TIMESTAMP_LESS_THAN_OR_EQUAL("STAMP", "2020-03").ORDER_BY("ID").list()));
		assertEquals("a3", ids(dao.pandora().SELECT_ALL_FROM(T).TIMESTAMP_GREATER_THAN("STAMP", "2020-03").list()));
		// TIMESTAMP_BETWEEN "2020" and "2020" covers all of 2020, which takes a1 and a2 but not a3
		// (2021).
		assertEquals("a1,a2", ids(dao.pandora().SELECT_ALL_FROM(T).TIMESTAMP_BETWEEN("STAMP", "2020", "2020").ORDER_BY("ID").list()));

		// LIKE "a" matches all three names under alias X; page index 1 of size 2 holds the third
		// row, a3.
		Page<Record<String, Object>> page = dao.pandora().SELECT_ALL_FROM(T, "X").LIKE("X.NAME", "a").ORDER_BY("X.ID").page(1, 2);
		assertEquals(3, page.getTotalElements());
		assertEquals("a3", ids(page.getContent()));
		assertEquals("a1", ids(dao.pandora().SELECT_ALL_FROM(T).ORDER_BY("ID").top(1)));

		assertEquals(1, dao.pandora().INSERT_INTO(T).VALUES(rec("ID", "p1", "NAME", "pear", "AGE", 5)).excute());
		// The three filled rows plus p1 make four.
		assertEquals(4, dao.pandora().SELECT_COUNT_FROM(T).count());
		// a table without scanned metadata: alias.* from the table under that alias
		assertEquals(1, dao.pandora().SELECT_ALL_FROM("INFORMATION_SCHEMA.SCHEMATA", "S").EQUAL("S.SCHEMA_NAME", "PUBLIC").list().size());
	}

	@Test
	public void jdbcAndStatefulDao() throws Exception {
		// jdbc() hands out a plain JDBC statement; closeStatement releases it.
		PreparedStatement ps = dao.jdbc().prepareStatement("UPDATE T_DAO_TEST SET AGE = ? WHERE ID = ?");
		ps.setInt(1, 21);
		ps.setString(2, "a2");
		assertEquals(1, ps.executeUpdate());
		dao.jdbc().closeStatement(ps);
		// The update made through JDBC is visible to the auto() read in the same test.
		assertEquals(Integer.valueOf(21), dao.auto().table(T).get("a2").getInteger("AGE"));

		// The stateful DAO has its own session and transaction, separate from the dao singleton.
		// f1 is rolled back, and f2 stays invisible to the singleton until commit, so only f2 is
		// left afterwards.
		StatefulDAO own = new StatefulDAOImpl();
		try {
			own.auto().table(T).save(row("f1", "fig", 50, "2022-01-01 00:00:00"));
			own.rollback();
			own.auto().table(T).save(row("f2", "fig", 50, "2022-01-01 00:00:00"));
			assertNull("not visible before commit", dao.pandora().SELECT_ALL_FROM(T).EQUAL("ID", "f2").get());
			own.commit();
		} finally {
			own.close();
		}
		assertEquals("f2", ids(dao.auto().table(T).list(rec("NAME", "fig"))));
	}

	@Test
	public void actionTransactions() throws Exception {
		// The grant is committed so the HTTP request, which runs on another session, can see it.
		Auto.Table grants = dao.auto().table("T_SYS_USER_FUNC");
		Record<String, Object> grant = rec("USER_ID", "ADMIN", "FUNC_ID", "DAOTX-F1");
		grants.save(grant);
		MybatisSqlSessionContext.commit();
		TestHttp admin = TestHttp.admin();
		// the revoke runs, then the grant's insert fails (FUNC_ID too long): the revoke is rolled back
		TestHttp.Response r = admin.post("/authorize/auth/grfs2u", TestHttp.FORM,
				"userID=ADMIN&revokeIDs=DAOTX-F1&grantIDs=" + StringUtils.repeat("F", 40));
		assertTrue(r.toString(), r.status != 200);
		assertEquals(1, grants.list(grant).size());
		// an action that returns has its writes committed
		assertEquals(200, admin.post("/authorize/auth/grfs2u", TestHttp.FORM, "userID=ADMIN&revokeIDs=DAOTX-F1").status);
		MybatisSqlSessionContext.closeSession(); // a fresh session: this thread's one caches its reads
		assertEquals(0, dao.auto().table("T_SYS_USER_FUNC").list(grant).size());
	}

	@Test
	public void jsonValuesComeBackAsJson() throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("k", "v");
		Auto.Table t = dao.auto().table(T);
		// A JSONObject written to the text column MEMO is read back as JSON. A List is read back
		// as a JSON array whose index 1 is "y".
		t.modify(rec("ID", "a1", "MEMO", obj));
		assertEquals("v", t.get("a1").getJSONObject("MEMO").getString("k"));
		t.modify(rec("ID", "a2", "MEMO", Arrays.asList("x", "y")));
		assertEquals("y", t.get("a2").getJSONArray("MEMO").getString(1));
	}
}
