/*
 * Base servlet that routes every HTTP method through handleRequest around the subclass's invoke.
 * The request and response are wrapped first so they can be rendered for logging. Each call
 * receives an ID from a shared counter, and its request is logged before invoke runs. The response
 * is logged with the elapsed time in a finally block, so it is logged on every path. Exceptions
 * are mapped to a status code and a JSON error body, and only unexpected exceptions are rethrown
 * to the container.
 */
package com.evvino.aeolus.servlet;

import com.alibaba.fastjson.JSONObject;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.exception.RestfulException;
import com.evvino.aeolus.exception.ValidateException;
import com.evvino.aeolus.util.LogFormatUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractHTTPServlet extends HttpServlet {

    private static final long serialVersionUID = -7210803834905496344L;

    private static Logger logger = LoggerFactory
            .getLogger(AbstractHTTPServlet.class);

    /**
     * Static, so one sequence is shared by all instances and subclasses loaded by the same class
     * loader; the first ID is 1.
     */
    private static AtomicLong counter = new AtomicLong();

    protected void handleRequest(AeolusHttpServletRequestWrapper request,
                                 AeolusHttpServletResponseWrapper response)
            throws ServletException {
        // The ID links the request and response log lines, which may be separated by lines from
        // concurrent requests.
        long requestID = counter.incrementAndGet();
        if (logger.isInfoEnabled()) {
            logger.info(new StringBuilder("请求内容如下:").append(request.toString(requestID))
                    .toString());
        }
        // nanoTime measures elapsed time only; the difference is logged in nanoseconds.
        long startTime = System.nanoTime();
        // The request and response wrappers are passed to invoke, so status and headers set by the
        // subclass are recorded for the final log line.
        try {
            invoke(request, response);
        } catch (ValidateException e) {
            logger.error(LogFormatUtils.formatFrameMessage(new StringBuilder(
                    "第[").append(requestID).append("]号业务请求发生异常!").toString(),
                    getExceptionStackTrace(e)));
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writeAeolusException(response, e);
            return;
        } catch (RestfulException e) {
            logger.error(LogFormatUtils.formatFrameMessage(new StringBuilder(
                    "第[").append(requestID).append("]号业务请求发生异常!").toString(),
                    getExceptionStackTrace(e)));
            response.setStatus(e.getStatus());
            writeAeolusException(response, e);
            return;
        } catch (AeolusException e) {
            logger.error(LogFormatUtils.formatFrameMessage(new StringBuilder(
                    "第[").append(requestID).append("]号业务请求发生异常!").toString(),
                    getExceptionStackTrace(e)));
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            writeAeolusException(response, e);
            return;
        } catch (Exception e) {
            logger.error(LogFormatUtils.formatFrameMessage(new StringBuilder(
                    "第[").append(requestID).append("]号业务请求发生异常!").toString(),
                    getExceptionStackTrace(e)));
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            writeInfo(response, getExceptionString("", "服务器发生异常!"));
            // Rethrown so the container also sees the failure; the finally block still logs the
            // response first.
            throw new ServletException(e);
        } finally {
            // Runs on each return above as well, so error responses are timed and logged too.
            long endTime = System.nanoTime();
            if (logger.isInfoEnabled()) {
                logger.info(new StringBuilder("响应内容如下:").append(
                        response.toString(requestID, endTime - startTime))
                        .toString());
            }
        }

    }

    /**
     * Renders the full stack trace as text for the log; a null input gives null.
     */
    private static String getExceptionStackTrace(Throwable t) {
        if (t == null) {
            return null;
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private static String getExceptionString(String errorCode, String errorDesc) {
        // The true flag makes the object keep insertion order, so the body reads errorCode,
        // errorDesc, success, for example {"errorCode":"","errorDesc":"...","success":false}.
        JSONObject json = new JSONObject(true);
        // String.valueOf turns a null code into the text "null" rather than omitting the key.
        json.put("errorCode", String.valueOf(errorCode));
        json.put("errorDesc", String.valueOf(errorDesc));
        json.put("success", false);
        return json.toJSONString();
    }

    private static void writeInfo(HttpServletResponse response, String message) {
        // Set before getWriter, since the servlet API ignores a charset set after the writer is
        // obtained. A write failure is only logged, because the status has already been set.
        response.setContentType("text/html;charset=utf-8");
        try {
            PrintWriter pw = response.getWriter();
            pw.write(message);
            pw.flush();
        } catch (IOException ex) {
            logger.error(LogFormatUtils.formatFrameMessage("输出异常信息失败"), ex);
        }
    }

    private static void writeAeolusException(HttpServletResponse response,
                                             AeolusException e) {
        // Same as writeInfo, but the body is built from the exception's own code and description.
        response.setContentType("text/html;charset=utf-8");
        try {
            PrintWriter pw = response.getWriter();
            pw.write(getExceptionString(e.getErrorCode(), e.getErrorDesc()));
            pw.flush();
        } catch (IOException ex) {
            logger.error(LogFormatUtils.formatFrameMessage("输出异常信息失败"), ex);
        }
    }

    /**
     * Subclasses do the actual work here; any AeolusException they throw becomes a JSON error
     * response.
     */
    protected abstract void invoke(HttpServletRequest request,
                                   HttpServletResponse response) throws AeolusException;

    /**
     * Each of the seven methods overrides the HttpServlet default the same way, so all of them
     * share one path.
     */
    @Override
    protected void doDelete(HttpServletRequest request,
                            HttpServletResponse response) throws ServletException, IOException {

        AeolusHttpServletRequestWrapper req = new AeolusHttpServletRequestWrapper(
                request);
        AeolusHttpServletResponseWrapper resp = new AeolusHttpServletResponseWrapper(
                response);
        handleRequest(req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest request,
                         HttpServletResponse response) throws ServletException, IOException {

        AeolusHttpServletRequestWrapper req = new AeolusHttpServletRequestWrapper(
                request);
        AeolusHttpServletResponseWrapper resp = new AeolusHttpServletResponseWrapper(
                response);
        handleRequest(req, resp);

    }

    @Override
    protected void doHead(HttpServletRequest request,
                          HttpServletResponse response) throws ServletException, IOException {

        AeolusHttpServletRequestWrapper req = new AeolusHttpServletRequestWrapper(
                request);
        AeolusHttpServletResponseWrapper resp = new AeolusHttpServletResponseWrapper(
                response);
        handleRequest(req, resp);

    }

    @Override
    protected void doOptions(HttpServletRequest request,
                             HttpServletResponse response) throws ServletException, IOException {

        AeolusHttpServletRequestWrapper req = new AeolusHttpServletRequestWrapper(
                request);
        AeolusHttpServletResponseWrapper resp = new AeolusHttpServletResponseWrapper(
                response);
        handleRequest(req, resp);

    }

    @Override
    protected void doPost(HttpServletRequest request,
                          HttpServletResponse response) throws ServletException, IOException {

        AeolusHttpServletRequestWrapper req = new AeolusHttpServletRequestWrapper(
                request);
        AeolusHttpServletResponseWrapper resp = new AeolusHttpServletResponseWrapper(
                response);
        handleRequest(req, resp);

    }

    @Override
    protected void doPut(HttpServletRequest request,
                         HttpServletResponse response) throws ServletException, IOException {

        AeolusHttpServletRequestWrapper req = new AeolusHttpServletRequestWrapper(
                request);
        AeolusHttpServletResponseWrapper resp = new AeolusHttpServletResponseWrapper(
                response);
        handleRequest(req, resp);

    }

    @Override
    protected void doTrace(HttpServletRequest request,
                           HttpServletResponse response) throws ServletException, IOException {

        AeolusHttpServletRequestWrapper req = new AeolusHttpServletRequestWrapper(
                request);
        AeolusHttpServletResponseWrapper resp = new AeolusHttpServletResponseWrapper(
                response);
        handleRequest(req, resp);

    }

}
