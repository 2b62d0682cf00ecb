/*
 * Shows POI image strings between a header row and two trailing rows, a "last" view and a footer,
 * so list row p shows poiNames[p-1]. Reordering arrives from ItemTouchHelperCallback through
 * onItemMove, which moves the entry in both poiNames and poiSnapshot. When the drag ends,
 * onItemClear refreshes the list, resyncs the snapshot and notifies the PoiListener. Click
 * listeners hold a POI string and look up its current index when clicked, so they stay correct
 * after moves. snapshotPoiNames needs to be called before any POI row is bound, since bindPoi
 * reads poiSnapshot.
 */
package com.jalrarex.chufaba.moudles.impression.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.ImageGroupView;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.PoiImageDesc;
import com.jalrarex.chufaba.moudles.plan.adapter2.ItemTouchStateListener;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * PoiRecyclerAdapter 是显示POI图片列表的Adapter，支持拖动排序。
 */
public class PoiRecyclerAdapter extends RecyclerView.Adapter implements ItemTouchHelperCallback.ItemMoveListener {
    /**
     * Header, footer and last views come from the caller; each is wrapped as-is for view types 0,
     * 2 and 3.
     */
    public View headerView;
    public View footerView;
    public View lastView;
    /**
     * The caller's list is held and changed in place by moves and removals, and getPoiNames
     * returns the same list.
     */
    private List<String> poiNames;
    /**
     * A second copy of poiNames, rebuilt by snapshotPoiNames, after each drag and after each
     * removal; bound click listeners take their POI strings from it.
     */
    private List<String> poiSnapshot;
    private Context context;
    private int itemSize;
    private ImageGroupView.ImageClickCallback imageClickListener;
    private PoiListener changeListener;
    private BaseSimpleDraweeView lastImageView;
    private List<PoiImageDesc> imageDescs = new ArrayList<PoiImageDesc>();

    public PoiRecyclerAdapter(Context context, View header, View footer, View last, List<String> poiNames) {
        this.context = context;
        headerView = header;
        footerView = footer;
        lastView = last;
        this.poiNames = poiNames;
        // Cell width in pixels for four columns after 64dp of spacing. For example, a 1080px
        // screen at density 3 gives (1080 - 192) / 4 = 222.
        itemSize = (DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(64.0F)) / 4;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPoiViewHolder(parent, viewType);
    }

