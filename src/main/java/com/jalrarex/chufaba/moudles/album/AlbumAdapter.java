/*
 * Feeds a list of AlbumVO into a ListView, one row per album with a title, a count subtitle and an
 * image. The list is kept by reference, so the owner can change it and call notifyDataSetChanged
 * to refresh the rows. A null list shows as empty.
 */
package com.jalrarex.chufaba.moudles.album;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.VO.AlbumVO;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.List;

public class AlbumAdapter extends BaseAdapter {

	private Context context;
	private List<AlbumVO> albums;

	public AlbumAdapter(Context context, List<AlbumVO> albums) {
		this.context = context;
		this.albums = albums;
	}

	@Override
	public int getCount() {
		return albums != null ? albums.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return albums != null ? albums.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes when rows before it are inserted
		// or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows reuse the ViewHolder stored in the view's tag, which avoids repeating
		// findViewById.
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.album_list_item, null);
			holder = new ViewHolder();
			holder.image = (BaseSimpleDraweeView) convertView.findViewById(R.id.album_list_item_image);
			holder.title = (TextView) convertView.findViewById(R.id.album_list_item_title);
			holder.subTitle = (TextView) convertView.findViewById(R.id.album_list_item_sub_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		AlbumVO albumVO = albums.get(position);
		if (albumVO != null) {
			holder.title.setText(albumVO.title);
			StringBuilder subTitleBuilder = new StringBuilder();
			// With routes_count 3 and themes_count 2 the subtitle is "<journal> x3 · <theme> x2".
			// With 0 and 2 it is "<theme> x2", and with 0 and 0 it stays empty.
			if (albumVO.routes_count > 0) {
				subTitleBuilder.append(context.getString(R.string.common_journal)).append(" x").append(albumVO.routes_count);
			}
			// The separator is added only when a routes part already exists.
			if (subTitleBuilder.length() > 0 && albumVO.themes_count > 0) {
				subTitleBuilder.append(" · ").append(context.getString(R.string.common_theme)).append(" x").append(albumVO.themes_count);
			} else if (subTitleBuilder.length() == 0 && albumVO.themes_count > 0) {
				subTitleBuilder.append(context.getString(R.string.common_theme)).append(" x").append(albumVO.themes_count);
			}
			holder.subTitle.setText(CommonUtils.decorateTitle(subTitleBuilder.toString()));
			ImageUtils.displayImage(albumVO.image, holder.image);
		}
		return convertView;
	}

	class ViewHolder {
		TextView title;
		TextView subTitle;
		BaseSimpleDraweeView image;
	}

}
