/*
 * Binds one feed entry into a row whose content kind (journal, event or topic) is fixed when the
 * holder is built and selects the bind path bindItem takes. Each path fills the publisher row and
 * the content card, and attaches click listeners that open profile, topic, event or journal
 * screens through the stored context. Journal rows also show who liked or reposted the entry and
 * offer follow and cancel-repost actions. Those actions call the user API and, on success, update
 * the journal model, and they update the visible views only if the holder still shows that
 * journal. Holders are reused, so binding sets visibility in both branches of many choices.
 */
package com.jalrarex.chufaba.moudles.find.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.view.FeedTypeDraweeView;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.connection.UserApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.connection.callback.TaggedResultCallback;
import com.jalrarex.chufaba.model.PoiEvent.PoiEvent;
import com.jalrarex.chufaba.model.PoiJournal.PoiJournal;
import com.jalrarex.chufaba.model.PoiJournal.User;
import com.jalrarex.chufaba.model.PoiTopic.PoiTopic;
import com.jalrarex.chufaba.model.VO.EventVO;
import com.jalrarex.chufaba.model.VO.feedFlow.FeedItemVO;
import com.jalrarex.chufaba.model.enumType.FeedSubType;
import com.jalrarex.chufaba.model.enumType.ResourceType;
import com.jalrarex.chufaba.moudles.find.FindEventCommentActivity;
import com.jalrarex.chufaba.moudles.find.fragment.FeedFollowFragment;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.topic.TopicDetailActivity;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.Date;

public class FindPoiJournalHolder extends FeedFollowFragment.FeedViewHolder {

    private BaseSimpleDraweeView avatar;
    private TextView userName;
    private TextView selfInfo;
    private FeedTypeDraweeView content;

    private TextView publishedTime;

    private TextView userNameText;
    private TextView userActionText;
    private TextView actionTip;
    private TextView actionTime;

    private LinearLayout userInfoLayout;
    private LinearLayout userActionLayout;

    private RelativeLayout groupLayout;
    private RelativeLayout userInfoContainer;
    private TextView userDelete;

    private ImageView officialBadge;

    /**
     * 用户关注的按钮，当用户绑定的数据是本用户时，不可见
     */
    private TextView followButton;

    /**
     * This value is compared against ResourceType values in bindItem and stays fixed for the
     * holder's life.
     */
    private int resourceType;

    /**
     * Holds the journal most recently bound, including one shown as deleted. Async callbacks
     * compare it by identity with their own journal to tell whether this holder has since been
     * rebound.
     */
    private PoiJournal boundJournal;

    /**
     * The context starts every screen these listeners open and is passed to each API call.
     */
    private Context context;

    public FindPoiJournalHolder(Context context, View view, int type) {
        super(view);
        this.resourceType = type;
        this.context = context;

        initViews(view);
    }

    private void initViews(View view) {
        avatar = (BaseSimpleDraweeView) view.findViewById(R.id.find_journal_user_avatar);
        userName = (TextView) view.findViewById(R.id.find_journal_user_name);
        selfInfo = (TextView) view.findViewById(R.id.find_journal_user_self_info);
        content = (FeedTypeDraweeView) view.findViewById(R.id.find_journal_content);

        publishedTime = (TextView) view.findViewById(R.id.find_journal_published_time);

        userNameText = (TextView) view.findViewById(R.id.find_journal_user_name_text);
        userActionText = (TextView) view.findViewById(R.id.find_journal_user_action_text);
        actionTip = (TextView) view.findViewById(R.id.find_journal_action_tip);

        actionTime = (TextView) view.findViewById(R.id.find_journal_action_time);

        userInfoLayout = (LinearLayout) view.findViewById(R.id.find_journal_user_info_layout);

        groupLayout = (RelativeLayout) view.findViewById(R.id.find_journal_rela_group);

        userDelete = (TextView) view.findViewById(R.id.find_journal_user_delete);

        officialBadge = (ImageView) view.findViewById(R.id.find_journal_user_is_public);

        userInfoContainer = (RelativeLayout) view.findViewById(R.id.find_journal_relative_user_info);
        followButton = (TextView) view.findViewById(R.id.find_journal_follow_btn);

        userActionLayout = (LinearLayout) view.findViewById(R.id.user_action_layout);

    }

