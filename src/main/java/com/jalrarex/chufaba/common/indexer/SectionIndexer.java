package com.jalrarex.chufaba.common.indexer;

import java.util.List;

/**
 * An adapter whose rows fall into day sections, for the index bar of a list: the label of each
 * section, a subtitle (the place) of each section, and the mapping between rows and sections.
 */
public interface SectionIndexer {
    /**
     * The first row of the section, or -1 for a section outside the index.
     */
    int getPositionForSection(int section);

    int getSectionForPosition(int position);

    /**
     * One label per section, in order.
     */
    String[] getDayLabels();

    /**
     * One subtitle per section, in order.
     */
    List<String> getLocationNames();
}
