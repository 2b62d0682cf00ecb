/*
 * Shows tag categories as rows of an image and a name, with one row drawn as selected: a green
 * background, white text and the category's image1. Other rows get a transparent background, black
 * text and the category's image. getView picks the style by comparing each position with
 * selectedIndex. selectCategory and deselectCategory restyle a single row view in place with the
 * same colors and images, and they leave selectedIndex unchanged.
 */
package com.jalrarex.chufaba.moudles.find.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.VO.TagCategoryVO;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.List;

public class FindTagCategoryAdapter extends BaseAdapter {

	/**
	 * This holds the caller's list itself, not a copy. It stays null when the constructor gets
	 * null, and getCount then reports 0.
	 */
	private List<TagCategoryVO> categories = null;
	/**
	 * This starts at 0 and is only read in this class, so getView draws the first row as selected.
	 */
	private int selectedIndex = 0;
	private Context context;

	public FindTagCategoryAdapter(Context context, List<TagCategoryVO> categories) {
		if (categories != null) {
			this.categories = categories;
		}
		this.context = context;
	}

	@Override
	public int getCount() {
		return categories != null ? categories.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return categories != null ? categories.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		CategoryViewHolder holder;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(context);
			view = inflater.inflate(R.layout.find_tags_category_item, null);

			holder = new CategoryViewHolder();
			holder.image = (BaseSimpleDraweeView) view.findViewById(R.id.find_tag_category_item_image);
			holder.nameView = (TextView) view.findViewById(R.id.find_tag_category_item_name);
			holder.layout = (LinearLayout) view.findViewById(R.id.find_tag_category_item_layout);
			// The holder saves the three lookups for recycled rows.
			view.setTag(holder);
		} else {
			holder = (CategoryViewHolder) view.getTag();
		}

		if (categories != null) {
			TagCategoryVO category = categories.get(position);
			// A row is bound only when its category exists and has a non-blank name.
			if (category != null && !StringUtils2.isBlank(category.name)) {
				holder.nameView.setText(category.name);
				// Both branches set the background, the text color and the image, so a recycled
				// row never keeps the look of the other state.
				if (position == selectedIndex) {
					holder.layout.setBackgroundColor(context.getResources().getColor(R.color.common_green));
					holder.nameView.setTextColor(context.getResources().getColor(R.color.common_white));
					ImageUtils.displayImage(category.image1, holder.image);
				} else {
					holder.layout.setBackgroundColor(context.getResources().getColor(R.color.transparent));
					holder.nameView.setTextColor(context.getResources().getColor(R.color.common_black));
					ImageUtils.displayImage(category.image, holder.image);
				}
			}
		}

		return view;
	}

	public void selectCategory(View view, TagCategoryVO category) {
		if (view != null && category != null) {
			// The child views are found by id on the passed row rather than through the holder.
			// Each one is cast only after an instanceof check, so a row that lacks one of them
			// just skips that step.
			View layout = view.findViewById(R.id.find_tag_category_item_layout);
			View nameView = view.findViewById(R.id.find_tag_category_item_name);
			View imageView = view.findViewById(R.id.find_tag_category_item_image);

			if (layout != null && layout instanceof LinearLayout) {
				((LinearLayout) layout).setBackgroundColor(context.getResources().getColor(R.color.common_green));
			}

			if (nameView != null && nameView instanceof TextView) {
				((TextView) nameView).setTextColor(context.getResources().getColor(R.color.common_white));
			}

			if (imageView != null && imageView instanceof BaseSimpleDraweeView) {
				ImageUtils.displayImage(category.image1, (BaseSimpleDraweeView) imageView);
			}
		}
	}

	/**
	 * This mirrors selectCategory and restores the unselected look: a transparent background,
	 * black text and the category's image.
	 */
	public void deselectCategory(View view, TagCategoryVO category) {

		if (view != null) {
			View layout = view.findViewById(R.id.find_tag_category_item_layout);
			View nameView = view.findViewById(R.id.find_tag_category_item_name);
			View imageView = view.findViewById(R.id.find_tag_category_item_image);

			if (layout != null && layout instanceof LinearLayout) {
				((LinearLayout) layout).setBackgroundColor(context.getResources().getColor(R.color.transparent));
			}

			if (nameView != null && nameView instanceof TextView) {
				((TextView) nameView).setTextColor(context.getResources().getColor(R.color.common_black));
			}

			if (imageView != null && imageView instanceof BaseSimpleDraweeView) {
				ImageUtils.displayImage(category.image, (BaseSimpleDraweeView) imageView);
			}
		}
	}

	private class CategoryViewHolder {
		BaseSimpleDraweeView image;
		TextView nameView;
		LinearLayout layout;
	}
}
