/*
 * Lists and changes Logback logger levels at runtime through the SLF4J factory, which is cast to
 * Logback's LoggerContext. Both endpoints deal only with loggers that have an explicitly set
 * level. Inherited-only loggers are neither listed nor modified.
 */
package com.evvino.aeolus.authorize.facade;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.evvino.aeolus.annotation.HttpMethod;
import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.annotation.Service;
import com.evvino.aeolus.authorize.utlis.LogUtils;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.FacadeException;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path(value = "/logger", desc = "Logger服务接口")
public class LoggerFacade {

	private static Logger logger = LoggerFactory.getLogger(LoggerFacade.class);

	@Path(value = "", desc = "获取当前系统中定义的所有Logger对象")
	@HttpMethod(value = "GET")
	public List<Record<String, Object>> getSystemLoggers() throws FacadeException {

		logger.debug(LogUtils.format("获取当前系统中定义的所有Logger对象"));

		// The cast throws ClassCastException if SLF4J is bound to a backend other than Logback.
		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		List<ch.qos.logback.classic.Logger> logs = loggerContext.getLoggerList();

		List<Record<String, Object>> loggers = new LinkedList<Record<String, Object>>();
		if (logs == null || logs.isEmpty()) {
			return loggers;
		}

		Record<String, Object> lg = null;

		for (ch.qos.logback.classic.Logger log : logs) {

			// A null level means the logger only inherits one, so it is left out of the result.
			if (log.getLevel() == null) {
				continue;
			}

			lg = new RecordImpl();
			lg.put("LOGGER_NAME", log.getName());
			lg.put("LEVEL", log.getLevel().levelStr);
			// ADDITIVITY tells whether the logger also writes to its ancestors' appenders.
			lg.put("ADDITIVITY", log.isAdditive());

			loggers.add(lg);
		}

		return loggers;
	}

	@Path(value = "modify", desc = "修改Logger对象")
	@Service
	public void modifyLogger(AeolusData data) throws FacadeException {

		logger.debug(LogUtils.format("修改Logger对象", data));

		Record<String, Object> lg = data.getRecord();

		String loggerName = lg.getString("LOGGER_NAME");
		String level = lg.getString("LEVEL");
		Boolean additivity = lg.getBoolean("ADDITIVITY");

		// Without both a name and a level the call returns without changing anything.
		if (StringUtils.isNotEmpty(loggerName) && StringUtils.isNotEmpty(level)) {

			LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

			// Logback creates an unknown name on request, but such a logger has no level, so the
			// check below leaves it untouched.
			ch.qos.logback.classic.Logger logc = loggerContext.getLogger(loggerName);

			if (logc != null && logc.getLevel() != null) {
				// Logback's toLevel maps an unrecognised string to DEBUG, so a bad LEVEL value
				// lowers the logger to DEBUG rather than failing.
				logc.setLevel(Level.toLevel(level));
				if (additivity != null) {
					logc.setAdditive(additivity);
				}
			}
		}

	}
}
