/*
 * Argument-free callbacks for edit, delete, share, copy, move and hide actions.
 */
package com.jalrarex.chufaba.common.callback;

public interface PoiActionListener {
    void onEdit();
    void onDelete();
    void onShare();
    void copy();
    void onMove();
    void onHide();
}
