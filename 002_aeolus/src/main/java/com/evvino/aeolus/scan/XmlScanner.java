/*
 * Returns the names of every non-directory entry ending in ".xml" across the whole classpath, in
 * scan order. A new ClasspathScanner is built with no packages set, so jars found through META-INF
 * are included and duplicate names are not merged.
 */
package com.evvino.aeolus.scan;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class XmlScanner {

    public static List<String> scan() throws Exception {

        // Directory entries are rejected even if their names end in ".xml".
        ScanEntryFilter filter = new ScanEntryFilter() {
            @Override
            public boolean accept(ScanEntry entry) {
                String name = entry.getName();
                if (!entry.isDirectory() && StringUtils.endsWith(name, ".xml")) {
                    return true;
                }
                return false;
            }
        };
        List<ScanEntry> entrys = ClasspathScanner.create().scan(filter);
        List<String> xmls = new LinkedList<String>();
        for (ScanEntry entry : entrys) {
            xmls.add(entry.getName());
        }
        return xmls;
    }
}
