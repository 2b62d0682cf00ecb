/*
 * Shows the partners of one travel plan, identified by a server id read from the launching intent
 * or saved state, and lets the owner or a member manage them. onCreate builds the views, then
 * setupData reads the local plan record, decides whether the current user owns it, and fetches the
 * partner list from the server. renderMembers lays avatars out in rows of five below a divider,
 * followed by an invite icon and, for the owner, a delete icon. The members, rows and
 * rejectButtons lists stay index-aligned so removeMember can take one cell out and shift later
 * cells back. Leaving the plan sends a local broadcast, and this activity's own receiver then
 * finishes it and deletes the matching local records.
 */
package com.jalrarex.chufaba.moudles.partner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.view.SlidingCheckbox;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.connection.TravelApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.connection.callback.TaggedResultCallback;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.VO.SimpleAvatarVO;
import com.jalrarex.chufaba.model.service.PartnerService;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.ImageUtil;

import java.util.ArrayList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class PartnerChatSettingActivity extends BaseActivity {

    /**
     * The same key is used for the launching intent extra and for the saved-state bundle, so one
     * constant covers both the fresh start and the recreated case.
     */
    public static final String PLAN_ID_EXTRA = PartnerChatSettingActivity.class.getName() + "_plan_id";
    /**
     * Server id of the plan; becomes 0 when neither the intent nor the saved state carries the
     * key.
     */
    private int planId;

    /**
     * Replaced by the freshly updated copy after the owner flips the notes switch.
     */
    private Plan plan;
    private PlanService planService;

    // True if the current user is the owner of this plan. Default: false.
    private boolean isPlanOwner = false;
    /**
     * Set when a partner request starts and cleared in both callbacks, so loadMembers never has
     * two requests in flight.
     */
    private boolean loading = false;

    private ProgressBar progressBar;
    private TextView errorTip;

    private LinearLayout scrollViewContainer;
    private TextView partnerCountText;
    private FlowLayout flowLayout;

    /**
     * Filled once by the global layout listener in initViews, after the flow layout has been
     * measured.
     */
    private int flowLayoutWidth;

    /**
     * Partners in server order. Index i is drawn in row i / 5, column i % 5, and index 0 is the
     * one member without a reject button.
     */
    private final List<SimpleAvatarVO> members = new ArrayList<>();
    /**
     * With five cells per row, 7 members fill row 0 completely and put 2 in row 1.
     */
    private final int membersPerRow = 5;
    /**
     * Rows in on-screen order as addRow created them; removeMember moves views from each row into
     * the one before it.
     */
    private final List<LinearLayout> rows = new ArrayList<>();
    private TextView leavePartnersButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("同行");
        setContentView(R.layout.partner_chat_setting_layout);
        initViews();
        setupData();

        // Unregistered in onDestroy. It also catches the broadcast that quitPlan sends from this
        // same activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(planRemovedReceiver, new IntentFilter(BroadcastActions.leavePartnersAction));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Lets pullExtras restore the plan id after the activity is recreated.
        outState.putInt(PLAN_ID_EXTRA, planId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void pullExtras(Bundle savedInstanceState) {
        // A null bundle means a fresh launch, so the id comes from the intent; otherwise it comes
        // from the saved state.
        if (savedInstanceState == null) {
            planId = getIntent().getIntExtra(PLAN_ID_EXTRA, 0);
        } else {
            planId = savedInstanceState.getInt(PLAN_ID_EXTRA, 0);
        }
    }

    private void initViews() {
        scrollViewContainer = (LinearLayout) findViewById(R.id.scroll_view_container);
        partnerCountText = (TextView) findViewById(R.id.partner_count_text);

        leavePartnersButton = getViewById(R.id.leave_partners);

        flowLayout = (FlowLayout) findViewById(R.id.flow_layout);
        // 计算flowLayout宽度
        ViewTreeObserver viewTreeObserver = flowLayout.getViewTreeObserver();
        // The width is only known after layout, so the listener waits for the first global layout
        // and removes itself to run just once.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                CommonUtils.removeGlobalLayoutListener(flowLayout, this);
                flowLayoutWidth = flowLayout.getWidth();
            }
        });

        SlidingCheckbox checkbox = (SlidingCheckbox) findViewById(R.id.sliding_check_box);
        checkbox.setOnCheckChangedListener(new SlidingCheckbox.OnCheckChangedListener() {
            @Override
            public void onCheckedChanged(boolean isChecked) {
                // Changes from non-owners are ignored; setupData also hides the switch row from
                // them.
                if (isPlanOwner) {
                    // 只有owner才能设置
                    Plan tmpPlan = planService.getPlanByServerId(planId);
                    if (tmpPlan == null) {
                        return;
                    }
                    // Skips the write when the stored flag already matches, e.g. stored 1 and
                    // checked true.
                    if (tmpPlan.is_notes_public == 1 && isChecked ||
                            tmpPlan.is_notes_public == 0 && !isChecked) {
                        // 无需改变
                        return;
                    }
                    // Stores 1 for public and 0 for private, the same encoding setupData reads
                    // back.
                    tmpPlan.is_notes_public = isChecked ? 1 : 0;
                    planService.update(tmpPlan, null, false);
                    plan = tmpPlan;
                }
            }
        });

        leavePartnersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the confirm button calls quitPlan; cancel just closes the dialog.
                new CommonDialog2(PartnerChatSettingActivity.this).setShowTitle(false)
                        .setMessage("确定退出此同行？")
                        .setCancelText("取消").setConfirmText("退出")
                        .setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                            @Override
                            public void onClick(Object extra) {
                                quitPlan();
                            }
                        }).show();
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        errorTip = (TextView) findViewById(R.id.error_tip);
        errorTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The error tip doubles as a retry button. The loading flag stops a retry while a
                // request is still running.
                loadMembers();
            }
        });
    }

    private void setupData() {
        planService = new PlanService();
        plan = planService.getPlanByServerId(planId);
        // Without a local record the content stays hidden and no member request is made.
        if (plan == null) {
            // No record.
            scrollViewContainer.setVisibility(View.GONE);
        } else {
            User user = ChufabaApplication.getCurrentUser();
            // A logged-out user is never the owner; otherwise ownership means the user's
            // main_account equals the plan's uid.
            isPlanOwner = user != null && user.main_account == plan.uid;

            if (isPlanOwner) {
                findViewById(R.id.notes_setting_layout).setVisibility(View.VISIBLE);
                leavePartnersButton.setVisibility(View.GONE);

                // 设置sliding checkbox状态
                SlidingCheckbox checkbox = (SlidingCheckbox) findViewById(R.id.sliding_check_box);
                // Any nonzero stored flag shows as checked.
                checkbox.applyChecked(plan.is_notes_public != 0, false);
            } else {
                findViewById(R.id.notes_setting_layout).setVisibility(View.GONE);
                leavePartnersButton.setVisibility(View.VISIBLE);
            }

            loadMembers();
        }
    }

    private void loadMembers() {
        if (loading) {
            return;
        }
        loading = true;
        // Only the progress bar is visible while loading; the two callbacks choose between the
        // error tip and the content.
        progressBar.setVisibility(View.VISIBLE);
        errorTip.setVisibility(View.GONE);
        scrollViewContainer.setVisibility(View.GONE);

        User user = ChufabaApplication.getCurrentUser();
        // A logged-out user sends an empty token rather than skipping the request.
        TravelApi.getPlanPartners(this, planId, user != null ? user.auth_token : "", new ResultCallback() {
            @Override
            public void onSuccess(int statusCode, Object object) {
                onMembersLoaded(statusCode, (List<SimpleAvatarVO>) object);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                // Clearing the flag lets a tap on the error tip start a new request.
                loading = false;
                progressBar.setVisibility(View.GONE);
                errorTip.setVisibility(View.VISIBLE);
                scrollViewContainer.setVisibility(View.GONE);
            }

            public void onMembersLoaded(int statusCode, List<SimpleAvatarVO> result) {
                loading = false;
                progressBar.setVisibility(View.GONE);
                errorTip.setVisibility(View.GONE);
                scrollViewContainer.setVisibility(View.VISIBLE);
                // The result is appended, not swapped in. A null or empty result leaves the list
                // as it was, and the page then shows the solo text with no rows.
                if (!CommonUtils.isCollectionEmpty(result)) {
                    members.addAll(result);
                }
                renderMembers();
            }
        });
    }

    private void renderMembers() {
        // 清空数据
        while (rows.size() > 0) {
            scrollViewContainer.removeView(rows.remove(0));
        }
        // Cleared together with the rows so the list only holds buttons from the views about to be
        // built.
        rejectButtons.clear();
        // 更新计数
        if (members.size() > 1) {
            partnerCountText.setText(members.size() + "人同行中...");
        } else {
            partnerCountText.setText("1人独行中...");
        }
        // 添加部分
        final int parentIndex = scrollViewContainer.indexOfChild(findViewById(R.id.divider));
        LinearLayout tmpRow = null;
        for (int i = 0, size = members.size(); i < size; i++) {
            // A new row starts every five members; e.g. i = 5 opens row 1 at divider index + 2.
            if (i % membersPerRow == 0) {
                tmpRow = addRow(parentIndex + 1 + (i / membersPerRow));
            }
            SimpleAvatarVO partner = members.get(i);
            View view = LayoutInflater.from(this).inflate(R.layout.partner_chat_setting_user_view, null);
            // The partner id in the tag is what profileClickListener opens.
            view.setTag(partner.id);
            view.setOnClickListener(profileClickListener);
            // The first member gets no reject button, so rejectButtons.get(j) belongs to
            // members.get(j + 1). removeMember depends on this offset.
            if (i != 0) {
                View rejectButton = view.findViewById(R.id.reject_image);
                rejectButton.setTag(partner.id);
                rejectButton.setOnClickListener(rejectClickListener);
                rejectButtons.add(rejectButton);
            }
            view.findViewById(R.id.vip_tag).setVisibility(partner.vipUser ? View.VISIBLE : View.GONE);
            ImageUtil.displayAvatar(partner.avatar, (BaseSimpleDraweeView) view.findViewById(R.id.simple_drawee_view));
            ((TextView) view.findViewById(R.id.user_name)).setText(partner.name);
            // Zero width with weight 1 splits each row into five equal cells.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, DisplayUtil.dpToPx(84.0F));
            params.weight = 1;
            tmpRow.addView(view, params);
        }
        // 添加邀请好友
        if (tmpRow != null) {
            ImageView inviteFriends = new ImageView(this);
            inviteFriends.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            inviteFriends.setImageResource(R.drawable.partner_add_icon);
            // A non-null tag marks a real cell. removeMember looks at this to tell icons apart
            // from the untagged padding views.
            inviteFriends.setTag(-1000);
            inviteFriends.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The visibility of the first button stands for all of them, and reject mode
                    // is closed before leaving the page.
                    if (rejectButtons.size() > 0 && rejectButtons.get(0).getVisibility() == View.VISIBLE) {
                        toggleRejectButtons();
                    }
                    startActivity(new Intent(PartnerChatSettingActivity.this, PartnerInvitationActivity.class).putExtra(PartnerInvitationActivity.EXTRA_PLAN_ID, planId));
                }
            });
            // If the last member row is full, the invite icon opens a new row; e.g. 5 members put
            // it first in row 1.
            if(tmpRow.getChildCount() >= membersPerRow) {
                tmpRow = addRow(scrollViewContainer.indexOfChild(tmpRow) + 1);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, DisplayUtil.dpToPx(50.0F), 1);
            params.bottomMargin = DisplayUtil.dpToPx(16.0F);
            tmpRow.addView(inviteFriends, params);

            // 只有owner可以添加删除button。
            if (isPlanOwner) {
                ImageView deleteFriends = new ImageView(this);
                deleteFriends.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                deleteFriends.setImageResource(R.drawable.partner_reject_icon);
                deleteFriends.setTag(-1000);
                deleteFriends.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The owner's delete icon switches reject mode on or off for every member
                        // except the first.
                        toggleRejectButtons();
                    }
                });
                if(tmpRow.getChildCount() >= membersPerRow) {
                    tmpRow = addRow(scrollViewContainer.indexOfChild(tmpRow) + 1);
                }
                tmpRow.addView(deleteFriends, params);
            }

            // 补足
            while (tmpRow.getChildCount() < membersPerRow) {
                tmpRow.addView(new View(this), params);
            }
        }
    }

    /**
     * Inserts a row at the given container index and appends it to rows, so callers must pass
     * increasing positions to keep rows in screen order.
     */
    private LinearLayout addRow(int position) {
        final LinearLayout row = new LinearLayout(this);
        row.setDividerDrawable(getResources().getDrawable(R.drawable.common_divider_16dp));
        row.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        // 点击行时，同时关闭删除按钮
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (rejectButtons.size() > 0 && rejectButtons.get(0).getVisibility() == View.VISIBLE) {
                    toggleRejectButtons();
                }
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                DisplayUtil.dpToPx(84.0F));
        params.topMargin = DisplayUtil.dpToPx(16.0F);
        params.leftMargin = DisplayUtil.dpToPx(16.0F);
        params.rightMargin = DisplayUtil.dpToPx(16.0F);
        scrollViewContainer.addView(row, position, params);
        rows.add(row);
        return row;
    }

    /**
     * Linear search by id; returns null when the id is not in the list.
     */
    private SimpleAvatarVO findMember(int memberId) {
        for (SimpleAvatarVO user : members) {
            if (user.id == memberId) {
                return user;
            }
        }
        return null;
    }

    /**
     * Same search, but returns the position, or -1 when the id is absent.
     */
    private int indexOfMember(int memberId) {
        int i = 0;
        for (SimpleAvatarVO user : members) {
            if (user.id == memberId) {
                return i;
            }
            i++;
        }
        return -1;
    }

    private void removeMember(int memberId) {
        int indexToRemove = indexOfMember(memberId);
        if (indexToRemove < 0) {
            return;
        }
        // 移除记录
        members.remove(indexToRemove);
        // The button list is offset by one from members because member 0 has none.
        rejectButtons.remove(indexToRemove - 1);

        // 移除view
        // 移除当前位置
        int currentRowIndex = indexToRemove / membersPerRow;
        if (CommonUtils.isIndexOutOfBounds(currentRowIndex, rows)) {
            // 未在合理范围内
            return;
        }
        LinearLayout row = rows.get(currentRowIndex);
        int viewIndex = indexToRemove % membersPerRow;
        row.removeViewAt(viewIndex);
        // 将后面的部分前移
        for (int i = currentRowIndex; i < rows.size() - 1; i++) {
            LinearLayout current = rows.get(i);
            LinearLayout next = rows.get(i + 1);
            View child = next.getChildAt(0);
            next.removeViewAt(0);
            // Moved views get a fresh 84dp cell layout, whatever layout they had before.
            current.addView(child, new LinearLayout.LayoutParams(0,
                    DisplayUtil.dpToPx(84.0F), 1));
        }
        // 处理最后一个
        LinearLayout tailRow = rows.get(rows.size() - 1);
        if (tailRow.getChildCount() > 0 && tailRow.getChildAt(0).getTag() != null) {
            // 已经到达最后一个，补空位即可
            while (tailRow.getChildCount() < membersPerRow) {
                tailRow.addView(new View(this), new LinearLayout.LayoutParams(0,
                        DisplayUtil.dpToPx(84.0F), 1));
            }
            tailRow.requestLayout();
        } else {
            // 最后一行已无内容，直接移除
            rows.remove(tailRow);
            scrollViewContainer.removeView(tailRow);
        }
    }

    /**
     * Flips each button separately; callers read the first button's visibility to learn the
     * current mode.
     */
    private void toggleRejectButtons() {
        for (View rejectButton : rejectButtons) {
            rejectButton.setVisibility(
                    rejectButton.getVisibility() == View.VISIBLE ?
                            View.GONE : View.VISIBLE);
        }
    }

    /**
     * Reject buttons in member order, starting from the second member.
     */
    private final List<View> rejectButtons = new ArrayList<>();

    private View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Closes reject mode before the profile opens.
            if (rejectButtons.size() > 0 && rejectButtons.get(0).getVisibility() == View.VISIBLE) {
                toggleRejectButtons();
            }
            int tag = (int) view.getTag();
            startActivity(new Intent(PartnerChatSettingActivity.this, ProfileActivity.class).putExtra(ProfileActivity.EXTRA_UID, tag));
        }
    };

    /**
     * Asks for confirmation first. The member id goes to the dialog with showWithArgument and
     * comes back as the confirm extra.
     */
    private View.OnClickListener rejectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int memberId = (int) view.getTag();
            SimpleAvatarVO member = findMember(memberId);
            if (member == null) {
                return;
            }
            new CommonDialog2(PartnerChatSettingActivity.this).setShowTitle(false)
                    .setMessage("将 " + member.name + " 移出同行？")
                    .setCancelText("暂不")
                    .setConfirmText("移出同行")
                    .setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                        @Override
                        public void onClick(Object extra) {
                            final int toRemoveId = (int) extra;
                            // The tagged callback carries the id, so the success handler removes
                            // the member that was asked for.
                            TravelApi.rejectPartner(PartnerChatSettingActivity.this, planId, toRemoveId, new TaggedResultCallback<Boolean, Integer>(toRemoveId) {
                                @Override
                                public void onTaggedFailure(Integer tag, int statusCode, Throwable error) {
                                    ToastUtils.showMessage("出错了，请重试");
                                }

                                @Override
                                public void onTaggedSuccess(Integer tag, int statusCode, Boolean result) {
                                    if (result) {
                                        // Updates the existing views in place instead of calling
                                        // renderMembers again, then refreshes the count text with
                                        // the same rule renderMembers uses.
                                        removeMember(tag);
                                        if (members.size() > 1) {
                                            partnerCountText.setText(members.size() + "人同行中...");
                                        } else {
                                            partnerCountText.setText("1人独行中...");
                                        }
                                    } else {
                                        ToastUtils.showMessage("出错了，请重试");
                                    }
                                }
                            });
                        }
                    }).showWithArgument(memberId);
        }
    };

    /**
     * A logged-in user leaves through the server and broadcasts only when it reports success. A
     * logged-out user broadcasts straight away, but then removeLocalPartner does nothing and the
     * receiver only closes the page.
     */
    private void quitPlan() {
        User loginUser = ChufabaApplication.getCurrentUser();
        if (loginUser != null) {
            TravelApi.leavePlan(this, planId, loginUser.auth_token, new ResultCallback() {
                @Override
                public void onSuccess(int statusCode, Object object) {
                    onLeaveResult(statusCode, (Boolean) object);
                }

                @Override
                public void onFailure(int statusCode, Throwable error) {
                    ToastUtils.showMessage("出错了，请重试");
                }

                // A false result keeps the page open and shows an error toast.
                public void onLeaveResult(int statusCode, Boolean result) {
                    if (result) {
                        Intent intent = new Intent(BroadcastActions.leavePartnersAction);
                        intent.putExtra(BroadcastActions.planServerIdAction, planId);
                        intent.putExtra(BroadcastActions.planSubscribedAction, 5);
                        LocalBroadcastManager.getInstance(PartnerChatSettingActivity.this).sendBroadcast(intent);
                    } else {
                        ToastUtils.showMessage("出错了，请重试");
                    }
                }
            });
        } else {
            Intent intent = new Intent(BroadcastActions.leavePartnersAction);
            intent.putExtra(BroadcastActions.planServerIdAction, planId);
            intent.putExtra(BroadcastActions.planSubscribedAction, 5);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private BroadcastReceiver planRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On the leave action the page finishes, then its local records are cleaned up. finish
            // does not stop the rest of this method.
            if (BroadcastActions.leavePartnersAction.equals(intent.getAction())) {
                finish();
                removeLocalPartner();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(planRemovedReceiver);
        super.onDestroy();
    }

    /**
     * Does nothing when logged out. Otherwise it removes the current user's partner entry for this
     * plan, and deletes the local plan without a change log once no partner entries remain.
     */
    private void removeLocalPartner() {
        if (null != ChufabaApplication.getCurrentUser()) {
            PartnerService partnerService = new PartnerService();
            partnerService.removeByPlanAndUserId(planId, ChufabaApplication.getCurrentUser().main_account);
            if (partnerService.countOfPlanServerId(planId) <= 0) {
                PlanService planService = new PlanService();
                planService.deletePlanByServerIdWithoutChangeLog(planId);
            }
        }
    }
}
