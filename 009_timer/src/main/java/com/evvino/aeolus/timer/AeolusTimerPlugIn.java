/*
 * Starts Quartz scheduling from a timer configuration file when the plug-in is initialised, and
 * shuts the scheduler down in destroy. init reads the file location from a servlet init parameter
 * and sets up the shared job context. It then runs three steps in a fixed order. First it maps
 * each configured job class to a Quartz Job class, then it builds one JobDetail per job keyed by
 * the job's id, and finally it schedules each cron trigger against the JobDetail it references.
 * The two maps are instance state: earlier steps fill them and later steps read them.
 */
package com.evvino.aeolus.timer;

import com.evvino.aeolus.context.AeolusContext;
import com.evvino.aeolus.dao.ActiveRecordDAOImpl;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.plugin.AeolusPlugIn;
import com.evvino.aeolus.timer.config.TimerConfig;
import com.evvino.aeolus.timer.config.TimerConfigFactory;
import com.evvino.aeolus.timer.job.AeolusJob;
import com.evvino.aeolus.timer.util.AeolusQuartzJobProxyUtils;
import com.evvino.aeolus.util.Assert;
import com.evvino.aeolus.util.LogFormatUtils;
import com.evvino.aeolus.util.ResourceUtils;
import com.evvino.aeolus.web.util.WebUtils;

