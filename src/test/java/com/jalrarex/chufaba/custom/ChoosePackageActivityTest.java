/*
 * Tests ChoosePackageActivity: choosing a package and submitting it through a confirmation dialog
 * and the phone screen, and refusing a submit without a package. The end-to-end test walks from
 * the custom-trip home through SelectDestinationActivity and CalendarActivity. Each step is built
 * by next() from the intent the previous screen started, so the extras every screen hands on are
 * the ones it really sent. After the SMS check the request is saved on the StubServer, the phone
 * is kept in preferences and the home screen is started.
 */
package com.jalrarex.chufaba.custom;

import static com.jalrarex.chufaba.custom.CustomTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.activity.CalendarActivity;
import com.jalrarex.chufaba.moudles.custom.activity.ChoosePackageActivity;
import com.jalrarex.chufaba.moudles.custom.activity.SelectDestinationActivity;
import com.jalrarex.chufaba.moudles.custom.activity.SetMobileActivity;
import com.jalrarex.chufaba.moudles.custom.fragment.HomeFragment;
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

/** The packages of a free-walking request, then the submit with the phone checked by SMS code. */
@RunWith(RobolectricTestRunner.class)
public class ChoosePackageActivityTest {

    /**
     * Starts the server fresh before each test and closes the opened screens after it.
     */
    @Rule
    public final Screens screens = new Screens();

    /**
     * The number typed on the phone screen; checkPhone reads the code sent to it from the server,
     * and the saved preference must equal it.
     */
    private static final String PHONE = "13912345678";

    /**
     * Opens the screen directly with a five-day request for one place and waits for the package
     * names, which load from the server on another thread.
     */
    private ChoosePackageActivity open() {
        DestinationBean bean = destinations("1", "北京");
        bean.dayCount = "5";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChoosePackageActivity.class)
                .putExtra("destinationInfo", bean);
        ChoosePackageActivity activity = start(ChoosePackageActivity.class, intent);
        waitForText(activity, "基础版");
        return activity;
    }

    /** From the custom-trip home: a hot place, a day count, then the package and its confirmation. */
    @Test
    public void packageIsSubmittedWithTheCheckedPhone() {
        HomeFragment custom = openCustomHome();
        tap(custom.getView().findViewById(R.id.customize_text));
        SelectDestinationActivity places = next(custom.getActivity(), SelectDestinationActivity.class);
        // A hot place is chosen by tapping the root of its item, found by walking up from its
        // name.
        tap(ancestor(waitForText(places, "北京"), R.id.select_city_root_layout));
        tap(places.findViewById(R.id.next_step_text));
        CalendarActivity calendar = next(places, CalendarActivity.class);
        tap(calendar.findViewById(R.id.unknown_time_layout));
        tap(findText(calendar.findViewById(R.id.time_menu_layout), "5天"));
        tap(calendar.findViewById(R.id.next_step_text));

        ChoosePackageActivity activity = next(calendar, ChoosePackageActivity.class);
        tap(ancestor(waitForText(activity, "基础版"), R.id.base_layout));
        // Once a card is tapped, the description begins with the chosen package name.
        assertTrue(((TextView) activity.findViewById(R.id.desc_text)).getText().toString().startsWith("已选择 基础版"));
        tap(activity.findViewById(R.id.submit_text));

        // The latest dialog is the confirmation opened by submit; it repeats the place, the day
        // count as "5天" and the package.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("北京", ((TextView) confirm.findViewById(R.id.destination_text)).getText().toString());
        assertEquals("5天", ((TextView) confirm.findViewById(R.id.date_text)).getText().toString());
        assertEquals("基础版", ((TextView) confirm.findViewById(R.id.package_text)).getText().toString());
        tap(confirm.findViewById(R.id.submit_text));

        SetMobileActivity mobile = next(activity, SetMobileActivity.class);
        checkPhone(mobile, PHONE);

        // The activity finishes only after the save has answered, so waiting on isFinishing orders
        // the checks below after the request.
        waitFor("the request to be saved", activity::isFinishing);
        assertEquals(PHONE, PreferencesUtils.getString("key_znm_tel_number"));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        String uid = UserManager.getInstance(RuntimeEnvironment.getApplication()).getUserId();
        // After the saved request the server no longer counts this user as new, which a plain GET
        // reads back.
        assertTrue(serverGet("/v3/cardActivity/checkIsNewUser?user_id=" + uid).contains("\"is_new_user\":\"0\""));
    }

    @Test
    public void noPackageIsRefused() {
        ChoosePackageActivity activity = open();
        tap(activity.findViewById(R.id.submit_text));
        assertEquals("请先选择套餐~", toast());
        // No dialog was shown at all, so the latest dialog is still null in this test.
        assertNull(ShadowDialog.getLatestDialog());

        TextView card = findText(activity.getWindow().getDecorView(), "探路版");
        tap(ancestor(card, R.id.base_layout));
        // The second tap on the same card deselects it, so this submit is refused like the first.
        tap(ancestor(card, R.id.base_layout));
        tap(activity.findViewById(R.id.submit_text));
        assertEquals("请先选择套餐~", toast());
    }
}
