/*
 * Shows the hot destinations list for the destination picker. It requests recommended places once
 * when the view is created, and on a successful non-empty response it stores the groups in
 * countryList and binds them. Each row is one group with a title, a place count, an optional
 * description and a nested two-column grid of places built from the group's area list. Tapping a
 * place flips its isSelected flag and reports the change to the host SelectDestinationActivity.
 * The notifyDataSetChanged overloads let outside code clear, set or replay selection state on the
 * shared countryList and then rebind through setRvAdapter.
 */
package com.jalrarex.chufaba.moudles.custom.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.moudles.custom.activity.SelectDestinationActivity;
import com.jalrarex.chufaba.moudles.custom.adapter.BaseQuickAdapter;
import com.jalrarex.chufaba.moudles.custom.adapter.RecyclerBaseViewHolder;
import com.jalrarex.chufaba.moudles.custom.adapter.UniversalItemDecoration;
import com.jalrarex.chufaba.moudles.custom.listener.OnRecyclerViewItemClickListener;
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;
import com.jalrarex.chufaba.moudles.custom.model.DestinationHotBean;
import com.jalrarex.chufaba.moudles.custom.view.NetworkImageView;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;
import com.jalrarex.common.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 定制热门目的地
 */

public class SelectDestinationHotFragment extends com.jalrarex.chufaba.moudles.base.BaseFragment {
    // 目的地选择 —— 热门目的地
    private SelectDestinationActivity destinationActivity;
    private RecyclerView hotRecyclerView;
    /**
     * Holds the last non-empty data list from the server and is null until the first successful
     * response. It is the one place selection state lives: the adapters read it and every
     * notifyDataSetChanged overload changes it.
     */
    private List<DestinationHotBean.DestinationHotInfoBean> countryList;
    private HttpTask httpTask;

    private View mContentView;

