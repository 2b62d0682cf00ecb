/*
 * Drives the detail screen for one POI comment (an impression) by handling its clicks and touches.
 * It queues HttpTasks for likes, comments, liking, unliking and deleting, each tagged with a
 * request code; onSuccess and onFail switch on task.code to update the shared users and comments
 * lists, the LikeCommentShareView counters and the helper view. Screenshot saving and sharing run
 * through DisplayUtil, which reports back to the inner Handler by message code; the handler caches
 * the resulting image path so later taps reuse it. The isliking flag is set by like() and cleared
 * only in the result callbacks, so only one like or unlike request is in flight at a time.
 */
package com.jalrarex.chufaba.moudles.impression.detail;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.LocationAddManager;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.dialog.RepostDialog;
import com.jalrarex.chufaba.common.view.widget.LikeCommentShareView;
import com.jalrarex.chufaba.model.Comment.Comment;
import com.jalrarex.chufaba.model.LikesUser.LikesUser;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.model.service.CustomPoiService;
import com.jalrarex.chufaba.moudles.comment.PcCommentActivity;
import com.jalrarex.chufaba.moudles.common.PhotoEditViewActivity;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.likes.LikesAllActivity;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.moudles.topic.TopicDetailActivity;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class ImpressionEventHandler implements
        View.OnClickListener, View.OnTouchListener {

    /**
     * When true, tapping an image does not open the photo viewer.
     */
    private boolean isPreView = false;
    private boolean isNowStart = false;
    /**
     * Owning activity; it supplies views, the task listener and the scroll view used for
     * screenshots.
     */
    private ImpressionDetailActivity context;
    private ImpressionDetailView helper;

    /**
     * The impression being shown; its uuid builds every per-comment URL in this class.
     */
    private PoiCommentVO comment;
    /**
     * Replaced wholesale by the server's list when the likes request returns a list; the unlike
     * branch removes the current user from it.
     */
    public List<LikesUser> users = new ArrayList<>();
    /**
     * Replaced by the server's list on load; new comments are appended and deleted ones removed,
     * so reply button tags index into this list.
     */
    public List<Comment> comments = new ArrayList<>();
    /**
     * Comment whose delete request is in flight, set by the reply button and cleared by the
     * DELETE_COMMENT result.
     */
    private Comment deleting;
    public static final String PREVIEW = "PREVIEW";
    /**
     * Package-visible, unlike the other codes, and no request with this code is created in this
     * class; onSuccess still handles its result.
     */
    static final int NEW_COMMENT = 1004;
    // 评论点赞列表
    private static final int POI_COMMENT_LIKS = 1000;
    // 评论评论列表
    private static final int POI_COMMENT_COMMENTS = 1001;
    // 点赞
    private static final int LIKE_COMMENT = 1002;
    // 取消点赞
    private static final int UN_LIKE_COMMENT = 1003;
    // 删除评论
    private static final int DELETE_COMMENT = 1005;

    /**
     * isPreView is fixed for the handler's lifetime, so a preview screen needs its own instance.
     */
    public ImpressionEventHandler(PoiCommentVO comment,
                                   ImpressionDetailActivity activity,
                                   ImpressionDetailView helper,
                                   boolean isPreView) {
        this.comment = comment;
        this.context = activity;
        this.helper = helper;
        this.isPreView = isPreView;
    }

    /**
     * Wires the share bar's callbacks and action bar first, then queues two independent GET
     * requests whose results arrive in either order. Both ask for a JSONArray model and map items
     * to LikesUser and Comment respectively.
     */
    public void getLikesAndComments(LikeCommentShareView view) {
        view.setActionCallback(context);
        helper.setupActionBar();
        Class<LikesUser> likesClass = LikesUser.class;
        String likesUrl = String.format("https://api.travelnotes.example/pois/comments/%s/likes.json", comment.uuid);
        HttpTask likesTask = HttpTask.obtain(
                POI_COMMENT_LIKS, "httpGet",
                likesClass, context.getTaskListener(), likesUrl);
        likesTask.model = BaseTask.HTTPMODEL.JSONArray;
        ChufabaApplication.app.addTask(likesTask);

        Class<Comment> commentsClass = Comment.class;
        String commentsUrl = String.format("https://api.travelnotes.example/pois/comments/%s/comments.json", comment.uuid);
        HttpTask commentsTask = HttpTask.obtain(
                POI_COMMENT_COMMENTS, "httpGet",
                commentsClass, context.getTaskListener(), commentsUrl);
        // desc and id are passed to the server unchanged as query parameters.
        commentsTask.params.put("desc", 1);
        commentsTask.params.put("id", 0);
        commentsTask.model = BaseTask.HTTPMODEL.JSONArray;
        ChufabaApplication.app.addTask(commentsTask);
    }

    /**
     * Results are dispatched by the code the task was obtained with; unknown codes fall through
     * with no effect.
     */
    public void onSuccess(BaseTask task, Object result) {
        LikeCommentShareView view = (LikeCommentShareView) context.getViewById(R.id.LikeCommentShareView);
        switch (task.code) {
            case POI_COMMENT_LIKS: {
                // A null result or a raw JSONArray leaves the previous list in place, so the view
                // is refreshed with whatever was held before (an empty list on first load).
                if (result != null && result instanceof JSONArray == false) {
                    users = (List<LikesUser>) result;
                }
                helper.setLikes(users);
                view.setLikedCount(users.size());
                break;
            }
            case POI_COMMENT_COMMENTS: {
                if (result != null && result instanceof JSONArray == false) {
                    comments = (List<Comment>) result;
                }
                helper.setComments(comments);
                view.setCommentCount(comments.size());
                break;
            }
            case LIKE_COMMENT: {
                // isliking is cleared here, in the unlike case and in onFail, so like() ignores
                // further taps until the server has answered.
                isliking = false;
                comment.liked = true;
                helper.addLikeAvatar(ChufabaApplication.getCurrentUser().avatar,
                        ChufabaApplication.getCurrentUser().getId());
                // The count is derived from the held list plus one, because users itself is not
                // extended here; with 3 likers loaded the bar shows 4.
                view.setLikedCount((users != null ? users.size() + 1 : 1));
                view.setLikeState(true);
                // Broadcasts the new state and count with the comment's UUID so other local
                // receivers can update their copy of this impression.
                Intent intent = new Intent(BroadcastActions.pcLikeChangedAction);
                intent.putExtra("pc_uuid", comment.getUUID());
                intent.putExtra("like", true);
                intent.putExtra("count", (users != null ? users.size() + 1: 1));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            break;
            case UN_LIKE_COMMENT: {
                isliking = false;
                comment.liked = false;
                helper.removeOwnLike();
                if (users != null) {
                    // Removes by id through the iterator, which avoids a
                    // ConcurrentModificationException and drops every entry matching the current
                    // user.
                    for (Iterator<LikesUser> itr = users.iterator(); itr.hasNext(); ) {
                        LikesUser user = itr.next();
                        if (ChufabaApplication.getCurrentUser().getId() == user.getId().intValue()) {
                            itr.remove();
                        }
                    }
                }
                // With 4 loaded likers including the current user, one is removed and the bar
                // shows 3.
                view.setLikedCount((users != null ? users.size() : 0));
                view.setLikeState(false);
                Intent intent = new Intent(BroadcastActions.pcLikeChangedAction);
                intent.putExtra("pc_uuid", comment.getUUID());
                intent.putExtra("like", false);
                intent.putExtra("count", (users != null ? users.size() : 0));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            break;
            case NEW_COMMENT:
                try {
                    // The typed text is read before the field is cleared below, so it becomes the
                    // local comment's content.
                    helper.hideCommentInput();
                    EditText edit = (EditText) context.getViewById(R.id.comment_add_context);
                    String content = edit.getText().toString();
                    // This local shadows the impression field for the rest of this case.
                    Comment comment = new Comment();
                    // The server result is taken as the new comment's id; a non-numeric result
                    // throws here, before anything is added, and the catch below only prints it.
                    comment.setId(Integer.parseInt(result.toString()));
                    comment.setContent(content);
                    comment.setFromId(ChufabaApplication.getCurrentUser().main_account);
                    comment.setFromName(ChufabaApplication.getCurrentUser().name);
                    comment.setFromAvatar(ChufabaApplication.getCurrentUser().avatar);
                    comment.setFromVip(ChufabaApplication.getCurrentUser().vip);
                    if (comments == null) {
                        comments = new ArrayList<>();
                    }
                    // If a reply target was chosen, its author becomes the recipient; the target
                    // is cleared afterwards so the next comment is a plain one.
                    if (helper.replyTo != null) {
                        comment.setToId(helper.replyTo.getFromId());
                        comment.setToAvatar(helper.replyTo.getFromAvatar());
                        comment.setToName(helper.replyTo.getFromName());
                    }
                    comments.add(comment);
                    helper.setComments(comments);
                    edit.setText("");
                    view.setCommentCount(comments.size());
                    helper.replyTo = null;
                    helper.updateReplyHint();
                    ToastUtils.showMessage("评论成功");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case DELETE_COMMENT:
                // The delete button stored the comment being deleted before the request was
                // queued. The list removes that same object, and clearing replyTo afterwards stops
                // a later reply from pointing at it.
                if (deleting != null) {
                    comments.remove(deleting);
                    helper.setComments(comments);
                    ToastUtils.showMessage("删除评论成功");
                    view.setCommentCount(comments.size());
                    if (helper.replyTo == deleting) {
                        helper.replyTo = null;
                    }
                    deleting = null;
                }
                break;
        }
    }

    /**
     * Only like and unlike failures need handling, because they hold the isliking guard; load,
     * post and delete failures leave state untouched.
     */
    public void onFail(BaseTask task) {
        // A failed like or unlike leaves the liked state as it was and takes the next tap.
        if (task.code == LIKE_COMMENT || task.code == UN_LIKE_COMMENT) {
            isliking = false;
        }
    }

    /**
     * Progress dialog shared by the download and Moments share flows; every handler message
     * dismisses it.
     */
    private ProgressDialog dialog;
    /**
     * Receives completion messages from DisplayUtil. Message codes 0, 1 and 2 report gallery
     * success or failure, and R.id.share_pengyouquan reports that the screenshot file is ready to
     * share.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (dialog != null) {
                dialog.dismiss();
            }
            // Any message with an object carries the saved file path; it is cached in path and a
            // media scan is requested with code 1.
            if (msg.obj != null) {
                path = msg.obj.toString();
                DisplayUtil.scanMediaFile(context, path, handler, 1);
            }
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    ToastUtils.showMessage("保存到相册成功");
                    break;
                case 1:
                    if (msg.obj != null) {
                        ToastUtils.showMessage("保存到相册成功");
                        // Gives the repost dialog the saved image so it does not generate a new
                        // one.
                        helper.getRepostDialog().setImagePath(path);
                    }
                    break;
                case 2:
                    ToastUtils.showMessage("保存到相册失败");
                    break;
                // Second half of the Moments share started in onClick: the file now exists at
                // path, so it is shared as an image through ShareSDK.
                case R.id.share_pengyouquan:
                    ToastUtils.showMessage("正在启动客户端");
                    Platform.ShareParams sp = new WechatMoments.ShareParams();
                    sp.setTitle(context.getResources().getString(R.string.app_name));
                    sp.setImagePath(path);
                    sp.setShareType(Platform.SHARE_IMAGE);
                    Platform plt = ShareSDK.getPlatform(WechatMoments.NAME);
                    plt.setPlatformActionListener(helper.getShareListener());
                    plt.share(sp);
                    break;
            }
        }
    };
    /**
     * Path of the last saved screenshot, set by the handler. While null, download and share first
     * produce an image; once set, they reuse it.
     */
    public String path;

    @Override
    public void onClick(View v) {
        // Views are told apart by id, and several cases read the view's tag, so each tag must hold
        // the type its case casts to.
        switch (v.getId()) {
            case R.id.image:
                if (isPreView) {
                    return;
                }
                // The tag holds the tapped image's position, used as the starting page in the
                // viewer.
                int index = (Integer) v.getTag();
                Intent intent = new Intent(context, PhotoEditViewActivity.class);
                intent.putStringArrayListExtra(PhotoEditViewActivity.EXTRA_PHOTOS, (ArrayList<String>) comment.getImages());
                intent.putExtra(PhotoEditViewActivity.EXTRA_CURRENT_INDEX, index);
                intent.putExtra(PhotoEditViewActivity.EXTRA_INFO, comment.extra_info);
                intent.putExtra(PhotoEditViewActivity.EXTRA_POI_INFO, comment);
                context.startActivity(intent);
                break;
            case R.id.from_journal:
                LogUtils.warn("from_journal", "from_journal:" + comment.journalUrl);
                // Journal links are ignored while the app is in location-add mode or when the
                // impression has no journal URL.
                if (comment.journalUrl != null && !LocationAddManager.getInstance().getLocationAddMode()) {
                    context.startActivity(new Intent(context, JournalDetailActivity.class).putExtra("journal_url", comment.journalUrl));
                }
                break;
            case R.id.location_name: {
                Intent intent2 = new Intent(context, LocationDetailActivity.class);
                if (comment.poi_name != null && comment.poi_name.length() > 0) {
                    intent2.putExtra("location_name", comment.poi_name);
                }
                // Location is chosen in order: numeric poi_id above 0, then location_uuid, then a
                // location built from the impression itself; if none is present, nothing opens.
                if (comment.poi_id > 0) {
                    intent2.putExtra("location_id", comment.poi_id + "");
                    context.startActivity(intent2);
                } else if (!StringUtils2.isBlank(comment.location_uuid)) {
                    intent2.putExtra("location_id", comment.location_uuid);
                    context.startActivity(intent2);
                } else if (!StringUtils2.isBlank(comment.uuid)) {
                    intent2.putExtra("location_entity", new CustomPoiService().toLocation(comment));
                    context.startActivity(intent2);
                }
                break;
            }
            case R.id.topic:
                Object tag = v.getTag();
                String tagName = (String) tag;
                Intent intent3 = new Intent(context, TopicDetailActivity.class);
                intent3.putExtra(TopicDetailActivity.EXTRA_TOPIC_NAME, tagName);
                context.startActivity(intent3);
                break;
            case R.id.comment_add_submit: {
                // Posting requires a signed-in user; otherwise a login dialog is shown with the
                // activity's callback.
                if (ChufabaApplication.getCurrentUser() == null) {
                    LoginDialog.createWithCallback(context, null, context.dialogCallback);
                } else {
                    helper.submitComment();
                }
                break;
            }
            case R.id.comment_all_item_reply_btn: {
                if (ChufabaApplication.getCurrentUser() == null) {
                    LoginDialog.createWithCallback(context, null, context.dialogCallback);
                } else {
                    TextView btn = (TextView) v;
                    // The tag holds the comment's index in comments; this local shadows the
                    // impression field, which is why the URL below uses this.comment.
                    Comment comment = comments.get((Integer) v.getTag());
                    // replyTo is set for both delete and reply; the delete result clears it again
                    // if it still points at the deleted comment.
                    helper.replyTo = comment;
                    // The same button acts as delete when its text is the delete label and as
                    // reply otherwise.
                    if ("删除".equals(btn.getText().toString())) {
                        deleting = comment;
                        // The impression's uuid goes in the path, and the comment's id is sent as
                        // a parameter.
                        String url = String.format("https://api.travelnotes.example/pois/comments/%s/comments/destroy.json", this.comment.uuid);
                        HttpTask task = HttpTask.obtain(
                                DELETE_COMMENT, "httpGet", null, context.getTaskListener(), url);
                        task.putParam("id", comment.getId());
                        task.model = BaseTask.HTTPMODEL.String;
                        ChufabaApplication.app.addTask(task);
                    } else {
                        helper.showCommentInput();
                    }
                    helper.updateReplyHint();
                }
                break;
            }
            case R.id.comment_all_item_avatar:
            case R.id.comment_all_item_from_user_name:
            case R.id.comment_all_item_to_user_name: {
                Intent profileIntent = new Intent(context, ProfileActivity.class);
                // All three views tag the user id as an Integer.
                profileIntent.putExtra(ProfileActivity.EXTRA_UID,
                        (Integer) v.getTag());
                context.startActivity(profileIntent);
            }
            break;
            case R.id.more_likes:
                Intent likesIntent = new Intent(context, LikesAllActivity.class);
                likesIntent.putExtra(
                        LikesAllActivity.EXTRA_RESOURCE_URL, comment.getUrl());
                context.startActivity(likesIntent);
                break;
            case R.id.back:
                context.finish();
                break;
            case R.id.more:
                context.showMoreMenu();
                break;
            case R.id.share_postcard:
                // Both postcard and long-image need extra_info on the impression; without it only
                // a hint is shown.
                if (comment == null || StringUtils2.isBlank(comment.extra_info)) {
                    ToastUtils.showMessage("给印象添加图片，即可生成明信片哦~");
                } else {
                    Intent postcardIntent = new Intent(context, SharePostCardActivity.class);
                    postcardIntent.putExtra(SharePostCardActivity.commentExtra, comment);
                    context.startActivity(postcardIntent);
                }
                break;
            case R.id.impression_avatar:
                Intent avatarIntent = new Intent(context, ProfileActivity.class);
                avatarIntent.putExtra(ProfileActivity.EXTRA_UID, comment.user_id);
                context.startActivity(avatarIntent);
                break;
            case R.id.share_download:
                // Without a cached image a screenshot of the scroll view is saved to the gallery,
                // reporting code 0; otherwise the cached file is inserted into the media store,
                // reporting code 1.
                if(path == null){
                    dialog = ProgressDialog.show(context, "下载图片", "正在下载图片");
                    dialog.setCancelable(false);
                    DisplayUtil.saveScreenshotToGallery(context.scrollView, handler, 0);
                }else{
                    DisplayUtil.insertImageToMediaStore(context, path, handler, 1);
                }
                break;
            case R.id.share_more:
                helper.showShareDialog(true);
                // Enables the drawing cache so the repost dialog can capture the scroll view.
                context.scrollView.setDrawingCacheEnabled(true);
                // The repost dialog is created once and reused, and is given the cached image if
                // one exists.
                if (helper.getRepostDialog() == null) {
                    helper.setRepostDialog(new RepostDialog(context, true, true));
                }
                helper.getRepostDialog().setmScrollView(context.scrollView);
                helper.getRepostDialog().setIsPreview(true);
                if (path != null) {
                    helper.getRepostDialog().setImagePath(path);
                }

                break;
            case R.id.share_pengyouquan:
                // With a cached image the share runs at once; otherwise a screenshot is saved and
                // the share continues in the handler under the same id.
                if (path != null) {
                    Platform.ShareParams sp = new WechatMoments.ShareParams();
                    sp.setTitle(context.getResources().getString(R.string.app_name));
                    sp.setImagePath(path);
                    sp.setShareType(Platform.SHARE_IMAGE);
                    Platform plt = ShareSDK.getPlatform(WechatMoments.NAME);
                    plt.setPlatformActionListener(helper.getShareListener());
                    plt.share(sp);
                    return;
                }
                // An existing dialog is reused rather than a second one shown.
                if(dialog == null)
                    dialog = ProgressDialog.show(context, "生成图片", "正在生成图片");
                dialog.setCancelable(false);
                DisplayUtil.saveScreenshotToFile(context.scrollView, handler, R.id.share_pengyouquan);

                break;
            case R.id.share_changtu:
                if (comment == null || StringUtils2.isBlank(comment.extra_info)) {
                    ToastUtils.showMessage("给印象添加图片，即可生成长图哦~");
                } else {
                    // Opens this same activity again in preview mode with the impression, marked
                    // with isNowStart, to produce the long image.
                    Intent previewIntent = new Intent(context, ImpressionDetailActivity.class);
                    previewIntent.putExtra(PREVIEW, true);
                    previewIntent.putExtra("isNowStart", true);
                    previewIntent.putExtra(PcCommentActivity.EXTRA_COMMENT, comment);
                    context.startActivity(previewIntent);
                }
                break;
        }
    }

    /**
     * Guard against overlapping like requests; cleared in onSuccess and onFail.
     */
    private boolean isliking = false;
    /**
     * Time of the last ACTION_DOWN, used to measure tap duration.
     */
    private long last = 0;
    /**
     * Current visibility of the preview header and footer, flipped on each qualifying tap.
     */
    private boolean showHeadAndBottomView = true;

    /**
     * Sends unlike when the impression is already liked and like otherwise; comment.liked only
     * changes when the server confirms, so taps while a request is pending are dropped.
     */
    public void like() {
        if (!isliking) {
            isliking = true;
            HttpTask task = null;
            if (comment.liked) {
                task = HttpTask.obtain(UN_LIKE_COMMENT, "httpGet",
                        null, context.getTaskListener(), "https://api.travelnotes.example/poi_comments/unlike.json");
            } else {
                task = HttpTask.obtain(LIKE_COMMENT, "httpGet",
                        null, context.getTaskListener(), "https://api.travelnotes.example/poi_comments/like.json");
            }
            task.params.put("uuid", comment.uuid);
            task.model = BaseTask.HTTPMODEL.String;
            ChufabaApplication.app.addTask(task);
        }
    }

    /**
     * Position of the last ACTION_DOWN, compared against ACTION_UP to measure movement.
     */
    float x1 = 0;
    float y1 = 0;

    /**
     * Returns false for every event, so the view's own touch handling still runs alongside this
     * tap detection.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                last = System.currentTimeMillis();
                x1 = event.getX();
                y1 = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // Distance is truncated to whole pixels per axis and overall. For a down at
                // (10,10) and up at (13,14), dx is 3, dy is 4 and dis is 5, which fails the
                // below-5 test, so no toggle occurs.
                int xPos = (int) (Math.abs(x1 - event.getX()));
                int yPos =  (int) (Math.abs(y1 - event.getY()));
                int dis = (int) Math.sqrt(xPos * xPos + yPos * yPos);
                // A short tap without movement toggles the header and footer
                if (System.currentTimeMillis() - last <= 100 && dis < 5) {
                    if (showHeadAndBottomView) {
                        context.getViewById(R.id.head_preview).setVisibility(View.GONE);
                        context.getViewById(R.id.bottom_preview).setVisibility(View.GONE);
                    } else {
                        context.getViewById(R.id.head_preview).setVisibility(View.VISIBLE);
                        context.getViewById(R.id.bottom_preview).setVisibility(View.VISIBLE);
                    }
                    showHeadAndBottomView = !showHeadAndBottomView;
                }
                break;
        }
        return false;
    }
}
