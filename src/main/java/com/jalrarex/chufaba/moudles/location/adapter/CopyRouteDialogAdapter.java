/*
 * Fills a sticky-header list inside a dialog, where row 0 offers to create a new plan with a given
 * name and each later row shows one existing plan. setPlanData supplies the name and plans but
 * does not notify the list, so the caller refreshes it afterwards. Header ids split the rows into
 * a create group and an existing-plans group. Each row's layout is tagged with its plan id, with
 * -1 for the create row, and uses the click listener given at construction, so that listener tells
 * the choices apart by reading the tag. Destination names for each plan are read from the database
 * once and then served from a cache keyed by plan id.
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

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class CopyRouteDialogAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private Context context;
    private List<Plan> plans;
    private String newPlanName;
    /**
     * Queries PlanDestination rows filtered by their plan_id column.
     */
    private DbHelper<PlanDestination> database = new DbHelper<PlanDestination>();
    /**
     * Maps a plan id to its joined destination names, or to "" when the plan has no named
     * destinations, so each plan is queried at most once; entries are never removed while the
     * adapter lives.
     */
    private SparseArray<String> destinationCache = new SparseArray<String>();

    /**
     * Shared by every row's layout; the view it receives carries an Integer plan id as its tag.
     */
    private View.OnClickListener clickListener;

    public CopyRouteDialogAdapter(Context context, View.OnClickListener listener) {
        this.context = context;
        this.clickListener = listener;
    }

    @Override
    public int getCount() {
        // There is always at least the create row: 3 plans give 4 rows, and a null or empty list
        // gives 1.
        return plans != null && plans.size() > 0 ? plans.size() + 1 : 1;
    }

    @Override
    public Object getItem(int position) {
        // Row 0 has no Plan and returns null; other rows are shifted by one, so position 2 returns
        // plans.get(1).
        return plans == null || plans.size() <= 0 || position == 0 ? null : plans.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Same one-row shift as getItem: row 0 is the create entry and has no plan.
        Plan plan = position > 0 ? plans.get(position - 1) : null;

        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.location_copy_route_dialog_item, null);
            viewHolder = new ViewHolder();
            viewHolder.layout = (LinearLayout) convertView.findViewById(R.id.copy_route_dialog_item_layout);
            viewHolder.titleView = (TextView) convertView.findViewById(R.id.copy_route_dialog_title);
            viewHolder.destinationsView = (TextView) convertView.findViewById(R.id.copy_route_dialog_destinations);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Max lines and visibility are reset on every bind because a recycled view may still hold
        // the two-line create layout or a hidden title or destination line from another plan.
        viewHolder.titleView.setMaxLines(1);
        viewHolder.titleView.setVisibility(View.VISIBLE);
        viewHolder.destinationsView.setVisibility(View.VISIBLE);

        if (position == 0) {
            // The localized string is used as a format pattern with newPlanName as its argument.
            String titleText = String.format(context.getResources().getString(R.string.location_copy_route_dialog_create_plan), newPlanName);
            viewHolder.destinationsView.setVisibility(View.GONE);
            viewHolder.titleView.setMaxLines(2);
            viewHolder.titleView.setText(titleText);
        } else {
            String title = plan.title;
            // Comes from the cache after the first lookup for this plan id.
            String destinations = getDestinationNames(plan.id);

            if (!StringUtils2.isBlank(title)) {
                viewHolder.titleView.setText(title);
            } else {
                viewHolder.titleView.setVisibility(View.GONE);
            }
            if (!StringUtils2.isBlank(destinations)) {
                viewHolder.destinationsView.setText(destinations);
            } else {
                viewHolder.destinationsView.setVisibility(View.GONE);
            }
        }
        // -1 marks the create row, so the click listener can tell it from a real plan id.
        viewHolder.planId = plan == null ? -1 : plan.id;

        // The int is boxed into an Integer tag, which is what the click listener reads back.
        viewHolder.layout.setTag(viewHolder.planId);
        viewHolder.layout.setOnClickListener(clickListener);

        return convertView;
    }

    /**
     * Joins the names of the plan's destinations with "-", skipping blank names; for names "A",
     * "", "B" the result is "A-B". The result is stored in destinationCache, so later calls for
     * the same plan skip the database.
     */
    private String getDestinationNames(int planId) {
        String destinations = destinationCache.get(planId);
        if (destinations == null) {
            boolean hasName = false;
            List<PlanDestination> reuslts = database.queryForAll(PlanDestination.class, "plan_id", planId);
            if (reuslts != null && reuslts.size() > 0) {
                StringBuilder builder = new StringBuilder();
                for (PlanDestination planDestination : reuslts) {
                    if (!StringUtils2.isBlank(planDestination.name)) {
                        builder.append(planDestination.name).append("-");
                    }
                }
                if (builder.length() > 0) {
                    // Drops the trailing separator left by the loop, turning "A-B-" into "A-B".
                    builder.delete(builder.length() - 1, builder.length());
                    destinations = builder.toString();
                    hasName = true;
                }
            }
            // Storing "" when no names were found keeps later calls from querying again, and later
            // calls then return "" from the cache.
            if (hasName) {
                destinationCache.put(planId, destinations);
            } else {
                destinationCache.put(planId, "");
            }
        }

        return destinations;
    }

    @Override
    public long getHeaderId(int i) {
        // Row 0 gets header id 0 and all plan rows share id 1, which gives exactly two sticky
        // headers.
        return i == 0 ? 0 : 1;
    }

    @Override
    public View getHeaderView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.location_copy_route_dialog_item_header, null);
        }
        TextView textView = (TextView) view.findViewById(R.id.location_copy_route_dialog_item_header_tv);
        if (i == 0) {
            textView.setText(context.getResources().getString(R.string.location_copy_route_dialog_header_create_new));
        } else {
            textView.setText(context.getResources().getString(R.string.location_copy_route_dialog_header_add_to_old));
        }
        return view;
    }

    /**
     * On press it shows the pressed background and white text. On release or cancel it restores
     * the green style, and only on release it calls clickListener with a new throwaway view tagged
     * with the plan id, matching what a row click delivers. It returns true, so it consumes every
     * event, and it acts only when the touched view's tag is a ViewHolder.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            final int action = motionEvent.getAction();

            if (action == MotionEvent.ACTION_DOWN) {
                if (view.getTag() instanceof ViewHolder) {
                    ViewHolder viewHolder = (ViewHolder) view.getTag();
                    viewHolder.layout.setBackgroundResource(R.drawable.route_detail_activity_header_add_route_btn_bg_pressed);
                    viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.common_white));
                    viewHolder.destinationsView.setTextColor(context.getResources().getColor(R.color.common_white));
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                if (view.getTag() instanceof ViewHolder) {
                    ViewHolder viewHolder = (ViewHolder) view.getTag();
                    viewHolder.layout.setBackgroundResource(R.drawable.route_detail_activity_header_add_route_btn_bg);
                    viewHolder.titleView.setTextColor(context.getResources().getColor(R.color.common_green));
                    viewHolder.destinationsView.setTextColor(context.getResources().getColor(R.color.common_green));
                    if (action == MotionEvent.ACTION_UP && clickListener != null) {
                        View simulateView = new View(context);
                        simulateView.setTag(viewHolder.planId);
                        clickListener.onClick(simulateView);
                    }
                }
            }
            return true;
        }
    };

    /**
     * Replaces the name and plan list as given, without notifying the list and without clearing
     * destinationCache.
     */
    public void setPlanData(String newPlanName, List<Plan> plans) {
        this.newPlanName = newPlanName;
        this.plans = plans;
    }

    /**
     * Caches a row's views and the plan id last bound to that row; stored as the row's tag.
     */
    private class ViewHolder {
        private LinearLayout layout;
        private TextView titleView;
        private TextView destinationsView;
        private int planId = -1;
    }
}
