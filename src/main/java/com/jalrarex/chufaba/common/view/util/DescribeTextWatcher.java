package com.jalrarex.chufaba.common.view.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps a photo description within MAX_LENGTH characters: an edit that makes it longer is undone,
 * back to the text before it.
 */
public class DescribeTextWatcher implements TextWatcher {

    public static final int MAX_LENGTH = 40;

    private String currentText = "";
    private boolean restoring = false;

    /**
     * The text the field holds now, to go back to when an edit is too long.
     */
    public void setCurrentText(String text) {
        currentText = text != null ? text : "";
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (restoring) {
            return;
        }
        if (s.length() > MAX_LENGTH) {
            String previous = currentText.length() > MAX_LENGTH ? currentText.substring(0, MAX_LENGTH) : currentText;
            restoring = true;
            s.replace(0, s.length(), previous);
            restoring = false;
        } else {
            currentText = s.toString();
        }
    }
}
