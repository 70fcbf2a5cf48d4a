/*
 * A HashMap that serves as the response body for ajax calls. Every constructor puts the "msg" and
 * "success" keys, and callers can add any other entries. The string, integer and boolean getters
 * all read through getMapDataForString. toJSONString serializes the whole map with fastjson, so
 * every entry, including "error" once it is set, appears at the top level of the JSON.
 */
package com.evvino.aeolus.object;

import com.alibaba.fastjson.JSON;
import com.evvino.aeolus.utils.FxzUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * @Description ajax返回json结构
 */
@SuppressWarnings("ALL")
public class ResJson extends HashMap {

    /**
     * Starts as a failed result with an empty message, so a caller must call setSuccess(true) to
     * report success.
     */
    public ResJson() {
        this.put("msg", "");
        this.put("success", false);
    }

    public ResJson(boolean success, String msg) {
        this.put("msg", msg);
        this.put("success", success);
    }

    /**
     * The entries of map are added after msg and success, so a map holding either key overwrites
     * the value passed in. A null map makes putAll throw NullPointerException.
     */
    public ResJson(boolean success, String msg, Map<String, Object> map) {
        this.put("msg", msg);
        this.put("success", success);
        this.putAll(map);
    }

    /**
     * Builds a failed result whose message is a fixed failure prefix followed by the exception's
     * localized message. A null message appears as the text "null" through string concatenation.
     */
    public static ResJson getErrorInstance(Exception e) {
        return new ResJson(false, "操作失败:" + e.getLocalizedMessage());
    }

    public static ResJson getErrorInstance() {
        return new ResJson(false, "操作失败!");
    }

    /**
     * @param name
     * @param value
     * @return void
     * @Description 给key-value赋值
     */
    public void setMapData(String name, Object value) {
        this.put(name, value);
    }


    /**
     * @param name
     * @return Object
     * @Description 获取指定key-value对应的value
     */
    public Object getMapData(String name) {
        if (FxzUtils.isObjectNull(name)) {
            return null;
        } else {
            return this.get(name);//没有就返回null
        }
    }

    /**
     * @param name
     * @return java.lang.String
     * @Description 获取指定key-value对应的value并将之转为String
     */
    public String getMapDataForString(String name) {
        if (FxzUtils.isObjectNull(name)) {
            return null;
        } else {
            // A value that is not a String is converted with toString; a missing key gives null.
            return Objects.toString(getMapData(name), null);
        }
    }

    /**
     * @param name
     * @return java.lang.Integer
     * @Description 获取指定key-value对应的value并将之转为Integer
     */
    public Integer getMapDataForInteger(String name) {
        if (FxzUtils.isObjectNull(name)) {
            return null;
        } else {
            // A missing key reaches parseInt as null, and parseInt throws NumberFormatException
            // for it. It throws the same for text that is not a plain integer, such as "1.5".
            return Integer.parseInt(getMapDataForString(name));
        }
    }

    /**
     * @param name
     * @return java.lang.Boolean
     * @Description 获取指定key-value对应的value并将之转为Boolean
     */
    public Boolean getMapDataForBoolean(String name) {
        if (FxzUtils.isObjectNull(name)) {
            return null;
        } else {
            // parseBoolean gives true only for "true" in any case. Null, "1" or "yes" all give
            // false without throwing.
            return Boolean.parseBoolean(getMapDataForString(name));
        }
    }

    /**
     * @return java.lang.String
     * @Description 将ResJson解析成json格式
     */
    public String toJSONString() {
        return JSON.toJSONString(this);
    }

    public boolean isSuccess() {
        // Unboxing throws NullPointerException if "success" was removed or set to null. It throws
        // ClassCastException if setMapData stored a value there that is not a Boolean.
        return (Boolean) this.get("success");
    }

    public void setSuccess(boolean success) {
        this.put("success", success);
    }

    public Integer getError() {
        // No constructor sets "error", so this returns null until setError is called.
        return (Integer) this.get("error");
    }

    public void setError(Integer error) {
        this.put("error", error);
    }

    public String getMsg() {
        return (String) this.get("msg");
    }

    public void setMsg(String msg) {
        this.put("msg", msg);
    }

    public Map<String, Object> getMap() {
        // Returns this object itself, so changes made through the returned map change the
        // response.
        return this;
    }

    public void setMap(Map<String, Object> data) {
        // Merges into the existing entries rather than replacing them, so msg or success keys in
        // data overwrite the current values.
        this.putAll(data);
    }

}
