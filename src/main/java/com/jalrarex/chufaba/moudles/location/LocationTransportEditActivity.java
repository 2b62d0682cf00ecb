/*
 * Lets the user enter a flight, train or other ride for a plan, either as a new entry or as an
 * edit of one passed in the intent. Three draft LocationTransport objects, one per mode, hold the
 * values. refreshForm shows and fills the rows for the mode in transportType, and the mode buttons
 * and the manual-add dialog switch that mode. In train mode the train number is looked up through
 * TransportConnection, the route's first and last stops fill the two station fields, and each
 * station picker offers only the stops on the far side of the other field's stop. Submitting
 * checks the visible fields: flight mode then queries the flight, the other modes copy the fields
 * into their draft, and finishWithTransport either hands the draft to LocationAddManager or
 * returns it as the activity result.
 */
package com.jalrarex.chufaba.moudles.location;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.LocationAddManager;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.view.util.DatePicker;
import com.jalrarex.chufaba.common.view.util.TimePickerDialog;
import com.jalrarex.chufaba.common.view.util.TrainStationPickerDialog;
import com.jalrarex.chufaba.connection.TransportConnection;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.VO.location.TrainRouteVO;
import com.jalrarex.chufaba.model.VO.location.TrainStationVO;
import com.jalrarex.chufaba.model.enumType.TransportType;
import com.jalrarex.chufaba.model.impl.FlightBean;
import com.jalrarex.chufaba.model.impl.LocationTransport;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.base.CollectBaseActivity;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.List;

/**
 * Extends CollectBaseActivity, which supplies the showLoadingBar, hideLoadingBar and
 * openAddLocationDialog calls used below.
 */
public class LocationTransportEditActivity extends CollectBaseActivity {


    private TextView arrivalStationLabel; // 到达地、到达站

    /**
     * In train mode refreshForm removes this field's key listener, so it changes only through the
     * station picker or the route lookup; other mode borrows the departure field's key listener so
     * it can be typed into again.
     */
    private EditText arrivalStationText; // 到达地、到达站

    private RelativeLayout arrivalStationLayout;

    /**
     * Visible only in other mode; flight and train mode hide it.
     */
    private View arrivalDateLayout;  // 到达day、到达time

    private TextView arrivalDateText; // 时间

    private TextView arrivalTimeText; // 时间

    private TextView submitButton; // 添加、保存

    private RelativeLayout viaStationLayout;

    /**
     * In train mode this holds the boarding stop: submit writes it to fromStop, and its picker
     * sets departureStation. Its key listener is removed in refreshBottomBarText, so it can only
     * be filled by the picker, the route lookup or refreshForm.
     */
    private EditText viaStationText;

    private View flightButton; // 飞机按钮

    private View trainButton; // 火车按钮

    private View otherButton; // 其他按钮

    private View wayLayout; // 航班号或车次输入框

    private TextView transportNumberLabel; // 航班号或车次Label

    private EditText transportNumberText; // 航班号或车次

    private RelativeLayout departureStationLayout;

    private EditText departureStationText; // 出发地、出发站

    private TextView departureDateText; // 时间

    private TextView departureTimeText; // 时间

    private View flightActiveIndicator;

    private View trainActiveIndicator;

    private View moreActiveIndicator;

    /**
     * A new instance is built on every station-field click with a different stop list; both picked
     * listeners read getSelectedName from whichever instance is current.
     */
    private TrainStationPickerDialog stationPickerDialog;

    /**
     * Created lazily and shared by the departure and arrival time fields; each click swaps in that
     * field's confirm listener.
     */
    private TimePickerDialog timePickerDialog;

    /**
     * Created lazily and shared by the departure and arrival date fields; each click swaps in that
     * field's confirm listener.
     */
    private DatePicker datePickerDialog;

    private View departureStationView;

    private View arrivalStationView;

    private View departureDateView;

    private View arrivalStationDivider; // 分割线

    private View departureDateDivider; // 分割线

    /**
     * Current mode. It selects what refreshForm shows, which branch submit runs and which draft
     * buildResultTransport returns. It starts as FLIGHT unless initTransports copies the edited
     * entity's type.
     */
    private TransportType transportType = TransportType.FLIGHT;

    /**
     * Set while a train lookup is pending, so a second queryTrain call returns at once; both
     * callbacks clear it.
     */
    private boolean trainQueryInProgress = false;

    /**
     * Set while a flight lookup is pending, so repeated submit taps start only one request; both
     * callbacks clear it.
     */
    private boolean flightQueryInProgress = false;

    /**
     * Route from the last successful train lookup; null until one returns, and nothing here sets
     * it back to null. The station pickers open only when it is set.
     */
    private TrainRouteVO trainRoute;

    /**
     * Stops from trainRoute that match the boarding and arrival fields. Their departure and
     * arrival times and day numbers are read on submit.
     */
    private TrainStationVO departureStation;
    private TrainStationVO arrivalStation;

    /**
     * Built on first use and reused for every lookup-failure message.
     */
    private CommonDialog2 messageDialog;

