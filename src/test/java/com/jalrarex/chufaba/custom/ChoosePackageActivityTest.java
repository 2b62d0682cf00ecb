package com.jalrarex.chufaba.custom;

import static com.jalrarex.chufaba.custom.CustomTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.activity.ChoosePackageActivity;
import com.jalrarex.chufaba.moudles.custom.activity.SetMobileActivity;
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;
import com.jalrarex.chufaba.moudles.custom.utils.PreferencesUtils;
import com.jalrarex.chufaba.moudles.custom.utils.UserManager;
import com.jalrarex.chufaba.moudles.home.HomeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Step 3 of a free-walking request: the package, then the submit with the phone checked by SMS code. */
@RunWith(RobolectricTestRunner.class)
public class ChoosePackageActivityTest {

    @Rule
    public final Screens screens = new Screens();

    private static final String PHONE = "13912345678";

    private ChoosePackageActivity open() {
        DestinationBean bean = destinations("1", "北京");
        bean.dayCount = "5";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChoosePackageActivity.class)
                .putExtra("destinationInfo", bean);
        ChoosePackageActivity activity = start(ChoosePackageActivity.class, intent);
        waitForText(activity, "规划加预订");
        return activity;
    }

    @Test
    public void packageIsSubmittedWithTheCheckedPhone() {
        ChoosePackageActivity activity = open();
        tap(ancestor(findText(activity.getWindow().getDecorView(), "规划加预订"), R.id.base_layout));
        assertTrue(((TextView) activity.findViewById(R.id.desc_text)).getText().toString().startsWith("已选择 规划加预订"));
        tap(activity.findViewById(R.id.submit_text));

        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("北京", ((TextView) confirm.findViewById(R.id.destination_text)).getText().toString());
        assertEquals("5天", ((TextView) confirm.findViewById(R.id.date_text)).getText().toString());
        tap(confirm.findViewById(R.id.submit_text));

        SetMobileActivity mobile = next(activity, SetMobileActivity.class);
        checkPhone(mobile, PHONE);

        waitFor("the request to be saved", activity::isFinishing);
        assertEquals(PHONE, PreferencesUtils.getString("key_znm_tel_number"));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        String uid = UserManager.getInstance(RuntimeEnvironment.getApplication()).getUserId();
        assertTrue(serverGet("/v3/cardActivity/checkIsNewUser?user_id=" + uid).contains("\"is_new_user\":\"0\""));
    }

    @Test
    public void noPackageIsRefused() {
        ChoosePackageActivity activity = open();
        tap(activity.findViewById(R.id.submit_text));
        assertEquals("请先选择套餐~", toast());
        assertNull(ShadowDialog.getLatestDialog());

        TextView card = findText(activity.getWindow().getDecorView(), "行程规划");
        tap(ancestor(card, R.id.base_layout));
        tap(ancestor(card, R.id.base_layout));
        tap(activity.findViewById(R.id.submit_text));
        assertEquals("请先选择套餐~", toast());
    }
}
