/*
 * A detail screen for a transport item of a travel plan. The item is taken from the launching
 * intent, or from saved state as a fallback. Its fields are shown, and a flight with intermediate
 * stop nodes is split into one list row per leg. The user can edit through
 * LocationTransportEditActivity, whose result replaces the entity while keeping its identity
 * fields. The user can also delete the item, or change the note and the reminder. On finish, a
 * changed reminder is scheduled or cancelled with AlarmScheduler. The transport is then saved with
 * LocationService, and the matching entry in the shared plan cache is updated in place.
 */
package com.jalrarex.chufaba.moudles.location;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.task.AlarmScheduler;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.enumType.TransportType;
import com.jalrarex.chufaba.model.impl.LocationTransport;
import com.jalrarex.chufaba.model.service.LocationService;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.location.adapter.LocationTransportAdapter;
import com.jalrarex.chufaba.moudles.location.view.LocationAlarmSettingView;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 交通地点详情
 */
public class LocationTransportDetailActivity extends BaseActivity {
    /**
     * String.valueOf on a Class yields "class " plus the full class name, so the key ends up like
     * "class com...LocationTransportDetailActivity_transport_entity". The same key is used for the
     * intent extra and for the saved-state lookup.
     */
    public static final String TRANSPORT_ENTITY_EXTRA = String.valueOf(LocationTransportDetailActivity.class) + "_transport_entity";

    private LinearLayout transportGroup;
    private ListView flightList;

    private TextView numberText;
    private TextView fromStopText;
    private TextView fromSubStopText;
    private TextView toStopText;
    private TextView toSubStopText;
    private TextView fromDateText;
    private TextView fromTimeText;
    private TextView toDateText;
    private TextView toTimeText;

    private ImageView remindButton;
    private TextView alarmText;

    private EditText noteEdit;

    private LocationTransport transport;
    private LocationAlarmSettingView alarmSettingView;

    /**
     * The legs built from a flight's stop nodes; each leg is a separate LocationTransport that is
     * shown but never saved.
     */
    private List<LocationTransport> segments = new ArrayList<LocationTransport>();

