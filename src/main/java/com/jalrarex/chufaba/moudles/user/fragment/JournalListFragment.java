/*
 * Shows a profile tab's list of trip plans as 16:9 cover cards, in one of two modes chosen in
 * onCreate from the parent ProfileFragment. In own-profile mode, loadJournals builds the rows from
 * local data: the user's plans, active partner plans, each plan's journal publish state and
 * location count. It reloads on local plan and journal broadcasts and after long-click menu
 * changes. In the other mode, rows come from setDiscoveryItems, and the scroll listener pages in
 * more through UserApi, using the last row's id. The journals list is shared by the adapter, the
 * click handlers, the long-click handler and paging. applyScrollY, setScrollY and setHeaderHeight
 * keep the list's spacer header and scroll position in step with the parent's collapsing header.
 */
package com.jalrarex.chufaba.moudles.user.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.connection.ApiCallbacks;
import com.jalrarex.chufaba.connection.UserApi;
import com.jalrarex.chufaba.model.Journal;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Partner;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.VO.ProfileJournalListItemVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.model.service.JournalService;
import com.jalrarex.chufaba.model.service.LocationService;
import com.jalrarex.chufaba.model.service.PartnerService;
import com.jalrarex.chufaba.model.service.PlanDestinationService;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.journal.JournalEditActivity;
import com.jalrarex.chufaba.moudles.plan.PlanDetailActivity;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;
import com.jalrarex.common.base.FlexibleSpaceWithImageBaseFragment;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Must be hosted as a child of ProfileFragment, because onCreate, initViews and applyScrollY cast
 * getParentFragment() to it; onCreate and initViews call it without a null check.
 */
public class JournalListFragment extends FlexibleSpaceWithImageBaseFragment {

    private ObservableListView listView;

    private RelativeLayout emptyView;

    /**
     * A transparent spacer row, first in the list, whose height follows the parent's header so
     * that the cards start below it. setHeaderHeight resizes it.
     */
    private View headerView;

    /**
     * Reads journals directly, so every change to that list must be followed by
     * notifyDataSetChanged, which also reorders the list and updates the empty view.
     */
    public JournalListAdapter adapter;
    /**
     * Spinner in the non-selectable footer, shown only while a page request is in flight.
     */
    private ProgressBar loadingMoreView;
    /**
     * Only used as the target user for paging requests; set from the "uid" argument, from saved
     * state or from setUserId.
     */
    private int userId;
    private ProfileFragment.TabCountListener countListener;
    /**
     * Server-side total passed to setDiscoveryItems; the scroll listener stops paging once
     * journals.size() reaches it.
     */
    private int totalCount;
    /**
     * Single backing list for the adapter, openItem, getPlanAt and the long-click handler; it is
     * cleared and refilled in place, never replaced, so holders of the reference stay valid.
     */
    private final List<ProfileJournalListItemVO> journals = new ArrayList<>();
    /**
     * Number of stored locations per local plan id, filled only by loadJournals; it stays empty in
     * other-user mode.
     */
    private HashMap<Integer, Integer> locationCounts = new HashMap<>();

    private boolean isOwnProfile = false;

    private TextView emptyText;
    /**
     * Headers plus footers in the list, subtracted from ListView's totalItemCount to get the
     * number of data rows; with one spacer and one footer it is 2.
     */
    private int headerFooterCount;
    /**
     * Created only in own-profile mode, so it is null otherwise.
     */
    private JournalListLongClickHandler itemMenu;

