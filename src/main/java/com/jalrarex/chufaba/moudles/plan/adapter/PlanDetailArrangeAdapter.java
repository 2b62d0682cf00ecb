/*
 * Drives a RecyclerView of a plan's cities; each row shows the city name and its day count, with
 * controls to raise or lower it. Drag reordering arrives through the ItemTouchListener callbacks.
 * onItemMove swaps two positions in the city list and animates the move, and onItemMoveOver
 * rebinds every row so the position tags on the day buttons match the new order. All rows share
 * two click listeners that read the row position from the button's tag and edit the PlanCityVO in
 * place, keeping days between 0 and 99.
 */
package com.jalrarex.chufaba.moudles.plan.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.VO.plan.PlanCityVO;
import com.jalrarex.chufaba.moudles.plan.adapter2.ItemTouchListener;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.Collections;
import java.util.List;

public class PlanDetailArrangeAdapter extends RecyclerView.Adapter implements ItemTouchListener {
    private List<PlanCityVO> cityList = null;
    private Context context;

    public PlanDetailArrangeAdapter(Context context, List<PlanCityVO> cities) {
        this.context = context;
        this.cityList = cities;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.plan_detail_arrange_item_layout, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PlanCityVO vo = cityList.get(position);
        if (vo != null && holder instanceof ItemViewHolder) {
            ItemViewHolder holder1 = (ItemViewHolder) holder;
            holder1.dayCountView.setText(vo.days + "天");
            holder1.cityNameView.setText(vo.city);
            // The buttons' tags are rewritten on each bind. After notifyItemMoved the rows are not
            // rebound, so the tags stay stale until onItemMoveOver refreshes them.
            holder1.increaseView.setTag(position);
            holder1.decreaseView.setTag(position);
        }
    }

    @Override
    public boolean onItemMove(int i, int i2) {
        // Out-of-range indices are ignored, yet the method still returns true.
        if (i >= 0 && i2 >= 0 && i < cityList.size() && i2 < cityList.size()) {
            Collections.swap(cityList, i, i2);
            notifyItemMoved(i, i2);
        }
        return true;
    }

    @Override
    public void onItemDismiss(int i) {
    }

    @Override
    public void onItemMoveOver() {
        notifyDataSetChanged();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView cityNameView;
        TextView dayCountView;
        View increaseView;
        View decreaseView;

        public ItemViewHolder(View view) {
            super(view);
            cityNameView = (TextView) view.findViewById(R.id.arrange_city_name);
            dayCountView = (TextView) view.findViewById(R.id.arrange_city_day_count);
            increaseView = view.findViewById(R.id.arrange_city_day_increase);
            decreaseView = view.findViewById(R.id.arrange_city_day_decrease);
            // The listener fields are set by field initializers when the adapter is built, so they
            // exist before any holder is created.
            increaseView.setOnClickListener(increaseListener);
            decreaseView.setOnClickListener(decreaseListener);
        }
    }

    @Override
    public int getItemCount() {
        return (cityList != null ? cityList.size() : 0);
    }

    // The tag of the clicked view holds the adapter position of the city
    private View.OnClickListener increaseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ignores a view with no tag or a blank tag.
            if (null == v.getTag() || StringUtils2.isBlank(v.getTag().toString())) {
                return;
            }
            // The tag is an Integer set during binding; it round-trips through its string form
            // back to the same int.
            int position = Integer.valueOf(String.valueOf(v.getTag()));
            if (position >= 0 && position < cityList.size()) {
                PlanCityVO vo = cityList.get(position);
                // Caps days at 99: 98 becomes 99, and a further click on 99 changes nothing and
                // causes no rebind.
                if (vo.days < 99) {
                    vo.days++;
                    notifyItemChanged(position);
                }
            }
        }
    };

    private View.OnClickListener decreaseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null == v.getTag() || StringUtils2.isBlank(v.getTag().toString())) {
                return;
            }
            int position = Integer.valueOf(String.valueOf(v.getTag()));
            if (position >= 0 && position < cityList.size()) {
                PlanCityVO vo = cityList.get(position);
                // Days never go below 0: 1 becomes 0, and a click at 0 is ignored.
                if (vo.days > 0) {
                    vo.days--;
                    notifyItemChanged(position);
                }
            }
        }
    };
}
