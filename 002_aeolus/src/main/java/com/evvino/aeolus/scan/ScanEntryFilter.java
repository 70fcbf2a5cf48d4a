/*
 * Predicate for ClasspathScanner.scan(filter); returning true keeps the entry.
 */
package com.evvino.aeolus.scan;

/**
 * 描述:
 * 对应路径开关
 */
public interface ScanEntryFilter {

    boolean accept(ScanEntry entry);
}
