/*
 * Robolectric tests of my orders and an order's detail against the local test server: listing the
 * order, opening detail from its row, paying with the wx channel without completing payment,
 * cancelling, and retrying after a failed load. The ServerTestSupport rule runs the server for
 * each test. signInWithAnOrder signs in through OrderFixtures and creates one order through the
 * server's orders endpoint, keeping its id. openMyOrders waits for the order's title to appear,
 * openDetail taps that row and waits for the detail, and tearDown signs out after each test.
 */
package com.jalrarex.chufaba.order;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static com.jalrarex.chufaba.server.ServerTestSupport.call;
import static com.jalrarex.chufaba.order.OrderFixtures.idle;
import static com.jalrarex.chufaba.order.OrderFixtures.signIn;
import static com.jalrarex.chufaba.order.OrderFixtures.signOut;
import static com.jalrarex.chufaba.order.OrderFixtures.tap;
import static com.jalrarex.chufaba.order.OrderFixtures.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.order.MyOrdersActivity;
import com.jalrarex.chufaba.moudles.order.OrderDetailActivity;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;
import com.jalrarex.chufaba.wxapi.WXPayEntryActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;
import com.jalrarex.chufaba.server.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;

/** My orders, an order's detail, paying it through the payment stand-in (unpaid) and cancelling it. */
@RunWith(RobolectricTestRunner.class)
public class MyOrdersTest {

    /**
     * The rule's field must be public for JUnit to apply it.
     */
    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    /**
     * Id the server gave the order, set by signInWithAnOrder and compared with the detail, the
     * charge and the status lookup.
     */
    private int orderId;

    @After
    public void tearDown() {
        // Clears the stored and current user so the next test starts signed out.
        signOut();
    }

    /** Signs in and has the server hold one unpaid order of two day tours, as the order form sends it. */
    private void signInWithAnOrder() throws Exception {
        String token = signIn("小王");
        // Two items at 760.0 in total, with the new account's token embedded so the server files
        // the order under that user.
        String order = "{\"product_info\":{\"vendor\":\"chufaba\",\"product_id\":\"p1002\",\"num\":2,\"total_price\":760.0},"
                + "\"contact_info\":{\"contact_name\":\"王五\",\"contact_phone\":\"13600003333\"},\"auth_token\":\"" + token + "\"}";
        // The whole JSON goes in the json_object form field, URL-encoded; the new id is read from
        // the answer's order object.
        JSONObject made = call("POST", "/v2/orders", "json_object=" + URLEncoder.encode(order, "UTF-8"));
        orderId = made.getJSONObject("order").getInt("id");
    }

    private MyOrdersActivity openMyOrders() throws Exception {
        MyOrdersActivity list = Robolectric.buildActivity(MyOrdersActivity.class).setup().get();
        View root = list.getWindow().getDecorView();
        // Orders load asynchronously; await polls until the title text is shown or gives up.
        assertTrue("orders listed", await(() -> withText(root, "北京一日游") != null));
        return list;
    }

