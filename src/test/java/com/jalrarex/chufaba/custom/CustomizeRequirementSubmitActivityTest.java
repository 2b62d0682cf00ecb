/*
 * Tests CustomizeRequirementSubmitActivity for charter-bus and free-walker requests. The
 * end-to-end path starts at the home's "定制同款" item and passes through CalendarActivity and
 * SelectCustomizeTitleActivity, each built by next() from the intent the previous screen started.
 * It then submits through the confirmation dialog and the SMS phone check until the request is
 * saved. The other tests start the screen directly with a bean shaped as the theme screen hands it
 * on, and check the provider area shown and that a closed confirmation starts nothing.
 */
package com.jalrarex.chufaba.custom;

import static com.jalrarex.chufaba.custom.CustomTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.activity.CalendarActivity;
import com.jalrarex.chufaba.moudles.custom.activity.CustomizeRequirementSubmitActivity;
import com.jalrarex.chufaba.moudles.custom.activity.SelectCustomizeTitleActivity;
import com.jalrarex.chufaba.moudles.custom.activity.SetMobileActivity;
import com.jalrarex.chufaba.moudles.custom.fragment.HomeFragment;
import com.jalrarex.chufaba.moudles.custom.model.DesignerHomeBean;
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;
import com.jalrarex.chufaba.moudles.custom.utils.UserManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The last step of a charter-bus request: the provider, the confirmation, then the phone check. */
@RunWith(RobolectricTestRunner.class)
public class CustomizeRequirementSubmitActivityTest {

    /**
     * Starts the server fresh before each test and closes the opened screens after it.
     */
    @Rule
    public final Screens screens = new Screens();

    /**
     * The number typed on the phone screen; checkPhone types back the code the server sent to it.
     */
    private static final String PHONE = "13812340000";

    /** As the theme screen hands it on. */
    private CustomizeRequirementSubmitActivity open() {
        // The fields a charter-bus request carries by the time it reaches this screen: place,
        // days, theme, party size, budget and provider name.
        DestinationBean bean = destinations("3", "东京");
        bean.dayCount = "5";
        bean.requirementBean = new DestinationBean.RequirementBean();
        bean.requirementBean.custom_type = "2";
        bean.requirementBean.custom_title = "朋友约伴";
        bean.requirementBean.adult_num = "2";
        bean.requirementBean.children_num = "1";
        bean.requirementBean.per_budget = "0";
        bean.requirementBean.custom_service_provider = "包车游服务商";
        // The item type decides which provider the screen shows; with the pack-bus type the
        // provider name from the bean is shown.
        bean.setItemCustomizeType(bean.ITEM_CUSTOMIZE_PACK_BUS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomizeRequirementSubmitActivity.class)
                .putExtra("destinationBean", bean);
        CustomizeRequirementSubmitActivity activity = start(CustomizeRequirementSubmitActivity.class, intent);
        idle();
        return activity;
    }

    /**
     * From the custom-trip home: the article's route ordered through its designer's studio as a
     * charter bus (its route_order_info), the days, the theme, then the confirmation and the phone.
     */
    @Test
    public void articleRouteRequestIsSubmitted() {
        HomeFragment home = openCustomHome();
        tap(findText(home.getView(), "定制同款"));
        // This entry skips the destination pick: the days step comes straight after the home.
        CalendarActivity calendar = next(home.getActivity(), CalendarActivity.class);
        tap(calendar.findViewById(R.id.unknown_time_layout));
        tap(findText(calendar.findViewById(R.id.time_menu_layout), "5天"));
        tap(calendar.findViewById(R.id.next_step_text));

        SelectCustomizeTitleActivity title = next(calendar, SelectCustomizeTitleActivity.class);
        // The theme is chosen from a grid, so tapRow reports the item click on the grid row that
        // holds the text.
        tapRow(title.findViewById(R.id.select_customize_title_grid_view), waitForText(title, "朋友约伴"));
        tap(title.findViewById(R.id.choose_customize_title_next_ll));

        CustomizeRequirementSubmitActivity activity = next(title, CustomizeRequirementSubmitActivity.class);
        // Waits for the studio loaded from the server before its rating is read.
        waitForText(activity, "行远工作室");
        // The rating here is shown with two decimals, as "50.00%", while the home screen shows
        // one.
        assertEquals("50.00%", ((TextView) activity.findViewById(R.id.comment_value_text)).getText().toString());
        tap(activity.findViewById(R.id.choose_customize_title_submit_tv));

        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("朋友约伴", ((TextView) confirm.findViewById(R.id.theme_text)).getText().toString());
        assertEquals("东京", ((TextView) confirm.findViewById(R.id.destination_text)).getText().toString());
        assertEquals("5天", ((TextView) confirm.findViewById(R.id.date_text)).getText().toString());
        tap(confirm.findViewById(R.id.submit_text));
        // Submitting closes the dialog before the phone screen is started.
        assertFalse(confirm.isShowing());
        checkPhone(next(activity, SetMobileActivity.class), PHONE);

        // The activity finishes only once the save has answered, so the new-user check below runs
        // after it.
        waitFor("the request to be saved", activity::isFinishing);
        String uid = UserManager.getInstance(RuntimeEnvironment.getApplication()).getUserId();
        assertTrue(serverGet("/v3/cardActivity/checkIsNewUser?user_id=" + uid).contains("\"is_new_user\":\"0\""));
    }

    @Test
    public void freeWalkerDesignerWithoutAPriceIsShown() {
        // A free-walker request carries a designer instead of a provider, here without any price.
        DestinationBean bean = destinations("3", "东京");
        bean.dayCount = "5";
        bean.designerBean = new DesignerHomeBean.DesignerHomeItemBean();
        bean.designerBean.name = "李行";
        bean.designerBean.level_name = "资深定制师";
        bean.setItemCustomizeType(bean.ITEM_CUSTOMIZE_FREE_WALKER);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomizeRequirementSubmitActivity.class)
                .putExtra("destinationBean", bean);
        CustomizeRequirementSubmitActivity activity = start(CustomizeRequirementSubmitActivity.class, intent);
        idle();
        // The designer's level name is shown in the provider area.
        assertNotNull(findText(activity.findViewById(R.id.customize_requirement_submit_next), "资深定制师"));
    }

    @Test
    public void closedConfirmationSubmitsNothing() {
        CustomizeRequirementSubmitActivity activity = open();
        // The provider name from the bean is shown.
        assertNotNull(findText(activity.findViewById(R.id.customize_requirement_submit_next), "包车游服务商"));
        tap(activity.findViewById(R.id.choose_customize_title_submit_tv));
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Closing the dialog by its icon must not start the phone screen.
        tap(confirm.findViewById(R.id.close_icon));
        assertFalse(confirm.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
