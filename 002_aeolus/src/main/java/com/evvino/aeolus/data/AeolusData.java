package com.evvino.aeolus.data;

import com.evvino.aeolus.HttpHeaders;
import com.evvino.aeolus.MediaType;
import com.evvino.aeolus.dao.data.Pageable;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.data.format.ColumnFormat;
import com.evvino.aeolus.exception.ValidateException;
import com.evvino.aeolus.util.MultiValueMap;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 存放打包好的交互数据
 */
public interface AeolusData extends Serializable {

    HttpServletRequest getHttpServletRequest();

    HttpServletResponse getHttpServletResponse();

    String getHttpMethod();

    /**
     * Only the path info of the request, not the full request URI.
     */
    String getRequestPath();

    /**
     * A parameter may hold several values, and getParam returns only the first.
     */
    MultiValueMap<String, Object> getParamsMap();

    <T> void addParam(String key, T val);

    MultiValueMap<String, String> getHeadersMap();
    /**
     * 根据名称，获取其值
     * @param key 名称
     * @param <T> 返回值类型
     * @return 返回值
     */
    <T> T getParam(String key);
    /**
     * 根据名称，获取其值
     * @param key 名称
     * @param defVal 默认值，如果key不存在，返回默认值
     * @param <T> 返回值类型
     * @return 返回值
     */
    <T> T getParam(String key, T defVal);
    /**
     * 根据名称，获取其值
     * @param key 名称
     * @param <T> 返回值类型
     * @return 返回值
     */
    <T> List<T> getParams(String key);

    String getHeader(String key);

    /**
     * All values of a header, where getHeader gives a single string.
     */
    List<String> getHeaders(String key);

    /**
     * Path variables come only from addPathParam and addPathParams.
     */
    String getPathParam(String key);

    Map<String, String> getPathParamsMap();

    void addPathParam(String key, String val);

    List<MediaType> getRequestAcceptMediaType();

    MediaType getRequestContentType();

    /**
     * Values added here are what getForwardResult returns.
     */
    void addForwardParam(String key, Object val);

    Map<String, ?> getForwardResult();
    /**
     * 获取单个Record
     * @return 由请求参数组成的记录
     */
    Record<String, Object> getRecord();
    /**
     * 获取多个Record
     * @param key 参数名称
     * @return 记录列表，参数不存在时返回null
     */
    List<Record<String, Object>> getRecords(String key);

    HttpHeaders getHttpHeaders();
    /**
     * 获取客户端IP
     * @return 字符串ip地址
     */
    String getClientIPAddress();
    /**
     * 获取基础路径，例如：http://127.0.0.1:9090/athena
     * @return 基础路径
     */
    String getBasePath();
    /**
     * 获取原始的JSON字符串，仅仅在本次交互的参数为JSON字符串的情况下使用，即如下参数格式
     * <br>
     * POST方法提交<br>
     * Content-Type=APPLICATION_JSON<br>
     * @return JSON字符串
     */
    String getJsonParam();
    /**
     * 获取应用的配置文件根路径
     * @return 应用的配置文件根路径
     */
    String getRootPath();
    /**
     * 添加一组PATH变量
     * @param pathParams path变量Map
     */
    void addPathParams(Map<String, String> pathParams);

    /**
     * 获取表单对应的记录
     * @param tableName tablename name
     * @return 记录
     */
    Record<String, Object> getTableRecord(String tableName) throws ValidateException ;

    /**
     * 获取表单对应的记录
     * @param dbid 数据库实例
     * @param tableName tablename name
     * @return 记录
     */
    Record<String, Object> getTableRecord(String dbid, String tableName) throws ValidateException ;
    /**
     * 获取表单对应的记录
     * @param dbid 数据库实例
     * @param columnFormat 参数校验器
     * @param tableName tablename name
     * @return 记录
     */
    Record<String, Object> getTableRecord(String dbid, String tableName, ColumnFormat columnFormat) throws ValidateException ;
    /**
     * 添加REDIRECT参数
     * @param key key
     * @param value 值
     */
    void addRedirectParam(String key, String value);
    /**
     * 获取重定向参数
     * @return 重定向参数
     */
    Map<String, String> getRedirectParams();
    /**
     * 获取请求Content-Type中的字符集
     * @return 字符集，未指定时返回null
     */
    Charset getRequestContentTypeCharset();

    /**
     * Reads the "page" (1-based) and "size" parameters and throws ValidateException when either is
     * empty.
     */
    Pageable getPageRequest() throws ValidateException ;
    /**
     * Same as getPageRequest, but the page size comes from the "rows" parameter.
     */
    @Deprecated
    Pageable getEasyUIPageRequest() throws ValidateException ;
}