import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AeolusTimerPlugIn implements AeolusPlugIn {
	
	/**
	 * Name of the servlet init parameter that holds the configuration file path. init refuses to
	 * continue without it.
	 */
	private static final String CONFIG_LOCATION = "aeolusTimerConfigLocation";
	
	private static Logger logger = LoggerFactory.getLogger(AeolusTimerPlugIn.class);
	
	/**
	 * Static counters, so generated numbers keep rising across all plug-in instances in the JVM
	 * and are never reused.
	 */
	private static AtomicLong ncount = new AtomicLong();
	
	private static AtomicLong gcount = new AtomicLong();
	
	//存储job类对应的quartz的job代理类
	private Map<String, Class<? extends Job>> quartzJobProxyClass = new HashMap<String, Class<? extends Job>>();
	
	/**
	 * JobDetails keyed by the job id from the configuration. A repeated id overwrites the earlier
	 * entry.
	 */
	private Map<String, JobDetail> jobDetails = new HashMap<String, JobDetail>();

	/**
	 * Keyed by class name, so a class shared by several jobs is resolved once. Job is tested
	 * before AeolusJob, so a class implementing both is used as-is and gets no proxy. A class
	 * implementing neither aborts the whole startup with ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	private void generateJobProxyClass(TimerConfig tc) throws Exception {
		logger.debug(LogFormatUtils.formatFrameMessage("开始生成Job代理!", new Object[0]));
		
		Collection<Record<String, Object>> jbs = tc.getJobs();
		Class<?> targetClass = null;
		String targetClassName = null;
		for (Record<String, Object> jb : jbs) {
			targetClass = (Class<?>)jb.get("class");
			targetClassName = targetClass.getName();
			
			if (!quartzJobProxyClass.containsKey(targetClassName)) {
				if (Job.class.isAssignableFrom(targetClass)) {
					quartzJobProxyClass.put(targetClassName, 
							(Class<? extends Job>)targetClass);
					continue;
				}
				if (AeolusJob.class.isAssignableFrom(targetClass)) {
					quartzJobProxyClass.put(targetClassName, 
							AeolusQuartzJobProxyUtils.getJobProxyClass(
									(Class<? extends AeolusJob>)targetClass));
					continue;
				}
				throw new ClassCastException("job class必须是"+Job.class.getName()
						+"的实现,或者是"+AeolusJob.class.getName()+"的实现!");
			}
		}
		
		logger.debug(LogFormatUtils.formatFrameMessage("Job代理生成结束!", new Object[0]));
	}
	
	/**
	 * Returns null for a class that generateJobProxyClass has not mapped, so it must run after
	 * that step.
	 */
	private Class<? extends Job> getProxyClass(Class<?> clazz) {
		return quartzJobProxyClass.get(clazz.getName());
	}
	
	/**
	 * A missing name or group is generated and written back into the job record with setColumn.
	 * startup later reads a job's name and group through tc.getJob as the fallback for a trigger.
	 * Example: the first job with neither set becomes AEOLUS-JOB-NAME-1 in AEOLUS-JOB-GROUP-1.
	 * Params are copied into the JobDataMap only when present and non-empty.
	 */
	@SuppressWarnings("unchecked")
	private void generateJobDetails(TimerConfig tc) {
		logger.debug(LogFormatUtils.formatFrameMessage("开始生成JobDetail!", new Object[0]));
		
		Collection<Record<String, Object>> jbs = tc.getJobs();
		Class<?> targetClass = null;
		Class<? extends Job> proxy = null;
		
		String id = null;
		String desc = null;
		String name = null;
		String group = null;
		Map<String, String> pms = null;
		for (Record<String, Object> jb : jbs) {
			id = jb.getString("id");
			desc = jb.getString("desc");
			
			name = jb.getString("name");
			if (StringUtils.isEmpty(name)) {
				name = generateJobName();
				jb.setColumn("name", name);
			}
			
			group = jb.getString("group");
			if (StringUtils.isEmpty(group)) {
				group = generateJobGroupName();
				jb.setColumn("group", group);
			}
			
			targetClass = (Class<?>)jb.get("class");
			proxy = getProxyClass(targetClass);
			
			JobBuilder jbd = JobBuilder.newJob(proxy).withIdentity(name, group);
			if (StringUtils.isNotEmpty(desc)) {
				jbd.withDescription(desc);
			}
			JobDetail jobDetail = jbd.build();
			
			pms = (Map<String, String>)jb.get("params");
			if (pms != null && !pms.isEmpty()) {
				jobDetail.getJobDataMap().putAll(pms);
			}
			
			jobDetails.put(id, jobDetail);
		}
		
		logger.debug(LogFormatUtils.formatFrameMessage("JobDetail生成结束!", new Object[0]));
	}
	
	private String generateJobName() {
		return "AEOLUS-JOB-NAME-"+ncount.incrementAndGet();
	}
	
	private String generateJobGroupName() {
		return "AEOLUS-JOB-GROUP-"+gcount.incrementAndGet();
	}
	
	/**
	 * Triggers without their own name or group take the referenced job's; a further unnamed trigger
	 * of the same job gets a generated name. Quartz keeps job and
	 * trigger keys apart, so the identical identity does not clash.
	 */
	private void startup(TimerConfig tc) throws Exception {
		logger.debug(LogFormatUtils.formatFrameMessage("开始启动定时器环境!", new Object[0]));
		
		Class<? extends SchedulerFactory> sfc = tc.getSchedulerFactoryClass();
		// newInstance needs a public no-argument constructor on the configured factory class.
		SchedulerFactory schedulerFactory = sfc.newInstance();
		Scheduler scheduler = schedulerFactory.getScheduler();
		
		List<Record<String, Object>> ts = tc.getTriggers();
		
		String jobID = null;
		String desc = null;
		String name = null;
		String group = null;
		String expression = null;
		
		JobDetail job = null;
		
		try {
		for (Record<String, Object> tri : ts) {
			jobID = tri.getString("ref");
			desc = tri.getString("desc");
			name = tri.getString("name");
			expression = tri.getString("cron-expression");
			
			if (StringUtils.isEmpty(name)) {
				name = tc.getJob(jobID).getString("name");
			}
			
			group = tri.getString("group");
			if (StringUtils.isEmpty(group)) {
				group = tc.getJob(jobID).getString("group");
			}
			// A generated name is used only when the trigger gave no name of its own and the
			// borrowed key is already taken. Example: job J in group G has two unnamed triggers.
			// The first gets key (J, G); the second finds that key taken and becomes, say,
			// AEOLUS-JOB-NAME-3 in G.
			if (StringUtils.isEmpty(tri.getString("name")) && scheduler.checkExists(TriggerKey.triggerKey(name, group))) {
				name = generateJobName();
			}
			
			// A ref with no JobDetail leaves job null, so the key check below fails and control
			// reaches the shutdown path.
			job = jobDetails.get(jobID);

			// Quartz rejects an invalid cron expression here with an exception, which also ends in
			// the shutdown path.
			CronScheduleBuilder scheduleBuilder = CronScheduleBuilder.cronSchedule(expression);
			TriggerBuilder<CronTrigger> trib = TriggerBuilder.newTrigger()
					.withIdentity(name, group).withSchedule(scheduleBuilder);
			if (StringUtils.isNotEmpty(desc)) {
				trib.withDescription(desc);
			}
			// 同一个job的后续trigger只登记trigger, 再次登记job会被Quartz拒绝
			if (scheduler.checkExists(job.getKey())) {
				scheduler.scheduleJob(trib.forJob(job).build());
				continue;
			}
			// The first trigger of a job registers the job and the trigger together in one call.
			CronTrigger cronTrigger = trib.build();
			
			scheduler.scheduleJob(job, cronTrigger);
		}
		
		// Started only after every trigger is registered, so no job fires while the configuration
		// is half loaded.
		scheduler.start();
		} catch (Exception e) {
			// Shuts down the partly built scheduler before rethrowing, so its threads do not
			// outlive the failed start. init then wraps the error.
			scheduler.shutdown();
			throw e;
		}
		// The cast relies on init having created an AeolusJobExecutionContextImpl. The scheduler
		// is stored only after a successful start, and destroy reaches it through this shared
		// context.
		AeolusJobExecutionContextImpl ajeci = (AeolusJobExecutionContextImpl)AeolusJobExecutionContextImpl.getAeolusJobExecutionContext();
		ajeci.setScheduler(scheduler);
		
		logger.debug(LogFormatUtils.formatFrameMessage("定时器环境启动完成!", new Object[0]));
	}
	
	/**
	 * Shutdown errors are logged rather than thrown, so tearing down the plug-in does not fail
	 * because of the scheduler.
	 */
	public void destroy() {
		logger.debug(LogFormatUtils.formatFrameMessage("开始停止定时器调度程序!", new Object[0]));
		
		try {
			AeolusJobExecutionContextImpl.getAeolusJobExecutionContext().getScheduler().shutdown();
		} catch (SchedulerException e) {
			logger.error(LogFormatUtils.formatFrameMessage("定时器调度程序停止失败!", new Object[0]), e);
		}
		
		logger.debug(LogFormatUtils.formatFrameMessage("定时器调度程序停止结束!", new Object[0]));
	}

	public void init(ServletContext servletContext, AeolusContext aeolusContext) throws AeolusException {
		logger.debug(LogFormatUtils.formatFrameMessage("初始化定时任务插件!", new Object[0]));
		
		String location = servletContext.getInitParameter(CONFIG_LOCATION);
		Assert.notNull(location,"请配置正确的"+CONFIG_LOCATION+"参数,"
				+"正确指定定时器配置文件的路径!");
		
		// Must run before startup, which stores the scheduler in this context.
		AeolusJobExecutionContextImpl.init(servletContext, aeolusContext, 
				ActiveRecordDAOImpl.getInstance());
		
		TimerConfig tc = null;
		
		try {
			//读取并解析定时器配置
			if (StringUtils.startsWithAny(location, new String[]{"/WEB-INF/", "WEB-INF/"})) {
				location = WebUtils.getRealPath(servletContext, location);
			}
			URL url = ResourceUtils.getURL(location);
			tc = TimerConfigFactory.createTimerConfig(url);
			
			//1.生成job类对应的Quartz job代理
			generateJobProxyClass(tc);
			
			//2.生成JobDetail
			generateJobDetails(tc);
			
			//3.启动定时器环境
			startup(tc);
		} catch (Exception e) {
			// Any failure while parsing, building proxies or JobDetails, or starting the scheduler
			// is rethrown as one AeolusException with code ATP-0001, keeping the cause.
			throw new AeolusException("ATP-0001", "定时任务插件启动失败!", e);
		}
		
		logger.debug(LogFormatUtils.formatFrameMessage("定时任务插件初始化完成!", new Object[0]));
	}
}
