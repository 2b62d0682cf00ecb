/*
 * Backs the editable plan-detail list, where each item is a transport, a memo or a location, each
 * with its own layout and holder. All three holders share a swipe card and a remove button.
 * Location rows show a running number counted among locations only; rebuildLocationNumbers builds
 * these numbers through positionMap, which maps a shown position to an index in items and defaults
 * to the same index. A long press on a card starts a platform drag with a bitmap shadow and writes
 * the dragged position and the shadow drawable into the hosting LocationListEditActivity, so the
 * context must be that activity. Clicks and remove taps are passed on by position through the
 * listeners.
 */
package com.jalrarex.chufaba.moudles.location.adapter;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.enumType.LocationNodeType;
import com.jalrarex.chufaba.model.impl.LocationMemo;
import com.jalrarex.chufaba.model.impl.LocationTransport;
import com.jalrarex.chufaba.moudles.location.LocationListEditActivity;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlanDetailAdapter2 extends BaseAdapter {
    @SuppressLint("UseSparseArrays")
    public Map<Integer, Integer> positionMap = new HashMap<Integer, Integer>();
    /**
     * Maps a shown position to the 1-based number of a location row. It is built once it is empty
     * and is rebuilt only by rebuildLocationNumbers.
     */
    public SparseIntArray locationOrdinals = new SparseIntArray();

    private Context context;
    private List<IPlanDetailItem> items;

    /**
     * -1 hides nothing; the row at this position is made INVISIBLE, so it keeps its space.
     */
    public int hiddenPosition = -1;
    private OnRemoveListener removeListener;
    private OnDragStartListener dragStartListener;
    private OnItemClickListener itemClickListener;

    public PlanDetailAdapter2(Context context, List<IPlanDetailItem> objects) {
        this.context = context;
        this.items = objects;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        BaseViewHolder2 holder = null;

        // The list recycles views by this type, so a non-null convertView came from a row of the
        // same type and the holder casts below match it.
        int type = getItemViewType(position);
        IPlanDetailItem item = items.get(position);

        if (type == LocationNodeType.TRANSPORT.value()) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.location_list_edit_transport_item, null);
                holder = new TransportViewHolder();
                ((TransportViewHolder)holder).titleView = (TextView) convertView.findViewById(R.id.location_list_edit_item_transport_title);
                ((TransportViewHolder)holder).fromStopView = (TextView) convertView.findViewById(R.id.location_list_edit_item_from_stop);
                ((TransportViewHolder)holder).toStopView = (TextView) convertView.findViewById(R.id.location_list_edit_item_to_stop);
                holder.swipeView = (CardView) convertView.findViewById(R.id.swipe_view);
                holder.removeButton = (ImageView) convertView.findViewById(R.id.id_remove);


                convertView.setTag(holder);
            } else {
                holder = (TransportViewHolder) convertView.getTag();
            }

            // If the item's class does not match its type, the row keeps whatever a recycled view
            // last showed.
            if (item instanceof LocationTransport) {
                LocationTransport transport = (LocationTransport) item;
                ((TransportViewHolder)holder).titleView.setText(transport.getTitle());
                // A blank stop is shown as "--" instead of an empty line.
                if (!StringUtils2.isBlank(transport.fromStop)) {
                    ((TransportViewHolder)holder).fromStopView.setText(transport.fromStop);
                } else {
                    ((TransportViewHolder)holder).fromStopView.setText("--");
                }
                if (!StringUtils2.isBlank(transport.toStop)) {
                    ((TransportViewHolder)holder).toStopView.setText(transport.toStop);
                } else {
                    ((TransportViewHolder)holder).toStopView.setText("--");
                }
            }
        } else if (type == LocationNodeType.MEMO.value()) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.location_list_edit_memo_item, null);
                holder = new MemoViewHolder();
                ((MemoViewHolder)holder).memoView = (TextView) convertView.findViewById(R.id.location_list_edit_item_memo);
                ((MemoViewHolder)holder).imageView = (BaseSimpleDraweeView)convertView.findViewById(R.id.location_list_edit_item_memo_image);
                holder.swipeView = (CardView) convertView.findViewById(R.id.swipe_view);
                holder.removeButton = (ImageView) convertView.findViewById(R.id.id_remove);

                convertView.setTag(holder);
            } else {
                holder = (MemoViewHolder) convertView.getTag();
            }

            if (item instanceof LocationMemo) {
                LocationMemo memo = (LocationMemo) item;
                if (memo != null) {
                    if (!StringUtils2.isBlank(memo.detail)) {
                        // With an image, the memo text has its image tags stripped and the first
                        // image is shown; otherwise the raw detail is shown and the image view is
                        // hidden.
                        if (!StringUtils2.isBlank(memo.getFirstImageUrl())) {
                            ((MemoViewHolder)holder).imageView.setVisibility(View.VISIBLE);
                            ((MemoViewHolder)holder).memoView.setText(StringUtils2.stripImageTags(memo.detail));
                            ImageUtils.displayImage(memo.getFirstImageUrl(), ((MemoViewHolder)holder).imageView);
                        } else {
                            ((MemoViewHolder)holder).imageView.setVisibility(View.GONE);
                            ((MemoViewHolder)holder).memoView.setText(memo.detail);
                        }
                    } else {
                        ((MemoViewHolder)holder).imageView.setVisibility(View.GONE);
                        ((MemoViewHolder)holder).memoView.setText("");
                    }
                }
            }
        } else {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.location_list_edit_item, null);
                holder = new LocationViewHolder();
                ((LocationViewHolder)holder).nameView = (TextView) convertView.findViewById(R.id.location_list_edit_item_name);
                ((LocationViewHolder)holder).orderView = (TextView) convertView.findViewById(R.id.location_list_edit_item_order);
                holder.swipeView = (CardView) convertView.findViewById(R.id.swipe_view);
                holder.removeButton = (ImageView) convertView.findViewById(R.id.id_remove);

                convertView.setTag(holder);
            } else {
                holder = (LocationViewHolder) convertView.getTag();
            }

            if (item instanceof Location) {
                Location location = (Location) item;
                ((LocationViewHolder)holder).nameView.setText(location.getName());
                // For items [Location, Transport, Location] the ordinals are {0:1, 2:2}, so row 2
                // shows "2"; a position with no entry reads 0 from the SparseIntArray.
                int ordinal = getLocationNumber(getSourcePosition(position));
                ((LocationViewHolder)holder).orderView.setText(String.valueOf(ordinal));
            }
        }

        // The visibility is set in both branches because a recycled view may arrive hidden.
        if (hiddenPosition == position) {
            convertView.setVisibility(View.INVISIBLE);
        } else {
            convertView.setVisibility(View.VISIBLE);
        }

        if (holder != null) {
            // Undoes any swipe offset a recycled card still carries.
            holder.swipeView.setTranslationX(0);
            final int index = position;
            // The position is stored as a String and parsed back by the long-click and click
            // handlers.
            holder.swipeView.setTag(String.valueOf(index));
            holder.swipeView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (dragStartListener != null) {
                        dragStartListener.onDragStart();
                    }
                    // The drag payload is an Intent holding the position string under "position",
                    // with "drag_data" as the clip label.
                    ClipData data = ClipData.newIntent("drag_data", new Intent().putExtra("position", String.valueOf(view.getTag())));
                    ((LocationListEditActivity)context).draggedPosition = Integer.valueOf((String)view.getTag());
                    // The shadow is a bitmap snapshot of the card, with no local state and no
                    // flags.
                    view.startDrag(data, new DragShadow(view), null, 0);
                    ((View)view.getParent()).setVisibility(View.INVISIBLE);
                    return false;
                }
            });

            holder.swipeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(Integer.valueOf((String) view.getTag()));
                    }
                }
            });
            // The remove button holds an Integer tag while the card holds a String; each handler
            // converts its own tag.
            holder.removeButton.setTag(position);
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = Integer.valueOf(String.valueOf(view.getTag()));
                    if (removeListener != null) {
                        removeListener.onRemove(position);
                    }
                }
            });
        }

        return convertView;
    }

    class BaseViewHolder2 {
        CardView swipeView;
        ImageView removeButton;
    }

    class TransportViewHolder extends BaseViewHolder2 {
        TextView titleView;
        TextView fromStopView;
        TextView toStopView;
    }

    class MemoViewHolder extends BaseViewHolder2 {
        TextView memoView;
        BaseSimpleDraweeView imageView;
    }

    class LocationViewHolder extends BaseViewHolder2 {
        TextView nameView;
        TextView orderView;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        if (position >= 0 && position < items.size()) {
            IPlanDetailItem item = items.get(position);
            if (item != null) {
                // getViewTypeCount is 3, so item type minus 2 has to land in 0..2; null items and
                // out-of-range positions fall back to 0.
                return item.getItemType() - 2;
            }
        }

        return 0;
    }

    public int getSourcePosition(int position) {
        // The first lookup of a position stores the identity mapping; nothing in this class clears
        // the map.
        if (positionMap.get(position) == null) {
            positionMap.put(position, position);
        }
        return positionMap.get(position);
    }

    public int getLocationNumber(int position) {
        // Rebuilds only while the ordinals are empty; otherwise it returns the stored value, which
        // is 0 for non-location rows.
        if (locationOrdinals.size() == 0 && items != null && items.size() > 0) {
            rebuildLocationNumbers();
        }
        return locationOrdinals.get(position);
    }

    public void rebuildLocationNumbers() {
        // With an empty item list the old ordinals are left as they are.
        if (this.locationOrdinals != null && items.size() > 0) {
            this.locationOrdinals.clear();
            int ordinal = 0;
            for (int position = 0; position < items.size(); position ++) {
                // The key is the shown position, but the item tested is the one at its source
                // index, so the numbers follow the order given by positionMap.
                IPlanDetailItem item = items.get(getSourcePosition(position));
                if (item instanceof Location) {
                    locationOrdinals.put(position, ++ordinal);
                }
            }
        }
    }

    public void setOnRemoveListener(OnRemoveListener listener) {
        this.removeListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnDragStartListener(OnDragStartListener listener) {
        this.dragStartListener = listener;
    }

    public interface OnRemoveListener{
        public void onRemove(int position);
    }

    public interface OnItemClickListener {
        public void onItemClick(int position);
    }

    public interface OnDragStartListener {
        public void onDragStart();
    }

    /**
     * Snapshots the view into a drawable when it is built and shares that drawable with the
     * activity.
     */
    private class DragShadow extends View.DragShadowBuilder {
        private Drawable dragDrawable;

        public DragShadow(View view) {
            // Stores the View parameter in the super class in a field
            // called mView.
            super(view);

            // Copy the view's drawing cache into a bitmap.
            view.setDrawingCacheEnabled(true);
            // The cache is copied into a new bitmap before caching is turned off, since the cached
            // bitmap belongs to the view.
            Bitmap shadowBitmap = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);

            // Create a drawable from that bitmap.
            dragDrawable = new BitmapDrawable(context.getResources(), shadowBitmap);
            ((LocationListEditActivity)context).dragShadowDrawable = dragDrawable;
        }

        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point touchPoint) {
            // The shadow is 2% wider and 10% taller than the card, so a 500x100 card gives
            // 510x110, and the snapshot is stretched to fit.
            final int width = (int) (getView().getWidth() * 1.02);
            final int height = (int) (getView().getHeight() * 1.1);
            dragDrawable.setBounds(0, 0, width, height);

            outShadowSize.set(width, height);

            float x = ((LocationListEditActivity)context).touchPointX;
            LogUtils.debug("get_touch_point_x", String.valueOf(x));
            // The touch point uses the x the activity recorded and half the shadow height, which
            // is 55 for a height of 110.
            touchPoint.set((int) (x / width * width), height / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            // Draws the snapshot stretched to the bounds set in onProvideShadowMetrics.
            dragDrawable.draw(canvas);
        }
    }
}
