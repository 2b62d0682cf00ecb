/*
 * Shows the text upper-cased on screen after setAllCaps(true) by installing a TransformationMethod
 * that converts it for display only; the editable content keeps its case. Passing false clears the
 * transformation method entirely.
 */
package com.jalrarex.common.wiget;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class UpperCaseEditText extends EditText {
	final TransformationMethod allCapsTransformation = new TransformationMethod() {

		@Override
		public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction,
			Rect previouslyFocusedRect) {

		}

		@Override
		public CharSequence getTransformation(CharSequence source, View view) {
			// Uses the default locale's upper-casing; null text stays null.
			return source != null ? source.toString().toUpperCase() : null;
		}
	};

	public UpperCaseEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UpperCaseEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAllCaps(boolean allCaps) {
		super.setAllCaps(allCaps);
		if (allCaps) {
			setTransformationMethod(allCapsTransformation);
		} else {
			setTransformationMethod(null);
		}
	}
}
