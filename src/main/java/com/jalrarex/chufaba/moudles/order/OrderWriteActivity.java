/*
 * Collects booking details for a product, submits them as an order, then opens the order detail
 * screen for the new order. The product and an optional prefilled form come from the intent.
 * Without a form, loadFormInfo fetches one and onSuccess binds it through the presenter, which
 * also receives contact and voucher picks from onActivityResult. Submitting goes through the
 * presenter once the agreement box is checked and the total is positive. An OrderDetail reply with
 * status ok launches OrderDetailActivity marked as created.
 */
package com.jalrarex.chufaba.moudles.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.SlideUpListDialog;
import com.jalrarex.chufaba.model.allProduct.Product;
import com.jalrarex.chufaba.model.contactList.Contact;
import com.jalrarex.chufaba.model.orderDetail.Order;
import com.jalrarex.chufaba.model.orderDetail.OrderDetail;
import com.jalrarex.chufaba.model.orderWriteInfo.OrderWriteInfo;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.contact.ContactActivity;
import com.jalrarex.chufaba.moudles.fund.VoucherActivity;
import com.jalrarex.chufaba.moudles.product.ServiceActions;
import com.jalrarex.chufaba.util.ActivityStack;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;
import com.jalrarex.common.wiget.ObScrollView;

public class OrderWriteActivity extends BaseActivity {

    /**
     * Product being booked; loadFormInfo and the contact dialog both read it.
     */
    private Product product;
    /**
     * Order from a successful submit or restored from saved state; it stays null before that and
     * is passed as is to presenter.submitOrder.
     */
    private Order order;
    private OrderPresenter presenter;
    private SlideUpListDialog dialog;
    /**
     * Id of the last picked contact; -1 until one is picked.
     */
    private int contactId = -1;
    /**
     * Form handed over through the intent; when it is absent, the form is fetched instead.
     */
    private OrderWriteInfo writeInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityStack.push(this);

        setContentView(R.layout.order_write_new);

        if (getIntent().hasExtra("product")) {
            product = getIntent().getParcelableExtra("product");
        }

        if(getIntent().hasExtra("order_write_info")) {
            writeInfo = getIntent().getParcelableExtra("order_write_info");
        }

