package com.evvino.aeolus.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobExecutionContext;

import com.evvino.aeolus.dao.ActiveRecordDAO;
import com.evvino.aeolus.dao.ActiveRecordDAOImpl;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.exception.ServiceException;
import com.evvino.aeolus.ext.dao.context.MybatisSqlSessionContext;
import com.evvino.aeolus.test.WebAppServer;
import com.evvino.aeolus.timer.job.AeolusBaseJob;
import com.evvino.aeolus.timer.job.AeolusJob;

/**
 * The timer plug-in as the program starts it (listener, config &lt;plugins&gt;, context-param
 * aeolusTimerConfigLocation). The test classpath's aeolus-timer.xml declares the jobs below.
 */
public class AeolusTimerPlugInTest {

	private static final AtomicInteger FAILED_RUNS = new AtomicInteger();

	/** Writes one row per run: job name, trigger name and the configured parameter. */
	static void record(AeolusJobExecutionContext jobContext) throws ServiceException {
		JobExecutionContext quartz = jobContext.getJobExecutionContext();
		ActiveRecordDAO dao = jobContext.getActiveRecordDAO();
		dao.sql("CREATE TABLE IF NOT EXISTS TEST_TIMER_RUN (V_JOB VARCHAR(100), V_TRIGGER VARCHAR(100), V_LABEL VARCHAR(100))").update();
		dao.sql("INSERT INTO TEST_TIMER_RUN (V_JOB, V_TRIGGER, V_LABEL) VALUES (#{job}, #{trigger}, #{label})")
				.setParam("job", quartz.getJobDetail().getKey().getName())
				.setParam("trigger", quartz.getTrigger().getKey().getName())
				.setParam("label", quartz.getMergedJobDataMap().getString("label")).insert();
	}

	public static class RecordingAeolusJob implements AeolusJob {
		public void run(AeolusJobExecutionContext jobContext) throws ServiceException {
			record(jobContext);
		}
	}

	public static class RecordingBaseJob extends AeolusBaseJob {
		public void run(AeolusJobExecutionContext jobContext) throws ServiceException {
			record(jobContext);
			if ("true".equals(jobContext.getJobExecutionContext().getMergedJobDataMap().getString("fail"))) {
				FAILED_RUNS.incrementAndGet();
				throw new ServiceException("", "test job fails after writing");
			}
		}
	}

	@BeforeClass
	public static void start() {
		WebAppServer.base();
	}

	private static Set<String> runs() throws Exception {
		Set<String> runs = new HashSet<String>();
		try {
			for (Record<String, Object> r : ActiveRecordDAOImpl.getInstance()
					.sql("SELECT DISTINCT V_JOB, V_TRIGGER, V_LABEL FROM TEST_TIMER_RUN").list()) {
				runs.add(r.getString("V_JOB") + "|" + r.getString("V_TRIGGER") + "|" + r.getString("V_LABEL"));
			}
		} catch (Exception e) {
			// the table appears with the first run
		} finally {
			MybatisSqlSessionContext.closeSession();
		}
		return runs;
	}

	/** Runs of the unnamed job, one per trigger. */
	private static int baseRuns(Set<String> runs) {
		int n = 0;
		for (String run : runs) {
			n += run.endsWith("|from-base-job") ? 1 : 0;
		}
		return n;
	}

	@Test
	public void declaredJobsRunOnTheirTriggers() throws Exception {
		Set<String> expected = new HashSet<String>();
		expected.add("aeolus-job|every-second|from-aeolus-job");
		expected.add("aeolus-job|every-other-second|from-aeolus-job");
		Set<String> runs = runs();
		for (int i = 0; i < 100 && !(runs.containsAll(expected) && baseRuns(runs) == 2
				&& FAILED_RUNS.get() > 0); i++) {
			Thread.sleep(100);
			runs = runs();
		}
		assertTrue(runs.toString(), runs.containsAll(expected));
		// an unnamed job gets a generated name, its trigger the job's
		assertTrue(runs.toString(), runs.toString().matches(".*AEOLUS-JOB-NAME-\\d+\\|AEOLUS-JOB-NAME-\\d+\\|from-base-job.*"));
		// its second unnamed trigger gets a generated name of its own and runs too
		assertEquals(runs.toString(), 2, baseRuns(runs));
		// the failing run was rolled back
		assertTrue(FAILED_RUNS.get() > 0);
		assertFalse(runs.toString(), runs.toString().contains("rolled-back"));
	}
}
