/*
 * Lets the user reorder and prune the stops of one plan, working directly on the day-to-items map
 * held in the application-wide plan cache. Tapping a day sets selectedDay. Every edit (remove,
 * drop on a day, drop on a row) changes the cached map first; then persist() writes it to the
 * database and refresh() copies the cache back into the adapters' lists. The item adapter records
 * the dragged row in public fields here; the two drag listeners read it at drop time and endDrag()
 * clears it. Results from the detail and add screens reload the whole cache, and finish() reports
 * RESULT_OK with the plan id only if something changed.
 */
package com.jalrarex.chufaba.moudles.location;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.VO.DayVO;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.impl.LocationMemo;
import com.jalrarex.chufaba.model.impl.LocationTransport;
import com.jalrarex.chufaba.model.service.LocationService;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.location.adapter.DayAdapter;
import com.jalrarex.chufaba.moudles.location.adapter.PlanDetailAdapter2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 编辑行程中的地点
 * Days on the left, the items of the selected day on the right. An item can be removed, dragged
 * onto another day (it goes to the end of that day) or onto another item of the same day (it takes
 * that place). "add_location_to_day" selects the day shown first. Any change returns RESULT_OK,
 * the plan cache holding the new order.
 */
public class LocationListEditActivity extends LocationListBaseActivity {

    /**
     * Set by PlanDetailAdapter2 when a drag starts: the dragged row, its shadow and the last touch x.
     */
    public int draggedPosition = -1;
    /**
     * Cleared to null by endDrag() at the end of every drag.
     */
    public Drawable dragShadowDrawable;
    /**
     * Updated from every touch in dispatchTouchEvent before the touch reaches any child view.
     */
    public float touchPointX;

    private ListView dayListView;
    private ListView itemListView;
    private TextView emptyTip;
    private DayAdapter dayAdapter;
    private PlanDetailAdapter2 itemAdapter;

