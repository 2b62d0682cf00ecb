/*
 * Binds feed discovery entries into inflated cards that pair a pager of place comments with the
 * place's image, name, city, favourite count and comment count. Three click listeners are shared
 * by all rows and find their row from the position stored as a view tag at bind time. Favourite
 * state comes from the item's own flag or from a local favourites lookup for the current user;
 * tapping the star toggles that record and broadcasts the change rather than redrawing the star
 * here. Login prompts and comment taps go out through CommentActionListener, set with
 * setActionListener.
 */
package com.jalrarex.chufaba.moudles.common.adapter.discovery;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.common.view.poicomment.PoiCommenViewPager;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.VO.PoiVO;
import com.jalrarex.chufaba.model.VO.feedFlow.FeedDiscoveryItemVO;
import com.jalrarex.chufaba.model.service.FavouriteService;
import com.jalrarex.chufaba.moudles.location.LocationDetailActivity;
import com.jalrarex.chufaba.moudles.sync.FavoriteType;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.LocationUtil2;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.List;

public class DiscoveryPoiCommentAdapter extends RecyclerView.Adapter<DiscoveryPoiCommentAdapter.ItemViewHolder> {

    private Context context;
    private List<FeedDiscoveryItemVO> items;
    private CommentActionListener actionListener;
    /**
     * Local store of favourite records, used both to draw star state and to create or delete
     * favourites.
     */
    private FavouriteService favouriteService = new FavouriteService();

    public DiscoveryPoiCommentAdapter(Context context, List<FeedDiscoveryItemVO> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.feed_discovery_fragment_item, parent, false);
        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        // A null list, an out-of-range position or a null entry leaves the recycled row as it was
        // last bound.
        if (items != null && position >= 0 && position < items.size()) {
            FeedDiscoveryItemVO itemVO = items.get(position);
            if (itemVO != null) {
                // 景点评论
                holder.commentViewPager.setData(itemVO.poiCommentList);
                // 初始化景点信息
                if (itemVO.poi != null) {
                    // 景点图片
                    ImageUtils.displayImage(itemVO.poi.getRemoteImage(), holder.poiImage);
                    // 景点信息
                    holder.nameView.setText(itemVO.poi.getName());
                    holder.cityView.setText(itemVO.poi.getCityCountry());
                    // The star text is the place's favs count; the tag lets the shared listener
                    // find this row.
                    holder.starView.setText(String.valueOf(itemVO.poi.favs));
                    holder.starView.setTag(position);
                    holder.starView.setOnClickListener(favouriteClickListener);
                    // A place counts as favourited when the item says so or a local record exists,
                    // so either source lights the star.
                    boolean stared = itemVO.poi.faved || isFavourited(itemVO.poi);
                    if (stared) {
                        CommonUtils.setDrawableTop(context, holder.starView, R.drawable.icon_collected);
                    } else {
                        CommonUtils.setDrawableTop(context, holder.starView, R.drawable.icon_uncollected);
                    }
                    holder.layout.setTag(position);
                    holder.layout.setOnClickListener(locationClickListener);
                    // Comment counts above 999 are capped: 1500 shows as 999+, while 999 shows as
                    // 999.
                    if (itemVO.poi.adds > 999) {
                        holder.addView.setText("999+");
                    } else {
                        holder.addView.setText(String.valueOf(itemVO.poi.adds));
                    }
                    holder.addView.setTag(position);
                    holder.addView.setOnClickListener(commentClickListener);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * With no signed-in user this is always false; otherwise it looks up a location-type record by
     * the user's main account and the place URL, and any hit means favourited.
     */
    private boolean isFavourited(PoiVO poiVO) {
        if (ChufabaApplication.getCurrentUser() != null) {
            return favouriteService.getByType(ChufabaApplication.getCurrentUser().main_account, FavoriteType.LOCATION.value(), poiVO.getUrl()) != null;
        }
        return false;
    }

    private View.OnClickListener locationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the Integer position set in onBindViewHolder, read back through its
            // string form.
            int position = Integer.valueOf(v.getTag().toString());
            FeedDiscoveryItemVO itemVO = items.get(position);
            if (itemVO != null && itemVO.poi != null) {
                // The feed's place value is converted to a Location and passed under
                // location_entity to the detail screen.
                Location location = LocationUtil2.toLocation(itemVO.poi);
                Intent intent = new Intent(context, LocationDetailActivity.class);
                intent.putExtra("location_entity", location);
                context.startActivity(intent);
            }
        }
    };

    private View.OnClickListener favouriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = Integer.valueOf(v.getTag().toString());
            FeedDiscoveryItemVO itemVO = items.get(position);
            if (itemVO != null && itemVO.poi != null) {
                // Changing favourites needs a signed-in user; without one the listener is asked to
                // handle login and nothing changes.
                if (ChufabaApplication.getCurrentUser() == null) {
                    if (actionListener != null) {
                        actionListener.onLoginRequired();
                    }
                    return;
                }
                // Toggles against the local record, not the item's faved flag, then broadcasts
                // poiStarChangedAction with the place URL and the new state so receivers can
                // update the star.
                if (isFavourited(itemVO.poi)) {
                    favouriteService.delete(itemVO.poi, ChufabaApplication.getCurrentUser());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BroadcastActions.poiStarChangedAction).
                            putExtra("poi_url", itemVO.poi.getUrl()).putExtra("stared", false));
                } else {
                    favouriteService.create(itemVO.poi, ChufabaApplication.getCurrentUser());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BroadcastActions.poiStarChangedAction).
                            putExtra("poi_url", itemVO.poi.getUrl()).putExtra("stared", true));
                }
            }
        }
    };

    private View.OnClickListener commentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only reports the row position; opening comments is left to the listener, and the tap
            // is dropped when none is set.
            int position = Integer.valueOf(v.getTag().toString());
            if (actionListener != null) {
                actionListener.onCommentClicked(position);
            }
        }
    };

    public void setActionListener(CommentActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Callbacks from row taps: a favourite tap without a signed-in user, and a tap on the comment
     * count with the row position.
     */
    public interface CommentActionListener {

        void onLoginRequired();

        void onCommentClicked(int position);
    }

    /**
     * Looks up each child view once per inflated layout so binding only sets values.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {

        public PoiCommenViewPager commentViewPager;
        public BaseSimpleDraweeView poiImage;
        public TextView cityView;
        public TextView nameView;
        public TextView starView;
        public TextView addView;
        public RelativeLayout layout;

        public ItemViewHolder(View itemView) {
            super(itemView);

            commentViewPager = (PoiCommenViewPager) itemView.findViewById(R.id.poi_comment_viewpager);
            poiImage = (BaseSimpleDraweeView) itemView.findViewById(R.id.poi_image);
            cityView = (TextView) itemView.findViewById(R.id.poi_city);
            nameView = (TextView) itemView.findViewById(R.id.poi_name);
            starView = (TextView) itemView.findViewById(R.id.poi_star);
            addView = (TextView) itemView.findViewById(R.id.poi_add);
            layout = (RelativeLayout) itemView.findViewById(R.id.poi_layout);
        }
    }
}
