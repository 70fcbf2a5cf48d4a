/*
 * Builds validation rules for a dynamic form from each field's SQL type, parses them with Commons
 * Digester into a ValidatorRules, and checks the submitted parameters against them, keeping the
 * failures in validatorResults. The two-argument constructor runs the steps in a fixed order:
 * buildFormValidateRules writes the rule XML, setValidatorRules parses it and throws
 * FacadeException if parsing gave null, then validate runs each rule. A rule is checked by an OGNL
 * expression, or by a count query when its name is QueryRepeat or SQLQueryRepeat, where a count
 * above zero fails. isvalid and show read what validate recorded.
 */
package com.evvino.aeolus.utils.validator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.evvino.aeolus.dao.ActiveRecordDAOImpl;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dyform.DyForm;
import com.evvino.aeolus.dyform.DyFormField;
import com.evvino.aeolus.dyform.DyFormUtils;
import com.evvino.aeolus.dyform.dao.SQLDaoImpl;
import com.evvino.aeolus.exception.FacadeException;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.scripting.xmltags.OgnlCache;
import org.xml.sax.SAXException;

/**
 * Validator检验
 * <p>
 *
 */
public class ValidatorForm implements Serializable {

	/**
	 * 日志输出.
	 */
	private Log log = LogFactory.getLog(getClass());

	/**
	 * 是否输出调试信息
	 */
	private boolean isdebug = false;

	/**
	 * 验证结果集.
	 */
	protected ValidatorResults validatorResults = new ValidatorResults();

	/**
	 * Validator 规则集.
	 */
	protected ValidatorRules validatorRules = null;

	public ValidatorForm() {
		this.validatorResults.clear();
	}

	/**
	 * 表单所有字段基础验证方法-是否通过验证
	 * <p>
	 * &nbsp;isvalid：为真就通过、为假就不通过
	 * 
	 * @param dyform
	 *            表单定义
	 * @param parameters
	 *            表单参数
	 * @throws FacadeException
	 */
	public ValidatorForm(DyForm dyform,
			Record<String, Object> parameters) throws FacadeException {

		this.validatorResults.clear();

		// buildFormValidateRules returns sibling rule elements with no common parent, so they are
		// wrapped in a single rules root element that the parser can accept as one document.
		StringBuffer validateRules = new StringBuffer();

		validateRules.append("<rules>");
		validateRules.append(buildFormValidateRules(dyform));
		validateRules.append("</rules>");

		log.debug(validateRules.toString());

		// Raw "&" is not legal XML, so every "&" that does not already start an "&amp;", "&lt;"
		// or "&quot;" entity is escaped before parsing.
		this.setValidatorRules(new StringReader(validateRules.toString()
				.replaceAll("&(?!(amp|lt|quot);)", "&amp;")));
			
		// 校验表单
		this.validate(dyform, parameters);
	}

