/*
 * Runtime-retained method annotation listing the response media types a service method can
 * produce, for matching against the request Accept header.
 */
package com.evvino.aeolus.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 服务方法可输出的响应类型(Accept)
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Produces {

	String[] value();
}
