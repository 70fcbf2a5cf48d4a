/*
 * Lists the resources visible to the thread's context class loader as flat entries, walking whole
 * jars and directory trees on disk. The constructor captures the loader and the root directory
 * once. setScanPackages then selects one of two modes: the whole classpath (the root directory
 * plus the owner of every META-INF), or only the locations of the named packages. scan() turns
 * URLs into Resources via getScanUrls and getScanResources, then expands each Resource through
 * scanJar or scanFile. The public methods filter or reshape that entry list.
 */
package com.evvino.aeolus.scan;

import com.evvino.aeolus.util.ResourceUtils;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.commons.lang.StringUtils;

/**
 * 描述:
 * 指定THREAD_CONTEXT_CLASSLOADER
 * 1)从根目录扫描对应的jar包和文件目录
 * 2)指定特定包路径扫描对应的jar包和文件目录
 */
public class ClasspathScanner {

    /**
     * Anchor resource name: in whole-classpath mode every root holding a META-INF is found through
     * it.
     */
    private static final String META_INF_DIR = "META-INF";

    /**
     * Captured from the creating thread in the constructor and used for every later lookup, even
     * when scanning runs on another thread.
     */
    private ClassLoader calssLoader;

    private List<String> scanPackages = null;

    /**
     * Result of getResource(""), normally the first directory root; may be null, and is then
     * skipped in getScanUrls.
     */
    private URL classPathURL = null;

    /**
     * Filesystem form of classPathURL with a trailing separator, such as "/app/classes/"; stays
     * null unless the root URL is a file URL. getBasePath strips it, and getScanResources compares
     * against it.
     */
    private String classPath = null;


    /**
     * Pairs a scanned URL with the local file to walk; for a jar, target is the archive itself,
     * not the entry the URL points into.
     */
    protected class Resource {

        private URL url;

        private File target;

        private boolean jar;

        public Resource(URL url, File target, boolean jar) {
            super();
            this.url = url;
            this.target = target;
            this.jar = jar;
        }

        public URL getUrl() {
            return url;
        }

        public File getTarget() {
            return target;
        }

        public boolean isJar() {
            return jar;
        }
    }


    private ClasspathScanner() throws IOException {
        calssLoader = Thread.currentThread().getContextClassLoader();
        // The empty name resolves to a classpath root directory, not to a jar entry.
        classPathURL = calssLoader.getResource("");
        if (classPathURL != null && ResourceUtils.isFileURL(classPathURL)) {
            // The separator is appended so that later prefix removal leaves a relative path
            // without a leading slash.
            classPath = new StringBuilder(ResourceUtils.getFile(classPathURL).getPath())
                    .append(File.separatorChar).toString();
        }
    }

    /**
     * 创建实例
     *
     * @return 实例
     * @throws IOException
     */
    public static ClasspathScanner create() throws IOException {
        return new ClasspathScanner();
    }


    /**
     * 利用过滤器过滤需要扫描的路径列表
     *
     * @param filter 过滤器,为空时返回全部
     * @return 过滤后的扫描条目
     */
    public List<ScanEntry> scan(ScanEntryFilter filter)
            throws IOException, URISyntaxException {
        List<ScanEntry> entrys = this.scan();
        List<ScanEntry> result = new LinkedList<ScanEntry>();
        for (ScanEntry entry : entrys) {
            // A null filter keeps every entry.
            if (filter != null) {
                if (filter.accept(entry)) {
                    result.add(entry);
                }
            } else {
                result.add(entry);
            }
        }
        return result;
    }

    /**
     * 获取所有包名称
     *
     * @return 排序后的包名称列表
     * @throws IOException
     * @throws URISyntaxException
     */
    public List<String> getAllPackageNames() throws IOException,
            URISyntaxException {
        List<ScanEntry> entrys = scan();
        Set<String> pkgNames = new LinkedHashSet<String>();
        for (ScanEntry entry : entrys) {
            if (entry.isDirectory()) {
                // Jar directory names end in "/", so "com/foo/" becomes "com.foo." and removeEnd
                // trims it to "com.foo"; the set drops duplicates seen in several roots.
                pkgNames.add(getPackageName(entry.getName()));
            }
        }
        List<String> pkgs = new LinkedList<String>();
        pkgs.addAll(pkgNames);
        Collections.sort(pkgs);
        return pkgs;
    }

