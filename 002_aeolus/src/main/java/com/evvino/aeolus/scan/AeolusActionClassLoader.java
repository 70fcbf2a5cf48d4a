/*
 * Finds REST service classes under a set of package names and describes each one. scan hands an
 * ActionClassFilter with the exclude patterns to the ClasspathScanner. It then loads each accepted
 * class and records its Path annotation and its Path-annotated public methods in an
 * ActionScanEntry.
 */
package com.evvino.aeolus.scan;

import com.evvino.aeolus.annotation.Path;
import com.evvino.aeolus.util.LogFormatUtils;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST服务类扫描载入器
 * @ClassName AeolusActionClassLoader
 */
public final class AeolusActionClassLoader {
	private static final String DEFAULT_SCAN_PKG_NAME = "com.evvino";
	
	private static Logger logger = LoggerFactory.getLogger(AeolusActionClassLoader.class);
	
	private List<String> packages;
	
	private List<String> excludes = null;
	
	
	private AeolusActionClassLoader(){
		packages = new LinkedList<String>();
		// Starts with a single default package, so scan works even if setScanPackages is never
		// called.
		packages.add(DEFAULT_SCAN_PKG_NAME);
	}
	
	/**
	 * 工厂构造方法
	 * @Title create
	 * @return
	 */
	public static AeolusActionClassLoader create(){
		return new AeolusActionClassLoader();
	}
	
	/**
	 * 设置扫描包路径
	 * @Title setScanPackages
	 * @param pkgs
	 * @return AeolusActionClassLoader
	 */
	public AeolusActionClassLoader setScanPackages(List<String> pkgs){
		if(pkgs != null && !pkgs.isEmpty()){
			// Replaces the default instead of adding to it; a null or empty list keeps the current
			// packages.
			this.packages = pkgs;
		}
		return this;
	}
	
	public AeolusActionClassLoader setExcludes(List<String> ecs){
		this.excludes = ecs;
		return this;
	}
	
	/**
	 * 扫描REST服务类
	 * @Title scan
	 * @return List<ActionScanEntry>
	 * @throws Exception
	 */
	public List<ActionScanEntry> scan() throws Exception{
		logger.debug(LogFormatUtils.formatFrameMessage("开始扫描系统中的所有服务类", packages, excludes));
		//扫描类路径，过滤class文件
		ActionClassFilter filter = new ActionClassFilter();
		filter.setExcludes(excludes);
		List<ScanEntry> entrys = ClasspathScanner.create().setScanPackages(packages).scan(filter);
		logger.debug(LogFormatUtils.formatFrameMessage("初步扫描完成", entrys));
		
		List<ActionScanEntry> actions = new LinkedList<ActionScanEntry>();
		ActionScanEntry action = null;
		Class<?> ac = null;
		Method[] mas = null;
		for(ScanEntry entry : entrys){
			action = new ActionScanEntry(entry.getName(), entry.getTarget(), entry.isDirectory());
			// The filter already rewrote the entry name to a dotted class name; a load failure
			// here propagates out of scan.
			ac = Class.forName(entry.getName());
			action.setActionClass(ac);
			
			action.setPathAnnotion(ac.getAnnotation(Path.class));
			
			// getMethods returns public methods only, inherited ones included, so a Path
			// annotation on a non-public method is not picked up.
			mas = ac.getMethods();
			for(int i=0;i<mas.length;i++){
				if(mas[i].isAnnotationPresent(Path.class)){
					action.addMethod(mas[i]);
				}
			}
			actions.add(action);
		}
		logger.info(LogFormatUtils.formatFrameMessage("服务类扫描结束,共加载了"+ actions.size() +"个类", entrys));
		return actions;
	}
}