    // 0 加入 1 删除
    private final int SELECT = 0;
    private final int UNSELECT = 1;
    /**
     * Used when replaying a list of already selected places; in the matcher it sets isSelected to
     * true exactly as SELECT does.
     */
    private final int DEFAULT = 2;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast makes attaching to any other activity type throw ClassCastException. The
        // reference is later used as adapter context and as the target of selection callbacks.
        destinationActivity = (SelectDestinationActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_hot_destination_select, container, false);
        // initView reads mContentView, so the layout must be inflated before this call.
        initView();
        return mContentView;
    }

    protected void initView() {
        hotRecyclerView = (RecyclerView) mContentView.findViewById(R.id.hot_recycler_view);
        hotRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Request id 1010 fetches the recommended places with a GET. DestinationHotBean is the
        // result class that onSuccess checks for before using the data.
        HttpTask httpTask = HttpTask.obtain(1010, "httpGet", DestinationHotBean.class, taskListener,
                "https://api.tripplanner.example/v3/custom/recommendplace");
        httpTask.setCancelled(true);
        ChufabaApplication.app.addTask(httpTask);
    }

    @Override
    public void onSuccess(BaseTask task, Object object) {
        super.onSuccess(task, object);
        // Responses of another type, or with null or empty data, are ignored. countryList keeps
        // its old value and no adapter is created or updated.
        if (object != null && object instanceof DestinationHotBean) {
            if (!ListUtils.isEmpty(((DestinationHotBean) object).data)) {
                countryList = ((DestinationHotBean) object).data;
                setRvAdapter();
            }
        }
    }

    @Override
    public void onFail(BaseTask task, Exception exception) {
        super.onFail(task, exception);
    }

    public void setRvAdapter() {
        int margin = DisplayUtil.dpToPx(12);
        // The cell image width is half of the screen width minus 60 dp, and the height keeps a
        // 1.56 ratio. For example, on a 1080 px screen where 60 dp is 180 px, the width is (1080 -
        // 180) / 2 = 450 and the height is (int)(450 / 1.56) = 288.
        final int iconWidth = (DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(60)) / 2;
        final int iconHeight = (int) (iconWidth / 1.56f);
        final int width = (DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(60)) / 2;
        // The outer adapter is cached in the RecyclerView's tag. Only the first call builds it;
        // later calls just hand the current countryList to updateItems.
        BaseQuickAdapter<DestinationHotBean.DestinationHotInfoBean> baseQuickAdapter = (BaseQuickAdapter<DestinationHotBean.DestinationHotInfoBean>) hotRecyclerView.getTag();
        if (baseQuickAdapter == null) {
            baseQuickAdapter = new BaseQuickAdapter<DestinationHotBean.DestinationHotInfoBean>(destinationActivity, countryList) {
                @Override
                protected int attachLayoutRes() {
                    return R.layout.item_hot_country_layout;
                }

                @Override
                protected void convert(RecyclerBaseViewHolder holder, final DestinationHotBean.DestinationHotInfoBean item) {
                    holder.setText(R.id.hot_title, item.title);
                    // Shows the group's place count after a slash, for example "  /8" for eight
                    // places; area must not be null here.
                    holder.setText(R.id.hot_total, "  /" + item.area.size());
                    if (!TextUtils.isEmpty(item.desc)) {
                        holder.setText(com.jalrarex.chufaba.R.id.desc_text, item.desc);
                        holder.setVisible(com.jalrarex.chufaba.R.id.desc_text, true);
                    } else {
                        holder.setVisible(com.jalrarex.chufaba.R.id.desc_text, false);
                    }
                    RecyclerView gridView = (RecyclerView) holder.getView(R.id.hot_gridview);
                    // Row views are recycled, so the nested grid may already carry an adapter in
                    // its tag from an earlier group. That adapter is reused and given this group's
                    // area instead of setting up the grid again.
                    BaseQuickAdapter<DestinationBean.DestinationItemBean> gridViewAdapter = (BaseQuickAdapter<DestinationBean.DestinationItemBean>) gridView.getTag();
                    if (gridViewAdapter == null) {
                        gridViewAdapter = new BaseQuickAdapter<DestinationBean.DestinationItemBean>(mContext, item.area) {
                            @Override
                            protected int attachLayoutRes() {
                                return R.layout.item_select_destination_city;
                            }

                            @Override
                            protected void convert(RecyclerBaseViewHolder holder, final DestinationBean.DestinationItemBean item) {
                                holder.displayImage(R.id.city_icon, item.place_img, iconWidth, iconHeight);
                                holder.setText(R.id.city_name_cn, item.place_name_cn);
                                holder.setText(R.id.city_desc_text, item.info);
                                holder.setVisible(R.id.city_desc_text, !TextUtils.isEmpty(item.info));
                                holder.setTextFonsApe(R.id.city_name_en, item.place_name_en);
                                NetworkImageView networkImageView = (NetworkImageView) holder.getView(R.id.city_icon);
                                networkImageView.setAspectRatio(1.56f);
                                if (item.isSelected) {
                                    holder.setVisible(R.id.city_icon_ok, true);
                                    holder.setBackgroundRes(R.id.select_city_root_layout, R.drawable.select_city_bg);
                                } else {
                                    holder.setVisible(R.id.city_icon_ok, false);
                                    holder.setBackgroundRes(R.id.select_city_root_layout, R.drawable.item_place_unselected_bg);
                                }
                            }
                        };
                        // The layout manager, spacing decoration and fixed size are set only once
                        // per grid view. Calling addItemDecoration again on every bind would stack
                        // the spacing.
                        gridView.setLayoutManager(new GridLayoutManager(mContext, 2, LinearLayoutManager.VERTICAL, false));
                        gridView.addItemDecoration(new UniversalItemDecoration(DisplayUtil.dpToPx(12), DisplayUtil.dpToPx(12), false));
                        gridView.setHasFixedSize(true);
                        gridView.setTag(gridViewAdapter);
                        gridView.setAdapter(gridViewAdapter);
                    } else {
                        Log.i("out", "===========");
                        gridViewAdapter.updateItems(item.area);
                    }
                    // The listener is replaced on every bind, not only at creation, so the closure
                    // captures this row's item. Otherwise a recycled grid would toggle places of
                    // the group it showed before.
                    gridViewAdapter.setOnItemClickListener(new OnRecyclerViewItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            if (!ListUtils.isEmpty(item.area)) {
                                // The tap flips the flag in the shared model first, and flag is
                                // derived from the new value: a place that is now selected gives
                                // SELECT (0), and one that is now cleared gives UNSELECT (1).
                                item.area.get(position).isSelected = !item.area.get(position).isSelected;
                                int flag = item.area.get(position).isSelected ? SELECT : UNSELECT;
                                // If the activity or its layout is missing, the model flag is
                                // still flipped but nothing is reported.
                                if (destinationActivity != null && destinationActivity.choose_destination_layout != null) {
                                    if (!ListUtils.isEmpty(item.area)) {
                                        if (item.area.get(position).isSelected) {
                                            // The host's selected-places layout is told to add or
                                            // remove this place so it matches the new flag.
                                            destinationActivity.choose_destination_layout.updateSelectedPlaces(item.area.get(position), true);
                                        } else {
                                            destinationActivity.choose_destination_layout.updateSelectedPlaces(item.area.get(position), false);
                                        }
                                    }
                                    // Passes place_id, place_name_cn and flag to the activity,
                                    // with null as the first argument.
                                    destinationActivity.fragmentNotifyDataSetChanged(null, item.area.get(position).place_id, item.area.get(position).place_name_cn, flag);
                                }
                            }
                        }
                    });
                }
            };
            // An empty TextView 24 dp high is added as a footer, leaving blank space below the
            // last group.
            TextView textView = new TextView(destinationActivity);
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(24)));
            baseQuickAdapter.addFooterView(textView);
            hotRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            hotRecyclerView.setTag(baseQuickAdapter);
            hotRecyclerView.setAdapter(baseQuickAdapter);
        } else {
            baseQuickAdapter.updateItems(countryList);
        }
    }

    /**
     * Clears isSelected on every place in every group, then rebinds through setRvAdapter.
     */
    public void notifyDataSetChanged() {
        if (!ListUtils.isEmpty(countryList)) {
            for (DestinationHotBean.DestinationHotInfoBean destinationHotInfoBean : countryList) {
                if (!ListUtils.isEmpty(destinationHotInfoBean.area)) {
                    for (DestinationBean.DestinationItemBean areaBean : destinationHotInfoBean.area) {
                        areaBean.isSelected = false;
                    }
                }
            }
        }
        setRvAdapter();
    }

    /**
     * Resets all flags, then replays selectedPlaceList by calling the three-argument overload with
     * DEFAULT for each place; each of those calls rebinds. An empty list rebinds once directly
     * instead. selectedPlaceList must not be null, because it is iterated without a check.
     */
    public void notifyDataSetChanged(ArrayList<DestinationBean.DestinationItemBean> selectedPlaceList) {
        if (!ListUtils.isEmpty(countryList)) {
            for (DestinationHotBean.DestinationHotInfoBean destinationHotInfoBean : countryList) {
                if (!ListUtils.isEmpty(destinationHotInfoBean.area)) {
                    for (DestinationBean.DestinationItemBean areaBean : destinationHotInfoBean.area) {
                        areaBean.isSelected = false;
                    }
                }
            }
            if (selectedPlaceList.isEmpty()) {
                setRvAdapter();
            }
        }
        // When countryList is empty the replay still runs, but each call matches nothing and does
        // not rebind.
        for (DestinationBean.DestinationItemBean itemBean : selectedPlaceList) {
            notifyDataSetChanged(itemBean.place_id, itemBean.place_name_cn, DEFAULT);
        }
    }

    /**
     * Applies flag to every place whose place_id and place_name_cn both match, in every group, so
     * a place listed under two hot groups changes in both. A flag other than SELECT, UNSELECT or
     * DEFAULT changes nothing but still triggers the rebind.
     */
    public void notifyDataSetChanged(String place_id, String place_name_cn, int flag) {
        if (!ListUtils.isEmpty(countryList)) {
            for (int i = 0; i < countryList.size(); i++) {
                DestinationHotBean.DestinationHotInfoBean destinationHotInfoBean = countryList.get(i);
                if (!ListUtils.isEmpty(destinationHotInfoBean.area)) {
                    for (int k = 0; k < destinationHotInfoBean.area.size(); k++) {
                        DestinationBean.DestinationItemBean areaBean = destinationHotInfoBean.area.get(k);
                        switch (flag) {
                            case SELECT:
                                if (areaBean.place_id.equals(place_id) && areaBean.place_name_cn.equals(place_name_cn)) {
                                    areaBean.isSelected = true;
                                }
                                break;
                            case UNSELECT:
                                if (areaBean.place_id.equals(place_id) && areaBean.place_name_cn.equals(place_name_cn)) {
                                    areaBean.isSelected = false;
                                }
                                break;
                            case DEFAULT:
                                if (areaBean.place_id.equals(place_id) && areaBean.place_name_cn.equals(place_name_cn)) {
                                    areaBean.isSelected = true;
                                }
                                break;
                        }
                    }
                }
            }
            // Rebinds only when there is data; setRvAdapter then pushes the changed flags through
            // updateItems.
            setRvAdapter();
        }
    }
}
