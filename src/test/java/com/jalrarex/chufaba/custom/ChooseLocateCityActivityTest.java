package com.jalrarex.chufaba.custom;

import static com.jalrarex.chufaba.custom.CustomTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.AbsListView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.activity.ChooseCityListActivity;
import com.jalrarex.chufaba.moudles.custom.activity.ChooseLocateCityActivity;
import com.jalrarex.chufaba.moudles.custom.fragment.ChooseCountryListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The start city of a request: a city of the list, the located city, or a city abroad. */
@RunWith(RobolectricTestRunner.class)
public class ChooseLocateCityActivityTest {

    @Rule
    public final Screens screens = new Screens();

    @Before
    public void setUp() {
        System.setProperty("chufaba.location", "31.2304,121.4737,上海");
    }

    @After
    public void tearDown() {
        System.clearProperty("chufaba.location");
    }

    /** As the theme screen opens it for the start city. */
    private ChooseLocateCityActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseLocateCityActivity.class)
                .putExtra("title", "出发城市").putExtra("countryId", "8").putExtra("countryName", "中国");
        return start(ChooseLocateCityActivity.class, intent);
    }

    @Test
    public void listedCityIsReturned() {
        ChooseLocateCityActivity activity = open();
        assertNotNull(findText(activity.findViewById(R.id.navigationBar), "出发城市"));
        AbsListView list = activity.findViewById(R.id.city_list);
        TextView[] row = new TextView[1];
        waitFor("北京 in the city list", () -> (row[0] = findText(list, "北京")) != null);
        tapRow(list, row[0]);

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals("北京", shadow.getResultIntent().getStringExtra("cityName"));
        assertEquals("1", shadow.getResultIntent().getStringExtra("cityId"));
        assertEquals("中国", shadow.getResultIntent().getStringExtra("countryName"));
    }

    @Test
    public void cityAbroadIsPickedInItsCountry() {
        ChooseLocateCityActivity activity = open();
        tap(activity.findViewById(R.id.abroad_country_text));
        ListView countries = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ChooseCountryListFragment) countries = fragment.getView().findViewById(R.id.city_list);
        }
        ListView countryList = countries;
        waitFor("东京 in the countries", () -> findText(countryList, "东京") != null);
        tap(ancestor(findText(countryList, "东京"), R.id.root_layout));

        Intent cityIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("东京", cityIntent.getStringExtra("countryName"));
        ChooseCityListActivity cities = start(ChooseCityListActivity.class, cityIntent);
        assertNotNull(findText(cities.findViewById(R.id.navigationBar), "东京"));
        tapRow(cities.findViewById(R.id.city_list), waitForText(cities, "上海"));
        assertTrue(cities.isFinishing());

        shadowOf(activity).receiveResult(cityIntent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
        assertTrue(activity.isFinishing());
        assertEquals("上海", shadowOf(activity).getResultIntent().getStringExtra("cityName"));
        assertEquals("3", shadowOf(activity).getResultIntent().getStringExtra("countryId"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
