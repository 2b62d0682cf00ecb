/*
 * Fills a ListView with one row per place of a theme. Each row shows a photo pager, a note, a
 * header with name and city, a favourite count and an add count. getView inflates a row once,
 * caches its views in a ThemeItemViewHolder stored as the row's tag, then rebinds it for each
 * position. Position tags on the pager, note, header, star, add and checkbox views let shared
 * click listeners find the place. Starring toggles a favourite record through FavouriteService and
 * sends a local broadcast; login prompts and add clicks go to the ItemActionListener, and checkbox
 * changes update selectedItems and LocationAddManager.
 */
package com.jalrarex.chufaba.moudles.recommend;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.LocationAddManager;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.common.view.viewpager.PictureViewPager;
import com.jalrarex.chufaba.model.VO.PoiVO;
import com.jalrarex.chufaba.model.service.FavouriteService;
import com.jalrarex.chufaba.moudles.common.adapter.common.SelectedListAdapter;
import com.jalrarex.chufaba.moudles.sync.FavoriteType;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.LocationUtil2;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.List;

/**
 * List adapter for a theme's places; select mode swaps the star and add buttons for a checkbox.
 */
public class ThemeDetailAdapter extends SelectedListAdapter {

    private List<PoiVO> pois;
    private Context context;
    private boolean selectMode;
    private View.OnClickListener headerClickListener;
    private PictureViewPager.OnItemClickListener pictureClickListener;
    /**
     * Reads and writes the favourite records used by isFavourite and by the star button.
     */
    private FavouriteService favouriteService = new FavouriteService();
    /**
     * Receives login prompts and add clicks; both are skipped while it is null.
     */
    private ItemActionListener listener;

    public ThemeDetailAdapter(Context context, List<PoiVO> pois, boolean selectMode,
                              View.OnClickListener headerClickListener,
                              PictureViewPager.OnItemClickListener pictureClickListener) {
        this.pois = pois;
        this.context = context;
        this.selectMode = selectMode;
        this.headerClickListener = headerClickListener;
        this.pictureClickListener = pictureClickListener;
    }

    @Override
    public int getCount() {
        return pois.size();
    }

    @Override
    public Object getItem(int i) {
        return pois.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ThemeItemViewHolder viewHolder;
        if (view == null) {
            // On a row's first use, the layout is inflated, every view is found once, the pager is
            // sized, and the listeners that never change are attached.
            view = LayoutInflater.from(context).inflate(R.layout.recommend_theme_detail_item, null);
            viewHolder = new ThemeItemViewHolder();
            viewHolder.pictureViewPager = (PictureViewPager) view.findViewById(R.id.recommend_theme_detail_item_image);
            viewHolder.note = (TextView) view.findViewById(R.id.recommend_theme_detail_item_note);
            ViewGroup.LayoutParams lp = viewHolder.pictureViewPager.getLayoutParams();
            // The height is four fifths of the screen width less 32dp, in integer pixels. For
            // example, 1080 px minus 96 px gives 984 * 4 / 5 = 787.
            lp.height = (DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(32.0F)) * 4 / 5;
            viewHolder.pictureViewPager.setLayoutParams(lp);

            viewHolder.headerLayout = (RelativeLayout) view.findViewById(R.id.recommend_theme_detail_item_header_layout);
            viewHolder.headerLayout.setOnClickListener(headerClickListener);
            viewHolder.headerImage = (BaseSimpleDraweeView) view.findViewById(R.id.recommend_theme_detail_item_header_image);
            viewHolder.headerName = (TextView) view.findViewById(R.id.recommend_theme_detail_item_header_name);
            viewHolder.cityCountry = (TextView) view.findViewById(R.id.recommend_theme_detail_item_header_city_country);
            viewHolder.checkBox = (CheckBox) view.findViewById(R.id.recommend_theme_detail_item_header_checkbox);
            viewHolder.arrow = (ImageView) view.findViewById(R.id.theme_detail_location_arrow);
            viewHolder.starView = (TextView) view.findViewById(R.id.poi_star);
            viewHolder.addView = (TextView) view.findViewById(R.id.poi_add);

            viewHolder.starView.setOnClickListener(favouriteClickListener);

            viewHolder.addView.setOnClickListener(addClickListener);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ThemeItemViewHolder) view.getTag();
        }