    @Override
    public void bindItem(FeedItemVO vo) {
        // Journal rows are bound before the action row, so bindUserAction can override
        // officialBadge after bindJournal has hidden it for the user's own journal.
        if (resourceType == ResourceType.JOURNAL.value()) {
            bindJournal(vo);
            bindUserAction(vo);
        } else if (resourceType == ResourceType.EVENT.value()) {
            // Event rows never show the who-acted row.
            userInfoLayout.setVisibility(View.GONE);
            PoiEvent poi = vo.poiEvent;
            // With no publisher the publisher row and the content are hidden.
            if (poi.getPayload().getPublisher() != null) {
                userInfoContainer.setVisibility(View.VISIBLE);
                content.setVisibility(View.VISIBLE);
                bindEvent(vo);
            } else {
                userInfoContainer.setVisibility(View.GONE);
                content.setVisibility(View.GONE);
            }
        } else if (resourceType == ResourceType.TOPIC.value()) {
            bindTopic(vo);
        }
    }

    /**
     * 绑定Topic
     *
     * @param vo
     */
    private void bindTopic(FeedItemVO vo) {
        // The publisher is read without a null check, so a topic payload must carry one.
        userInfoLayout.setVisibility(View.GONE);
        PoiTopic topic = vo.poiTopic;
        userName.setText(topic.getPayload().getPublisher().getName());
        // Here selfInfo holds the topic name, not a user intro. It is hidden when the name is
        // blank so a reused row shows no stale text.
        if (!StringUtils2.isBlank(topic.getPayload().getName())) {
            selfInfo.setVisibility(View.VISIBLE);
            selfInfo.setText(topic.getPayload().getName());
        } else {
            selfInfo.setVisibility(View.GONE);
        }

        followButton.setVisibility(View.GONE);
        userInfoContainer.setOnClickListener(new ProfileClickListener(topic.getPayload().getPublisher().getId()));

        // The time is read as epoch milliseconds and shown relative to now.
        publishedTime.setText(StringUtils2.formatRelativeDate(new Date(topic.getTime())));
        content.setImageUri(topic.getPayload().getImage());
        content.setDescription(topic.getPayload().getDesc());
        content.setOnClickListener(new TopicClickListener(topic));
        ImageUtils.displayAvatar(topic.getPayload().getPublisher().getAvatar(), avatar);
    }

    /**
     * 绑定Event
     *
     * @param vo
     */
    private void bindEvent(FeedItemVO vo) {
        PoiEvent poi = vo.poiEvent;
        // This runs only when the publisher is non-null, as bindItem checks first.
        if (poi.getPayload().getPublisher().getIsOffical()) {
            officialBadge.setVisibility(View.VISIBLE);
        } else {
            officialBadge.setVisibility(View.GONE);
        }

        userName.setText(poi.getPayload().getPublisher().getName());
        if (StringUtils2.isBlank(poi.getPayload().getName())) {
            selfInfo.setVisibility(View.GONE);
        } else {
            selfInfo.setVisibility(View.VISIBLE);
            selfInfo.setText(poi.getPayload().getName());
        }


        // A blank intro is written as empty text rather than skipped, so a reused row does not
        // keep the previous event's intro.
        if (!StringUtils2.isBlank(poi.getPayload().getIntro())) {
            content.setDescription(poi.getPayload().getIntro());
        } else {
            content.setDescription("");
        }

        // Event and topic rows never offer following.
        followButton.setVisibility(View.GONE);
        userInfoContainer.setOnClickListener(new ProfileClickListener(poi.getPayload().getPublisher().getId()));
        content.setImageUri(poi.getPayload().getImage1());
        content.setOnClickListener(new EventClickListener(poi));

        publishedTime.setText(StringUtils2.formatRelativeDate(new Date(poi.getTime())));
        ImageUtils.displayAvatar(poi.getPayload().getPublisher().getAvatar(), avatar);
    }

