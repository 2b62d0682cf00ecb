/*
 * Feeds a sticky-header list of discovery items, each drawn as a card with a background image, a
 * title and a subtitle line. getView reuses row views through ItemViewHolder and fills them by
 * item kind. Journal entries from DiscoveryItemVO get an author avatar that opens ProfileActivity,
 * badge icons chosen from journalHot and a built date/duration/destination line; every other item
 * just shows its subtitle. Header ids are the item types, so consecutive items of one type share a
 * header, which reads official for route items and user for the rest.
 */
package com.jalrarex.chufaba.moudles.tag.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class FindItemAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private List<IFindItemVO> items = null;
    private Context context;

    public FindItemAdapter(Context context, List<IFindItemVO> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list shows as empty rather than failing.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return items != null ? items.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as its id.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ItemViewHolder holder = null;
        // Only a freshly inflated row looks up its child views; recycled rows get them back from
        // the tag set below.
        if (convertView == null) {
            holder = new ItemViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.find_routes_fragment_item, null);
            holder.recommendBackground = (BaseSimpleDraweeView) convertView.findViewById(R.id.find_route_recommend_background);
            holder.userAvatar = (BaseSimpleDraweeView) convertView.findViewById(R.id.find_route_user_image);
            holder.titleText = (TextView) convertView.findViewById(R.id.find_route_recommend_title);
            holder.highlightsText = (TextView) convertView.findViewById(R.id.find_route_recommend_highlights);
            holder.essenceImage = (ImageView) convertView.findViewById(R.id.find_route_recommend_essence_image);
            holder.specialImage = (ImageView) convertView.findViewById(R.id.find_route_recommend_special_image);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }
        IFindItemVO item = items.get(i);
        if (item != null) {
            ImageUtils.displayImage(item.getImage(), holder.recommendBackground);
            holder.titleText.setText(String.valueOf(item.getTitle()));
            if (item instanceof DiscoveryItemVO) {
                DiscoveryItemVO discoveryItemVO = (DiscoveryItemVO) item;
                if (discoveryItemVO.type == DiscoveryItemVO.ITEM_TYPE_JOURNAL) {
                    holder.userAvatar.setVisibility(View.VISIBLE);
                    // The user id rides on the avatar view's tag, so the one shared click listener
                    // can tell which profile to open.
                    holder.userAvatar.setTag(discoveryItemVO.user_id);
                    holder.userAvatar.setOnClickListener(avatarClickListener);
                    ImageUtils.displayAvatar(discoveryItemVO.avatar, holder.userAvatar);

                    // journalHot 的第1位和第2位分别控制两个角标
                    if ((discoveryItemVO.journalHot & 1) > 0) {
                        holder.essenceImage.setVisibility(View.VISIBLE);
                    }else {
                        holder.essenceImage.setVisibility(View.GONE);
                    }

                    // With journalHot 3 both badges show, with 2 only this special one, and with 0
                    // neither. Each badge is set both ways because a recycled row may still show
                    // the previous item's badges.
                    if ((discoveryItemVO.journalHot & 2) > 0) {
                        holder.specialImage.setVisibility(View.VISIBLE);
                    }else {
                        holder.specialImage.setVisibility(View.GONE);
                    }
                    StringBuilder text = new StringBuilder();
                    if (!StringUtils2.isBlank(discoveryItemVO.departure_date)) {
                        // The departure date is converted from slash form to dot form; a blank
                        // date or a blank conversion result leaves the date out.
                        String formatDate = CommonUtils.reformatDate(discoveryItemVO.departure_date, "yyyy/MM/dd", "yyyy.MM.dd");
                        if (!StringUtils2.isBlank(formatDate)) {
                            text.append(formatDate);
                        }
                    }
                    // The date, if any, comes first, then the duration in days, then the
                    // destinations, joined by " / ". The duration always makes the text non-empty,
                    // so the destinations always follow a separator. With a date, duration 5 and
                    // destinations X, the line reads "date / 5天 / X"; without a date it reads "5天
                    // / X".
                    if (text.length() > 0) {
                        text.append(" / ");
                        text.append(discoveryItemVO.duration).append("天");
                    } else {
                        text.append(discoveryItemVO.duration).append("天");
                    }
                    if (text.length() > 0) {
                        text.append(" / ");
                        text.append(discoveryItemVO.destinations);
                    } else {
                        text.append(discoveryItemVO.destinations);
                    }
                    holder.highlightsText.setText(text.toString());
                }else {
                    // Non-journal discovery items hide the avatar and both badges so that a
                    // recycled journal row does not carry them over.
                    holder.userAvatar.setVisibility(View.GONE);
                    holder.essenceImage.setVisibility(View.GONE);
                    holder.specialImage.setVisibility(View.GONE);
                    holder.highlightsText.setText(String.valueOf(item.getSubTitle()));
                }
            } else {
                // Items of any other class get the same reset for the same recycling reason.
                holder.userAvatar.setVisibility(View.GONE);
                holder.essenceImage.setVisibility(View.GONE);
                holder.specialImage.setVisibility(View.GONE);
                holder.highlightsText.setText(String.valueOf(item.getSubTitle()));
            }
        }
        return convertView;
    }

    @Override
    public View getHeaderView(int i, View convertView, ViewGroup viewGroup) {
        HeaderViewHolder headerViewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.location_recommend_routes_item_header, null);
            headerViewHolder = new HeaderViewHolder();
            headerViewHolder.titleView = (TextView) convertView.findViewById(R.id.location_recommend_route_header_name);
            convertView.setTag(headerViewHolder);
        } else {
            headerViewHolder = (HeaderViewHolder) convertView.getTag();
        }
        // The header text is keyed on the same type that getHeaderId returns, so all rows under
        // one header share a label.
        if (items.get(i).getType() == DiscoveryItemVO.ITEM_TYPE_ROUTE) {
            headerViewHolder.titleView.setText(context.getString(R.string.find_tag_from_official));
        } else {
            headerViewHolder.titleView.setText(context.getString(R.string.find_tag_from_user));
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int i) {
        if (i >= 0 && i < items.size()) {
            // Because the type is the header id, a change of type between neighbouring items
            // starts a new header; positions out of range get -1.
            return items.get(i).getType();
        } else {
            return -1;
        }
    }

    class HeaderViewHolder {
        TextView titleView;
    }

    class ItemViewHolder {
        private TextView titleText;
        private TextView highlightsText;
        private BaseSimpleDraweeView recommendBackground;
        private BaseSimpleDraweeView userAvatar;
        private ImageView essenceImage;
        private ImageView specialImage;
    }

    /**
     * Shared by every avatar. It reads the user id back from the clicked view's tag, parses it as
     * an int and starts the profile screen from the adapter's context.
     */
    public View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int uid = Integer.valueOf(v.getTag().toString());
            Intent intent = new Intent(context, ProfileActivity.class);
            intent.putExtra(ProfileActivity.EXTRA_UID, uid);
            context.startActivity(intent);
        }
    };
}
