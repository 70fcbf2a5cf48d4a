/*
 * Method-level runtime annotation, inherited and documented, carrying a path prefix and suffix
 * that default to "/" and ".jsp".
 */
package com.evvino.aeolus.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Forward {

	String prefix() default "/";
	
	String suffix() default ".jsp";
}
