/*
 * Exposes Windows service and process administration by running the wmic command-line tool and
 * parsing its text output. The listing endpoints run a "list brief" query, take the first output
 * line as column headers, and turn each later line into a record keyed by those headers through
 * split. The command endpoints build a wmic where-clause call, collect its output through
 * excuteCmd, and judge success by searching that text. Each spawned process has its standard input
 * closed at once and is passed to release in a finally block. Output is decoded with the
 * file.encoding property, falling back to GBK.
 */
package com.evvino.aeolus.pm.facade;

import com.evvino.aeolus.annotation.HttpMethod;
import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.annotation.PathParam;
import com.evvino.aeolus.annotation.QueryParam;
import com.evvino.aeolus.authorize.annotation.Level;
import com.evvino.aeolus.authorize.annotation.Permission;
import com.evvino.aeolus.authorize.utlis.LogUtils;
import com.evvino.aeolus.authorize.utlis.SystemParamUtils;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.FacadeException;
import com.evvino.aeolus.exception.ServiceException;
import com.evvino.aeolus.ext.rs.ResultVO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p>
 * Windows os
 * </p>
 * 
 */
@Permission(Level.SuperUserAccess)
@Path(value = "/pm/winos", desc = "Windows操作系统服务接口")
public class WinOS {

	// ~ Static Field Area
	
	private static Logger logger = LoggerFactory.getLogger(WinOS.class);

	// ~ Method Area

	/**
	 * 获取当前系统中的所有服务列表
	 * 
	 * @param data Aeolus
	 * @return 服务列表
	 */
	@Path(value = "service", desc = "获取当前系统中的所有服务列表")
	@HttpMethod("GET")
	public List<Record<String, Object>> getServiceList(AeolusData data)
			throws FacadeException {
		logger.debug(LogUtils.format("获取当前系统中的所有服务列表", data));
		Process process = null;
		InputStreamReader inr = null;
		BufferedReader br = null;
		try {
			// Arguments are passed as an array, so no shell parses them.
			process = Runtime.getRuntime().exec(
					new String[] { "wmic", "SERVICE", "list", "brief" });
			// Nothing is written to the child, so its standard input is closed right away.
			process.getOutputStream().close();
			inr = new InputStreamReader(process.getInputStream(),
					SystemParamUtils.getProperty("file.encoding", "GBK"));
			br = new BufferedReader(inr);
			// The first line is the header row; split turns it into the keys used for every later
			// line's values, matched by position.
			String line = br.readLine();
			List<String> headers = split(line);
			List<String> temp = null;
			List<Record<String, Object>> services = new LinkedList<Record<String, Object>>();
			Record<String, Object> service = null;
			while ((line = br.readLine()) != null) {
				if (StringUtils.isEmpty(line)) {
					continue;
				}
				service = new RecordImpl();
				temp = split(line);
				// Values are paired with headers by index, so each data line must split into at
				// least as many columns as the header row did.
				for (int i = 0; i < headers.size(); i++) {
					service.setColumn(headers.get(i), temp.get(i));
				}
				services.add(service);
			}
			return services;
		} catch (IOException e) {
			throw new ServiceException("", "获取服务列表时发生异常!", e);
		} finally {
			release(process);
		}
	}

	/**
	 * 使用 (U+0020) space 字符来分割 <br/>
	 * NOTE: 默认认为输入内容，行首没有以字符 '空字符' 作为开始
	 * 
	 * @param line
	 *            行内容
	 * @return 以空字符分割的字符串列表
	 */
	private static List<String> split(String line) {
		// A column ends at a run of two or more spaces, while a single space between non-space
		// characters stays inside the value. For "ab  cd  ", the space at index 2 is followed by
		// another, so "ab" is added and scanning resumes at c; "cd" is added the same way. A value
		// is only emitted when two spaces follow it.
		char[] chars = line.toCharArray();
		StringBuilder sb = new StringBuilder();
		List<String> columns = new LinkedList<String>();
		// 是否是字符串
		boolean inText = false;
		for (int i = 0; i < chars.length; i++) {
			// ~ 即非空字符
			if (chars[i] != ' ') {
				inText = true;
				sb.append(chars[i]);
				// ~ 数组已经到达尾部
			} else if (i == chars.length - 1) {
				continue;
			} else {
				// ~ 字符+空字符 , 不符合结束条件
				if (inText && chars[i] == ' ' && chars[i + 1] != ' '
						&& chars[i + 1] != '\r' && chars[i + 1] != '\n') {
					sb.append(chars[i]);
				} else if (inText && chars[i] == ' ' && chars[i + 1] == ' ') {
					columns.add(sb.toString());
					sb = new StringBuilder();
					// Skips the second space; the loop increment moves past it, and with inText
					// false any further padding spaces fall through both branches until the next
					// value starts.
					i = i + 1;
					inText = false;
				}

			}
		}
		return columns;
	}