	/**
	 * 通用校验方法
	 * <p>
	 * validatorResults.add(id, null, ispass.booleanValue(), "message");
	 * 
	 * @param dyform
	 * @param parameters
	 * @throws FacadeException
	 */
	private void validate(DyForm dyform,
			Record<String, Object> parameters) throws FacadeException {
		// A rule is handled only when parameters contains its fieldid, so a rule for an absent
		// field adds no result and cannot fail the form.
		ValidatorRules rules = this.validatorRules;

		if (rules == null) {
			throw new FacadeException("验证解析失败或找不到验证规则");
		}

		List<ValidatorRule> list = rules.getRules();

		for (ValidatorRule validatorRule : list) {
			String fieldid = validatorRule.getFieldid(); // 字段ID (必填)
			String id = validatorRule.getId(); // 验证 ID (必填)
			String vname = validatorRule.getName(); // 验证名
			String rule = validatorRule.getRule1(); // 验证表达式

			String message = validatorRule.getMessage(); // 验证提示信息
			String param = validatorRule.getParam(); // 验证参数

			// A null rule or name becomes empty, so the replaceAll calls and the empty-rule check
			// further down never see null.
			rule = rule == null ? "" : rule.trim();
			vname = vname == null ? "" : vname.trim();

			if (parameters != null && parameters.containsKey(fieldid)) {
				// Both #name# and {0} in the message become the field title.
				if (message.contains("#name#")) {
					message = message.replaceAll("#name#",
							validatorRule.getFieldtitle());
				}

				if (message.contains("{0}")) {
					message = message.replaceAll("\\{0\\}",
							validatorRule.getFieldtitle());
				}

				if (param != null && StringUtils.isNotEmpty(param)) {
					// Parameters are split on "~" and numbered from 1, so param "~50" gives ["",
					// "50"]: {1} becomes "" and {2} becomes "50".
					String[] params2 = param.split("~");
					for (int i = 0; i < params2.length; i++) {
						int index = i + 1;
						if (message.contains("{" + index + "}")) {
							message = message.replaceAll("\\{" + index + "\\}",
									params2[i].trim());
						}
					}

					// These placeholders are filled after the message step, so {n} in the message
					// gets the raw param text and not the substituted ids.
					if (param.contains("{formid}")) {
						param = param.replaceAll("\\{formid\\}", dyform.getId());
					}

					if (param.contains("{id}")) {
						param = param.replaceAll("\\{id\\}", dyform
								.getFieldIdByName(dyform.getDefault_id()));
					}

					if (param.contains("{fieldid}")) {
						param = param.replaceAll("\\{fieldid\\}", fieldid);
					}
				}

				if (parameters != null && parameters.containsKey(fieldid)) {
					// #value# in the message becomes the submitted value as text, with null shown
					// as empty; quoteReplacement keeps any "$" or "\" in the value literal.
					Object value = parameters.get(fieldid);
					value = value == null ? "" : value.toString();
					message = message.replaceAll("#value#", Matcher.quoteReplacement(value.toString()));
				}

				// In the rule, #value# becomes the field id and not the value, so the expression
				// names the parameter that OGNL or the query reads from parameters; #param# takes
				// the param with its placeholders already filled.
				rule = rule.replaceAll("#value#", fieldid);
				rule = rule.replaceAll("#param#", param);

				Boolean ispass = false;

				// IBatis,SQL
				if ("QueryRepeat".equalsIgnoreCase(vname)) {
					// 验证表达式对应IBatis的SQL语句
					Number exist = (Number) ActiveRecordDAOImpl.getInstance().statement()
							.getOne(rule, parameters);
					if (exist.intValue() > 0) { // 有重复，不通过验证
						ispass = false;
					} else {
						ispass = true;
					}
				}else if ("SQLQueryRepeat".equalsIgnoreCase(vname)) {
					// 验证表达式对应SQL语句
					Record existRecord = new SQLDaoImpl().get(rule, parameters);
					// The first value of the returned record, in its iteration order, is taken as
					// the count; a null record counts as 0 and the rule passes.
					Integer exist = 0;
					if(existRecord!=null){
						exist = ((Number) existRecord.values().toArray()[0]).intValue();
					}
					if (exist > 0) { // 有重复，不通过验证
						ispass = false;
					} else {
						ispass = true;
					}
				} else {
					// 验证表达式为空，直接通过验证
					if (rule == null || "".equals(rule)) {
						ispass = true;
					} else {
						// The rule is evaluated with parameters as the OGNL root, and the result
						// must be a Boolean; the generated rules call static methods through
						// OGNL's @class@method syntax.
						ispass = (Boolean) OgnlCache.getValue(rule, parameters);
					}
				}

				// 验证成功
				if (ispass) {
					// A pass is stored with a fixed pass text and a failure with the message;
					// ValidatorResults.add keeps only failures in its list, which is what isvalid
					// and show read.
					this.validatorResults.add(id, null, ispass.booleanValue(),
							"验证通过");
				} else {
					this.validatorResults.add(id, null, ispass.booleanValue(),
							message);
				}
			}
		}
	}

