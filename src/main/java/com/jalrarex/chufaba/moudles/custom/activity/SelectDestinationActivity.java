/*
 * The screen lets the user pick trip destinations. onCreate reads the intent extras, registers
 * with EventBus and queues a request for the destination areas. When the response reaches
 * onSuccess, it builds one pager page per area, with a hot page in slot 0 when there is no
 * designer id, binds the tab titles and wires the bottom selection layout. Selection changes come
 * back in through the EventBus handler, the layout's removal callback and the two public notify
 * methods, each of which walks fragmentList. The next-step button sends the chosen places,
 * designer id, level index and custom type on to CalendarActivity.
 */
package com.jalrarex.chufaba.moudles.custom.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.EventBusModel;
import com.jalrarex.chufaba.model.allProduct.DesignerInfo;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.custom.ChooseDestinationLayout;
import com.jalrarex.chufaba.moudles.custom.adapter.SelectDesinationAdapter;
import com.jalrarex.chufaba.moudles.custom.fragment.SelectDestinationFragment;
import com.jalrarex.chufaba.moudles.custom.fragment.SelectDestinationHotFragment;
import com.jalrarex.chufaba.moudles.custom.model.DesignerHomeBean;
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;
import com.jalrarex.chufaba.moudles.custom.model.DestinationInfoListBean;
import com.jalrarex.chufaba.moudles.custom.model.HomeDataBean;
import com.jalrarex.chufaba.moudles.custom.model.StudioDetailBean;
import com.jalrarex.chufaba.moudles.custom.model.SynCity;
import com.jalrarex.chufaba.moudles.custom.utils.CustomOrderActUtils;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;
import com.jalrarex.common.utils.ListUtils;
import com.magicindicator.controller.MagicIndicator;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 选择出行目的地
 */
public class  SelectDestinationActivity extends BaseActivity {

    private MagicIndicator magicIndicator;

    private ViewPager viewPager;

    public ChooseDestinationLayout choose_destination_layout;

    private DesignerInfo.DesignerDetailInfo designerInfo;

    /**
     * Destination areas from the server, in pager order. onSuccess replaces this list only when
     * the response holds at least one area, so a null or empty response leaves it empty and no
     * pages are built.
     */
    private List<DestinationInfoListBean.DestinationInfoBean> areaList = new ArrayList<>();
    /**
     * Pager pages in display order, filled only in onSuccess; the notify methods and the
     * page-change listener index into it by position.
     */
    private List<Fragment> fragmentList = new ArrayList<Fragment>();
    /**
     * Tab labels, one per area. In the multi-area case area 0 gets a fixed label instead of its
     * own name.
     */
    private List<String> titles = new ArrayList<String>();
    /**
     * Carries the selection to the next screens. designer_id is set here in onCreate only on the
     * intent fallback path, and always at next step.
     */
    private DestinationBean destinationBean = new DestinationBean();
    private int TotalChildWidth = 0;
    /**
     * SELECT and UNSELECT are passed as the type argument to the hot fragment's notify methods.
     */
    private final int SELECT = 0;
    private final int UNSELECT = 1;
    private final int DEFAULT = 9;

    private Context mContext;
    private ViewGroup mTotalView;

    /**
     * Decides both the request's user_id and whether a hot page is added in onSuccess; ends up
     * empty or null when neither designerInfo nor the intent supplies an id.
     */
    public String designerId;
    public StudioDetailBean.SummaryBean summaryBean;

    private HttpTask httpTask;

