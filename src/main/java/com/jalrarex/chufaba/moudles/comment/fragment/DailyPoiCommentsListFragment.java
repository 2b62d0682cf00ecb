/*
 * Shows an endlessly scrolling list of daily entries, each a date and up to three images, loaded
 * page by page from the "dailyCache" entry in the application's caches. onCreateView builds the
 * RecyclerView and starts the first load when no rows are held. After that, the scroll listener
 * asks for the next page whenever the last row is fully visible. loadMoreComments sends the last
 * row's date (or today's) to DailyCache.getPoiCommentList and appends what comes back. The loading
 * flag, shared by the scroll listener and the callback, keeps this class to one request at a time,
 * and tapping a row opens DailyPoiCommentsActivity for that day.
 */
package com.jalrarex.chufaba.moudles.comment.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.DailyCache;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.DailyPoiCommentsListItemVO;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.comment.DailyPoiCommentsActivity;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DailyPoiCommentsListFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // The count check matters: with no rows, findLastCompletelyVisibleItemPosition gives
            // -1 and getItemCount() - 1 is also -1, so without it an empty list would keep asking
            // for more on every scroll.
            if (adapter.getItemCount() > 0 && layoutManager.findLastCompletelyVisibleItemPosition() >= adapter.getItemCount() - 1) {
                loadMoreComments();
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }
    };
    private LinearLayoutManager layoutManager;
    /**
     * Rows only grow by appending pages; the list lives in the fragment rather than the view, so
     * it survives the view being rebuilt.
     */
    private final List<DailyPoiCommentsListItemVO> poiComments = new ArrayList<>();
    /**
     * Set just before a request and cleared in both callbacks, so scroll events arriving while a
     * page is in flight do not start a second request.
     */
    private boolean loading = false;

    private RecyclerView.Adapter<ItemViewHolder> adapter = new RecyclerView.Adapter<ItemViewHolder>() {
        @Override
        public DailyPoiCommentsListFragment.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.daily_poi_comments_list_item_view, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            // The holder keeps its bound position so its click listener can look up the same row
            // in poiComments.
            holder.position = position;
            holder.bind(poiComments.get(position));
        }

        @Override
        public int getItemCount() {
            return poiComments.size();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.daily_poi_comments_list_fragment, container, false);
        initViews(view);
        // When the view is recreated with rows already held, no request is made and the adapter
        // shows the kept rows.
        if (poiComments.size() <= 0) {
            loadMoreComments();
        }
        return view;
    }

    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // The listener is attached before the adapter, so the first layout pass can already reach
        // it.
        recyclerView.setOnScrollListener(scrollListener);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }


    private void loadMoreComments() {
        if (loading) {
            return;
        }
        // If no "dailyCache" entry exists, nothing is requested and loading stays false, so a
        // later scroll tries again.
        if (ChufabaApplication.app.caches.containsKey("dailyCache")) {
            loading = true;
            DailyCache cache = (DailyCache) ChufabaApplication.app.caches.get("dailyCache");
            cache.getPoiCommentList(getLastDateParam(), new ResultCallback<List<DailyPoiCommentsListItemVO>>() {
                @Override
                public void onSuccess(int statusCode, List<DailyPoiCommentsListItemVO> response) {
                    handleComments(statusCode, response);
                }

                @Override
                public void onFailure(int statusCode, Throwable error) {
                    // Clearing the flag on failure lets the next scroll to the end retry with the
                    // same date.
                    loading = false;
                }

                public void handleComments(int statusCode, List<DailyPoiCommentsListItemVO> response) {
                    loading = false;
                    // A null or empty page leaves the list and adapter untouched, so reaching the
                    // end again repeats the request with the same last date.
                    if (response != null && response.size() > 0) {
                        poiComments.addAll(response);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

    }

    /**
     * Builds the date that the next page is requested from, as "yyyy.MM.dd". With no rows it is
     * today. Otherwise it is the last row's date, e.g. month 3, day 7 gives ".03.07". It is null
     * when the last row is null.
     */
    private String getLastDateParam() {
        String dateParam = null;
        if (poiComments == null || poiComments.size() == 0) {
            dateParam = CommonUtils.formatDate(new Date(), "yyyy.MM.dd");
        } else {
            DailyPoiCommentsListItemVO lastItem = poiComments.get(poiComments.size() - 1);
            if (lastItem != null) {
                dateParam = lastItem.year + "." + String.format("%02d", lastItem.month) + "." + String.format("%02d", lastItem.day);
            }
        }
        return dateParam;
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position stored by onBindViewHolder, so the click always reads the row
                // this holder currently shows.
                DailyPoiCommentsListItemVO item = poiComments.get(position);
                if (item != null) {
                    // "00" pads to at least two digits, so year 2016, month 3, day 7 gives
                    // "2016.03.07".
                    DecimalFormat format = new DecimalFormat("00");
                    ArrayList<String> pcIds = new ArrayList<>();
                    // Null entries in urls are dropped, so the activity gets only real ids.
                    for (String pcId : item.urls) {
                        if (pcId != null) {
                            pcIds.add(pcId);
                        }
                    }
                    // EXTRA_SHOW_LAST is always false from this list.
                    startActivity(new Intent(getActivity(), DailyPoiCommentsActivity.class).putExtra(DailyPoiCommentsActivity.EXTRA_DATE, format.format(item.year) + "." + format.format(item.month) + "." + format.format(item.day))
                            .putExtra(DailyPoiCommentsActivity.EXTRA_SHOW_LAST, false).putStringArrayListExtra(DailyPoiCommentsActivity.EXTRA_PC_URLS, pcIds));
                }
            }
        };

        private TextView yearMonthView;
        private TextView dayView;
        private BaseSimpleDraweeView image0View;
        private BaseSimpleDraweeView image1View;
        private BaseSimpleDraweeView image2View;

        public ItemViewHolder(View itemView) {
            super(itemView);
            yearMonthView = (TextView) itemView.findViewById(R.id.year_month);
            dayView = (TextView) itemView.findViewById(R.id.day);
            image0View = (BaseSimpleDraweeView) itemView.findViewById(R.id.image0);
            image1View = (BaseSimpleDraweeView) itemView.findViewById(R.id.image1);
            image2View = (BaseSimpleDraweeView) itemView.findViewById(R.id.image2);
            itemView.setOnClickListener(clickListener);
        }

        /**
         * Stays -1 until the first bind, and clicks read it, so a holder is only clickable in
         * practice once bound.
         */
        private int position = -1;
        private DecimalFormat format = new DecimalFormat("00");

        private void bind(DailyPoiCommentsListItemVO item) {
            // For year 2016 and month 3 the top label reads "2016.03", and day 7 shows as "07".
            yearMonthView.setText(format.format(item.year) + "." + format.format(item.month));
            dayView.setText(format.format(item.day));
            // images must hold at least three slots. Each slot is set to visible or gone on every
            // bind because recycled holders keep the previous row's visibility.
            if (item.images[0] != null) {
                image0View.setVisibility(View.VISIBLE);
                ImageUtils.displayImage(item.images[0], image0View);
            } else {
                image0View.setVisibility(View.GONE);
            }
            if (item.images[1] != null) {
                image1View.setVisibility(View.VISIBLE);
                ImageUtils.displayImage(item.images[1], image1View);
            } else {
                image1View.setVisibility(View.GONE);
            }
            if (item.images[2] != null) {
                image2View.setVisibility(View.VISIBLE);
                ImageUtils.displayImage(item.images[2], image2View);
            } else {
                image2View.setVisibility(View.GONE);
            }

        }
    }
}
