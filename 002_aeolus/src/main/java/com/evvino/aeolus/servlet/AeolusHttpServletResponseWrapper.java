/*
 * Response wrapper that keeps its own copy of the status and of every header set through it, so
 * both can be logged after processing. Each status or header method records the value locally and
 * then delegates to the wrapped response. The two toString methods render that copy; the timed one
 * also adds the request ID and the elapsed nanoseconds from AbstractHTTPServlet.
 */
package com.evvino.aeolus.servlet;

import com.alibaba.fastjson.JSON;
import com.evvino.aeolus.util.LinkedMultiValueMap;
import com.evvino.aeolus.util.MultiValueMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * 描述: 返回
 */
public class AeolusHttpServletResponseWrapper extends HttpServletResponseWrapper {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    /**
     * Stays at 200 unless setStatus or sendError is called through this wrapper.
     */
    private int status = HttpServletResponse.SC_OK;

    /**
     * Only calls made through this wrapper are recorded. Headers set by the container, or
     * Content-Type set through setContentType, do not appear here.
     */
    private MultiValueMap<String, Object> headers = new LinkedMultiValueMap<String, Object>();

    public AeolusHttpServletResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    /**
     * Both sendError variants record the code, so a logged error shows its status even though no
     * setStatus call was made.
     */
    @Override
    public void sendError(int sc, String msg) throws IOException {
        this.status = sc;
        super.sendError(sc, msg);
    }

    @Override
    public void sendError(int sc) throws IOException {
        this.status = sc;
        super.sendError(sc);
    }

    @Override
    public void setStatus(int sc, String sm) {
        this.status = sc;
        super.setStatus(sc, sm);
    }

    @Override
    public void setStatus(int sc) {
        this.status = sc;
        super.setStatus(sc);
    }

    public int getStatus() {
        return status;
    }

    /**
     * The add variants go through headers.add and the set variants below through headers.set,
     * mirroring the wrapped call.
     */
    @Override
    public void addDateHeader(String name, long date) {
        this.headers.add(name, date);
        super.addDateHeader(name, date);
    }

    @Override
    public void addHeader(String name, String value) {
        this.headers.add(name, value);
        super.addHeader(name, value);
    }

    @Override
    public void addIntHeader(String name, int value) {
        this.headers.add(name, value);
        super.addIntHeader(name, value);
    }

    /**
     * Date and int values are kept as Long and Integer objects rather than as formatted header
     * text.
     */
    @Override
    public void setDateHeader(String name, long date) {
        this.headers.set(name, date);
        super.setDateHeader(name, date);
    }

    @Override
    public void setHeader(String name, String value) {
        this.headers.set(name, value);
        super.setHeader(name, value);
    }

    @Override
    public void setIntHeader(String name, int value) {
        this.headers.set(name, value);
        super.setIntHeader(name, value);
    }

    /**
     * Date headers are stored as Long and int ones as Integer; they are returned as text.
     */
    public String getHeader(String name) {
        // Gives the first recorded value, or null if the name was never set through this wrapper.
        Object value = this.headers.getFirst(name);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * The names come from the key set of the recorded map.
     */
    public Collection<String> getHeaderNames() {
        return this.headers.keySet();
    }

    public Collection<String> getHeaders(String name) {
        List<String> values = new ArrayList<String>();
        // A name with no record gives an empty list rather than null.
        if (this.headers.get(name) != null) {
            for (Object value : this.headers.get(name)) {
                values.add(String.valueOf(value));
            }
        }
        return values;
    }

    /**
     * Gives the live map; changes made by callers show in later log output but never reach the
     * wrapped response.
     */
    public MultiValueMap<String, Object> getHeaders() {
        return this.headers;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(LINE_SEPARATOR);
        sb.append("-----------------------------------------------").append(LINE_SEPARATOR);
        sb.append("Response-Code: ").append(this.getStatus()).append(LINE_SEPARATOR);
        sb.append("Encoding: ").append(this.getCharacterEncoding()).append(LINE_SEPARATOR);
        sb.append("Content-Type: ").append(this.getContentType()).append(LINE_SEPARATOR);
        // The headers are serialized from the recorded map, so values appear in their stored
        // types, and dates appear as raw millisecond numbers.
        sb.append("Headers: ").append(JSON.toJSONString(this.getHeaders())).append(LINE_SEPARATOR);
        sb.append("-----------------------------------------------");
        return sb.toString();
    }

    /**
     * The time argument is the nanoTime difference measured around invoke.
     */
    public String toString(long busID, long time) {
        StringBuilder sb = new StringBuilder(LINE_SEPARATOR);
        sb.append("-----------------------------------------------").append(LINE_SEPARATOR);
        sb.append("ID: ").append(busID).append(LINE_SEPARATOR);
        sb.append("Time-Consuming: ").append(time).append(" ns(纳秒)").append(LINE_SEPARATOR);
        sb.append("Response-Code: ").append(this.getStatus()).append(LINE_SEPARATOR);
        sb.append("Encoding: ").append(this.getCharacterEncoding()).append(LINE_SEPARATOR);
        sb.append("Content-Type: ").append(this.getContentType()).append(LINE_SEPARATOR);
        sb.append("Headers: ").append(JSON.toJSONString(this.getHeaders())).append(LINE_SEPARATOR);
        sb.append("-----------------------------------------------");
        return sb.toString();
    }
}