	/**
	 * 执行服务的命令<br/>
	 *    命令值:<br/>
	 *    0: 停止服务,1: 启动服务,2: 重启服务<br/>
	 * 
	 * @param cmd
	 *            服务命令
	 * @param serviceName
	 *            服务名称
	 * @param data Aeolus
	 * @return ResultVO<String>
	 */
	@Path(value = "service/{cmd}", desc = "获取当前系统中的所有服务列表")
	@HttpMethod("POST")
	public ResultVO<String> excuteServiceCmd(@PathParam("cmd") int cmd,
			@QueryParam("sn") String serviceName, AeolusData data)
			throws FacadeException {
		logger.debug(LogUtils.format("获取当前系统中的所有服务列表", data));
		if (StringUtils.isEmpty(serviceName)) {
			throw new ServiceException("", "服务名称不允许为空!");
		}
		// 服务名称中不允许出现双引号, 防止篡改where条件
		if (StringUtils.contains(serviceName, "\"")) {
			throw new ServiceException("", "服务名称包含非法字符!");
		}
		String[] cmds = null;
		String result = null;
		ResultVO<String> rvo = new ResultVO<String>();
		boolean succ = false;
		// ~ 0: 停止服务
		if (cmd == 0) {
			cmds = new String[] { "wmic", "SERVICE", "where",
					new StringBuilder("name=\"").append(serviceName)
							.append("\"").toString(), "call", "stopservice" };
			result = excuteCmd(cmds);
			logger.info(LogUtils.format("执行停止命令,返回结果为：", result));
			rvo.setSuccess(success(result));
			rvo.setResult(result);
			return rvo;
			// ~ 1: 启动服务
		} else if (1 == cmd) {
			cmds = new String[] { "wmic", "SERVICE", "where",
					new StringBuilder("name=\"").append(serviceName)
							.append("\"").toString(), "call", "startservice" };
			result = excuteCmd(cmds);
			logger.info(LogUtils.format("执行启动命令,返回结果为：", result));
			succ = success(result);
			// After a successful start, the request thread waits five seconds before answering.
			if (succ) {
				sleep(5);
			}
			rvo.setSuccess(succ);
			rvo.setResult(result);
			return rvo;
			// ~ 2: 重启服务
		} else if (2 == cmd) {
			// 停止
			cmds = new String[] { "wmic", "SERVICE", "where",
					new StringBuilder("name=\"").append(serviceName)
							.append("\"").toString(), "call", "stopservice" };
			result = excuteCmd(cmds);
			logger.info(LogUtils.format("执行停止命令,返回结果为：", result));
			succ = success(result);
			// A failed stop ends the restart and returns the stop output; the service is not
			// started.
			if (!succ) {
				rvo.setSuccess(succ);
				rvo.setResult(result);
				return rvo;
			} else {
				// 重启
				sleep(15);
				cmds = new String[] { "wmic", "SERVICE", "where",
						new StringBuilder("name=\"").append(serviceName)
								.append("\"").toString(), "call",
						"startservice" };
				result = excuteCmd(cmds);
				logger.info(LogUtils.format("执行启动命令,返回结果为：", result));
				succ = success(result);
				if (succ) {
					sleep(5);
				}
				rvo.setSuccess(succ);
				rvo.setResult(result);
				return rvo;
			}
		} else {
			// Any cmd other than 0, 1 or 2 is rejected before wmic runs.
			throw new ServiceException("", "无效的命令!");
		}
	}

	/**
	 * Blocks the calling thread. An interrupt is logged without being rethrown, which ends the
	 * wait early.
	 */
	private void sleep(long second) {
		try {
			Thread.sleep(second * 1000);
		} catch (InterruptedException e) {
			logger.error(LogUtils.format("睡眠发生异常"), e);
		}
	}

