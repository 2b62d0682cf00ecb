/*
 * Collects a place name and a city for a point-of-interest request and sends them to the server.
 * The place field can be prefilled from the "queryText" intent extra, and focus then moves to the
 * city field. One text watcher is attached to both fields. It keeps the submit button disabled and
 * white until both fields hold non-whitespace text, then enables it with the green background.
 * onClick checks the same two fields again and toasts which one is missing; otherwise it passes
 * the trimmed values to PoiApi.submitPoiRequest and reports the outcome only by toast.
 */
package com.jalrarex.chufaba.moudles.feedback;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.connection.PoiApi;
import com.jalrarex.chufaba.connection.ResultCallback;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;

import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity {

	private EditText locationInput;
	private EditText cityInput;
	private Button submitButton;
	private String queryText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_feedback);
		setTitle("提交反馈");
		queryText = getIntent().getStringExtra("queryText");
		Log.w("queryText", queryText + " ");
		locationInput = (EditText)getViewById(R.id.feedback_location);
		cityInput = (EditText)getViewById(R.id.feedback_city);
		submitButton = (Button)getViewById(R.id.submit);
		// Stays disabled until the field watcher sees both fields non-blank.
		submitButton.setEnabled(false);

		// The prefill runs before the watcher is attached below, so it does not enable the button;
		// the button stays disabled until the user edits either field.
		if (queryText != null) {
			locationInput.setText(queryText);
			cityInput.setFocusable(true);
			cityInput.setFocusableInTouchMode(true);
			cityInput.requestFocus();
		}
		
		TextWatcher watcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Both fields are read on every change, not just the edited one, so typing in
				// either field re-evaluates the pair.
				String location = locationInput.getText().toString();
				String city = cityInput.getText().toString();
				if (StringUtils2.isBlank(location) || StringUtils2.isBlank(city)) {
					submitButton.setEnabled(false);
					submitButton.setBackgroundResource(R.drawable.common_e6_white_selector);
					submitButton.setTextColor(getResources().getColor(R.color.common_white));
				} else {
					submitButton.setEnabled(true);
					submitButton.setBackgroundResource(R.drawable.common_e6_green_selector);
					submitButton.setTextColor(getResources().getColor(R.color.common_white));
				}
			}
		};
		cityInput.addTextChangedListener(watcher);
		locationInput.addTextChangedListener(watcher);
	}

	@Override
	public void onClick(View v) {
		// The place is checked before the city, so with both empty only the place prompt appears;
		// whitespace-only text counts as empty.
		if (locationInput.getText() == null || locationInput.getText().length() == 0 || locationInput.getText().toString().trim().length() == 0) {
			ToastUtils.showMessage("请输入地点名称");
		} else if (cityInput.getText() == null || cityInput.getText().length() == 0 || cityInput.getText().toString().trim().length() == 0) {
			ToastUtils.showMessage("请输入城市名称");
		}
		
		else {
			ResultCallback callback = new ResultCallback() {

				@Override
				public void onSuccess(int statusCode, Object response) {
					showSuccess(statusCode, (JSONObject)response);
				}
				
				@Override
				public void onFailure(int statusCode, Throwable error) {
					ToastUtils.showMessage("提交反馈失败");
				}
				
				// The response body is not inspected; any success only shows the toast.
				public void showSuccess(int statusCode, JSONObject response) {
					ToastUtils.showMessage("提交反馈成功");
				}
			};
			
			PoiApi.submitPoiRequest(this, locationInput.getText().toString().trim(), cityInput.getText().toString().trim(), callback);
		}
	}
}
