/*
 * Shows a list of transport legs, where each row pairs a from-stop view with a to-stop view and an
 * optional stay-time line. The first and last positions flag their outer stops so the stop views
 * can mark where the route starts and ends. The list given to the constructor is kept as
 * transports and read by index in getView; a null list is replaced with an empty one.
 */
package com.jalrarex.chufaba.moudles.location.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.LocationTransportView;
import com.jalrarex.chufaba.model.impl.LocationTransport;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;

public class LocationTransportAdapter extends ArrayAdapter<LocationTransport> {

    private List<LocationTransport> transports;
    private int itemLayoutId;

    public LocationTransportAdapter(Context context, int resource, List<LocationTransport> objects) {
        super(context, resource, objects);
        this.transports = objects;

        if (transports == null) {
            this.transports = new ArrayList<LocationTransport>();
        }
        itemLayoutId = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.adapter_location_detail, null);
            holder.stopTimeView = (TextView) convertView.findViewById(R.id.station_bottom_to_time);
            holder.fromView = (LocationTransportView) convertView.findViewById(R.id.adapter_transport_from);
            holder.toView = (LocationTransportView) convertView.findViewById(R.id.adapter_transport_to);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The first row flags its from stop as the start, and the last row flags its to stop as
        // the end. A single-item list flags both on its only row.
        if (position == 0) {
            bindTransport(holder, position, true, position == (transports.size() - 1));
        } else {
            if (position == (transports.size() - 1)) {
                bindTransport(holder, position, false, true);
            } else {
                bindTransport(holder, position, false, false);
            }
        }

        // The stay line is hidden for a null entry or a blank stop time.
        if (transports.get(position) != null && !StringUtils2.isBlank(transports.get(position).getStopTime())) {
            holder.stopTimeView.setVisibility(View.VISIBLE);
            // A fixed Chinese label is placed before the stop time.
            holder.stopTimeView.setText("停留约" + transports.get(position).getStopTime() + "");
        } else {
            holder.stopTimeView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Fills both stop views from the entry at this position; first and last go only to the from
     * view and the to view, in that order. A null entry leaves both views unchanged.
     */
    private void bindTransport(ViewHolder holder, int position, boolean first, boolean last) {
        if (transports.get(position) != null) {
            holder.fromView.setTransportInfo(transports.get(position).fromStop, transports.get(position).fromSubStop,
                    transports.get(position).getFromDate(), transports.get(position).getFromTime(), first);
            holder.toView.setTransportInfo(transports.get(position).toStop, transports.get(position).toSubStop,
                    transports.get(position).getToDate(), transports.get(position).getToTime(), last);
        }
    }

    class ViewHolder{
        TextView stopTimeView;
        LocationTransportView fromView;
        LocationTransportView toView;
    }
}
