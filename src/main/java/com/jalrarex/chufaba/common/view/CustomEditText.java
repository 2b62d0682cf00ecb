package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class CustomEditText extends EditText {

	/**
	 * 是否处理手机事件
	 */
	boolean consumeTouch = true;
	boolean touchHandled;
	public CustomEditText(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	public CustomEditText(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With consumeTouch set, the result is touchHandled. It is cleared just before super runs,
		// and the event reads as handled when super handles it or it is set during that call.
		touchHandled = false;
		boolean result = super.onTouchEvent(event);
		return consumeTouch ? (touchHandled || result) : result;
	
	}

	public void setTextViewHTML(String html) {
		// HTML tags become spans, wrapped in an editable builder for the EditText.
		Spanned span = Html.fromHtml(html);
		setText(new SpannableStringBuilder(span));
	}
	
		
	
}
