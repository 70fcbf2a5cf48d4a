/*
 * Holds one timer setup in memory: job descriptions keyed by job ID, trigger descriptions in the
 * order added, and the SchedulerFactory class to use, which defaults to StdSchedulerFactory. Jobs
 * and triggers go in through chained add calls that validate each entry before storing it. A
 * trigger's ref is looked up among jobs already added, so jobs must be added before the triggers
 * that point at them.
 */
package com.evvino.aeolus.timer.config;

import com.evvino.aeolus.dao.data.Record;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;

/**
 * 定时器配置参数类
 * 
 * 
 */
public class TimerConfig {

	private Class<? extends SchedulerFactory> schedulerFactoryClass = StdSchedulerFactory.class;

	// Job集合
	// key:jobID;value:job信息
	private Map<String, Record<String, Object>> jobs = null;

	// Trigger集合
	private List<Record<String, Object>> triggers = null;

	public TimerConfig() {
		jobs = new HashMap<String, Record<String, Object>>();
		triggers = new LinkedList<Record<String, Object>>();
	}

	/**
	 * 添加Job
	 * 
	 * @param jobID
	 * @param job
	 *            对应一个Job的信息
	 * @return
	 */
	public TimerConfig addJob(String jobID, Record<String, Object> job) {
		// Duplicate IDs are rejected before validation runs, so a second "j1" fails even if its
		// name and group differ from the first.
		if (jobs.containsKey(jobID)) {
			throw new RuntimeException("重复的Job ID!");
		}
		// Runs before put, so the scan in validateJob sees only earlier jobs and never matches the
		// new job against itself.
		this.validateJob(job);
		jobs.put(jobID, job);
		return this;
	}

	/**
	 * 验证Job的正确性
	 * 
	 * @param job
	 */
	private void validateJob(Record<String, Object> job) {
		if (job == null) {
			throw new RuntimeException("Job信息不允许为NULL!");
		}
		String im = job.getString("name");
		String gn = job.getString("group");
		// If name or group is missing or empty, the job is accepted without the uniqueness scan,
		// so jobs lacking either one may share a name.
		if (StringUtils.isEmpty(im) || StringUtils.isEmpty(gn)) {
			return ;
		}
		Collection<Record<String, Object>> jbs = this.getJobs();
		String name = null;
		String group = null;
		for (Record<String, Object> jb : jbs) {
			name = jb.getString("name");
			group = jb.getString("group");
			// Example: a job with name "n" and group "g", added after another job with the same
			// pair, fails here even though its ID is new.
			if (StringUtils.equals(im, name) && StringUtils.equals(gn, group)) {
				throw new RuntimeException("重复的Job name与group!");
			}
		}
	}

	/**
	 * 添加Trigger
	 * 
	 * @param trigger
	 * @return
	 */
	public TimerConfig addTrigger(Record<String, Object> trigger) {
		this.validateTrigger(trigger);
		triggers.add(trigger);
		return this;
	}

	/**
	 * 验证trigger的正确性
	 * 
	 * @param trigger
	 */
	private void validateTrigger(Record<String, Object> trigger) {
		if (trigger == null) {
			throw new RuntimeException("Trigger信息不允许为NULL!");
		}
		String im = trigger.getString("name");
		String gn = trigger.getString("group");
		// Returning here also skips the ref lookup below, so a trigger without both name and group
		// is stored without checking that its job exists.
		if (StringUtils.isEmpty(im) || StringUtils.isEmpty(gn)) {
			return ;
		}
		String ref = trigger.getString("ref");// 与此trigger相对应的Job
		// getJob returns null for any ID that was not added through addJob.
		if (this.getJob(ref) == null) {
			throw new RuntimeException("Trigger对应的Job不存在!");
		}
		String name = null;
		String group = null;
		for (Record<String, Object> t : triggers) {
			name = t.getString("name");
			group = t.getString("group");
			if (StringUtils.equals(im, name) && StringUtils.equals(gn, group)) {
				throw new RuntimeException("重复的Trigger name与group!");
			}
		}
	}

	/**
	 * @return schedulerFactoryClass
	 */
	public Class<? extends SchedulerFactory> getSchedulerFactoryClass() {
		return schedulerFactoryClass;
	}

	/**
	 * @param schedulerFactoryClass
	 *            要设置的 schedulerFactoryClass
	 */
	public void setSchedulerFactoryClass(
			Class<? extends SchedulerFactory> schedulerFactoryClass) {
		this.schedulerFactoryClass = schedulerFactoryClass;
	}

	/**
	 * @return jobs
	 */
	public Collection<Record<String, Object>> getJobs() {
		// Returns the map's live values view, so jobs added later show up in a collection obtained
		// earlier.
		return jobs.values();
	}

	public Record<String, Object> getJob(String jobID) {
		return jobs.get(jobID);
	}

	/**
	 * @return triggers
	 */
	public List<Record<String, Object>> getTriggers() {
		// Hands out the internal list itself, so entries added to it directly bypass
		// validateTrigger.
		return triggers;
	}

}
