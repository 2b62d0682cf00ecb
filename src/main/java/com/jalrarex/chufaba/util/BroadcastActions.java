/*
 * Holds the action strings for app-wide broadcasts. Each action is the class name, an event tag
 * and a counter value. Static fields initialize in textual order, so the counter numbers the
 * actions from 0 (loginSyncAction) to 13 (planSubscribedAction). Reordering, inserting or removing
 * fields shifts every value after that point.
 */
package com.jalrarex.chufaba.util;

import java.util.concurrent.atomic.AtomicInteger;

public class BroadcastActions {

    /**
     * Declared first, so it exists before any action field below reads it.
     */
    private static final AtomicInteger sequence = new AtomicInteger(0);

    public static final String loginSyncAction = BroadcastActions.class.getName() + "_login_sync_" + sequence.getAndIncrement();

    public static final String logoutAction = BroadcastActions.class.getName() + "_logout_" + sequence.getAndIncrement();

    public static final String favChangedAction = BroadcastActions.class.getName() + "fav_changed_" + sequence.getAndIncrement();

    public static final String planChangedAction = BroadcastActions.class.getName() + "_plan_changed_" + sequence.getAndIncrement();

    public static final String poiCommentChangedAction = BroadcastActions.class.getName() + "_poi_comment_changed_" + sequence.getAndIncrement();

    /**
     * The counter suffix keeps this action distinct from favChangedAction, whose tag text is
     * nearly the same.
     */
    public static final String favItemChangedAction = BroadcastActions.class.getName() + "_fav_changed_" + sequence.getAndIncrement();

    public static final String journalStatusChangedAction = BroadcastActions.class.getName() + "_journal_status_changed_" + sequence.getAndIncrement();

    public static final String avatarUploadOkAction = BroadcastActions.class.getName() + "_avatar_upload_ok_" + sequence.getAndIncrement();

    public static final String pcLikeChangedAction = BroadcastActions.class.getName() + "_pc_like_changed_" + sequence.getAndIncrement();

    public static final String poiStarChangedAction = BroadcastActions.class.getName() + "_poi_star_changed_" + sequence.getAndIncrement();

    public static final String feedsReadAction = BroadcastActions.class.getName() + "_feeds_read_" + sequence.getAndIncrement();

    public static final String leavePartnersAction = BroadcastActions.class.getName() + "_leave_partners_" + sequence.getAndIncrement();

    public static final String planServerIdAction = BroadcastActions.class.getName() + "_plan_server_id_" + sequence.getAndIncrement();

    public static final String planSubscribedAction = BroadcastActions.class.getName() + "_plan_subscribed_" + sequence.getAndIncrement();

}
