/*
 * Renders one transport leg of an itinerary list as a swipeable row. All three constructors lead
 * into initView, which inflates the layout, caches the child views and fixes the content width, so
 * every view field is set before any public method runs. setData copies a LocationTransport into
 * those views: it picks the stop text, shows flight-only sub-stops and the station chain, sets the
 * day-span badge, and locks swiping for read-only transports. joinStationCities and abbreviateCity
 * shorten a flight's station cities into one line. The two listener setters attach tagged click
 * handlers to the delete and content areas.
 */
package com.jalrarex.chufaba.moudles.location.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.SwipeScrollView;
import com.jalrarex.chufaba.model.enumType.TransportType;
import com.jalrarex.chufaba.model.impl.LocationTransport;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.common.utils.ListUtils;

import java.util.List;

/**
 * 行程列表界面的交通信息Item
 */
public class LocationTransportView extends LinearLayout {

    /**
     * Horizontal swipe container; setData turns its scrolling off when the transport is read-only.
     */
    SwipeScrollView scrollView;

    private Context context;
    private TextView titleView;
    private TextView fromStopView;
    private TextView fromSubStopView;
    private TextView fromTimeView;
    private TextView toStopView;
    private TextView toSubStopView;
    private TextView toTimeView;
    private TextView daySpanView;
    private TextView stationView;
    private RelativeLayout contentLayout;
    private View deleteView;

    public LocationTransportView(Context context) {
        this(context, null);
    }

    public LocationTransportView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LocationTransportView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    private void initView() {

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.location_list_item_transport, this, true);

        titleView = (TextView) findViewById(R.id.location_list_item_transport_title);

        fromStopView = (TextView) findViewById(R.id.location_list_item_start_stop);
        fromSubStopView = (TextView) findViewById(R.id.location_list_item_start_sub_stop);
        fromTimeView = (TextView) findViewById(R.id.location_list_item_start_time);
        scrollView = (SwipeScrollView) findViewById(R.id.scroll_layout);
        toStopView = (TextView) findViewById(R.id.location_list_item_to_stop);
        toSubStopView = (TextView) findViewById(R.id.location_list_item_to_sub_stop);
        toTimeView = (TextView) findViewById(R.id.location_list_item_to_time);
        daySpanView = (TextView) findViewById(R.id.location_list_item_day_span);
        stationView = (TextView) findViewById(R.id.location_list_item_station);
        contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
        ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
        // Content width is the screen width minus 32dp in pixels, fixed once at inflate time
        // rather than taken from the parent.
        params.width = DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(32.0F);
        contentLayout.setLayoutParams(params);
        deleteView = findViewById(R.id.item_delete);
    }

    public void setData(LocationTransport transport) {

        // A null transport changes nothing, so the row keeps whatever an earlier call showed.
        if (transport != null) {
            titleView.setText(transport.getTitle());
            // Both branches set the title drawable, so binding this view again never leaves a
            // clock icon from an earlier transport that had an alarm.
            if (!StringUtils2.isBlank(transport.alarmTime)) {
                CommonUtils.setDrawableLeft(context, titleView, R.drawable.transport_clock_card_active);
            } else {
                CommonUtils.clearDrawables(context, titleView);
            }

            // The main stop line falls back to the sub-stop and then to empty text; e.g. a blank
            // fromStop with fromSubStop "Terminal 2" shows "Terminal 2".
            if (!StringUtils2.isBlank(transport.fromStop)) {
                fromStopView.setText(transport.fromStop);
            } else {
                if (!StringUtils2.isBlank(transport.fromSubStop)) {
                    fromStopView.setText(transport.fromSubStop);
                } else {
                    fromStopView.setText("");
                }
            }

            if (!StringUtils2.isBlank(transport.toStop)) {
                toStopView.setText(transport.toStop);
            } else {
                if (!StringUtils2.isBlank(transport.toSubStop)) {
                    toStopView.setText(transport.toSubStop);
                } else {
                    toStopView.setText("");
                }
            }

            fromTimeView.setText(transport.getFromTime());
            toTimeView.setText(transport.getToTime());

            // Only flights show the station chain and the separate sub-stop lines. Visibility is
            // set in both branches, so a view bound first to a flight and then to another type
            // hides the sub-stops again.
            if (transport.transportType == TransportType.FLIGHT) {
                stationView.setText(joinStationCities(transport.nodes));
                fromSubStopView.setVisibility(VISIBLE);
                toSubStopView.setVisibility(VISIBLE);

                if (!StringUtils2.isBlank(transport.fromSubStop)) {
                    fromSubStopView.setText(transport.fromSubStop);
                } else {
                    fromSubStopView.setText("");
                }

                if (!StringUtils2.isBlank(transport.toSubStop)) {
                    toSubStopView.setText(transport.toSubStop);
                } else {
                    toSubStopView.setText("");
                }
            } else {
                fromSubStopView.setVisibility(View.GONE);
                toSubStopView.setVisibility(View.GONE);
            }

            scrollView.setScrollDisabled(transport.isReadOnly());

            // A positive day span becomes a badge, e.g. 1 gives "[+1]"; zero or a negative value
            // hides it.
            int daySpan = transport.getDaySpan();
            if (daySpan > 0) {
                daySpanView.setText("[+" + daySpan + "]");
                daySpanView.setVisibility(View.VISIBLE);
            } else {
                daySpanView.setVisibility(View.GONE);
            }

            // This check runs after the day-span check and overrides it: if either time equals the
            // empty-time hint, the badge is hidden even when daySpan is positive.
            if (LocationTransport.TIME_EMPTY_HINT.equals(transport.getFromTime())
                    || LocationTransport.TIME_EMPTY_HINT.equals(transport.getToTime())) {
                daySpanView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The tag is stored on the same view that gets the listener, so the handler can read it back
     * from the clicked view with getTag().
     */
    public void setDeleteClickListener(Object Tag, OnClickListener clickListener) {
        deleteView.setTag(Tag);
        deleteView.setOnClickListener(clickListener);
    }

    public void setContentClickListener(Object Tag, OnClickListener clickListener) {
        contentLayout.setTag(Tag);
        contentLayout.setOnClickListener(clickListener);
    }

    /**
     * Joins each node's abbreviated city with "-" and puts no separator before the first; e.g.
     * "Paris", "Nice", "Ulm" gives "P...s-N...e-Ulm". When ListUtils.isEmpty reports the list
     * empty, the result is "".
     */
    private String joinStationCities(List<LocationTransport.StationNodes> nodes) {
        String cities = "";
        if (ListUtils.isEmpty(nodes)) return cities;
        for (int i = 0; i < nodes.size(); i++) {
            if (i == 0) {
                cities += abbreviateCity(nodes.get(i).city);
            } else {
                cities += "-" + abbreviateCity(nodes.get(i).city);
            }
        }
        return cities;
    }

    /**
     * Names of up to three characters stay whole; longer ones become first character, "...", last
     * character. E.g. "Paris" (5) becomes "P...s", while "Ulm" (3) stays "Ulm".
     */
    private String abbreviateCity(String city) {
        StringBuilder builder = new StringBuilder();
        if (city.length() > 3) {
            builder.append(city.charAt(0) + "..." + city.charAt(city.length() - 1));
        } else {
            builder.append(city);
        }
        return builder.toString();
    }
}
