/*
 * Inherited, documented runtime marker annotation for methods; it has no members, so only its
 * presence on a method carries meaning.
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
public @interface Service {
	
}
