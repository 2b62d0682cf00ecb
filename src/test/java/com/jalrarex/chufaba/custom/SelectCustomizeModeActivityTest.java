/*
 * Tests the mode step. After one of two mode rows is tapped, the next button starts either the
 * package chooser or the theme screen, carrying the DestinationBean with the chosen type set. Each
 * test opens the screen with the same bean, one place and a day count of 5, and checks only the
 * started intent rather than running the next screen.
 */
package com.jalrarex.chufaba.custom;

import static com.jalrarex.chufaba.custom.CustomTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.activity.ChoosePackageActivity;
import com.jalrarex.chufaba.moudles.custom.activity.SelectCustomizeModeActivity;
import com.jalrarex.chufaba.moudles.custom.activity.SelectCustomizeTitleActivity;
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The mode of the request: free walking goes on to the packages, the charter bus to the themes. */
@RunWith(RobolectricTestRunner.class)
public class SelectCustomizeModeActivityTest {

    @Rule
    public final Screens screens = new Screens();

    private SelectCustomizeModeActivity open() {
        DestinationBean bean = destinations("3", "东京");
        // The day count is set as a String, the form the bean keeps it in.
        bean.dayCount = "5";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectCustomizeModeActivity.class)
                .putExtra("destinationBean", bean);
        SelectCustomizeModeActivity activity = start(SelectCustomizeModeActivity.class, intent);
        idle();
        return activity;
    }

    @Test
    public void freeWalkingGoesToThePackages() {
        SelectCustomizeModeActivity activity = open();
        tap(activity.findViewById(R.id.select_customize_mode_free_rl));
        // Next is enabled only after a mode row is tapped, as nextWaitsForAMode shows, so the row
        // tap must come first.
        tap(activity.findViewById(R.id.choose_customize_title_next_ll));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChoosePackageActivity.class.getName(), next.getComponent().getClassName());
        // The package chooser gets the bean under the key destinationInfo, unlike the key
        // destinationBean that the theme screen gets. Reading the wrong key would give null here.
        DestinationBean bean = (DestinationBean) next.getSerializableExtra("destinationInfo");
        assertEquals(bean.ITEM_CUSTOMIZE_FREE_WALKER, bean.getItemCustomizeType());
        // The place passes through unchanged, so the whole bean was handed on, not only the type.
        assertEquals("东京", bean.data.get(0).place_name_cn);
    }

    @Test
    public void charterBusGoesToTheThemes() {
        SelectCustomizeModeActivity activity = open();
        tap(activity.findViewById(R.id.select_customize_mode_pack_rl));
        tap(activity.findViewById(R.id.choose_customize_title_next_ll));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectCustomizeTitleActivity.class.getName(), next.getComponent().getClassName());
        DestinationBean bean = (DestinationBean) next.getSerializableExtra("destinationBean");
        // The theme screen gets the charter-bus type instead of the free-walker type.
        assertEquals(bean.ITEM_CUSTOMIZE_PACK_BUS, bean.getItemCustomizeType());
    }

    @Test
    public void nextWaitsForAMode() {
        SelectCustomizeModeActivity activity = open();
        // Next is disabled on opening, since no mode is chosen yet.
        assertFalse(activity.findViewById(R.id.choose_customize_title_next_ll).isEnabled());
        tap(activity.findViewById(R.id.select_customize_mode_pack_rl));
        assertTrue(activity.findViewById(R.id.choose_customize_title_next_ll).isEnabled());
    }
}
