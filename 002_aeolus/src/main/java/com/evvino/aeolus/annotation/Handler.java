/*
 * Runtime annotation for types or methods, inherited and documented, whose single required value
 * names a class extending the handler package's Handler type.
 */
package com.evvino.aeolus.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Handler {
	
	Class<? extends com.evvino.aeolus.handler.Handler> value();
}
