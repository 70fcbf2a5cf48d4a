/*
 * Wraps one servlet request and response and carries everything a handler reads from or adds to
 * that exchange: request parameters in a multi-value map, path variables, forward and redirect
 * maps, parsed headers and a base URL built once at construction. Parameters and path variables
 * are filled through addParam and addPathParam(s); the getters then read a first value, a whole
 * list, or assemble a Record from them. getTableRecord takes column metadata from
 * DBMetadataContext and converts the parameter named after each column with a ColumnFormat. The
 * two paging methods read a page number and size from parameters and turn a page counted from one
 * into a zero-based index.
 */
package com.evvino.aeolus.data;

import com.evvino.aeolus.HttpHeaders;
import com.evvino.aeolus.HttpHeadersImpl;
import com.evvino.aeolus.JsonToStringStyle;
import com.evvino.aeolus.MediaType;
import com.evvino.aeolus.dao.data.PageRequest;
import com.evvino.aeolus.dao.data.Pageable;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.dao.metadata.Column;
import com.evvino.aeolus.data.format.ColumnFormat;
import com.evvino.aeolus.data.format.DefaultColumnFormat;
import com.evvino.aeolus.exception.ValidateException;
import com.evvino.aeolus.ext.metadata.DBMetadataContext;
import com.evvino.aeolus.servlet.listener.AeolusConfigListener;
import com.evvino.aeolus.util.CollectionUtils;
import com.evvino.aeolus.util.LinkedMultiValueMap;
import com.evvino.aeolus.util.MultiValueMap;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;

public class AeolusDataImpl implements AeolusData {

    private static final long serialVersionUID = -8055958177545928609L;

    /**
     * getJsonParam reads the first value stored in params under this key and casts it to String.
     */
    private static final String JSON_STRING_KEY="AEOLUS-INPUT-JSON-STRING";

    private HttpServletRequest request;

    private HttpServletResponse response;

    /**
     * Each key can hold several values; getParam and getJsonParam read only the first, while
     * getParams, getRecords and getRecord see the whole list.
     */
    private MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();

    private Map<String, String> pathParams = new HashMap<>();

    private Map<String, Object> forwardResultParams = null;

    private HttpHeaders httpHeaders = null;

    private String basePath = null;

    private Map<String, String> redirectParams= null;

    public AeolusDataImpl(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
        this.httpHeaders = new HttpHeadersImpl(request);
        this.forwardResultParams = new HashMap<>();
        this.redirectParams= new HashMap<>();
        String path = request.getContextPath();
        // A "serverPort" attribute on the servlet context takes precedence over the port the
        // request arrived on; it must be a String or the cast throws ClassCastException.
        String servetPort=(String)this.request.getSession().getServletContext().getAttribute("serverPort");
        if(StringUtils.isEmpty(servetPort)){
            servetPort=new StringBuilder().append(this.request.getServerPort()).toString();
        }
        basePath = new StringBuilder().append(this.request.getScheme()).
                append("://").
                append(this.request.getServerName()).
                append(":").
                append(servetPort).
                append(path).toString();
    }

    public HttpServletRequest getHttpServletRequest() {
        return request;
    }

    public HttpServletResponse getHttpServletResponse() {
        return response;
    }

    public String getHttpMethod() {
        return request.getMethod();
    }

    public String getRequestPath() {
        return request.getPathInfo();
    }

    public MultiValueMap<String, Object> getParamsMap() {
        return params;
    }

    public MultiValueMap<String, String> getHeadersMap() {
        return httpHeaders.getRequestHeaders();
    }


    public String getHeader(String name) {
        return httpHeaders.getHeaderString(name);
    }

    public List<String> getHeaders(String key) {
        return httpHeaders.getRequestHeader(key);
    }

    public String getPathParam(String key) {
        return pathParams.get(key);
    }

    public Map<String, String> getPathParamsMap() {
        return pathParams;
    }

    public void addPathParam(String key, String val) {
        pathParams.put(key, val);
    }

    public List<MediaType> getRequestAcceptMediaType() {
        return httpHeaders.getAcceptableMediaTypes();
    }

    public MediaType getRequestContentType() {
        return httpHeaders.getMediaType();
    }

    public Map<String, ?> getForwardResult() {
        return forwardResultParams;
    }

    public void addForwardParam(String key, Object val) {
        forwardResultParams.put(key, val);
    }

    public HttpHeaders getHttpHeaders() {
        return httpHeaders;
    }

    /**
     * Renders the request summary in JSON style; client IP and request path are read live from the
     * request, not cached.
     */
    public String toString() {
        return new ToStringBuilder(this, JsonToStringStyle.JSON_STYLE).
                append("httpMethod", getHttpMethod()).
                append("requestPath", getRequestPath()).
                append("clientIP", getClientIPAddress()).
                append("params", params).
                append("pathParams", pathParams).
                append("basePath", basePath).
                append("httpHeaders", httpHeaders).toString();
    }

    public String getBasePath() {
        return basePath;
    }

    public String getClientIPAddress() {
        return request.getRemoteAddr();
    }

    @Override
    public List<Record<String, Object>> getRecords(String key) {
        // Returns null when the key is absent, but an empty list when the key exists and none of
        // its values is a Record; non-Record values are skipped without error.
        List<Object> values = this.params.get(key);
        if (values == null){
            return null;
        }
        List<Record<String, Object>> temp = new LinkedList<>();

        for (Object obj : values) {
            if (obj instanceof Record) {
                temp.add((Record<String, Object>) obj);
            }
        }
        return temp;
    }

