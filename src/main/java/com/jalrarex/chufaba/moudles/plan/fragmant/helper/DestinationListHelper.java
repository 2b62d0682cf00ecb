/*
 * Builds a three-level destination picker. Categories are ListView rows, each row holds country
 * rows, and a tapped country expands inline into checkable city rows. Checking a city adds it to
 * the shared selection adapter's destinations and calls refreshView on the host PlanAddActivity;
 * unchecking removes it. isChoosed flags on the model objects carry the expand and check state
 * across row rebuilds, and release resets the flags recorded here. Callers construct the helper,
 * bind data, set the selection before any country is expanded, and call release once; a broadcast
 * receiver handles cancellations made elsewhere through the application cache.
 */
package com.jalrarex.chufaba.moudles.plan.fragmant.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.VO.DestinationCategoryVO;
import com.jalrarex.chufaba.model.VO.DestinationCountryVO;
import com.jalrarex.chufaba.model.VO.DestinationListVO;
import com.jalrarex.chufaba.model.VO.DestinationVO;
import com.jalrarex.chufaba.moudles.plan.PlanAddActivity;
import com.jalrarex.chufaba.moudles.plan.adapter.PlanAddSelectedAdapter;

import java.util.ArrayList;
import java.util.List;

public class DestinationListHelper {

    private ListView listView;
    private Context context;
    private DestinationAdapter adapter;
    private TextView spacer;
    private TextView headerName;
    private View header;
    private PlanAddSelectedAdapter selection;
    private CancelReceiver cancelReceiver;
    /**
     * Receives each country passed to expandCountry in either branch, without a duplicate check,
     * so release can clear every country flag this helper touched.
     */
    private List<DestinationCountryVO> selectedCountries = new ArrayList<DestinationCountryVO>();
    /**
     * Cities currently checked through this helper; the cancel receiver only acts on cities found
     * here.
     */
    private ArrayList<DestinationVO> selectedCities = new ArrayList<DestinationVO>();

    public DestinationListHelper(ListView listView, Context context, View header, TextView headerName) {
        this.listView = listView;
        this.context = context;
        this.headerName = headerName;
        this.header = header;
        cancelReceiver = new CancelReceiver();
        // The context is later cast to PlanAddActivity on city clicks, so it must be that
        // activity. The receiver stays registered until release.
        context.registerReceiver(cancelReceiver, new IntentFilter("com.chufaba.cancleChooseCity"));
        adapter = new DestinationAdapter(context);

        // zero-height list header; while it is shown the list is at its top
        spacer = new TextView(context);
        spacer.setHeight(0);
        // Adding the spacer before setAdapter keeps older ListView versions working. It shifts
        // every adapter position by one in the list, which onScroll undoes.
        listView.addHeaderView(spacer);
        listView.setAdapter(adapter);
    }

    public void release(){
        if (cancelReceiver != null) {
            // release must run exactly once, because unregistering a receiver that is not
            // registered throws IllegalArgumentException.
            context.unregisterReceiver(cancelReceiver);
        }
        for(DestinationCountryVO d : selectedCountries){
            d.isChoosed = false;
        }
        for(DestinationVO d : selectedCities){
            d.isChoosed = false;
        }
    }

