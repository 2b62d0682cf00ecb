/*
 * Shows one order and lets the user pay for it, cancel it or contact service about it. The order
 * is either the one handed over at creation or one fetched from the server by id. onCreate reads
 * the order from the intent and saved state. Then either loadOrderDetail fetches it and onSuccess
 * passes the reply to showOrderInfo, or showOrderInfo runs at once. Paying requests a charge,
 * hands the serialized charge to a separate activity under request code 1, and onActivityResult
 * passes its pay_result to handlePayResult. The order, the created flag and the mark are saved and
 * restored, so a recreated screen takes the same path.
 */
package com.jalrarex.chufaba.moudles.order;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.SlideUpListDialog;
import com.jalrarex.chufaba.model.allProduct.Product;
import com.jalrarex.chufaba.model.app_order_info.AppOrderInfo;
import com.jalrarex.chufaba.model.app_order_info.Section;
import com.jalrarex.chufaba.model.getCharge.GetCharge;
import com.jalrarex.chufaba.model.orderDetail.Order;
import com.jalrarex.chufaba.model.orderDetail.OrderDetail;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.order.views.NotifyTextView;
import com.jalrarex.chufaba.moudles.order.views.OrderSuccessDialog;
import com.jalrarex.chufaba.moudles.product.ServiceActions;
import com.jalrarex.chufaba.util.ActivityStack;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class OrderDetailActivity extends BaseActivity {

    /**
     * The current order, replaced whole by each OrderDetail reply; every URL built here reads its
     * id, so it must be set before loadOrderDetail or any click.
     */
    private Order order;
    /**
     * When true, onCreate renders the passed order directly instead of fetching it.
     */
    private boolean created = false;
    private OrderDetailViewBuilder presenter;
    /**
     * Remark text shown on status 0 orders; it becomes null when the intent lacks the extra, which
     * the StringUtils.isEmpty checks tolerate.
     */
    private String mark = "";
    private SlideUpListDialog dialog;
    /**
     * Countdown left before an unpaid order expires, computed in showOrderInfo; it stays at 30 and
     * 0 when the order is not status 0 or its creation time fails to parse.
     */
    private int minutes = 30;
    private int seconds = 00;

    /**
     * Payment channel chosen by the two selectable rows; false adds wx=1 to the pay request.
     */
    private boolean alipaySelected = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_detail);
        ActivityStack.push(this);
        setTitle("订单");

        // Intent extras are read first, then saved state overrides each key it contains, so a
        // recreated activity uses the values written by onSaveInstanceState.
        if (getIntent() != null) {
            order = getIntent().getParcelableExtra("orderDetail");
            created = getIntent().getBooleanExtra("isCreate", false);
            mark = getIntent().getStringExtra("mark");
        }

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("orderDetail")) {
                order = savedInstanceState.getParcelable("orderDetail");
            }
            if (savedInstanceState.containsKey("isCreate")) {
                created = savedInstanceState.getBoolean("isCreate");
            }
            if(savedInstanceState.containsKey("mark")) {
                mark = savedInstanceState.getString("mark");
            }
        }

        // A freshly created order needs no round trip; otherwise the reply to loadOrderDetail
        // reaches showOrderInfo through onSuccess.
        if (!created) {
            loadOrderDetail();
        } else {
            showOrderInfo();
        }
    }

    /**
     * Issues an asynchronous GET for the order by id with the current user's token; the progress
     * bar is dismissed in onSuccess or onFail, and an OrderDetail reply replaces order and
     * redraws.
     */
    public void loadOrderDetail() {
        onShowProgressBar();
        Class<OrderDetail> clazz = OrderDetail.class;
        String url = "https://api.service.example/v2/orders/" + order.getId() + "?auth_token=" + ChufabaApplication.getCurrentUser().auth_token;
        HttpTask task = HttpTask.obtain(4097, "httpGet", clazz, taskListener, url);
        ChufabaApplication.app.addTask(task);
    }

    public int getMinutes() {
        return minutes;
    }

    public int getSeconds() {
        return seconds;
    }

    /**
     * Computes the expiry countdown for status 0 orders, then rebuilds the item views and the
     * toolbar contact button from order; it runs again after every OrderDetail reply, including
     * the one returned by cancel.
     */
    public void showOrderInfo() {

        try {
            if (order.getStatus() == 0) {

                if(!StringUtils.isEmpty(mark)) {
                    TextView markText = (TextView)getViewById(R.id.mark);
                    markText.setText(mark);
                }

                // Creation time is parsed in the device's default time zone; a parse failure jumps
                // to the catch and leaves status and countdown unchanged.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getDefault());
                long createTime = sdf.parse(order.getCreatedAt()).getTime();
                long epoch = System.currentTimeMillis() - createTime;
                // unpaid orders expire 30 minutes after creation
                Boolean isOverdued = epoch >= 1000 * 60 * 30;
                // An expired order is marked status 2 on the local copy only, before the view
                // builder reads it.
                if (isOverdued) {
                    order.setStatus(2);
                } else {
                    // Example: an order created 7.5 minutes ago gives epoch 450000 and 1350000 ms
                    // left, so minutes = 1350000 / 60000 = 22 and seconds = 1350000 % 60000 / 1000
                    // = 30, shown as 22:30. The clamp matters when the creation time is ahead of
                    // the device clock: epoch -120000 leaves 1920000 ms, giving 32 minutes, which
                    // is cut to 30.
                    minutes = (int) (1000 * 60 * 30 - epoch) / (1000 * 60);
                    if (minutes > 30) {
                        minutes = 30;
                    }
                    if (minutes < 0) {
                        minutes = 0;
                    }

                    seconds = (int) ((1000 * 60 * 30 - epoch) % (1000 * 60) / 1000);
                    if (seconds > 60) {
                        seconds = 60;
                    }
                    if (seconds < 0) {
                        seconds = 0;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A new builder is made on each call, so repeated calls redraw from the latest order.
        presenter = new OrderDetailViewBuilder(this, order, viewCache);
        presenter.fillItems();

        // Set the custom view.
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT;

        View barRight = getLayoutInflater().inflate(R.layout.order_write_menu, null);
        // The toolbar button opens the contact dialog for the first section that carries a
        // product; the labeled break leaves both loops after that one match, and nothing happens
        // if no section has a product.
        barRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sections:
                for (AppOrderInfo orderInfo : order.getAppOrderInfo()) {
                    for (Section section : orderInfo.getSections()) {
                        if (section.getProduct() != null) {
                            // Only the id and title are copied into a fresh Product for the
                            // dialog.
                            Product product = new Product();
                            product.setProductId(section.getProduct().getProduct().getProductId());
                            product.setTitle(section.getProduct().getProduct().getTitle());

                            ServiceActions.showContactDialog(dialog, OrderDetailActivity.this, product);

                            break sections;
                        }
                    }
                }
            }
        });

        getSupportActionBar().setCustomView(barRight, params);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Going back from a status 3 order also opens the order list before this screen
                // finishes.
                if(order.getStatus() == 3) {
                    Intent intent = new Intent(this, MyOrdersActivity.class);
                    startActivity(intent);
                }
                finish();
                result = true;
            break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("orderDetail", order);
        outState.putBoolean("isCreate", created);
        // mark is written only when non-empty; otherwise the containsKey check in onCreate keeps
        // the intent value on recreation.
        if(!StringUtils.isEmpty(mark)) {
            outState.putString("mark", mark);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onFail(BaseTask baseTask, Exception emsg) {
        super.onFail(baseTask, emsg);
        // A failure only clears the progress bar; the screen keeps whatever it last showed.
        onDismissProgressBar();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Requests a payment charge for the chosen channel; the GetCharge reply is handled in
            // onSuccess.
            case R.id.submit:
                onShowProgressBar();
                String url = "https://api.service.example/v2/orders/pay?id=" + order.getId() + "&live=1" + (alipaySelected ? "" : "&wx=1") + "&auth_token=" + ChufabaApplication.getCurrentUser().auth_token;
                Class<GetCharge> clazz_2 = GetCharge.class;
                HttpTask task_2 = HttpTask.obtain(4096, "httpGet", clazz_2, taskListener, url);
                ChufabaApplication.app.addTask(task_2);
            break;
            // The two rows act as a pair: each selects its channel and swaps the checked drawable
            // between zfb_check and wx_check.
            case R.id.zfb_checked:
                alipaySelected = true;
                viewCache.setBackgroundRes(R.id.zfb_check, R.drawable.destination_add_checked);
                viewCache.setBackgroundRes(R.id.wx_check, R.drawable.destination_add_unchecked);
            break;
            case R.id.wx_checked:
                alipaySelected = false;
                viewCache.setBackgroundRes(R.id.wx_check, R.drawable.destination_add_checked);
                viewCache.setBackgroundRes(R.id.zfb_check, R.drawable.destination_add_unchecked);
            break;
            case R.id.cancel:
                // Cancel asks for confirmation first; the cancel reply is parsed as OrderDetail,
                // so onSuccess redraws the screen with the returned order.
                new AlertDialog.Builder(this)
                        .setMessage("是否取消该订单？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                onShowProgressBar();
                                String url = "https://api.service.example/v2/orders/cancel?id=" + order.getId();
                                HttpTask task = HttpTask.obtain(4098, "httpGet", OrderDetail.class, taskListener, url);
                                ChufabaApplication.app.addTask(task);
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).create().show();
            break;
        }
    }

    @Override
    public void onSuccess(BaseTask task, Object result) {
        super.onSuccess(task, result);

        onDismissProgressBar();

        // Replies are told apart by result type, not by task code.
        if (result instanceof GetCharge) {
            GetCharge getCharge = (GetCharge) result;
            Intent intent = new Intent();
            String packageName = getPackageName();
            // The payment screen is addressed by class name inside this app's own package. The
            // charge travels as Jackson-serialized JSON under the extra key shown, and request
            // code 1 ties the screen's result to onActivityResult.
            ComponentName componentName = new ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity");
            intent.setComponent(componentName);

            try {
                // If serialization fails, the exception is printed and no payment screen opens.
                intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", new ObjectMapper().writeValueAsString(getCharge.getCharge()));

                startActivityForResult(intent, 1);
            } catch (JsonProcessingException e) {

                e.printStackTrace();
            }

        } else if (result instanceof OrderDetail) {
            OrderDetail orderDetail = (OrderDetail) result;
            order = orderDetail.getOrder();
            showOrderInfo();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with RESULT_OK is handled; any other result shows no message here.
        if (requestCode == 1) {
            if (resultCode == OrderDetailActivity.RESULT_OK) {
                String result = data.getExtras().getString("pay_result");
                handlePayResult(result);
            }
        }
    }

    /**
     * The dialog is not cancelable, so it cannot be dismissed with the back button or by tapping
     * outside it.
     */
    public void showResultDialog(String message) {
        OrderSuccessDialog dialog = new OrderSuccessDialog(this, order, message);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Only "success" updates the screen: it reveals the last progress segments, turns the paid
     * status green, hides the payment controls and opens the result dialog. Any other value shows
     * a toast.
     */
    public void handlePayResult(String result) {

        switch (result) {
            case "success":
                getViewById(R.id.success_green_line2).setVisibility(View.VISIBLE);
                getViewById(R.id.success_green_bar3).setVisibility(View.VISIBLE);
                ((NotifyTextView) getViewById(R.id.order_notify_txt)).setSuccessText("预订成功！");
                viewCache.setTextColorRes(R.id.order_status_paid, R.color.common_green);
                findViewById(R.id.pay_item).setVisibility(View.GONE);
                findViewById(R.id.bottom_preview).setVisibility(View.GONE);
                showResultDialog("支付成功！");
            break;
            case "fail":
            case "cancel":
            case "invalid":
            default:
                ToastUtils.showMessage("支付未成功！");
            break;
        }
    }


    @Override
    protected void onDestroy() {
        // Undoes the push made in onCreate.
        ActivityStack.remove(this);
        presenter = null;
        super.onDestroy();
    }

}
