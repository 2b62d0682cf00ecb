/*
 * Shows a topic's feed. The topic is named by intent extras (a name, a relative URL and a city
 * flag), loadTopic fetches its record by URL or by name, and onSuccess builds a feed fragment from
 * that record and puts it into the single frame container. When the device is offline, the feed
 * fragment is built from the name alone, without a record. Taps on the similar-topic views open
 * this screen again for that topic, and the name and URL are saved across recreation.
 */
package com.jalrarex.chufaba.moudles.topic;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.connection.ApiBase;
import com.jalrarex.chufaba.model.GetTopicCity.GetTopicCity;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.find.fragment.FeedTabFragment;
import com.jalrarex.chufaba.util.NetworkUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class TopicDetailActivity extends BaseActivity {

    /**
     * The extra keys are prefixed with the class name to keep them apart from other screens' keys.
     */
    public final static String EXTRA_TOPIC_NAME = TopicDetailActivity.class.getName()
            + "_topic_name";

    public final static String EXTRA_TOPIC_URL = TopicDetailActivity.class.getName()
            + "_topic_url";

    public final static String EXTRA_CITY_TOPIC = TopicDetailActivity.class.getName()
            + "_city_topic";

    private String topicName;
    private String topicUrl;
    /**
     * Passed on to the feed fragment. When it is true and the device is online, loadTopic fetches
     * by topicUrl even if topicUrl is blank.
     */
    private boolean cityTopic;
    private GetTopicCity topicDetail;
    FeedTabFragment feedFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.umeng.analytics.MobclickAgent.onEvent(this, "view_topic");
        topicName = getIntent().getStringExtra(EXTRA_TOPIC_NAME);
        topicUrl = getIntent().getStringExtra(EXTRA_TOPIC_URL);
        cityTopic = getIntent().getBooleanExtra(EXTRA_CITY_TOPIC, false);
        // A saved value replaces the intent value only when the intent value is non-blank and the
        // bundle holds the key.
        if (!StringUtils2.isBlank(topicName) && savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_TOPIC_NAME)) {
                topicName = savedInstanceState.getString(EXTRA_TOPIC_NAME);
            }
        }
        if (!StringUtils2.isBlank(topicUrl) && savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_TOPIC_URL)) {
                topicUrl = savedInstanceState.getString(EXTRA_TOPIC_URL);
            }
        }

        // A bare FrameLayout with a fixed id is the whole content view, and fragments are added
        // into it by that id.
        FrameLayout layout = new FrameLayout(this);
        layout.setId(R.id.common_id);
        setContentView(layout);

        setTitle("话题详情");
        setupViews();
        loadTopic();
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.umeng.analytics.MobclickAgent.onPageStart("TopicDetailActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.umeng.analytics.MobclickAgent.onPageEnd("TopicDetailActivity");
    }

    private void setupViews() {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            // Needs topicDetail to be loaded with at least one similar entry; the cases below need
            // two and three. The screen it opens fetches by URL because the city flag is set.
            case R.id.similar1: {
                startActivity(new Intent(TopicDetailActivity.this, TopicDetailActivity.class)
                        .putExtra(TopicDetailActivity.EXTRA_TOPIC_URL,
                                topicDetail.getSimilar().get(0).getUrl()).putExtra
                                (TopicDetailActivity.EXTRA_CITY_TOPIC, true));
                break;
            }

            case R.id.similar2: {
                startActivity(new Intent(TopicDetailActivity.this, TopicDetailActivity.class)
                        .putExtra(TopicDetailActivity.EXTRA_TOPIC_URL,
                                topicDetail.getSimilar().get(1).getUrl()).putExtra
                                (TopicDetailActivity.EXTRA_CITY_TOPIC, true));
                break;
            }

            case R.id.similar3: {
                startActivity(new Intent(TopicDetailActivity.this, TopicDetailActivity.class)
                        .putExtra(TopicDetailActivity.EXTRA_TOPIC_URL,
                                topicDetail.getSimilar().get(2).getUrl()).putExtra
                                (TopicDetailActivity.EXTRA_CITY_TOPIC, true));
                break;
            }
            // Opens the topic list in search mode, pre-filled with the literal query string.
            case R.id.similar_more: {
                startActivity(new Intent(this, TopicLastActivity.class)
                        .putExtra("TopicLastActivity_SERCH_MODEL", true).putExtra
                                ("TopicLastActivity_SERCH_TXT", "印象@"));
            }
        }
    }


    /**
     * && binds tighter than ||, so the first branch runs when the device is offline, or when this
     * is not a city topic and has no URL. Example: city flag false, URL null, a name present and
     * online, so the record is fetched by the URL-encoded name. The same case offline shows the
     * feed fragment at once, with no record. In every other case the URL is appended to the API
     * base and fetched.
     */
    private void loadTopic() {
        showLoadingBar();
        if (!cityTopic && StringUtils2.isBlank(topicUrl) || !NetworkUtils.isNetworkConnected()) {
            if (!StringUtils2.isBlank(topicName) && NetworkUtils.isNetworkConnected()) {
                try {
                    String name = URLEncoder.encode(topicName, "utf-8");
                    // onSuccess does not check request code 2000; it accepts any GetTopicCity
                    // result.
                    HttpTask httpTask = HttpTask.obtain(2000,
                            "httpGet", GetTopicCity.class, taskListener,
                            "https://api.tripplanner.example/topic.json?name=" + name);
                    ChufabaApplication.app.addTask(httpTask);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else {
                showFeedFragment();
            }
        } else {
            HttpTask httpTask = HttpTask.obtain(2000, "httpGet", GetTopicCity.class, taskListener,
                    "https://api.tripplanner.example/" + topicUrl);
            ChufabaApplication.app.addTask(httpTask);
        }
    }

    @Override
    public void onSuccess(BaseTask remoteTask, Object t) {
        hideLoadingBar();
        // A result of any other type only hides the loading bar and leaves the container
        // unchanged.
        if (t != null && t instanceof GetTopicCity) {
            topicDetail = (GetTopicCity) t;
            // The server's name replaces the one passed in, so the fragment and any later state
            // save use it.
            topicName = topicDetail.getName();
            feedFragment = FeedTabFragment.newInstance(topicName, cityTopic);
            feedFragment.setTopicInfo(topicDetail);
            // The fragment is added on the first load and replaced on later loads.
            // commitAllowingStateLoss lets the commit go through even after the state has been
            // saved, and that change may then be lost on restore.
            if (getSupportFragmentManager().findFragmentById(R.id.common_id) == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.common_id, feedFragment)
                        .commitAllowingStateLoss();
            } else {
                getSupportFragmentManager().beginTransaction().replace(R.id.common_id, feedFragment).commitAllowingStateLoss();
            }
        }
    }

    private void showFeedFragment() {
        FeedTabFragment fragment = FeedTabFragment.newInstance(this.topicName, cityTopic);
        getSupportFragmentManager().beginTransaction().replace(R.id.common_id, fragment).commitAllowingStateLoss();
    }

    /**
     * Only the name and URL are saved. The city flag is read again from the intent, and the record
     * is fetched again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_TOPIC_NAME, topicName);
        outState.putString(EXTRA_TOPIC_URL, topicUrl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ApiBase.cancel(TopicDetailActivity.this);
    }
}