        // Saved state restores product and order; the form is read from the intent again, which
        // survives recreation.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("product")) {
                product = savedInstanceState.getParcelable("product");
            }
            if (savedInstanceState.containsKey("order")) {
                order = savedInstanceState.getParcelable("order");
            }
        }

        // The presenter must exist before initView, because binding the form goes through it.
        presenter = new OrderPresenter<>(this);
        presenter.setProduct(product);

        initView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (product != null) {
            outState.putParcelable("product", product);
        }
        if (order != null) {
            outState.putParcelable("order", order);
        }

        super.onSaveInstanceState(outState);
    }

    private void initView() {
        ((ObScrollView) getViewById(R.id.scroll)).setListener(new ObScrollView.ScrollListener() {
            @Override
            public void onScrolled(final int x, final int y, final int oldX, final int oldY) {
                // Scrolling hides the keyboard only when no soft input state is set on the window;
                // the null check covers events after finish or onDestroy has cleared presenter.
                if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
                    if (presenter != null) {
                        presenter.hideKeyboard();
                    }
                }
            }
        });

        setTitle("订单详情");

        // Set the custom view.
        Toolbar.LayoutParams params = new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT;

        View barRight = getLayoutInflater().inflate(R.layout.order_write_menu, null);
        // The toolbar button routes its taps to this activity's onClick.
        barRight.setOnClickListener(this);

        getSupportActionBar().setCustomView(barRight, params);


        if (writeInfo != null) {
            bindFormInfo(writeInfo);
        } else {
            loadFormInfo();
        }
    }

    /**
     * Fetches the form with code 4096; the reply reaches bindFormInfo via onSuccess, and a failure
     * shows the retry button via onFail.
     */
    private void loadFormInfo() {
        onShowProgressBar();
        Class<OrderWriteInfo> clazz = OrderWriteInfo.class;
        String url = "https://api.service.example/v2/products/form?vendor=" + product.getVendor() + "&product_id=" + product.getProductId() + "&discount=1";
        HttpTask task = HttpTask.obtain(4096, "httpGet", clazz, taskListener, url);
        ChufabaApplication.app.addTask(task);
    }

    @Override
    public void onFail(BaseTask baseTask, Exception emsg) {
        super.onFail(baseTask, emsg);
        onDismissProgressBar();
        // A task with code 4097 gets the order-failure message; any other failure is treated as a
        // load failure and reveals the retry button.
        if (baseTask.code == 4097) {
            ToastUtils.showMessage("创建订单失败！");
        } else {
            ToastUtils.showMessage("网络似乎出了点小问题，请点击屏幕重新加载界面！");
            findViewById(R.id.retry_btn).setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("unchecked")
    private void bindFormInfo(OrderWriteInfo info) {
        // A form that fails to bind offers the retry button instead of crashing.
        try {
            presenter.bindOrderWriteInfo(info);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showMessage("网络似乎出了点小问题，请点击屏幕重新加载界面！");
            findViewById(R.id.retry_btn).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSuccess(BaseTask task, Object data) {
        super.onSuccess(task, data);
        onDismissProgressBar();
        // Any success hides the retry button before the reply is handled.
        findViewById(R.id.retry_btn).setVisibility(View.GONE);
        if (data != null && data instanceof OrderWriteInfo) {
            bindFormInfo((OrderWriteInfo) data);
        } else if (data != null && data instanceof OrderDetail) {
            OrderDetail detail = (OrderDetail) data;
            // Each created order adds one to the stored "orders" counter, which is read with a
            // default of 0.
            if (detail.getStatus().equals("ok")) {

                int count = ChufabaApplication.getInt("orders", 0);
                ChufabaApplication.save("orders", count + 1);

                order = ((OrderDetail) data).getOrder();

                // The extras use the keys OrderDetailActivity reads: isCreate true makes it show
                // this order without fetching it, and the remark typed here becomes its mark.
                Intent intent = new Intent(this, OrderDetailActivity.class);
                intent.putExtra("orderDetail", order);
                intent.putExtra("isCreate", true);
                TextView markText = (TextView)getViewById(R.id.mark);
                intent.putExtra("mark", markText.getText().toString());
                startActivity(intent);
            } else {
                // A rejected order shows the server's error when there is one, otherwise a generic
                // message.
                if (detail.getError() != null) {
                    ToastUtils.showMessage(detail.getError());
                } else {
                    ToastUtils.showMessage("创建订单失败！请重试");
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:
                // Submission needs the agreement box checked and a total above zero; otherwise it
                // only shows a message.
                boolean checked = ((CheckBox) getViewById(R.id.check_xieyi)).isChecked();
                if (checked) {
                    if (presenter.getTotalPrice() <= 0) {
                        ToastUtils.showMessage("订单价格必须大于0");
                        return;
                    } else {
                        presenter.submitOrder(order);
                    }

                } else {
                    ToastUtils.showMessage("请先同意示例应用购买协议");
                }
                break;
            case R.id.protocol:
                Intent intent = new Intent(this, ProtocolWebActivity.class);
                intent.putExtra(ProtocolWebActivity.EXTRA_URL, "http://service.example//products/protocol");
                startActivity(intent);
                break;
            case R.id.add_contact:
                Intent intent2 = new Intent(this, ContactActivity.class);
                intent2.putExtra("ContactActivity_choose_contact", true);
                // Request code 1 is passed on, with the picked contact, to the presenter in
                // onActivityResult.
                startActivityForResult(intent2, 1);
                break;
            case R.id.contact_service:
                ServiceActions.showContactDialog(dialog, this, product);
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are told apart by their extras, not by resultCode. A contact extra records its
        // id and goes to onContactPicked; a voucher extra gives a position, default 0, to
        // onPositionChanged. Any exception is printed and ignored.
        try {
            if (data != null && data.hasExtra("contact")) {
                Contact contact = data.getParcelableExtra("contact");
                contactId = contact.getId();
                presenter.onContactPicked(requestCode, contact);

            } else if (data != null && data.hasExtra(VoucherActivity.EXTRA_QUAN_RESULT)) {
                int position = data.getIntExtra(VoucherActivity.EXTRA_QUAN_RESULT, 0);
                presenter.onPositionChanged(requestCode, position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        // finish and onDestroy both remove this screen from ActivityStack and drop presenter, so
        // whichever runs first leaves later callbacks with a null presenter.
        ActivityStack.remove(this);
        presenter = null;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        ActivityStack.remove(this);
        presenter = null;
        super.onDestroy();
    }
}