    /**
     * 获取所有类名称
     *
     * @return 排序后的类名称列表
     * @throws IOException
     * @throws URISyntaxException
     */
    public List<String> getAllClassNames() throws IOException,
            URISyntaxException {
        List<ScanEntry> entrys = scan();
        Set<String> cns = new LinkedHashSet<String>();
        String entryName = null;
        for (ScanEntry entry : entrys) {
            entryName = entry.getName();
            // Inner classes survive as "Outer$Inner" because only the suffix is checked.
            if (!entry.isDirectory() && StringUtils.endsWith(entryName, ".class")) {
                cns.add(getClassName(entryName));
            }
        }
        List<String> classNames = new LinkedList<String>();
        classNames.addAll(cns);
        Collections.sort(classNames);
        return classNames;
    }

    /**
     * 获取类名称
     *
     * @param clsName
     * @return 类名称
     */
    protected String getClassName(String clsName) {
        String name = StringUtils.replace(clsName, "/", ".");
        // Example: "com/foo/Bar.class" becomes "com.foo.Bar".
        return StringUtils.substringBeforeLast(name, ".class");
    }

    /**
     * 获取包名称
     *
     * @param pkgName
     * @return 包名称
     */
    protected String getPackageName(String pkgName) {
        String name = StringUtils.replace(pkgName, "/", ".");
        return StringUtils.removeEnd(name, ".");
    }

    /**
     * 扫描需要的包列表
     *
     * @return 扫描条目列表
     */
    protected List<ScanEntry> scan() throws IOException, URISyntaxException {
        List<Resource> resources = getScanResources();
        List<ScanEntry> entrys = new LinkedList<ScanEntry>();
        // Null and empty package lists both mean whole-classpath mode.
        boolean byPackage = scanPackages != null && !scanPackages.isEmpty();
        for (Resource resource : resources) {
            if (resource.isJar()) {
                // Takes the path inside the jar URL: "jar:file:/x.jar!/com/foo/" gives "com/foo".
                // The whole jar is still read, so the prefix decides which entries stay.
                String prefix = StringUtils.removeEnd(
                        StringUtils.substringAfter(resource.getUrl().toString(), "!/"), "/");
                for (ScanEntry se : scanJar(resource.getTarget())) {
                    // Appending "/" keeps "com/foo" from matching "com/foobar/...". An empty
                    // prefix, or whole-classpath mode, keeps the whole jar.
                    if (!byPackage || prefix.length() == 0 || se.getName().startsWith(prefix + "/")) {
                        entrys.add(se);
                    }
                }
            } else {
                // In package mode a directory target sits below the root, so its entries are named
                // relative to the root; in whole-classpath mode the target is a root, and names
                // start at its top.
                String basePath = byPackage ? getBasePath(resource.getTarget()) : "";
                entrys.addAll(scanFile(resource.getTarget(), basePath));
            }
        }
        return entrys;
    }

    /**
     * 获取根路径
     *
     * @param file
     * @return 相对类路径的根路径
     */
    private String getBasePath(File file) {
        // Example: classPath "/app/classes/" and file "/app/classes/com/foo" give
        // "/app/classes/com/foo/", then "com/foo/" after removal, then "com/foo" once separators
        // become "/" and the trailing one is stripped.
        String path = new StringBuilder(file.getPath())
                .append(File.separatorChar).toString();
        return StringUtils.removeEnd(StringUtils.replace(StringUtils.remove(path, classPath),
                File.separator, "/"), "/");
    }


    /**
     * 扫描单独的jar
     *
     * @param file
     * @return 扫描条目列表
     */
    protected List<ScanEntry> scanJar(File file)
            throws IOException {
        // Each entry keeps the jar file as its file, and the name is the path inside the jar.
        JarFile jar = new JarFile(file);
        try {
            List<ScanEntry> entrys = new LinkedList<ScanEntry>();
            ScanEntry se = null;
            Enumeration<JarEntry> entries = jar.entries();
            JarEntry entry = null;
            while (entries.hasMoreElements()) {
                entry = entries.nextElement();
                se = new ScanEntry(entry.getName(), file, entry.isDirectory());
                entrys.add(se);
            }
            return entrys;
        } finally {
            // Closes the archive even if reading entries fails midway.
            jar.close();
        }
    }

