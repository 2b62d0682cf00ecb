/*
 * Checks what the plan detail screen shows and where it leads. It covers day headers and places in
 * stored order, a plan without destinations, the weather header and weather list, the map screen's
 * day switching, the day strip's fling, IndexableListView's day index bar and the map following
 * the device position. openDetail and beijing are shared with the other plan tests, which import
 * them. The map tests play the page's script by calling the object registered as jsObject, then
 * read the javascript: URLs the activity loads in reply.
 */
package com.jalrarex.chufaba.plan;

import static com.jalrarex.chufaba.plan.PlanTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.indexer.SectionIndexer;
import com.jalrarex.chufaba.common.view.CustomDayPicker;
import com.jalrarex.chufaba.common.view.IndexableListView;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.moudles.location.LocationListMapActivity;
import com.jalrarex.chufaba.moudles.location.LocationListWeatherActivity;
import com.jalrarex.chufaba.moudles.plan.PlanDetailActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The plan detail screen: its days and places, the weather of its cities and the map of its list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class PlanDetailTest {

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    static PlanDetailActivity openDetail(Plan plan) {
        // As HomeActivity opens the plan it has just created.
        return open(PlanDetailActivity.class, new Intent(context(), PlanDetailActivity.class)
                .putExtra("plan_id", plan.id).putExtra("plan_entity", plan));
    }

    static Plan beijing() {
        // Three days with the last one empty, so the third header has no places under it.
        return plan("北京三日", "北京", "中国", new String[][]{{"故宫", "景山"}, {"天坛"}, {}});
    }

    @Test
    public void showsTheDaysWithTheirPlacesInOrder() {
        PlanDetailActivity detail = openDetail(beijing());
        // shownTexts walks visible views depth first, so indexes follow the on-screen order.
        List<String> texts = shownTexts(root(detail));
        assertTrue(texts.contains("北京三日"));
        // Headers are matched after trimming because their text ends with a space; a missing
        // header gives -1 and fails the ordering checks.
        int day1 = indexOf(texts, "DAY 1"), day2 = indexOf(texts, "DAY 2"), day3 = indexOf(texts, "DAY 3");
        assertTrue(texts.toString(), day1 < texts.indexOf("故宫") && texts.indexOf("故宫") < texts.indexOf("景山"));
        assertTrue(texts.toString(), texts.indexOf("景山") < day2 && day2 < texts.indexOf("天坛") && texts.indexOf("天坛") < day3);
    }

    @Test
    public void aPlanWithoutDestinationsShowsItsTitle() {
        // No destinations: the title stands in for them in the product query.
        PlanDetailActivity detail = openDetail(emptyPlan("周末去海边走走", 2));
        assertTrue(shownTexts(root(detail)).contains("周末去海边走走"));
    }

    @Test
    public void weatherOfThePlanCitiesComesFromTheServer() {
        // The header shows the weather of the city the device is in (the location stand-in's
        // default fix lies in 北京), which the geocoding server names.
        PlanDetailActivity detail = openDetail(beijing());
        TextView header = detail.findViewById(R.id.plan_detail_header_weather_tv);
        // The weather request answers on another thread, so the header is polled until the range
        // appears.
        waitFor(() -> header.getText().toString().contains("10\u00b0~22\u00b0"));
        assertTrue(header.getText().toString(), header.getText().toString().startsWith("北京"));

        detail.findViewById(R.id.plan_detail_header_weather_layout).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(LocationListWeatherActivity.class.getName(), intent.getComponent().getClassName());
        // Only the plan's single city is passed to the weather list.
        assertEquals(Arrays.asList("北京"), intent.getStringArrayListExtra(LocationListWeatherActivity.EXTRA_DESTINATIONS));

        LocationListWeatherActivity weather = open(LocationListWeatherActivity.class, intent);
        View list = weather.findViewById(R.id.weather_activity_listview);
        // 18° appears once the forecast has loaded, so waiting on it keeps the checks below from
        // seeing an empty list.
        waitFor(() -> findText(list, "18\u00b0") != null);
        // The located city heads the list as the current one.
        assertTrue(shownTexts(list).toString(), shownTexts(list).containsAll(Arrays.asList("北京  (当前)", "10\u00b0~22\u00b0")));
        assertTrue(weather.findViewById(R.id.weather_activity_bottom_tip).isShown());
        // The forecast days follow today's date: 今天, then tomorrow's weekday and the next one's.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        // The expected weekdays are derived from the current date, so the check holds on any day
        // it runs.
        assertEquals(CommonUtils.getWeekdayName(day.getTime()), ((TextView) list.findViewById(R.id.weather_day1_tv)).getText().toString());
        day.add(Calendar.DATE, 1);
        assertEquals(CommonUtils.getWeekdayName(day.getTime()), ((TextView) list.findViewById(R.id.weather_day2_tv)).getText().toString());
    }

    @Test
    public void mapShowsAllPlacesThenOneDayAndOpensAPlace() {
        PlanDetailActivity detail = openDetail(beijing());
        detail.getSupportActionBar().getCustomView().findViewById(R.id.plan_detail_title_map).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(LocationListMapActivity.class.getName(), intent.getComponent().getClassName());

        LocationListMapActivity map = open(LocationListMapActivity.class, intent);
        WebView web = map.findViewById(R.id.location_list_map);
        assertEquals("file:///android_asset/location_list_map.html", shadowOf(web).getLastLoadedUrl());
        Object page = shadowOf(web).getJavascriptInterface("jsObject");
        // show is called as the loaded page would call it.
        callBridge(page, "show");
        clickText(root(map), "DAY 2");
        String day2 = shadowOf(web).getLastLoadedUrl();
        // Choosing one day sends only that day's places, with false and the zero-based index 1 as
        // the last two arguments.
        assertTrue(day2, day2.startsWith("javascript:showmap(") && day2.contains("天坛") && !day2.contains("故宫")
                && day2.endsWith(",false,1)"));
        clickText(root(map), "全部");
        String all = shadowOf(web).getLastLoadedUrl();
        // 全部 sends every place, with true and 0 in those two slots.
        assertTrue(all, all.contains("故宫") && all.contains("景山") && all.contains("天坛") && all.endsWith(",true,0)"));
        // Back on DAY 2, so detail(0) below refers to that day's first place, 天坛.
        clickText(root(map), "DAY 2");

        callBridge(page, "detail", 0);
        Intent opened = shadowOf(map).getNextStartedActivity();
        assertEquals(LocationDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("天坛", ((Location) opened.getParcelableExtra("location_entity")).name);
    }

    @Test
    public void flingingTheDayStripToItsEndShowsTheLastDay() {
        PlanDetailActivity detail = openDetail(beijing());
        detail.getSupportActionBar().getCustomView().findViewById(R.id.plan_detail_title_map).performClick();
        LocationListMapActivity map = open(LocationListMapActivity.class, shadowOf(detail).getNextStartedActivity());
        WebView web = map.findViewById(R.id.location_list_map);
        callBridge(shadowOf(web).getJavascriptInterface("jsObject"), "show");
        // A fast swipe to the left, released: the strip runs on, 30 frames a second, until it stops.
        CustomDayPicker picker = map.findViewById(R.id.location_list_map_day_picker);
        picker.fling(20000);
        // Ten frames of 33 ms, about a third of a second, each followed by computeScroll as a draw
        // would call it, let the scroller run and settle.
        for (int frame = 0; frame < 10; frame++) {
            idleFor(33);
            picker.computeScroll();
        }
        String last = shadowOf(web).getLastLoadedUrl();
        // The strip comes to rest on the last day, index 2 of beijing's three, and the map is sent
        // that day.
        assertTrue(last, last.startsWith("javascript:showmap(") && last.endsWith(",false,2)"));
    }

    /** Places of three days, a hundred a day, in a list with the day index bar. */
    private static class DaysAdapter extends ArrayAdapter<String> implements SectionIndexer {
        DaysAdapter() {
            super(context(), android.R.layout.simple_list_item_1);
            for (int i = 0; i < 300; i++) add("place " + i);
        }
        /**
         * Day n starts at row n * 100, and row p belongs to day p / 100, so D2 maps to row 100.
         */
        @Override public int getPositionForSection(int section) { return section * 100; }
        @Override public int getSectionForPosition(int position) { return position / 100; }
        @Override public String[] getDayLabels() { return new String[] {"D1", "D2", "D3"}; }
        @Override public List<String> getLocationNames() { return Arrays.asList("北京", "北京", "北京"); }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTapOnTheDayIndexBarJumpsToThatDay() {
        // A bare activity hosts the list, so only IndexableListView and this adapter are
        // exercised.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        IndexableListView list = new IndexableListView(screen, null);
        list.setAdapter(new DaysAdapter());
        screen.setContentView(list);
        idle();
        // The bar runs down the right edge, centred: a padding row, D1, D2, D3, a padding row.
        float x = list.getWidth() - DisplayUtil.dpToPx(20), y = list.getHeight() / 2f;
        // x lies 20 dp in from the right edge, inside the bar; y is the middle, which over five
        // equal rows falls on the third, D2.
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // 100 ms lets the jump posted by the tap run; section 1 gives 1 * 100 = 100 as the first
        // visible row.
        idleFor(100);
        assertEquals(100, list.getFirstVisiblePosition());
    }

    @Test
    public void theMapKeepsFollowingTheDevicesPosition() {
        // Opened without extras, so no plan's places are involved.
        LocationListMapActivity map = open(LocationListMapActivity.class, new Intent(context(), LocationListMapActivity.class));
        WebView web = map.findViewById(R.id.location_list_map);
        callBridge(shadowOf(web).getJavascriptInterface("jsObject"), "show");
        // The property sets the fix the location manager reports, written as
        // "latitude,longitude,city".
        System.setProperty(LocationManagerProxy.SETTING, "31.2304,121.4737,上海市");
        try {
            // 2.5 s of looper time lets a position update run and reach the page.
            idleFor(2500);
            assertEquals("javascript:showCurLocation(31.2304,121.4737)", shadowOf(web).getLastLoadedUrl());
        } finally {
            // Cleared in finally so the position does not carry into later tests in the same JVM.
            System.clearProperty(LocationManagerProxy.SETTING);
        }
    }

    private static int indexOf(List<String> texts, String prefix) {
        // Index of the first text equal to prefix after trimming, or -1; despite the name, the
        // whole text must match.
        for (int i = 0; i < texts.size(); i++) if (texts.get(i).trim().equals(prefix)) return i;
        return -1;
    }
}