    /** My orders, then a tap on the order's row: the way the app opens an order's detail. */
    private OrderDetailActivity openDetail() throws Exception {
        MyOrdersActivity list = openMyOrders();
        View row = withText(list.getWindow().getDecorView(), "北京一日游");
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) row = (View) row.getParent();
        tap(row);
        Intent next = shadowOf(list).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, next).setup().get();
        // The detail loads asynchronously; the quantity line for num 2 marks it as filled.
        assertTrue("detail loaded", await(() -> withText(detail.findViewById(R.id.container), "数量 2") != null));
        return detail;
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void myOrdersListsTheOrderAndOpensItsDetail() throws Exception {
        signInWithAnOrder();
        MyOrdersActivity list = openMyOrders();
        View root = list.getWindow().getDecorView();
        assertNotNull(withText(root, "立即支付"));
        // The list shows the pay action and the total from total_price 760.0.
        assertNotNull(withText(root, "￥760.0"));

        OrderDetailActivity detail = openDetail();
        assertEquals(String.valueOf(orderId), text(detail, R.id.order_id));
        assertEquals("760.0", text(detail, R.id.total_price));
        // An unpaid order shows both the pay block and the cancel button.
        assertTrue(detail.findViewById(R.id.pay_item).isShown());
        assertTrue(detail.findViewById(R.id.cancel).isShown());
    }

    @Test
    public void theCustomOrdersLinkOpensItsPageOverHttps() throws Exception {
        signInWithAnOrder();
        MyOrdersActivity list = openMyOrders();
        // The action bar's custom view is the custom orders link; it opens a WebViewActivity with
        // this https address.
        tap(list.getSupportActionBar().getCustomView());
        Intent page = shadowOf(list).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://m.customtrip.example/order/#/order", page.getStringExtra(WebViewActivity.EXTRA_URL));
    }

    @Test
    public void payingThroughThePaymentStandInLeavesTheOrderUnpaid() throws Exception {
        signInWithAnOrder();
        OrderDetailActivity detail = openDetail();
        // Choose the wx channel before submitting; the charge below must carry it.
        tap(detail.findViewById(R.id.wx_checked));
        tap(detail.findViewById(R.id.submit));
        // The charge is fetched asynchronously before the payment activity starts.
        assertTrue("payment started", await(() -> shadowOf(detail).peekNextStartedActivity() != null));

        Intent pay = shadowOf(detail).getNextStartedActivity();
        assertEquals(detail.getPackageName() + ".wxapi.WXPayEntryActivity", pay.getComponent().getClassName());
        JSONObject charge = new JSONObject(pay.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE"));
        assertEquals(String.valueOf(orderId), charge.getString("order_no"));
        // The amount is in hundredths: 760.0 × 100 = 76000.
        assertEquals(76000, charge.getInt("amount"));
        assertEquals("wx", charge.getString("channel"));

        // Here the payment activity finishes at once. Its result code and intent are fed back to
        // the detail as the payment result.
        WXPayEntryActivity payment = Robolectric.buildActivity(WXPayEntryActivity.class, pay).setup().get();
        assertTrue(payment.isFinishing());
        shadowOf(detail).receiveResult(pay, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        // Lets the detail handle the result before its toast and views are checked.
        idle();

        assertEquals("支付未成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(detail.findViewById(R.id.pay_item).isShown());
        // The server still has status 0 for the order, and the pay block stays visible.
        assertEquals(0, call("GET", "/v2/orders/" + orderId, "auth_token=" + com.jalrarex.chufaba.app.ChufabaApplication.getCurrentUser().auth_token)
                .getJSONObject("order").getInt("status"));
    }

    @Test
    public void aFailedLoadOffersARetry() throws Exception {
        // With the server stopped, the first load fails and shows the retry button and the network
        // toast.
        StubServer.stop();
        MyOrdersActivity list = Robolectric.buildActivity(MyOrdersActivity.class).setup().get();
        View retry = list.findViewById(R.id.retry_btn);
        assertTrue("failure shown", await(retry::isShown));
        assertEquals("网络似乎出了点小问题，请点击屏幕重新加载界面！", ShadowToast.getTextOfLatestToast());

        // After the restart a new account and order exist, so tapping retry lists it and hides the
        // retry button.
        ServerTestSupport.start();
        signInWithAnOrder();
        tap(retry);
        assertTrue("orders listed", await(() -> withText(list.getWindow().getDecorView(), "北京一日游") != null));
        assertTrue(!retry.isShown());
    }

    @Test
    public void aCancelledOrderShowsSoHereAndInMyOrders() throws Exception {
        signInWithAnOrder();
        OrderDetailActivity detail = openDetail();
        ViewGroup items = detail.findViewById(R.id.container);
        // Count taken before cancelling and compared after the redraw.
        int blocks = items.getChildCount();
        tap(detail.findViewById(R.id.cancel));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Tapping the dialog's positive button confirms the cancellation.
        tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue("cancelled", await(() -> "订单已取消".equals(text(detail, R.id.order_notify_txt))));
        assertTrue(!detail.findViewById(R.id.pay_item).isShown());
        // redrawn from the server's answer, the order's items show once
        assertEquals(blocks, items.getChildCount());

        MyOrdersActivity list = openMyOrders();
        View root = list.getWindow().getDecorView();
        assertNotNull(withText(root, "已取消"));
        ((ViewPager) list.findViewById(R.id.mview_pager)).setCurrentItem(2);
        // The pager's page at index 2 must also list the cancelled order once layout has run.
        idle();
        assertNotNull(withText(((ViewPager) list.findViewById(R.id.mview_pager)), "北京一日游"));
    }
}