    /**
     * 扫描磁盘文件
     *
     * @param file     指定文件,文件/文件夹
     * @param basePath 设置文件基础路径
     * @return 扫描条目列表
     */
    protected List<ScanEntry> scanFile(File file, String basePath) {
        List<ScanEntry> entrys = new LinkedList<ScanEntry>();
        ScanEntry se = null;

        // A plain file gives a single entry named by its bare name, without basePath.
        if (file.isFile()) {
            se = new ScanEntry(file.getName(), file, file.isDirectory());
            entrys.add(se);
            return entrys;
        }

        // listFiles returns null when the path is not a readable directory, which yields an empty
        // list; child order is whatever the filesystem reports.
        File[] files = file.listFiles();
        if (files != null) {

            File temp = null;
            for (int index = 0; index < files.length; index++) {
                temp = files[index];
                // A directory entry is added before its contents, and the recursion extends the
                // name prefix, so "com" then "com/foo" then "com/foo/Bar.class".
                if (temp.isDirectory()) {
                    //设定当前目录
                    se = new ScanEntry(buildScanEntryName(basePath, temp.getName()), temp,
                            temp.isDirectory());
                    entrys.add(se);
                    entrys.addAll(scanFile(temp, buildScanEntryName(basePath, temp.getName())));
                } else {
                    se = new ScanEntry(buildScanEntryName(basePath, temp.getName()), temp, temp.isDirectory());
                    entrys.add(se);
                }
            }
            return entrys;
        }
        return entrys;
    }

    /**
     * 构造路径
     *
     * @param basePath
     * @param entryName
     * @return 条目路径
     */
    private String buildScanEntryName(String basePath, String entryName) {
        // An empty base means the entry is at the root, so no leading "/" is added.
        if (StringUtils.isEmpty(basePath)) {
            return entryName;
        } else {
            return new StringBuilder(basePath).append("/").append(entryName).toString();
        }
    }

    /**
     * 获取扫描路径
     *
     * @return 扫描路径列表
     * @throws IOException
     */
    protected List<URL> getScanUrls() throws IOException {
        List<URL> urls = new LinkedList<URL>();
        // Package mode turns "com.foo" into "com/foo" and asks for every resource of that name, so
        // each jar or directory holding the package contributes one URL.
        if (scanPackages != null && !scanPackages.isEmpty()) {
            String pkg = null;
            for (String pkgName : scanPackages) {
                pkg = StringUtils.replace(pkgName, ".", "/");
                // Removes duplicate URLs within one package; URLs repeated across different
                // packages are still listed once per package.
                Set<URL> set = new HashSet<URL>();
                Enumeration<URL> res = calssLoader.getResources(pkg);
                while (res.hasMoreElements()) {
                    set.add(res.nextElement());
                }
                urls.addAll(set);
            }
        } else {
            // Whole-classpath mode: the root directory plus each META-INF location, which stands
            // in for the jar or directory that holds it.
            if (classPathURL != null) {
                urls.add(classPathURL);
            }
            Enumeration<URL> res = calssLoader.getResources(META_INF_DIR);
            while (res.hasMoreElements()) {
                urls.add(res.nextElement());
            }
        }
        return urls;
    }

    /**
     * 获取扫描的路径
     *
     * @return 扫描资源列表
     * @throws IOException
     */
    protected List<Resource> getScanResources() throws IOException,
            URISyntaxException {
        List<URL> urls = getScanUrls();
        List<Resource> resources = new LinkedList<Resource>();
        Resource resource = null;
        for (URL url : urls) {
            // Jar URLs become the archive file on disk with the jar flag set, while the original
            // URL is kept for the prefix in scan(). URLs that are neither jar nor file URLs are
            // dropped.
            if (ResourceUtils.isJarURL(url)) {
                resource = new Resource(url, ResourceUtils.getFile(
                        ResourceUtils.extractJarFileURL(url)), true);
                resources.add(resource);
            } else if (ResourceUtils.isFileURL(url)) {
                File target = ResourceUtils.getFile(url);
                // Applies only in whole-classpath mode; in package mode a directory URL is scanned
                // as it stands.
                if ((scanPackages == null || scanPackages.isEmpty())
                        && META_INF_DIR.equals(target.getName())) {
                    // A META-INF directory stands for the classpath root that contains it.
                    target = target.getParentFile();
                    // Skips a META-INF whose parent is the root directory, since classPathURL
                    // already lists that root and it would otherwise be walked twice.
                    if ((target.getPath() + File.separatorChar).equals(classPath)) {
                        continue;
                    }
                }
                resource = new Resource(url, target, false);
                resources.add(resource);
            }
        }
        return resources;
    }

    /**
     * Must be called before any scan method to take effect; the list is kept by reference and read
     * on every scan, and the scanner is returned for chaining.
     */
    public ClasspathScanner setScanPackages(List<String> pkgs) {
        this.scanPackages = pkgs;
        return this;
    }
}
