package com.jalrarex.chufaba.model;

/**
 * A journal label as offered for choice, and whether it is chosen.
 */
public class JournalCheckLabel {

    private String label;
    private boolean isCheck;

    public JournalCheckLabel(String label, boolean isCheck) {
        this.label = label;
        this.isCheck = isCheck;
    }

    public String getLabel() {
        return label;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setIsCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }
}
