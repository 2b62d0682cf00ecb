/*
 * Base activity for screens that let the user favourite items and collect locations into a plan
 * day. In add mode it keeps its own flag in step with the shared LocationAddManager across
 * recreation. It also listens for check changes to refresh a bottom bar listing the picked names.
 * Tapping that bar opens a day picker whose callback writes the picks into the cached plan and
 * opens the plan detail. Favouriting goes through FavouriteService when a user is logged in;
 * otherwise the item is remembered and the login callback replays the add or remove.
 */
package com.jalrarex.chufaba.moudles.base;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.LocationAddManager;
import com.jalrarex.chufaba.common.controller.EventHandler;
import com.jalrarex.chufaba.common.controller.MainContext;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.logic.ListItem;
import com.jalrarex.chufaba.common.report.RouteThemeCounter;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.model.VO.JournalItemVO;
import com.jalrarex.chufaba.model.VO.PoiVO;
import com.jalrarex.chufaba.model.service.FavouriteService;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.model.util.LocationUtil;
import com.jalrarex.chufaba.moudles.location.AddRouteToDayDialog;
import com.jalrarex.chufaba.moudles.location.DayPickerDialog;
import com.jalrarex.chufaba.moudles.plan.PlanDetailActivity;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 可收藏，可添加地点的Activity
 */
public class CollectBaseActivity extends BaseActivity {

    /**
     * Bundle keys are prefixed with the class name so they don't collide with other keys in the
     * same Bundle; they carry the add-mode flag and checked list across recreation.
     */
    public static final String ADD_MODE_KEY = CollectBaseActivity.class.getName() + "_location_add_mode";
    public static final String CHECKED_LIST_KEY = CollectBaseActivity.class.getName() + "_location_checked_list";

    private DayPickerDialog addLocationDialog;

    private FavouriteService favouriteService = new FavouriteService();
    /**
     * Item last passed to addFavourite or removeFavourite, kept so loginCallback can retry it once
     * the user has logged in.
     */
    private IFindItemVO currentFavourite;

    private PlanService planService = null;

    private TextView bottomBar;

    /**
     * Local copy of add mode fixed in onCreate; both registration and removal of
     * locationChangedListener depend on it.
     */
    private boolean locationAddMode = false;
    private ArrayList<Location> checkedLocations = null;

