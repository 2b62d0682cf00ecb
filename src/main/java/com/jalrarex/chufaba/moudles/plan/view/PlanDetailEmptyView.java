/*
 * Full-screen empty state for a plan's detail screen. It inflates a layout holding three tappable
 * areas and passes each tap to the EmptyCallback the caller sets. That callback has the same three
 * methods as PlanActionCallback but is a separate type.
 */
package com.jalrarex.chufaba.moudles.plan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jalrarex.chufaba.R;

public class PlanDetailEmptyView extends LinearLayout {
    private Context context;
	/**
	 * One listener is shared by all three areas and picks the callback method by the clicked
	 * view's id; taps are ignored while no callback has been set.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
                case R.id.plan_detail_empty_arrange_layout:
                    if (callback != null) {
                        callback.onArrangeClick();
                    }
                    break;
                case R.id.plan_detail_empty_recommend_layout:
                    if (callback != null) {
                        callback.onRecommendClick();
                    }
                    break;
                case R.id.plan_detail_empty_custom_layout:
                    if (callback != null) {
                        callback.onCustomClick();
                    }
                    break;
                default:
                    break;
			}
		}
	};

    private EmptyCallback callback;
    public PlanDetailEmptyView(Context context) {
        this(context, null);
    }

    public PlanDetailEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        // Fills the parent in both directions unless the parent supplies its own layout params
        // when adding this view.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setOrientation(VERTICAL);
        // Inflating with attachToRoot true makes the layout's content children of this
        // LinearLayout, so the findViewById calls below must run after this line.
        LayoutInflater.from(context).inflate(R.layout.plan_detail_emtpy_layout, this, true);
        setBackgroundColor(getResources().getColor(R.color.common_empty_color));
        findViewById(R.id.plan_detail_empty_arrange_layout).setOnClickListener(clickListener);
        findViewById(R.id.plan_detail_empty_recommend_layout).setOnClickListener(clickListener);
        findViewById(R.id.plan_detail_empty_custom_layout).setOnClickListener(clickListener);
    }

    /**
     * Holds at most one callback; a later call replaces the earlier one, and passing null silences
     * the taps.
     */
    public void setEmptyCallback(EmptyCallback callback) {
        this.callback = callback;
    }

    public interface EmptyCallback {
        void onArrangeClick();
        void onRecommendClick();
        void onCustomClick();
    }
}
