/*
 * Turns an Excel workbook of field definitions, read with jxl, into form-item configs and then
 * into validation rules. exportFieldConfig makes one TemplateFormItem per data row of every sheet.
 * exportValidate calls it and maps each item through renderValidDataItem, which builds rule
 * expressions and messages from the component type, data type, required flag and dictionary code.
 * Both results go into static caches keyed by bare file name and shared by all callers. The caches
 * are never cleared here, so later edits to a workbook that is already cached are not seen.
 */
package com.evvino.aeolus.utils;

import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.utils.validator.Field;
import com.evvino.aeolus.utils.validator.Rules;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelDataUtils {

	private static Logger logger = LoggerFactory
			.getLogger(ExcelDataUtils.class);
	
	
	/**
	 * Holds validation lists by bare file name, written only after a complete, non-empty build.
	 */
	private static Record<String, List<Field>> validateCachedata = new RecordImpl();  
	
	/**
	 * Holds parsed configs by bare file name, written only when a workbook is read without an
	 * exception.
	 */
	private static Record<String, List<TemplateFormItem>> excelCachedata = new RecordImpl();
	
	
	public static List<Field> exportValidate(String excelPath) {
		List<Field> vlist = new ArrayList<Field>();
		
		if(StringUtils.isEmpty(excelPath)){
	    	return vlist;
	    }
		
		// The first file: is stripped, with the slash before a drive letter, so the rest is used as a file path.
		excelPath = excelPath.replaceFirst("file:(/(?=[A-Za-z]:))?", "");
		
		if(StringUtils.isEmpty(excelPath)){
	    	return vlist;
	    }
		String fname = FilenameUtils.getName(excelPath);
		
		// The key drops the directory, so /a/t.xls and /b/t.xls share one entry, whichever was
		// built first.
		if(validateCachedata.containsKey(fname)){
			return validateCachedata.get(fname);
		}
		
		Workbook rwb = null;
		boolean complete = false;
		try {
			List<TemplateFormItem> tlist = exportFieldConfig(excelPath);
			for (TemplateFormItem formitem : tlist) {
				vlist.add(renderValidDataItem(formitem));
			}
			// This is reached only when every item converted, and complete is true only when the
			// config is cached. A failed parse or rule error therefore leaves the partial list
			// uncached, and it is rebuilt on the next call.
			complete = excelCachedata.containsKey(fname);
		} catch (Exception e) {
			logger.error("生成数据验证失败", e);
		} finally {
			if (rwb != null) {
				rwb.close();
			}
		}
		
		if(complete && vlist!=null && vlist.size()>0){
			validateCachedata.put(fname, vlist);
		}
		return vlist;
	}
	/**
	 * 根据表中配置的字段信息，生成表配置
	 * @param excelPath
	 * @return
	 */
	public static List<TemplateFormItem> exportFieldConfig(String excelPath) {
		
		// An empty path returns null here, while exportValidate returns an empty list.
		if(StringUtils.isEmpty(excelPath)){
	    	return null;
	    }
		
		// Only the first file:/ is removed, slash included, so file:/C:/t.xls becomes C:/t.xls.
		excelPath = excelPath.replaceFirst("file:/", "");
		
		String fname = FilenameUtils.getName(excelPath);
		
		if(excelCachedata.containsKey(fname)){
			return excelCachedata.get(fname);
		}
	
		List<TemplateFormItem> list = new ArrayList<TemplateFormItem>();		
		Workbook rwb = null;
		
		try {
			rwb = Workbook.getWorkbook(new File(excelPath));
			Sheet[] rss = rwb.getSheets();
			for (Sheet rs : rss) {
				String sheetname = rs.getName();

				int rows = rs.getRows();
				// Row 0 of each sheet is skipped as a header. Each later row reads columns 0 to 8
				// in fixed order, and name and relname are upper-cased.
				for (int row = 1; row < rows; row++) {
					TemplateFormItem formitem = new TemplateFormItem();
					formitem.setEntityName(sheetname);
					formitem.setTitle(rs.getCell(0, row).getContents().trim());
					formitem.setName(rs.getCell(1, row).getContents().trim()
							.toUpperCase());
					formitem.setRelname(rs.getCell(2, row).getContents().trim()
							.toUpperCase());
					formitem.setCompType(rs.getCell(3, row).getContents()
							.trim());
					formitem.setDataType(rs.getCell(4, row).getContents()
							.trim());
					formitem.setExt(rs.getCell(5, row).getContents().trim());
					formitem.setAllowBlank(rs.getCell(6, row).getContents()
							.trim());
					formitem.setExt2(rs.getCell(7, row).getContents().trim());
					formitem.setExt3(rs.getCell(8, row).getContents().trim());

					// ext4 is chosen in order: ext starting with 参考 gives 字典; otherwise C..ul in
					// any case gives 文本域; otherwise a date component type gives 日期时间型.
					String prefix = StringUtils.left(formitem.getExt(), 2);
					if ("参考".equals(prefix)) {
						formitem.setExt4("字典");

					} else if ("C..ul".equalsIgnoreCase(formitem.getDataType())) {
						formitem.setExt4("文本域");
					} else if ("日期时间型".equals(formitem.getCompType())
							|| "日期型".equals(formitem.getCompType())) {
						// Four known patterns are rewritten to one fixed case, e.g. YYYYMMDD
						// becomes yyyyMMdd, and any other pattern is kept as written for
						// checkDate.
						if ("yyyyMMddHHmmss".equalsIgnoreCase(formitem
								.getDataType())) {
							formitem.setDataType("yyyyMMddHHmmss");
						} else if ("yyyyMMddHHmm".equalsIgnoreCase(formitem
								.getDataType())) {
							formitem.setDataType("yyyyMMddHHmm");
						} else if ("yyyyMMddHH".equalsIgnoreCase(formitem
								.getDataType())) {
							formitem.setDataType("yyyyMMddHH");
						} else if ("yyyyMMdd".equalsIgnoreCase(formitem
								.getDataType())) {
							formitem.setDataType("yyyyMMdd");
						}
						
						formitem.setExt4("日期时间型");
					}
					//第10列为关联的数据字典
					if(rs.getColumns()>=10){
						Cell cell = rs.getCell(9, row);
						if(cell!=null)
							formitem.setRelDic(cell.getContents().trim());
					}
					
					list.add(formitem);
				}
			}
			// The list is cached only after all sheets. After an exception the rows read so far
			// are still returned but not cached.
			excelCachedata.put(fname, list);
		} catch (Exception e) {
			logger.error("导出数据表单失败", e);
		} finally {
			if (rwb != null) {
				rwb.close();
			}
		}
		return list;
	}

	/**
	 * 根据字段配置的组件类型、数据类型、必填和关联字典，生成校验规则
	 * 
	 * @param formitem
	 */
	public static Field renderValidDataItem(TemplateFormItem formitem) {
		Field field = new Field();
		field.setProperty(formitem.getName());
		field.setTitle(formitem.getTitle());

		String datatype = formitem.getDataType();
		// At most one type rule is added, picked by component type, and the required and
		// dictionary rules below are added independently.
		if ("字符型".equals(formitem.getCompType())
				|| "布尔型".equals(formitem.getCompType())) {
			// C..ul adds no length rule. A non-numeric length makes Integer.valueOf throw
			// NumberFormatException, which exportValidate catches.
			if ("C..ul".equals(datatype)) {
			} else if (datatype.contains("C..")) {
				// C..50 gives ognl.length(#value#, '0~50'), and lengths over 4000 are capped, so
				// C..5000 gives '0~4000'.
				String max = datatype.replace("C..", "");
				Integer maxInt = Integer.valueOf(max);
				if (maxInt > 4000) {
					max = "4000";
				}
				// 字符长度范围校验
				Rules rule = new Rules();
				rule.setName(formitem.getName());
				rule.setExpression("ognl.length(#value#, '0~" + max + "')");
				rule.setMessage("【" + formitem.getTitle() + "】【"
						+ formitem.getName().toUpperCase() + "】请输入0-" + max
						+ "个字符");
				field.addRules(rule);

			} else if (datatype.contains("C")) {
				// Any other type containing C has every C removed and means an exact length, e.g.
				// C10 gives ognl.length(#value#, '10').
				String max = datatype.replace("C", "");
				Integer maxInt = Integer.valueOf(max);
				if (maxInt > 4000) {
					max = "4000";
				}
				// 固定字符长度校验
				Rules rule = new Rules();
				rule.setName(formitem.getName());
				rule.setExpression("ognl.length(#value#, '" + max + "')");
				rule.setMessage("【" + formitem.getTitle() + "】【"
						+ formitem.getName().toUpperCase() + "】请输入" + max
						+ "个字符");
				field.addRules(rule);
			}

		} else if ("数值型".equals(formitem.getCompType())) {
			if (datatype.contains("N..")) {
				String maxStr = datatype.replace("N..", "");
				if (datatype.contains(",")) {
					// N..10,2 splits into 10 digits in all and 2 decimals, giving
					// ognl.floatNumber(#value#, '10,2').
					String[] s = maxStr.split(",");
					int max1 = Integer.valueOf(s[0]);
					int max2 = Integer.valueOf(s[1]);
					Rules rule = new Rules();
					rule.setName(formitem.getName());
					rule.setExpression("ognl.floatNumber(#value#, '" + max1
							+ "," + max2 + "')");
					rule.setMessage("【" + formitem.getTitle() + "】【"
							+ formitem.getName().toUpperCase()
							+ "】只能输入数字且长度最长" + max1 + ",最多" + max2
							+ "位小数");
					field.addRules(rule);
				} else {
					// N..8 is a maximum digit count and is passed unquoted:
					// ognl.maxLenNumber(#value#, 8).
					int max = Integer.valueOf(maxStr);
					Rules rule = new Rules();
					rule.setName(formitem.getName());
					rule.setExpression("ognl.maxLenNumber(#value#, " + max
							+ ")");
					rule.setMessage("【" + formitem.getTitle() + "】【"
							+ formitem.getName().toUpperCase()
							+ "】只能输入整数且最大长度为" + max);
					field.addRules(rule);
				}

			} else {
				// Without .., every N is removed: N10,2 gives the same floatNumber rule as
				// N..10,2, and N6 gives the exact-length rule ognl.fixedNumber(#value#, 6).
				String maxStr = datatype.replace("N", "");
				if (datatype.contains(",")) {
					String[] s = maxStr.split(",");
					int max1 = Integer.valueOf(s[0]);
					int max2 = Integer.valueOf(s[1]);
					Rules rule = new Rules();
					rule.setName(formitem.getName());
					rule.setExpression("ognl.floatNumber(#value#, '" + max1
							+ "," + max2 + "')");
					rule.setMessage("【" + formitem.getTitle() + "】【"
							+ formitem.getName().toUpperCase()
							+ "】只能输入数字且长度最长" + max1 + ",最多" + max2
							+ "位小数");
					field.addRules(rule);
				} else {
					int max = Integer.valueOf(maxStr);
					Rules rule = new Rules();
					rule.setName(formitem.getName());
					rule.setExpression("ognl.fixedNumber(#value#, " + max
							+ ")");
					rule.setMessage("【" + formitem.getTitle() + "】【"
							+ formitem.getName().toUpperCase()
							+ "】只能输入整数且长度为" + max);
					field.addRules(rule);
				}
			}
		} else if ("日期时间型".equals(formitem.getCompType())
				|| "日期型".equals(formitem.getCompType())) {
			// 如果是日期型
			Rules rule = new Rules();
			rule.setName(formitem.getName());
			// The pattern is the data type as normalised by exportFieldConfig, e.g.
			// ognl.checkDate(#value#, 'yyyyMMdd').
			rule.setExpression("ognl.checkDate(#value#, '" + datatype + "')");
			rule.setMessage("【" + formitem.getTitle() + "】【"
					+ formitem.getName().toUpperCase() + "】时间格式不对["
					+ datatype + "]");
			field.addRules(rule);
		}

		// A value of 是 in the allowBlank column adds a rule that requires a value, and unlike the
		// type rules this one is given no name.
		if ("是".equals(formitem.getAllowBlank())) {
			Rules rule = new Rules();
			rule.setExpression("ognl.noempty(#value#)");
			rule.setMessage("【" + formitem.getTitle() + "】【"
					+ formitem.getName().toUpperCase() + "】必须填写");
			field.addRules(rule);
		}
		//增加字典数据验证
		if(StringUtils.isNotEmpty(formitem.getRelDic())){
    		Rules rule = new Rules();
			// The code goes between single quotes just as read from the sheet, e.g. SEX gives
			// ognlDict.hasDictValue('SEX', #value#).
			rule.setExpression("ognlDict.hasDictValue('" + formitem.getRelDic() + "', #value#)");
			rule.setMessage("【" + formitem.getTitle() + "】【"
					+ formitem.getName().toUpperCase() + "】系统查找不到字典值");
			field.addRules(rule);
		}
		return field;
	}
}