        viewHolder.pictureViewPager.setTag(position);
        PoiVO poi = pois.get(position);
        // A place without images gets a default picture for its category in the pager instead.
        if(poi.images != null && poi.images.size() > 0) {
            viewHolder.pictureViewPager.loadPhotos(poi.images, 0, true);
            viewHolder.pictureViewPager.setTag(position);
            viewHolder.pictureViewPager.setOnItemClickListener(pictureClickListener);
        } else {
            viewHolder.pictureViewPager.setDefault(poi.category);
        }
        viewHolder.note.setText(poi.note);
        viewHolder.note.setTag(position);
        viewHolder.note.setOnClickListener(headerClickListener);
        viewHolder.headerLayout.setTag(position);
        viewHolder.starView.setTag(position);
        viewHolder.starView.setText(String.valueOf(poi.favs));
        // Either the server's faved flag or a local favourite record marks the place as starred.
        if (poi.faved || isFavourite(poi)) {
            CommonUtils.setDrawableTop(context, viewHolder.starView, R.drawable.icon_collected);
        } else {
            CommonUtils.setDrawableTop(context, viewHolder.starView, R.drawable.icon_uncollected);
        }
        // Counts above 999 are capped in the label, so 1000 shows "999+".
        if (poi.adds > 999)
            viewHolder.addView.setText("999+");
        else
            viewHolder.addView.setText(String.valueOf(poi.adds));
        viewHolder.addView.setTag(position);

        ImageUtils.displayImage(poi.getRemoteImage(), viewHolder.headerImage);
        viewHolder.headerName.setText(poi.getAvailableName());
        // Joined by string concatenation, so a null city or country prints as "null".
        viewHolder.cityCountry.setText(poi.city + ", " + poi.country);

        if (selectMode) {
            viewHolder.arrow.setVisibility(View.GONE);
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            viewHolder.addView.setVisibility(View.GONE);
            viewHolder.starView.setVisibility(View.GONE);
            // The old listener is removed before setChecked, so restoring the stored state does
            // not add or remove a location; a new listener is attached afterwards.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setTag(position);
            // The state comes from selectedItems because a reused row's checkbox may still hold
            // another place's state.
            if (selectedItems.containsKey(position))
                viewHolder.checkBox.setChecked(true);
            else
                viewHolder.checkBox.setChecked(false);
            // The listener reads the position from the tag rather than from the captured argument;
            // both hold the same value set just above.
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    int position = (Integer) compoundButton.getTag();
                    if (checked) {
                        if (!selectedItems.containsKey(position)) {
                            ThemeDetailAdapter.this.selectedItems.put(position, true);
                        }
                        LocationAddManager.getInstance().addLocation(LocationUtil2.toLocation(pois.get(position)), position);
                    } else {
                        ThemeDetailAdapter.this.selectedItems.remove(position);
                        LocationAddManager.getInstance().removeLocation(LocationUtil2.toLocation(pois.get(position)), position);
                    }
                }
            });
        } else {
            viewHolder.checkBox.setVisibility(View.GONE);
            // Outside select mode the arrow stays hidden as well, so only the star and add buttons
            // show.
            viewHolder.arrow.setVisibility(View.GONE);
            viewHolder.addView.setVisibility(View.VISIBLE);
            viewHolder.starView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * Shared by all star buttons: it parses the position tag and asks for a login when no user is
     * signed in. Otherwise it toggles the favourite record and broadcasts poi_url with the new
     * stared value; this handler does not redraw the star view itself.
     */
    private View.OnClickListener favouriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int position = Integer.valueOf(view.getTag().toString());
            if (pois != null && pois.get(position) != null) {
                if (ChufabaApplication.getCurrentUser() == null) {
                    if (ThemeDetailAdapter.this.listener != null) {
                        ThemeDetailAdapter.this.listener.onLoginRequired();
                    }
                } else if (isFavourite(pois.get(position))) {
                    favouriteService.delete(pois.get(position), ChufabaApplication.getCurrentUser());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BroadcastActions.poiStarChangedAction).
                            putExtra("poi_url", pois.get(position).getUrl()).putExtra("stared", false));
                } else {
                    favouriteService.create(pois.get(position), ChufabaApplication.getCurrentUser());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(BroadcastActions.poiStarChangedAction).
                            putExtra("poi_url", pois.get(position).getUrl()).putExtra("stared", true));
                }
            }
        }
    };

    /**
     * True only when a user is signed in and a LOCATION favourite for the place's URL exists under
     * that user's main account.
     */
    private boolean isFavourite(PoiVO poiVO) {
        return ChufabaApplication.getCurrentUser() != null &&
                favouriteService.getByType(ChufabaApplication.getCurrentUser().main_account,
                        FavoriteType.LOCATION.value(), poiVO.getUrl()) != null;
    }

    /**
     * Forwards the tagged position to the listener; nothing happens when no listener is set.
     */
    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = Integer.valueOf(v.getTag().toString());
            if (listener != null) {
                listener.onAddClick(position);
            }
        }
    };

    public void setItemActionListener(ItemActionListener listener) {
        this.listener = listener;
    }

    public interface ItemActionListener {
        void onLoginRequired();

        void onAddClick(int position);
    }

    /**
     * Cached views of one row, kept as the row view's tag and reused on every getView for that
     * view.
     */
    private static class ThemeItemViewHolder {
        PictureViewPager pictureViewPager;
        TextView note;

        private RelativeLayout headerLayout;
        private BaseSimpleDraweeView headerImage;
        private TextView headerName;
        private CheckBox checkBox;
        private TextView cityCountry;
        private ImageView arrow;
        public TextView starView;
        public TextView addView;

    }
}
