/*
 * Lists plans for choosing a route to copy, showing each plan's title and its destination names
 * joined with "-", and hides either one when it is blank. Destination names come from a DbHelper
 * query by plan_id and are kept in a SparseArray per plan, so each plan is queried once for the
 * adapter's life. Rows do not use ordinary clicks: a touch listener on each row reports a
 * finger-up to the supplied OnClickListener through a throwaway View whose tag is the plan id.
 * setPlans supplies the data; until it is called the list shows no rows.
 */
package com.jalrarex.chufaba.moudles.location.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.db.DbHelper;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.PlanDestination;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.List;

public class PlanCopyAdapter extends BaseAdapter {

    private Context context;
    private View.OnClickListener clickListener;
    private List<Plan> plans;
    private DbHelper<PlanDestination> destinationDao;
    private SparseArray<String> destinationCache;

    public PlanCopyAdapter(Context context, View.OnClickListener listener) {
        this.context = context;
        destinationCache = new SparseArray<>();
        destinationDao = new DbHelper<>();
        clickListener = listener;
    }

    @Override
    public int getCount() {
        return plans == null || plans.size() <= 0 ? 0 : plans.size();
    }

    @Override
    public Object getItem(int position) {
        return plans == null || plans.size() <= 0 ? null : plans.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Plan item = plans.get(position);
        PlanRowViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.location_copy_route_dialog_item, null);
            holder = new PlanRowViewHolder();
            holder.layout = (LinearLayout) convertView.findViewById(R.id.copy_route_dialog_item_layout);
            holder.titleView = (TextView) convertView.findViewById(R.id.copy_route_dialog_title);
            holder.destinationsView = (TextView) convertView.findViewById(R.id.copy_route_dialog_destinations);
            convertView.setTag(holder);
        } else {
            holder = (PlanRowViewHolder) convertView.getTag();
        }

        // Rows are recycled, so the max line count and both visibilities are reset before the
        // blank checks may hide a view.
        holder.titleView.setMaxLines(1);
        holder.titleView.setVisibility(View.VISIBLE);
        holder.destinationsView.setVisibility(View.VISIBLE);
        String title = item.title;
        String destinations = loadDestinationNames(item.id);
        if (!StringUtils2.isBlank(title)) {
            holder.titleView.setText(title);
        } else {
            holder.titleView.setVisibility(View.GONE);
        }
        if (!StringUtils2.isBlank(destinations)) {
            holder.destinationsView.setText(destinations);
        } else {
            holder.destinationsView.setVisibility(View.GONE);
        }
        holder.layout.setOnTouchListener(touchListener);
        if (item == null) {
            holder.planId = -1;
        } else {
            holder.planId = item.id;
        }
        // The holder is stored as the layout's tag so touchListener can read planId back.
        holder.layout.setTag(holder);

        return convertView;
    }

    /**
     * 按计划id缓存拼接好的目的地名称，无目的地时缓存空串
     */
    private String loadDestinationNames(int planId) {
        // A stored entry, including an empty string, is returned without a query. On a miss, blank
        // names are skipped and the trailing "-" is removed: names A, blank, B give "A-B-" and
        // then "A-B". When no name is found the cache gets "", but this first call returns null;
        // later calls return "".
        String cacheValue = destinationCache.get(planId);
        if (cacheValue == null) {
            boolean needUpdateCache = false;
            List<PlanDestination> destinations = destinationDao.queryForAll(PlanDestination.class, "plan_id", planId);
            StringBuilder destNameBuilder = new StringBuilder();
            if (destinations != null && destinations.size() > 0) {
                for (PlanDestination dest : destinations) {
                    if (!StringUtils2.isBlank(dest.name)) {
                        destNameBuilder.append(dest.name);
                        destNameBuilder.append("-");
                    }
                }
                int len = destNameBuilder.length();
                if (len > 0) {
                    destNameBuilder.delete(len - 1, len);
                    cacheValue = destNameBuilder.toString();
                    needUpdateCache = true;
                }
            }
            if (needUpdateCache) {
                destinationCache.put(planId, cacheValue);
            } else {
                destinationCache.put(planId, "");
            }
        }
        return cacheValue;
    }

    public void setPlans(List<Plan> plans) {
        this.plans = plans;
    }


    private class PlanRowViewHolder {
        private LinearLayout layout;
        private TextView titleView;
        private TextView destinationsView;
        private int planId = -1;
    }

    // 手指抬起时，以带计划id标签的View回调点击监听
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            // Every event is consumed by returning true, so the row's own press and click handling
            // never runs. Only ACTION_UP reaches the listener; ACTION_CANCEL ends the gesture
            // without a callback.
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (v.getTag() instanceof PlanRowViewHolder) {
                    PlanRowViewHolder holder = (PlanRowViewHolder) v.getTag();
                    if (action == MotionEvent.ACTION_UP && clickListener != null) {
                        // The listener gets this new View rather than the row, and reads the plan
                        // id from its tag as an Integer, which is -1 for a null item.
                        View view = new View(context);
                        view.setTag(holder.planId);
                        clickListener.onClick(view);
                    }
                }
            }
            return true;
        }
    };

}
