/*
 * Exercises the app's local SQLite storage through its service classes and the generic DbHelper
 * under Robolectric. Each test checks both the stored rows and the change-log rows that every
 * write leaves for sync. Helpers build a plan through PlanService.create, add places through
 * LocationService, and read ChangeLog rows by the entity's uniqueId; the last of those rows
 * carries the JSON attributes of the latest write. Several tests depend on the signed-in user held
 * by ChufabaApplication, so the after-hook clears it, keeping one test's user from changing
 * another test's ownership or copy rules.
 */
package com.jalrarex.chufaba.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.db.DatabaseManager;
import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.ChangeLog;
import com.jalrarex.chufaba.model.CustomPoi;
import com.jalrarex.chufaba.model.Daily;
import com.jalrarex.chufaba.model.Journal;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.model.PoiComment;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.enumType.LocationNodeType;
import com.jalrarex.chufaba.model.service.CustomPoiService;
import com.jalrarex.chufaba.model.service.DailyService;
import com.jalrarex.chufaba.model.service.JournalService;
import com.jalrarex.chufaba.model.service.LocationService;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.model.service.PoiCommentService;
import com.jalrarex.chufaba.model.service.UserService;
import com.jalrarex.chufaba.moudles.sync.ChangedEntity;
import com.jalrarex.chufaba.moudles.sync.ChangedType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The local database: plans with their days, places, journals and comments, stored and read back
 * through the services the screens call, each write logged for the sync.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    /**
     * Shared by the helpers and the tests; JUnit builds a new test object for each method, so no
     * plan state carries over through this field.
     */
    private final PlanService plans = new PlanService();

    @After
    public void signOut() {
        // Without this, a user set by one test (such as the other account in the copy test) would
        // still be signed in for the next one and would change which uid new plans and logs get.
        ChufabaApplication.setUser(null);
    }

    /** A plan as the add-plan screen creates it. */
    private Plan plan(String title, int days, String... cities) {
        Plan plan = new Plan();
        plan.title = title;
        plan.is_public = 1;
        plan.changed = 1;
        plan.departure_date = "";
        plan.duration = days;
        List<PlanDestination> destinations = new ArrayList<>();
        for (String city : cities) {
            PlanDestination d = new PlanDestination();
            d.name = city;
            d.destinations = "[{\"city\":\"" + city + "\"}]";
            destinations.add(d);
        }
        // Callers go on to use the returned plan's id and uuid, so they rely on create filling
        // both in.
        return plans.create(plan, destinations);
    }

    private Location place(Plan plan, String name, int day, int seq) {
        Location place = new Location();
        place.name = name;
        place.city = "杭州";
        // Gives each place a distinct poi_id from its order in the day: seq 0 becomes 40, which
        // the first test reads back from the change log.
        place.poi_id = 40 + seq;
        place.whichday = day;
        place.seqofday = seq;
        // The service links the place to the plan; later lookups find places by plan.id alone.
        new LocationService().create(place, plan);
        return place;
    }

    private static List<ChangeLog> logs(String uniqueId) {
        // Returns every change-log row whose uniqueId column matches, in the order DbHelper gives
        // them; lastLog treats the final one as the latest write.
        return new DbHelper<ChangeLog>().queryForAll(ChangeLog.class, "uniqueId", uniqueId);
    }

    private static JSONObject lastLog(String uniqueId, ChangedType type) throws Exception {
        // Fails with an index error if the entity was never logged, so callers assume at least one
        // write has happened for this uuid.
        List<ChangeLog> all = logs(uniqueId);
        ChangeLog last = all.get(all.size() - 1);
        // Checks the kind of the latest change before its attributes are read, so a stale CREATE
        // cannot pass for an UPDATE.
        assertEquals(type.value(), (int) last.changeType);
        return new JSONObject(last.attributes);
    }

    @Test
    public void aPlanWithItsDayPlaceJournalAndCommentIsStoredReadBackAndLogged() throws Exception {
        Plan plan = plan("西湖三日", 3, "杭州");
        assertEquals("西湖三日", plans.getPlan(plan.id).title);
        // The plan's creation log embeds its destinations as a JSON array, here holding one entry
        // named after the single city passed in.
        assertEquals("杭州", lastLog(plan.uuid, ChangedType.CREATE).getJSONArray("plan_destinations").getJSONObject(0).get("name"));

        Daily day = new Daily();
        day.plan_uuid = plan.uuid;
        day.day = 1;
        day.desc = "断桥残雪";
        new DailyService().create(day);
        // Day 1, seq 0, so this place's poi_id is 40.
        Location place = place(plan, "雷峰塔", 1, 0);
        Journal journal = new Journal();
        journal.plan_uuid = plan.uuid;
        journal.summary = "湖边走了一天";
        new JournalService().create(journal);
        PoiComment comment = new PoiComment();
        comment.plan_uuid = plan.uuid;
        comment.location_uuid = place.uuid;
        comment.poi_id = place.poi_id;
        comment.rating = 5;
        comment.desc = "夕照很美";
        comment.created_at = comment.updated_at = new Date();
        new PoiCommentService().create(comment);

        // The day list is looked up by numeric plan id here and by uuid in the same-day test.
        assertEquals("断桥残雪", new DailyService().getDailyList(plan.id).get(0).desc);
        Location stored = new LocationService().queryAll(plan.id).get(0);
        assertEquals("雷峰塔", stored.name);
        assertEquals(1, stored.whichday);
        assertEquals("湖边走了一天", new JournalService().getJournal(plan.uuid).summary);
        PoiComment storedComment = new PoiCommentService().getPoiCommentListByLocationUUID(place.uuid).get(0);
        assertEquals("夕照很美", storedComment.desc);
        assertEquals(5, storedComment.rating);

        // Each row records the kind of entity it logs, so a day entry and a place can be told
        // apart even though each is keyed by its own uuid.
        assertEquals(ChangedEntity.DAILY.value(), (int) logs(day.uuid).get(0).entity);
        assertEquals(ChangedEntity.LOC.value(), (int) logs(place.uuid).get(0).entity);
        assertEquals(40, lastLog(place.uuid, ChangedType.CREATE).getInt("poi_id"));
        // The journal's creation is logged under the plan's uuid rather than one of its own, which
        // is why the plan's latest CREATE carries the journal summary.
        assertEquals("湖边走了一天", lastLog(plan.uuid, ChangedType.CREATE).getString("summary"));
        assertEquals("夕照很美", lastLog(comment.uuid, ChangedType.CREATE).getString("desc"));
    }

    @Test
    public void openingTheDatabaseAgainKeepsTheSavedPlans() {
        DatabaseManager manager = new DatabaseManager(ChufabaApplication.getContext());
        // Opening once creates the database file with its tables; the raw OPEN_READWRITE open
        // below has no create flag, so it needs the file to exist already.
        manager.open();
        manager.close();
        String path = ChufabaApplication.getContext().getDatabasePath("chufaba.db").getPath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        // The row is written outside the app's code, so the only way it can vanish is if the
        // second open recreates or wipes the table.
        db.execSQL("INSERT INTO plan (title, uuid) VALUES (?, ?)", new Object[]{"扬州", "saved-plan"});
        db.close();

        // A second open of an existing file must keep its rows; the check below depends on it.
        manager.open();
        manager.close();

        db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        Cursor saved = db.rawQuery("SELECT title FROM plan WHERE uuid = ?", new String[]{"saved-plan"});
        assertTrue(saved.moveToFirst());
        assertEquals("扬州", saved.getString(0));
        saved.close();
        db.close();
    }

    @Test
    public void editingAPlanWritesAndLogsOnlyWhatChanged() throws Exception {
        Plan plan = plan("周末", 2);
        Plan edited = plans.getPlan(plan.id);
        edited.title = "长周末";
        edited.duration = 3;
        // Destinations are passed as null, so only plan fields are edited.
        plans.update(edited, null, false);

        JSONObject change = lastLog(plan.uuid, ChangedType.UPDATE);
        assertEquals("长周末", change.getString("title"));
        assertEquals(3, change.getInt("duration"));
        // The update log lists only columns that differ from the stored row; untouched fields such
        // as is_notes_public are absent.
        assertTrue(!change.has("is_notes_public"));
        assertEquals("长周末", plans.getPlan(plan.id).title);

        int logged = logs(plan.uuid).size();
        // The reloaded plan matches the stored row exactly, so the update finds no difference and
        // must add no log row.
        plans.update(plans.getPlan(plan.id), null, false);
        assertEquals(logged, logs(plan.uuid).size());
    }

    @Test
    public void deletingAPlanRemovesItsPlacesAndDestinations() throws Exception {
        Plan plan = plan("苏州", 1, "苏州");
        place(plan, "拙政园", 0, 0);
        place(plan, "虎丘", 0, 1);

        plans.delete(plans.getPlan(plan.id));

        // Looked up by uuid, which must return null once the plan is deleted.
        assertNull(plans.getPlan(plan.uuid));
        assertTrue(new LocationService().queryAll(plan.id).isEmpty());
        // The destinations go along with the places, matched by plan_id.
        assertTrue(new DbHelper<PlanDestination>().queryForAll(PlanDestination.class, "plan_id", plan.id).isEmpty());
        // A delete log carries an empty attributes object; the uuid and change type identify the
        // change.
        assertEquals(0, lastLog(plan.uuid, ChangedType.DELETE).length());
    }

    @Test
    public void aSecondEntryForTheSameDayUpdatesTheFirst() throws Exception {
        Plan plan = plan("青岛", 2);
        Daily first = new Daily();
        first.plan_uuid = plan.uuid;
        first.day = 0;
        first.desc = "海边";
        new DailyService().create(first);
        Daily again = new Daily();
        again.plan_uuid = plan.uuid;
        again.day = 0;
        again.desc = "栈桥";
        // Same plan and same day number as the first entry, so the service is expected to write
        // into the existing row instead of adding one.
        new DailyService().create(again);

        List<Daily> days = new DailyService().getDailyList(plan.uuid);
        assertEquals(1, days.size());
        assertEquals("栈桥", days.get(0).desc);
        // The surviving row keeps the first entry's uuid, so the earlier change-log rows still
        // point at it.
        assertEquals(first.uuid, days.get(0).uuid);
    }

    @Test
    public void aJournalWithoutItsPlanIsNotStored() {
        Journal orphan = new Journal();
        orphan.summary = "无主";
        // With no plan_uuid set, create must store nothing.
        new JournalService().create(orphan);
        Journal missing = new Journal();
        missing.plan_uuid = "no-such-plan";
        missing.summary = "改";
        // An update for a plan that has no journal must not create one either.
        new JournalService().update(missing);

        assertTrue(new DbHelper<Journal>().queryForAll(Journal.class, "summary", "无主").isEmpty());
        assertNull(new JournalService().getJournal("no-such-plan"));
    }

    @Test
    public void aCommentOnAPlaceWithoutPoiPointsAtThePlace() {
        PoiComment comment = new PoiComment();
        comment.location_uuid = "custom-place";
        comment.desc = "自己加的地方";
        comment.created_at = comment.updated_at = new Date();
        // No poi_id is set, so the comment is found through the custom-place lookup by its
        // location_uuid.
        new PoiCommentService().create(comment);

        assertEquals("自己加的地方", new PoiCommentService().getPoiCommentListByCustomPoiUUID("custom-place").get(0).desc);
    }

    @Test
    public void signingInHandsTheLocalDraftsToTheUser() {
        Plan draft = plan("草稿", 1);
        // A plan made while signed out has uid 0.
        assertEquals(0, plans.getPlan(draft.id).uid);

        User user = new User();
        user.main_account = 3301;
        user.name = "小王";
        // Creating the user also moves existing drafts and their change-log rows onto the user's
        // main_account, 3301 here.
        new UserService().createUser(user);

        assertEquals(3301, plans.getPlan(draft.id).uid);
        assertEquals(3301, logs(draft.uuid).get(0).user);
        assertEquals("小王", new UserService().getUser(3301).name);
        // Removed so the stored user does not carry into later tests.
        new UserService().removeUser(user);
    }

    @Test
    public void aGuestCopiesAPlanWithItsOwnPlacesIntoANewPlan() {
        Plan plan = plan("成都", 2);
        place(plan, "宽窄巷子", 0, 0);
        Location own = new Location();
        own.name = "朋友家";
        own.city = "成都";
        // useradd 1 marks a place the user made, which the copy also registers as a custom place.
        own.useradd = 1;
        own.whichday = 1;
        new LocationService().create(own, plan);

        // The after-hook leaves no user signed in, so the copy is made as a guest.
        Plan copy = plans.copyPlan(plan.id);

        assertEquals("成都(复制)", plans.getPlan(copy.id).title);
        List<Location> copied = new LocationService().queryAll(copy.id);
        assertEquals(2, copied.size());
        // The user's own day-1 place comes second, after the day-0 place.
        assertEquals("朋友家", copied.get(1).name);
        // The user-added place is findable by name as a custom place with no user.
        assertEquals("朋友家", new CustomPoiService().findUserAddByName((User) null, "朋友家").name);
        // The source plan keeps its own two places.
        assertEquals(2, new LocationService().queryAll(plan.id).size());
    }

    @Test
    public void copyingAnotherUsersPlanWithPrivateNotesLeavesItsMemosOut() {
        Plan plan = plan("南京", 1);
        place(plan, "中山陵", 0, 0);
        Location memo = new Location();
        memo.node_type = LocationNodeType.MEMO.value();
        memo.detail = "私人备忘";
        // The memo sits between the two places, at seq 1.
        memo.seqofday = 1;
        new LocationService().create(memo, plan);
        place(plan, "夫子庙", 0, 2);
        User other = new User();
        other.main_account = 5501;
        // This account differs from the plan's uid 0, so the copy is of another user's plan.
        ChufabaApplication.setUser(other);

        Plan copy = plans.copyPlan(plan.id);

        List<Location> copied = new LocationService().queryAll(copy.id);
        assertEquals(2, copied.size());
        assertEquals("夫子庙", copied.get(1).name);
        // With the memo dropped, the later place is renumbered from seq 2 to 1, closing the gap.
        assertEquals(1, copied.get(1).seqofday);
    }

    @Test
    public void publishingACommentMarksItPublished() {
        PoiComment comment = new PoiComment();
        comment.location_uuid = "place-to-publish";
        comment.desc = "待发布";
        comment.created_at = comment.updated_at = new Date();
        PoiCommentService comments = new PoiCommentService();
        comments.create(comment);

        // Returns true when the comment was found and marked.
        assertTrue(comments.updateStatusPublished(comment.uuid));
        assertEquals(1, comments.getPoiCommentByUuid(comment.uuid).status);
    }

    @Test
    public void aRemoteCommentUpdateWithoutAttributesKeepsTheComment() throws Exception {
        PoiComment comment = new PoiComment();
        comment.location_uuid = "place-updated-remotely";
        comment.desc = "原文";
        comment.created_at = comment.updated_at = new Date();
        PoiCommentService comments = new PoiCommentService();
        comments.create(comment);

        // An UPDATE with no attributes key; the stored comment must stay as it was rather than be
        // cleared.
        comments.applyChangeLog(new JSONObject().put("change_type", ChangedType.UPDATE.value())
                .put("unique_id", comment.uuid).put("change_set", 9), 0);

        assertEquals("原文", comments.getPoiCommentByUuid(comment.uuid).desc);
    }

    @Test
    public void aNewCustomPlaceKeepsItsAddress() throws Exception {
        Location own = new Location();
        own.name = "老宅";
        own.city = "绍兴";
        own.address = "鲁迅中路 8 号";

        // No user is passed, so the custom place belongs to no account.
        CustomPoi poi = new CustomPoiService().createOrGet(own, null);

        assertEquals("鲁迅中路 8 号", new CustomPoiService().findUserAddByName((User) null, "老宅").address);
        assertEquals("鲁迅中路 8 号", lastLog(poi.uuid, ChangedType.CREATE).getString("address"));
    }

    @Test
    public void dbHelperMovesAColumnByAnAmountAndMatchesNull() {
        Plan plan = plan("厦门", 2);
        Location a = place(plan, "鼓浪屿", 1, 0);
        Location b = place(plan, "南普陀", 0, 0);
        DbHelper<Location> db = new DbHelper<>();

        // On a numeric column a value of "+2" adds 2 rather than being stored as text; the
        // trailing pairs form the where clause, so only the day-1 place moves, from 1 to 3, and
        // one changed row is returned.
        assertEquals(1, db.update(Location.class, "whichday", "+2", "plan_id", plan.id, "whichday", 1));
        assertEquals(3, db.query(Location.class, "uuid", a.uuid).whichday);
        assertEquals(0, db.query(Location.class, "uuid", b.uuid).whichday);
        // A null value in the where pairs matches rows whose column is NULL; neither place has an
        // alarm time, so both match.
        assertEquals(2, db.queryForAll(Location.class, "plan_id", plan.id, "alarm_time", null).size());
    }

    @Test
    public void dbHelperSetsATextColumnToASignedNumberAsItIs() {
        Plan plan = plan("青岛", 1);
        Location a = place(plan, "栈桥", 0, 0);
        DbHelper<Location> db = new DbHelper<>();

        // On a text column the same leading plus is not read as an increment: the string is stored
        // unchanged and one row is reported.
        assertEquals(1, db.update(Location.class, "tips", "+8613812345678", "uuid", a.uuid));
        assertEquals("+8613812345678", db.query(Location.class, "uuid", a.uuid).tips);
    }
}
