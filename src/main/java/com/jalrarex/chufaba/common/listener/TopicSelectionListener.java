package com.jalrarex.chufaba.common.listener;

/**
 * Told when a topic, given by its name, is picked or unpicked in a topic list.
 */
public interface TopicSelectionListener {
    void onTopicSelected(String topic);

    void onTopicDeselected(String topic);
}
