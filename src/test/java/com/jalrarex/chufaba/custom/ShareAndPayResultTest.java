package com.jalrarex.chufaba.custom;

import static com.jalrarex.chufaba.custom.CustomTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.activity.MiniProgramShareActivity;
import com.jalrarex.chufaba.moudles.custom.activity.PayResultActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The share of a web page to a mini program, and the page shown after a payment. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndPayResultTest {

    @Rule
    public final Screens screens = new Screens();

    /** The web page that calls these screens (any activity will do as their context). */
    private static Activity caller() {
        return start(Activity.class, new Intent());
    }

    @Test
    public void shareWithoutWeChatIsRefused() {
        Activity page = caller();
        MiniProgramShareActivity.Companion.enter(page, "pages/trip?id=r1", "东京五日自由行", "");
        MiniProgramShareActivity activity = next(page, MiniProgramShareActivity.class);
        assertEquals("您还没有安装微信客户端哦~", toast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void payResultClosesOnDone() {
        Activity page = caller();
        PayResultActivity.enter(page);
        PayResultActivity activity = next(page, PayResultActivity.class);
        assertNotNull(findText(activity.getWindow().getDecorView(), "支付成功"));
        tap(activity.findViewById(R.id.ok_text));
        assertTrue(activity.isFinishing());
    }
}
