package com.jalrarex.chufaba.common.listener;

/**
 * Listener that CreatePoiHeadView keeps for refreshing its rows of nearby places.
 */
public interface OnCreateHeadRefreshListener {
}
