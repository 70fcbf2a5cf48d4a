/*
 * Both methods hand proxy creation to Enhancer: duang also passes the fully qualified class name
 * as an identifier, while newDuang passes only the class.
 */
package com.evvino.aeolus.aop;

/**
 * 代理对象创建工具
 *  
 */
public class Duang {

    private Duang() {
    }

    /**
     * 以目标类的类名为标识，创建目标类的代理对象
     */
    public static <T> T duang(Class<T> targetClass) {
        return Enhancer.enhance(targetClass.getName(), targetClass);
    }

    /**
     * 创建目标类新的代理对象
     */
    public static <T> T newDuang(Class<T> targetClass) {
        return Enhancer.enhance(targetClass);
    }

}