    /**
     * The clock button only opens or closes the reminder panel. The chosen time arrives through
     * alarmCallback.
     */
    private View.OnClickListener remindClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.transport_remind:
                alarmSettingView.toggleReminderPanel();
                break;
            default:
                break;
            }
        }
    };

    /**
     * alarmText mirrors the panel's current choice. finish() compares this text with the stored
     * alarmTime to decide whether to schedule or cancel.
     */
    private LocationAlarmSettingView.AlarmSettingCallback alarmCallback = new LocationAlarmSettingView.AlarmSettingCallback() {

        @Override
        public void delete() {
            alarmText.setText("");
        }

        @Override
        public void onAlarmSet(String time) {
            alarmText.setText(time);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent extra takes priority. The saved state is read only when the intent carries no
        // entity.
        transport = getIntent().getParcelableExtra(TRANSPORT_ENTITY_EXTRA);
        if (transport == null) {
            if (savedInstanceState != null) {
                if (savedInstanceState.containsKey(TRANSPORT_ENTITY_EXTRA)) {
                    transport = savedInstanceState.getParcelable(TRANSPORT_ENTITY_EXTRA);
                }
            }
        }
        // Views must be bound before refreshViews and buildFlightSegments, because both write to
        // the bound widgets. Both also return early when transport is null.
        setContentView(R.layout.location_transport_detail_activity);
        setTitle(R.string.common_transport);
        bindViews();
        refreshViews();
        buildFlightSegments();
    }

    /**
     * Applies only to flights. N stop nodes give N + 1 legs. For example, A to D via node0 = B and
     * node1 = C gives the legs A→B, then B→C (i = 0), then C→D (i = 1). Each leg starts at the
     * previous leg's end stop and takes its departure time from node i.
     */
    private void buildFlightSegments() {
        if (transport == null) {
            return;
        }

        if (transport.transportType != TransportType.FLIGHT) {
            return;
        }

        segments.clear();
        List<LocationTransport.StationNodes> nodes = transport.nodes;
        if (nodes != null && nodes.size() > 0) {
            transportGroup.setVisibility(View.GONE);
            flightList.setVisibility(View.VISIBLE);
            LocationTransport firstTransport = new LocationTransport();
            firstTransport.fromStop = transport.fromStop;
            firstTransport.fromSubStop = transport.fromSubStop;
            firstTransport.fromTime = transport.fromTime;
            firstTransport.toStop = nodes.get(0).city;
            firstTransport.toSubStop = nodes.get(0).station;
            firstTransport.toTime = nodes.get(0).arrival_time;
            // The first leg ends at node 0, so it carries node 0's arrival and departure as its
            // stopover.
            firstTransport.setStopTime(nodes.get(0).arrival_time, nodes.get(0).departure_time);
            segments.add(firstTransport);

            for (int i = 0; i < nodes.size(); i++) {
                LocationTransport t = new LocationTransport();
                t.fromStop = segments.get(i).toStop;
                t.fromSubStop = segments.get(i).toSubStop;
                t.fromTime = nodes.get(i).departure_time;

                // Intermediate legs end at the next node. The last leg ends at the overall
                // destination, with the overall arrival time.
                if (i + 1 < nodes.size()) {
                    t.toStop = nodes.get(i + 1).city;
                    t.toSubStop = nodes.get(i + 1).station;

                    t.toTime = nodes.get(i + 1).arrival_time;
                }
                else {
                    t.toStop = transport.toStop;
                    t.toSubStop = transport.toSubStop;
                    t.toTime = transport.toTime;
                }

                // Leg i ends at node i, so it gets node i's stopover. Node 0 is skipped because
                // the first leg already received it above.
                if (i != 0) {
                    segments.get(i).setStopTime(nodes.get(i).arrival_time, nodes.get(i).departure_time);
                }
                segments.add(t);
            }
            flightList.setAdapter(new LocationTransportAdapter(this, R.layout.adapter_location_detail, segments));
        }
        else {
            segments.add(transport);
            flightList.setVisibility(View.GONE);
            transportGroup.setVisibility(View.VISIBLE);
            refreshViews();
        }

    }

    private void bindViews() {
        transportGroup = (LinearLayout) findViewById(R.id.location_transport_group);
        flightList = (ListView) findViewById(R.id.location_flight);
        numberText = (TextView) findViewById(R.id.transport_number);
        fromStopText = (TextView) findViewById(R.id.transport_from_stop);
        fromSubStopText = (TextView) findViewById(R.id.transport_from_sub_stop);
        toStopText = (TextView) findViewById(R.id.transport_to_stop);
        toSubStopText = (TextView) findViewById(R.id.transport_to_sub_stop);
        fromDateText = (TextView) findViewById(R.id.transport_from_date);
        fromTimeText = (TextView) findViewById(R.id.transport_from_time);
        toDateText = (TextView) findViewById(R.id.transport_to_date);
        toTimeText = (TextView) findViewById(R.id.transport_to_time);

        alarmText = (TextView) findViewById(R.id.transport_alarm_text);
        remindButton = (ImageView) findViewById(R.id.transport_remind);
        remindButton.setOnClickListener(remindClickListener);

        noteEdit = (EditText) findViewById(R.id.transport_note);
        alarmSettingView = ((LocationAlarmSettingView) findViewById(R.id.location_alarm_setting_view));
        alarmSettingView.setAlarmSettingCallback(alarmCallback);
    }

    /**
     * Each text field is set in both branches. Blank values are cleared rather than left alone, so
     * text from a previous entity does not stay after an edit result calls this again. Sub-stop
     * lines are hidden when blank.
     */
    private void refreshViews() {
        if (transport == null) {
            return;
        }

        numberText.setText(transport.getTitle());

                if (!StringUtils2.isBlank(transport.fromStop)) {
                    fromStopText.setText(transport.fromStop);
                }
                else {
                    fromStopText.setText("");
                }

                if (!StringUtils2.isBlank(transport.fromSubStop)) {
                    fromSubStopText.setText(transport.fromSubStop);
                    fromSubStopText.setVisibility(View.VISIBLE);
                }
                else {
                    fromSubStopText.setVisibility(View.GONE);
                    fromSubStopText.setText("");
                }

                fromDateText.setText(transport.getFromDate());
                fromTimeText.setText(transport.getFromTime());

                if (!StringUtils2.isBlank(transport.toStop)) {
                    toStopText.setText(transport.toStop);
                }
                else {
                    toStopText.setText("");
                }

                if (!StringUtils2.isBlank(transport.toSubStop)) {
                    toSubStopText.setText(transport.toSubStop);
                    toSubStopText.setVisibility(View.VISIBLE);
                }
                else {
                    toSubStopText.setVisibility(View.GONE);
                    toSubStopText.setText("");
                }

                toDateText.setText(transport.getToDate());
                toTimeText.setText(transport.getToTime());

                // A stored alarm makes the clock icon active and shows the time. Without one, the
                // plain icon is used and the text is emptied.
                if (!StringUtils2.isBlank(transport.alarmTime)) {
                    alarmText.setVisibility(View.VISIBLE);
                    alarmText.setText(transport.alarmTime);
                    remindButton.setImageResource(R.drawable.transport_clock_detail_active);
                }
                else {
                    alarmText.setText("");
                    remindButton.setImageResource(R.drawable.transport_clock_detail);
                }
                alarmSettingView.setAlarmtime(transport.alarmTime);

                if (!StringUtils2.isBlank(transport.note)) {
                    noteEdit.setText(transport.note);
                }
                else {
                    noteEdit.setText("");
                }

                // Read-only entries lock the note field and the reminder button.
                // onCreateOptionsMenu also leaves out the edit/delete menu for them.
                if (transport.isReadOnly()) {
                    noteEdit.setClickable(false);
                    noteEdit.setEnabled(false);
                    remindButton.setClickable(false);
                }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (transport != null) {
            if (!transport.isReadOnly()) {
                getMenuInflater().inflate(R.menu.more_menu, menu);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.more_menu:
            showMoreMenu();
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    /**
     * Index 0 opens the edit screen with request code 105, which onActivityResult matches. Index 1
     * deletes the item, reloads the cached location map and returns the plan id. Delete calls
     * super.finish() directly, so the override's alarm handling and save are skipped for the
     * deleted record.
     */
    private void showMoreMenu() {
        List<String> list = new ArrayList<String>(2);
        String edit = getString(R.string.common_edit);
        list.add(edit);
        String delete = getString(R.string.common_delete);
        list.add(delete);
        com.jalrarex.chufaba.common.dialog.SlideUpListDialog.showItemsDialog(this, list, null, new com.jalrarex.chufaba.common.dialog.SlideUpListDialog.OnItemClickListener() {
            @Override
            public void onClick(int index) {
                switch (index) {
                case 0: {
                    Intent intent = new Intent(LocationTransportDetailActivity.this, LocationTransportEditActivity.class);
                    intent.putExtra(LocationTransportEditActivity.EXTRA_TRANSPORT_ENTITY, transport);
                    startActivityForResult(intent, 105);
                    break;
                }
                case 1:{
                    new LocationService().delete(transport);
                    ChufabaApplication.mPlanCache.refreshLocationMap();
                    Intent intent = new Intent();
                    intent.putExtra("plan_id", mPlanID);
                    setResult(RESULT_OK, intent);
                    LocationTransportDetailActivity.super.finish();
                    break;
                }
                default:{
                    break;
                }
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the edit request (105) that carries an entity is applied.
        if (resultCode == RESULT_OK && requestCode == 105) {
            if (data.hasExtra(LocationTransportEditActivity.EXTRA_TRANSPORT_ENTITY)) {
                LocationTransport t = data.getParcelableExtra(LocationTransportEditActivity.EXTRA_TRANSPORT_ENTITY);
                // The edit screen's result supplies the transport fields only. Identity, revision,
                // day position and alarm are copied from the current entity, and the note from the
                // text field, so the replacement still points at the same stored record.
                if (t != null) {
                    t.note = noteEdit.getText().toString();
                    t.alarmTime = transport.alarmTime;
                    t.planId = transport.planId;
                    t.uuid = transport.uuid;
                    t.id = transport.id;
                    t.revision = transport.revision;
                    t.setWhichDay(transport.getWhichDay());
                    t.setSeqOfDay(transport.getSeqofDay());
                    this.transport = t;

                    // A flight rebuilds its legs. Other types must switch the visibility back by
                    // hand, because buildFlightSegments returns early for them and would leave the
                    // leg list showing.
                    if (t.transportType == TransportType.FLIGHT) {
                        refreshViews();
                        buildFlightSegments();
                    }
                    else {
                        flightList.setVisibility(View.GONE);
                        transportGroup.setVisibility(View.VISIBLE);
                        refreshViews();
                    }
                }
            }
        }
    }

    /**
     * If the reminder text differs from the stored time, a non-blank text is scheduled. When
     * scheduling fails, a message is shown and the screen stays open without saving. A blank text
     * cancels the alarm and clears alarmTime. RESULT_OK is set only when the cached copy was found
     * and updated.
     */
    @Override
    public void finish() {
        if (transport == null) {
            super.finish();
            return;
        }
        boolean changed = isAlarmChanged();
        if (changed) {
            String time = alarmText.getText().toString();
            if (!StringUtils2.isBlank(time)) {
                boolean success = AlarmScheduler.scheduleAlarm(this, transport, time);
                if (!success) {
                    ToastUtils.showMessage("\u63d0\u9192\u4e0d\u80fd\u8bbe\u7f6e\u4e3a\u8fc7\u53bb\u65f6\u95f4\u54e6");
                    return;
                }
                else {
                    transport.alarmTime = time;
                }
            }
            else {
                AlarmScheduler.cancelItemAlarm(this, transport);
                transport.alarmTime = null;
            }
        }
        if (updateCachedTransport()) {
            setResult(RESULT_OK);
        }
        super.finish();
    }

    private boolean isAlarmChanged() {
        // Compares the text with the stored value as strings. An empty text with a null stored
        // time counts as changed, which leads finish() to the cancel branch.
        return alarmText != null && alarmText.getText() != null && !alarmText.getText().toString().equals(transport.alarmTime);
    }

    /**
     * Writes the note and saves the entity through LocationService before checking the cache, so
     * the save happens even when there is no cached map. The first cached entry that contains the
     * transport (by equals) gets the fields copied into it instead of being replaced. The method
     * returns true only for such a LocationTransport.
     */
    private boolean updateCachedTransport() {
        transport.note = noteEdit.getText().toString();
        LocationService service = new LocationService();
        service.update(transport);
        if (ChufabaApplication.mPlanCache.getLocationMap() == null) {
            return false;
        }
        for (int day : ChufabaApplication.mPlanCache.getLocationMap().keySet()) {
            if (!ChufabaApplication.mPlanCache.getLocationMap().get(day).contains(transport)) {
                continue;
            }
            int index = ChufabaApplication.mPlanCache.getLocationMap().get(day).indexOf(transport);
            IPlanDetailItem item = ChufabaApplication.mPlanCache.getLocationMap().get(day).get(index);
            if (item instanceof LocationTransport) {
                LocationTransport t = (LocationTransport) item;
                t.transportNumber = transport.transportNumber;
                t.note = transport.note;
                t.nodes = transport.nodes;
                t.transportType = transport.transportType;
                t.planId = transport.planId;
                t.whichday = transport.whichday;
                t.seqofday = transport.seqofday;
                t.uuid = transport.uuid;
                t.company = transport.company;

                t.fromStop = transport.fromStop;
                t.toStop = transport.toStop;
                t.fromSubStop = transport.fromSubStop;
                t.toSubStop = transport.toSubStop;
                t.fromTime = transport.fromTime;
                t.toTime = transport.toTime;

                t.alarmTime = transport.alarmTime;
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
