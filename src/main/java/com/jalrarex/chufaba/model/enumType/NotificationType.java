/*
 * Maps twelve notification kinds to integer codes that value() returns; the codes run from 1 to 11
 * and then jump to 15 for FUND, so code and ordinal differ for every constant.
 */
package com.jalrarex.chufaba.model.enumType;

public enum NotificationType {
    OFFICIAL(1),
    FOLLOW(2),
    RECOMMEND(3),
    LIKE(4),
    COMMENT_JOURNAL(5),
    REPLY_COMMENT(6),
    COLLECT_JOURNAL(7),
    COMMENT_EVENT(8),
    RECOMMEND_JOURNAL(9),
    JOURNAL_LIKE(10),
    INVITATION(11),
    FUND(15);

    private int value;

    public int value() {
        return this.value;
    }

    private NotificationType(int value) {
        this.value = value;
    }
}
