/*
 * Lists up to three place comments, each as a LocationPoiCommentItemView, in a container inflated
 * from location_poicomment_view_group, with a "more" row when the list is longer. setData stores
 * the place for the more row and builds the item views. A tap on an item opens
 * ImpressionDetailActivity for the comment read back from that view's tag, and a tap on the more
 * row opens ImpressionAllActivity for the stored place.
 */
package com.jalrarex.chufaba.moudles.location.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.moudles.comment.PcCommentActivity;
import com.jalrarex.chufaba.moudles.impression.ImpressionAllActivity;
import com.jalrarex.chufaba.moudles.impression.detail.ImpressionDetailActivity;

import java.util.List;

public class LocationPoiCommentViewGroup extends LinearLayout {

    private Context context;
    private LinearLayout commentContainer;
    private RelativeLayout moreLayout;
    /**
     * Set by setData; the more row does nothing while it is null.
     */
    private Location location;

    public LocationPoiCommentViewGroup(Context context) {
        this(context, null);
    }

    public LocationPoiCommentViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.location_poicomment_view_group, this, true);
        commentContainer = (LinearLayout) rootView.findViewById(R.id.location_detail_poi_comment_layout);
        moreLayout = (RelativeLayout) rootView.findViewById(R.id.location_detail_poi_comments_more);
        moreLayout.setOnClickListener(moreClickListener);
    }

    /**
     * Items are added to commentContainer without removing earlier ones, so each call appends.
     * Only the first three comments are shown: a list of five shows three plus the more row, while
     * three or fewer hide it. A null or empty list adds nothing and leaves the more row's
     * visibility unchanged, though location is still replaced.
     */
    public void setData(Location location, List<PoiCommentVO> locationPoiCommentVOList) {
        this.location = location;
        if (locationPoiCommentVOList != null && locationPoiCommentVOList.size() > 0) {
            for (int i = 0; i < locationPoiCommentVOList.size() && i < 3; i++) {
                LocationPoiCommentItemView itemView = new LocationPoiCommentItemView(context);
                itemView.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                itemView.setData(locationPoiCommentVOList.get(i));
                // The comment itself is the tag, which itemClickListener checks and casts.
                itemView.setTag(locationPoiCommentVOList.get(i));
                itemView.setOnClickListener(itemClickListener);
                commentContainer.addView(itemView);
            }
            if (locationPoiCommentVOList.size() > 3) {
                moreLayout.setVisibility(VISIBLE);
            } else {
                moreLayout.setVisibility(GONE);
            }
        }
    }

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.location_detail_poi_comments_more:
                    if (location != null) {
                        Intent intent = new Intent(context, ImpressionAllActivity.class);
                        intent.putExtra(ImpressionAllActivity.EXTRA_LOCATION, location);
                        context.startActivity(intent);
                    }
                    break;
            }
        }
    };

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views without a PoiCommentVO tag are ignored.
            if (v.getTag() == null || !(v.getTag() instanceof PoiCommentVO)) {
                return;
            }
            PoiCommentVO poiCommentVO = (PoiCommentVO) v.getTag();
            if (poiCommentVO != null) {
                // The comment is passed under the extra key defined on PcCommentActivity.
                Intent intent = new Intent(context, ImpressionDetailActivity.class)
                        .putExtra(PcCommentActivity.EXTRA_COMMENT, poiCommentVO);
                context.startActivity(intent);
            }
        }
    };
}
