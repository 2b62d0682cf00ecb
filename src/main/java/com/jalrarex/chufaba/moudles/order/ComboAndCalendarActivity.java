/*
 * Lets the user pick a product combo and then a date before the order form opens. The steps are
 * chained through callbacks. initView requests the order form, and onSuccess with an
 * OrderWriteInfo turns the "sale" item's options into combo buttons. The first button is clicked
 * automatically, so onClick requests that combo's price calendar, and onSuccess with a
 * CalendarInfo hands it to the adapter. Picking a date writes the date, titles, limits and prices
 * back into orderWriteInfo, which the submit button passes to OrderWriteActivity. saleItem,
 * selectedView, selectedTitle and subtitle carry the current choice between these steps.
 */
package com.jalrarex.chufaba.moudles.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.SlideUpListDialog;
import com.jalrarex.chufaba.model.allProduct.Product;
import com.jalrarex.chufaba.model.calendarInfo.CalendarInfo;
import com.jalrarex.chufaba.model.calendarInfo.Datum;
import com.jalrarex.chufaba.model.calendarInfo.Specification;
import com.jalrarex.chufaba.model.orderWriteInfo.Item;
import com.jalrarex.chufaba.model.orderWriteInfo.OrderWriteInfo;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.order.adapter.CalendarAdapter;
import com.jalrarex.chufaba.moudles.order.adapter.MonthAdapter;
import com.jalrarex.chufaba.moudles.product.ServiceActions;
import com.jalrarex.chufaba.util.ActivityStack;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apmem.tools.layouts.FlowLayout;

/**
 * 此界面看着像是选择套餐 和 选择月份（日期），既选择产品的套餐类型，购买的时间
 */

public class ComboAndCalendarActivity extends BaseActivity {
    /**
     * Form returned by the first request. It is assigned before any combo button exists, so the
     * date callback that reads it only runs once it is set.
     */
    private OrderWriteInfo orderWriteInfo;
    private Product product;
    private ListView listView;
    private CalendarAdapter adapter;
    private FlowLayout comboLayout;
    View selectedView;
    /**
     * The "sale" form item. Its options label the combo buttons, and its values, indexed by button
     * position, go into the price request.
     */
    private Item saleItem;
    private String selectedTitle;
    private String subtitle;
    private SlideUpListDialog dialog;// 联系客服的 弹出对话框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStack.push(this);
        setContentView(R.layout.combo_calender_activity);

        if (getIntent() != null && getIntent().hasExtra("product")) {
            product = getIntent().getParcelableExtra("product");
        }

        // A saved state overrides the intent's product when both hold one.
        if (savedInstanceState != null && savedInstanceState.containsKey("product")) {
            product = savedInstanceState.getParcelable("product");
        }

