/*
 * Builds, for each target method, an ActionImpl subclass whose bulidCallMethodParams is written as
 * Java source and compiled with Javassist. createActionClass gets parameter types and annotations
 * from getMethodParameters, then turns them into a method body with getBCMPMethodStr and
 * getParamValueStr. It defines the class next to ActionImpl through toClass. Methods whose only
 * parameter is an AeolusData skip generation and use the fixed AeolusDataInputActionImpl.
 */
package com.evvino.aeolus.controller;

import com.evvino.aeolus.annotation.HeaderParam;
import com.evvino.aeolus.annotation.PathParam;
import com.evvino.aeolus.annotation.QueryParam;
import com.evvino.aeolus.data.AeolusData;
import com.evvino.aeolus.exception.AeolusException;
import com.evvino.aeolus.util.CollectionUtils;
import com.evvino.aeolus.util.LogFormatUtils;
import com.evvino.aeolus.util.ObjectUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 说明：辅助生成Action对象子类的代理类信息
 */
public final class ActionProxyUtils {
	
	//日志
	private static Logger logger=LoggerFactory.getLogger(ActionProxyUtils.class);
	
	private ActionProxyUtils(){}
	
	/**
	 * 说明： 创建某个方法参数的构造Action对象的java字节码的类,
	 * 生成的类继承自ActionImpl,并带有针对目标方法的bulidCallMethodParams方法
	 * @param targetClass
	 * @param targetMethod
	 * @return Class<? extends Action>
	 */
	public static Class<? extends Action> createActionClass(Class<?> targetClass,Method targetMethod) throws Exception{
		//针对只有一个AeolusData参数的方法
		if(isOnlyOneADParam(targetMethod)){
			// This prebuilt class needs no bytecode. Otherwise the new class is named
			// Action$<simple class>$<method>$<uuid without dashes>, with the random suffix keeping
			// same-named overloads apart. Adding ActionImpl's ClassClassPath lets the default pool
			// resolve the superclass from the class loader that loaded it.
			return AeolusDataInputActionImpl.class;
		}
		//生成代理类ClassName
		String className=new StringBuilder(Action.class.getName())
		.append("$").append(targetClass.getSimpleName()).append("$").append(targetMethod.getName())
		.append("$").append(UUID.randomUUID().toString().replaceAll("-","")).toString();
		//记录日志
		logger.debug(LogFormatUtils.formatFrameMessage("创建代理类----->",className));
		//获取ClassPool 池
		ClassPool pool=ClassPool.getDefault();
		//书写ActionImpl类
		ClassClassPath classPath=new ClassClassPath(ActionImpl.class);
		//插入classPath 
		pool.insertClassPath(classPath);
		//获取类
		CtClass superClass=pool.get(ActionImpl.class.getName());
		//创建Action对象的子类
		CtClass proxyClass=pool.makeClass(className);
		//设置父类为ActionImpl
		proxyClass.setSuperclass(superClass);
		
		//创建代理构造方法的代码字符串
		String methodBody=getBCMPMethodStr(targetClass,targetMethod);
		//记录日志
		logger.debug(LogFormatUtils.formatFrameMessage("创建目标方法入参构造函数----->",methodBody));
		//创建该类中的方法
		CtMethod ctm=CtMethod.make(methodBody,proxyClass);
		//设置方法
		proxyClass.addMethod(ctm);
		//返回创建的类的Class
		return (Class<? extends Action>) proxyClass.toClass(ActionImpl.class);
	}
	
	/**
	 * 说明： 是否仅仅是AeolusData一个参数
	 * @return boolean
	 */
	private static boolean isOnlyOneADParam(Method targetMethod){
		//获取方法参数的类型
		Class<?>[] ps=targetMethod.getParameterTypes();
		//如果仅存在一个参数
		if(ps!=null&&1==ps.length){
			// isAssignableFrom also accepts subtypes of AeolusData; methods with zero or several
			// parameters return false and go through generation.
			return AeolusData.class.isAssignableFrom(ps[0]);
		}
		return false;
	}
	