	private String buildFormValidateRules(DyForm dyform) {
		StringBuffer tempfieldrules;
		StringBuffer validateRules = new StringBuffer();

		List<DyFormField> list = dyform.getFields();

		for (DyFormField dyFormField : list) {

			// 虚拟字段不通过Ognl方式校验
			if (DyFormUtils.getInstance().isVirtualField(dyFormField)) {
				continue;
			}

			tempfieldrules = new StringBuffer();
			// The title goes into an attribute and into message text, so it is escaped here. The
			// constructor's later "&" pass skips existing &amp;, &lt; and &quot; entities, so the
			// title is not escaped twice.
			String title = escapeXml(dyFormField.getTitle());

			// 文字类型
			if (Validator.isStringType(dyFormField.getSqltype())) {
				String length = dyFormField.getDatalength();
				tempfieldrules.append("<rule fieldid=\"" + dyFormField.getId()
						+ "\" fieldname=\"" + dyFormField.getName()
						+ "\" fieldtitle=\"" + title + "\">");
				tempfieldrules.append("<name>length</name>");
				tempfieldrules.append("<param>~" + length + "</param>");
				tempfieldrules.append("<name_cn>字符长度限制</name_cn>");
				tempfieldrules.append("<message>【" + title
						+ "】输入内容长度必须在" + length + "个以内</message>");
				// rule0 is left empty; validate reads only rule1.
				tempfieldrules.append("<rule0></rule0>");
				tempfieldrules.append("<rule1>@Ognl@" + "length("
						+ dyFormField.getId() + ",\"~" + length
						+ "\")</rule1>");
				tempfieldrules.append("</rule>");
			}

			// 数字类型
			if (Validator.isNumberType(dyFormField.getSqltype())) {
				tempfieldrules.append("<rule fieldid=\"" + dyFormField.getId()
						+ "\" fieldname=\"" + dyFormField.getName()
						+ "\" fieldtitle=\"" + title + "\">");
				tempfieldrules.append("<name>number</name>");
				tempfieldrules.append("<name_cn>数值校验</name_cn>");
				tempfieldrules.append("<message>【" + title
						+ "】请输入合法的数字</message>");
				tempfieldrules.append("<rule0></rule0>");
				tempfieldrules.append("<rule1>@Ognl@" + "number("
						+ dyFormField.getId()
						+ ")</rule1>");
				tempfieldrules.append("</rule>");
			}

			// 时间类型
			if (Validator.isDateType(dyFormField.getSqltype())) {
				tempfieldrules.append("<rule fieldid=\"" + dyFormField.getId()
						+ "\" fieldname=\"" + dyFormField.getName()
						+ "\" fieldtitle=\"" + title + "\">");
				tempfieldrules.append("<name>isDateAll</name>");
				tempfieldrules.append("<name_cn>时间格式校验</name_cn>");
				tempfieldrules.append("<message>【" + title
						+ "】请输入合法的日期</message>");
				tempfieldrules.append("<rule0></rule0>");
				tempfieldrules.append("<rule1>@Ognl@" + "isDateAll("
						+ dyFormField.getId()
						+ ")</rule1>");
				tempfieldrules.append("</rule>");
			}

			validateRules.append(tempfieldrules);
		}

		return validateRules.toString();
	}