    public String getJsonParam() {
        return (String)this.params.getFirst(JSON_STRING_KEY);
    }

    /**
     * Reads the system property whose name comes from AeolusConfigListener; the result is null if
     * that property was never set.
     */
    public String getRootPath() {
        return System.getProperty(AeolusConfigListener.getRootPathKey());
    }

    public void addPathParams(Map<String, String> pms) {
        this.pathParams.putAll(pms);
    }

    public Record<String,Object> getTableRecord(String tableName) throws ValidateException {
        return this.getTableRecord(null,tableName,null);
    }

    public Record<String,Object> getTableRecord(String dbid,String tableName) throws ValidateException {
        return this.getTableRecord(dbid,tableName,null);
    }

    /**
     * A null format falls back to DefaultColumnFormat. Every metadata column gets an entry, even
     * when no parameter of that name exists, because parseValue then receives null; a
     * ValidateException from parseValue aborts the whole record.
     */
    public Record<String,Object> getTableRecord(String dbid,String tableName, ColumnFormat columnFormat) throws ValidateException {
        if(columnFormat==null){
            columnFormat=new DefaultColumnFormat();
        }
        Record<String,Object> record=new RecordImpl<>();
        List<Column> columns= DBMetadataContext.getTableColumns(dbid,tableName);
        if(columns==null){//表中没有列,返回一个空的记录
            return record;
        }
        //validate cloumn'value
        for(Column column:columns){
            record.setColumn(column.getName(),columnFormat.parseValue(column,this.getParam(column.getName())));
        }
        return record;
    }

    @Override
    public void addRedirectParam(String key, String value) {
        redirectParams.put(key,value);
    }

    @Override
    public Map<String, String> getRedirectParams() {
        return redirectParams;
    }

    @Override
    public Pageable getPageRequest () throws ValidateException {
        // Both "page" and "size" must be non-empty or ValidateException "0007" is thrown;
        // non-numeric text throws NumberFormatException instead. Example: page=3, size=20 gives
        // PageRequest(2, 20), while page=0 stays 0 and a negative page is passed unchanged.
        String pageNumber=this.getParam("page");
        String pageSize=this.getParam("size");
        if(StringUtils.isEmpty(pageNumber) || StringUtils.isEmpty(pageSize)){
            throw new ValidateException("0007");
        }

        int p= Integer.parseInt(pageNumber);
        if(p>0){
            p--;
        }

        return new PageRequest(p,Integer.parseInt(pageSize));
    }

    @Override
    public Record<String, Object> getRecord() {
        // Flattens all parameters into one record: a key with one value stores that value, a key
        // with several stores the whole list, and an empty list stores null. Example: a=[1],
        // b=[x,y] gives a=1, b=[x,y].
        Record<String,Object> record=new RecordImpl<>();
        if(this.params==null || this.params.isEmpty()){
            return record;
        }
        Set<String> keys=this.params.keySet();
        List<Object> values=null;
        for (String key:keys) {
            values=this.params.get(key);
            if(CollectionUtils.isEmpty(values)){
                record.setColumn(key,null);
            }else if(1==values.size()){
                record.setColumn(key,values.get(0));
            }else{
                record.setColumn(key,values);
            }
        }
        return record;
    }

    @Override
    public Charset getRequestContentTypeCharset() {
        // Example: "application/json; charset=UTF-8" splits on ";" into two parts; the second,
        // trimmed and split on "=", gives ["charset","UTF-8"], so UTF-8 is returned. Only the
        // segment right after the media type is examined.
        String contentType=httpHeaders.getHeaderString("content-type");
        if(StringUtils.isEmpty(contentType)){
            return null;
        }
        String[] cts=StringUtils.split(contentType,";");
        if(1>=cts.length){
            return null;
        }
        String ct=cts[1];
        cts=StringUtils.split(StringUtils.trim(ct),"=");
        if(2==cts.length && StringUtils.equalsIgnoreCase("charset",cts[0])){
            try {
                return Charset.forName(cts[1]);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public Pageable getEasyUIPageRequest() throws ValidateException {
        String pageNumber=this.getParam("page");
        // Same conversion as getPageRequest, except the size comes from the "rows" parameter.
        String pageSize=this.getParam("rows");
        if(StringUtils.isEmpty(pageNumber) || StringUtils.isEmpty(pageSize)){
            throw new ValidateException("0007");
        }

        int p= Integer.parseInt(pageNumber);
        if(p>0){
            p--;
        }

        return new PageRequest(p,Integer.parseInt(pageSize));
    }

    /**
     * The cast is unchecked; asking for the wrong type fails with ClassCastException where the
     * caller assigns the result.
     */
    public <T> T getParam(String key){
        return (T)params.getFirst(key);
    }

    @Override
    public <T> void addParam(String key, T val) {
        this.params.add(key,val);
    }

    @Override
    public <T> T getParam(String key, T defVal) {
        T value=(T)params.getFirst(key);
        // The default replaces only an absent key or a null first value; an empty string is
        // returned as is.
        return value==null?defVal:value;
    }

    @Override
    public <T> List<T> getParams(String key) {
        // Returns the map's own list, so changes made through it alter the stored parameters.
        return (List<T>)params.get(key);
    }
}
