/*
 * Shows text tags as cells with an equal margin on every side, and splits longer tags over two
 * lines. The constructor works out the margin once from the screen width, and getView applies it
 * when each cell view is first inflated.
 */
package com.jalrarex.chufaba.moudles.find.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.RatioBasedTextView;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.List;

public class FindTagsAdapter extends BaseAdapter {

	/**
	 * The caller's list is kept as given. A null list leaves this null, and getCount then returns
	 * 0.
	 */
	private List<String> tags = null;
	private int margin;
	private Context context;

	public FindTagsAdapter(Context context, List<String> tags) {
		if (tags != null) {
			this.tags = tags;
		}
		this.context = context;
		int itemSize = (DisplayUtil.getScreenWidth() - 1) * 3 / 4;
		// For example, a 1080 px wide screen gives (1079 * 3) / 4 = 809, and then 809 / 23 / 2 =
		// 17 px, with each step dropping the remainder.
		margin = itemSize / 23 / 2;
	}

	@Override
	public int getCount() {
		return tags != null ? tags.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return tags != null ? tags.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		TagViewHolder holder;
        if (view == null) {
			LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(context);
			view = inflater.inflate(R.layout.find_tags_item, null);

			holder = new TagViewHolder();
			holder.nameView = (RatioBasedTextView) view.findViewById(R.id.find_tag_item_name);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) holder.nameView.getLayoutParams();
			// Margins are set only on newly inflated views. Recycled views already carry them.
			params.setMargins(margin, margin, margin, margin);
			holder.nameView.setLayoutParams(params);
			view.setTag(holder);
		} else {
			holder = (TagViewHolder) view.getTag();
		}

		if (tags != null) {
			String item = tags.get(position);
			if (!StringUtils2.isBlank(item)) {
				// Tags of four or more characters break after the second character, so "abcde"
				// shows as "ab" over "cde". Tags of three characters stay on one line.
				if (item.length() > 3) {
					holder.nameView.setText(item.substring(0, 2) + "\n" + item.substring(2, item.length()));
				} else {
					holder.nameView.setText(item);
				}
			}
		}

		return view;
	}

	private class TagViewHolder {
		RatioBasedTextView nameView;
	}
}
