/*
 * Lays out a row of tag tiles with equal weights, then a fixed trailing tile, with thin spacers
 * between them. setData copies the given list, and rebuildTags then discards all children and
 * recreates them. Each tag tile opens the tag detail screen with that tag's name, and the trailing
 * tile opens the full tag list.
 */
package com.jalrarex.chufaba.moudles.tag.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.callback.StringResultListener;
import com.jalrarex.chufaba.model.VO.TagVO;
import com.jalrarex.chufaba.moudles.tag.FindTagDetailActivity;
import com.jalrarex.chufaba.moudles.tag.FindTagsActivity;

import java.util.ArrayList;
import java.util.List;

public class TagWithTitleViewGroup extends LinearLayout {

    private Context context;
    /**
     * Holds its own copy of the data, so later changes to the caller's list do not alter the row
     * until setData is called again.
     */
    private List<TagVO> tagList = new ArrayList<TagVO>();

    public TagWithTitleViewGroup(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public TagWithTitleViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {

    }

    public void setData(List<TagVO> list) {
        tagList.clear();
        if (list != null) {
            tagList.addAll(list);
        }
        rebuildTags();
    }

    /**
     * The children go in this order: a spacer, then a tag and a spacer for each item, then the
     * trailing tile and a final spacer. With 2 tags that makes 7 children weighted 1, 3, 1, 3, 1,
     * 3, 1, so each tile gets 3/13 of the width. An empty or null list leaves no children at all,
     * not even the trailing tile.
     */
    private void rebuildTags() {
        removeAllViews();

        if (tagList != null && tagList.size() > 0) {
            addView(getViewSpinner());
            for (TagVO tagVO : tagList) {
                TagWithTitleView tagWithTitleView = getTagView();
                tagWithTitleView.setTagWithCallback(tagVO,
                        new StringResultListener() {

                            @Override
                            public void onStringResult(String result) {
                                // result is the tapped tile's tagName, read at the moment of the
                                // tap.
                                Intent intent = new Intent(context,
                                        FindTagDetailActivity.class);
                                intent.putExtra(
                                        FindTagDetailActivity.EXTRA_TAG_NAME,
                                        result);
                                context.startActivity(intent);
                            }
                        });
                addView(tagWithTitleView);
                addView(getViewSpinner());
            }
            TagWithTitleView moreTagView = getTagView();
            moreTagView.setNameAndResId("更多", R.drawable.tag_more,
                    new StringResultListener() {

                        @Override
                        public void onStringResult(String result) {
                            Intent intent = new Intent(context,
                                    FindTagsActivity.class);
                            context.startActivity(intent);
                        }
                    });
            addView(moreTagView);
            addView(getViewSpinner());
        }
    }

    /**
     * Zero width with weight 1 lets the LinearLayout share out the leftover width. A plain View
     * with a height of 1 pixel draws nothing.
     */
    private View getViewSpinner() {
        View viewSpinner = new View(context);
        LayoutParams params1 = new LayoutParams(0, 1);
        params1.weight = 1;
        viewSpinner.setLayoutParams(params1);
        return viewSpinner;
    }

    /**
     * Weight 3 against the spacers' weight of 1 makes each tile three times as wide as a gap.
     */
    private TagWithTitleView getTagView() {
        TagWithTitleView tagView = new TagWithTitleView(context);
        LayoutParams params2 = new LayoutParams(0, LayoutParams.WRAP_CONTENT);
        params2.weight = 3;
        tagView.setLayoutParams(params2);
        return tagView;
    }

}
