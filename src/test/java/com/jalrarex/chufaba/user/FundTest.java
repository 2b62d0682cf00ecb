package com.jalrarex.chufaba.user;

import static com.jalrarex.chufaba.user.UserFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.dialog.RepostDialog;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.Voucher.Quan;
import com.jalrarex.chufaba.moudles.fund.ExchangeActivity;
import com.jalrarex.chufaba.moudles.fund.FundActivity;
import com.jalrarex.chufaba.moudles.fund.InviteVoucherActivity;
import com.jalrarex.chufaba.moudles.fund.VoucherActivity;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.moudles.user.ProfilePhoneActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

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

    @Test
    public void fundOpensFromTheProfileWithItsBalance() throws Exception {
        User me = signIn("小王");
        ProfileActivity profile = profile(me.main_account);
        profile.findViewById(R.id.profile_followers_layout).performClick();

        FundActivity fund = opened(profile, FundActivity.class);

        assertTrue(await(() -> fund.findViewById(R.id.fund_not_info).getVisibility() == View.VISIBLE));
        assertNotNull(withText(fund.findViewById(R.id.fund_listview), "¥0"));
    }

    @Test
    public void redeemedCodeBecomesAVoucher() throws Exception {
        User me = signIn("小王");
        ProfileActivity profile = profile(me.main_account);
        profile.findViewById(R.id.profile_voucher_layout).performClick();
        VoucherActivity vouchers = opened(profile, VoucherActivity.class);
        assertTrue(await(() -> vouchers.findViewById(R.id.voucher_message).getVisibility() == View.VISIBLE));

        shadowOf(vouchers).clickMenuItem(R.id.album_last_menu_id);
        ExchangeActivity exchange = opened(vouchers, ExchangeActivity.class);
        type(exchange, R.id.code, "WELCOME50");
        exchange.findViewById(R.id.commit).performClick();
        assertTrue(await(exchange::isFinishing));
        assertEquals("兑换成功", ShadowToast.getTextOfLatestToast());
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

        exchange.findViewById(R.id.commit).performClick();
        assertEquals("请输入兑换码", ShadowToast.getTextOfLatestToast());

        code.setText("NOSUCHCODE");
        exchange.findViewById(R.id.commit).performClick();
        assertTrue(await(() -> "兑换码无效".equals(ShadowToast.getTextOfLatestToast())));

        code.setText("WELCOME50");
        exchange.findViewById(R.id.commit).performClick();
        assertTrue(await(() -> "兑换成功".equals(ShadowToast.getTextOfLatestToast())));
        ExchangeActivity again = Robolectric.buildActivity(ExchangeActivity.class).setup().get();
        type(again, R.id.code, "WELCOME50");
        again.findViewById(R.id.commit).performClick();
        assertTrue(await(() -> "兑换码已使用".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(again.isFinishing());
    }

    @Test
    public void pickingAVoucherForAnOrderSkipsThoseOverTheLimit() throws Exception {
        signIn("小王");
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        ArrayList<Quan> quans = new ArrayList<>();
        quans.add(mapper.readValue("{\"id\":1,\"amount\":50,\"limit\":300,\"status\":0,\"category_valid\":true,\"reason\":\"大额券\"}", Quan.class));
        quans.add(mapper.readValue("{\"id\":2,\"amount\":10,\"limit\":100,\"status\":0,\"category_valid\":true,\"reason\":\"小额券\"}", Quan.class));
        Intent intent = new Intent().putExtra(VoucherActivity.EXTRA_QUAN, quans).putExtra(VoucherActivity.EXTRA_QUAN_LIMIT, 200.0);
        VoucherActivity a = Robolectric.buildActivity(VoucherActivity.class, intent).setup().get();

        RecyclerView list = a.findViewById(R.id.vouncher_recycler);
        row(list, "大额券").performClick();
        assertEquals("当前代金卷不可用", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        row(list, "小额券").performClick();
        assertTrue(a.isFinishing());
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra(VoucherActivity.EXTRA_QUAN_RESULT, -1));
    }

    @Test
    public void inviteForVouchersAsksForAPhoneFirst() throws Exception {
        User me = signIn("小王");
        InviteVoucherActivity a = Robolectric.buildActivity(InviteVoucherActivity.class).setup().get();
        assertTrue(await(() -> withText(a.findViewById(R.id.recycler_view), "邀请好友注册") != null));
        assertNotNull(withText(a.findViewById(R.id.recycler_view), "¥50"));

        a.findViewById(R.id.btn_invite).performClick();
        CommonDialog2 ask = (CommonDialog2) ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.common_dialog_confirm_btn).performClick();
        started(a, ProfilePhoneActivity.class);

        me.bind_phone = "13812345678";
        a.findViewById(R.id.btn_invite).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RepostDialog);
    }
}
