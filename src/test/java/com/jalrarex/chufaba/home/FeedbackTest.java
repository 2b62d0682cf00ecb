/*
 * Covers the add-hotel screen of a saved plan and the feedback form reached from that screen's
 * search. addHotel saves a three-day plan with one destination through PlanService and opens
 * AddHotelActivity with the plan's id. The search test types an unknown place, waits for the
 * feedback link and follows the intent into FeedbackActivity. The form's submit button is checked
 * to stay disabled while the place name or the city is empty or only spaces. The other tests build
 * the form directly, with or without a queryText extra.
 */
package com.jalrarex.chufaba.home;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static com.jalrarex.chufaba.home.HomeFixtures.texts;
import static com.jalrarex.chufaba.home.HomeFixtures.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.destination.AddHotelActivity;
import com.jalrarex.chufaba.moudles.feedback.FeedbackActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/** Adding a hotel to a plan, and the feedback form for a place the search does not know. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * Clears any user left signed in by an earlier test.
     */
    @Before
    public void signedOut() {
        HomeFixtures.signedOut();
    }

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    /**
     * The plan is saved first so it has an id, which the activity receives as an int through
     * PLAN_EXTRA_KEY.
     */
    private static AddHotelActivity addHotel() {
        Plan plan = new Plan();
        plan.title = "北京三日";
        plan.duration = 3;
        PlanDestination beijing = new PlanDestination();
        beijing.name = "北京";
        // destinations holds JSON text, an array of objects with a city field, here 北京.
        beijing.destinations = "[{\"city\":\"北京\"}]";
        // create returns the stored plan, and that plan's id is what the intent carries.
        plan = new PlanService().create(plan, Collections.singletonList(beijing));
        return Robolectric.buildActivity(AddHotelActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddHotelActivity.class)
                        .putExtra(AddHotelActivity.PLAN_EXTRA_KEY, plan.id.intValue())).setup().get();
    }

    @Test
    public void addHotelListsTheHotelsOfThePlansCity() throws Exception {
        AddHotelActivity hotels = addHotel();
        // The list must be exactly [北京饭店], the hotels the server gives for the plan's city.
        assertTrue(await(() -> texts(hotels, R.id.item_title).equals(Arrays.asList("北京饭店"))));
    }

    @Test
    public void anUnknownHotelIsReportedThroughTheFeedbackForm() throws Exception {
        AddHotelActivity hotels = addHotel();
        Toolbar toolbar = views(hotels, Toolbar.class).get(0);
        // The search view is the menu item's action view, so the item is expanded before a
        // SearchView can be found among the shown views.
        toolbar.getMenu().findItem(R.id.location_search_menu).expandActionView();
        // With submit false, setQuery only types the query; the feedback link then shows for a
        // place the search does not know.
        views(hotels, SearchView.class).get(0).setQuery("山间客栈", false);
        View feedback = hotels.findViewById(R.id.location_post_feedback);
        assertTrue(await(() -> feedback.isShown()));
        feedback.performClick();

        Intent intent = shadowOf(hotels).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), intent.getComponent().getClassName());
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
        // The typed query is carried to the form and fills the place name.
        assertEquals("山间客栈", ((EditText) form.findViewById(R.id.feedback_location)).getText().toString());
        View submit = form.findViewById(R.id.submit);
        // With the city still empty, submit is off, and setting the city turns it on at once,
        // without idling.
        assertFalse(submit.isEnabled());
        ((EditText) form.findViewById(R.id.feedback_city)).setText("北京");
        assertTrue(submit.isEnabled());
        submit.performClick();
        // The success toast comes only after the server answers, so the test waits for it.
        assertTrue(await(() -> "提交反馈成功".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void feedbackWithoutAPlaceNameIsRefused() throws Exception {
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class).putExtra("queryText", "山间客栈")).setup().get();
        EditText location = (EditText) form.findViewById(R.id.feedback_location);
        ((EditText) form.findViewById(R.id.feedback_city)).setText("北京");
        // Spaces alone count as no place name, so submit stays disabled even with a city filled
        // in.
        location.setText("   ");
        View submit = form.findViewById(R.id.submit);
        assertFalse(submit.isEnabled());

        // performClick calls the click listener even on a disabled view, so the form's own check
        // runs and shows its prompt.
        submit.performClick();
        // Sleeping and then idling the main looper gives any background work time to end and its
        // posted toast time to run before the toast is read.
        Thread.sleep(500);
        HomeFixtures.idle(500);
        assertEquals("请输入地点名称", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typingTheCityBeforeThePlaceNameEnablesSubmit() {
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class)).setup().get();
        ((EditText) form.findViewById(R.id.feedback_city)).setText("北京");
        ((EditText) form.findViewById(R.id.feedback_location)).setText("山间客栈");
        // Entering the city before the place name also enables submit, with no idling.
        assertTrue(form.findViewById(R.id.submit).isEnabled());
    }

    @Test
    public void feedbackWithABlankCityCannotBeSent() {
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class).putExtra("queryText", "山间客栈")).setup().get();
        ((EditText) form.findViewById(R.id.feedback_city)).setText("  ");
        // With the place coming from queryText, a city of only spaces keeps submit disabled.
        assertFalse(form.findViewById(R.id.submit).isEnabled());
    }
}
