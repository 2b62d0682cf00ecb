/*
 * Shows a slide-up action menu when a journal list row is long-pressed and carries out the chosen
 * action on the plan behind that row. onItemLongClick loads that plan into the shared plan field
 * and decides ownership. ItemMenuClickListener then dispatches by menu index and ownership to
 * pinning, copying, editing, sharing, deleting or leaving, and all of these read that field, so a
 * long click must come before any of them. Sharing goes through a repost dialog whose outcome
 * returns on shareListener, and copying goes through a plan picker. Deleting goes through a
 * confirm dialog followed by a sync, and leaving goes through a server request that then cleans up
 * local partner and plan records.
 */
package com.jalrarex.chufaba.moudles.user.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AdapterView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.dialog.RepostDialog;
import com.jalrarex.chufaba.common.dialog.SlideUpListDialog;
import com.jalrarex.chufaba.connection.SyncApi;
import com.jalrarex.chufaba.connection.TravelApi;
import com.jalrarex.chufaba.connection.callback.ApiUrls;
import com.jalrarex.chufaba.connection.callback.TaggedResultCallback;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.VO.ProfileJournalListItemVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.model.service.PartnerService;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.journal.JournalEditActivity;
import com.jalrarex.chufaba.moudles.location.PlanPickerDialog;
import com.jalrarex.chufaba.moudles.plan.PlanEdittingActivity;
import com.jalrarex.chufaba.moudles.sync.SyncListener;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class JournalListLongClickHandler implements AdapterView.OnItemLongClickListener {

    private Activity activity;
    private JournalListFragment fragment;
    /**
     * Rows backing the list. Index 0 is the first row below the list header, so adapter positions
     * are one higher; replace the list through setItems.
     */
    private List<ProfileJournalListItemVO> journalItems;

    private CommonDialog2 deleteConfirmDialog;
    private PlanPickerDialog planPickerDialog;
    /**
     * Notified after the pinned plan changes; may stay null.
     */
    private PlanChangeListener listener;
    /**
     * Plan of the most recently long-pressed row, or null when local storage has none for its id;
     * every menu action reads it.
     */
    private Plan plan;

    private String shareTitle = "旅途-旅行计划";
    private String shareText;
    private String shareUrl;
    private String shareImageUrl;

    /**
     * True only when a user is logged in, the plan exists and its owner uid differs from the
     * user's main account; it chooses both the menu labels and what each index does.
     */
    private boolean notOwner = false;

    public JournalListLongClickHandler(Activity activity, JournalListFragment fragment, List<ProfileJournalListItemVO> journalItems) {
        this.activity = activity;
        this.fragment = fragment;
        this.journalItems = journalItems;
    }

    /**
     * 行程列表options
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        DiscoveryItemVO itemVO = journalItems.get(position - 1).discoveryItemVO;// 注意去掉headerView导致的position偏移
        // Reloads the plan from local storage by the discovery item's id instead of using the row
        // object.
        plan = (new PlanService()).getPlan(itemVO.id);
        notOwner = ChufabaApplication.getCurrentUser() != null
                && plan != null
                && plan.uid != ChufabaApplication.getCurrentUser().main_account;
        int topPlanId = ChufabaApplication.getTopPlanId();

        // The menu always has four entries: index 0 pins or unpins, with the label depending on
        // whether this plan is the pinned one, and indices 1 to 3 depend on ownership.
        List<String> tempList = new ArrayList<>(5);
        if (plan != null && topPlanId == plan.id) {
            tempList.add("取消置顶");
        } else {
            tempList.add("置顶");
        }

        // Non-owners get copy, share and quit-companion; owners get settings, share and delete.
        // ItemMenuClickListener maps the same indices to these actions, so both must keep this
        // order.
        if (notOwner) {
            tempList.add("复制行程");
            tempList.add("分享");
            tempList.add("退出同行");
        } else {
            tempList.add("设置");
            tempList.add("分享");
            tempList.add("删除");
        }
        // Index 3, the last entry (delete or quit), is drawn in red.
        SparseIntArray sparseIndexColorArray = new SparseIntArray();
        sparseIndexColorArray.put(3, DisplayUtil.getCachedColor(activity.getResources(), R.color.personal_center_logout_btn_red));
        SlideUpListDialog.showItemsDialog(activity, tempList, sparseIndexColorArray, new ItemMenuClickListener(position));
        // Returning true consumes the press so no normal item click follows.
        return true;
    }

    public void setListener(PlanChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Call this whenever the adapter's list is replaced, so positions index the same rows the user
     * sees.
     */
    public void setItems(List<ProfileJournalListItemVO> journalItems) {
        this.journalItems = journalItems;
    }

    /**
     * Holds the adapter position of the pressed row; actions that need a row index subtract one
     * for the header.
     */
    class ItemMenuClickListener implements SlideUpListDialog.OnItemClickListener {
        private int position;

        public ItemMenuClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(int which) {
            // notOwner still holds the value set by the long click that opened this menu, so it
            // matches the labels shown.
            if (notOwner) {
                switch (which) {
                    case 0:// 置顶、取消置顶
                        toggleTopPlan();
                        break;
                    case 1:// 复制行程
                        // Copying needs a stored plan id to duplicate from.
                        if (plan != null && plan.id != null) {
                            showPlanPicker();
                        }
                        break;
                    case 2:// 分享
                        shareItem(position - 1);
                        break;
                    case 3:// 退出同行
                        quitPlan();
                        break;
                }
            } else {
                switch (which) {
                    case 0:// 置顶
                        toggleTopPlan();
                        break;
                    case 1:// 编辑
                        editPlan(position - 1);// 注意去掉headerView导致的position偏移
                        break;
                    case 2:// 分享
                        shareItem(position - 1);
                        break;
                    case 3:// 删除
                        showDeleteDialog(position - 1);// 注意去掉headerView导致的position偏移
                        break;
                }
            }
        }
    }

    /**
     * Opens the plan editor with request code 3, so the result returns to the fragment. The range
     * check only validates the position; the plan itself comes from the plan field.
     */
    public void editPlan(int position) {
        if (position >= 0 && position < journalItems.size()) {
            if (plan != null) {
                Intent intent = new Intent(activity, PlanEdittingActivity.class);
                intent.putExtra(PlanEdittingActivity.PLAN_ENTITY_KEY, plan);
                intent.putExtra(PlanEdittingActivity.DELETE_PLAN_MODE_KEY, false);
                fragment.startActivityForResult(intent, 3);
                Log.i("plan_details", "go ..");
            }
        }
    }

    private RepostDialog repostDialog;

    /**
     * The position argument is not used. A plan without a positive server_id has no page to link
     * to, so the sync-error dialog is shown instead.
     */
    public void shareItem(int position) {

        if (plan != null && plan.server_id > 0) {
            showShareDialog(plan);
        } else {
            showSyncErrorDialog();
        }
    }

    private void showShareDialog(Plan plan) {

        // Uses the plan's cover on the image host when its path is valid, otherwise the default
        // share logo from resources.
        if (ImageUtils.UserImage.isValidPath(plan.cover_name)) {
            this.shareImageUrl = ApiUrls.imageHost + plan.cover_name;
        } else {
            this.shareImageUrl = activity.getString(R.string.share_logo_url);
        }

        // A new dialog is built per share, and the field keeps it so shareListener can dismiss it.
        repostDialog = new RepostDialog(activity);

        shareText = plan.title;

        // The link is the site root plus /plans/ and the server id; for example, server_id 42 ends
        // in /plans/42.
        shareUrl = "http://tripplanner.example";
        shareUrl += "/plans/" + (plan.server_id);

        repostDialog.setCallback(shareListener);
        repostDialog.setText(shareText);
        repostDialog.setUrl(shareUrl);
        repostDialog.setImageUrl(shareImageUrl);

        repostDialog.setTitle(shareTitle);
        repostDialog.setTitleUrl(shareUrl);
        repostDialog.setSite(shareTitle);
        repostDialog.setSiteUrl("http://tripplanner.example");
        repostDialog.show();
    }

    private CommonDialog2 syncErrorDialog;

    /**
     * Built once and reused on later attempts.
     */
    private void showSyncErrorDialog() {
        if (syncErrorDialog == null) {
            syncErrorDialog = new CommonDialog2(activity);
            syncErrorDialog.setShowTitle(false);
            syncErrorDialog.setConfirmText(activity.getString(R.string.confirm));
            syncErrorDialog.setMessage(activity.getString(R.string.error_share_journal_after_sync));
        }
        syncErrorDialog.show();
    }

    /**
     * Each callback moves to the main thread, through a main-looper Handler or runOnUiThread,
     * before showing a toast or dismissing repostDialog.
     */
    PlatformActionListener shareListener = new PlatformActionListener() {
        public void onError(Platform platform, int action, final Throwable t) {
            // 操作失败的处理代码

            //在主线程上运行
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showMessage("分享失败");
                    if (repostDialog != null) {
                        repostDialog.dismiss();
                    }
                }
            });

        }

        // Success only dismisses the dialog, with no toast.
        public void onComplete(Platform platform, int action, HashMap<String, Object> raw) {
            // 操作成功的处理代码
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (repostDialog != null) {
                        repostDialog.dismiss();
                    }
                }
            });
        }

        public void onCancel(Platform platform, int action) {
            // 操作取消的处理代码
            //在主线程上运行
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    ToastUtils.showMessage("分享取消");
                    if (repostDialog != null) {
                        repostDialog.dismiss();
                    }
                }
            });
        }
    };

    /**
     * The dialog is created once. Its confirm listener is replaced on every call so it targets the
     * row given now, and the isShowing check avoids showing it again while it is open.
     */
    public void showDeleteDialog(final int position) {
        if (deleteConfirmDialog == null) {
            deleteConfirmDialog = new CommonDialog2(activity);
            deleteConfirmDialog.setShowTitle(false);
            deleteConfirmDialog.setMessage("确定删除此行程？");
            deleteConfirmDialog.setConfirmText(activity.getString(R.string.common_delete));
        }
        deleteConfirmDialog.setConfirmListener(new DeletePlanListener(position));
        if (!deleteConfirmDialog.isShowing()) {
            deleteConfirmDialog.show();
        }
    }

    /**
     * Captures its own plan at construction from the already header-corrected row index,
     * independent of the outer plan field that later long clicks overwrite.
     */
    class DeletePlanListener implements CommonDialog2.OnDialogButtonClickListener {

        Plan plan;

        public DeletePlanListener(int position) {
            DiscoveryItemVO itemVO = journalItems.get(position).discoveryItemVO;
            if (itemVO != null) {
                this.plan = (new PlanService()).getPlan(itemVO.id);
            }
        }

        @Override
        public void onClick(Object object) {
            if (plan != null) {
                // Removes this plan's marker from the stored uuid string, where entries appear as
                // "&" plus the first eight characters of a uuid; for example, a uuid beginning
                // abcdef12 removes "&abcdef12".
                String shortUuid = "";
                if (plan.uuid != null && plan.uuid.length() > 8) {
                    shortUuid = plan.uuid.substring(0, 8);
                }
                String uuids = ChufabaApplication.getString(JournalEditActivity.SHOW_IMAGE_UUID_KEY);
                if (uuids != null) {
                    uuids = uuids.replace("&" + shortUuid, "");
                    ChufabaApplication.save(JournalEditActivity.SHOW_IMAGE_UUID_KEY, uuids);
                }
                (new PlanService()).delete(plan);

                // The plan is deleted locally first, then a sync starts; the listener ignores
                // every outcome.
                SyncApi.sync(activity, new SyncListener() {
                    @Override
                    public void onSyncStart() {
                    }

                    @Override
                    public void onSyncFinished(boolean success) {
                    }

                    @Override
                    public void onSyncCancelled() {

                    }

                    @Override
                    public void onSyncFailed() {

                    }
                });
            }
        }
    }

    /**
     * Implemented by the list owner so it can refresh after the pin changes.
     */
    public interface PlanChangeListener {
        void onTopPlanChanged();
    }

    /**
     * Only one plan id is stored as pinned. Pinning this plan replaces any earlier one, and
     * toggling the plan that is already pinned stores 0 to clear the pin; the listener is told in
     * both cases.
     */
    public void toggleTopPlan() {
        if (plan != null) {
            if (ChufabaApplication.getTopPlanId() != plan.id) {
                ChufabaApplication.saveTopPlanId(plan.id);
            } else {
                ChufabaApplication.saveTopPlanId(0);
            }
            if (listener != null) {
                listener.onTopPlanChanged();
            }
        }
    }

    /**
     * Lists the logged-in user's plans, or plans with owner 0 when nobody is logged in, as targets
     * for the current plan. The picker is titled with the current plan's title.
     */
    private void showPlanPicker() {
        if (this.planPickerDialog == null) {
            this.planPickerDialog = new PlanPickerDialog(activity);
        }
        List<Plan> plans = null;
        if (ChufabaApplication.getCurrentUser() != null) {
            plans = (new PlanService()).getPlans(ChufabaApplication.getCurrentUser().main_account);
        } else {
            plans = (new PlanService()).getPlans(0);// 查本地数据
        }
        this.planPickerDialog.showPlans(planPickListener, plan.title, plans);
    }

    /**
     * planId -1 means create a new plan as a copy of the current one; any other id appends the
     * current plan to that existing plan through PlanService.append.
     */
    private PlanPickerDialog.PlanPickListener planPickListener = new PlanPickerDialog.PlanPickListener() {

        @Override
        public void onPlanPicked(int planId) {
            if (planId == -1) {// 去克隆
                if (plan != null) {
                    Plan is = (new PlanService()).copyPlan(plan.id);
                    // The copy's uuid is recorded as unread for the user.
                    ChufabaApplication.addUserUnReadPlan(is.uuid);
                }
                ToastUtils.showMessage(activity.getString(R.string.common_success_create_plan));
            } else {
                (new PlanService()).append(plan, ChufabaApplication.getCurrentUser(), planId);
                ToastUtils.showMessage(activity.getString(R.string.common_success_append_plan));
            }
        }
    };

    /**
     * Asks for confirmation with a new dialog each time, then asks the server to remove the
     * current user from the plan's companions.
     */
    private void quitPlan() {
        new CommonDialog2(activity).setShowTitle(false)
                .setMessage("退出本次同行？")
                .setConfirmText("退出")
                .setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                    @Override
                    public void onClick(Object object) {
                        if (plan != null) {
                            TravelApi.leavePlan(activity, plan.server_id, ChufabaApplication.getCurrentUser().auth_token,
                                    new TaggedResultCallback<Boolean, Integer>(plan.server_id) {
                                @Override
                                public void onTaggedSuccess(Integer planServerId, int statusCode, Boolean result) {
                                    if (result) {
                                        PartnerService partnerService = new PartnerService();
                                        // Removes this user's local partner record, then counts
                                        // what remains for the plan.
                                        partnerService.removeByPlanAndUserId(planServerId
                                                , ChufabaApplication.getCurrentUser().main_account);
                                        int number = partnerService.countOfPlanServerId(planServerId);
                                        if (number <= 0) {// 删除整个plan，只是本地，和服务器没关系
                                            new PlanService().deletePlanByServerIdWithoutChangeLog(planServerId);
                                        }
                                    } else {
                                        ToastUtils.showMessage("出错了，请重试");
                                    }
                                }

                                @Override
                                public void onTaggedFailure(Integer planServerId, int statusCode, Throwable e) {
                                    ToastUtils.showMessage("出错了，请重试");
                                }
                            });
                        }
                    }
                }).show();
    }
}
