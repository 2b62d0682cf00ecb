/*
 * Robolectric tests of a plan's place detail and the screens reached from it, with the server rule
 * active. The first test walks from the plan detail into a place the user made, then to its map
 * and on to the coordinate picker. It drives the picker's web page through its JavaScript bridge.
 * Each screen's result is handed back by hand with receiveResult to the screen that started it,
 * and the test then checks what LocationService stored. The other tests check that coordinates
 * survive a German default locale, and that switching the nearby category replaces the list.
 */
package com.jalrarex.chufaba.plan;

import static com.jalrarex.chufaba.plan.PlanDetailTest.openDetail;
import static com.jalrarex.chufaba.plan.PlanTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.VO.PositionVO;
import com.jalrarex.chufaba.model.service.LocationService;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.moudles.location.LocationDetailMapActivity;
import com.jalrarex.chufaba.moudles.location.LocationNearMoreActivity;
import com.jalrarex.chufaba.moudles.location.LocationSetCoordinateActivity;
import com.jalrarex.chufaba.moudles.plan.PlanDetailActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Locale;

/** A place of a plan: its detail, its map, the coordinates of a place the user made and the places near it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class LocationDetailTest {

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    @Test
    public void aCustomPlaceGetsCoordinatesPickedOnTheMap() {
        Plan plan = plan("北京一日", "北京", "中国", new String[][]{{"故宫"}});
        // A place built by hand with no latitude or longitude, marked as added by the user, so its
        // map leads to picking coordinates.
        Location custom = new Location();
        custom.name = "颐和园";
        custom.city = "北京";
        custom.seqofday = 1;
        custom.useradd = 1;
        new LocationService().create(custom, plan);

        PlanDetailActivity detail = openDetail(plan);
        clickText(root(detail), "颐和园");
        // started gives the intent the detail screen launched. The test opens it as its own
        // activity and keeps it for receiveResult later.
        ShadowActivity.IntentForResult toPlace = started(detail, LocationDetailActivity.class);
        LocationDetailActivity place = open(LocationDetailActivity.class, toPlace.intent);
        assertEquals("颐和园", ((TextView) place.findViewById(R.id.location_detail_name)).getText().toString());
        place.findViewById(R.id.location_detail_map_entry).performClick();
        ShadowActivity.IntentForResult toMap = started(place, LocationDetailMapActivity.class);

        LocationDetailMapActivity map = open(LocationDetailMapActivity.class, toMap.intent);
        map.findViewById(R.id.location_detail_map_reset_position).performClick();
        ShadowActivity.IntentForResult toSet = started(map, LocationSetCoordinateActivity.class);
        LocationSetCoordinateActivity set = open(LocationSetCoordinateActivity.class, toSet.intent);
        // Waits for the tip before touching the bridge, so the page is set up first.
        waitFor(() -> set.findViewById(R.id.location_set_coordinate_tip_1).isShown());
        WebView web = set.findViewById(R.id.location_set_coordinate_view_view);
        // The screen registers the object the page calls under the name mJavaInterface. The test
        // calls its methods as the page's script would.
        Object page = shadowOf(web).getJavascriptInterface("mJavaInterface");
        // Reporting the map as ready makes the screen load a javascript: URL that searches for the
        // place's name.
        callBridge(page, "onMapInitOver");
        String shown = shadowOf(web).getLastLoadedUrl();
        assertTrue(shown, shown.startsWith("javascript:showSearchResult(") && shown.contains("颐和园"));
        // Stands in for the user tapping a point on the map.
        callBridge(page, "onSelectedPosition", 39.999982, 116.275461);
        set.findViewById(R.id.location_set_coordinate_bottom_save).performClick();
        // Robolectric does not pass results between these activities, so each result is delivered
        // by hand, innermost screen first.
        shadowOf(map).receiveResult(toSet.intent, shadowOf(set).getResultCode(), shadowOf(set).getResultIntent());
        // Back through the up arrow of the title bar.
        shadowOf(map).clickMenuItem(android.R.id.home);
        shadowOf(place).receiveResult(toMap.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());

        // The coordinates are read back from storage by uuid, which shows they were saved and not
        // only passed along in intents.
        Location stored = new LocationService().getLocation(custom.uuid);
        assertEquals(39.999982, stored.latitude, 1e-6);
        assertEquals(116.275461, stored.longitude, 1e-6);
        assertEquals("北京", stored.city);
        // The place screen's own result names the plan the place belongs to.
        assertEquals(plan.id.intValue(), shadowOf(place).getResultIntent().getIntExtra("plan_id", -1));
        // With coordinates the place shows the places around it, nearest first.
        waitFor(() -> place.findViewById(R.id.location_detail_near_layout_one).isShown());
        // The place itself is nearest to its own coordinates, so it fills the first nearby slot
        // ahead of 故宫博物院.
        assertEquals("颐和园", ((TextView) place.findViewById(R.id.location_detail_near_name_one)).getText().toString());
        assertEquals("故宫博物院", ((TextView) place.findViewById(R.id.location_detail_near_name_two)).getText().toString());
    }

    @Test
    public void newCoordinatesAreTakenWhereTheDecimalMarkIsAComma() {
        Locale before = Locale.getDefault();
        // Under this locale a double is written with a comma as the decimal mark, for example
        // 39,999982. The latitude must still come back as 39.999982.
        Locale.setDefault(Locale.GERMANY);
        try {
            Location place = new Location();
            place.name = "颐和园";
            place.plan_id = 1;
            LocationDetailMapActivity map = open(LocationDetailMapActivity.class,
                    new Intent(context(), LocationDetailMapActivity.class).putExtra("location_entity", place));
            map.findViewById(R.id.location_detail_map_reset_position).performClick();
            ShadowActivity.IntentForResult toSet = started(map, LocationSetCoordinateActivity.class);
            // Fakes the picker's answer with the two coordinate extras instead of opening the
            // picker.
            shadowOf(map).receiveResult(toSet.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(LocationSetCoordinateActivity.EXTRA_LAT, 39.999982)
                    .putExtra(LocationSetCoordinateActivity.EXTRA_LNG, 116.275461));
            // Finishing makes the map screen put the edited place into its result intent, which is
            // read next.
            map.finish();
            Location edited = shadowOf(map).getResultIntent().getParcelableExtra("location_entity");
            assertEquals(39.999982, edited.latitude, 1e-6);
        } finally {
            // Restores the locale so later tests run under their usual default.
            Locale.setDefault(before);
        }
    }

    @Test
    public void anotherCategoryOfNearbyPlacesStartsFromTheNearest() {
        // Opens the nearby screen at a position and waits for the first category's places,
        // including 北京饭店. Tapping 景点 must drop those places and show 故宫博物院, so the new category
        // replaces the list rather than adding to it.
        LocationNearMoreActivity near = open(LocationNearMoreActivity.class, new Intent(context(), LocationNearMoreActivity.class)
                .putExtra(LocationNearMoreActivity.EXTRA_POSITION, new PositionVO(39.9163, 116.3972)));
        waitFor(() -> findText(root(near), "北京饭店") != null);
        clickText(root(near), "景点");
        waitFor(() -> findText(root(near), "北京饭店") == null);
        assertNotNull(findText(root(near), "故宫博物院"));
    }
}
