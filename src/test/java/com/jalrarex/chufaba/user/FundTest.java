/*
 * Robolectric tests for the travel fund, vouchers, code redemption and invite-for-voucher screens,
 * run against the test server. Most tests sign in, either as the seeded account through signInJin
 * or as a new user, click a profile layout to open a screen, and wait for server data to appear in
 * a RecyclerView. One test takes an order from the calendar screen through the order form with
 * fund money applied, then reopens the fund to see the balance fall; item finds the form's rows by
 * their server item name. Other tests start VoucherActivity in picking mode with a voucher list
 * and a price limit in the intent, and check which vouchers can be picked.
 */
package com.jalrarex.chufaba.user;

import static com.jalrarex.chufaba.server.ServerTestSupport.call;
import static com.jalrarex.chufaba.user.UserFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.dialog.RepostDialog;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.allProduct.Product;
import com.jalrarex.chufaba.model.Voucher.Quan;
import com.jalrarex.chufaba.moudles.fund.ExchangeActivity;
import com.jalrarex.chufaba.moudles.fund.FundActivity;
import com.jalrarex.chufaba.moudles.fund.InviteVoucherActivity;
import com.jalrarex.chufaba.moudles.fund.VoucherActivity;
import com.jalrarex.chufaba.moudles.order.ComboAndCalendarActivity;
import com.jalrarex.chufaba.moudles.order.OrderWriteActivity;
import com.jalrarex.chufaba.moudles.order.views.BaseOrderItemView;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.moudles.user.ProfilePhoneActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The travel fund, vouchers, redeeming a code and inviting friends for vouchers. */
@RunWith(RobolectricTestRunner.class)
public class FundTest {

    @Rule
    public ServerTestSupport server = new ServerAndSignOut();

    /** Signs in as the seeded account that holds a travel fund and invited friends. */
    private static User signInJin() throws Exception {
        // Here signIn takes the JSON returned by the sign-in call plus the name to show; the email
        // and password must match an account the test server already holds.
        return signIn(call("POST", "/users/sign_in.json", "email=jin@mail.example&password=secret1"), "小金");
    }

    @Test
    public void fundOpensFromTheProfileWithTheServersBalanceAndRecords() throws Exception {
        User me = signInJin();
        ProfileActivity profile = profile(me.main_account);
        // Clicking profile_followers_layout is what opens FundActivity, whatever the id's name
        // says.
        profile.findViewById(R.id.profile_followers_layout).performClick();

        FundActivity fund = opened(profile, FundActivity.class);

        RecyclerView list = fund.findViewById(R.id.fund_listview);
        // The seeded balance is ¥17; the order test below expects ¥7 after spending 10.
        assertTrue(await(() -> withText(list, "¥17") != null));
        assertEquals(View.GONE, fund.findViewById(R.id.fund_not_info).getVisibility());
        // Newest first, under the balance.
        View spent = list.getChildAt(1);
        // Child 0 of the list is the balance, so child 1 is the newest record: an order deduction
        // of ¥12.5, shown as 支出.
        assertEquals("订单抵扣", text(spent, R.id.item_info));
        assertEquals("2024-04-02", text(spent, R.id.item_date));
        assertEquals("¥12.5", text(spent, R.id.item_money));
        assertEquals("支出", text(spent, R.id.item_balance));
    }

    @Test
    public void fundTakenOffAnOrderLeavesTheFund() throws Exception {
        User me = signInJin();
        // The product is fetched from the server and mapped with unknown fields ignored, so server
        // fields that Product lacks don't fail the read.
        JSONObject data = call("GET", "/v2/products/search_by_id", "vendor=chufaba&product_id=p1002").getJSONObject("data");
        Product product = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(data.toString(), Product.class);
        ComboAndCalendarActivity combo = Robolectric.buildActivity(ComboAndCalendarActivity.class, new Intent().putExtra("product", product)).setup().get();
        View calendar = combo.getWindow().getDecorView();
        assertTrue(await(() -> withText(calendar, "今天") != null));
        View day = withText(calendar, "今天");
        while (!(day.getParent() instanceof GridView)) day = (View) day.getParent();
        day.performClick();
        combo.findViewById(R.id.submit).performClick();
        OrderWriteActivity form = opened(combo, OrderWriteActivity.class);
        View root = form.findViewById(R.id.container);
        assertTrue(await(() -> item(root, "fund") != null));

        // The start-date picker is opened and closed with its default choice, which the order form
        // needs before it can be submitted.
        item(root, "start_date").findViewById(R.id.value).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.date_picker_finish).performClick();
        ((EditText) item(root, "contact_name").findViewById(R.id.value)).setText("小金");
        ((EditText) item(root, "contact_phone").findViewById(R.id.value)).setText("13900001111");
        ((EditText) item(root, "contact_email").findViewById(R.id.value)).setText("jin@mail.example");
        ((EditText) item(root, "fund").findViewById(R.id.value)).setText("10");
        ((CheckBox) form.findViewById(R.id.check_xieyi)).setChecked(true);
        // The name, phone, email and fund fields above are filled in first, so this total already
        // has the 10 of fund taken off.
        assertEquals("370", text(form, R.id.total_price));
        form.findViewById(R.id.submit).performClick();
        // peekNextStartedActivity doesn't consume the intent; any started activity is taken as a
        // sign that submitting got through.
        assertTrue(await(() -> shadowOf(form).peekNextStartedActivity() != null));