    /**
     * Only the presence of the "cu" key matters, because onCreate tests containsKey and never
     * reads the value.
     */
    public static JournalListFragment newOwnInstance() {
        final JournalListFragment fragment = new JournalListFragment();
        Bundle b = new Bundle();
        b.putInt("cu", -123);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * No "cu" key is written, so onCreate reads this as another user's profile and takes the id
     * from "uid".
     */
    public static JournalListFragment newInstance(int userId) {
        final JournalListFragment fragment = new JournalListFragment();
        Bundle b = new Bundle();
        b.putInt("uid", userId);
        fragment.setArguments(b);
        return fragment;
    }
    
    /**
     * Decides the mode and, in own-profile mode, loads the local rows and starts listening for
     * changes before any view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	Bundle args = getArguments();
    	if (args != null) {
    		// A missing "uid" gives -1.
    		isOwnProfile = args.containsKey("cu");
    		if (!isOwnProfile)
    			userId = args.getInt("uid", -1);
    	}

    	// Saved state is read after the arguments, so after a recreation it takes precedence over
    	// them.
    	if (savedInstanceState != null) {
    		isOwnProfile = savedInstanceState.containsKey("cu");
    		if (!isOwnProfile)
    			userId = savedInstanceState.getInt("uid", -1);
    	}

        // The parent's isCurrentUser has the final word, replacing whatever the arguments or saved
        // state gave.
        ProfileFragment parent = (ProfileFragment) getParentFragment();
        isOwnProfile = parent.isCurrentUser;
    	
        if (isOwnProfile) {
	        loadJournals();
	        // Fires only if setCountListener was called before onCreate; refreshList reports again
	        // later.
	        if (countListener != null) {
	        	countListener.onCountChanged(journals.size());
	        }
	
	        IntentFilter filter = new IntentFilter();
	        filter.addAction(BroadcastActions.journalStatusChangedAction);
	        filter.addAction(BroadcastActions.planChangedAction);
	        // Registered only in own-profile mode; onDestroy unregisters under the same check, so
	        // isOwnProfile must not change between the two.
	        LocalBroadcastManager.getInstance(ChufabaApplication.getContext()).registerReceiver(planChangedReceiver, filter);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Writes the same keys that onCreate reads back: "cu" as a flag, or "uid" with the user
    	// id.
    	if (isOwnProfile)
    		outState.putInt("cu", 1);
    	else
    		outState.putInt("uid", userId);
    	super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        if (isOwnProfile) {
            LocalBroadcastManager.getInstance(ChufabaApplication.getContext()).unregisterReceiver(planChangedReceiver);
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.journal_fragement_layout, container, false);
        initViews(v);
        return v;
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	// Clears the application-wide plan cache on every return to this screen.
    	ChufabaApplication.mPlanCache.resetCache();
    	LogUtils.debug("onResume >", "onResume >> ");
    }

    private void initViews(View rootView) {
        emptyView = (RelativeLayout) rootView.findViewById(R.id.common_relative_default);
        emptyText = (TextView) rootView.findViewById(R.id.common_txt_default);
        listView = (ObservableListView) rootView.findViewById(R.id.scroll);
        listView.setOnItemClickListener(itemClickListener);

        // Long-press menu actions on plans exist only for the user's own list.
        if (isOwnProfile) {
            itemMenu = new JournalListLongClickHandler(getActivity(), this, journals);
            itemMenu.setListener(itemMenuCallback);
            listView.setOnItemLongClickListener(itemMenu);
        }
        
        listView.setScrollViewCallbacks(this);

        // headerView
        int heightOfHeaderView = headerHeight;
        // The spacer gets the base class's current headerHeight; later changes arrive through
        // setHeaderHeight.
        headerView = new View(getActivity());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                heightOfHeaderView);
        headerView.setLayoutParams(params);
        headerView.setBackgroundColor(getResources().getColor(R.color.transparent));
        // A click that does reach the item listener at the spacer maps to index -1, which openItem
        // ignores.
        headerView.setClickable(true);
        listView.addHeaderView(headerView);

        // Lets the parent's root view take over touch events, so that a vertical drag can move the
        // parent's header instead of only the list.
        ViewGroup parentViewGroup = (ViewGroup) ((ProfileFragment)getParentFragment()).getViewById(R.id.root);
        listView.setTouchInterceptionViewGroup(parentViewGroup);

        Bundle args = getArguments();
        // ARG_SCROLL_Y restores a scroll position. The row offset is applied after the first
        // layout, because setSelectionFromTop needs the list's children to be measured.
        if (args != null && args.containsKey("ARG_SCROLL_Y")) {
            final int scrollY = args.getInt("ARG_SCROLL_Y", 0);
            ScrollUtils.addOnGlobalLayoutListener(listView, new Runnable() {
                @Override
                @SuppressLint("NewApi")
                public void run() {
                    // Scrolls the spacer row partly out of view. For example, with a 600 px
                    // header, a scrollY of 700 gives an offset of 100, so the spacer's top sits at
                    // -100.
                    int offset = scrollY % heightOfHeaderView;
                    listView.setSelectionFromTop(0, -offset);
                }
            });
            applyScrollY(scrollY, rootView);
        } else {
            applyScrollY(0, rootView);
        }
        adapter = new JournalListAdapter();
        listView.setAdapter(adapter);
        // Added with isSelectable false, so the footer never produces item clicks.
        View footerView = View.inflate(getActivity(), R.layout.view_footer, null);
        loadingMoreView = (ProgressBar) footerView.findViewById(R.id.loading_more_view);
        loadingMoreView.setVisibility(View.GONE);
        listView.addFooterView(footerView, null, false);

        // Must run after both the spacer and the footer are added, or the paging check in onScroll
        // would miscount the data rows.
        headerFooterCount = listView.getHeaderViewsCount() + listView.getFooterViewsCount();

        listView.setOnScrollListener(scrollListener);

        // In own-profile mode loadJournals already ran in onCreate, so the adapter may have rows
        // here; in other-user mode it is empty until setDiscoveryItems.
        if (adapter.getCount() > 0)
            emptyView.setVisibility(View.GONE);
        else {
            emptyView.setVisibility(View.VISIBLE);
            if (ChufabaApplication.getCurrentUser() != null)
                emptyText.setText("暂无行程");
            else
                emptyText.setText(getResources().getString(R.string.journal_fragment_default_plan_unlogin));
        }
        updateEmptyView();

        // Runs last, so the background translation and parent sync end at the saved ARG_SCROLL_Y,
        // or at scroll 0 when none was given. The layout listener still sets the list offset.
        applyScrollY(args != null ? args.getInt("ARG_SCROLL_Y", 0) : 0, rootView);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // ListView positions count the spacer, so it is subtracted to index journals; a tap on
            // the spacer becomes -1.
            int itemPosition = position - listView.getHeaderViewsCount();
            openItem(itemPosition);
        } 
     };

    private PlanDestinationService planDestinationService = new PlanDestinationService();

    /**
     * Rebuilds journals and locationCounts from local storage: the user's plans, plus the plans of
     * active partnerships looked up by server id, or the plans stored under account 0 when nobody
     * is logged in. It only works in own-profile mode and is synchronous.
     */
    public void loadJournals() {
    	if (!isOwnProfile)
    		return;
        journals.clear();
        locationCounts.clear();
        List<Plan> plans;
        // planService is created only on this branch, where it resolves the partner plans.
        if (ChufabaApplication.getCurrentUser() != null) {
            PlanService planService = new PlanService();
            plans = new PlanService().getPlans(ChufabaApplication.getCurrentUser().main_account);
            if (plans == null) {
                plans = new ArrayList<>();
            }
            // 加入我的协作行程
            PartnerService partnerService = new PartnerService();
            // Each active partnership adds its plan when the plan exists locally; a null partner
            // or an unknown plan_id is skipped.
            final List<Partner> partners = partnerService.getActivePartners(ChufabaApplication.getCurrentUser().main_account);
            if (!CommonUtils.isCollectionEmpty(partners)) {
                for (Partner partner : partners) {
                    if (partner != null) {
                        Plan plan = planService.getPlanByServerId(partner.plan_id);
                        if (plan != null) {
                            plans.add(plan);
                        }
                    }
                }
            }
        } else {
            // getPlans may return null here; the null checks below then leave journals and
            // locationCounts empty and the empty view untouched.
            plans = new PlanService().getPlans(0);
        }
        if (plans != null) {
            JournalService journalService = new JournalService();
            for (Plan plan : plans) {
            	if (plan != null) {
                    ProfileJournalListItemVO profileJournalListItemVO = new ProfileJournalListItemVO();
                    profileJournalListItemVO.discoveryItemVO = new DiscoveryItemVO();
                    profileJournalListItemVO.discoveryItemVO.id = plan.id;
                    profileJournalListItemVO.discoveryItemVO.server_id = plan.server_id;
                    profileJournalListItemVO.discoveryItemVO.background_image = plan.cover_name;
                    profileJournalListItemVO.discoveryItemVO.title = plan.title;
                    profileJournalListItemVO.discoveryItemVO.duration = plan.duration;
                    // Destinations are read per plan id, one query per row.
                    profileJournalListItemVO.discoveryItemVO.destinations = planDestinationService.getPlanDestinationStr(plan.id);
                    profileJournalListItemVO.discoveryItemVO.departure_date = plan.departure_date;
                    profileJournalListItemVO.owner = plan.owner;
                    User user = ChufabaApplication.getCurrentUser();
                    // Only plans whose uid equals the user's main account are marked owned;
                    // partner plans usually fail this test and get the "started by owner" row
                    // text.
                    if (user != null && plan.uid == user.main_account) {
                        profileJournalListItemVO.isOwned = true;
                    }

                    Journal journal = journalService.getJournal(plan.uuid);
                    // A row is published (status 1) only when a journal exists for the plan uuid
                    // and its status is not 0.
                    if (journal == null || journal.status == 0) {
                        profileJournalListItemVO.status = 0;
                        journals.add(profileJournalListItemVO);
                    } else {
                        profileJournalListItemVO.status = 1;
                        journals.add(profileJournalListItemVO);

                        // hot is a bit set: bit 0 marks essence and bit 1 marks special. For hot =
                        // 3, essence is 1 and special is 2; getView only tests each value for > 0.
                        profileJournalListItemVO.essence = journal.hot & 1;
                        profileJournalListItemVO.special = journal.hot & 2;
                    }
                }
            }
            // The order comes from ProfileJournalListItemVO's natural ordering; the pinned plan is
            // moved afterwards so that sorting cannot displace it.
            Collections.sort(journals);

            // Moves the pinned plan to index 0. For example, ids [5, 9, 7] with top plan 7 become
            // [7, 5, 9]. moveTopPlanFirst repeats this on every adapter refresh.
            int planId = ChufabaApplication.getTopPlanId();
            for (int i = 0; i < journals.size(); i++) {
                if (journals.get(i).discoveryItemVO.id == planId) {
                    ProfileJournalListItemVO topPlanItem = journals.get(i);
                    journals.remove(i);
                    journals.add(0, topPlanItem);
                }
            }

        }
        // Counts are keyed by local plan id, and a plan with no locations or a null query result
        // is stored as 0, so getView can test for > 0.
        if (plans != null) {
            PlanService planService = new PlanService();
            for (Plan p : plans) {
                List<Location> ls = new LocationService().queryAll(p.id);
                if (ls != null && ls.size() > 0)
                    locationCounts.put(p.id, ls.size());
                else
                    locationCounts.put(p.id, 0);
            }
            if (emptyView != null) {
                // Uses plans.size(), which includes partner plans, so the empty view hides
                // whenever any plan was found, even one that was null.
                if (plans.size() > 0)
                    emptyView.setVisibility(View.GONE);
                else {
                    emptyView.setVisibility(View.VISIBLE);
                    if (ChufabaApplication.getCurrentUser() != null)
                        emptyText.setText(getResources().getString(R.string.journal_fragment_default_plan));
                    else
                        emptyText.setText(getResources().getString(R.string.journal_fragment_default_plan_unlogin));
                }
            }
        }
    }

	/**
	 * Reloads the row's plan fresh from local storage. It returns null when the index is out of
	 * range, when the row has no VO, or in other-user mode.
	 */
	public Plan getPlanAt(int position) {
		Plan plan = null;
		if (position >= 0 && position < journals.size()) {
			DiscoveryItemVO di = journals.get(position).discoveryItemVO;
			if (di != null) {
            	if (isOwnProfile) {
            		plan = new PlanService().getPlan(di.id);
            	}
			}
		}
		return plan;
	}
    
    /**
     * Own rows open the stored plan by local id, and nothing happens if it is gone. Other users'
     * rows open the journal by its web URL.
     */
    public void openItem(int position) {
    	if (position < 0 || position >= journals.size())
    		return;
    	DiscoveryItemVO di = journals.get(position).discoveryItemVO;
    	if (di == null)
    		return;
    	if (isOwnProfile) {
        	PlanService planService = new PlanService();
        	Plan targetPlan = planService.getPlan(di.id);
            if (targetPlan != null) {
                Intent planDetails = new Intent(getActivity(), PlanDetailActivity.class);
                planDetails.putExtra("plan_id", targetPlan.id);
                planDetails.putExtra("plan_entity", targetPlan);
                startActivity(planDetails);
                Log.i("plan_details", "go ..");
            }
    	} else {
    		Intent intent = new Intent(getActivity(), JournalDetailActivity.class);
    		intent.putExtra("journal_url", di.getUrl());
    		startActivity(intent);
    	}
    }

    /**
     * The results of openJournal's request code 106 are ignored here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }



    /**
     * Set before onCreate if the first count should be reported.
     */
    public void setCountListener(ProfileFragment.TabCountListener countListener) {
        this.countListener = countListener;
    }

    public void refresh() {
    	refreshList();
    }
    
    /**
     * Reloads the own list when a plan or journal change is broadcast locally.
     */
    private BroadcastReceiver planChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.debug("mPlanChangedReceiver >", "mPlanChangedReceiver");
            if (isOwnProfile) {
            	// togglePublish sets this flag and reloads by itself, so the next broadcast that
            	// arrives, of either action, is consumed once without a second reload.
            	if (skipReload) {
            		skipReload = false;
            		return;
            	}
                boolean receivePlanStatusChanged = BroadcastActions.planChangedAction.equals(intent.getAction());
                boolean receiveJournalStatusChanged = BroadcastActions.journalStatusChangedAction.equals(intent.getAction());
                if (receivePlanStatusChanged || receiveJournalStatusChanged) {
                	refreshList();
                }
            }
        }
    };

    /**
     * Reload, redraw and count update always go together here, so the tab count matches the list.
     */
    public void refreshList() {
    	if (!isOwnProfile)
    		return;
        loadJournals();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (countListener != null) {
            countListener.onCountChanged(journals.size());
        }
    }

    /**
     * The adapter must already exist, so this is only for use after onCreateView.
     */
    public void clearList() {
    	if (!isOwnProfile)
    		return;
        journals.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces the rows with another user's first page and records the server total used to decide
     * on further paging. Every row is treated as published.
     */
    public void setDiscoveryItems(int totalCount, List<DiscoveryItemVO> dis) {
        this.totalCount = totalCount;
        journals.clear();

        if (!CommonUtils.isCollectionEmpty(dis)) {
            StringBuilder stringBuilder = new StringBuilder(100);
            for (DiscoveryItemVO discoveryItemVO : dis) {
                if (discoveryItemVO == null) {
                    continue;
                }

                // The builder is reused, so it is reset for each item.
                stringBuilder.setLength(0);
                if (!StringUtils2.isBlank(discoveryItemVO.departure_date)) {
                    stringBuilder.append(CommonUtils.convertToDotDate(discoveryItemVO.departure_date, "yyyy/MM/dd")).append(" / ");
                }
                stringBuilder.append(discoveryItemVO.duration).append("天").append(" / ");
                if (!StringUtils2.isBlank(discoveryItemVO.destinations)) {
                    stringBuilder.append(discoveryItemVO.destinations);
                }
                // Built as "date / N天 / destinations", with the date part only when departure_date
                // is not blank. For example, duration 3 with no date and destinations "A" gives
                // "3天 / A"; with blank destinations it ends in " / ".
                discoveryItemVO.highlights = stringBuilder.toString();
                ProfileJournalListItemVO profileJournalListItemVO = new ProfileJournalListItemVO();
                profileJournalListItemVO.discoveryItemVO = discoveryItemVO;
                // Same bit split as loadJournals: bit 0 is essence and bit 1 is special.
                profileJournalListItemVO.essence = discoveryItemVO.journalHot & 1;
                profileJournalListItemVO.special = discoveryItemVO.journalHot & 2;
                profileJournalListItemVO.status = 1;
                journals.add(profileJournalListItemVO);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setUserId(int myUserId) {
        userId = myUserId;
    }


    /**
     * Uses journals directly as its data; the row index equals the list index, and getItemId
     * returns it.
     */
    private class JournalListAdapter extends BaseAdapter {

        /**
         * Before redrawing it updates the empty view and moves the pinned plan to the top, so the
         * ListView always renders the reordered list and the long-click handler gets it too.
         */
        @Override
        public void notifyDataSetChanged() {
            updateEmptyView();
            moveTopPlanFirst();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return journals.size();
        }

        @Override
        public Object getItem(int position) {
            return journals.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Binds one card, recycling the row through its ViewHolder. All of the row state that
         * varies is reset on each call because views are reused across rows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                ViewHolder holder = null;
                if (convertView != null) {
                    holder = (ViewHolder) convertView.getTag();
                }
                // only a freshly inflated row needs its views looked up and sized
                if (holder == null) {
                    holder = new ViewHolder();
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.find_routes_fragment_item, null);
                    holder.background = (BaseSimpleDraweeView) convertView.findViewById(R.id.find_route_recommend_background);
                    holder.topPlanBadge = (ImageView) convertView.findViewById(R.id.profile_top_plan_state);
                    holder.titleText = (TextView) convertView.findViewById(R.id.find_route_recommend_title);
                    holder.highlightsText = (TextView) convertView.findViewById(R.id.find_route_recommend_highlights);
                    holder.essenceImage = (ImageView) convertView.findViewById(R.id.find_route_recommend_essence_image);
                    holder.specialImage = (ImageView) convertView.findViewById(R.id.find_route_recommend_special_image);
                    holder.descLayout = (RelativeLayout) convertView.findViewById(R.id.journal_desc_layout);
                    holder.dateText = (TextView) convertView.findViewById(R.id.journal_desc_date);
                    holder.stateText = (TextView) convertView.findViewById(R.id.journal_desc_state);
                    holder.publishImage = (ImageView) convertView.findViewById(R.id.journal_img_publish_state);
                    // Sizes the card to 16:9 of the screen width minus 16 dp. For example, 1080 px
                    // wide at density 3 gives (1080 - 48) * 9 / 16 = 580 px.
                    int height = (DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(16.0F)) * 9 / 16;
                    ViewGroup.LayoutParams layoutParams = holder.background.getLayoutParams();
                    layoutParams.height = height;
                    holder.background.setLayoutParams(layoutParams);
                    holder.container = (LinearLayout) convertView.findViewById(R.id.discovery_card_container_layout);
                    ViewGroup.LayoutParams layoutParams2 = holder.container.getLayoutParams();
                    layoutParams2.height = height;
                    holder.container.setLayoutParams(layoutParams2);

                    // The tag is the ViewHolder; later calls with this convertView skip inflation.
                    convertView.setTag(holder);
                }



                final ProfileJournalListItemVO item = journals.get(position);

                if (holder.essenceImage != null) {
                    if (item.essence > 0) {
                        holder.essenceImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.essenceImage.setVisibility(View.GONE);
                    }
                }
                // The special badge is not null-checked, unlike the essence badge above.
                if (item.special > 0) {
                    holder.specialImage.setVisibility(View.VISIBLE);
                } else {
                    holder.specialImage.setVisibility(View.GONE);
                }

                final DiscoveryItemVO discoveryItemVO = item.discoveryItemVO;
                // A row without a VO returns after only the badges are set, so the other views
                // keep whatever a recycled row showed.
                if (discoveryItemVO ==  null) {
                    return convertView;
                }

                holder.topPlanBadge.setVisibility(View.GONE);
                // Only the first row can show the pin badge, and only when it is the pinned plan;
                // the badge is hidden first because rows are recycled.
                if (position == 0) {
                    int planId = ChufabaApplication.getTopPlanId();
                    if (discoveryItemVO.id == planId) {
                        holder.topPlanBadge.setVisibility(View.VISIBLE);
                    }
                }

                // Records which row this holder now shows, so that a late image failure can tell
                // whether the holder has since been reused.
                holder.position = position;

                // 内容
                holder.titleText.setText(discoveryItemVO.title + "");
                holder.highlightsText.setText(CommonUtils.formatCategoryTags(discoveryItemVO.destinations));
                StringBuilder desc = new StringBuilder(discoveryItemVO.duration + "天");
                // In other-user mode locationCounts is empty, so the size check leaves out the
                // "N个地点" part. In own mode, a plan with 4 locations and a 3-day duration gives "3天
                // / 4个地点".
                if (position < locationCounts.size() && locationCounts.get(discoveryItemVO.id) > 0) {
                    desc.append(" / "+locationCounts.get(discoveryItemVO.id) + "个地点");
                }
                if (!StringUtils2.isBlank(discoveryItemVO.departure_date)) {
                    desc.append(" / " + CommonUtils.convertToDotDate(discoveryItemVO.departure_date, "yyyy/MM/dd"));
                }

                // Resets the publish icon to visible, unpublished and without a listener, so that
                // a recycled row does not keep the previous row's state or click target.
                holder.publishImage.setVisibility(View.VISIBLE);
                holder.publishImage.setImageResource(R.drawable.profile_journal_publish_un);
                holder.publishImage.setOnClickListener(null);

                holder.dateText.setText(desc.toString());

	            // The description band with the publish state exists only on the user's own list.
	            if (isOwnProfile) {
	                holder.descLayout.setVisibility(View.VISIBLE);
	                
	                if (item.isOwned) {
	                    if (item.status == 1) {
	                        holder.publishImage.setImageResource(R.drawable.profile_journal_publish);
	                        holder.stateText.setText("行程已发布");
	                    } else {
	                        holder.publishImage.setImageResource(R.drawable.profile_journal_publish_un);
	                        holder.stateText.setText("行程未发布");
	                    }
	
	                    holder.publishImage.setOnClickListener(new View.OnClickListener() {
	                        @Override
	                        public void onClick(View v) {
	                        	// Looks the plan up again at click time through getPlanAt, so a
	                        	// plan deleted meanwhile gives null, and openJournal then does
	                        	// nothing.
	                        	openJournal(getPlanAt(position), item.status);
	                        }
	                    });
	                    
	                    holder.stateText.setText("");
	                } else {
	                	// Rows not owned by the user hide the publish icon and name who started
	                	// the plan, when the owner is known.
	                	if (!StringUtils2.isBlank(item.owner)) {
	                		holder.publishImage.setVisibility(View.GONE);
	                		holder.stateText.setText("由 " + item.owner + " 发起");
	                	} else {
	                		holder.stateText.setText("");
	                	}
	                }
	            } else {
	            	holder.descLayout.setVisibility(View.GONE);
	            }


                // set photo
                ImageUtils.displayImage(discoveryItemVO.background_image, holder.background, imageLoadCallback, new Object[] {position, holder});
            } catch (Exception e) {
                // Any failure while binding is only logged, and the possibly partly bound row is
                // still returned.
                e.printStackTrace();
            }
            return convertView;
        }
        
        /**
         * Holds one card's views and the row index it was last bound to; the index is read by
         * imageLoadCallback.
         */
        class ViewHolder {
            private BaseSimpleDraweeView background;
            private TextView titleText;
            private TextView highlightsText;
            private ImageView essenceImage;
            private ImageView specialImage;
            private RelativeLayout descLayout;
            private TextView dateText;
            private TextView stateText;
            private ImageView publishImage;
            private ImageView topPlanBadge;
            private int position;
            private LinearLayout container;
        }
    }

    /**
     * Needs both the adapter and emptyView, so it is only valid after initViews.
     */
    void updateEmptyView() {
        if (adapter.getCount() > 0)
            emptyView.setVisibility(View.GONE);
        else
            emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Called by the long-click handler after the pinned plan changes; refreshList reloads so that
     * moveTopPlanFirst uses the new id.
     */
    JournalListLongClickHandler.PlanChangeListener itemMenuCallback = new JournalListLongClickHandler.PlanChangeListener() {
        @Override
        public void onTopPlanChanged() {
            if (adapter != null) {
                refreshList();
            }
        }
    };
    
    /**
     * Runs the same pin-to-top pass as loadJournals and then hands the list to the long-click
     * handler, so its indexes match the displayed order.
     */
    private void moveTopPlanFirst() {
        int planId = ChufabaApplication.getTopPlanId();
        for (int i = 0; i < journals.size(); i++) {
            if (journals.get(i).discoveryItemVO.id == planId) {
                ProfileJournalListItemVO topPlanItem = journals.get(i);
                journals.remove(i);
                journals.add(0, topPlanItem);
            }
        }
        if (itemMenu != null)
            itemMenu.setItems(journals);
    }

    /**
     * True from showLoadingMore until the request succeeds or fails, so that at most one page
     * request runs at a time.
     */
    private boolean isLoadingMore = false;

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The own list is complete from local storage, so it never pages.
            if (isOwnProfile) {
            	return;
            }
            int itemsCount = journals.size();

            // load the next page once the last row is visible and the server has more items
            if ((firstVisibleItem != 0) && (totalItemCount > 0)
                    && (firstVisibleItem + visibleItemCount) == totalItemCount
                    && (totalItemCount - headerFooterCount) == itemsCount && itemsCount < totalCount) {
                // Requests the next page only when the list is scrolled, the last row is visible,
                // every data row is bound and the server has more. For example, with 1 spacer, 1
                // footer, 10 rows and a total of 25, it fires at first = 8 and visible = 4, since
                // 8 + 4 = 12 and 12 - 2 = 10.
                loadNextPage();
            }
        }
    };

    /**
     * Pages by cursor: the id of the last loaded row is sent as the position after which the
     * server continues.
     */
    private void loadNextPage() {
        if (isLoadingMore) {
            return;
        }
        showLoadingMore();
        final ProfileJournalListItemVO lastItem = journals.get(journals.size() - 1);
        final DiscoveryItemVO discoveryItemVO = lastItem.discoveryItemVO;
        if (discoveryItemVO != null) {
            // The callback runs later, so journals may have changed by then; its results are
            // appended at whatever end the list then has.
            UserApi.getUserJournals(getActivity(), userId, discoveryItemVO.id, new ApiCallbacks.ResultCallback() {
                @Override
                public void onSuccess(int resultCode, Object result) {
                    onPageLoaded(resultCode, (List<DiscoveryItemVO>)result);
                }

                @Override
                public void onFailure(int resultCode, Throwable error) {
                    ToastUtils.showMessage("出错了");
                    hideLoadingMore();
                }

                // Appended rows carry only the VO; unlike setDiscoveryItems, no highlights, badges
                // or status are set on them here.
                public void onPageLoaded(int resultCode, List<DiscoveryItemVO> discoveryItemVOList) {
                    hideLoadingMore();
                    if (!CommonUtils.isCollectionEmpty(discoveryItemVOList)) {
                        for (DiscoveryItemVO discoveryItemVO : discoveryItemVOList) {
                            if (discoveryItemVO != null) {
                                ProfileJournalListItemVO profileJournalListItemVO = new ProfileJournalListItemVO();
                                profileJournalListItemVO.discoveryItemVO = discoveryItemVO;
                                journals.add(profileJournalListItemVO);
                            }
                        }
                        // Also reruns the pin-to-top pass and the empty-view check.
                        adapter.notifyDataSetChanged();
                    } else {
                        // An empty page only shows a toast; totalCount is unchanged, so scrolling
                        // to the end again sends another request.
                        ToastUtils.showMessage("没有了");
                    }
                }
            });
        }
    }

    /**
     * Also sets isLoadingMore, which is the guard loadNextPage checks.
     */
    private void showLoadingMore() {
        loadingMoreView.setVisibility(View.VISIBLE);
        isLoadingMore = true;
    }

    private void hideLoadingMore() {
        loadingMoreView.setVisibility(View.GONE);
        isLoadingMore = false;
    }

    private ImageUtils.LoadCallback imageLoadCallback = new ImageUtils.LoadCallback() {
        @Override
        public void onSuccess(Object args, Bitmap bitmap) {

        }

        // On a failed cover download, it shows the plan's built-in cover instead. args is the
        // {position, holder} pair passed from getView.
        @Override
        public void onFail(Object args) {
            if (args != null) {
                Object[] params = (Object[]) args;
                int position = (int) params[0];
                JournalListAdapter.ViewHolder holder = (JournalListAdapter.ViewHolder) params[1];
                // Skips the fallback if the holder was recycled for another row, which would
                // otherwise get the wrong cover.
                if (position == holder.position) {
                    int pos = holder.position;
                    final BaseSimpleDraweeView background = holder.background;
                    // The failure may be reported off the main thread, so the view is updated
                    // through runOnUiThread, and only while the fragment is attached and the row
                    // still exists.
                    if (getActivity() != null && journals.size() > pos) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ImageUtils.displayImage(ImageUtils.UserImage.getCoverResource(journals.get(pos).discoveryItemVO.id), (BaseSimpleDraweeView) background);
                            }
                        });
                    }
                }
            }
        }
    };
    
    /**
     * Opens the journal screen for one of the user's own plans; a null plan does nothing.
     */
    private void openJournal(Plan plan, int status) {
    	if (plan != null) {
    		Journal journal = new JournalService().getJournal(plan.uuid);
    		// An unpublished row or a plan without a journal goes to the editor; a published row
    		// with a journal opens the detail view, with editing enabled.
    		if (journal == null || status != 1) {
                Intent intent = new Intent(getActivity(), JournalEditActivity.class);
                intent.putExtra("plan_entity", plan);
                intent.putExtra("plan_id", plan.id);
                intent.putExtra(JournalDetailActivity.EXTRA_DISABLE_EDIT, false);
                intent.putExtra(JournalEditActivity.JOURNAL_CHANGED_FINISH_KEY, true);
                startActivityForResult(intent, 106);
    		} else {
                Intent intent = new Intent(getActivity(), JournalDetailActivity.class);
                intent.putExtra("plan_entity", plan);
                intent.putExtra("journal_entity", journal);
                intent.putExtra(JournalDetailActivity.EXTRA_DISABLE_EDIT, false);
                intent.putExtra(JournalDetailActivity.EXTRA_PUBLISHED_CHANGED, true);
                startActivityForResult(intent, 106);
    		}
    	}
    }

    /**
     * Asks before changing a row's publish state; the wording depends on whether the row is
     * published now. The row index travels through showWithArgument back into the confirm
     * callback.
     */
    private void confirmPublish(int position) {
        boolean status = journals.get(position).status > 0;
        new CommonDialog2(getActivity()).setShowTitle(false).setMessage(status ? "撤销发布行程？" : "发布后大家就能看到你的行程了，现在发布？").setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
            @Override
            public void onClick(Object argument) {
                // The argument is the index given to showWithArgument, so it refers to the row as
                // it was when the dialog opened.
                int position = (int) argument;
                togglePublish(position);
            }
        }).setCancelText("稍后").setConfirmText(status ? "撤销发布" : "发布").showWithArgument(position);
    }

    /**
     * Expects the clicked view's tag to hold the row index as an Integer, and acts only on the own
     * list.
     */
    private View.OnClickListener publishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	if (isOwnProfile) {
        		int position = (int) v.getTag();
        		confirmPublish(position);
        	}

        }
    };

    /**
     * One-shot flag shared with planChangedReceiver; togglePublish sets it and the receiver clears
     * it.
     */
    private boolean skipReload = false;
    
    /**
     * Publishes or withdraws the journal of a row's plan in local storage, then reloads the list.
     * Nothing happens when no user is logged in.
     */
    private void togglePublish(int position) {
        DiscoveryItemVO discoveryItemVO = journals.get(position).discoveryItemVO;
        if (discoveryItemVO == null) {
            return;
        }
        Plan plan = new PlanService().getPlan(discoveryItemVO.id);
        if (plan == null) {
            return;
        }
        JournalService journalService = new JournalService();
        Journal journal = journalService.getJournal(plan.uuid);
        // Set before the write so that the broadcast following it is consumed, since this method
        // reloads on its own below.
        if (ChufabaApplication.getCurrentUser() != null) {
        	skipReload = true;
            if (journal == null) {
                // create
                Journal j = new Journal();
                j.status = 1;
                j.user_id = ChufabaApplication.getCurrentUser().main_account;
                j.plan_uuid = plan.uuid;
                journalService.create(j);
            } else {
                // Only the values 0 and 1 are swapped; any other status is written back unchanged.
                if (journal.status == 0) {
                    journal.status = 1;
                } else if (journal.status == 1) {
                    journal.status = 0;
                }
                journalService.update(journal);
            }
            loadJournals();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Moves the list background with the scroll, stopping at the top, and tells the parent the new
     * scroll position. For example, at density 3 the flexible space is 720 px, so a scrollY of 200
     * gives 520 and any scrollY of 720 or more gives 0.
     */
    @Override
    protected void applyScrollY(int scrollY, View rootView) {
        int flexibleSpace = DisplayUtil.dpToPx(240.0F);
        int baseTranslationY = flexibleSpace - scrollY;
        int translationY = Math.max(0, baseTranslationY);
        ViewHelper.setTranslationY(rootView.findViewById(R.id.list_background), translationY);
        ProfileFragment parentFragment = (ProfileFragment) getParentFragment();
        if (parentFragment != null) {
            parentFragment.syncScroll(scrollY, (ObservableListView) rootView.findViewById(R.id.scroll));
        }
    }

    /**
     * Scrolls the list to an absolute offset given by the parent.
     */
    @Override
    public void setScrollY(int scrollY, int threshold) {
        View view = getView();
        if (view != null) {
            ObservableListView listView = (ObservableListView) view.findViewById(R.id.scroll);
            if (listView != null) {
                View topChild = listView.getChildAt(0);
                if (topChild != null) {
                    int y = 0;
                    // Beyond the threshold, the offset is split into a row index and a remainder,
                    // measured with the first child's height. For example, a scrollY of 1300 with
                    // 600 px rows gives row 2 with its top at -100; otherwise row 0 is offset by
                    // -scrollY.
                    if (threshold < scrollY) {
                        int childHeight = topChild.getHeight();
                        y = scrollY / childHeight;
                        scrollY = scrollY % childHeight;
                    }
                    listView.setSelectionFromTop(y, -scrollY);
                }
            }
        }
    }

    /**
     * Resizes the spacer to the parent's new header height and moves the empty view's message
     * below it; it does nothing before the view exists.
     */
    @Override
    public void setHeaderHeight(int height) {
        super.setHeaderHeight(height);
        View rootView = getView();
        if (rootView != null && headerView != null) {
            LogUtils.debug("height >", height + " ");
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    height);
            headerView.setLayoutParams(params);
            // The spacer is removed and added again so that the list lays it out with the new
            // height.
            listView.removeHeaderView(headerView);
            listView.addHeaderView(headerView);
            
            // Assumes emptyView sits in a FrameLayout; the top margin keeps the empty message
            // below the header.
            if (emptyView.getLayoutParams() != null) {
            	FrameLayout.LayoutParams flayoutParams = (FrameLayout.LayoutParams) emptyView.getLayoutParams();
            	flayoutParams.topMargin = height;
            	emptyView.setLayoutParams (flayoutParams); 
            }
        }
    }
}
