/*
 * Shows the current user's comments in a list fragment and, when one is picked, attaches the topic
 * name from the launching intent to that comment. The topic name comes from the intent, or from
 * saved state when the intent has none, and is saved again on every state save so it survives
 * recreation. A successful update shows a toast and closes the screen. A failed one shows a limit
 * alert only when the comment already carries more than four topics.
 */
package com.jalrarex.chufaba.moudles.impression;

import android.os.Bundle;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.callback.PoiCommentListener;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.model.service.PoiCommentService;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.user.fragment.UserPoiCommentListFragment;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;

/**
 * 当前用户的点评列表, 选中一条点评后为其设置传入的话题
 */
public class MyPoiCommentsActivity extends BaseActivity {
    /**
     * Callers put the topic name under this key, and the same key stores it in saved state.
     */
    public final static String TOPIC_KEY = MyPoiCommentsActivity.class.getName() + "_topic";

    private final static String TOPIC_FRAGMENT_TAG = MyPoiCommentsActivity.class.getName() + "_topic_frag";

    private String topicName;
    private UserPoiCommentListFragment commentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topicName = getIntent().getStringExtra(TOPIC_KEY);
        // Saved state is consulted only when the intent gave no usable topic.
        if (StringUtils2.isBlank(topicName) && savedInstanceState != null) {
            if (savedInstanceState.containsKey(TOPIC_KEY)) {
                topicName = savedInstanceState.getString(TOPIC_KEY);
            }
        }
        setContentView(R.layout.content_layout);
        setTitle(R.string.impression_my_title);
        setupUi();
        addCommentFragment();
    }

    private void setupUi() {
    }

    /**
     * After recreation, the fragment manager restores the fragment under this tag, so a new one is
     * added only when none is found. The callback is set in both cases, because it belongs to this
     * activity instance and is not restored with the fragment.
     */
    private void addCommentFragment() {
        commentFragment = (UserPoiCommentListFragment) getSupportFragmentManager().findFragmentByTag(TOPIC_FRAGMENT_TAG);
        if (commentFragment == null) {
            commentFragment = UserPoiCommentListFragment.newInstanceForCurrentUser();
            getSupportFragmentManager().beginTransaction().add(R.id.content, commentFragment, TOPIC_FRAGMENT_TAG).commit();
        }
        commentFragment.setCommentActionCallback(commentSelectListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(TOPIC_KEY, topicName);
    }

    private PoiCommentListener commentSelectListener = new PoiCommentListener() {
        @Override
        public void onCommentSelected(PoiCommentVO comment) {
            // Without a topic, a selection is ignored and the screen stays open.
            if (comment == null || StringUtils2.isBlank(topicName)) {
                return;
            }
            boolean res = new PoiCommentService().setTopicName(comment, topicName);
            if (res) {
                ToastUtils.showMessage("已参与话题");
                finish();
            } else if (!StringUtils2.isBlank(comment.topics)) {
                String[] parts = comment.topics.split(" ");
                if (parts.length > 4) {
                    new CommonDialog2(MyPoiCommentsActivity.this).setShowTitle(false)
                                                                 .setShowCancelButton(false)
                                                                 .setMessage(getString(R.string.impression_set_topic_limit_alert))
                                                                 .setConfirmText(getString(R.string.common_i_know))
                                                                 .show();
                }
            }
        }
    };

}
