/*
 * A title-bar search box: an EditText with a close icon whose text edits, close taps and
 * enter-style key presses are reported to one SearchCallback. Every text change reaches
 * searchValueChanged, including those made by clearText and setQueryText. Tapping close therefore
 * clears the text, lets the watcher report the empty value, and only then calls searchValueClear.
 * Queries are submitted through the key listener, which handles key-down or key-up differently
 * depending on whether the context is PlaceSearchActivity. getFocus casts the context to Activity,
 * so it needs an Activity context.
 */
package com.jalrarex.chufaba.common.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.activity.PlaceSearchActivity;
import com.jalrarex.chufaba.util.StringUtils2;

public class TitleSearchView extends FrameLayout {

    private Context context;
    private EditText queryEdit;
    private ImageView closeIcon;
    /**
     * Null until setSearchCallBack is called; each notification checks for null first, so earlier
     * events are dropped.
     */
    private SearchCallback searchCallback;

    public TitleSearchView(Context context) {
        super(context, null);
        this.context = context;
        initViews();
    }

    public TitleSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.action_bar_title_search, this, true);
        queryEdit = (EditText) findViewById(R.id.search_title_text);
        closeIcon = (ImageView) findViewById(R.id.search_title_close);
        // The listeners read searchCallback when an event arrives, so a callback set after
        // construction still takes effect.
        closeIcon.setOnClickListener(closeClickListener);
        queryEdit.addTextChangedListener(textWatcher);
        queryEdit.setOnKeyListener(keyListener);
    }

    public void setCloseBtnColor(boolean isWhite) {
        closeIcon.setImageResource(R.drawable.icon_search_close_white);
    }

    public View getView() {
        return this;
    }

    public void setTextColor(int color) {
        queryEdit.setTextColor(color);
    }

    /**
     * Schedules the keyboard 300 ms after focus is granted, on a Handler bound to the calling
     * thread's Looper; if requestFocus returns false, nothing is scheduled. The delayed task also
     * sets the window's soft-input mode to adjust-resize.
     */
    public void getFocus() {
        if (queryEdit.requestFocus()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager inputManager = (InputMethodManager) queryEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    ((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    inputManager.showSoftInput(queryEdit, 0);
                }
            }, 300);
        }
    }

    /**
     * Returns the EditText's own Editable rather than a copy, so later edits show through it;
     * getQueryText gives a String snapshot instead.
     */
    public CharSequence getContentText() {
        return queryEdit.getText();
    }

    public void clearText() {
        if (queryEdit != null)
            queryEdit.setText("");
    }

    public void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(queryEdit.getWindowToken(), 0);
    }

    public void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks for the keyboard even without an explicit user request, unlike the 0
        // flag used in getFocus.
        inputMethodManager.showSoftInput(queryEdit, InputMethodManager.SHOW_FORCED);
    }

    public void setHintText(String s) {
        queryEdit.setHint(s);
    }

    public void setHintColor(int color) {
        queryEdit.setHintTextColor(color);
    }

    /**
     * Moves the cursor to the end of non-empty text. setText also fires the text watcher, so
     * searchValueChanged receives the new value.
     */
    public void setQueryText(CharSequence chars) {
        queryEdit.setText(chars);
        if (!TextUtils.isEmpty(chars)) {
            queryEdit.setSelection(chars.length());
        }
    }

    public String getQueryText() {
        return queryEdit.getText() == null ? "" : queryEdit.getText().toString();
    }

    private OnClickListener closeClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.search_title_close:
                    clearText();
                    if (searchCallback != null)
                        searchCallback.searchValueClear();
                    break;
            }
        }
    };

    private OnKeyListener keyListener = new OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // Inside PlaceSearchActivity key-down events are dropped, so submit runs on key-up
            // only. Elsewhere only the key-down event of one press triggers submit.
            if (context instanceof PlaceSearchActivity && event.getAction() == KeyEvent.ACTION_DOWN) {
                return false;
            }

            boolean isEnter = (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_EXPLORER
                    || keyCode == KeyEvent.KEYCODE_ENTER);
            String query;
            // For one press of Enter outside PlaceSearchActivity, the down event submits and the
            // up event fails this test. Inside PlaceSearchActivity the down event has already
            // returned above, so the up event submits. Either way a press submits once.
            if (isEnter && (event.getAction() == KeyEvent.ACTION_DOWN || context instanceof PlaceSearchActivity)) {
                if (queryEdit.getText() != null) {
                    query = queryEdit.getText().toString();
                    if (!StringUtils2.isBlank(query)) {
                        if (searchCallback != null)
                            searchCallback.searchSubmit(queryEdit.getText().toString());
                    }
                }
            }
            // Returning false leaves the event unconsumed, so the EditText still handles the key
            // itself.
            return false;
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Starting from an empty string means the callback never receives null, even when no
            // Editable is passed.
            String s = "";
            if (editable != null) {
                s = editable.toString();
            }
            if (searchCallback != null)
                searchCallback.searchValueChanged(s);
        }
    };

    public void setSearchCallBack(SearchCallback callback) {
        searchCallback = callback;
    }

    public interface SearchCallback {
        void searchValueChanged(String text);

        void searchValueClear();

        void searchSubmit(String text);
    }

}
