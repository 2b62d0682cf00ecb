/*
 * Vertical list of up to three nearby-place rows built from a CreatePoiHeaderVO. setData stores
 * the data, works out a row count for lists longer than three, and calls renderItems. renderItems
 * clears the layout and inflates one row per shown entry, filling in the rating, the name, the
 * city and country with an optional distance, and either the place's image or a category default.
 * Each row gets a click listener that reveals that row's check icon. bindViews stores a row's
 * child views in shared fields, so those fields always point at the most recently inflated row.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.listener.OnCreateHeadRefreshListener;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.VO.CreatePoiHeaderVO;
import com.jalrarex.chufaba.model.VO.LocationVO;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;

public class CreatePoiHeadView extends LinearLayout {

    private Context context;
    private CreatePoiHeaderVO headerData;
    private OnCreateHeadRefreshListener refreshListener;
    private TextView nameView, locationView;
    private RatingBar ratingBar;
    private BaseSimpleDraweeView photoView;
    private ImageView checkedIcon;

    /**
     * Stays 0 when the list has three entries or fewer.
     */
    private int rowCount = 0;
    private int rowOffset = 0;


    public CreatePoiHeadView(Context context) {
        super(context);
        init(context);
    }

    public CreatePoiHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CreatePoiHeadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        this.context = context;
    }

    public void setData(CreatePoiHeaderVO headerVO) {
        headerData = headerVO;
        rowOffset = 0;

        //计算共有几行
        if (headerData.getLocationVOs().size() > 3) {
            // This is ceiling division by three. 7 entries give 7 / 3 = 2, plus 1 for the
            // remainder, so 3. 6 entries give exactly 2.
            rowCount = headerData.getLocationVOs().size() / 3;
            rowCount += (headerData.getLocationVOs().size() % 3 != 0) ? 1 : 0;
        } else {
            rowCount = 0;
        }
        renderItems();
    }

    public void setOnCreateHeadRefreshListener(OnCreateHeadRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    private void bindViews(View v) {
        ratingBar = (RatingBar) v.findViewById(R.id.location_near_list_item_rating);
        nameView = (TextView) v.findViewById(R.id.location_near_list_item_name);
        locationView = (TextView) v.findViewById(R.id.location_near_list_item_country_city);
        photoView = (BaseSimpleDraweeView) v.findViewById(R.id.location_near_list_item_image);
        checkedIcon = (ImageView) v.findViewById(R.id.checked_icon);
    }

    /**
     * Truncates rather than rounds: 10001 gives ">10km", 2500 gives "2km", exactly 2000 gives
     * "2000m", and 999.9 gives "999m".
     */
    private String formatDistance(double dis) {
        String distance = "";
        if (dis > 10000) {
            distance = ">10km";
        } else if (dis > 2000) {
            distance = (int) dis / 1000 + "km";
        } else {
            distance = (int) dis + "m";
        }
        return distance;
    }

    private void renderItems() {
        // Rows are rebuilt from scratch on each call, so calling setData again does not stack
        // rows.
        removeAllViews();
        // No more than three rows are shown, however long the list is.
        int count = 3;
        if (headerData.getLocationVOs().size() <= 3) {
            count = headerData.getLocationVOs().size();
        }
        for (int i = 0; i < count; i++) {
            // Because the parent is null, the layout_ attributes on the row's XML root are not
            // applied. addView then gives the row default params.
            View v = LayoutInflater.from(context).inflate(R.layout.location_near_list_item_layout, null);
            bindViews(v);
            // The listener captures the checkedIcon field, so bindViews has to run first to point
            // that field at this row's icon.
            v.setOnClickListener(new ItemClickListener(i, checkedIcon));
            addView(v);
            // Every rebuild starts with all check icons hidden, since each row is new.
            checkedIcon.setVisibility(GONE);

            int position = i;

            if (position >= 0 && position < headerData.getLocationVOs().size()) {
                LocationVO vo = headerData.getLocationVOs().get(position);
                // A null entry, or an entry with no location, leaves the row as the layout
                // inflates it.
                if (vo != null)
                    if (vo.location != null) {
                        ratingBar.setRating((float) vo.location.rating);
                        nameView.setText(vo.location.getName());
                        //如果没有距离和当前位置信息，则不显示
                        if (vo.distance > 0) {
                            // Example: "Paris France ,  2km". trim drops the leading or trailing
                            // space left when the city or country text is empty.
                            String loc = vo.location.getCity() + " " + vo.location.getCountry() + " ,  " + formatDistance(vo.distance);
                            locationView.setText(loc.trim());
                        } else {
                            String loc = vo.location.getCity() + " " + vo.location.getCountry();
                            locationView.setText(loc.trim());
                        }
                        if (vo.location.getImages() != null && vo.location.getImages().size() > 0) {
                            // Presence is checked with getImages, but the URL is read from the
                            // separate getImage accessor.
                            String imageUrl = vo.location.getImage();
                            ImageUtils.displayImage(imageUrl, photoView);
                        } else {
                            //如果POI暂时还没有上传封面图片，这显示一个默认图片
                            CommonUtils.setCategoryRecImage(photoView, vo.location.category);
                        }
                    }
            }
        }
    }


    /**
     * A click only reveals this row's icon. There is no toggle, so a second click leaves the icon
     * visible.
     */
    class ItemClickListener implements OnClickListener {
        int position;
        ImageView checkedIcon;

        public ItemClickListener(int position, ImageView checkedIcon) {
            this.position = position;
            this.checkedIcon = checkedIcon;
        }

        @Override
        public void onClick(View v) {
            checkedIcon.setVisibility(VISIBLE);
        }
    }

}
