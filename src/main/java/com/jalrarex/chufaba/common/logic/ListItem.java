package com.jalrarex.chufaba.common.logic;

/**
 * One row of a sectioned list: either a section header (a day) or an item under it.
 */
public interface ListItem {
    boolean isSection();
}