	/**
	 * Null in gives null out. "&" is replaced first so the entities added by the later
	 * replacements are not escaped again; for example, a<"b" becomes a&lt;&quot;b&quot;.
	 */
	private static String escapeXml(String s) {
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/**
	 * isdebug affects only show, where it lets passing entries in the results list be printed.
	 */
	public ValidatorForm(boolean isdebug) {
		this.isdebug = isdebug;
		this.validatorResults.clear();
	}

	public ValidatorRules getValidatorRules() {
		return validatorRules;
	}

	/**
	 * The getValidatorRules overloads log and return null on an I/O or parse error, and this turns
	 * that null into a FacadeException.
	 */
	public void setValidatorRules(StringReader validatorRules)
			throws FacadeException {
		this.validatorRules = getValidatorRules(validatorRules);
		if (this.validatorRules == null) {
			throw new FacadeException("验证解析失败或找不到验证规则");
		}
	}

	/**
	 * validateFile is a file-system path; as with the reader form, a null parse result becomes a
	 * FacadeException.
	 */
	public void setValidatorRules(String validateFile) throws FacadeException {
		this.validatorRules = getValidatorRules(validateFile);
		if (this.validatorRules == null) {
			throw new FacadeException("验证解析失败或找不到验证规则");
		}
	}

	/**
	 * 是否通过验证
	 */
	public boolean isvalid() {
		// True when the results list is empty, which after validate means that no rule failed,
		// including when no rule matched a submitted field.
		if (!this.validatorResults.isEmpty()) {
			return false;
		}
		return true;
	}

	/**
	 * 显示校验错误信息
	 * 
	 * @return 验证错误信息
	 */
	public String show() {
		// No header or footer, and each message is followed by "<br>".
		return this.show("", "<br>");
	}

	public String show(String prefix, String suffix) {
		return this.show("", "", prefix, suffix);
	}

	/**
	 * A result is printed if it failed, or if isdebug is set. Every result is also logged as JSON
	 * at debug level. For example, two failures "A" and "B" through show() give "A<br>B<br>".
	 */
	public String show(String top, String bottom, String prefix, String suffix) {
		StringBuffer messages = new StringBuffer();

		messages.append(top);

		List<ValidatorResult> set = this.validatorResults.getResults();

		for (ValidatorResult result : set) {

			if (!result.isPass()
					|| (result.isPass() && this.isdebug)) {

				messages.append(prefix);
				messages.append(result.getValue());
				messages.append(suffix);
			}

			log.debug(JSON.toJSONString(result, new SerializeConfig(),
					new SerializerFeature[0]));
		}
		messages.append(bottom);

		return messages.toString();
	}

	/**
	 * The Digester mapping comes from validatorrules_rules.xml next to this class, and the data is
	 * read from the URL "file:" + validateFile; errors are logged and give null.
	 */
	public ValidatorRules getValidatorRules(String validateFile) {
		ValidatorRules results = null;
		try {
			URL rulesUrl = this.getClass().getResource(
					"validatorrules_rules.xml");
			Digester digester = DigesterLoader.createDigester(rulesUrl);
			URL url = new URL("file:" + validateFile);
			results = (ValidatorRules) digester.parse(url);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} catch (SAXException e) {
			log.error(e.getMessage(), e);
		}
		return results;
	}

	/**
	 * Same mapping as the file form, but it reads the given reader, so each reader can be parsed
	 * only once.
	 */
	public ValidatorRules getValidatorRules(StringReader string) {
		ValidatorRules results = null;
		try {
			URL rulesUrl = this.getClass().getResource(
					"validatorrules_rules.xml");
			Digester digester = DigesterLoader.createDigester(rulesUrl);
			results = (ValidatorRules) digester.parse(string);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} catch (SAXException e) {
			log.error(e.getMessage(), e);
		}
		return results;
	}

	/**
	 * Both the mapping and the data are class resources next to this class:
	 * validatorrules_rules.xml and rules.xml.
	 */
	public ValidatorRules getRules() {
		ValidatorRules results = null;
		try {
			URL rulesUrl = this.getClass().getResource(
					"validatorrules_rules.xml");
			Digester digester = DigesterLoader.createDigester(rulesUrl);
			URL dataUrl = this.getClass().getResource("rules.xml");
			results = (ValidatorRules) digester.parse(dataUrl);
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} catch (SAXException e) {
			log.error(e.getMessage(), e);
		}
		return results;
	}

	public ValidatorRules getRules(String rules) {
		ValidatorRules results = null;
		try {
			URL rulesUrl = this.getClass().getResource(
					"validatorrules_rules.xml");
			Digester digester = DigesterLoader.createDigester(rulesUrl);
			// Every "&" is escaped, including one that already starts an entity, so text such as
			// "&lt;" reaches the parsed rules as the literal characters "&lt;".
			rules = rules.replaceAll("&", "&amp;");
			results = (ValidatorRules) digester.parse(new StringReader(rules));
		} catch (IOException e) {
			log.error(e.getMessage(), e);
		} catch (SAXException e) {
			log.error(e.getMessage(), e);
		}
		return results;
	}

	private boolean matches(String v, String regex) {
		// A null or empty value counts as a match. Otherwise the whole string must fit the regex:
		// "12" matches "\\d+", and "12a" does not.
		if (v != null && !"".equals(v)) {
			Pattern pattern = Pattern.compile(regex);
			Matcher m = pattern.matcher(v);
			boolean result = m.matches();

			if (result) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}
}
