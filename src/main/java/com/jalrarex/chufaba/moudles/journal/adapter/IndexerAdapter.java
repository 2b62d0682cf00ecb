/*
 * Builds the rows of a two-kind index list from one shared ListItem list: day headers come from
 * IDaily items and entries from JournalItemVO items. getItemViewType picks the kind from
 * isSection(), and getView uses that kind to choose both the layout to inflate and the cast to
 * apply. Every section item must therefore implement IDaily, and every other item must be a
 * JournalItemVO. Recycled rows keep their IndexerViewHolder in the view tag.
 */
package com.jalrarex.chufaba.moudles.journal.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.logic.ListItem;
import com.jalrarex.chufaba.model.VO.JournalItemVO;
import com.jalrarex.chufaba.model.service.IDaily;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;

/**
 * 锚点列表适配器
 */
public class IndexerAdapter extends BaseAdapter {

    private Context context;

    private List<ListItem> items;

    public IndexerAdapter(Context context, List<ListItem> items) {

        this.context = context;

        // A null list becomes an empty one, so getCount returns 0 instead of throwing; a non-null
        // list is kept by reference, not copied.
        if (items == null) {
            this.items = new ArrayList<>();
        } else {
            this.items = items;
        }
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
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns (0 and 1), so the widget keeps
        // separate recycle pools and never hands a header view to an entry row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).isSection() ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        IndexerViewHolder holder = null;

        // A recycled convertView comes from the pool of the same view type, so its tag holds the
        // matching holder.
        if (convertView == null) {

            if (type == 0) {

                convertView = View.inflate(context, R.layout.journal_detail_indexer_list_item_header, null);

                holder = new IndexerViewHolder();

                holder.dayText = (TextView) convertView.findViewById(R.id.indexer_item_header_day_text);

                // Only header holders get lineView; entry holders leave it null, and it is used
                // only when type is 0.
                holder.lineView = convertView.findViewById(R.id.indexer_item_header_daily_highlights_line);

                convertView.setTag(holder);
            } else {
                convertView = View.inflate(context, R.layout.journal_detail_indexer_list_item, null);

                holder = new IndexerViewHolder();

                holder.dayText = (TextView) convertView.findViewById(R.id.indexer_item_day_text);

                convertView.setTag(holder);
            }
        } else {

            holder = (IndexerViewHolder) convertView.getTag();
        }

        ListItem listItem = items.get(position);


        if (listItem != null) {

            if (type == 0) {
                IDaily day = (IDaily) listItem;

                // Day numbers are zero-based: getDay() of 0 with destinations "X" shows "DAY 1，X",
                // using a full-width comma.
                holder.dayText.setText("DAY ");
                holder.dayText.append(String.valueOf(day.getDay() + 1));

                if (!StringUtils2.isBlank(day.getDestinations())) {
                    holder.dayText.append("，");
                    holder.dayText.append(day.getDestinations());
                }

                holder.lineView.requestLayout();
            } else {
                JournalItemVO item = (JournalItemVO) listItem;

                // A missing poi or an empty name clears the text, so a recycled row does not keep
                // showing the previous place name.
                if (item.poi != null && !TextUtils.isEmpty(item.poi.getName())) {
                    holder.dayText.setText(item.poi.getName());
                } else {
                    holder.dayText.setText("");
                }
            }
        }

        return convertView;
    }

    private static class IndexerViewHolder {
        private TextView dayText;
        private View lineView;
    }
}
