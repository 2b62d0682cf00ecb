/*
 * Binds a list of RecommendPc items to rows that show the item's first image as an 84 dp square
 * thumbnail, along with its like and comment counts. getView reuses inflated rows through a
 * ViewHolder kept in each row's tag, so the three child views are looked up only once per inflated
 * row.
 */
package com.jalrarex.chufaba.moudles.user;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.connection.ApiCallbacks;
import com.jalrarex.chufaba.model.recommendFollow.RecommendPc;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.List;

public class RecommendFollowAdapter extends BaseAdapter {

    private Context context;
    private List<RecommendPc> recommendPcs;


    public RecommendFollowAdapter(Context context, List<RecommendPc> recommendPcs) {
        this.context = context;
        this.recommendPcs = recommendPcs;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so the adapter view never asks getView or getItem for a
        // position.
        return recommendPcs == null ? 0 : recommendPcs.size();
    }

    @Override
    public Object getItem(int position) {
        return recommendPcs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When the item has no images, or its image list is null, nothing is appended to
        // ApiCallbacks.ApiUrls.imageHost, and the thumbnail URL is the host alone.
        RecommendPc recommendPc = recommendPcs.get(position);
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.recmmend_follow_item_img_item, null);
            holder = new ViewHolder();
            holder.image = findView(convertView, R.id.img);
            holder.commentNum = findView(convertView, R.id.comment_num);
            holder.likedNum = findView(convertView, R.id.liked_num);
            // The holder is stored in the tag so that a recycled convertView skips inflation and
            // findViewById and goes straight to binding.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //imageurl地址是数组的第一个地址
        ImageUtils.displayImageResized(ApiCallbacks.ApiUrls.imageHost+((recommendPc.getImages()==null || recommendPc.getImages().size()<=0) ? "" : recommendPc.getImages().get(0)),holder.image,DisplayUtil.dpToPx(84.0F),DisplayUtil.dpToPx(84.0F),null,null);
        // Concatenating with "" turns the int counts into text, so setText does not treat them as
        // string resource IDs.
        holder.likedNum.setText(""+recommendPc.getLikes());
        holder.commentNum.setText(""+recommendPc.getComments());
        return convertView;
    }

    public static <T extends View> T findView(View view, int resId) {
        // The unchecked cast lets callers assign the result to any View subtype; a mismatched type
        // fails with ClassCastException at the assignment, not here.
        return (T) view.findViewById(resId);
    }

    static class ViewHolder {
        BaseSimpleDraweeView image;
        TextView likedNum;
        TextView commentNum;
    }
}
