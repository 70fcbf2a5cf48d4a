/*
 * Renders a Beetl tag that loads dictionary entries from the authorize database and writes them as
 * a select list, radio buttons, checkboxes, a text input or plain text, as chosen by the widget
 * attribute. render() first calls init() to copy tag attributes into fields and to read the SQL id
 * and column names from system parameters. getDictList() then queries entries by pid and type, and
 * one build method turns the rows into markup that goes to the tag's output. Each entry's value
 * columns drive both the value attributes it gets and whether it counts as chosen against the
 * value attribute. The fields are refilled on every render, so init() must run before any build
 * method.
 */
package com.evvino.aeolus.tag.html;

import com.evvino.aeolus.authorize.common.DataBaseID;
import com.evvino.aeolus.authorize.utlis.LogUtils;
import com.evvino.aeolus.authorize.utlis.SystemParamUtils;
import com.evvino.aeolus.dao.ActiveRecordDAOImpl;
import com.evvino.aeolus.dao.data.Record;
import com.evvino.aeolus.dao.data.RecordImpl;
import com.evvino.aeolus.exception.DAOException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.shiro.util.CollectionUtils;
import org.beetl.core.GeneralVarTagBinding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据字典标签.
 * <p>生成文本框,下拉框,checkbox,单选框及显示文本
 */
public class DictionaryTag extends GeneralVarTagBinding {

    protected static final String SQL_ID_KEY = "aeolus.auth.tag.dict.sql.id";
    protected static final String DEF_SQL_ID = "Dictionary.loadTagDictList";
    protected static final String SQL_TEXT_COLUMN_NAME_KEY = "aeolus.auth.tag.dict.sql.text.column.name";
    protected static final String DEF_SQL_TEXT_COLUMN_NAME = "DICT_TEXT";
    protected static final String SQL_VALUE_COLUMN_NAME_KEY = "aeolus.auth.tag.dict.sql.value.column.name";
    /**
     * Fallback value columns DICT_VALUE through DICT_VALUE9, ten in all, used when the system
     * parameter yields none. This list is assigned by reference, so every tag instance shares it.
     */
    protected static List<String> defaultValueColumnNames = null;

    static {
        defaultValueColumnNames = new ArrayList<String>();
        defaultValueColumnNames.add("DICT_VALUE");
        defaultValueColumnNames.add("DICT_VALUE1");
        defaultValueColumnNames.add("DICT_VALUE2");
        defaultValueColumnNames.add("DICT_VALUE3");
        defaultValueColumnNames.add("DICT_VALUE4");
        defaultValueColumnNames.add("DICT_VALUE5");
        defaultValueColumnNames.add("DICT_VALUE6");
        defaultValueColumnNames.add("DICT_VALUE7");
        defaultValueColumnNames.add("DICT_VALUE8");
        defaultValueColumnNames.add("DICT_VALUE9");
    }

    protected String id;
    protected String name;
    /**
     * init() overwrites this with null when the tag has no width attribute, so no style is emitted
     * by default.
     */
    protected String width = "50px";
    protected String value;
    protected String type;
    protected String pid;
    protected String widget;
    protected String defaultText;
    protected String defaultValue;
    protected String onclick;
    protected String onchange;
    protected boolean disabled;
    protected boolean readonly;
    protected String other;
    protected int rowCount = 0;
    protected String separator;

    protected String sqlID;
    protected String textColumnName;
    protected List<String> valueColumnNames;

    private static final String EMPTY_STRING = "";

    private static Logger logger = LoggerFactory.getLogger(DictionaryTag.class);

    /**
     * Tag attributes fall back to the given defaults when absent; widget defaults to "select", and
     * id, name, defaultValue and separator default to empty strings rather than null.
     */
    protected void init() {
        id = getString("id", EMPTY_STRING);
        name = getString("name", EMPTY_STRING);
        width = getString("width", null);
        value = getString("value", null);
        type = getString("type", null);
        pid = getString("pid", null);
        widget = getString("widget", "select");
        defaultText = getString("defaultText", null);
        defaultValue = getString("defaultValue", EMPTY_STRING);
        onclick = getString("onclick", null);
        onchange = getString("onchange", null);
        disabled = getBoolean("disabled", false);
        readonly = getBoolean("readonly", false);
        other = getString("other", null);
        rowCount = getInteger("rowCount", 0);
        separator = getString("separator", EMPTY_STRING);

        sqlID = SystemParamUtils.getString(SQL_ID_KEY, DEF_SQL_ID);
        textColumnName = SystemParamUtils.getString(SQL_TEXT_COLUMN_NAME_KEY, DEF_SQL_TEXT_COLUMN_NAME);
        // The column list is read from a comma-separated system parameter; the first column
        // becomes the value attribute and later ones become value1, value2 and so on in the build
        // methods.
        valueColumnNames = SystemParamUtils.getStrings(SQL_VALUE_COLUMN_NAME_KEY, ",");
        if (CollectionUtils.isEmpty(valueColumnNames)) {
            valueColumnNames = defaultValueColumnNames;
        }
    }