    public PoiViewHolder createPoiViewHolder(ViewGroup parent, int viewType) {
        PoiViewHolder holder;
        // View types 0, 2 and 3 reuse the caller's single views; any other type inflates a new POI
        // cell.
        if (viewType == 0) {
            holder = new PoiViewHolder(headerView);
        } else if (viewType == 2) {
            holder = new PoiViewHolder(footerView);
        } else if (viewType == 3) {
            holder = new PoiViewHolder(lastView);
        } else {
            View poiRight = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_poi_comment, parent, false);
            holder = new PoiViewHolder(poiRight);
        }
        return holder;
    }

    public void bindPoi(PoiViewHolder holder, int position) {
        // Only POI rows are bound; the header and trailing views keep whatever content the caller
        // gave them.
        if (!isHeader(position) && !isFooter(position) && !isLastPoi(position)) {
            holder.cancelIcon.setVisibility(View.VISIBLE);
            holder.imageView.setHierarchy(ImageUtils.createHierarchy(
                    context.getResources(), false, false));
            // Subtracting one skips the header row to reach the data index.
            ImageUtils.displayImageResized(poiNames.get(position - 1), holder.imageView,
                    itemSize, itemSize, null, null);
            // The listeners get the POI string rather than the row, and resolve its index only
            // when clicked.
            holder.cancelLayout.setOnClickListener(new RemoveClickListener(poiSnapshot.get(position - 1)));
            holder.imageView.setOnClickListener(new ItemClickListener(poiSnapshot.get(position - 1)));
            String imageDesc = findImageDesc(poiNames.get(position - 1));
            if (!StringUtils2.isBlank(imageDesc)) {
                holder.extraInfoView.setLayoutParams(createDescParams(holder.imageView));
                holder.extraInfoView.setVisibility(View.VISIBLE);
                holder.extraInfoView.setText(imageDesc);
            } else {
                holder.extraInfoView.setVisibility(View.GONE);
            }
            // Keeps the most recently bound image so getCachedBitmap can read its drawing cache;
            // it returns null before any POI row is bound.
            lastImageView = holder.imageView;
        }
    }

    public Bitmap getCachedBitmap() {
        return lastImageView != null ? lastImageView.getDrawingCache() : null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPoi((PoiViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // Three extra rows: with 4 POIs there are 7 rows, with header 0, POIs 1 to 4, last 5 and
        // footer 6.
        return poiNames.size() + 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Header is tested first, so with no POIs the 3 rows map to types 0, 3 and 2.
        return isHeader(position) ? 0 : // Header Type
                isFooter(position) ? 2 : // Footer Type
                        isLastPoi(position) ? 3 : 1; // Default Type
    }

    public boolean isHeader(int position) {
        return position == 0;
    }

    public boolean isFooter(int position) {
        return getItemCount() == position + 1;
    }

    public boolean isLastPoi(int position) {
        return position == getItemCount() - 2;
    }

    public List<String> getPoiNames() {
        return poiNames;
    }

    public void snapshotPoiNames() {
        poiSnapshot = new ArrayList<>();
        poiSnapshot.addAll(poiNames);
    }

    public void setImageClickListener(ImageGroupView.ImageClickCallback imageClickListener) {
        this.imageClickListener = imageClickListener;
    }

    public void setChangeListener(PoiListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setImageDescs(List<PoiImageDesc> imageDescs) {
        // Copies the entries into the adapter's own list, so later changes to the passed list are
        // not seen.
        this.imageDescs.clear();
        this.imageDescs.addAll(imageDescs);
    }

    private String findImageDesc(String poi) {
        String imageDesc = "";
        // The loop does not stop at a match, so the last entry with that key wins. With no match
        // the initial empty value is returned.
        for (int i = 0; i < imageDescs.size(); i++) {
            imageDesc = imageDescs.get(i).getKey().equals(poi) ? imageDescs.get(i).getValue() : imageDesc;
        }
        return imageDesc;
    }

    private RelativeLayout.LayoutParams createImageParams() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Sizes are in raw pixels. For example, itemSize 222 gives a 206px square image.
        params.height = itemSize - 16;
        params.width = itemSize - 16;
        params.setMargins(16, 16, 16, 16);
        return params;
    }

    private RelativeLayout.LayoutParams createDescParams(View topView) {
        RelativeLayout.LayoutParams descParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        descParams.width = itemSize - 16;
        // The caption matches the image width, is a quarter of it in height (206 gives 51), and is
        // aligned to the image's bottom edge.
        descParams.height = (itemSize - 16) / 4;
        if (topView != null)
            descParams.addRule(RelativeLayout.ALIGN_BOTTOM, topView.getId());
        descParams.setMargins(16, 0, 16, 0);
        return descParams;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Indices outside the data are ignored. For example, with 4 POIs a drop on the last row
        // arrives as index 4 and does nothing.
        if (fromPosition >= 0 && toPosition >= 0
                && fromPosition < poiNames.size() && toPosition < poiNames.size()) {
            String poiName = poiNames.get(fromPosition);
            // Removing and then inserting shifts the rows in between: [A,B,C] moved 0 to 2 becomes
            // [B,C,A]. The snapshot gets the same move so both lists keep one order.
            poiNames.remove(fromPosition);
            poiNames.add(toPosition, poiName);
            poiSnapshot.remove(fromPosition);
            poiSnapshot.add(toPosition, poiName);
            // 列表位置比数据位置多出头部一项
            notifyItemMoved(fromPosition + 1, toPosition + 1);
        }
    }

    public interface PoiListener {
        void onOrderChanged();

        void onItemRemoved(int size);

        void onPoiRemoved(String poi, int realPos);
    }

    class PoiViewHolder extends RecyclerView.ViewHolder implements ItemTouchStateListener {
        View rootView;
        BaseSimpleDraweeView imageView;
        ImageView cancelIcon;
        RelativeLayout cancelLayout;
        TextView extraInfoView;

        public PoiViewHolder(final View itemView) {
            super(itemView);
            // Only the header and footer are skipped, so the last view also gets the click
            // listener and the same id lookups.
            if (!itemView.equals(headerView) && !itemView.equals(footerView)) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (imageClickListener != null)
                            imageClickListener.onImageClick(v, getAdapterPosition() - 1);
                    }
                });
                rootView = itemView;
                imageView = (BaseSimpleDraweeView) itemView.findViewById(R.id.adapter_drawee_poi_comment);
                imageView.setLayoutParams(createImageParams());
                cancelIcon = (ImageView) itemView.findViewById(R.id.adapter_img_cancel_poi_comment);
                cancelLayout = (RelativeLayout) itemView.findViewById(R.id.adapter_rela_cancel_poi_comment);
                extraInfoView = (TextView) itemView.findViewById(R.id.adapter_img_poi_extra_info);
            }
        }

        @Override
        public void onItemSelected() {
            rootView.setAlpha(0.6f);
        }

        @Override
        public void onItemClear() {
            rootView.setAlpha(1.0f);
            // A full refresh rebinds every row after the drag, and the snapshot is then rebuilt
            // from the new order.
            notifyDataSetChanged();
            poiSnapshot.clear();
            poiSnapshot.addAll(poiNames);
            if (changeListener != null)
                changeListener.onOrderChanged();
        }
    }

    class ItemClickListener implements View.OnClickListener {
        private String poiName;
        private int position;

        public ItemClickListener(String poiName) {
            this.poiName = poiName;
        }

        @Override
        public void onClick(View v) {
            // Reset on every click. A string no longer in poiNames, for example one already
            // removed, leaves -1 and sends no callback.
            position = -1;
            for (int i = 0; i < poiNames.size(); i++)
                if (poiName.equals(poiNames.get(i)))
                    position = i;
            if (imageClickListener != null && position >= 0)
                imageClickListener.onImageClick(v, position);
        }
    }

    class RemoveClickListener implements View.OnClickListener {
        private String poiName;
        private int position;

        public RemoveClickListener(String poiName) {
            this.poiName = poiName;
        }

        @Override
        public void onClick(View v) {
            position = -1;
            for (int i = 0; i < poiNames.size(); i++)
                if (poiName.equals(poiNames.get(i)))
                    position = i;
            if (position >= 0) {
                // The listener gets the string and index before removal, and onItemRemoved gets
                // the new size afterwards.
                if (changeListener != null)
                    changeListener.onPoiRemoved(poiNames.get(position), position);
                poiNames.remove(position);
                // Adds one for the header row when telling the RecyclerView which row went away.
                notifyItemRemoved(position + 1);
                poiSnapshot.clear();
                poiSnapshot.addAll(poiNames);
                if (changeListener != null)
                    changeListener.onItemRemoved(poiNames.size());
            }
        }
    }
}