    /**
     * Defaults to 0 when the extra is absent; forwarded to the next screen through
     * setCustomizeType.
     */
    private int customType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("out","=======SelectDestinationActivity");
        // The root is inflated with no parent and kept in mTotalView before it becomes the content
        // view.
        mTotalView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.znm_activity_select_destination, null);
        setContentView(mTotalView);

        setTitle("选择出行目的地 (1/3)");
        // The guard avoids registering twice, which greenrobot EventBus rejects with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        mContext = this;

        designerInfo = (DesignerInfo.DesignerDetailInfo) getIntent().getSerializableExtra("designerInfo");

        customType = getIntent().getIntExtra("customType", 0);

        // initViews must run before the SynCity preselection below, which needs
        // choose_destination_layout.
        initViews();
        // The id from designerInfo takes priority; only when it is empty is the designerId extra
        // read and copied into destinationBean.
        designerId = designerInfo != null ? designerInfo.designer_id : "";
        if(TextUtils.isEmpty(designerId)){
            designerId = getIntent().getStringExtra("designerId");
            destinationBean.designer_id = designerId;
        }

        // With no designer id the request asks for user_id 0, and onSuccess then adds the hot
        // page.
        if (!TextUtils.isEmpty(designerId)) {
            httpTask = new HttpTask(123, "httpGet",DestinationInfoListBean.class, taskListener, String.format("https://api.travelapp.example/v3/custom/TripPlace?user_id=%s",designerId));
        }else{
            httpTask = new HttpTask(123, "httpGet",DestinationInfoListBean.class,taskListener, String.format("https://api.travelapp.example/v3/custom/TripPlace?user_id=0"));
        }
        httpTask.setCancelled(true);
        // The response is read as a string and mapped to DestinationInfoListBean, which onSuccess
        // casts the result to.
        httpTask.model = BaseTask.HTTPMODEL.String;
        ChufabaApplication.app.addTask(httpTask);


        SynCity synCity = (SynCity)getIntent().getSerializableExtra("SynCity");

        // Cities passed in as SynCity are shown as already selected, but only when their data list
        // is non-empty.
        if(synCity != null && !ListUtils.isEmpty(synCity.getData()) && choose_destination_layout != null) {
            choose_destination_layout.setSelectedPlaces(synCity.data);
        }

        // Registered with CustomOrderActUtils here and removed again in onDestroy.
        CustomOrderActUtils.add(this);
    }


    @Override
    public void onSuccess(BaseTask task, Object result) {

        super.onSuccess(task, result);

        // With no designer id the hot fragment takes fragment slot 0. The multi-area branch below
        // then adds no fragment for area 0 and relies on this slot to line up fragment indexes with
        // area indexes.
        if (TextUtils.isEmpty(designerId)) {
            fragmentList.add(new SelectDestinationHotFragment());
        }

        DestinationInfoListBean destinationInfoListBean = (DestinationInfoListBean) result;

        if(destinationInfoListBean != null && destinationInfoListBean.getData() != null && destinationInfoListBean.getData().size() > 0){
            areaList = destinationInfoListBean.getData();
        }

        if (!ListUtils.isEmpty(areaList)) {
            // Keeps every area page alive as the user swipes, so the notify loops act on existing
            // fragments.
            viewPager.setOffscreenPageLimit(areaList.size());
            if(areaList.size() > 1) {
                for (int i = 0; i < areaList.size(); i++) {
                    DestinationInfoListBean.DestinationInfoBean bean = areaList.get(i);
                    ArrayList<DestinationInfoListBean.DestItemBean> destItemBeans = bean.getArea();
                    // The first sub-area of each area is marked selected by default; get(0)
                    // expects every area to have at least one sub-area.
                    DestinationInfoListBean.DestItemBean destandItemBeanDefault = destItemBeans.get(0);
                    destandItemBeanDefault.isSelected = true;

                    com.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView simplePagerTitleView
                            = new com.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView(mContext);
                    simplePagerTitleView.setTextSize(12);
                    simplePagerTitleView.setText(bean.getName());
                    // Example with three areas A, B, C: titles become [fixed label, B, C].
                    // Fragments are [F0, F1, F2] with a designer id, or [Hot, F1, F2] without one.
                    if(i > 0) {
                        titles.add(bean.getName());
                        fragmentList.add(SelectDestinationFragment.getInstance(i, areaList.get(i).getArea()));
                    }else{
                        titles.add("推荐");
                        if (!TextUtils.isEmpty(designerId)) {
                            fragmentList.add(SelectDestinationFragment.getInstance(i, areaList.get(i).getArea()));
                        }
                    }

                }
            }else{
                // A single area keeps its own name as title and always gets a per-area fragment.
                for (int i = 0; i < areaList.size(); i++) {
                    DestinationInfoListBean.DestinationInfoBean bean = areaList.get(i);
                    titles.add(bean.getName());
                    ArrayList<DestinationInfoListBean.DestItemBean> destItemBeans = bean.getArea();
                    DestinationInfoListBean.DestItemBean destandItemBeanDefault = destItemBeans.get(0);
                    destandItemBeanDefault.isSelected = true;
                    fragmentList.add(SelectDestinationFragment.getInstance(i, areaList.get(i).getArea()));

                }
            }

            SelectDesinationAdapter adapter = new SelectDesinationAdapter(getSupportFragmentManager(), fragmentList);
            viewPager.setAdapter(adapter);
            // With one area there is nothing to switch between, so the tab strip is hidden.
            if(areaList.size() <= 1) {
                magicIndicator.setVisibility(View.GONE);
            }else{
                magicIndicator.setVisibility(View.VISIBLE);
            }
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Skips positions with no matching area, such as a page beyond areaList's
                    // size.
                    if (position >= areaList.size()) {
                        return;
                    }
                    ArrayList<DestinationInfoListBean.DestItemBean> destItemBeans = areaList.get(position).getArea();

                    // Page 0 is never loaded here. Any other page requests its city data once,
                    // using its first sub-area's place id. loadHeadData then turns true, so later
                    // visits skip the request. The cast expects a per-area fragment at that
                    // position.
                    if (null != destItemBeans && destItemBeans.size() > 0 && position > 0) {
                        if (!areaList.get(position).loadHeadData) {
                            SelectDestinationFragment selectDestinationFragment = (SelectDestinationFragment) fragmentList.get(position);
                            selectDestinationFragment.initRequestCityData(destItemBeans.get(0).getPlace_id());
                            areaList.get(position).loadHeadData = !areaList.get(position).loadHeadData;
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            choose_destination_layout.setOnNextStepClickListener(new ChooseDestinationLayout.OnNextStepClickListener() {
                @Override
                public void onNextStepClick(ArrayList<DestinationBean.DestinationItemBean> data) {
                    // Builds the payload for the next step. A missing level index becomes -1 here,
                    // while the search path uses 0.
                    destinationBean.data = data;
                    destinationBean.designer_id = designerId;
                    destinationBean.index = getIntent().getIntExtra("designerLevelIndex", -1);
                    destinationBean.setCustomizeType(customType);
                    // An empty selection stays on this screen and shows a toast instead of moving
                    // on.
                    if (data.size() > 0) {
                        //目的地选择去第二步上传日期
                        CalendarActivity.enter(mContext, destinationBean);
                    } else {
                        ToastUtils.showMessage("请选择目的地");
                    }
                }
            });

            // Both removal overloads ignore their type argument and mark the place UNSELECT across
            // all pages.
            choose_destination_layout.setOnRemoveDestinationListener(new ChooseDestinationLayout.OnRemoveDestinationListener() {
                @Override
                public void onRemoveDestination(String placeId, String placeName) {
                    fragmentNotifyDataSetChanged(null,placeId, placeName, UNSELECT);
                }

                @Override
                public void onRemoveDestination(String placeId, String placeName, int type) {
                    fragmentNotifyDataSetChanged(null,placeId, placeName, UNSELECT);
                }
            });

            // Binds the tab titles to the pager and indicator; this runs only when at least one
            // area arrived.
            com.magicindicator.buildins.commonnavigator.NavigatorHelper.getInstance().bind(mContext,titles,viewPager,magicIndicator);
        }
    }

    private void initViews() {
        magicIndicator = (MagicIndicator) findViewById(R.id.viewpager_magic_indicator);
        viewPager = (ViewPager) findViewById(R.id.select_destination_pager);
        choose_destination_layout = (ChooseDestinationLayout) findViewById(R.id.choose_destination_layout);
    }

    /**
     * Delivered on the main thread. It first syncs the bottom layout with the event's selection,
     * then refreshes every page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EventBusModel.UpdateSelectedDestination model) {
        if (choose_destination_layout != null) {
            choose_destination_layout.setSelectedPlaces(model.selectedDestination);
        }
        if (fragmentList != null && fragmentList.size() > 0) {
            for (int i = 0; i < fragmentList.size(); i++) {
                // With a non-empty selection the hot page gets one SELECT call per selected place,
                // and per-area pages refresh once per place. Example: two places give the hot page
                // two calls and each area page two refreshes. With an empty or null selection the
                // hot page gets empty id and name with SELECT.
                if (model.selectedDestination != null && model.selectedDestination.size() > 0) {
                    for(DestinationBean.DestinationItemBean bean : model.selectedDestination){
                        if(fragmentList.get(i) instanceof SelectDestinationHotFragment) {
                            ((SelectDestinationHotFragment) fragmentList.get(i)).notifyDataSetChanged(bean.getPlace_id(), bean.getPlace_name_cn(), SELECT);
                        }else if(fragmentList.get(i) instanceof SelectDestinationFragment){
                            ((SelectDestinationFragment) fragmentList.get(i)).notifyDataSetChanged();
                        }
                    }

                } else if (fragmentList.get(i) instanceof SelectDestinationHotFragment) {
                    ((SelectDestinationHotFragment) fragmentList.get(i)).notifyDataSetChanged("", "", SELECT);
                }else if(fragmentList.get(i) instanceof SelectDestinationFragment){
                    ((SelectDestinationFragment) fragmentList.get(i)).notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Public entry for pushing one place change to all pages: the hot page gets the id, name and
     * type, and the other pages simply refresh.
     */
    public void SelectPlacesNotifyDataSetChanged(String placeId, String placeName, int type) {
        if (fragmentList != null && fragmentList.size() > 0) {
            for (int i = 0; i < fragmentList.size(); i++) {
                if (fragmentList.get(i) instanceof SelectDestinationHotFragment) {
                    ((SelectDestinationHotFragment) fragmentList.get(i)).notifyDataSetChanged(placeId, placeName, type);
                }else if(fragmentList.get(i) instanceof SelectDestinationFragment){
                    ((SelectDestinationFragment) fragmentList.get(i)).notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Deregistered from CustomOrderActUtils before super.onDestroy; EventBus unregistration
        // follows it.
        CustomOrderActUtils.remove(this);
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Supplies only customType, so designerId stays empty, the request uses user_id 0 and the hot
     * page is added.
     */
    public static void enter(Context context, int customType) {
        Intent intent = new Intent(context, SelectDestinationActivity.class);
        intent.putExtra("customType",customType);
        context.startActivity(intent);
    }

    /**
     * designerId feeds the request and destinationBean through the intent fallback in onCreate.
     */
    public static void enter(Context context, String designerId,String studioId) {
        Intent intent = new Intent(context, SelectDestinationActivity.class);
        intent.putExtra("designerId", designerId);
        intent.putExtra("studioId", studioId);
        context.startActivity(intent);
    }

    /**
     * No designer id extra here, so onCreate takes the user_id 0 path with the hot page.
     */
    public static void enter(Context context, StudioDetailBean.SummaryBean studioInfo) {
        Intent intent = new Intent(context, SelectDestinationActivity.class);
        intent.putExtra("studioInfo", studioInfo);
        context.startActivity(intent);
    }

    /**
     * designerLevelIndex is read later, at next step and when opening search.
     */
    public static void enter(Context context, int designerLevelIndex, DestinationBean destinationBean, boolean isHomeSearch) {
        Intent intent = new Intent(context, SelectDestinationActivity.class);
        intent.putExtra("designerLevelIndex", designerLevelIndex);
        intent.putExtra("destinationInfo", destinationBean);
        intent.putExtra("isHomeSearch", isHomeSearch);
        context.startActivity(intent);
    }

    /**
     * The designerId extra is what onCreate falls back to when designerInfo is absent.
     */
    public static void enter(Context context, DesignerHomeBean.DesignerHomeItemBean designerBean, HomeDataBean.SummaryBean studioInfo,String designerId) {
        Intent intent = new Intent(context, SelectDestinationActivity.class);
        intent.putExtra("designerBean", designerBean);
        intent.putExtra("studioInfo", studioInfo);
        intent.putExtra("designerId", designerId);
        context.startActivity(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // onPrepareOptionsMenu can run every time the menu is shown, so the menu is inflated only
        // while its search item is missing, avoiding duplicate items.
        if (menu.findItem(R.id.znm_search_menu_id) == null) {
            getMenuInflater().inflate(R.menu.znm_search, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.znm_search_menu_id) {
            //点击搜索
            if(choose_destination_layout != null){
                //目的地搜索页面
                destinationBean.data = (ArrayList<DestinationBean.DestinationItemBean>) choose_destination_layout.getSelectedPlaces();
                // The current selection, level index (default 0) and custom type go into
                // destinationBean, which the search screen receives.
                destinationBean.index = getIntent().getIntExtra("designerLevelIndex", 0);
                destinationBean.setCustomizeType(customType);
                PlaceSearchActivity.enter(mContext, getIntent().getIntExtra("designerLevelIndex", 0), destinationBean);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * For the hot page, a non-empty selection list wins. Otherwise a non-empty id and name are
     * passed with the type, and with neither the page just refreshes.
     */
    public void fragmentNotifyDataSetChanged(ArrayList<DestinationBean.DestinationItemBean> selectedDestination,String placeId, String placeName, int type) {
        if(!ListUtils.isEmpty(fragmentList)){
            for(int i = 0;i < fragmentList.size(); i++){
                // The hot fragment gets the selection details. Every other slot is cast to the
                // per-area fragment.
                if(fragmentList.get(i) instanceof SelectDestinationHotFragment) {
                    if(!ListUtils.isEmpty(selectedDestination)) {
                        ((SelectDestinationHotFragment) fragmentList.get(i)).notifyDataSetChanged(selectedDestination);
                    }else if(!TextUtils.isEmpty(placeId) && !TextUtils.isEmpty(placeName)){
                        ((SelectDestinationHotFragment) fragmentList.get(i)).notifyDataSetChanged(placeId, placeName, type);
                    }else{
                        ((SelectDestinationHotFragment)fragmentList.get(i)).notifyDataSetChanged();
                    }
                }else{
                    ((SelectDestinationFragment)fragmentList.get(i)).notifyDataSetChanged();
                }
            }
        }
    }

}
