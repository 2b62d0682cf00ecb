/*
 * A RelativeLayout that inflates view_location_transport into itself and shows one transport
 * entry's stop, station, date and time. setTransportInfo fills the texts and picks one of two size
 * settings, depending on whether station details exist.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;

public class LocationTransportView extends RelativeLayout {

	private TextView stop;
	private TextView subStop;
	private TextView date;
	private TextView time;
	private TextView station;

	public LocationTransportView(Context context) {
		super(context);
		initViews(context);
	}

	public LocationTransportView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public LocationTransportView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		// attachToRoot is true, so the inflated children belong to this view and the lookups below
		// find them. setTransportInfo relies on these fields being set.
		LayoutInflater.from(context).inflate(R.layout.view_location_transport, this, true);
		station = (TextView) findViewById(R.id.transport_station);
		stop = (TextView) findViewById(R.id.transport_stop);
		subStop = (TextView) findViewById(R.id.transport_sub_stop);
		date = (TextView) findViewById(R.id.transport_date);
		time = (TextView) findViewById(R.id.transport_time);
	}

	/**
	 * stationText goes into subStop; station is only the label whose visibility is toggled. Each
	 * call sets both the sizes and the visibility, so a reused view keeps nothing from an earlier
	 * call. For example, noStation gives stop 18dip and time 24sp with the label hidden, otherwise
	 * 14dip and 16sp with the label shown.
	 */
	public void setTransportInfo(String stopText, String stationText, String dateText, String timeText, boolean noStation) {
		stop.setText(stopText);
		subStop.setText(stationText);
		date.setText(dateText);
		time.setText(timeText);
		
		//当没有填写详细的车站信息，只显示航班时，航班号文字增大，车站Label隐藏
		if (noStation) {
			station.setVisibility(View.GONE);
			stop.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		} else {
			stop.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			time.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			station.setVisibility(VISIBLE);
		}
	}
}
