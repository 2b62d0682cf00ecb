/*
 * Feeds a sticky-headers list with discovery items. Each row is a PlanDiscoveryView filled from
 * its item. The StickyListHeaders adapter contract calls getHeaderId to group rows that share an
 * id under one header, and getHeaderView to draw that header with text taken from the item at the
 * given position.
 */
package com.jalrarex.chufaba.moudles.plan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.Favourite;
import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.moudles.plan.view.PlanDiscoveryView;

import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class DiscoveryStickyAdapter extends BaseAdapter implements StickyListHeadersAdapter {
    private List<DiscoveryItemVO> items;
    private Context context;

    public DiscoveryStickyAdapter(Context context, List<DiscoveryItemVO> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View discoveryView = convertView;
        if (null == discoveryView) {
            discoveryView = new PlanDiscoveryView(context);
        }
        DiscoveryItemVO vo = items.get(position);
        // A null item leaves a recycled view showing its earlier data. The instanceof check keeps
        // setData off any convertView that is not a PlanDiscoveryView.
        if (null != vo && discoveryView instanceof PlanDiscoveryView) {
            ((PlanDiscoveryView) discoveryView).setData(vo);
        }
        return discoveryView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderHolder headerHolder = null;
        if (null == convertView) {
            convertView = LayoutInflater.from(context).inflate(R.layout.location_list_recommend_item_header, null);
            headerHolder = new HeaderHolder();
            headerHolder.headerView = (TextView) convertView.findViewById(R.id.location_recommend_route_header_name);
            convertView.setTag(headerHolder);
        } else {
            headerHolder = (HeaderHolder) convertView.getTag();
        }
        // If the item is null, neither branch runs and a recycled header keeps its previous text.
        IFindItemVO vo = items.get(position);
        if (vo instanceof DiscoveryItemVO) {
            headerHolder.headerView.setText(((DiscoveryItemVO) vo).getHeaderText());
        } else if (vo instanceof Favourite) {
            headerHolder.headerView.setText(((Favourite) vo).getHeaderText());
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Returns -1 for a null list or an out-of-range position instead of throwing. For example,
        // position 5 in a 5-item list gives -1.
        if (items != null && position >= 0 && position < items.size()) {
            return items.get(position).getHeaderId();
        }
        return -1;
    }

    class HeaderHolder {
        TextView headerView;
    }
}
