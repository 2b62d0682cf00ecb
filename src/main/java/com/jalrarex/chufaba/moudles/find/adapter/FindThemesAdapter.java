/*
 * Binds theme items to rows that show a cover image, a title and a decorated subtitle. The
 * caller's list is held directly, so getCount and getView read whatever it holds at the time.
 * getView rebinds all three views on every call, so a recycled row shows only the current item.
 */
package com.jalrarex.chufaba.moudles.find.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.List;

public class FindThemesAdapter extends BaseAdapter {

	/**
	 * The list is stored as given, and getCount, getItem and getView all read it directly, so it
	 * must not be null.
	 */
	private List<? extends IFindItemVO> themes;
    private Context context;

	public FindThemesAdapter(Context context, List<? extends IFindItemVO> themes) {
		this.themes = themes;
		this.context = context;
	}

	@Override
	public int getCount() {
		return this.themes.size();
	}

	@Override
	public Object getItem(int i) {
		return this.themes.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ThemeViewHolder holder;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(context);
			view = inflater.inflate(R.layout.find_themes_fragment_item, null);

			holder = new ThemeViewHolder();
			holder.image = (BaseSimpleDraweeView) view.findViewById(R.id.theme_recommend_theme_image);
			holder.titleView = (TextView) view.findViewById(R.id.theme_recommend_theme_title);
			holder.highlightsView = (TextView) view.findViewById(R.id.theme_recommend_theme_highlights);
            // The holder lets recycled rows skip the three lookups.
            view.setTag(holder);
		} else {
            holder = (ThemeViewHolder) view.getTag();
        }

		IFindItemVO item = themes.get(position);
		ImageUtils.displayImage(item.getImage(), holder.image);
		// The subtitle passes through CommonUtils.decorateTitle, while the title is shown through
		// String.valueOf.
		holder.highlightsView.setText(CommonUtils.decorateTitle(item.getSubTitle()));
		holder.titleView.setText(String.valueOf(item.getTitle()));

		return view;
	}

	/**
	 * As a static nested class, each holder keeps no reference to the adapter instance.
	 */
	private static class ThemeViewHolder {
		private BaseSimpleDraweeView image;
		private TextView titleView;
		private TextView highlightsView;
	}
}