        ProfileActivity profile = profile(me.main_account);
        profile.findViewById(R.id.profile_followers_layout).performClick();
        FundActivity fund = opened(profile, FundActivity.class);
        RecyclerView list = fund.findViewById(R.id.fund_listview);
        // Worked numbers: 17 - 10 = 7. The newest record is the deduction, shown as ¥10.0 because
        // the amount comes back with a decimal.
        assertTrue(await(() -> withText(list, "¥7") != null));
        assertTrue(text(list.getChildAt(1), R.id.item_info).endsWith("抵扣"));
        assertEquals("¥10.0", text(list.getChildAt(1), R.id.item_money));
    }

    /** The order form's row for the server's item of this name. */
    private static BaseOrderItemView item(View root, String name) {
        // Depth-first search that returns the first BaseOrderItemView whose bound item has this
        // name. Rows with no item yet are skipped, and null means no row matched.
        if (root instanceof BaseOrderItemView && ((BaseOrderItemView) root).getItem() != null
                && name.equals(((BaseOrderItemView) root).getItem().getName())) {
            return (BaseOrderItemView) root;
        }
        // The instanceof test in the loop condition ends the walk at views that have no children.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            BaseOrderItemView found = item(((ViewGroup) root).getChildAt(i), name);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void invitedFriendsShowFromTheVouchersBannerWithWhoHasOrdered() throws Exception {
        User me = signInJin();
        JSONObject zhao = call("POST", "/users/sign_in.json", "email=zhao@mail.example&password=secret1");
        // A second seeded user orders p1002 straight on the server. The whole request is sent as
        // one URL-encoded json_object field.
        call("POST", "/v2/orders", "json_object=" + enc(new JSONObject().put("auth_token", zhao.getString("auth_token"))
                .put("product_info", new JSONObject().put("vendor", "chufaba").put("product_id", "p1002")).toString()));
        ProfileActivity profile = profile(me.main_account);
        profile.findViewById(R.id.profile_voucher_layout).performClick();
        VoucherActivity vouchers = opened(profile, VoucherActivity.class);
        RecyclerView banner = vouchers.findViewById(R.id.vouncher_recycler);
        // The first item of the voucher banner opens InviteVoucherActivity.
        assertTrue(await(() -> banner.getChildCount() > 0));
        banner.getChildAt(0).performClick();

        InviteVoucherActivity invites = opened(vouchers, InviteVoucherActivity.class);

        RecyclerView list = invites.findViewById(R.id.recycler_view);
        assertTrue(await(() -> row(list, "小李") != null));
        // 小李 has not ordered, so the row reads 未消费, while 小赵, who ordered above, should read
        // 奖励50元.
        assertEquals("未消费", text(row(list, "小李"), R.id.user_price));
        // The rows are 60dp high: the last one is laid out once the list scrolls to it.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        assertTrue(await(() -> row(list, "小赵") != null));
        assertEquals("奖励50元", text(row(list, "小赵"), R.id.user_price));
    }

    @Test
    public void redeemedCodeBecomesAVoucher() throws Exception {
        User me = signIn("小王");
        ProfileActivity profile = profile(me.main_account);
        profile.findViewById(R.id.profile_voucher_layout).performClick();
        VoucherActivity vouchers = opened(profile, VoucherActivity.class);
        // A new user has no vouchers, so the empty message shows; after the redemption it must be
        // GONE.
        assertTrue(await(() -> vouchers.findViewById(R.id.voucher_message).getVisibility() == View.VISIBLE));

        // The menu item album_last_menu_id opens ExchangeActivity.
        shadowOf(vouchers).clickMenuItem(R.id.album_last_menu_id);
        ExchangeActivity exchange = opened(vouchers, ExchangeActivity.class);
        type(exchange, R.id.code, "WELCOME50");
        exchange.findViewById(R.id.commit).performClick();
        assertTrue(await(exchange::isFinishing));
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
        // The voucher list is only checked after handBack is called with both activities, once the
        // exchange screen has finished.
        handBack(vouchers, exchange);

        RecyclerView list = vouchers.findViewById(R.id.vouncher_recycler);
        assertTrue(await(() -> withText(list, "¥50") != null));
        assertNotNull(withText(list, "满¥300可用"));
        assertEquals(View.GONE, vouchers.findViewById(R.id.voucher_message).getVisibility());
    }

    @Test
    public void emptyUnknownOrUsedCodesAreRefused() throws Exception {
        signIn("小王");
        ExchangeActivity exchange = Robolectric.buildActivity(ExchangeActivity.class).setup().get();
        EditText code = exchange.findViewById(R.id.code);

        // An empty code is refused before any request is sent, so this toast is checked at once,
        // without await.
        exchange.findViewById(R.id.commit).performClick();
        assertEquals("请输入兑换码", ShadowToast.getTextOfLatestToast());

        code.setText("NOSUCHCODE");
        exchange.findViewById(R.id.commit).performClick();
        assertTrue(await(() -> "兑换码无效".equals(ShadowToast.getTextOfLatestToast())));

        code.setText("WELCOME50");
        exchange.findViewById(R.id.commit).performClick();
        assertTrue(await(() -> "兑换成功".equals(ShadowToast.getTextOfLatestToast())));
        // A new ExchangeActivity is built because a successful redemption finishes the first one.
        ExchangeActivity again = Robolectric.buildActivity(ExchangeActivity.class).setup().get();
        type(again, R.id.code, "WELCOME50");
        again.findViewById(R.id.commit).performClick();
        assertTrue(await(() -> "兑换码已使用".equals(ShadowToast.getTextOfLatestToast())));
        // A refused code leaves the screen open so another code can be entered.
        assertFalse(again.isFinishing());
    }

    @Test
    public void pickingAVoucherForAnOrderSkipsThoseOverTheLimit() throws Exception {
        signIn("小王");
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        ArrayList<Quan> quans = new ArrayList<>();
        // Against the limit of 200 passed below, the voucher that needs 300 cannot be used and the
        // one that needs 100 can.
        quans.add(mapper.readValue("{\"id\":1,\"amount\":50,\"limit\":300,\"status\":0,\"category_valid\":true,\"reason\":\"大额券\"}", Quan.class));
        quans.add(mapper.readValue("{\"id\":2,\"amount\":10,\"limit\":100,\"status\":0,\"category_valid\":true,\"reason\":\"小额券\"}", Quan.class));
        // The limit is put as a double, 200.0.
        Intent intent = new Intent().putExtra(VoucherActivity.EXTRA_QUAN, quans).putExtra(VoucherActivity.EXTRA_QUAN_LIMIT, 200.0);
        VoucherActivity a = Robolectric.buildActivity(VoucherActivity.class, intent).setup().get();

        RecyclerView list = a.findViewById(R.id.vouncher_recycler);
        row(list, "大额券").performClick();
        assertEquals("当前代金卷不可用", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        row(list, "小额券").performClick();
        assertTrue(a.isFinishing());
        // The result is 1, the picked voucher's position in the list, not its id of 2.
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra(VoucherActivity.EXTRA_QUAN_RESULT, -1));
    }

    @Test
    public void aCodeRedeemedWhilePickingForAnOrderStaysOutOfTheOrdersVouchers() throws Exception {
        signIn("小王");
        // An empty voucher list puts the screen in picking mode for an order.
        Intent intent = new Intent().putExtra(VoucherActivity.EXTRA_QUAN, new ArrayList<Quan>()).putExtra(VoucherActivity.EXTRA_QUAN_LIMIT, 200.0);
        VoucherActivity a = Robolectric.buildActivity(VoucherActivity.class, intent).setup().get();
        shadowOf(a).clickMenuItem(R.id.album_last_menu_id);
        ExchangeActivity exchange = opened(a, ExchangeActivity.class);
        type(exchange, R.id.code, "WELCOME50");
        exchange.findViewById(R.id.commit).performClick();
        assertTrue(await(exchange::isFinishing));
        handBack(a, exchange);

        // In picking mode the list shows only the vouchers the intent carried, so the redeemed ¥50
        // must not appear within the bound of 3000.
        assertFalse(ServerTestSupport.await(() -> withText(a.findViewById(R.id.vouncher_recycler), "¥50") != null, 3000));
    }

    @Test
    public void inviteForVouchersAsksForAPhoneFirst() throws Exception {
        User me = signIn("小王");
        InviteVoucherActivity a = Robolectric.buildActivity(InviteVoucherActivity.class).setup().get();
        // The screen loads its header text and the ¥50 reward before any button is pressed.
        assertTrue(await(() -> withText(a.findViewById(R.id.recycler_view), "邀请好友注册") != null));
        assertNotNull(withText(a.findViewById(R.id.recycler_view), "¥50"));

        a.findViewById(R.id.btn_invite).performClick();
        CommonDialog2 ask = (CommonDialog2) ShadowDialog.getLatestDialog();
        // With no bound phone, the invite button asks first, and confirming opens
        // ProfilePhoneActivity.
        ask.findViewById(R.id.common_dialog_confirm_btn).performClick();
        started(a, ProfilePhoneActivity.class);

        // Setting bind_phone on the signed-in User object is enough for the next tap to skip the
        // question and show a RepostDialog.
        me.bind_phone = "13812345678";
        a.findViewById(R.id.btn_invite).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RepostDialog);
    }
}
