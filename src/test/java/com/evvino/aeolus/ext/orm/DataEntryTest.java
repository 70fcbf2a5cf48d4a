/*
 * Exercises the DataEntryImpl builder on a scratch table, TEST_ORM, in the program's database.
 * Values are set with setProperty, columns and order with select and orderBy, and conditions
 * through and() or or(). The built statement runs via persist() as add, load, count, page, top,
 * get, modify or remove. The table is created and emptied once and committed before the tests.
 * After each test, any uncommitted work is rolled back and the session closed. N_TIME holds
 * timestamps converted from date strings, so the timestamp conditions can be checked against day
 * and month bounds.
 */
package com.evvino.aeolus.ext.orm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.evvino.aeolus.dao.ActiveRecordDAOImpl;
import com.evvino.aeolus.dao.data.Page;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.exception.DAOException;
import com.evvino.aeolus.ext.dao.context.MybatisSqlSessionContext;
import com.evvino.aeolus.ext.orm.impl.DataEntryImpl;
import com.evvino.aeolus.test.WebAppServer;
import com.evvino.aeolus.util.TimestampUtils;

/**
 * The ORM API (DataEntryImpl) on the program's H2 database, after the program has started.
 */
public class DataEntryTest {

	/**
	 * Concatenated into raw SQL in start.
	 */
	private static final String TABLE = "TEST_ORM";

	@BeforeClass
	public static void start() throws Exception {
		WebAppServer.base();
		try {
			// IF NOT EXISTS together with the DELETE lets a second run in the same JVM start on an
			// empty table, because the in-memory database outlives its connections.
			ActiveRecordDAOImpl.getInstance().sql("CREATE TABLE IF NOT EXISTS " + TABLE
					+ " (ID VARCHAR(10) PRIMARY KEY, V_NAME VARCHAR(50), N_AGE INT, N_TIME BIGINT)").update();
			ActiveRecordDAOImpl.getInstance().sql("DELETE FROM " + TABLE).update();
			MybatisSqlSessionContext.commit();
		} finally {
			// The finally block closes the session even if one of the statements throws.
			MybatisSqlSessionContext.closeSession();
		}
	}

	@After
	public void close() {
		// Discards anything a test left uncommitted, for example after a failed assertion, before
		// the session is closed.
		MybatisSqlSessionContext.rollback();
		MybatisSqlSessionContext.closeSession();
	}

	private static long time(String value) throws Exception {
		// Turns "yyyy-MM-dd HH:mm:ss" text into the long that is stored in the BIGINT column
		// N_TIME.
		return TimestampUtils.getTimestamp(value, "yyyy-MM-dd HH:mm:ss");
	}

	private static List<Object> ids(List<Record<String, Object>> rows) {
		List<Object> ids = new ArrayList<Object>();
		for (Record<String, Object> row : rows) {
			ids.add(row.get("ID"));
		}
		return ids;
	}

	/**
	 * Builds the expected ID list; comparing it with ids(...) checks order as well as content.
	 */
	private static List<Object> list(Object... values) {
		List<Object> l = new ArrayList<Object>();
		for (Object v : values) {
			l.add(v);
		}
		return l;
	}

