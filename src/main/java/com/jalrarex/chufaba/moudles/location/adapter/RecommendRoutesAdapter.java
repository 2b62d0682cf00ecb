/*
 * Shows recommended route cards in a sticky-header list. Each DiscoveryItemVO becomes a card with
 * a background image, a title and highlights. Consecutive items with the same header id are
 * grouped under a header made from the item's getHeaderText plus a string resource. Card image and
 * shade heights scale with the screen width. getView compares the header id of the next position
 * to add bottom space where a section ends.
 */
package com.jalrarex.chufaba.moudles.location.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class RecommendRoutesAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private List<DiscoveryItemVO> items;
    private Context context;

    public RecommendRoutesAdapter(Context context, List<DiscoveryItemVO> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list never asks for a row.
        return null == items ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a null list or any position outside it, instead of throwing.
        return (null == items || position < 0 || position >= items.size()) ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RouteViewHolder holder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.location_recommend_routes_item, null);
            holder = new RouteViewHolder();

            holder.background = (BaseSimpleDraweeView) convertView.findViewById(R.id.location_route_recommend_background);
            holder.backgroundShade = convertView.findViewById(R.id.location_route_recommend_background_shade);
            holder.title = (TextView) convertView.findViewById(R.id.location_route_recommend_title);
            holder.highlights = (TextView) convertView.findViewById(R.id.location_route_recommend_highlights);

            //set view dimension according to screen width
            ViewGroup.LayoutParams layoutParams = holder.background.getLayoutParams();
            // Sizes are set only at inflation because recycled rows keep them. The background is
            // two fifths of the screen width minus 10dp. On a 1080px screen where 10dp is 30px,
            // this gives 1050 * 2 / 5 = 420px.
            layoutParams.height = (DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(10)) * 2 / 5;
            holder.background.setLayoutParams(layoutParams);

            layoutParams = holder.backgroundShade.getLayoutParams();
            // The shade is two thirds of the background height. Integer division runs left to
            // right: 1050 * 2 * 2 / 5 / 3 = 280px in the same example.
            layoutParams.height = (DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(10)) * 2 * 2 / 5 / 3;
            holder.backgroundShade.setLayoutParams(layoutParams);

            convertView.setTag(holder);
        } else {
            holder = (RouteViewHolder) convertView.getTag();
        }

        // Bottom padding goes back to 0 on every bind, so a recycled row that once ended a section
        // loses its extra space.
        int padding = DisplayUtil.dpToPx(5);
        convertView.setPadding(padding, padding, padding, 0);

        DiscoveryItemVO item = items.get(position);

        ImageUtils.displayImage(item.background_image, holder.background);
        holder.highlights.setText(String.valueOf(item.highlights));
        holder.title.setText(String.valueOf(item.title));

        /*
        has header, set last listview item's bottom padding to 5dp, or the header of the first item of second
        section is too close with the bottom edge of the last item of the first section
         */
        if (position == items.size() - 1) {
            // The last item gets 5dp below it. This branch is tested first, so the next-position
            // comparison only runs when a next item exists.
            convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(), DisplayUtil.dpToPx(5));
        } else if (getHeaderId(position) != getHeaderId(position + 1)) {
            // An item whose next item has a different header id is the last of its section, so it
            // also gets 5dp below it before the next header.
            convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(), DisplayUtil.dpToPx(5));
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Returns -1 for a null list or an out-of-range position; otherwise it returns the id the
        // item itself reports.
        return (null == items || position < 0 || position >= items.size()) ? -1 : items.get(position).getHeaderId();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder = null;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.location_recommend_routes_item_header, null);
            holder = new HeaderViewHolder();
            holder.headerName = (TextView) convertView.findViewById(R.id.location_recommend_route_header_name);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        DiscoveryItemVO item = items.get(position);

        // The header label is the first item's header text followed by the common_journal string.
        holder.headerName.setText(item.getHeaderText() + context.getString(R.string.common_journal));

        return convertView;
    }

    class RouteViewHolder {
        BaseSimpleDraweeView background;
        View backgroundShade;
        TextView title;
        TextView highlights;
    }

    class HeaderViewHolder {
        TextView headerName;
    }
}
