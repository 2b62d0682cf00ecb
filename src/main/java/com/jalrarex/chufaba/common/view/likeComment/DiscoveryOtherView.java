/*
 * Section that loads recommended discovery items from a url and appends one DiscoveryItemView per
 * item below a header. updateHeader is the entry point: it starts the request, then sets the
 * header. The header is either a user's name with a tap-through to that user's profile, or a fixed
 * title chosen from the url. The request result fills the rows through setViewItemData, which
 * hides the whole section when nothing came back unless a target user was set.
 */
package com.jalrarex.chufaba.common.view.likeComment;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.connection.RecommendApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryMoreVO;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.List;

public class DiscoveryOtherView extends LinearLayout {

    private Context context;
    private TextView title;
    private TextView countText;
    private View moreView;
    private boolean hasTargetUser;

    public DiscoveryOtherView(Context context) {
        super(context, null);
        this.context = context;
        // With attachToRoot true, inflate returns the root, so moreView is this view itself. The
        // uid tag and profile listener set in updateHeader therefore apply to the whole section.
        moreView = LayoutInflater.from(context).inflate(R.layout.discovery_more_layout, this, true);
        initViews();
    }

    public DiscoveryOtherView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        moreView = LayoutInflater.from(context).inflate(R.layout.discovery_more_layout, this, true);
        initViews();
    }

    private void initViews() {
        title = (TextView) findViewById(R.id.discovery_more_title);
        countText = (TextView) findViewById(R.id.discovery_more_new_count_text);
        // set layout params
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);
        setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * A blank url returns before anything is loaded or changed. hasTargetUser is set only after
     * loadItems has started the request, so the empty-result check sees it only if the callback
     * runs after this method returns. A url containing both "route" and "theme" gets the route
     * title. With neither and no user, the title and count visibility keep their earlier state.
     */
    public void updateHeader(String url, String userName, int uid) {

        if (StringUtils2.isBlank(url)) {
            return;
        }
        loadItems(url);
        if (!StringUtils2.isBlank(userName) && uid > 0) {
            hasTargetUser = true;
            title.setText(userName + "的行程");
            countText.setVisibility(View.VISIBLE);
            moreView.setTag(uid);
            moreView.setOnClickListener(profileClickListener);
        } else {
            if (url.contains("route")) {
                title.setText("相关行程");
                countText.setVisibility(View.GONE);
            } else if (url.contains("theme")) {
                title.setText("相关去处");
                countText.setVisibility(View.GONE);
            }
        }
    }

    public void setData(String url) {
        updateHeader(url, null, 0);
    }

    /**
     * A count of zero or less clears the text rather than showing 0.
     */
    private void setRouteCountViewShow(int count) {
        if (count > 0) {
            countText.setText(String.valueOf(count));
        } else {
            countText.setText("");
        }
    }

    private View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the uid stored in updateHeader, and it is turned back into an int
            // through its string form.
            int uid = Integer.valueOf(v.getTag().toString());
            Intent intent = new Intent(context, ProfileActivity.class);
            intent.putExtra(ProfileActivity.EXTRA_UID, uid);
            context.startActivity(intent);
        }
    };

    private void loadItems(String url) {

        // Urls containing "journal" return a DiscoveryMoreVO carrying both a list and a total, and
        // the total also fills the count text. Other urls return a bare list and leave the count
        // alone.
        if (url.contains("journal")){
            RecommendApi.fetchMoreRecommends(context, url, new ResultCallback() {
                @Override
                public void onSuccess(int requestCode, Object resultList) {
                    handleMoreResult(requestCode, (DiscoveryMoreVO) resultList);
                }

                @Override
                public void onFailure(int requestCode, Throwable t) {

                }

                public void handleMoreResult(int requestCode, DiscoveryMoreVO result) {

                    if (result != null) {
                        setViewItemData(result.discoveryItemVOList);
                        setRouteCountViewShow(result.total);
                    } else {
                        setViewItemData(null);
                    }
                }
            });


        } else {
            RecommendApi.fetchRecommends(context, url, new ResultCallback() {
                @Override
                public void onSuccess(int requestCode, Object resultList) {
                    handleListResult(requestCode, (List<DiscoveryItemVO>) resultList);
                }

                @Override
                public void onFailure(int requestCode, Throwable t) {

                }

                public void handleListResult(int requestCode, List<DiscoveryItemVO> resultList) {

                    setViewItemData(resultList);
                }

            });
        }

    }


    /**
     * Each call appends rows, and nothing here removes rows added by an earlier load.
     */
    private void setViewItemData(List<DiscoveryItemVO> discoveryItemVOs) {

        if (discoveryItemVOs!= null && discoveryItemVOs.size()>0){
            setVisibility(View.VISIBLE);
            for (DiscoveryItemVO itemVO : discoveryItemVOs){
                DiscoveryItemView discoveryItemView = new DiscoveryItemView(context);
                discoveryItemView.setData(itemVO);
                addView(discoveryItemView);
            }
        } else {
            if (!hasTargetUser) {
                setVisibility(View.GONE);
            }
        }
    }

}
