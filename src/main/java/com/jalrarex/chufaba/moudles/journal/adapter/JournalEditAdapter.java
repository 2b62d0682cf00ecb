/*
 * Renders an editable journal as one list that mixes day headers (Daily sections) and place
 * entries (JournalItemVO), taken from an internal list that setItems refills. View type 0 or 1
 * picks the layout. getView then fills one JournalEditViewHolder class in which only the header
 * fields or only the entry fields are set, depending on which layout built it. Tapping a header's
 * intro text sends that row's position to OnItemClickListener through the shared clickListener,
 * which reads the position back from the view's tag. An entry shows its rating, its first image
 * with an image count, and its comment text, switching widgets on or off for rows that are
 * recycled.
 */
package com.jalrarex.chufaba.moudles.journal.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.logic.ListItem;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.Daily;
import com.jalrarex.chufaba.model.VO.JournalItemVO;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JournalEditAdapter extends BaseAdapter {

    private Context context;

    /**
     * Owned by the adapter: setItems copies the given elements in, so later changes to the
     * caller's list are not seen until setItems is called again.
     */
    private List<ListItem> items = new ArrayList<>();

    private OnItemClickListener listener;

    /**
     * One listener is shared by every header row. The position stored as the intro text's tag in
     * getView is parsed back from its string form and passed on as the clicked row.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int descId = Integer.valueOf(v.getTag().toString());
            if (listener != null) {
                listener.onItemClick(descId);
            }
        }
    };

    public JournalEditAdapter(Context context) {

        this.context = context;
    }

    /**
     * A null list is ignored and leaves the current rows in place; an empty list clears them and
     * redraws.
     */
    public void setItems(List<ListItem> items) {
        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ListItem item = items.get(position);

        JournalEditViewHolder holder;
        View view;

        // The layout is chosen from the current item's kind. A recycled convertView is always of
        // the same kind, because getItemViewType uses the same isSection() test.
        if (convertView == null) {
            holder = new JournalEditViewHolder();

            if (item.isSection()) {
                view = LayoutInflater.from(context).inflate(R.layout.journal_edit_day_item_header, parent, false);
                holder.dayText = (TextView) view.findViewById(R.id.location_list_item_day);
                holder.descText = (TextView) view.findViewById(R.id.location_list_item_desc);
                holder.introText = (TextView) view.findViewById(R.id.location_list_day_intro);
                holder.headerPoint = (ImageView) view.findViewById(R.id.journal_edit_header_line_point);
                holder.headerTopLine = view.findViewById(R.id.journal_edit_header_line_top);
                holder.headerBottomLine = view.findViewById(R.id.journal_edit_header_line_bottom);

            } else {
                view = LayoutInflater.from(context).inflate(R.layout.journal_edit_list_item, null);
                holder.categoryIcon = (ImageView) view.findViewById(R.id.location_list_item_category);
                holder.nameText = (TextView) view.findViewById(R.id.location_list_item_name);
                holder.ratingBar = (RatingBar) view.findViewById(R.id.location_list_item_rating);
                holder.ratingText = (TextView) view.findViewById(R.id.location_list_item_rating_text);
                holder.commentLayout = (LinearLayout) view.findViewById(R.id.journal_item_comment_layout);
                holder.emptyImageText = (TextView) view.findViewById(R.id.journal_item_image_empty);
                holder.image = (BaseSimpleDraweeView) view.findViewById(R.id.journal_item_image);
                holder.imageShade = view.findViewById(R.id.journal_item_image_shade);
                holder.imageCountText = (TextView) view.findViewById(R.id.journal_item_image_count);
                holder.commentText = (TextView) view.findViewById(R.id.journal_item_comment);
                holder.noImpressionText = (TextView) view.findViewById(R.id.journal_item_no_impression);
                holder.shade = view.findViewById(R.id.journal_item_shade);
            }
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (JournalEditViewHolder) view.getTag();
        }

        if (item.isSection() && item instanceof Daily) {
            Daily daily = (Daily) item;
            Date currentTime = new Date();
            // The first row has nothing above it, so its top line is hidden. INVISIBLE keeps the
            // line's space, so the header layout does not shift.
            if (position == 0) {
                holder.headerTopLine.setVisibility(View.INVISIBLE);
            } else {
                holder.headerTopLine.setVisibility(View.VISIBLE);
            }
            if (!StringUtils2.isBlank(daily.desc)) {
                holder.introText.setText(daily.desc);
            } else {
                holder.introText.setText("");
            }
            // Tagged with this row's position for clickListener. It is re-set on every bind
            // because recycled views move between positions.
            holder.introText.setTag(position);
            holder.introText.setOnClickListener(clickListener);
            // Zero-based day: a day of 2 shows "DAY 3 ".
            holder.dayText.setText("DAY " + (daily.day + 1) + " ");
            // Builds " date , weekday , destinations" from whichever parts are present. If
            // destinations is blank, only the final comma is dropped: date D and weekday "Mon"
            // give " D , Mon " with a trailing space. With destinations "P" the result is " D ,
            // Mon , P".
            StringBuilder builder = new StringBuilder();
            if (!StringUtils2.isBlank(daily.departureDate)) {
                builder.append(" ").append(CommonUtils.convertToDotDate(daily.departureDate, "yyyy-MM-dd")).append(" ,");
            }
            if (!StringUtils2.isBlank(daily.weekday)) {
                builder.append(" ").append(daily.weekday).append(" ,");
            }
            if (!StringUtils2.isBlank(daily.destinations)) {
                builder.append(" ").append(daily.destinations);
            } else if (builder.length() > 0) {
                builder.deleteCharAt(builder.length() - 1);
            }
            if (builder.length() > 0) {
                holder.descText.setText(builder.toString());
            } else {
                holder.descText.setText("");
            }
        } else {
            // Every non-section row is treated as a JournalItemVO.
            JournalItemVO itemVo = (JournalItemVO) item;
            if (itemVo != null) {
                if (itemVo.poi != null) {
                    holder.nameText.setText(itemVo.poi.getName());
                    CommonUtils.setCategoryGreenIcon(itemVo.poi.getCategory(), holder.categoryIcon);
                }
                // With a comment present, the no-impression text is hidden and the rating bar and
                // its label show the comment's rating.
                if (itemVo.comment != null) {
                    holder.noImpressionText.setVisibility(View.GONE);
                    holder.ratingBar.setVisibility(View.VISIBLE);
                    holder.ratingBar.setRating(itemVo.comment.getRating());
                    holder.ratingText.setText(CommonUtils.getRatingLabel(itemVo.comment.getRating()));
                    // With images, the count is shown as for example "3P" for three images, and
                    // only the first image is loaded into the drawee view.
                    if (itemVo.comment.getImages() != null && itemVo.comment.getImages().size() > 0) {

                        holder.emptyImageText.setVisibility(View.GONE);
                        holder.imageShade.setVisibility(View.VISIBLE);
                        holder.image.setVisibility(View.VISIBLE);
                        holder.imageCountText.setText(itemVo.comment.getImages().size() + "P");

                        List<String> images = itemVo.comment.getImages();
                        ImageUtils.displayImage(!CommonUtils.isCollectionEmpty(images) ? images.get(0) : "", holder.image);
                    } else {
                        holder.emptyImageText.setVisibility(View.VISIBLE);
                        holder.imageShade.setVisibility(View.GONE);
                        holder.image.setVisibility(View.GONE);
                        holder.imageCountText.setText("");
                    }

                    // With comment text, the shade spans the full width and the comment background
                    // is drawn. Without it, the text is cleared, the shade is fixed at 120dp
                    // converted to pixels, and the background is removed.
                    if (!StringUtils2.isBlank(itemVo.comment.getDesc())) {
                        holder.commentText.setText(itemVo.comment.getDesc());
                        ViewGroup.LayoutParams params = holder.shade.getLayoutParams();
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        holder.shade.setLayoutParams(params);

                        // setBackground exists only from API 16 (Jelly Bean); older devices need
                        // the deprecated setBackgroundDrawable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            holder.commentLayout.setBackground(context.getResources().getDrawable(R.drawable.comment_text_bg));
                        } else {
                            holder.commentLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.comment_text_bg));
                        }

                    } else {
                        holder.commentText.setText("");
                        ViewGroup.LayoutParams params = holder.shade.getLayoutParams();
                        params.width = DisplayUtil.dpToPx(120.0F);
                        holder.shade.setLayoutParams(params);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            holder.commentLayout.setBackground(null);
                        } else {
                            holder.commentLayout.setBackgroundDrawable(null);
                        }

                    }
                } else {
                    // With no comment, the rating, image, image shade and comment background are
                    // hidden or cleared, and the shade goes back to full width.
                    holder.noImpressionText.setVisibility(View.VISIBLE);
                    holder.image.setVisibility(View.GONE);
                    holder.imageShade.setVisibility(View.GONE);
                    holder.ratingBar.setVisibility(View.GONE);
                    holder.commentText.setText("");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.commentLayout.setBackground(null);
                    } else {
                        holder.commentLayout.setBackgroundDrawable(null);
                    }
                    ViewGroup.LayoutParams params = holder.shade.getLayoutParams();
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    holder.shade.setLayoutParams(params);
                }
            }
        }

        return view;
    }

    class JournalEditViewHolder {
        TextView dayText;
        TextView descText;
        TextView introText;
        View headerTopLine;
        View headerBottomLine;
        ImageView headerPoint;
        ImageView categoryIcon;
        TextView nameText;
        RatingBar ratingBar;
        TextView ratingText;
        LinearLayout commentLayout;
        TextView emptyImageText;
        BaseSimpleDraweeView image;
        TextView imageCountText;
        View imageShade;
        TextView commentText;
        TextView noImpressionText;
        View shade;
    }

    /**
     * Must return the same kinds that getView checks with isSection(), so header views are only
     * recycled into header rows; getViewTypeCount of 2 matches these two values.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).isSection() ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * The listener may stay null; clickListener checks for null before calling it.
     */
    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
