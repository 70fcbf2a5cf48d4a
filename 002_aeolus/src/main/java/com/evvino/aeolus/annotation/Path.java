package com.evvino.aeolus.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 服务路径:类上为服务基础路径,方法上为服务方法路径
 */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Path {

	/** 服务路径,可含{变量} **/
	String value();

	/** 服务描述 **/
	String desc() default "";
}