	/**
	 * A plain substring test on the joined output; StringUtils.contains returns false for a null
	 * rs.
	 */
	private boolean success(String rs) {
		return StringUtils.contains(rs, "ReturnValue = 0");
	}

	/**
	 * Reads only standard output to the end, skipping blank lines and joining the rest with no
	 * separator, so the result is one line of text.
	 */
	private String excuteCmd(String[] cmds) throws ServiceException {
		Process process = null;
		InputStreamReader inr = null;
		BufferedReader br = null;
		try {
			process = Runtime.getRuntime().exec(cmds);
			process.getOutputStream().close();
			inr = new InputStreamReader(process.getInputStream(),
					SystemParamUtils.getProperty("file.encoding", "GBK"));
			br = new BufferedReader(inr);
			String line = null;
			StringBuilder sb = new StringBuilder();
			while ((line = br.readLine()) != null) {
				if (StringUtils.isEmpty(line)) {
					continue;
				}
				sb.append(line);
			}
			return sb.toString();
		} catch (IOException e) {
			throw new ServiceException("", "执行命令时发生异常!", e);
		} finally {
			release(process);
		}

	}

	/**
	 * A null process means exec itself threw. A failure closing stdout skips closing stderr, but
	 * destroy still runs.
	 */
	private static void release(Process process) {
		if (process == null) {
			return;
		}
		try {
			process.getInputStream().close();
			process.getErrorStream().close();
		} catch (IOException e) {
			logger.error(LogUtils.format("关闭进程流发生异常"), e);
		}
		process.destroy();
	}

	/**
	 * 获取当前系统中的所有进程列表
	 * 
	 * @param data Aeolus
	 * @return 进程列表
	 */
	@Path(value = "process", desc = "获取当前系统中的所有进程列表")
	@HttpMethod("GET")
	public List<Record<String, Object>> getProcessList(AeolusData data)
			throws FacadeException {
		logger.debug(LogUtils.format("获取当前系统中的所有服务列表", data));
		Process process = null;
		InputStreamReader inr = null;
		BufferedReader br = null;
		try {
			// Same header-then-rows parsing as getServiceList, applied to the process listing.
			process = Runtime.getRuntime().exec(
					new String[] { "wmic", "process", "list", "brief" });
			process.getOutputStream().close();
			inr = new InputStreamReader(process.getInputStream(),
					SystemParamUtils.getProperty("file.encoding", "GBK"));
			br = new BufferedReader(inr);
			String line = br.readLine();
			List<String> headers = split(line);
			List<String> temp = null;
			List<Record<String, Object>> services = new LinkedList<Record<String, Object>>();
			Record<String, Object> service = null;
			while ((line = br.readLine()) != null) {
				if (StringUtils.isEmpty(line)) {
					continue;
				}
				service = new RecordImpl();
				temp = split(line);
				for (int i = 0; i < headers.size(); i++) {
					service.setColumn(headers.get(i), temp.get(i));
				}
				services.add(service);
			}
			return services;
		} catch (IOException e) {
			throw new ServiceException("", "获取进程列表时发生异常!", e);
		} finally {
			release(process);
		}
	}

	/**
	 * 杀死进程
	 * 
	 * @param pid
	 *            进程ID
	 * @param data Aeolus
	 * @return ResultVO<String>
	 */
	@Path(value = "kill/{pid}", desc = "结束指定ID的进程")
	@HttpMethod("POST")
	public ResultVO<String> killProcess(@PathParam("pid") int pid,
			AeolusData data) throws FacadeException {
		logger.debug(LogUtils.format("结束指定ID的进程", data));
		// pid is an int, so the where argument holds only digits, e.g. processid="1234".
		String[] cmds = new String[] { "wmic", "process", "where",
				new StringBuilder("processid=\"").append(pid).append("\"")
						.toString(), "delete" };
		String result = excuteCmd(cmds);
		ResultVO<String> rvo = new ResultVO<String>();
		logger.info(LogUtils.format("结束指定ID的进程,返回结果为：", result));
		// Success is judged by the phrase "deletion successful" in the joined output.
		rvo.setSuccess(StringUtils.contains(result, "deletion successful"));
		rvo.setResult(result);
		return rvo;
	}
}