    /**
     * Casts the raw attribute, so a non-String attribute value raises ClassCastException.
     */
    protected String getString(String fieldName, String def) {
        String v = (String) getAttributeValue(fieldName);
        if (v == null) {
            return def;
        }
        return v;
    }

    /**
     * Any non-null attribute is converted via its text, so "TRUE" gives true and "yes" or 1 give
     * false.
     */
    protected Boolean getBoolean(String fieldName, Boolean def) {
        Object v = getAttributeValue(fieldName);
        if (v == null) {
            return def;
        }
        return Boolean.valueOf(String.valueOf(v));
    }

    /**
     * A non-numeric attribute such as "two" throws NumberFormatException out of init().
     */
    protected Integer getInteger(String fieldName, Integer def) {
        String v = (String) getAttributeValue(fieldName);
        if (v == null) {
            return def;
        }
        return Integer.valueOf(v);
    }

    /**
     * Builds the shared attribute string for select and text widgets. id, name and width are
     * HTML-escaped, while onclick, onchange and other are copied verbatim, so they must already be
     * valid inside the markup.
     */
    private String appendCommon() {
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(id)) {
            sb.append(" id=\"").append(StringEscapeUtils.escapeHtml(id)).append("\"");
        }
        if (StringUtils.isNotEmpty(name)) {
            sb.append(" name=\"").append(StringEscapeUtils.escapeHtml(name)).append("\"");
        }
        if (StringUtils.isNotEmpty(onclick)) {
            sb.append(" onclick=\"").append(onclick).append("\"");
        }
        if (StringUtils.isNotEmpty(onchange)) {
            sb.append(" onchange=\"").append(onchange).append("\"");
        }
        if (disabled) {
            sb.append(" disabled=\"disabled\"");
        }
        if (readonly) {
            sb.append(" readonly=\"readonly\"");
        }
        if (StringUtils.isNotEmpty(width)) {
            sb.append(" style=\"width:").append(StringEscapeUtils.escapeHtml(width)).append("\"");
        }
        if (StringUtils.isNotEmpty(other)) {
            sb.append(" ").append(other).append(" ");
        }
        return sb.toString();
    }

    /**
     * Passes pid and type as PARENT_ID and DICT_TYPE to the configured statement. On DAOException
     * it logs and returns null, which every build method treats like an empty list.
     */
    protected List<Record<String, Object>> getDictList() {
        Record<String, Object> param = new RecordImpl();
        param.setColumn("PARENT_ID", pid)
                .setColumn("DICT_TYPE", type);
        List<Record<String, Object>> list = null;
        try {
            list = ActiveRecordDAOImpl.getInstance().statement(DataBaseID.getAuthorizeDataBaseID()).selectList(sqlID, param);
        } catch (DAOException e) {
            logger.error(LogUtils.format("获取数据字典列表发生异常!"), e);
        }
        return list;
    }

    /**
     * An unrecognised widget writes an empty string, and a write failure is only logged.
     */
    public void render() {
        init();
        List<Record<String, Object>> dicts = getDictList();
        String tagContent = EMPTY_STRING;
        if (StringUtils.equalsIgnoreCase("select", widget)) {
            tagContent = buildSelectTag(dicts);
        } else if (StringUtils.equalsIgnoreCase("radio", widget)) {
            tagContent = buildRadioTag(dicts);
        } else if (StringUtils.equalsIgnoreCase("checkbox", widget)) {
            tagContent = buildCheckBoxTag(dicts);
        } else if (StringUtils.equalsIgnoreCase("text", widget)) {
            tagContent = buildTextTag(dicts);
        } else if (StringUtils.equalsIgnoreCase("show", widget)) {
            tagContent = buildShowTag(dicts);
        } else {
            tagContent = EMPTY_STRING;
        }

        try {
            bw.writeString(tagContent);
        } catch (IOException e) {
            logger.error(LogUtils.format("生成数据字典标签内容发生异常!"), e);
        }
    }

    /**
     * Outputs the text of each entry whose value columns hit the comma-separated value. Each text
     * is escaped and followed by the separator, the last one included. With value "1,3", entries
     * 1/A, 2/B and 3/C, separator "," and rowCount 2, the result is "A,C,<br/>".
     */
    protected String buildShowTag(List<Record<String, Object>> dicts) {
        StringBuilder sb = new StringBuilder();
        if (!CollectionUtils.isEmpty(dicts)) {
            boolean checked = false;
            String vl = null;
            int index = 0;
            for (Record<String, Object> dict : dicts) {

                for (String columnName : valueColumnNames) {
                    vl = dict.getString(columnName);
                    if (contains(vl)) {
                        checked = true;
                    }
                }

                if (checked) {
                    sb.append(StringEscapeUtils.escapeHtml(dict.getString(textColumnName))).append(separator);
                    // Only shown entries advance index here, so breaks come after every rowCount
                    // matches, not every rowCount rows.
                    if (rowCount != 0) {
                        index++;
                        if (index % rowCount == 0) {
                            sb.append("<br/>");
                        }
                    }
                }
                // Reset per entry, so a match in one row does not carry into the next.
                checked = false;
            }

        }
        return sb.toString();
    }

    /**
     * Renders a single text input holding a matched value. vl is not reset between entries, so the
     * value from the last matching entry is the one rendered; nothing is output when no entry
     * matches.
     */
    protected String buildTextTag(List<Record<String, Object>> dicts) {
        StringBuilder sb = new StringBuilder();
        if (!CollectionUtils.isEmpty(dicts)) {
            String vl = null;
            for (Record<String, Object> dict : dicts) {
                // the first matching value column of each entry wins
                for (String columnName : valueColumnNames) {
                    if (contains(dict.getString(columnName))) {
                        vl = dict.getString(columnName);
                        break;
                    }
                }
            }
            if (vl != null) {
                sb.append("<input type=\"text\" ")
                        .append(" id=\"").append(StringEscapeUtils.escapeHtml(id)).append("\"")
                        .append(" name=\"").append(StringEscapeUtils.escapeHtml(name)).append("\"")
                        .append(" value=\"").append(StringEscapeUtils.escapeHtml(vl)).append("\" ")
                        .append(appendCommon()).append(">");
            }
        }
        return sb.toString();
    }

    /**
     * Treats the value attribute as a comma-separated set and tests exact membership.
     * StringUtils.split drops empty tokens and does not trim, so "1, 2" holds "1" and " 2". A null
     * value or null val gives false.
     */
    protected boolean contains(String val) {
        String[] vls = StringUtils.split(value, ",");
        if (ArrayUtils.isNotEmpty(vls)) {
            for (String s : vls) {
                if (s.equals(val)) {
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Each entry becomes a labelled checkbox with id "<id>_<index>" counting from 0. An entry is
     * checked when any of its value columns is in the comma-separated value. Of the shared
     * attributes only onclick and onchange are written; disabled, readonly, width and other are
     * not.
     */
    protected String buildCheckBoxTag(List<Record<String, Object>> dicts) {

        StringBuilder sb = new StringBuilder();
        if (!CollectionUtils.isEmpty(dicts)) {
            boolean checked = false;
            int step = 0;
            String vl = null;
            int index = 0;
            for (Record<String, Object> dict : dicts) {
                sb.append("&nbsp;");
                sb.append("<label style=\"cursor:pointer;\">");
                sb.append("<input type=\"checkbox\" ");
                // The index suffix advances for every entry.
                sb.append(" id=\"").append(StringEscapeUtils.escapeHtml(id)).append("_").append(index).append("\"");
                sb.append(" name=\"").append(StringEscapeUtils.escapeHtml(name)).append("\"");

                step = 0;
                // The first column always yields value="" even when null; later columns are
                // emitted only when non-empty and keep their position number. For example, an
                // empty DICT_VALUE1 and a DICT_VALUE2 of "x" give value2="x" with no value1.
                for (String columnName : valueColumnNames) {
                    vl = dict.getString(columnName);
                    if (contains(vl)) {
                        checked = true;
                    }
                    if (step > 0 && StringUtils.isNotEmpty(vl)) {
                        sb.append("value").append(step).append("=\"").append(StringEscapeUtils.escapeHtml(vl)).append("\" ");
                    } else if (step == 0) {
                        sb.append("value").append("=\"").append(StringEscapeUtils.escapeHtml(StringUtils.defaultString(vl))).append("\" ");
                    }
                    step++;
                }
                if (checked) {
                    sb.append(" checked=\"checked\" ");
                }
                if (StringUtils.isNotEmpty(onclick)) {
                    sb.append(" onclick=\"").append(onclick).append("\"");
                }
                if (StringUtils.isNotEmpty(onchange)) {
                    sb.append(" onchange=\"").append(onchange).append("\"");
                }
                sb.append(">");
                sb.append(StringEscapeUtils.escapeHtml(dict.getString(textColumnName)));
                sb.append("</label>");
                index++;
                // index counts every entry, so with rowCount 3 a break follows the third, sixth
                // and later boxes; a rowCount of 0 means no breaks.
                if (rowCount != 0) {
                    if (index % rowCount == 0) {
                        sb.append("<br/>");
                    }
                }
                checked = false;
            }

        }

        return sb.toString();
    }

    /**
     * Same markup as the checkbox builder, but an entry is checked only when the whole value
     * equals one of its columns. A value of "1,2" therefore checks nothing, and several entries
     * can be checked if they share a matching column.
     */
    protected String buildRadioTag(List<Record<String, Object>> dicts) {
        StringBuilder sb = new StringBuilder();
        if (!CollectionUtils.isEmpty(dicts)) {
            boolean checked = false;
            int step = 0;
            String vl = null;
            int index = 0;
            for (Record<String, Object> dict : dicts) {
                sb.append("&nbsp;");
                sb.append("<label style=\"cursor:pointer;\">");
                sb.append("<input type=\"radio\" ");
                sb.append(" id=\"").append(StringEscapeUtils.escapeHtml(id)).append("_").append(index).append("\"");
                sb.append(" name=\"").append(StringEscapeUtils.escapeHtml(name)).append("\"");

                step = 0;
                for (String columnName : valueColumnNames) {
                    vl = dict.getString(columnName);
                    if (value != null && StringUtils.equals(value, vl)) {
                        checked = true;
                    }
                    if (step > 0 && StringUtils.isNotEmpty(vl)) {
                        sb.append("value").append(step).append("=\"").append(StringEscapeUtils.escapeHtml(vl)).append("\" ");
                    } else if (step == 0) {
                        sb.append("value").append("=\"").append(StringEscapeUtils.escapeHtml(StringUtils.defaultString(vl))).append("\" ");
                    }
                    step++;
                }
                if (checked) {
                    sb.append(" checked=\"checked\" ");
                }
                if (StringUtils.isNotEmpty(onclick)) {
                    sb.append(" onclick=\"").append(onclick).append("\"");
                }
                if (StringUtils.isNotEmpty(onchange)) {
                    sb.append(" onchange=\"").append(onchange).append("\"");
                }
                sb.append(">");
                sb.append(StringEscapeUtils.escapeHtml(dict.getString(textColumnName)));
                sb.append("</label>");
                index++;
                if (rowCount != 0) {
                    if (index % rowCount == 0) {
                        sb.append("<br/>");
                    }
                }
                checked = false;
            }

        }

        return sb.toString();
    }

    /**
     * The select and its closing tag are written even when the list is null or empty, leaving only
     * the optional default option.
     */
    protected String buildSelectTag(List<Record<String, Object>> dicts) {
        StringBuilder sb = new StringBuilder();
        sb.append("<select ").append(appendCommon()).append(">");
        // The default option appears only when defaultText is set; its value is defaultValue,
        // which is an empty string unless given.
        if (defaultText != null) {
            sb.append("<option ")
                    .append("value=\"")
                    .append(StringEscapeUtils.escapeHtml(defaultValue))
                    .append("\" ");
            sb.append("> ");
            sb.append(StringEscapeUtils.escapeHtml(defaultText)).append("</option>");
        }
        if (!CollectionUtils.isEmpty(dicts)) {
            boolean selected = false;
            int step = 0;
            String vl = null;
            for (Record<String, Object> dict : dicts) {
                sb.append("<option ");
                step = 0;
                for (String columnName : valueColumnNames) {
                    vl = dict.getString(columnName);
                    // Selection uses exact equality with the whole value, as in radios, not the
                    // comma-set test used by checkboxes and show.
                    if (value != null && StringUtils.equals(value, vl)) {
                        selected = true;
                    }
                    if (step > 0 && StringUtils.isNotEmpty(vl)) {
                        sb.append("value").append(step).append("=\"").append(StringEscapeUtils.escapeHtml(vl)).append("\" ");
                    } else if (step == 0) {
                        sb.append("value").append("=\"").append(StringEscapeUtils.escapeHtml(StringUtils.defaultString(vl))).append("\" ");
                    }
                    step++;
                }
                if (selected) {
                    sb.append(" selected=\"selected\" ");
                }
                sb.append(">");
                sb.append(StringEscapeUtils.escapeHtml(dict.getString(textColumnName)));
                sb.append("</option>");
                // Cleared after each option so that only entries that match themselves are marked
                // selected.
                selected = false;
            }

        }
        sb.append("</select >");
        return sb.toString();
    }


}
