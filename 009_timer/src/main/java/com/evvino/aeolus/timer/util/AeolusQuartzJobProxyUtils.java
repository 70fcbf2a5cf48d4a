/*
 * Gives Quartz an instantiable Job class for each AeolusJob class by generating a subclass of
 * AeolusQuartzJob whose no-arg constructor sets target to a new instance of that job class. It
 * first looks the proxy up in the job class's loader and generates it with Javassist only when
 * that lookup fails.
 */
package com.evvino.aeolus.timer.util;

import com.evvino.aeolus.timer.job.AeolusJob;
import com.evvino.aeolus.timer.job.AeolusQuartzJob;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtNewConstructor;

import org.quartz.Job;

public abstract class AeolusQuartzJobProxyUtils
{

	/**
	 * 这里根据约定预创建代理类的构造方法，最终通过Javassist.toClass()创建相应的代理类。
	 * 
	 * @param clazz 被代理的任务类
	 * @return 继承AeolusQuartzJob的代理类
	 * @throws Exception
	 */
	public static Class<Job> getJobProxyClass(final Class<? extends AeolusJob> clazz) throws Exception
	{
		// For a job class a.b.MyJob, the proxy is named a.b.MyJob$AeolusJobProxy.
		final String KEY = clazz.getName() + "$AeolusJobProxy";
		try
		{
			return (Class<Job>) Class.forName(KEY, true, clazz.getClassLoader());
		}
		catch (ClassNotFoundException e)
		{
			// not yet created for this job class
		}
		ClassPool classPool = ClassPool.getDefault();
		ClassClassPath classPath = new ClassClassPath(AeolusQuartzJob.class);
		// Lets the default pool read AeolusQuartzJob through the loader that loaded it.
		classPool.insertClassPath(classPath);
		CtClass ctClass = classPool.get(AeolusQuartzJob.class.getName());
		CtClass makeClass = classPool.makeClass(KEY);
		makeClass.setSuperclass(ctClass);
		CtConstructor defaultConstructor = CtNewConstructor.defaultConstructor(makeClass);
		// Javassist compiles this body here, so the job class needs a no-arg constructor this
		// proxy can call.
		defaultConstructor.setBody("{ this.target = new " + clazz.getName() + "(); }");
		makeClass.addConstructor(defaultConstructor);
		// Defines the proxy next to clazz, so the Class.forName lookup above finds it on later
		// calls.
		return (Class<Job>) makeClass.toClass(clazz);
	}
}
