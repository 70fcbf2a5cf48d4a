/*
 * Runtime annotation giving the Level a type or method requires; subclasses inherit a class-level
 * use.
 */
package com.evvino.aeolus.authorize.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 角色权限要求注解
 */
@Inherited
@Target({ElementType.TYPE,ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Permission {

	// A bare @Permission means Force, the level just below SuperUserAccess.
	Level value() default Level.Force;
}