	@Test
	public void writesQueriesAndPagesThroughDataEntry() throws Exception {
		Object[][] rows = { { "1", "tom", 20, "2020-01-01 10:00:00" }, { "2", "tony", 30, "2020-01-31 23:00:00" },
				{ "3", "jerry", 40, "2020-02-15 00:00:00" }, { "4", "anna", 50, "2019-12-31 23:59:59" } };
		for (Object[] r : rows) {
			// Each add must report exactly one affected row.
			assertEquals(1, new DataEntryImpl(TABLE).setProperty("ID", r[0]).setProperty("V_NAME", r[1])
					.setProperty("N_AGE", r[2]).setProperty("N_TIME", time((String) r[3])).persist().add());
		}
		MybatisSqlSessionContext.commit();

		// select + orderBy + like
		DataEntry entry = new DataEntryImpl(TABLE).select("ID", "V_NAME").orderBy("N_AGE", "DESC");
		// "o" matches tom (age 20) and tony (age 30) but not jerry or anna. Descending age
		// therefore gives IDs 2 then 1, which also shows that like matches inside the name.
		entry.and().like("V_NAME", "o");
		List<Record<String, Object>> found = entry.persist().load();
		assertEquals(list("2", "1"), ids(found));
		// select limits the returned columns, so N_AGE is absent from the record.
		assertFalse(found.get(0).containsKey("N_AGE"));

		// and(): in + greaterThan; or(): two alternatives
		entry = new DataEntryImpl(TABLE);
		// IDs 1, 2 and 3 have ages 20, 30 and 40. The condition greater than 25 keeps 2 and 3, so
		// the count is 2.
		entry.and().in("ID", new Object[] { "1", "2", "3" }).greaterThan("N_AGE", 25);
		assertEquals(2, entry.persist().count());
		entry = new DataEntryImpl(TABLE).orderBy("ID", "ASC");
		// or() joins the two equalTo conditions with OR: anna is ID 4 and jerry is ID 3, which
		// sorted by ID gives 3, 4.
		entry.or().equalTo("V_NAME", "anna").equalTo("V_NAME", "jerry");
		assertEquals(list("3", "4"), ids(entry.persist().load()));

		// dates: a whole month, and the inclusive bounds take the whole day
		entry = new DataEntryImpl(TABLE).orderBy("ID", "ASC");
		// The month "2020-01" at both ends covers all of January. tom (01-01 10:00) and tony
		// (01-31 23:00) fall inside it, while anna (2019-12-31 23:59:59) and jerry (February) fall
		// outside.
		entry.and().timestampBetween("N_TIME", "2020-01", "2020-01");
		assertEquals(list("1", "2"), ids(entry.persist().load()));
		entry = new DataEntryImpl(TABLE).orderBy("ID", "ASC");
		entry.and().timestampGreaterThanOrEqualTo("N_TIME", "2020-01-01");
		assertEquals(list("1", "2", "3"), ids(entry.persist().load()));
		entry = new DataEntryImpl(TABLE).orderBy("ID", "ASC");
		// tony at 23:00 on 01-31 is included, so the upper bound reaches to the end of that day.
		entry.and().timestampLessThanOrEqualTo("N_TIME", "2020-01-31");
		assertEquals(list("1", "2", "4"), ids(entry.persist().load()));
		entry = new DataEntryImpl(TABLE).orderBy("ID", "ASC");
		// tom at 10:00 on 2020-01-01 is excluded, so the strict bound lies past the whole of that
		// day.
		entry.and().timestampGreaterThan("N_TIME", "2020-01-01");
		assertEquals(list("2", "3"), ids(entry.persist().load()));

		// page, top, get
		entry = new DataEntryImpl(TABLE).orderBy("N_AGE", "ASC");
		// Pages are zero-based. Ages 20, 30, 40 and 50 in pages of 3 put only anna (ID 4) on page
		// 1, with a total of 4.
		Page<Record<String, Object>> page = entry.persist().page(1, 3);
		assertEquals(4, page.getTotalElements());
		assertEquals(list("4"), ids(page.getContent()));
		assertEquals(list("1", "2", "3"), ids(entry.persist().page(0, 3).getContent()));
		assertEquals(list("1", "2"), ids(new DataEntryImpl(TABLE).orderBy("N_AGE", "ASC").persist().top(2)));
		entry = new DataEntryImpl(TABLE);
		entry.and().equalTo("ID", "3");
		assertEquals("jerry", entry.persist().get().get("V_NAME"));

		// modify and remove take the conditions
		entry = new DataEntryImpl(TABLE).setProperty("N_AGE", 41);
		entry.and().equalTo("ID", "3");
		assertEquals(1, entry.persist().modify());
		entry = new DataEntryImpl(TABLE);
		entry.and().equalTo("N_AGE", 41);
		assertEquals("3", entry.persist().get().get("ID"));
		entry = new DataEntryImpl(TABLE);
		// Matches tom and tony. Removing them leaves jerry and anna, so the count that follows is
		// 2.
		entry.and().likeRight("V_NAME", "to");
		assertEquals(2, entry.persist().remove());
		assertEquals(2, new DataEntryImpl(TABLE).persist().count());
		// Makes the edits durable; the DELETE in start clears them on the next run.
		MybatisSqlSessionContext.commit();
	}

	@Test
	public void refusesWithItsErrorCodes() throws Exception {
		try {
			// The empty table name is refused by the constructor itself.
			new DataEntryImpl("");
			fail();
		} catch (DAOException e) {
			assertEquals("ORM-0000", e.getErrorCode());
			assertEquals("表名不能为空!", e.getErrorDesc());
		}
		try {
			// A modify with no condition is refused with ORM-0011.
			new DataEntryImpl(TABLE).setProperty("N_AGE", 1).persist().modify();
			fail("an update without a condition");
		} catch (DAOException e) {
			assertEquals("ORM-0011", e.getErrorCode());
			assertTrue(e.getErrorDesc().length() > 0);
		}
		try {
			// in() throws for an empty list as soon as the condition is added, before persist is
			// ever called.
			new DataEntryImpl(TABLE).and().in("ID", new ArrayList<Object>());
			fail();
		} catch (DAOException e) {
			assertEquals("ORM-0003", e.getErrorCode());
		}
		try {
			// An unknown table surfaces only when load runs, with code "0010", which has no ORM-
			// prefix.
			new DataEntryImpl("NO_SUCH_TABLE").persist().load();
			fail();
		} catch (DAOException e) {
			assertEquals("0010", e.getErrorCode());
		}
	}
}
