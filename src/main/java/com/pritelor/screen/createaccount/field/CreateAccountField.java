package com.pritelor.screen.createaccount.field;

import android.text.TextUtils;

/**
 * One field of the account form.
 */
public class CreateAccountField {

    private final String mKey;

    private final Object mValue;

    public CreateAccountField(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    /**
     * @return the filled value, null when the field was left empty
     */
    public Object getValue() {
        return mValue instanceof CharSequence && TextUtils.isEmpty((CharSequence) mValue) ? null : mValue;
    }
}
