/*
 * Lays children out as a grid of columnCount equal-width columns, adding verticalSpacing above the
 * second row. onMeasure forces each child to the container width divided by columnCount and sizes
 * the container for one or two rows from a child's height. onLayout then walks the children in
 * index order, placing them left to right and wrapping after every columnCount items.
 */
package com.jalrarex.chufaba.moudles.journal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class CustomGridLayout extends FrameLayout {
	
	private int columnCount = 2;
	private int verticalSpacing = 16;

	public CustomGridLayout(Context context) {
		super(context);
	}
	
	public CustomGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int count = getChildCount();
		int height = 0;
		for(int i = 0; i < count; i++){
			final View child = getChildAt(i); 
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			int heightSpec = MeasureSpec.makeMeasureSpec(child.getMeasuredHeight(), MeasureSpec.AT_MOST); 
			child.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth()/columnCount, MeasureSpec.EXACTLY), heightSpec);
			// After the loop, height holds only the last child's measured height, so all rows are
			// treated as equally tall. For example, three children 100 high give 100*2+16=216,
			// while one or two give 116.
			height = child.getMeasuredHeight();
		}
		if(count > 2){
			height = height * 2 + verticalSpacing;
		}else{
			height = height + verticalSpacing;
		}
		setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = 0;
		int y = 0;
		int count = getChildCount();
		for(int i = 0; i < count; i++){
			final View child = getChildAt(i);
			if(i != 0){
				// A new row moves y down by the height of the child that starts it. With width
				// 720, child 0 sits at x 0, child 1 at x 360, and child 2 wraps to x 0, y 100.
				if(i % columnCount == 0){
					x = 0;
					y = y + child.getMeasuredHeight();
				}else {
					x = x + child.getMeasuredWidth();
				}
			}
			// Children from index 2 on are shifted down by verticalSpacing, matching the extra
			// space onMeasure reserves (child 2 above is drawn from y 116).
			if(i >= 2){
				child.layout(x, y + verticalSpacing, x + child.getMeasuredWidth(), y + child.getMeasuredHeight() + verticalSpacing);
			}else{
				child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			}
		}
	}
	
}
