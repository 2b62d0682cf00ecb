/*
 * Base view for order-form rows: it holds a title, a loosely typed value, the Item it edits, and a
 * list of value-change listeners. Each constructor calls the init hook. Subclasses then call
 * setContentView, which inflates their layout as the only child; findView and addListener depend
 * on it having run. createListener gives other rows a position-tagged listener they can notify,
 * and the default one ignores changes.
 */
package com.jalrarex.chufaba.moudles.order.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.jalrarex.chufaba.model.orderWriteInfo.Item;
import com.jalrarex.chufaba.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class BaseOrderItemView extends LinearLayout {

    protected View contentView;

    protected String title;
    protected Object value;

    protected Item item;

    protected List<ValueListener> listeners;

    public BaseOrderItemView(Context context) {
        super(context);
        init();
    }

    public BaseOrderItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseOrderItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    protected void setContentView(int id) {
        // Replacing the children and recreating the listener list means a second call drops all
        // listeners registered earlier.
        this.removeAllViews();
        // listeners exists only after this line, so addListener must not be called before
        // setContentView.
        listeners = new ArrayList<>();
        contentView = View.inflate(getContext(), id, null);
        this.addView(contentView);
    }

    /**
     * Each constructor calls this hook while the superclass is still being built, so it runs
     * before subclass field initializers.
     */
    protected void init() {

    }

    public void setItem(Item item) {
        this.item = item;
    }

    public Item getItem() {
        return item;
    }

    public void reset() {}

    public void setTitle(String title) {
        this.title = title;
    }

    public void setValue(Object object) {
        this.value = object;
    }

    public Object getValue() {
        // A null or empty value shows a prompt built from the item's title but is still returned;
        // getItem must have been set, or the prompt line fails.
        if (value == null || "".equals(value)) {
            ToastUtils.showMessage("请设置" + getItem().getTitle());
        }
        return value;
    }

    /**
     * The cast is unchecked, so a wrong type for the id fails only where the result is used.
     */
    public <T extends View> T findView(int id) {
        return (T) contentView.findViewById(id);
    }

    public void addListener(ValueListener listener) {
        listeners.add(listener);
    }

    /**
     * Subclasses override this to react when another row reports a change for the given position.
     */
    public ValueListener createListener(int position) {
        return new PositionListener<>(position);
    }

    public interface ValueListener<T> {
        void onValueChanged(T value);
    }

    public class PositionListener<T> implements ValueListener<T> {
        protected int position;

        public PositionListener(int position) {
            this.position = position;
        }

        @Override
        public void onValueChanged(T value) {
        }
    }
}