	/**
	 * 说明： 创建构造代码字符串
	 * @param targetClass
	 * @param targetMethod
	 * @return String
	 */
	private static String getBCMPMethodStr(Class<?> targetClass,Method targetMethod){
		// Example: for find(@PathParam("id") Long id, AeolusData d) the body reads: Object[] args
		// = new Object[2]; String value = null; value = data.getPathParam("id"); args[0] = null==
		// value?null:Long.valueOf(value); args[1] = data; return args;
		StringBuilder sb=new StringBuilder();
		//拼接参数
		sb.append("public Object[] bulidCallMethodParams(com.evvino.aeolus.data.AeolusData data)"
				+ " throws com.evvino.aeolus.exception.AeolusException {");
		//获取ActionInvoke对应的方法参数信息
		List<Action.MethodParameter> parameters=getMethodParameters(targetMethod);
		//判断是否有参数
		if(CollectionUtils.isEmpty(parameters)){
			// With no parameters the generated method returns null, matching the fallback in
			// ActionImpl.
			sb.append("return null;").append("}");
			return sb.toString();
		}
		//构建数组标志
		sb.append(new StringBuilder("Object[] args = new Object[").append(parameters.size()).append("];"));
		//临时变量 声明
		sb.append("String value = null;");
		//临时变量声明
		Action.MethodParameter mp=null;
		Class<?> type=null;
		String vname=null;
		//循环方法参数
		for(int i=0;i<parameters.size();i++){
			//获取参数
			mp=parameters.get(i);
			//参数类型
			type=mp.getType();
			//优先处理AeolusDataType类型数据
			if(AeolusData.class.isAssignableFrom(type)){
				// The parameter receives the request object itself; the annotation loop below
				// still runs for it.
				sb.append("args[").append(i).append("] = data;");
			}
			//循环注解
			for(Annotation annotation:mp.getAnnotations()){
				//header
				if(HeaderParam.class==annotation.annotationType()){
					// Each recognised annotation writes args[i] again, so the last of several
					// matching annotations on one parameter wins. A parameter with none of them,
					// and not of AeolusData type, stays null.
					HeaderParam header=(HeaderParam)annotation;
					vname=header.value();
					sb.append("value = data.getHeader(\"").append(vname).append("\");");
					//赋值
					sb.append("args[").append(i).append("] = ").append(getParamValueStr(type, "value")).append(";");
				}
				//pathParam
				else if(PathParam.class==annotation.annotationType()){
					PathParam pms=(PathParam)annotation;
					vname=pms.value();
					sb.append("value = data.getPathParam(\"").append(vname).append("\");");
					//赋值
					sb.append("args[").append(i).append("] = ").append(getParamValueStr(type, "value")).append(";");
				}
				//queryParam
				else if(QueryParam.class==annotation.annotationType()){
					QueryParam qms=(QueryParam)annotation;
					vname=qms.value();
					// The generated code casts the stored value to String, so a non-String value
					// stored under that name, for example by a deserializer, raises
					// ClassCastException at call time.
					sb.append("value = (String) data.getParam(\"").append(vname).append("\");");
					//赋值
					sb.append("args[").append(i).append("] = ").append(getParamValueStr(type, "value")).append(";");
				}
			}
		}
		sb.append("return args;").append("}");
		return sb.toString();
	}
	