    /**
     * Holds nothing to free, because every bind overwrites the views it uses.
     */
    @Override
    public void release() {

    }

    /**
     * 获取从动态传过来的项目数据
     *
     * @param vo
     */
    private void bindUserAction(FeedItemVO vo) {
        // vo.poiJournal must be non-null. This also runs when bindJournal has just shown the
        // deleted placeholder.
        User user = vo.poiJournal.getUser();
        // The who-acted row appears only for an actor with a name; a null actor or an empty name
        // hides it.
        if (user != null && user.getName().length() > 0) {

            userInfoLayout.setVisibility(View.VISIBLE);
            userNameText.setText(user.getName());

            // Sub-type SUB_TYPE_LIKE shows the like label, and every other sub-type is shown as a
            // repost.
            String actionText = (vo.poiJournal.getSubType().intValue() == FeedSubType.SUB_TYPE_LIKE.value()) ? "赞" : "转发";
            userActionText.setText(actionText);
            // The action time is a boxed epoch-millisecond value shown relative to now.
            actionTime.setText(StringUtils2.formatRelativeDate(new Date(vo.poiJournal.getTime().longValue())));

            // The badge follows the journal's author, not the actor, and is left as it was when
            // the payload or author is missing.
            if (vo.poiJournal.getPayload() != null && vo.poiJournal.getPayload().getUser() != null) {
                if (vo.poiJournal.getPayload().getUser().getIsOffical()) {
                    officialBadge.setVisibility(View.VISIBLE);
                } else {
                    officialBadge.setVisibility(View.GONE);
                }
            }
        } else {
            userInfoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets actionTip to one of three states for the row's actor. The current user's own
     * uncancelled repost gets a clickable cancel link, an already cancelled repost gets a fixed
     * notice with no listener, and anything else hides the tip. If no one is signed in or the
     * actor id is missing, actionTip is left as it was.
     */
    private void bindCancelRepost(FeedItemVO vo) {
        com.jalrarex.chufaba.model.User currentUser = ChufabaApplication.getCurrentUser();
        // The id is checked for null before the next line unboxes it into an int, which would
        // otherwise throw.
        if (currentUser != null && vo != null && vo.poiJournal != null && vo.poiJournal.getUser() != null && vo.poiJournal.getUser().getId() != null){
            int userId = vo.poiJournal.getUser().getId();
            // A cancelled repost by the current user falls to the second branch, so the cancel
            // link is not offered again.
            if (currentUser.getId() == userId && !vo.poiJournal.isHasCancel()) {
                actionTip.setVisibility(View.VISIBLE);
                actionTip.setText("[取消转发]");
                actionTip.setOnClickListener(new CancelRepostListener(vo.poiJournal));
            } else if (vo.poiJournal.isHasCancel()){
                actionTip.setVisibility(View.VISIBLE);
                actionTip.setText("已取消转发");
                // Clearing the listener stops a reused tip from still cancelling an earlier
                // journal.
                actionTip.setOnClickListener(null);
            } else {
                actionTip.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 绑定Journal
     *
     * @param vo
     */
    private void bindJournal(FeedItemVO vo) {
        // Set before the early return so pending follow or cancel callbacks for a previous journal
        // find a different journal and leave this row alone.
        boundJournal = vo.poiJournal;
        // A missing payload or journal counts as deleted, and only the deleted notice is left
        // visible.
        if (vo.poiJournal.getPayload() == null || vo.poiJournal.getPayload().getJournal() == null) {
            userInfoContainer.setVisibility(View.GONE);
            userDelete.setVisibility(View.VISIBLE);
            content.setVisibility(View.GONE);
            userActionLayout.setVisibility(View.GONE);
            return;
        }

        // From here on, the payload user is read without checks, so an existing journal must
        // include its author.
        userName.setText(vo.poiJournal.getPayload().getUser().getName());

        if (StringUtils2.isBlank(vo.poiJournal.getPayload().getUser().getIntro())) {
            selfInfo.setVisibility(View.GONE);
        } else {
            selfInfo.setVisibility(View.VISIBLE);
            selfInfo.setText(vo.poiJournal.getPayload().getUser().getIntro());
        }

        ImageUtils.displayAvatar(vo.poiJournal.getPayload().getUser().getAvatar(), avatar);

        content.setImageUri(vo.poiJournal.getPayload().getJournal().getBackgroundImage());

        content.setTitle(vo.poiJournal.getPayload().getJournal().getTitle());

        // Destinations are joined with middle dots and then decorated. A blank result gives an
        // empty subtitle so stale text is cleared.
        String destinationStrings = formatDestinations(vo.poiJournal.getPayload().getJournal().getDestinations());
        if (!StringUtils2.isBlank(destinationStrings)) {
            content.setSubTitle(formatSubTitle(destinationStrings));
        } else {
            content.setSubTitle("");
        }

        content.setOnClickListener(new JournalClickListener(vo.poiJournal));

        // The published time is shown as the given text, unlike the relative times used for topics
        // and events.
        publishedTime.setText(vo.poiJournal.getPayload().getJournal().getPublishedAt());
        userInfoContainer.setOnClickListener(new ProfileClickListener(vo.poiJournal.getPayload().getUser().getId()));


        // An author who is not yet followed gets the follow button, whose listener marks that
        // author as followed on success.
        if (vo.poiJournal.getPayload().getUser().getFollowed()) {
            followButton.setVisibility(View.GONE);
        } else {
            followButton.setVisibility(View.VISIBLE);
            followButton.setOnClickListener(new FollowClickListener(vo.poiJournal.getPayload().getUser().getId(), vo.poiJournal));
        }

        // A signed-in user never sees a follow button or badge on their own journal here, which
        // overrides the choice above.
        com.jalrarex.chufaba.model.User currentUser = ChufabaApplication.getCurrentUser();
        if (currentUser != null) {
            if (currentUser.getId() == vo.poiJournal.getPayload().getUser().getId().intValue()) { // 本用户，不需要关注
                followButton.setVisibility(View.GONE);
                officialBadge.setVisibility(View.GONE);
            }
        }

        // These lines undo the deleted-placeholder state a reused holder may carry from an earlier
        // bind.
        groupLayout.setVisibility(View.VISIBLE);
        userInfoContainer.setVisibility(View.VISIBLE);
        userDelete.setVisibility(View.GONE);

        content.setVisibility(View.VISIBLE);

        userActionLayout.setVisibility(View.VISIBLE);

        // Runs last, and only for journals that still exist.
        bindCancelRepost(vo);
    }

    private String formatSubTitle(String text) {
        return CommonUtils.decorateTitle(text);
    }

    /**
     * Every enumeration comma becomes " · ", so "A、B" gives "A · B". Blank input gives an empty
     * string.
     */
    private String formatDestinations(String text) {
        if (!StringUtils2.isBlank(text)) {
            return text.replaceAll("、", " · ");
        } else return "";
    }


    /**
     * Opens the topic screen by topic name, which is read from the captured topic at click time.
     */
    class TopicClickListener implements View.OnClickListener {

        PoiTopic topic;

        public TopicClickListener(PoiTopic topic) {
            this.topic = topic;
        }

        @Override
        public void onClick(View v) {
            context.startActivity(new Intent(context, TopicDetailActivity.class)
                    .putExtra(TopicDetailActivity.EXTRA_TOPIC_NAME, topic.getPayload().getName()));

        }
    }

    /**
     * Sends only the event URL, wrapped in a new EventVO, to the comment screen.
     */
    class EventClickListener implements View.OnClickListener {

        PoiEvent event;

        public EventClickListener(PoiEvent event) {
            this.event = event;
        }

        @Override
        public void onClick(View v) {
            EventVO foundEventVO = new EventVO();
            foundEventVO.eventUrl = event.getPayload().getEventUrl();
            context.startActivity(new Intent(context, FindEventCommentActivity.class)
                    .putExtra("find_event_vo_object", foundEventVO));

        }
    }

    /**
     * Opens the journal by its URL. Binding checked that the journal exists before attaching this
     * listener.
     */
    class JournalClickListener implements View.OnClickListener {

        com.jalrarex.chufaba.model.PoiJournal.PoiJournal journal;

        public JournalClickListener(com.jalrarex.chufaba.model.PoiJournal.PoiJournal journal) {
            this.journal = journal;
        }

        @Override
        public void onClick(View v) {
            context.startActivity(new Intent(context, JournalDetailActivity.class)
                    .putExtra("journal_url", journal.getPayload().getJournal().getUrl()));

        }
    }


    /**
     * The id is captured at bind time, so the click opens the profile of the user shown then.
     */
    class ProfileClickListener implements View.OnClickListener {

        int userId = 0;

        public ProfileClickListener(int uid) {
            this.userId = uid;
        }

        @Override
        public void onClick(View v) {
            context.startActivity(new Intent(context, ProfileActivity.class)
                    .putExtra(ProfileActivity.EXTRA_UID, userId));

        }
    }

    /**
     * Asks the server to cancel the repost of the captured journal. A click does nothing when no
     * one is signed in.
     */
    class CancelRepostListener implements View.OnClickListener {

        com.jalrarex.chufaba.model.PoiJournal.PoiJournal journal;

        public CancelRepostListener(PoiJournal journal) {
            this.journal = journal;
        }

        @Override
        public void onClick(View v) {
            if (ChufabaApplication.getCurrentUser() != null) {
                // The id is final so it can be both sent and used as the callback's tag.
                final int journalId = journal.getId();
                UserApi.cancelRepostFeed(context, ChufabaApplication.getCurrentUser().auth_token,
                        journalId,
                        new TaggedResultCallback<Boolean, Integer>(Integer.valueOf(journalId)) {

                            @Override
                            public void onTaggedFailure(Integer tag, int statusCode, Throwable error) {
                            }

                            @Override
                            public void onTaggedSuccess(Integer tag, int statusCode, Boolean response) {
                                // The cancelled label is also written straight to this holder's
                                // actionTip while it still shows this journal, without waiting for a rebind.
                                if (response) {
                                    // Marking the model lets any later bind of this journal show
                                    // the cancelled state through bindCancelRepost.
                                    journal.setHasCancel(true);
                                    if (boundJournal == journal) {
                                        actionTip.setText("已取消转发");
                                    }
                                }
                            }
                        });
            }

        }
    }


    /**
     * Follows the journal's author. A click without a signed-in user is ignored.
     */
    class FollowClickListener implements View.OnClickListener {

        int userId;
        PoiJournal journal;

        public FollowClickListener(int id, PoiJournal journal) {
            userId = id;
            this.journal = journal;
        }

        @Override
        public void onClick(View v) {
            if (ChufabaApplication.getCurrentUser() == null) {
                return;
            }
            UserApi.followUser(context, userId, ChufabaApplication.getCurrentUser().auth_token, new ResultCallback() {
                @Override
                public void onSuccess(int statusCode, Object response) {
                    // The response is cast to String, so the API must return text here.
                    onFollowed(statusCode, (String) response);
                }

                @Override
                public void onFailure(int statusCode, Throwable error) {
                    // Any failure shows a generic error toast and leaves the button visible.
                    ToastUtils.showMessage("出错了");
                }

                public void onFollowed(int statusCode, String response) {
                    // Updating the model makes a later bindJournal hide the button. The button is
                    // hidden at once only while this holder still shows the same journal.
                    journal.getPayload().getUser().setFollowed(true);
                    if (boundJournal == journal) {
                        followButton.setVisibility(View.GONE);
                    }
                }

            });
        }
    }
}
