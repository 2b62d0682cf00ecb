/*
 * Callback for the three plan actions: arrange, recommend and custom.
 */
package com.jalrarex.chufaba.moudles.plan.view;

public interface PlanActionCallback {
    void onArrangeClick();

    void onRecommendClick();

    void onCustomClick();
}
