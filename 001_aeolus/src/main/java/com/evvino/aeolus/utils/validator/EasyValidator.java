/*
 * Offers static shortcuts that build a new Validator for each call and run it against a Record of
 * parameters. The rules can come from rule text, from fields exported from an Excel model, from a
 * named rule set, or from the Excel fields followed by the named set. The configured Validator is
 * returned for the caller to read. contains only asks ValidatorMapper whether a namespace has a
 * registered validator.
 */
package com.evvino.aeolus.utils.validator;

import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.exception.ServiceException;
import com.evvino.aeolus.utils.ExcelDataUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 简要的或快速的执行校验器的验证部分
 */
public class EasyValidator {


    /**
     * True exactly when ValidatorMapper finds a validator under this name.
     */
    public static boolean contains(String namespace){

        ValidatorMapperObject obj = ValidatorMapper.getInstance().getValiatorByName(namespace);
        if(obj==null){
            return false;
        }else {
            return true;
        }
    }

    /**
     * 使用字符串校验
     */
    public static Validator checkString(String namespace,String valiatorString, Record<String, Object> parameters)
            throws ServiceException {
        Validator validator = new Validator();
        validator.validateStringRule(namespace, valiatorString,parameters);
        return validator;
    }

    public static Validator check(String namespace,String excelPath, Record<String, Object> parameters)
            throws ServiceException {
        Validator validator = new Validator();
        // Excel fields are added before the named rules run, so both sets of checks land on the
        // same Validator instance.
        List<Field> lists = ExcelDataUtils.exportValidate(excelPath);
        for (Field field : lists) {
            validator.addField(field,parameters);
        }
        // An empty namespace (checkByExcel) runs the Excel model's rules alone.
        if (StringUtils.isNotEmpty(namespace)) {
            validator.validateRule(namespace, parameters);
        }
        return validator;
    }
    //只通过 validatorName 校验
    public static Validator checkByXML(String namespace, Record<String, Object> parameters) throws ServiceException {
        // Passes an empty Excel path, leaving the named rule set to do the checking.
        return check(namespace, "", parameters);
    }
    //只通过建模excel校验
    public static Validator checkByExcel(String excelPath, Record<String, Object> parameters) throws ServiceException {
        return check("", excelPath, parameters);
    }

}
