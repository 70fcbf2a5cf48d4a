package com.evvino.aeolus.util;

/**
 * Ant风格路径匹配器({var}模板、?、*、**)，沿用spring-core的AntPathMatcher。
 */
public class AntPathMatcher extends org.springframework.util.AntPathMatcher implements PathMatcher {

}