        initView();
    }

    void initView() {
        setTitle("选择套餐&日期");

        Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.RIGHT;
        View view = getLayoutInflater().inflate(R.layout.order_write_menu, null);

        view.setOnClickListener(this);
        getSupportActionBar().setCustomView(view, layoutParams);

        listView = (ListView) getViewById(R.id.listview);
        // The combo buttons sit in a list header so they scroll with the calendar rows; the empty
        // footer adds 72dp of blank space after the last row.
        View header = getLayoutInflater().inflate(R.layout.combo_header, null);
        comboLayout = (FlowLayout) getViewById(header, R.id.combo);
        listView.addHeaderView(header);
        View footer = new View(this);
        footer.setMinimumHeight(DisplayUtil.dpToPx(72.0F));
        listView.addFooterView(footer);
        List<Datum> data = new ArrayList<>();
        adapter = new CalendarAdapter(data, this);
        adapter.setOnDateSelectedListener(new MonthAdapter.DateSelectListener() {
            @Override
            public void onDateSelected(String date, Datum datum) {
                // A null datum changes nothing and leaves submit as it was.
                if (datum != null) {
                    Button submit = (Button) getViewById(R.id.submit);
                    submit.setBackgroundResource(R.drawable.common_e6_green_selector);
                    submit.setEnabled(true);
                    // Only the first form section is updated. The "calendar" item takes the date
                    // and that day's specifications. The "product" item takes the date plus the
                    // chosen combo title and subtitle. Any other item whose name equals a
                    // specification id gets that specification's max count and price.
                    if (orderWriteInfo.getData() != null &&
                            orderWriteInfo.getData().size() > 0) {
                        for (Item item : orderWriteInfo.getData().get(0).getItems()) {
                            if (item.getName().equals("calendar")) {
                                item.setDefaultValue(date);
                                item.setSpecifications(datum.getSpecifications());
                                continue;
                            }

                            if (item.getName().equals("product")) {
                                item.setTitle2(date);
                                item.setTitle1(selectedTitle);
                                item.setSubtitle(subtitle);
                                continue;
                            }

                            for (Specification specification : datum.getSpecifications()) {
                                if (specification.getSpecificationId().equals(item.getName())) {
                                    item.setMaxValue(specification.getMaxNum());
                                    // A null price counts as 0; parseDouble throws on a non-numeric price.
                                    item.setPrice(specification.getPrice() == null ? 0 : Double.parseDouble(specification.getPrice()));
                                }
                            }
                        }
                    }

                    // Shows the price of the day's default specification and stops at the first
                    // match, with a null price shown as "0". If no specification matches, the
                    // price text is left unchanged.
                    for (Specification specification : datum.getSpecifications()) {
                        if (specification.getSpecificationId().equals(datum.getDefaultSpecificationId())) {
                            viewCache.setText(R.id.item_price, specification.getPrice() == null ? "0" : specification.getPrice());
                            return;
                        }
                    }
                }
            }
        });

        listView.setAdapter(adapter);

        // This request is sent last, after the adapter is attached, because its reply is what
        // creates the combo buttons.
        requestOrderForm();
    }

    private void requestOrderForm() {
        onShowProgressBar();
        String url = "https://api.tripplan.example/v2/products/form?vendor=" + product.getVendor() + "&product_id=" + product.getProductId() + "&discount=1";
        HttpTask httpTask = HttpTask.obtain(0x001000, "httpGet", OrderWriteInfo.class, taskListener, url);
        ChufabaApplication.app.addTask(httpTask);
    }

    @Override
    public void onSuccess(BaseTask task, Object object) {
        onDismissProgressBar();
        // The two replies are told apart by their result type, not by the task that produced them.
        if (object instanceof OrderWriteInfo) {
            orderWriteInfo = (OrderWriteInfo) object;
            if (orderWriteInfo.getData() != null &&
                    orderWriteInfo.getData().size() > 0) {
                List<Item> items = orderWriteInfo.getData().get(0).getItems();
                for (Item item : items) {
                    // After its options become buttons, the sale item is removed, so the form
                    // passed on at submit no longer contains it. The break right after remove
                    // stops the for-each before it advances over the modified list, which would
                    // throw ConcurrentModificationException.
                    if (item.getName().equals("sale")) {
                        saleItem = item;
                        populateCombos(item.getOptions());

                        items.remove(item);
                        break;
                    }
                }
            }

        } else if (object instanceof CalendarInfo) {
            // A new calendar makes any earlier date pick stale, so submit is greyed and disabled
            // until onDateSelected enables it again.
            adapter.setCalendarInfo((CalendarInfo) object);

            Button submit = (Button) getViewById(R.id.submit);
            submit.setBackgroundResource(R.drawable.black_10);
            submit.setEnabled(false);
        }
    }

    /**
     * Adds one button per non-empty combo. onClick reads the id and tag set last. R.id.title
     * routes to the combo branch, and the tag is the combo's position in the options list,
     * used to index the saleItem values.
     */
    public void populateCombos(List<String> combos) {
        // position counts every option, empty ones included, so a button's tag matches its slot in
        // the saleItem values; index counts only the buttons added. E.g. options ["", "A", "B"]
        // give A tag 1 and B tag 2, and A, as the first button added, is clicked at once.
        comboLayout.removeAllViews();
        int index = 0;
        int position = 0;
        for (String combo : combos) {
            if (!StringUtils.isEmpty(combo)) {
                TextView view = new TextView(this);
                FlowLayout.LayoutParams params =
                        new FlowLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                params.topMargin = DisplayUtil.dpToPx(8.0F);
                params.rightMargin = DisplayUtil.dpToPx(8.0F);
                view.setPadding(DisplayUtil.dpToPx(10.0F), DisplayUtil.dpToPx(10.0F), DisplayUtil.dpToPx(10.0F), DisplayUtil.dpToPx(10.0F));
                view.setTextColor(getResources().getColor(R.color.common_black));
                view.setTextSize(14);
                view.setBackgroundResource(R.drawable.combo_bg);
                view.setLayoutParams(params);
                view.setText(combo);
                view.setId(R.id.topic);
                view.setTag(combo);
                view.setOnClickListener(this);
                view.setId(R.id.title);
                comboLayout.addView(view);
                view.setTag(position);

                // Auto-selecting the first combo sends its calendar request without any user
                // input.
                if (index == 0) {
                    onClick(view);
                }
                index++;
            }
            position++;
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.contact_service) {
            ServiceActions.showContactDialog(dialog, this, product);
        } else if (v.getId() == R.id.title) {
            // Tapping the combo that is already selected does nothing, so no duplicate price
            // request goes out.
            if (v != selectedView) {
                v.setBackgroundResource(R.drawable.combo_select_bg);
                // The tag is the Integer set in populateCombos; concatenating it with "" makes a
                // string for parsing.
                int index = Integer.parseInt("" + v.getTag());
                if (v instanceof TextView) {
                    ((TextView) v).setTextColor(getResources().getColor(R.color.common_white));
                    selectedTitle = ((TextView) v).getText().toString();
                    subtitle = saleItem.getValues().get(index);
                }

                // The previous selection gets its unselected background and black text back.
                if (selectedView != null) {
                    selectedView.setBackgroundResource(R.drawable.combo_bg);
                    if (selectedView instanceof TextView) {
                        ((TextView) selectedView).setTextColor(getResources().getColor(R.color.common_black));
                    }
                }

                selectedView = v;
                onShowProgressBar();
                // The chosen combo's sale value goes into the price URL, and the reply arrives in
                // onSuccess as a CalendarInfo.
                String url = String.format("https://api.tripplan.example/v2/products/prices?sale=%s", saleItem.getValues().get(index))
                        + "&vendor=" + product.getVendor() + "&product_id=" + product.getProductId();
                HttpTask httpTask = HttpTask.obtain(0x000000, "httpGet", CalendarInfo.class, taskListener, url);
                ChufabaApplication.app.addTask(httpTask);
            }
        } else if (v.getId() == R.id.submit) {

            // orderWriteInfo carries whatever the last date pick wrote into it.
            Intent intent = new Intent(v.getContext(), OrderWriteActivity.class);
            intent.putExtra("order_write_info", orderWriteInfo);
            intent.putExtra("product", product);

            startActivity(intent);
        }
    }

    @Override
    public void finish() {
        // Pairs with the push in onCreate, so the stack drops this activity when it closes.
        ActivityStack.remove(this);
        super.finish();
    }
}