    private RelativeLayout departureTimeLayout;
    private RelativeLayout departureDateLayout;

    /**
     * Per-mode drafts. They are filled from the edited entity at start and written only on submit
     * or after a flight lookup, so switching modes reloads the fields from these drafts and drops
     * anything typed but not submitted.
     */
    private LocationTransport flightTransport;

    private LocationTransport trainTransport;

    private LocationTransport busTransport;

    /**
     * Non-null means edit mode: the button reads save, and finishWithTransport returns a result
     * instead of adding to LocationAddManager.
     */
    private LocationTransport editTransport;

    /**
     * Used only to preset the date picker with the plan's departure date.
     */
    private Plan plan;
    private int planId;

    public static final String EXTRA_EDIT_MODE = LocationTransportEditActivity.class + "_edit_mode";
    /**
     * Built from Class.toString() plus a suffix. It serves as the incoming intent extra, the
     * result extra and the saved-state key for the edited entity.
     */
    public static final String EXTRA_TRANSPORT_ENTITY = LocationTransportEditActivity.class + "_transport_entity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent extra wins; saved state is read only when the intent carries no entity.
        editTransport = (LocationTransport) getIntent().getParcelableExtra(EXTRA_TRANSPORT_ENTITY);
        planId = getIntent().getExtras().getInt("plan_id");
        plan = new PlanService().getPlan(mPlanID);
        if (editTransport == null && savedInstanceState != null && savedInstanceState.containsKey(EXTRA_TRANSPORT_ENTITY)) {
            editTransport = savedInstanceState.getParcelable(EXTRA_TRANSPORT_ENTITY);
        }
        setContentView(R.layout.location_transport_add_activity);
        // Must follow setContentView, since the findViewById calls inside would otherwise return
        // null and the listener setup would fail.
        refreshBottomBarText();
        initView();
    }

    /**
     * Binds every form view once and attaches the listeners; it sets no text, so initView must run
     * afterwards to fill the form.
     */
    private void refreshBottomBarText() {
        flightButton = findViewById(R.id.transport_add_flight);
        trainButton = findViewById(R.id.transport_add_train);
        otherButton = findViewById(R.id.transport_add_other);
        flightActiveIndicator = findViewById(R.id.transport_flight_active);
        trainActiveIndicator = findViewById(R.id.transport_train_active);
        moreActiveIndicator = findViewById(R.id.transport_more_active);
        flightButton.setOnClickListener(typeClickListener);
        trainButton.setOnClickListener(typeClickListener);
        otherButton.setOnClickListener(typeClickListener);
        wayLayout = findViewById(R.id.transport_way_layout);
        transportNumberLabel = (TextView) findViewById(R.id.transport_way_lable);
        transportNumberText = (EditText) findViewById(R.id.transport_way_text);
        transportNumberText.setOnFocusChangeListener(focusChangeListener);
        transportNumberText.addTextChangedListener(transportNumberWatcher);
        submitButton = (TextView) findViewById(R.id.transport_add_layout); // 添加、保存
        submitButton.setOnClickListener(submitClickListener);
        departureStationView = findViewById(R.id.transport_departure_station_view);
        departureStationLayout = (RelativeLayout) findViewById(R.id.transport_departure_station_layout);
        departureStationText = (EditText) findViewById(R.id.transport_departure_station_text);
        // typeClickListener's switch has no case for this field's id, so a click here does nothing
        // and the field stays free text.
        departureStationText.setOnClickListener(typeClickListener);
        arrivalStationLabel = (TextView) findViewById(R.id.transport_arrival_station_lable);
        arrivalStationDivider = findViewById(R.id.transport_arrival_station_divider);
        viaStationLayout = (RelativeLayout) findViewById(R.id.transport_arrival_station0_layout);
        viaStationText = (EditText) findViewById(R.id.transport_arrival_station0_text);
        viaStationText.setOnClickListener(viaStationClickListener);
        viaStationText.setKeyListener(null);
        departureDateView = findViewById(R.id.transport_departure_date_view);
        departureDateLayout = (RelativeLayout) findViewById(R.id.transport_departure_date_layout);
        departureDateText = (TextView) findViewById(R.id.transport_depature_date_text);
        departureDateText.setOnClickListener(typeClickListener);
        departureTimeLayout = (RelativeLayout) findViewById(R.id.transport_departure_time_layout);
        departureTimeText = (TextView) findViewById(R.id.transport_depature_time_text);
        departureTimeText.setOnClickListener(typeClickListener);
        departureDateDivider = findViewById(R.id.transport_departure_date_divider);
        arrivalStationView = findViewById(R.id.transport_arrival_station_view);
        arrivalStationLayout = (RelativeLayout) findViewById(R.id.transport_arrival_station_layout);
        arrivalStationText = (EditText) findViewById(R.id.transport_arrival_station_text);
        arrivalStationText.setOnClickListener(arrivalStationClickListener);
        arrivalDateLayout = findViewById(R.id.transport_arrival_date_layout);
        arrivalDateText = (TextView) findViewById(R.id.transport_arrival_date_text);
        arrivalDateText.setOnClickListener(typeClickListener);
        arrivalTimeText = (TextView) findViewById(R.id.transport_arrival_time_text);
        arrivalTimeText.setOnClickListener(typeClickListener);
    }

    /**
     * Order matters: refreshForm reads the drafts that initTransports creates, and the button
     * label depends on editTransport.
     */
    private void initView() {
        initTransports();
        refreshForm();
        updateSubmitButton();
    }

    /**
     * Creates one empty draft per mode with its type preset. When editing, it copies the entity
     * field by field into the draft of the entity's own mode only.
     */
    private void initTransports() {
        flightTransport = new LocationTransport();
        flightTransport.transportType = TransportType.FLIGHT;
        trainTransport = new LocationTransport();
        trainTransport.transportType = TransportType.TRAIN;
        busTransport = new LocationTransport();
        busTransport.transportType = TransportType.BUS;
        // Only the matching draft is filled, so switching to another mode while editing shows that
        // mode's empty draft.
        if(editTransport != null) {
            transportType = editTransport.transportType;
            if (transportType == TransportType.FLIGHT){
                // company is copied only for flights; the train and bus drafts leave it unset.
                flightTransport.company  = editTransport.company;
                flightTransport.transportNumber = editTransport.transportNumber;
                flightTransport.fromTime       = editTransport.fromTime;
                flightTransport.toTime         = editTransport.toTime;

                flightTransport.whichday         = editTransport.whichday;
                flightTransport.uuid         = editTransport.uuid;
                flightTransport.seqofday         = editTransport.seqofday;
                flightTransport.id            = editTransport.id;
                flightTransport.alarmTime    = editTransport.alarmTime;

                flightTransport.fromStop         = editTransport.fromStop;
                flightTransport.fromSubStop      = editTransport.fromSubStop;
                flightTransport.toStop           = editTransport.toStop;
                flightTransport.toSubStop        = editTransport.toSubStop;
                flightTransport.planId         = editTransport.planId;
                flightTransport.note             = editTransport.note;
            } else if (transportType == TransportType.TRAIN){
                trainTransport.transportNumber = editTransport.transportNumber;
                trainTransport.fromTime       = editTransport.fromTime;
                trainTransport.toTime         = editTransport.toTime;

                trainTransport.whichday         = editTransport.whichday;
                trainTransport.uuid         = editTransport.uuid;
                trainTransport.seqofday         = editTransport.seqofday;
                trainTransport.id            = editTransport.id;
                trainTransport.alarmTime    = editTransport.alarmTime;

                trainTransport.fromStop         = editTransport.fromStop;
                trainTransport.fromSubStop      = editTransport.fromSubStop;
                trainTransport.toStop           = editTransport.toStop;
                trainTransport.toSubStop        = editTransport.toSubStop;
                trainTransport.planId         = editTransport.planId;
                trainTransport.note             = editTransport.note;
            } else if (transportType == TransportType.BUS){
                busTransport.transportNumber = editTransport.transportNumber;
                busTransport.fromTime       = editTransport.fromTime;
                busTransport.toTime         = editTransport.toTime;

                busTransport.whichday         = editTransport.whichday;
                busTransport.uuid         = editTransport.uuid;
                busTransport.seqofday         = editTransport.seqofday;
                busTransport.id            = editTransport.id;
                busTransport.alarmTime    = editTransport.alarmTime;

                busTransport.fromStop         = editTransport.fromStop;
                busTransport.fromSubStop      = editTransport.fromSubStop;
                busTransport.toStop           = editTransport.toStop;
                busTransport.toSubStop        = editTransport.toSubStop;
                busTransport.planId         = editTransport.planId;
                busTransport.note             = editTransport.note;
            }
        }
    }

    /**
     * Shows exactly one of the three tab indicators; the final branch covers BUS and any other
     * type.
     */
    private void updateActiveIndicator() {
        if (transportType == TransportType.FLIGHT) {
            flightActiveIndicator.setVisibility(View.VISIBLE);
            moreActiveIndicator.setVisibility(View.GONE);
            trainActiveIndicator.setVisibility(View.GONE);
        } else if (transportType == TransportType.TRAIN) {
            flightActiveIndicator.setVisibility(View.GONE);
            moreActiveIndicator.setVisibility(View.GONE);
            trainActiveIndicator.setVisibility(View.VISIBLE);
        } else {
            flightActiveIndicator.setVisibility(View.GONE);
            moreActiveIndicator.setVisibility(View.VISIBLE);
            trainActiveIndicator.setVisibility(View.GONE);
        }
    }

    private void updateSubmitButton() {
        if(editTransport != null) {
            submitButton.setText(R.string.common_save);
        }else {
            submitButton.setText(R.string.common_add);
        }
    }

    /**
     * Rebuilds the form for transportType: it sets the number label, fills fields from that mode's
     * draft and toggles row visibility. It then resets the indicators and the date and time
     * colours. Called at start, on every real mode change and from the manual-add dialog.
     */
    private void refreshForm() {
        if (transportType == TransportType.FLIGHT) {
            wayLayout.setVisibility(View.VISIBLE);
            transportNumberLabel.setText("航班号");
            transportNumberText.setHint("");
            // A blank number clears the field instead of leaving text from the previous mode.
            if (!StringUtils2.isBlank(flightTransport.transportNumber)) {
                transportNumberText.setText(flightTransport.transportNumber);
            } else {
                transportNumberText.setText("");
            }
            departureDateText.setText(flightTransport.getFromDate());
            departureDateView.setVisibility(View.VISIBLE);
            departureStationView.setVisibility(View.GONE);
            arrivalStationView.setVisibility(View.GONE);
            departureTimeLayout.setVisibility(View.GONE);
            arrivalDateLayout.setVisibility(View.GONE);
        } else if (transportType == TransportType.TRAIN) {
            // Train stations must come from the route, so typing into the arrival field is
            // switched off here.
            arrivalStationText.setKeyListener(null);
            wayLayout.setVisibility(View.VISIBLE);
            transportNumberLabel.setText("车次");
            transportNumberText.setHint("");
            if (!StringUtils2.isBlank(trainTransport.transportNumber)) {
                transportNumberText.setText(trainTransport.transportNumber);
                // When the draft already has a number, as in edit mode, this starts the route
                // lookup. On success, fillStationsFromRoute overwrites both station fields with
                // the route's first and last stops.
                queryTrain(trainTransport.transportNumber);
            } else {
                transportNumberText.setText("");
            }
            departureDateText.setText(trainTransport.getFromDate());
            if (!StringUtils2.isBlank(trainTransport.fromStop)) {
                departureStationText.setText(trainTransport.fromStop);
            } else {
                departureStationText.setText("");
            }
            if (!StringUtils2.isBlank(trainTransport.toStop)) {
                viaStationText.setText(trainTransport.toStop);
            } else {
                viaStationText.setText("");
            }
            departureDateView.setVisibility(View.VISIBLE);
            departureDateLayout.setVisibility(View.VISIBLE);
            arrivalStationLabel.setText("到达站");
            departureDateDivider.setVisibility(View.GONE);
            // Train mode shows only the departure date; the times come from the route's stops on
            // submit.
            departureTimeLayout.setVisibility(View.GONE); // 火车不显示出发时间
            arrivalStationView.setVisibility(View.VISIBLE);
            arrivalStationDivider.setVisibility(View.VISIBLE);
            viaStationLayout.setVisibility(View.VISIBLE);
            viaStationText.setVisibility(View.VISIBLE);
            arrivalStationLayout.setVisibility(View.VISIBLE);
            departureStationView.setVisibility(View.GONE);
            departureStationLayout.setVisibility(View.VISIBLE);
            arrivalStationDivider.setVisibility(View.VISIBLE);
            viaStationLayout.setVisibility(View.VISIBLE);
            arrivalDateLayout.setVisibility(View.GONE); // 火车不显示到达时间
        } else {
            transportNumberLabel.setText("交通工具");
            transportNumberText.setHint("客车、轮渡、UFO...");
            transportNumberText.setText("");
            // Gives the arrival field back a key listener after train mode removed it; the
            // departure field's listener is used because that field's listener is never removed.
            arrivalStationText.setKeyListener(departureStationText.getKeyListener());
            if(!StringUtils2.isBlank(busTransport.transportNumber)){
                transportNumberText.setText(busTransport.transportNumber);
            } else {
                transportNumberText.setText("");
            }

            departureDateText.setText(busTransport.getFromDate());
            // Times are shown only in this mode, so only this branch loads them from the draft.
            departureTimeText.setText(busTransport.getFromTime());
            arrivalDateText.setText(busTransport.getToDate());
            arrivalTimeText.setText(busTransport.getToTime());

            if(!StringUtils2.isBlank(busTransport.fromStop)){
                departureStationText.setText(busTransport.fromStop);
            }else {
                departureStationText.setText("");
            }

            if(!StringUtils2.isBlank(busTransport.toStop)) {
                arrivalStationText.setText(busTransport.toStop);
            }else {
                arrivalStationText.setText("");
            }
            arrivalStationView.setVisibility(View.VISIBLE);
            arrivalStationDivider.setVisibility(View.GONE);
            viaStationLayout.setVisibility(View.GONE); // 其他交通工具不显示途径站
            viaStationText.setVisibility(View.GONE);
            arrivalStationLabel.setText("到达地"); // 到达站更名为到达地
            departureDateView.setVisibility(View.VISIBLE);
            departureTimeLayout.setVisibility(View.VISIBLE);
            departureStationView.setVisibility(View.VISIBLE);
            arrivalDateLayout.setVisibility(View.VISIBLE);
        }
        updateActiveIndicator();
        updateTimeColors();
    }

    /**
     * Sets all four date and time texts back to grey; a picker confirmation turns one field black,
     * so black marks a value picked since the last refresh.
     */
    private void updateTimeColors() {
        // 日期、时间文字恢复灰色
        departureTimeText.setTextColor(getResources().getColor(R.color.common_dark_gray));
        departureDateText.setTextColor(getResources().getColor(R.color.common_dark_gray));
        arrivalDateText.setTextColor(getResources().getColor(R.color.common_dark_gray));
        arrivalTimeText.setTextColor(getResources().getColor(R.color.common_dark_gray));
    }


    /**
     * Shows a message with a manual-add button; confirming switches the form to other mode through
     * addManuallyListener.
     */
    private void showAddManuallyDialog(String message) {
        if (messageDialog == null) {
            messageDialog = new CommonDialog2(this);
        }
        messageDialog.setShowTitle(false);
        messageDialog.setMessage(message);
        messageDialog.setConfirmText("手动添加");
        messageDialog.setConfirmListener(addManuallyListener);
        messageDialog.show();
    }

    /**
     * Upper-cases the number field in every mode, including the free-text vehicle name of other
     * mode, so typing "ca123" shows "CA123".
     */
    private TextWatcher transportNumberWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // The watcher is removed before setText and added back afterwards, because setText fires
        // afterTextChanged again and would otherwise recurse without end; setSelection puts the
        // cursor back at the end.
        @Override
        public void afterTextChanged(Editable s) {
            // 航班号大写
            transportNumberText.removeTextChangedListener(this);
            transportNumberText.setText(s.toString().toUpperCase());
            transportNumberText.setSelection(s.toString().length());
            transportNumberText.addTextChangedListener(this);
        }
    };

    /**
     * Handles the three mode tabs and the four date and time fields. A tab for the mode already
     * shown does nothing, so the form keeps its typed values.
     */
    private View.OnClickListener typeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.transport_add_flight:
                    if (transportType != TransportType.FLIGHT) {
                        transportType = TransportType.FLIGHT;
                        refreshForm();
                    }
                    break;
                case R.id.transport_add_train:
                    if (transportType != TransportType.TRAIN) {
                        transportType = TransportType.TRAIN;
                        refreshForm();
                    }
                    break;
                case R.id.transport_add_other:
                    if (transportType != TransportType.BUS) {
                        transportType = TransportType.BUS;
                        refreshForm();
                    }
                    break;
                // The plan's departure date is preset only when the departure click creates the
                // picker. If an arrival click created it first, it never gets the preset.
                case R.id.transport_depature_date_text:
                    if (datePickerDialog == null) {
                        datePickerDialog = new DatePicker(LocationTransportEditActivity.this);
                        if (plan != null && !StringUtils2.isBlank(plan.departure_date)) {
                            datePickerDialog.setDate(plan.departure_date);
                        }
                    }
                    // The shared picker is re-pointed on every click, so its confirmation always
                    // updates the field that opened it.
                    datePickerDialog.setOnConfirmListener(departureDateSetListener);
                    datePickerDialog.show();
                    break;
                case R.id.transport_depature_time_text:
                    if (timePickerDialog == null) {
                        timePickerDialog = new TimePickerDialog(LocationTransportEditActivity.this);
                    }
                    timePickerDialog.setOnConfirmListener(departureTimeSetListener);
                    timePickerDialog.show();
                    break;
                case R.id.transport_arrival_date_text:
                    if (datePickerDialog == null) {
                        datePickerDialog = new DatePicker(LocationTransportEditActivity.this);
                    }
                    datePickerDialog.setOnConfirmListener(arrivalDateSetListener);
                    datePickerDialog.show();
                    break;
                case R.id.transport_arrival_time_text:
                    if (timePickerDialog == null) {
                        timePickerDialog = new TimePickerDialog(LocationTransportEditActivity.this);
                    }
                    timePickerDialog.setOnConfirmListener(arrivalTimeSetListener);
                    timePickerDialog.show();
                    break;
            }
        }
    };

    /**
     * Train mode only. Leaving the number field with text starts a route lookup. Gaining focus, or
     * leaving it blank, clears both station texts; trainRoute and the two chosen stops are left as
     * they were.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (transportType == TransportType.TRAIN) {
                if (!hasFocus && transportNumberText.getText() != null && !StringUtils2.isBlank(transportNumberText.getText())) {
                    queryTrain(transportNumberText.getText().toString());
                } else {
                    viaStationText.setText("");
                    arrivalStationText.setText("");
                }
            }
        }
    };

    /**
     * Converts the picker's "yyyy-MM-dd" value to the "yyyy.MM.dd" form shown on screen; submit
     * converts it back for the flight query.
     */
    private View.OnClickListener departureDateSetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            departureDateText.setTextColor(getResources().getColor(R.color.common_black));
            departureDateText.setText(CommonUtils.reformatDate(datePickerDialog.getSelectedDate(), "yyyy-MM-dd", "yyyy.MM.dd"));
        }
    };

    /**
     * Copies the picker's time text unchanged into the departure time field and marks it as
     * chosen.
     */
    private View.OnClickListener departureTimeSetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            departureTimeText.setTextColor(getResources().getColor(R.color.common_black));
            departureTimeText.setText(timePickerDialog.getTime());
        }
    };
    private View.OnClickListener arrivalDateSetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            arrivalDateText.setTextColor(getResources().getColor(R.color.common_black));
            arrivalDateText.setText(CommonUtils.reformatDate(datePickerDialog.getSelectedDate(), "yyyy-MM-dd", "yyyy.MM.dd"));
        }
    };

    /**
     * Same as the departure time listener, but for the arrival time field.
     */
    private View.OnClickListener arrivalTimeSetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            arrivalTimeText.setTextColor(getResources().getColor(R.color.common_black));
            arrivalTimeText.setText(timePickerDialog.getTime());
        }
    };

    /**
     * Puts the picked name in the boarding field and, when a route is loaded, records the matching
     * stop as departureStation so its departure time and day are used on submit.
     */
    private View.OnClickListener viaStationPickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            viaStationText.setText(stationPickerDialog.getSelectedName());
            if (trainRoute != null && trainRoute.stops != null && trainRoute.stops.size() > 0) {
                TrainStationVO fromStation = new TrainStationVO(stationPickerDialog.getSelectedName());
                // indexOf compares with TrainStationVO.equals, so finding the stop depends on how
                // that class matches a name-only instance.
                int fromIndex = trainRoute.stops.indexOf(fromStation);
                // If no stop matches, departureStation keeps its previous value.
                if (fromIndex > -1) {
                    TrainStationVO selectedStation = trainRoute.stops.get(fromIndex);
                    departureStation = selectedStation;
                }
            }
        }
    };

    /**
     * Mirror of viaStationPickedListener for the arrival field; it sets arrivalStation, whose
     * arrival time and day feed the submit.
     */
    private View.OnClickListener arrivalStationPickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            arrivalStationText.setText(stationPickerDialog.getSelectedName());
            if (trainRoute != null && trainRoute.stops != null && trainRoute.stops.size() > 0) {
                TrainStationVO fromStation = new TrainStationVO(stationPickerDialog.getSelectedName());
                int fromIndex = trainRoute.stops.indexOf(fromStation);
                if (fromIndex > -1) {
                    TrainStationVO selectedStation = trainRoute.stops.get(fromIndex);
                    arrivalStation = selectedStation;
                }
            }
        }
    };

    /**
     * Opens a picker of stops before the arrival stop. It is skipped outside train mode, before a
     * route is loaded, after a failed lookup (hint "无结果"), or when the route has two stops or
     * fewer.
     */
    private View.OnClickListener viaStationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (transportType == TransportType.TRAIN) {
                if (trainRoute != null &&
                        !"无结果".equals(viaStationText.getHint().toString())) {
                    List<TrainStationVO> stops = trainRoute.stops;
                    if (stops.size() > 2) {
                        // Example: with 5 stops and arrival text matching index 3, toIndex is 3
                        // and the picker offers indexes 0 to 2. With empty or unmatched arrival
                        // text, toIndex is 4 and it offers 0 to 3. If the arrival is the first
                        // stop, the list is empty.
                        int toIndex = stops.size() - 1;
                        if (arrivalStationText.getText() != null && !StringUtils2.isBlank(arrivalStationText.getText().toString())) {
                            String maybeToStation = arrivalStationText.getText().toString();
                            toIndex = stops.indexOf(new TrainStationVO(maybeToStation));
                        }
                        if (toIndex == -1) {
                            toIndex = stops.size() - 1;
                        }

                        // subList's end index is exclusive, so the arrival stop itself is never
                        // offered.
                        stationPickerDialog = new TrainStationPickerDialog(LocationTransportEditActivity.this, stops.subList(0, toIndex));
                        stationPickerDialog.setOnConfirmListener(viaStationPickedListener);
                        stationPickerDialog.show();
                    }
                }
            }
        }
    };

    /**
     * Opens a picker of stops after the boarding stop, with the same guards as the boarding
     * picker.
     */
    private View.OnClickListener arrivalStationClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (transportType == TransportType.TRAIN) {
                if (trainRoute != null &&
                        !"无结果".equals(arrivalStationText.getHint().toString())) {
                    List<TrainStationVO> stops = trainRoute.stops;
                    if (stops.size() > 2) {
                        // Example: with 5 stops and boarding text matching index 1, the picker
                        // offers indexes 2 to 4. With empty or unmatched boarding text, fromIndex
                        // stays 0 and it offers 1 to 4.
                        int fromIndex = 0;
                        if (viaStationText.getText() != null && !StringUtils2.isBlank(viaStationText.getText().toString())) {
                            String maybeFromStation = viaStationText.getText().toString();
                            fromIndex = stops.indexOf(new TrainStationVO(maybeFromStation));
                        }
                        if (fromIndex == -1) {
                            fromIndex = 0;
                        }

                        stationPickerDialog = new TrainStationPickerDialog(LocationTransportEditActivity.this, stops.subList(fromIndex + 1, stops.size()));
                        stationPickerDialog.setOnConfirmListener(arrivalStationPickedListener);
                        stationPickerDialog.show();
                    }
                }
            }
        }
    };

    /**
     * Checks the current mode's required fields and moves focus to the first missing one; only
     * when all are present does it build or fetch the transport and call finishWithTransport.
     */
    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (transportType == TransportType.FLIGHT) {
                // A date equal to DATE_EMPTY_HINT counts as missing, as does blank text.
                if (transportNumberText.getText() == null || StringUtils2.isBlank(transportNumberText.getText())) {
                    transportNumberText.requestFocus();
                } else if (departureDateText.getText() == null || StringUtils2.isBlank(departureDateText.getText())
                        || LocationTransport.DATE_EMPTY_HINT.equals(departureDateText.getText().toString())) {
                    departureDateText.requestFocus();
                } else {
                    // Passes the flight number as the first argument and the date, converted to
                    // "yyyy-MM-dd", as the second. The flight only finishes once the lookup
                    // returns.
                    queryFlight(transportNumberText.getText().toString(),
                            CommonUtils.reformatDate(departureDateText.getText().toString(), "yyyy.MM.dd", "yyyy-MM-dd"));
                }
            } else if (transportType == TransportType.TRAIN) {
                if (transportNumberText.getText() == null || StringUtils2.isBlank(transportNumberText.getText())) {
                    transportNumberText.requestFocus();
                } else {
                    // The lookup is asynchronous and not waited for, so this tap still goes on to
                    // check the fields. Without a route, the station fields and departureStation
                    // may still be empty, and the tap then ends by focusing them.
                    if (trainRoute == null) {
                        queryTrain(transportNumberText.getText().toString());
                    }
                    if (departureDateText.getText() == null || StringUtils2.isBlank(departureDateText.getText())
                            || LocationTransport.DATE_EMPTY_HINT.equals(departureDateText.getText().toString())) {
                        departureDateText.requestFocus();
                    } else if (viaStationText.getText() == null || StringUtils2.isBlank(viaStationText.getText())) {
                        viaStationText.requestFocus();
                    } else if (arrivalStationText.getText() == null || StringUtils2.isBlank(arrivalStationText.getText())) {
                        arrivalStationText.requestFocus();
                    } else {
                        trainTransport.transportNumber = transportNumberText.getText().toString();

                        // setFromDate receives the "yyyy.MM.dd" display text unchanged.
                        trainTransport.setFromDate(departureDateText.getText().toString());

                        // toTime starts as a copy of fromTime, which setFromDate has just written,
                        // before the arrival time and the day offset are applied to it.
                        trainTransport.toTime = trainTransport.fromTime;
                        if (departureStation != null && !StringUtils2.isBlank(departureStation.departureTime)) {
                            trainTransport.setFromTime(departureStation.departureTime);
                        }
                        // The offset is the difference in route day numbers. Example: boarding on
                        // day 1 and arriving on day 2 gives 1; with no arrival stop it stays 0.
                        int daysToAdd = 0;
                        if (arrivalStation != null) {
                            daysToAdd = arrivalStation.day - departureStation.day;
                            if (!StringUtils2.isBlank(arrivalStation.arrivalTime)) {
                                trainTransport.setToTime(arrivalStation.arrivalTime);
                            }
                        }
                        trainTransport.toTimeAddDay(daysToAdd);
                        // The stop names are taken from the field texts, not from the chosen
                        // TrainStationVO objects.
                        trainTransport.fromStop = viaStationText.getText().toString();
                        trainTransport.toStop = arrivalStationText.getText().toString();

                        finishWithTransport(trainTransport);
                    }
                }
            } else if (transportType == TransportType.BUS) {
                // Only the vehicle name is required. Each other field is copied only when
                // non-blank, so a blank field keeps the draft's earlier value.
                if (transportNumberText.getText() == null || StringUtils2.isBlank(transportNumberText.getText())) {
                    transportNumberText.requestFocus();
                } else {
                    busTransport.transportNumber = transportNumberText.getText().toString();

                    if (departureDateText.getText() != null && !StringUtils2.isBlank(departureDateText.getText().toString())) {
                        busTransport.setFromDate(departureDateText.getText().toString());
                    }

                    if (departureTimeText.getText() != null && !StringUtils2.isBlank(departureTimeText.getText().toString())) {
                        busTransport.setFromTime(departureTimeText.getText().toString());
                    }

                    if (arrivalDateText.getText() != null && !StringUtils2.isBlank(arrivalDateText.getText().toString())) {
                        busTransport.setToDate(arrivalDateText.getText().toString());
                    }

                    if (arrivalTimeText.getText() != null && !StringUtils2.isBlank(arrivalTimeText.getText().toString())) {
                        busTransport.setToTime(arrivalTimeText.getText().toString());
                    }

                    if (departureStationText.getText() != null && !StringUtils2.isBlank(departureStationText.getText().toString())) {
                        busTransport.fromStop = departureStationText.getText().toString();
                    }

                    if (arrivalStationText.getText() != null && !StringUtils2.isBlank(arrivalStationText.getText().toString())) {
                        busTransport.toStop = arrivalStationText.getText().toString();
                    }

                    finishWithTransport(busTransport);
                }
            }
        }
    };

    // 手动添加按钮的处理
    private CommonDialog2.OnDialogButtonClickListener addManuallyListener = new CommonDialog2.OnDialogButtonClickListener() {
        // Switches to other mode; refreshForm then replaces the typed number with the bus draft's
        // value.
        @Override
        public void onClick(Object tag) {
            transportType = TransportType.BUS;
            refreshForm();
        }
    };

    /**
     * Starts at most one flight lookup at a time and shows the loading bar until it answers.
     * Success stores the result in the flight draft and finishes; failure offers manual entry.
     */
    private void queryFlight(String companyCode, String flightNo) {
        if (flightQueryInProgress == true) return;
        flightQueryInProgress = true;
        showLoadingBar();
        TransportConnection.getFlightInfo(this, companyCode, flightNo, new ResultCallback() {

            @Override
            public void onSuccess(int statusCode, Object object) {
                handleFlightResult(statusCode, (FlightBean) object);
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable) {
                flightQueryInProgress = false;
                hideLoadingBar();
                if (LocationTransportEditActivity.this == null) return;
                showAddManuallyDialog("暂未获取到该航班信息!");
            }

            // Copies the number as currently typed into the result before updateData, so the
            // field's text is what gets stored.
            public void handleFlightResult(int statusCode, FlightBean result) {
                flightQueryInProgress = false;
                hideLoadingBar();
                if (LocationTransportEditActivity.this == null) return;
                result.flightNo = transportNumberText.getText().toString(); // 航班号
                flightTransport.updateData(result);
                finishWithTransport(flightTransport);
            }
        });
    }

    /**
     * In add mode the transport becomes the only entry in LocationAddManager and
     * openAddLocationDialog is called; the activity stays open. In edit mode the argument is not
     * used: the draft for the current transportType is returned with RESULT_OK and the activity
     * closes.
     */
    private void finishWithTransport(LocationTransport transport) {
        if (editTransport == null) {
            // clearAll before add leaves this transport as the manager's single entry.
            LocationAddManager.getInstance().clearAll();
            LocationAddManager.getInstance().add(transport);
            openAddLocationDialog();
        } else {
            Intent i = new Intent();
            i.putExtra(EXTRA_TRANSPORT_ENTITY,  buildResultTransport());
            setResult(RESULT_OK, i);
            finish();
        }
    }

    /**
     * Starts at most one train lookup at a time; the station hints show its progress instead of
     * the loading bar.
     */
    private void queryTrain(String code) {
        if (trainQueryInProgress == true) return;
        trainQueryInProgress = true;
        viaStationText.setHint("正在查询...");
        arrivalStationText.setHint("正在查询...");

        TransportConnection.getTrainInfo(this, code, new ResultCallback() {

            @Override
            public void onSuccess(int statusCode, Object object) {
                handleTrainResult(statusCode, (TrainRouteVO) object);
            }

            @Override
            public void onFailure(int statusCode, Throwable throwable) {
                trainQueryInProgress = false;
                if (LocationTransportEditActivity.this == null) return;

                // "无结果" is the hint both station pickers check, so they stay closed until a later
                // lookup resets the hint.
                viaStationText.setHint("无结果");
                arrivalStationText.setHint("无结果");
                hideLoadingBar();
                showAddManuallyDialog("暂未获取到该车次信息!");
            }

            public void handleTrainResult(int statusCode, TrainRouteVO result) {
                trainQueryInProgress = false;
                // The route is stored before the fields are filled, so the pickers can use it
                // afterwards.
                trainRoute = result;
                if (LocationTransportEditActivity.this == null) return;

                fillStationsFromRoute();
            }
        });
    }

    /**
     * Uses the route's first stop for boarding and its last for arrival, in both the field texts
     * and departureStation and arrivalStation. Any earlier pick or draft value is replaced. An
     * empty or missing stop list leaves everything unchanged.
     */
    private void fillStationsFromRoute() {
        if (trainRoute != null && trainRoute.stops != null && trainRoute.stops.size() > 0) {
            List<TrainStationVO> stops = trainRoute.stops;
            TrainStationVO fromStation = stops.get(0);
            viaStationText.setText(fromStation.station);
            departureStation = stops.get(0);

            TrainStationVO toStation = stops.get(stops.size() - 1);
            arrivalStationText.setText(toStation.station);
            arrivalStation = stops.get(stops.size() - 1);
        }
    }

    /**
     * Only the edited entity is saved; onCreate reads it back when the intent carries none. The
     * drafts and the current mode are not stored here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_TRANSPORT_ENTITY, editTransport);
    }

    /**
     * FLIGHT maps to the flight draft, BUS to the bus draft, and any other type to the train
     * draft.
     */
    private LocationTransport buildResultTransport() {
        return transportType == TransportType.FLIGHT ? flightTransport :
                transportType == TransportType.BUS ? busTransport : trainTransport;
    }
}