    private View.OnClickListener bottomBarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openAddLocationDialog();
        }
    };


    /**
     * Runs only when the plan cache has a location map; each checked location is appended to the
     * chosen day, then the plan detail opens and the picks are cleared.
     */
    private AddRouteToDayDialog.AddToDayCallback addLocationCallback = new AddRouteToDayDialog.AddToDayCallback() {
        @Override
        public void onDaySelected(final int whichday) {
            if (ChufabaApplication.mPlanCache.getLocationMap() != null) {
                // New items go after the day's existing ones: with 4 items already on the day and
                // 2 checked, they get seqofday 4 and 5.
                int dayListPosition = ChufabaApplication.mPlanCache.getLocationMap().get(whichday).size();
                Plan plan = ChufabaApplication.mPlanCache.getPlan();
                List<Location> checkedList = LocationAddManager.getInstance().getCheckedList();
                for (int i = 0; i < checkedList.size(); i++) {
                    Location loc = checkedList.get(i);
                    loc.seqofday = dayListPosition + i;
                    loc.whichday = whichday;
                    loc.plan_id = mPlanID;
                    // Saved through PlanService only when a plan is cached, but the cached day
                    // list is updated either way.
                    if (plan != null) {
                        if (planService == null) {
                            planService = new PlanService();
                        }
                        planService.addLocation(plan, loc, loc.uuid);
                    }
                    ChufabaApplication.mPlanCache.getLocationMap().get(whichday).add(LocationUtil.toPlanDetailItem(loc));
                }

                // The detail screen is opened before clearAll, so the manager is emptied only
                // after the locations have been written.
                openPlanDayDetail(whichday);

                LocationAddManager.getInstance().clearAll();
                Toast.makeText(CollectBaseActivity.this,
                        getString(R.string.common_success_add_location), Toast.LENGTH_LONG).show();
            }
        }
    };


    /**
     * Every event refreshes the bar text; onLocationChecked is called only with at least three
     * arguments: the Location, a count parsed from its string form, and the added flag.
     */
    private EventHandler locationChangedListener = new EventHandler(MainContext.MainEvent.LOCATION_ADD_CHANGED, "add_location_changed") {
        @Override
        public void handle(Object... object) {
            refreshBottomBarText();
            if (object != null && object.length > 2) {
                onLocationChecked((Location) object[0], Integer.valueOf(object[1].toString()), (boolean) object[2]);
            }
        }
    };


    private LoginDialog.LoginCallback loginCallback = new LoginDialog.LoginCallback() {
        @Override
        public void start(Object param) {
        }

        @Override
        public void success(Object object) {
            // Replays add or remove according to the Boolean received; a non-Boolean result or no
            // remembered item does nothing.
            if (object instanceof Boolean && currentFavourite != null) {
                Boolean isFav = Boolean.valueOf(object.toString());
                if (isFav) {
                    addFavourite(currentFavourite);
                } else {
                    removeFavourite(currentFavourite);
                }
            }
        }

        @Override
        public void cancel(Object param) {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The field is false on a fresh instance, so this always reads the saved Bundle; a missing
        // key leaves add mode off.
        if (!locationAddMode) {
            locationAddMode = savedInstanceState != null && savedInstanceState.containsKey(ADD_MODE_KEY);
            if (locationAddMode) {
                locationAddMode = savedInstanceState.getBoolean(ADD_MODE_KEY);
                if (savedInstanceState.containsKey(CHECKED_LIST_KEY)) {
                    checkedLocations = savedInstanceState.getParcelableArrayList(CHECKED_LIST_KEY);
                }
            }
        }

        // Reconciles with the manager: if the manager is out of add mode but saved state had it
        // on, add mode is reopened; if the manager is in add mode with nothing saved, the activity
        // adopts it.
        if (!isLocationAddMode() && locationAddMode) {
            LocationAddManager.getInstance().openAddMode();
            if (LocationAddManager.getInstance().getCheckedList().size() > 0) {
                LocationAddManager.getInstance().resetLocationList(checkedLocations);
            }
        } else if (isLocationAddMode() && !locationAddMode) {
            locationAddMode = true;
        }

        // Saved picks are restored only when the manager holds none, so picks already in the
        // manager are not overwritten.
        if (checkedLocations != null && checkedLocations.size() > 0 && (LocationAddManager.getInstance().getCheckedList() == null ||
                LocationAddManager.getInstance().getCheckedList().size() == 0)) {
            LocationAddManager.getInstance().resetLocationList(checkedLocations);
        }

        if (locationAddMode) {
            MainContext.mainEventController.addHandler(locationChangedListener);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Saves the manager's state rather than the local field, so the next onCreate restores
        // whatever the manager had at save time.
        outState.putBoolean(ADD_MODE_KEY, LocationAddManager.getInstance().getLocationAddMode());
        outState.putParcelableArrayList(CHECKED_LIST_KEY, LocationAddManager.getInstance().getCheckedList());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Removal depends on the flag that was checked at registration, not on the manager's
        // current mode.
        if (locationAddMode) {
            MainContext.mainEventController.removeHandler(locationChangedListener);
        }
        super.onDestroy();
    }

    protected void attachBottomBarToContent() {
        // The bar is appended to the window's content frame, above its other children and pinned
        // to the bottom.
        FrameLayout content = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        attachBottomBar(content);
    }

    protected void attachBottomBar(ViewGroup content) {
        // An index of -1 makes ViewGroup.addView append at the end.
        insertBottomBar(content, -1);
    }

    protected void insertBottomBar(ViewGroup content, int index) {
        // Does nothing outside add mode; the bar is built once and reused.
        if (isLocationAddMode()) {
            if (bottomBar == null) {
                bottomBar = new TextView(this);
                // Full width, 48dp high, with bottom gravity, which takes effect when the parent
                // is a FrameLayout.
                bottomBar.setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(48.0F), Gravity.BOTTOM));
                bottomBar.setGravity(Gravity.CENTER);
                bottomBar.setSingleLine(true);
                bottomBar.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                bottomBar.setPadding(DisplayUtil.dpToPx(22.0F), 0, DisplayUtil.dpToPx(22.0F), 0);
                bottomBar.setTextColor(getResources().getColor(R.color.common_white));
                bottomBar.setHintTextColor(getResources().getColor(R.color.common_white_40));
                bottomBar.setTextSize(18);
                bottomBar.setBackgroundColor(getResources().getColor(R.color.common_bottom_bg_color));
                bottomBar.setHint(getString(R.string.location_add_result_hint));
                bottomBar.setOnClickListener(bottomBarClickListener);
            }
            if (content != null) {
                // Removing first lets repeat calls on the same container move the bar to the index
                // instead of failing because it already has a parent.
                content.removeView(bottomBar);
                content.addView(bottomBar, index);
                refreshBottomBarText();
            }
        }
    }

    protected void hideBottomBar() {
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }
    }

    protected void showBottomBar() {
        if (bottomBar != null) {
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hook for subclasses; does nothing here.
     */
    public void onLocationChecked(Location location, int count, boolean added) {

    }

    protected void openAddLocationDialog() {
        // Nothing opens when adding is blocked or no location is checked; the dialog is created
        // once and reused.
        if (!isAddLocationBlocked() && LocationAddManager.getInstance().getCheckedList().size() > 0) {
            if (addLocationDialog == null) {
                addLocationDialog = new DayPickerDialog(this);
            }
            addLocationDialog.showWithCallback(addLocationCallback);
        }
    }

    /**
     * Subclasses override this to veto opening the day picker.
     */
    public boolean isAddLocationBlocked() {
        return false;
    }

    protected void openPlanDayDetail(int whichday) {
        Intent intent = new Intent(CollectBaseActivity.this, PlanDetailActivity.class);
        intent.putExtra("add_location_to_day", whichday);
        intent.putExtra("plan_id", mPlanID);
        // The plan is reloaded by mPlanID rather than taken from the cache; the flags reuse an
        // existing PlanDetailActivity in the task and close the activities above it.
        Plan mPlan = new PlanService().getPlan(mPlanID);
        intent.putExtra("plan_entity", mPlan);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void refreshBottomBarText() {
        if (isLocationAddMode() && bottomBar != null) {
            bottomBar.setText(buildCheckedLocationNames());
        }
    }

    /**
     * For picks A and B this gives "添加 A、B"; an empty list gives "", so the bar shows its hint. If
     * the text, measured at 18dp, is wider than the screen minus 36dp, "等2个地点" is appended.
     */
    protected String buildCheckedLocationNames() {
        StringBuilder sb = new StringBuilder();
        List<Location> checkedList = LocationAddManager.getInstance().getCheckedList();
        String result = "";
        if (checkedList != null) {
            for (Location location : checkedList) {
                sb.append(location.getName() + "、");
            }
            if (checkedList.size() > 0) {
                // Drops the trailing "、" left by the loop.
                sb.deleteCharAt(sb.length() - 1);
                result = "添加 " + sb.toString();
            }

            int width = (int) DisplayUtil.measureTextWidth(result, DisplayUtil.dpToPx(18.0F));
            if (width > DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(18.0F) * 2) {
                result += "等" + checkedList.size() + "个地点";
            }
        }

        return result;
    }


    protected boolean isLocationAddMode() {
        return LocationAddManager.getInstance().getLocationAddMode();
    }


    protected boolean isFavourited(IFindItemVO iFindItemVO) {
        // True only when a user is logged in, the item is non-null, and a record is found for the
        // account's main_account, the item's type and its url.
        if (ChufabaApplication.getCurrentUser() != null && iFindItemVO != null
                && favouriteService.getByType(ChufabaApplication.getCurrentUser().main_account,
                iFindItemVO.getType(), iFindItemVO.getUrl()) != null) {
            return true;
        }
        return false;
    }


    /**
     * 获取poi被选中的地点
     *
     * @param list
     */
    protected Map<Integer, Boolean> getCheckedPoiStates(List<PoiVO> list) {
        // Returns null when the list is null or nothing is checked. The map holds only true
        // entries keyed by list position; absent positions mean unchecked. Matching uses
        // List.contains on the checked locations.
        if (list != null) {
            List<Location> checkedList = LocationAddManager.getInstance().getCheckedList();
            if (checkedList != null && checkedList.size() > 0) {
                Map<Integer, Boolean> checkedStateMap = new HashMap<>();
                for (int i = 0; i < list.size(); i++) {
                    if (checkedList.contains(list.get(i))) {
                        checkedStateMap.put(i, true);
                    }
                }
                return checkedStateMap;
            }
        }
        return null;
    }


    protected Map<Integer, Boolean> getCheckedJournalStates(List<ListItem> objects) {
        if (objects != null) {

            List<Location> checkedList = LocationAddManager.getInstance().getCheckedList();
            if (checkedList != null && checkedList.size() > 0) {
                Map<Integer, Boolean> checkedStateMap = new HashMap<>();
                for (int i = 0; i < objects.size(); i++) {
                    ListItem item = objects.get(i);
                    // Only JournalItemVO rows are considered, matched by their poi.
                    if (item instanceof JournalItemVO
                            && checkedList.contains(((JournalItemVO) item).poi)) {
                        checkedStateMap.put(i, true);
                    }
                }
                return checkedStateMap;
            }
        }
        return null;
    }


    /**
     * When logged in, creates the favourite, calls the hook and bumps the counter if the url is
     * not blank; otherwise shows the login dialog with true so the add can be replayed.
     */
    protected void addFavourite(IFindItemVO item) {
        if (item != null) {
            this.currentFavourite = item;
            if (ChufabaApplication.getCurrentUser() != null) {
                favouriteService.create(item, ChufabaApplication.getCurrentUser());
                onFavouriteAdded();

                if (!StringUtils2.isBlank(item.getUrl())) {
                    RouteThemeCounter.incrementFav(item.getUrl());
                }
            } else {
                showLoginDialog(loginCallback, true);
            }
        }
    }


    /**
     * Mirrors addFavourite: delete, hook, decrement the counter, or show the login dialog with
     * false.
     */
    protected void removeFavourite(IFindItemVO item) {
        if (item != null) {
            this.currentFavourite = item;
            if (ChufabaApplication.getCurrentUser() != null) {
                favouriteService.delete(item, ChufabaApplication.getCurrentUser());
                onFavouriteRemoved();
                if (!StringUtils2.isBlank(item.getUrl())) {
                    RouteThemeCounter.decrementFav(item.getUrl());
                }
            } else {
                showLoginDialog(loginCallback, false);
            }
        }
    }


    /**
     * Hooks for subclasses, called after a favourite is created or deleted; no-ops here.
     */
    public void onFavouriteAdded() {

    }

    public void onFavouriteRemoved() {

    }

}
