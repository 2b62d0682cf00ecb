/*
 * Binds discovery items to list rows that show a 16:9 cover image, a title and a line of
 * highlights, with avatar and badge views used only for journal cards. The adapter keeps its own
 * copy of the items, which the constructor, replaceItems and addItem fill, and getView reads that
 * copy by position. getView stores a journal card's user id as the avatar's tag. Tapping the
 * avatar then opens the profile screen for that id through profileClickListener.
 */
package com.jalrarex.chufaba.moudles.find.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class FindRoutesAdapter extends BaseAdapter {

	/**
	 * This list is a copy of the caller's list, so later changes to the caller's list do not
	 * appear until replaceItems is called.
	 */
	private final List<IFindItemVO> items = new ArrayList<IFindItemVO>();
	private Context context;

	public FindRoutesAdapter(Context context, List<? extends IFindItemVO> items) {
		if (items != null) {
			this.items.addAll(items);
		}
		this.context = context;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int i) {
		return this.items.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position is used as the id, so ids shift whenever items are replaced or reordered.
		return i;
	}

	@Override                                   
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();

			LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(this.context);
			view = inflater.inflate(R.layout.find_routes_fragment_item, null);

			holder.backgroundImage = (BaseSimpleDraweeView) view.findViewById(R.id.find_route_recommend_background);
			// The row height is the screen width minus 16 dp, scaled to 9/16. For example, a 1080
			// px screen where 16 dp is 48 px gives (1080 - 48) * 9 / 16 = 580 px, because integer
			// division drops the remainder.
			int height = (DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(16.0F)) * 9/16;
			ViewGroup.LayoutParams params = holder.backgroundImage.getLayoutParams();
			params.height = height;
			holder.backgroundImage.setLayoutParams(params);

			holder.cardContainer = (LinearLayout) view.findViewById(R.id.discovery_card_container_layout);
			ViewGroup.LayoutParams cardParams = holder.cardContainer.getLayoutParams();
			// The card container gets the same height as the background image, so the two line up.
			cardParams.height = height;
			holder.cardContainer.setLayoutParams(cardParams);

			holder.userImage = (BaseSimpleDraweeView) view.findViewById(R.id.find_route_user_image);
			holder.titleView = (TextView) view.findViewById(R.id.find_route_recommend_title);
			holder.highlightsView = (TextView) view.findViewById(R.id.find_route_recommend_highlights);
			holder.essenceImage = (ImageView) view.findViewById(R.id.find_route_recommend_essence_image);
			holder.specialImage = (ImageView) view.findViewById(R.id.find_route_recommend_special_image);
			// The holder is kept on the view, so recycled rows skip the lookups and the height
			// sizing above.
			view.setTag(holder);
		} else {
            holder = (ViewHolder) view.getTag();
        }

		IFindItemVO item = this.items.get(position);

		if (item != null) {
			ImageUtils.displayImage(item.getImage(), holder.backgroundImage);
			holder.titleView.setText(String.valueOf(item.getTitle()));
			if (item instanceof DiscoveryItemVO) {
				DiscoveryItemVO cardVO = (DiscoveryItemVO) item;
				// Only journal cards show the avatar and badges. Other discovery types hide them
				// and show the decorated subtitle in the highlights line instead.
				if (cardVO.type == DiscoveryItemVO.ITEM_TYPE_JOURNAL) {
					holder.userImage.setVisibility(View.VISIBLE);
					// profileClickListener reads this tag back when the avatar is tapped.
					holder.userImage.setTag(cardVO.user_id);
					holder.userImage.setOnClickListener(profileClickListener);
					ImageUtils.displayAvatar(cardVO.avatar, holder.userImage);

					// journalHot is used as a bit set. Bit 0x01 shows the essence badge and bit
					// 0x02 shows the special badge, so a value of 3 shows both and 0 shows
					// neither.
					if ((cardVO.journalHot & 0x01) > 0) {
						holder.essenceImage.setVisibility(View.VISIBLE);
					} else {
						holder.essenceImage.setVisibility(View.GONE);
					}

					if ((cardVO.journalHot & 0x02) > 0) {
						holder.specialImage.setVisibility(View.VISIBLE);
					} else {
						holder.specialImage.setVisibility(View.GONE);
					}

					holder.highlightsView.setText(CommonUtils.formatCategoryTags(cardVO.destinations));
				} else {
					holder.specialImage.setVisibility(View.GONE);
					holder.essenceImage.setVisibility(View.GONE);
					holder.userImage.setVisibility(View.GONE);
					holder.highlightsView.setText(CommonUtils.decorateTitle(item.getSubTitle()));
				}
			}
		}
		return view;
	}

	public View.OnClickListener profileClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// getView set the tag from user_id. Here it is turned to text and parsed as a decimal
			// int, so it must hold a number.
			int uid = Integer.valueOf(v.getTag().toString());

			Intent intent = new Intent(context, ProfileActivity.class);
			intent.putExtra(ProfileActivity.EXTRA_UID, uid);
			context.startActivity(intent);
		}
	};

	/**
	 * The list is cleared first, so passing null empties the adapter. The caller must call
	 * notifyDataSetChanged afterwards for the list to redraw.
	 */
	public void replaceItems(List<? extends IFindItemVO> items) {
		this.items.clear();
		if (items != null) {
			this.items.addAll(items);
		}
	}

	/**
	 * Null items are skipped, so getView never receives a null from additions made here.
	 */
	public void addItem(IFindItemVO item) {
		if (item != null) {
			this.items.add(item);
		}
	}

	class ViewHolder {
		private BaseSimpleDraweeView backgroundImage;
		private BaseSimpleDraweeView userImage;
		private TextView titleView;
		private TextView highlightsView;
		private ImageView essenceImage;
		private ImageView specialImage;
		private LinearLayout cardContainer;
	}
}