	/**
	 * 说明： 获取参数类型对应的处理字符串
	 * @param paramType
	 * @param pvs
	 * @return String
	 */
	private static String getParamValueStr(Class<?> paramType,String pvs){
		//处理String参数
		if(String.class==paramType||Object.class==paramType){
			// String and Object take the raw string. Primitive and boxed numeric or boolean types
			// use the wrapper's valueOf, with a guard that turns a missing value into null. Any
			// other type uses a one-String constructor; for example java.math.BigDecimal gives
			// null== value?null:new java.math.BigDecimal(value). Non-numeric text makes the
			// numeric valueOf calls throw at run time.
			return pvs;
		}
		//处理Int参数
		if(int.class==paramType||Integer.class==paramType){
			return new StringBuilder("null== ").append(pvs).append("?null:Integer.valueOf(").append(pvs).append(")").toString();
		}
		//处理Byte参数
		if(byte.class==paramType||Byte.class==paramType){
			return new StringBuilder("null== ").append(pvs).append("?null:Byte.valueOf(").append(pvs).append(")").toString();
		}
		//处理Boolean参数
		if(boolean.class==paramType||Boolean.class==paramType){
			return new StringBuilder("null== ").append(pvs).append("?null:Boolean.valueOf(").append(pvs).append(")").toString();
		}
		//处理Double参数
		if(double.class==paramType||Double.class==paramType){
			return new StringBuilder("null== ").append(pvs).append("?null:Double.valueOf(").append(pvs).append(")").toString();
		}
		//处理Float参数
		if(float.class==paramType||Float.class==paramType){
			return new StringBuilder("null== ").append(pvs).append("?null:Float.valueOf(").append(pvs).append(")").toString();
		}
		//处理Long参数
		if(long.class==paramType||Long.class==paramType){
			return new StringBuilder("null== ").append(pvs).append("?null:Long.valueOf(").append(pvs).append(")").toString();
		}
		//处理Short参数
		if(short.class==paramType||Short.class==paramType){
			return new StringBuilder("null== ").append(pvs).append("?null:Short.valueOf(").append(pvs).append(")").toString();
		}
		//处理其他参数
		return new StringBuilder("null== ").append(pvs).append("?null:")
		.append("new ").append(paramType.getName()).append("(").append(pvs).append(")").toString();
	}
	
	/**
     * 说明： 根据方法信息获取方法的参数元数据信息
     * @param targetMethod
     * @return List<MethodParameter>
     */
    private static List<Action.MethodParameter> getMethodParameters(Method targetMethod){
        // Returns null, not an empty list, for a method with no parameters.
        List<Action.MethodParameter> parameters=null;
        //获取参数类型
        Class<?>[] paramTypes=targetMethod.getParameterTypes();
        if(!ObjectUtils.isEmpty(paramTypes)){
            parameters=new LinkedList<Action.MethodParameter>();
            Action.MethodParameter meParam=null;
            List<Annotation> meas=null;
            //关于方法的注解信息,与参数时按照顺序一一对应的
            Annotation[][] annotations=targetMethod.getParameterAnnotations();
            // getParameterAnnotations has one row per declared parameter, in the same order as
            // getParameterTypes, so index i pairs each type with its own annotations. A parameter
            // without annotations gets an empty list.
            for(int i=0;i<annotations.length;i++){
                //创建对应参数对应的MethodParameter信息对象
                meParam=new Action.MethodParameter(paramTypes[i]);
                //如果存在注解
                if(annotations.length>0){
                    //创建存放注解的信息对象
                    meas=new LinkedList<Annotation>();
                    for(int j=0;j<annotations[i].length;j++){
                        meas.add(annotations[i][j]);
                    }
                    //设置参数上的注解信息
                    meParam.setAnnotations(meas);
                }
                parameters.add(meParam);
            }
        }
        return parameters;
    }

	/**
	 * 说明： 直接将AeolusData作为入参的对象
	 */
	public static class AeolusDataInputActionImpl extends ActionImpl{
		public AeolusDataInputActionImpl(String parentPath, Method method,Object target) throws AeolusException {
			super(parentPath,method,target);
		}
		@Override
		public Object[] bulidCallMethodParams(AeolusData data) throws AeolusException{
			// The target method receives the request's AeolusData directly, with no header, path
			// or query extraction.
			return new Object[]{data};
		}
	}
}
