/*
 * Formats a null field value as a fixed string instead of null; every other value follows
 * DefaultColumnFormat.
 */
package com.evvino.aeolus.data.format;

import com.evvino.aeolus.dao.metadata.Column;
import com.evvino.aeolus.exception.ValidateException;

/**
 * 空值解析实现<br>
 */
public class NullValueColumnFormat extends DefaultColumnFormat {

    @Override
    protected Object formatNullValue(Column column) throws ValidateException {
        return "A$NVL";
    }

}