    /**
     * Both lists are handed to the adapters once; refresh() clears and refills them in place and
     * never replaces them, so the adapters keep the same instances.
     */
    private List<DayVO> days = new ArrayList<DayVO>();
    private List<IPlanDetailItem> dayItems = new ArrayList<IPlanDetailItem>();
    /**
     * Index of the day shown on the right. It doubles as the key into the cached location map and
     * as the day adapter's selected position, so day rows and map keys must line up.
     */
    private int selectedDay = 0;
    /**
     * Day row highlighted during a drag, or -1 when none is.
     */
    private int highlightedDay = -1;
    /**
     * Set by any edit or any OK result; finish() sets a result only when this is true.
     */
    private boolean changed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_list_edit_activity);
        setTitle("编辑地点");

        // The intent extra picks the first day shown; after recreation the saved value overrides
        // it, falling back to the intent value when absent.
        selectedDay = getIntent().getIntExtra(ADD_LOCATION_TO_DAY, 0);
        if (savedInstanceState != null) {
            selectedDay = savedInstanceState.getInt(ADD_LOCATION_TO_DAY, selectedDay);
        }

        dayListView = (ListView) findViewById(R.id.location_list_edit_day_list);
        itemListView = (ListView) findViewById(R.id.location_list_edit_item_list);
        emptyTip = (TextView) findViewById(R.id.location_list_edit_empty_tip);
        findViewById(R.id.location_list_edit_add).setOnClickListener(addClickListener);

        dayAdapter = new DayAdapter(this, days);
        dayListView.setAdapter(dayAdapter);
        dayListView.setOnItemClickListener(dayClickListener);
        dayListView.setOnDragListener(dayDragListener);

        itemAdapter = new PlanDetailAdapter2(this, dayItems);
        itemAdapter.setOnRemoveListener(removeListener);
        itemAdapter.setOnItemClickListener(itemClickListener);
        itemListView.setAdapter(itemAdapter);
        itemListView.setOnDragListener(itemDragListener);

        // The cached plan is reused only when it already holds this plan id; otherwise it is
        // loaded so refresh() has a map to read.
        if (ChufabaApplication.mPlanCache.getPlan() == null || ChufabaApplication.mPlanCache.getPlanId() != mPlanID) {
            ChufabaApplication.mPlanCache.init(mPlanID);
        }
        refresh();
    }

    private LinkedHashMap<Integer, List<IPlanDetailItem>> getLocationMap() {
        return ChufabaApplication.mPlanCache.getLocationMap();
    }

    /**
     * Rebuilds both lists from the plan cache.
     */
    private void refresh() {
        days.clear();
        dayItems.clear();
        LinkedHashMap<Integer, List<IPlanDetailItem>> map = getLocationMap();
        if (map != null) {
            // The day rows come from getDayList(true), but selectedDay is bounded by the map size.
            days.addAll(ChufabaApplication.mPlanCache.getDayList(true));
            // An out-of-range day falls back to 0, e.g. selectedDay 5 with a three-day map becomes
            // 0.
            if (selectedDay < 0 || selectedDay >= map.size()) {
                selectedDay = 0;
            }
            // A day key missing from the map leaves the right-hand list empty, which shows the
            // empty tip.
            if (map.get(selectedDay) != null) {
                dayItems.addAll(map.get(selectedDay));
            }
        }
        dayAdapter.selectedPosition = selectedDay;
        dayAdapter.notifyDataSetChanged();
        // The adapter's per-row caches are reset so they are rebuilt for the new list, and no row
        // stays hidden after a drag.
        itemAdapter.positionMap.clear();
        itemAdapter.locationOrdinals.clear();
        itemAdapter.hiddenPosition = -1;
        itemAdapter.notifyDataSetChanged();
        emptyTip.setVisibility(dayItems.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Writes the new days and order of the cached map to the database, as the plan screen does.
     */
    private void persist() {
        // Nothing is written when no plan or map is cached, yet the screen is still marked
        // changed.
        Plan plan = ChufabaApplication.mPlanCache.getPlan();
        if (plan != null && getLocationMap() != null) {
            PlanService planService = new PlanService();
            planService.persitLocalSequenceData(getLocationMap());
            planService.updateLocationSequence(plan.id, getLocationMap(), true);
        }
        changed = true;
        ChufabaApplication.mPlanCache.dayChanged = true;
    }

    /**
     * Moves one item out of the selected day into toDay. Positions index the cached lists, which
     * match dayItems because refresh() copies them in order. A toPosition outside 0..size, such as
     * -1 from a day drop, appends; otherwise the item is inserted there. Example: in [A,B,C,D],
     * dropping row 0 on row 2 removes A first, giving [B,C,D], then inserts at 2, giving
     * [B,C,A,D]. A missing list or a bad fromPosition returns without writing anything.
     */
    private void moveItem(int fromPosition, int toDay, int toPosition) {
        LinkedHashMap<Integer, List<IPlanDetailItem>> map = getLocationMap();
        if (map == null || map.get(selectedDay) == null || map.get(toDay) == null) {
            return;
        }
        List<IPlanDetailItem> from = map.get(selectedDay);
        if (fromPosition < 0 || fromPosition >= from.size()) {
            return;
        }
        IPlanDetailItem item = from.remove(fromPosition);
        List<IPlanDetailItem> to = map.get(toDay);
        if (toPosition < 0 || toPosition > to.size()) {
            to.add(item);
        } else {
            to.add(toPosition, item);
        }
        persist();
        refresh();
    }

    private AdapterView.OnItemClickListener dayClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Switching day only rebuilds the lists; nothing is written.
            selectedDay = position;
            refresh();
        }
    };

    private PlanDetailAdapter2.OnRemoveListener removeListener = new PlanDetailAdapter2.OnRemoveListener() {
        @Override
        public void onRemove(int position) {
            // Removes from the cached list, not from dayItems, then deletes the item through
            // LocationService before the new order is saved.
            LinkedHashMap<Integer, List<IPlanDetailItem>> map = getLocationMap();
            if (map == null || map.get(selectedDay) == null || position < 0 || position >= map.get(selectedDay).size()) {
                return;
            }
            IPlanDetailItem item = map.get(selectedDay).remove(position);
            new LocationService().delete(item);
            persist();
            refresh();
        }
    };

    private PlanDetailAdapter2.OnItemClickListener itemClickListener = new PlanDetailAdapter2.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            // The position comes from the adapter, so it is checked against the current day's list
            // first.
            if (position < 0 || position >= dayItems.size()) {
                return;
            }
            IPlanDetailItem item = dayItems.get(position);
            Intent intent;
            // The first matching type picks the screen; an item of none of the three types opens
            // nothing.
            if (item instanceof LocationMemo) {
                intent = new Intent(LocationListEditActivity.this, LocationDetailMemoActivity.class);
                intent.putExtra(LocationDetailMemoActivity.EXTRA_LOCATION_MEMO, item);
            } else if (item instanceof LocationTransport) {
                intent = new Intent(LocationListEditActivity.this, LocationTransportDetailActivity.class);
                intent.putExtra(LocationTransportDetailActivity.TRANSPORT_ENTITY_EXTRA, item);
            } else if (item instanceof Location) {
                intent = new Intent(LocationListEditActivity.this, LocationDetailActivity.class);
                intent.putExtra("location_entity", (Location) item);
                intent.putExtra("location_mode_type", LocationDetailActivity.MODE_PLAN);
            } else {
                return;
            }
            // On RESULT_OK, onActivityResult reloads the plan from the database.
            startActivityForResult(intent, LOCATION_EDIT);
        }
    };

    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(LocationListEditActivity.this, LocationListAddActivity.class);
            intent.putExtra("plan_id", mPlanID);
            // On RESULT_OK the add screen may name the day to show through ADD_LOCATION_TO_DAY,
            // which onActivityResult applies.
            startActivityForResult(intent, ADD_POI_RESULT);
        }
    };

    /**
     * Maps the drop point to a day row; pointToPosition gives AdapterView.INVALID_POSITION when
     * the point is outside every row.
     */
    private int dayAt(DragEvent event) {
        return dayListView.pointToPosition((int) event.getX(), (int) event.getY());
    }

    /**
     * Returning true for ACTION_DRAG_STARTED keeps the day list receiving the rest of the drag's
     * events.
     */
    private View.OnDragListener dayDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    return true;
                case DragEvent.ACTION_DRAG_LOCATION: {
                    int day = dayAt(event);
                    // The highlight moves only when the row under the pointer changes, so moving
                    // within one row does nothing.
                    if (day != highlightedDay) {
                        dayAdapter.unhighlightItem(highlightedDay);
                        dayAdapter.highlightItem(day);
                        highlightedDay = day;
                    }
                    return true;
                }
                case DragEvent.ACTION_DRAG_EXITED:
                    dayAdapter.unhighlightItem(highlightedDay);
                    highlightedDay = -1;
                    return true;
                case DragEvent.ACTION_DROP: {
                    int day = dayAt(event);
                    dayAdapter.unhighlightItem(highlightedDay);
                    highlightedDay = -1;
                    // A drop between rows, or on the day already shown, moves nothing; otherwise
                    // the item is appended to that day (toPosition -1).
                    if (day != AdapterView.INVALID_POSITION && day != selectedDay) {
                        moveItem(draggedPosition(event), day, -1);
                    }
                    return true;
                }
                // Both drag listeners get this event and call endDrag(), which only resets fields
                // and views, so running it twice has the same result.
                case DragEvent.ACTION_DRAG_ENDED:
                    dayAdapter.unhighlightItem(highlightedDay);
                    highlightedDay = -1;
                    endDrag();
                    return true;
            }
            return true;
        }
    };

    /**
     * Every unhandled action, STARTED included, falls through to return true, which keeps this
     * list receiving the drag.
     */
    private View.OnDragListener itemDragListener = new View.OnDragListener() {
        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DROP: {
                    int target = itemListView.pointToPosition((int) event.getX(), (int) event.getY());
                    int from = draggedPosition(event);
                    // A drop outside every row, or on the dragged row itself, moves nothing;
                    // otherwise the item moves within the selected day to the target index.
                    if (target != AdapterView.INVALID_POSITION && target != from) {
                        moveItem(from, selectedDay, target);
                    }
                    return true;
                }
                case DragEvent.ACTION_DRAG_ENDED:
                    endDrag();
                    return true;
            }
            return true;
        }
    };

    /**
     * The drag data carries the row position as a string; draggedPosition is the fallback.
     */
    private int draggedPosition(DragEvent event) {
        ClipData data = event.getClipData();
        if (data != null && data.getItemCount() > 0 && data.getItemAt(0).getIntent() != null) {
            String position = data.getItemAt(0).getIntent().getStringExtra("position");
            if (position != null) {
                return Integer.valueOf(position);
            }
        }
        return draggedPosition;
    }

    /**
     * Runs after every drag, whether or not it ended in a move.
     */
    private void endDrag() {
        draggedPosition = -1;
        dragShadowDrawable = null;
        // The dragged row was made invisible when the drag started.
        for (int i = 0; i < itemListView.getChildCount(); i++) {
            itemListView.getChildAt(i).setVisibility(View.VISIBLE);
        }
        itemAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Recorded before dispatch, so the value is current while child views handle the same
        // event.
        touchPointX = ev.getX();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Only the add screen may switch the day shown; other results keep the current one.
            if (requestCode == ADD_POI_RESULT && data != null && data.hasExtra(ADD_LOCATION_TO_DAY)) {
                selectedDay = data.getIntExtra(ADD_LOCATION_TO_DAY, selectedDay);
            }
            // A detail screen may have changed an item: reload the plan from the database.
            ChufabaApplication.mPlanCache.init(mPlanID);
            // Any OK result counts as a change, whether or not the plan actually differs.
            changed = true;
            refresh();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so that onCreate reopens the same day after recreation.
        outState.putInt(ADD_LOCATION_TO_DAY, selectedDay);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void finish() {
        // Without a change no result is set, so the caller gets the default RESULT_CANCELED.
        if (changed) {
            Intent data = new Intent();
            data.putExtra("plan_id", mPlanID);
            setResult(RESULT_OK, data);
        }
        super.finish();
    }
}
