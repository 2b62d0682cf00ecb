/*
 * Binds a list of users who liked something to likes_list_item rows, showing avatar, name with
 * gender icon, journal and impression counts, and like time. The adapter keeps the list reference
 * it is given, so the owner updates that same list and calls notifyDataSetChanged to refresh.
 * getView recycles rows through a ViewHolder stored in each row's tag.
 */
package com.jalrarex.chufaba.moudles.likes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.VO.SimpleAvatarVO;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.List;

public class LikesAdapter extends BaseAdapter {

	private Context context;
	private List<SimpleAvatarVO> likes;
	
	public LikesAdapter(Context context, List<SimpleAvatarVO> likes) {
		this.context = context;
		this.likes = likes;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView asks getView for no rows.
		return likes != null ? likes.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return likes != null ? likes.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			// With a null parent, the layout_ attributes on the item's root view are not applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.likes_list_item, null);
			holder = new ViewHolder();
			holder.avatarView = (BaseSimpleDraweeView) convertView.findViewById(R.id.likes_user_avatar);
			holder.nameView = (TextView) convertView.findViewById(R.id.likes_user_name);
			holder.descView = (TextView) convertView.findViewById(R.id.likes_user_desc);
			holder.dateView = (TextView) convertView.findViewById(R.id.likes_date);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		SimpleAvatarVO user = likes.get(position);
		if(user != null){
			holder.nameView.setText(user.name);
			// Both counts go through %s, so they print in their string form; for example, 3 and 7
			// give "3篇行程，7个印象".
			holder.descView.setText(String.format("%s篇行程，%s个印象", user.journals, user.poi_comments));
			ImageUtils.displayImage(user.avatar, holder.avatarView);
			// A blank time sets empty text, so a recycled row does not keep an earlier user's
			// date.
			if(!StringUtils2.isBlank(user.liked_time)){
				holder.dateView.setText(StringUtils2.formatDateString(user.liked_time));
			}else{
				holder.dateView.setText("");
			}
			// Gender 1 and 2 get an icon; any other value clears the drawables, because a recycled
			// row may still show the previous icon.
			if(user.gender == 1){
				CommonUtils.setDrawableRight(context, holder.nameView, R.drawable.male_small);
			}else if(user.gender == 2){
				CommonUtils.setDrawableRight(context, holder.nameView, R.drawable.female_small);
			}else{
				CommonUtils.clearDrawables(context, holder.nameView);
			}
		}
		return convertView;
	}
	
	class ViewHolder {
		BaseSimpleDraweeView avatarView;
		TextView nameView;
		TextView descView;
		TextView dateView;
	} 

}
