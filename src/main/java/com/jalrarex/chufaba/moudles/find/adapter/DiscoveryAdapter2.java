/*
 * Feeds a ListView with discovery cards, each drawn by one of three layouts chosen by the item's
 * own type value. getItemViewType reads that value, so the list reuses a row only for an item of
 * the same type. getView inflates and sizes a layout once for each new row, caches its child views
 * in a ViewHolder kept as the row's tag, and then fills those views from the item at that
 * position. The constructor and replaceItems copy incoming items into the adapter's own list, and
 * replaceItems then asks the list to redraw.
 */
package com.jalrarex.chufaba.moudles.find.adapter;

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
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryAdapter2 extends BaseAdapter {

    /**
     * The adapter keeps its own list and copies callers' items into it, so later changes to a
     * caller's list are not seen until replaceItems runs. A null input leaves the list empty.
     */
    private final List<DiscoveryItemVO> items = new ArrayList<>();

    private Context context;

    public DiscoveryAdapter2(Context context, List<DiscoveryItemVO> items) {
        if (items != null) {
            this.items.addAll(items);
        }
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id is not tied to an item across replaceItems.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type is read before the null check so the same value drives both the inflation
        // branch and the binding below.
        int type = getItemViewType(position);

        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            // Type 3 is the journal card. Only this type fills the avatar and the two label images
            // in the holder.
            if (type == 3) {
                convertView = LayoutInflater.from(context).inflate(R.layout.find_event_journal_item, null);
                holder.cover = (BaseSimpleDraweeView) convertView.findViewById(R.id.find_route_recommend_background);
                // The height is 9/16 of the screen width less 16dp, giving a 16:9 card. For
                // example, with a width of 1080 px and 16dp at 48 px: (1080 - 48) * 9 / 16 = 9288
                // / 16 = 580 after integer division.
                int height = (DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(16.0F))*9/16;
                ViewGroup.LayoutParams paramsCover = holder.cover.getLayoutParams();
                paramsCover.height = height;
                holder.cover.setLayoutParams(paramsCover);

                holder.container = convertView.findViewById(R.id.discovery_card_container_layout);
                ViewGroup.LayoutParams paramsContainer = holder.container.getLayoutParams();
                paramsContainer.height = height;
                holder.container.setLayoutParams(paramsContainer);

                holder.title = (TextView) convertView.findViewById(R.id.find_route_recommend_title);
                holder.highlights = (TextView) convertView.findViewById(R.id.find_route_recommend_highlights);

                // 发表的用户是谁
                holder.avatar = (BaseSimpleDraweeView) convertView.findViewById(R.id.find_route_user_image);
                holder.avatar.setVisibility(View.VISIBLE);
                // One listener is made per inflated row. It reads the user id from the avatar's
                // tag, which binding sets for each item, so a reused row opens the profile of the
                // item it now shows.
                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startActivity(new Intent(context, ProfileActivity.class)
                                .putExtra(ProfileActivity.EXTRA_UID, (Integer) v.getTag()));
                    }
                });

                holder.description = (TextView) convertView.findViewById(R.id.find_event_desc_view);

                // 精华
                holder.essenceImage = (ImageView) convertView.findViewById(R.id.find_route_recommend_essence_image);
                holder.specialImage = (ImageView) convertView.findViewById(R.id.find_route_recommend_special_image);

            } else if (type == 1 || type == 2) {
                // 主题页推荐
                if (type == 2){
                    // Type 2 uses the theme layout. Type 1 reuses the journal layout but caches no
                    // avatar or label views.
                    convertView = LayoutInflater.from(context).inflate(R.layout.find_event_theme_item, null);
                    holder.cover = (BaseSimpleDraweeView) convertView.findViewById(R.id.theme_recommend_theme_image);
                    holder.title = (TextView) convertView.findViewById(R.id.theme_recommend_theme_title);
                    holder.highlights = (TextView) convertView.findViewById(R.id.theme_recommend_theme_highlights);

                } else {
                    // 线路页推荐
                    convertView = LayoutInflater.from(context).inflate(R.layout.find_event_journal_item, null);
                    holder.cover = (BaseSimpleDraweeView) convertView.findViewById(R.id.find_route_recommend_background);
                    holder.title = (TextView) convertView.findViewById(R.id.find_route_recommend_title);
                    holder.highlights = (TextView) convertView.findViewById(R.id.find_route_recommend_highlights);
                }

                holder.description = (TextView) convertView.findViewById(R.id.find_event_desc_view);

                int height = (DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(16.0F))*9/16;

                if (type == 2) {
                    holder.container = convertView.findViewById(R.id.find_event_theme_item_layout);
                } else {
                    holder.container = convertView.findViewById(R.id.find_event_route_item_layout);
                }

                ViewGroup.LayoutParams paramsContainer = holder.container.getLayoutParams();
                paramsContainer.height = height;
                holder.container.setLayoutParams(paramsContainer);

                ViewGroup.LayoutParams paramsCover = holder.cover.getLayoutParams();
                paramsCover.height = height;
                holder.cover.setLayoutParams(paramsCover);
            }


            // Only types 1 to 3 inflate a layout, so for any other type there is no view to tag.
            if (convertView != null) {
                convertView.setTag(holder);
            }
        } else {
            // The list reuses a row only within one view type, so the cached holder fits this
            // item's type.
            holder = (ViewHolder) convertView.getTag();
        }

        // Everything below runs for new and reused rows alike, so each shown field is set here to
        // replace the previous item's content.
        DiscoveryItemVO vo = items.get(position);

        // 封面开始
        ImageUtils.displayImage(vo.getImage(), (BaseSimpleDraweeView) holder.cover);
        // 封面结束

        // 标题开始
        holder.title.setText(String.valueOf(vo.getTitle()));
        // 标题结束

        // 亮点开始
        if (type == 1) {
            holder.highlights.setText(CommonUtils.decorateTitle(String.valueOf(vo.getSubTitle())));
        } else if (type == 2) {
            holder.highlights.setText(CommonUtils.decorateTitle(vo.getSubTitle()));
        } else if (type == 3) {

            // The text is cleared first because it is built by appending. Its parts are the date,
            // the duration with its day unit, and the destinations, separated by " / ". The date
            // is left out when it is blank or when reformatting it from slashes to dots gives
            // blank.
            holder.highlights.setText("");
            if (!StringUtils2.isBlank(vo.departure_date)) {
                String departureDate = CommonUtils.reformatDate(vo.departure_date, "yyyy/MM/dd", "yyyy.MM.dd");
                if (!StringUtils2.isBlank(departureDate)) {
                    holder.highlights.append(departureDate);
                }
            }
            // The separator after the date is added only when a date was written, so an item
            // without a date starts with the duration.
            if (holder.highlights.getText().length() > 0) {
                holder.highlights.append(" / ");
            }
            holder.highlights.append(String.valueOf(vo.duration));
            holder.highlights.append("天");
            holder.highlights.append(" / ");
            holder.highlights.append(vo.destinations);

            // 头像
            holder.avatar.setTag(vo.user_id);
            ImageUtils.displayAvatar(vo.avatar, holder.avatar);

            // journalHot is a bit set: bit value 1 shows the essence label and bit value 2 shows
            // the special label. For example, 3 shows both labels and 2 shows only the special
            // one. Each label is set in both branches so a reused row does not keep an old label.
            if ((1 & vo.journalHot) > 0) {
                // 精华
                holder.essenceImage.setVisibility(View.VISIBLE);
            } else {
                holder.essenceImage.setVisibility(View.GONE);
            }

            if ((2 & vo.journalHot) > 0) {
                holder.specialImage.setVisibility(View.VISIBLE);
            } else {
                holder.specialImage.setVisibility(View.GONE);
            }
        }
        // 亮点结束

        // 描述开始
        holder.description.setText(String.valueOf(vo.getEvent()));
        // 描述结束

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // The list keeps recycle pools for types 0 to 9, so every item's type must fall in that
        // range.
        return 10;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    /**
     * Swaps in the whole list and notifies the list view so it queries the count, the types and
     * the rows again.
     */
    public void replaceItems(List<DiscoveryItemVO> datas) {
        items.clear();
        if (datas != null) {
            items.addAll(datas);
        }
        notifyDataSetChanged();
    }

    /**
     * One holder is built per inflated row and kept as the row's tag. Only type 3 rows fill
     * avatar, essenceImage and specialImage.
     */
    private static class ViewHolder {
        private BaseSimpleDraweeView cover;
        private View container;
        private TextView title;
        private TextView highlights;
        private BaseSimpleDraweeView avatar;
        private TextView description;

        // 显示精华等label
        private ImageView essenceImage;
        private ImageView specialImage;
    }
}
