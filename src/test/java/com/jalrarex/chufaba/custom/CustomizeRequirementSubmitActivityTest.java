package com.jalrarex.chufaba.custom;

import static com.jalrarex.chufaba.custom.CustomTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.activity.CustomizeRequirementSubmitActivity;
import com.jalrarex.chufaba.moudles.custom.activity.SetMobileActivity;
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The last step of a charter-bus request: the services, the confirmation, then the phone check. */
@RunWith(RobolectricTestRunner.class)
public class CustomizeRequirementSubmitActivityTest {

    @Rule
    public final Screens screens = new Screens();

    /** As the theme screen hands it on. */
    private CustomizeRequirementSubmitActivity open() {
        DestinationBean bean = destinations("3", "东京");
        bean.dayCount = "5";
        bean.requirementBean = new DestinationBean.RequirementBean();
        bean.requirementBean.custom_type = "2";
        bean.requirementBean.custom_title = "朋友约伴";
        bean.requirementBean.adult_num = "2";
        bean.requirementBean.children_num = "1";
        bean.requirementBean.per_budget = "0";
        bean.requirementBean.custom_service_provider = "包车游服务商";
        bean.setItemCustomizeType(bean.ITEM_CUSTOMIZE_PACK_BUS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CustomizeRequirementSubmitActivity.class)
                .putExtra("destinationBean", bean);
        CustomizeRequirementSubmitActivity activity = start(CustomizeRequirementSubmitActivity.class, intent);
        idle();
        return activity;
    }

    @Test
    public void charterBusRequestIsConfirmedThenThePhoneChecked() {
        CustomizeRequirementSubmitActivity activity = open();
        assertTrue(activity.findViewById(R.id.customize_requirement_submit_pack_layout).isShown());
        assertEquals(6, ((GridView) activity.findViewById(R.id.customize_requirement_submit_service_grid_view)).getAdapter().getCount());
        assertNotNull(findText(activity.findViewById(R.id.customize_requirement_submit_next), "包车游服务商"));
        tap(activity.findViewById(R.id.choose_customize_title_submit_tv));

        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("朋友约伴", ((TextView) confirm.findViewById(R.id.theme_text)).getText().toString());
        assertEquals("东京", ((TextView) confirm.findViewById(R.id.destination_text)).getText().toString());
        assertEquals("5天", ((TextView) confirm.findViewById(R.id.date_text)).getText().toString());
        tap(confirm.findViewById(R.id.submit_text));
        assertFalse(confirm.isShowing());
        next(activity, SetMobileActivity.class);
    }

    @Test
    public void closedConfirmationSubmitsNothing() {
        CustomizeRequirementSubmitActivity activity = open();
        tap(activity.findViewById(R.id.choose_customize_title_submit_tv));
        Dialog confirm = ShadowDialog.getLatestDialog();
        tap(confirm.findViewById(R.id.close_icon));
        assertFalse(confirm.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