    /**
     * Each call replaces the scroll listener, whose closure keeps this data for the header label.
     */
    public void bindData(final DestinationListVO data) {
        adapter.setData(data);
        adapter.notifyDataSetChanged();
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (spacer.isShown()) {
                    header.setVisibility(View.GONE);
                } else {
                    header.setVisibility(View.VISIBLE);
                    if(data != null && data.items!=null && data.items.size() > 0){
                        // List position p shows category p-1 because the spacer sits at position
                        // 0. For example, firstVisibleItem 3 names data.items.get(2).
                        if(firstVisibleItem > 0){
                            headerName.setText(""+data.items.get(firstVisibleItem -1).name);
                        }
                    }

                }
            }
        });
    }

    public void setSelection(PlanAddSelectedAdapter selection) {
        this.selection = selection;
    }

    class DestinationAdapter extends BaseAdapter {
        private Context context ;
        private DestinationListVO data;

        public DestinationAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // A missing plan or item list shows an empty list instead of failing.
            return data !=null && data.items !=null ? data.items.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the category, so callers cannot read the model
            // through getItem.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Only the category view is recycled; its country rows are rebuilt from scratch on each
         * call.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            DestinationCategoryVO category = data.items.get(position);
            ViewHolder holder;
            View layout;
            if (convertView == null) {
                layout = View.inflate(context, R.layout.plan_fragement_search_country_item_head, null);
                holder = new ViewHolder();
                holder.title = findView(layout, R.id.plan_search_country_item_header_name);
                holder.content = findView(layout, R.id.content);
                layout.setTag(holder);
            } else {
                layout = convertView;
                holder = (ViewHolder) layout.getTag();
            }
            holder.title.setText(category.name);
            holder.content.removeAllViews();
            if(category.items != null){
                // Counts countries within this category; the value becomes the country index that
                // ItemClickListener and expandCountry use.
                int cityIndex = 0;
                for(final DestinationCountryVO d : category.items){
                    View childLayout = View.inflate(context, R.layout.plan_search_country_item, null);
                    View header = findView(childLayout, R.id.plan_search_item_header);
                    header.setOnClickListener(new ItemClickListener(position, cityIndex, childLayout));
                    TextView countryName = findView(childLayout, R.id.plan_search_country_item_name);
                    // A country left expanded keeps isChoosed, so a rebuilt row expands again and
                    // its city checks are recomputed.
                    if(d.isChoosed){
                        ImageView expandImage = findView(childLayout, R.id.plan_search_item_expand_image);
                        expandImage.setImageResource(R.drawable.plan_icon_expand);
                        expandCountry(position, cityIndex, childLayout);
                    }
                    countryName.setText(d.name);
                    holder.content.addView(childLayout);
                    cityIndex ++;
                }
            }

            return layout;
        }

        public void setData(DestinationListVO data) {
            this.data = data;
            notifyDataSetChanged();
        }

        class ViewHolder {
            TextView title;
            LinearLayout content;
        }
        /**
         * Toggling the country's flag and then calling expandCountry switches the row between
         * expanded and collapsed.
         */
        class ItemClickListener implements View.OnClickListener{
            private int countryIndex;
            private int cityIndex;
            private View rowView;
            public ItemClickListener(int countryIndex, int cityIndex, View rowView){
                this.countryIndex = countryIndex;
                this.cityIndex = cityIndex;
                this.rowView = rowView;
            }
            @Override
            public void onClick(View v) {
                data.items.get(countryIndex).items.get(cityIndex).isChoosed = !data.items.get(countryIndex).items.get(cityIndex).isChoosed;
                expandCountry(countryIndex, cityIndex, rowView);
            }
        }
        /**
         * Clears the row's city area and then either fills it with city rows or leaves it empty in
         * the collapsed style.
         */
        private void expandCountry(final int categoryIndex,final int countryIndex, final View rowView){
            ImageView expandImage = findView(rowView, R.id.plan_search_item_expand_image);
            TextView countryName = findView(rowView, R.id.plan_search_country_item_name);
            LinearLayout content = findView(rowView, R.id.content);
            content.removeAllViews();
            DestinationCountryVO country = this.data.items.get(categoryIndex).items.get(countryIndex);
            if (country.isChoosed) {
                expandImage.setImageResource(R.drawable.plan_icon_expand);
                countryName.setTextColor(context.getResources().getColor(R.color.common_green));
                selectedCountries.add(country);
                if(country.items != null){
                    int cityIndex = 0;
                    for(final DestinationVO city : country.items){
                        // The selection adapter's destination list decides each city's check
                        // state, overriding the stored flag. A null selection fails here, and
                        // contains uses the city's equals.
                        city.isChoosed = selection.getDestinations().contains(city);
                        if (city.isChoosed && !selectedCities.contains(city)){
                            selectedCities.add(city);
                        }
                        View cityLayout = View.inflate(context,R.layout.plan_fragement_search_city_item,null);
                        TextView name = findView(cityLayout, R.id.plan_search_item_name);
                        name.setText(city.name);
                        if (!city.isHot()) {
                            View hot =  findView(cityLayout, R.id.plan_search_item_hot);
                            hot.setVisibility(View.GONE);
                        }
                        final ImageView checkView = findView(cityLayout, R.id.plan_search_foreign_item_check);
                        if (city.isChoosed) {
                            checkView.setImageResource(R.drawable.destination_add_checked);
                        } else {
                            checkView.setImageResource(R.drawable.destination_add_unchecked);
                        }
                        content.addView(cityLayout);
                        cityLayout.setClickable(true);
                        cityLayout.setFocusable(true);
                        cityLayout.setFocusableInTouchMode(false);
                        // A final copy of the loop counter, so each click listener keeps its own
                        // city index.
                        final int cityPosition = cityIndex;
                        cityLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The click goes through the indices back into the bound data, so
                                // it toggles the same object that the row was built from.
                                DestinationAdapter.this.data.items.get(categoryIndex).items.get(countryIndex).items.get(cityPosition).isChoosed = !DestinationAdapter.this.data.items.get(categoryIndex).items.get(countryIndex).items.get(cityPosition).isChoosed;
                                if (!DestinationAdapter.this.data.items.get(categoryIndex).items.get(countryIndex).items.get(cityPosition).isChoosed) {
                                    checkView.setImageResource(R.drawable.destination_add_unchecked);
                                    // The selection and activity refresh are touched only when
                                    // this helper had recorded the city as checked.
                                    if (selectedCities.contains(DestinationAdapter.this.data.items.get(categoryIndex).items.get(countryIndex).items.get(cityPosition))){
                                        selectedCities.remove(DestinationAdapter.this.data.items.get(categoryIndex).items.get(countryIndex).items.get(cityPosition));
                                        selection.getDestinations().remove(DestinationAdapter.this.data.items.get(categoryIndex).items.get(countryIndex).items.get(cityPosition));
                                        ((PlanAddActivity) context).refreshView();
                                    }
                                } else {
                                    checkView.setImageResource(R.drawable.destination_add_checked);
                                    // Checking adds the city to both this helper's list and the
                                    // shared selection, then refreshes the activity.
                                    selectedCities.add(DestinationAdapter.this.data.items.get(categoryIndex).items.get(countryIndex).items.get(cityPosition));
                                    selection.getDestinations().add(DestinationAdapter.this.data.items.get(categoryIndex).items.get(countryIndex).items.get(cityPosition));
                                    ((PlanAddActivity) context).refreshView();
                                }
                            }
                        });
                        cityIndex ++;
                    }
                }
            } else {
                // Collapsed style: the text turns black, the collapse icon is shown, and the
                // now-empty city area stays empty.
                countryName.setTextColor(context.getResources().getColor(R.color.common_black));
                expandImage.setImageResource(R.drawable.plan_icon_collapse);
                selectedCountries.add(country);
            }
        }

    }
    /**
     * Acts only when the cancelled city is one this helper checked; otherwise the "cancel" cache
     * entry is left in place. notifyDataSetChanged rebuilds the rows, and expandCountry reads the
     * check state from the selection again.
     */
    class CancelReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ChufabaApplication.app.caches.containsKey("cancel")) {
                DestinationVO destination = (DestinationVO)ChufabaApplication.app.caches.get("cancel");
                if (selectedCities.contains(destination)){
                    selectedCities.remove(destination);
                    destination.isChoosed=false;
                    adapter.notifyDataSetChanged();
                    ChufabaApplication.app.caches.remove("cancel");
                }
            }
        }
    }
    /**
     * The cast is unchecked, so a view of the wrong type raises ClassCastException where the
     * caller assigns the result.
     */
    public static <T extends View> T findView(View v, int id) {
        return (T) v.findViewById(id);
    }
}
