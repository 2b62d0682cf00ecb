/*
 * Turns a list of plan detail items into one tall image and saves it. A RecyclerView shows the
 * rows between a header group and a bottom group. The header holds the current user's name and
 * avatar, a title and a subtitle. setItems fills a list that the inner adapter shares by
 * reference, and the export mode decides which item types appear and how day headers are drawn.
 * saveToAlbum shows a progress dialog and starts ExportBitmapTask. Its onPostExecute draws every
 * row off screen into one bitmap and hands it to DisplayUtil along with the handler, whose message
 * codes then carry the save through the media store insert to the closing toast.
 */
package com.jalrarex.chufaba.common.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.common.view.likeComment.FooterSummaryView;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.VO.LocationListItemHeaderVO;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.impl.LocationMemo;
import com.jalrarex.chufaba.model.impl.LocationTransport;
import com.jalrarex.chufaba.moudles.chat.video.util.AsyncTask;
import com.jalrarex.chufaba.moudles.location.view.LocationMemoView;
import com.jalrarex.chufaba.moudles.location.view.LocationTransportView;
import com.jalrarex.chufaba.moudles.location.view.LocationView;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.ImageUtil;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Export reads the laid-out heights of detailGroup and downloadGroup and the RecyclerView's width,
 * so this view must already be measured and laid out on screen before saveToAlbum is called.
 */
public class PlanPhotoView extends RelativeLayout {

    private RecyclerView recyclerView;
    private PlanPhotoAdapter adapter;
    /**
     * Owned by this view and passed by reference to the adapter; setItems clears and refills it
     * instead of replacing it, so the adapter keeps seeing the current rows.
     */
    private List<IPlanDetailItem> items = new ArrayList<>();

    private RelativeLayout detailGroup;
    private BaseSimpleDraweeView headerImage;
    private SimpleDraweeView headerAvatar;
    private TextView headerUserName;
    private TextView headerName;
    private TextView headerDesc;

    private RelativeLayout downloadGroup;
    private ProgressDialog progressDialog;
    /**
     * Value 1 keeps every item and gives day headers their connecting line or divider; any other
     * value drops item types 2, 3 and 4 and hides both on headers. Read by setItems and each time
     * a header row is bound.
     */
    private int exportModel;

    public PlanPhotoView(Context context) {
        super(context);
        initViews(context);
    }

    public PlanPhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PlanPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * Inflates the layout attached to this view so the findViewById calls below search it, wires
     * the adapter to the shared items list and prefills the header from the current user; a null
     * user, name or avatar leaves that field as the layout sets it.
     */
    private void initViews(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_plan_photo, this, true);
        detailGroup = (RelativeLayout) findViewById(R.id.plan_detail_group);
        downloadGroup = (RelativeLayout) findViewById(R.id.plan_detail_download_group);
        headerImage = (BaseSimpleDraweeView) findViewById(R.id.plan_detail_header_image);
        headerAvatar = (SimpleDraweeView) findViewById(R.id.plan_detail_header_user_avatar);
        headerUserName = (TextView) findViewById(R.id.plan_detail_header_user_name);
        headerName = (TextView) findViewById(R.id.plan_detail_header_name);
        headerDesc = (TextView) findViewById(R.id.plan_detail_header_desc);
        recyclerView = (RecyclerView) findViewById(R.id.plan_detail_photo_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new PlanPhotoAdapter(getContext(), items);
        recyclerView.setAdapter(adapter);
        User user = ChufabaApplication.getCurrentUser();
        if (user != null) {
            if (user.getName() != null) {
                headerUserName.setText(user.getName());
            }
            if (user.getAvatar() != null) {
                headerAvatar.setImageURI(Uri.parse(user.getAvatar()));
            }
        }
    }

    /**
     * Copies the caller's items into the shared list rather than keeping the caller's list. With
     * exportModel 1 every item is copied; otherwise only items whose type is not 2, 3 or 4 remain,
     * so item types [1, 2, 3, 1, 4] become [1, 1]. The adapter is then told the whole data set
     * changed.
     */
    public void setItems(List<IPlanDetailItem> items, int exportModel) {
        this.items.clear();
        this.exportModel = exportModel;
        if (this.exportModel == 1) {
            this.items.addAll(items);
        } else {
            List<IPlanDetailItem> temp = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getItemType() != 2 && items.get(i).getItemType() != 3 && items.get(i).getItemType() != 4) {
                    temp.add(items.get(i));
                }
            }
            this.items.addAll(temp);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The String overload loads from a URL through ImageUtil.displayImage; the int overload below
     * passes a resource id to displayResImage.
     */
    public void setHeadViewUrl(String url) {
        ImageUtil.displayImage(url, headerImage);
    }

    public void setHeadViewUrl(int url) {
        ImageUtil.displayResImage(url, headerImage);
    }

    public void setTitle(String title) {
        this.headerName.setText(title);
    }

    public void setSubTitle(String subTitle) {
        this.headerDesc.setText(subTitle);
    }

    /**
     * Only stores the mode: unlike setItems it neither refilters nor refreshes the list, so it
     * affects header rows bound afterwards and nothing else.
     */
    public void setExportModel(int model) {
        this.exportModel = model;
    }

    /**
     * One progress dialog is created on the first call and reused for later exports, then a new
     * export task starts; the handler dismisses the dialog when the save chain replies.
     */
    public void saveToAlbum() {
        if (this.progressDialog == null) {
            this.progressDialog = ProgressDialog.show(getContext(), "导出图片中", "导出图片中");
        } else {
            this.progressDialog.show();
        }
        new ExportBitmapTask().execute();
    }

    /**
     * Receives the save chain's replies. Code 1000 arrives after the bitmap step: msg.obj is
     * passed as a String to insertImageToMediaStore, with 1100 as its reply code. Code 1100
     * dismisses the dialog, shows a toast and turns this view's drawing cache off. Any other code
     * only dismisses the dialog. Being created in a field initializer, it binds to the Looper of
     * the thread that constructs the view.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1000) {
                DisplayUtil.insertImageToMediaStore(getContext(),
                        (String) msg.obj,
                        handler,
                        1100);
            } else if (msg.what == 1100) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                ToastUtils.showMessage("已保存到相册");
                PlanPhotoView.this.setDrawingCacheEnabled(false);
            } else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        }
    };


    class ExportBitmapTask extends AsyncTask<Void, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(Void... params) {
            // Views must be inflated, bound and drawn on the main thread, so the bitmap is built
            // in onPostExecute. Saving then happens through the handler chain.
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The bitmap is built here and passed with the handler and 1000, the code the handler
            // waits for to start the media store step; 1500 is handed through as given.
            DisplayUtil.compressAndSaveBitmap(getContext(),
                    getWholeRecyclerViewItemsToBitmap(),
                    1500,
                    handler,
                    1000);
        }
    }

    /**
     * Stacks the header group, every row, a footer row and then the bottom group into one
     * ARGB_8888 bitmap as wide as the RecyclerView. Each row is bound through the adapter,
     * measured, laid out at its measured size and captured from its drawing cache. The height is
     * the sum: a 300 px header group, rows of 200 and 150 px and a 100 px bottom group give 750
     * px.
     */
    public Bitmap getWholeRecyclerViewItemsToBitmap() {
        RecyclerView thisRecyclerView = recyclerView;
        RecyclerView.Adapter adapter = thisRecyclerView.getAdapter();
        RecyclerView.ViewHolder headerHolder = null;
        RecyclerView.ViewHolder endHolder = null;
        final List<Bitmap> bmps = new ArrayList<>();

        // one row per item plus the summary footer at the end
        final int size = adapter.getItemCount() + 1;
        int totalHeight = 0;
        // Rows are created and bound off screen because the RecyclerView only holds views for
        // visible rows. With no items, the footer is not bound; onCreateViewHolder already hides
        // its bottom line.
        for (int i = 0; i < size; i++) {
            // Regular passes use the item's own type and position; the last pass builds a type 5
            // footer instead.
            if (i < size - 1) {
                headerHolder = adapter.createViewHolder(thisRecyclerView, items.get(i).getItemType());
                thisRecyclerView.getAdapter().onBindViewHolder(headerHolder, i);
            } else {
                endHolder = adapter.createViewHolder(thisRecyclerView, 5);
                // The footer has no item of its own, so it is bound with the last item's position,
                // which the end-holder branch only needs to be non-null; with 3 items, size is 4
                // and the footer is bound at position 2.
                if (i > 0) {
                    thisRecyclerView.getAdapter().onBindViewHolder(endHolder, i - 1);
                }
                headerHolder = endHolder;
            }
            // Width is fixed to the RecyclerView's so rows wrap as on screen, while the
            // unspecified height lets each row take its full content height even beyond the
            // screen.
            headerHolder.itemView.measure(MeasureSpec.makeMeasureSpec(thisRecyclerView.getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            headerHolder.itemView.layout(0, 0, headerHolder.itemView.getMeasuredWidth(), headerHolder.itemView.getMeasuredHeight());
            headerHolder.itemView.setDrawingCacheEnabled(true);
            headerHolder.itemView.buildDrawingCache();
            // Row captures are kept until every row is measured, so the total height is known
            // before the big bitmap is allocated.
            bmps.add(headerHolder.itemView.getDrawingCache());
            totalHeight += headerHolder.itemView.getMeasuredHeight();
        }

        final Bitmap bitmap = Bitmap.createBitmap(thisRecyclerView.getMeasuredWidth(), detailGroup.getHeight() + totalHeight + downloadGroup.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas bigCanvas = new Canvas(bitmap);
        Paint paint = new Paint();

        // Rows start below the header group and iHeight advances by each row's height, so in the
        // 750 px example the rows land at 300 and 500 and the bottom group at 650.
        int iHeight = detailGroup.getHeight();

        for (int i = 0; i < bmps.size(); i++) {
            Bitmap bmp = bmps.get(i);
            bigCanvas.drawBitmap(bmp, 0f, iHeight, paint);
            iHeight += bmp.getHeight();
            bmp.recycle();
        }

        // The header and bottom groups are captured as they are currently laid out on screen,
        // which is why their on-screen heights sized the bitmap.
        detailGroup.setDrawingCacheEnabled(true);
        detailGroup.buildDrawingCache();
        downloadGroup.setDrawingCacheEnabled(true);
        downloadGroup.buildDrawingCache();
        bigCanvas.drawBitmap(detailGroup.getDrawingCache(), 0f, 0f, paint);
        bigCanvas.drawBitmap(downloadGroup.getDrawingCache(), 0f, iHeight, paint);

        return bitmap;
    }

    /**
     * Recycler view adapter
     */
    class PlanPhotoAdapter extends RecyclerView.Adapter {
        private Context context = null;
        /**
         * Same list instance as PlanPhotoView.items, so clearing and refilling that list is seen
         * here without a new adapter.
         */
        private List<IPlanDetailItem> items = null;

        public PlanPhotoAdapter(Context context, List<IPlanDetailItem> items) {
            this.context = context;
            this.items = items;
        }

        /**
         * Maps item types to row views: 1 inflates the day header layout, 2 to 4 build location,
         * memo and transport views in code, and 5 builds the summary footer with its bottom line
         * hidden and indented. A type outside 1 to 5 leaves the returned holder null.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder itemViewHolder = null;
            switch (viewType) {
                case 1: {
                    View view = LayoutInflater.from(context).inflate(R.layout.location_list_item_header, parent, false);
                    itemViewHolder = new ItemHeaderViewHolder(view);
                    break;
                }
                case 2: {
                    LocationView view = new LocationView(context);
                    itemViewHolder = new PlanPhotoView.PlanPhotoAdapter.ItemLocationViewHolder(view);
                    break;
                }
                case 3: {
                    LocationMemoView view = new LocationMemoView(context);
                    itemViewHolder = new PlanPhotoView.PlanPhotoAdapter.ItemMemoViewHolder(view);
                    break;
                }
                case 4: {
                    LocationTransportView view = new LocationTransportView(context);
                    itemViewHolder = new PlanPhotoView.PlanPhotoAdapter.ItemTransportViewHolder(view);
                    break;
                }
                case 5: {
                    FooterSummaryView view = new FooterSummaryView(context);
                    view.hideBottomLine();
                    view.indentBottomLine();
                    itemViewHolder = new PlanPhotoView.PlanPhotoAdapter.ItemEndViewHolder(view);
                    break;
                }
            }
            return itemViewHolder;
        }


        /**
         * Picks the branch by holder class and checks the item's class before casting, so a holder
         * paired with an item of another class is left unbound rather than throwing; a null holder
         * or item returns at once.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            IPlanDetailItem item = items.get(position);
            if (holder == null || item == null) {
                return;
            }
            if (holder instanceof ItemHeaderViewHolder) {
                if (!(item instanceof LocationListItemHeaderVO)) {
                    return;
                }

                ItemHeaderViewHolder headerViewHolder = (ItemHeaderViewHolder) holder;

                // In mode 1 the first header shows its top line without a divider, and later
                // headers show the divider with the line INVISIBLE so its space is kept. Other
                // modes hide both but keep their space.
                if (exportModel == 1) {
                    if (position == 0) {
                        headerViewHolder.topDivider.setVisibility(View.GONE);
                        headerViewHolder.lineTop.setVisibility(View.VISIBLE);
                    } else {
                        headerViewHolder.topDivider.setVisibility(View.VISIBLE);
                        headerViewHolder.lineTop.setVisibility(View.INVISIBLE);
                    }
                } else {
                    headerViewHolder.topDivider.setVisibility(View.INVISIBLE);
                    headerViewHolder.lineTop.setVisibility(View.INVISIBLE);
                }
                headerViewHolder.itemGroup.setBackgroundColor(getResources().getColor(R.color.plan_photo_item));

                LocationListItemHeaderVO vo = (LocationListItemHeaderVO) item;
                headerViewHolder.dayText.setText(vo.dayName + " ");
                // Joins the non-blank parts as date, weekday and location, each led by a space and
                // the first two followed by a comma; the date is reformatted from yyyy-MM-dd by
                // convertToDotDate. With no location the last comma is removed, so a weekday of
                // Mon alone gives " Mon ".
                StringBuilder builder = new StringBuilder();
                if (!StringUtils2.isBlank(vo.date)) {
                    builder.append(" ").append(CommonUtils.convertToDotDate(vo.date, "yyyy-MM-dd")).append(" ,");
                }
                if (!StringUtils2.isBlank(vo.weekday)) {
                    builder.append(" ").append(vo.weekday).append(" ,");
                }
                if (!StringUtils2.isBlank(vo.locationName)) {
                    builder.append(" ").append(vo.locationName);
                } else if (builder.length() > 0) {
                    builder.deleteCharAt(builder.length() - 1);
                }
                if (builder.length() > 0) {
                    headerViewHolder.descText.setText(builder.toString());
                } else {
                    headerViewHolder.descText.setText("");
                }
                // Header rows here never offer the edit label.
                headerViewHolder.editText.setVisibility(View.GONE);
            } else if (holder instanceof ItemLocationViewHolder) {
                if (!(item instanceof Location)) {
                    return;
                }
                ItemLocationViewHolder locationHolder = (ItemLocationViewHolder) holder;
                Location location = (Location) item;
                if (location != null) {
                    locationHolder.locationView.setData(location);
                }
            } else if (holder instanceof ItemMemoViewHolder) {
                if (!(item instanceof LocationMemo)) {
                    return;
                }
                ItemMemoViewHolder memoHolder = (ItemMemoViewHolder) holder;
                LocationMemo memo = (LocationMemo) item;
                memoHolder.memoView.setData(memo);
            } else if (holder instanceof ItemTransportViewHolder) {
                if (!(item instanceof LocationTransport)) {
                    return;
                }
                ItemTransportViewHolder transportHolder = (ItemTransportViewHolder) holder;
                LocationTransport transport = (LocationTransport) item;
                transportHolder.transportView.setData(transport);
            } else if (holder instanceof ItemEndViewHolder) {
                // The footer shows nothing from the item at this position; binding only hides its
                // bottom line again.
                ItemEndViewHolder itemEndViewHolder = (ItemEndViewHolder) holder;
                if (itemEndViewHolder != null && itemEndViewHolder.footerView != null) {
                    itemEndViewHolder.footerView.hideBottomLine();
                }
            }
        }

        @Override
        public int getItemCount() {
            return this.items != null ? this.items.size() : 0;
        }

        /**
         * The item's own type is the view type that onCreateViewHolder maps to a row view;
         * positions outside the list fall back to the superclass value.
         */
        @Override
        public int getItemViewType(int position) {
            if (items != null && position >= 0 && position < items.size()) {
                return items.get(position).getItemType();
            }
            return super.getItemViewType(position);
        }

        /**
         * Day header row of the list
         */
        public class ItemHeaderViewHolder extends RecyclerView.ViewHolder {
            TextView dayText;
            TextView descText;
            TextView editText;
            LinearLayout itemGroup;
            ImageView pointImage;
            View lineTop;
            View lineBottom;
            View topDivider;
            View bottomDivider;

            public ItemHeaderViewHolder(View itemView) {
                super(itemView);
                // Every holder paints its root with the plan_photo_item color, so rows share that
                // background on screen and in the exported image.
                itemView.setBackgroundColor(getResources().getColor(R.color.plan_photo_item));
                itemGroup = (LinearLayout) itemView.findViewById(R.id.location_list_item_group);
                dayText = (TextView) itemView.findViewById(R.id.location_list_item_day);
                descText = (TextView) itemView.findViewById(R.id.location_list_item_desc);
                lineTop = itemView.findViewById(R.id.location_list_item_header_line_top);
                lineBottom = itemView.findViewById(R.id.location_list_item_header_line_bottom);
                pointImage = (ImageView) itemView.findViewById(R.id.location_list_item_header_point);
                topDivider = itemView.findViewById(R.id.location_list_item_header_top_divider);
                bottomDivider = itemView.findViewById(R.id.location_list_item_header_bottom_divider);
                editText = (TextView) itemView.findViewById(R.id.location_list_item_header_edit);
            }

        }

        public class ItemLocationViewHolder extends RecyclerView.ViewHolder {
            LocationView locationView;

            public ItemLocationViewHolder(View itemView) {
                super(itemView);
                itemView.setBackgroundColor(getResources().getColor(R.color.plan_photo_item));
                locationView = (LocationView) itemView;
            }
        }

        public class ItemMemoViewHolder extends RecyclerView.ViewHolder {
            LocationMemoView memoView;

            public ItemMemoViewHolder(View itemView) {
                super(itemView);
                itemView.setBackgroundColor(getResources().getColor(R.color.plan_photo_item));
                // The field stays null when the view is not a LocationMemoView; onCreateViewHolder
                // always passes one for type 3.
                if (itemView instanceof LocationMemoView) {
                    memoView = (LocationMemoView) itemView;
                }
            }
        }

        public class ItemTransportViewHolder extends RecyclerView.ViewHolder {
            LocationTransportView transportView;

            public ItemTransportViewHolder(View itemView) {
                super(itemView);
                itemView.setBackgroundColor(getResources().getColor(R.color.plan_photo_item));
                if (itemView instanceof LocationTransportView) {
                    transportView = (LocationTransportView) itemView;
                }
            }
        }

        public class ItemEndViewHolder extends RecyclerView.ViewHolder {
            FooterSummaryView footerView;

            public ItemEndViewHolder(View itemView) {
                super(itemView);
                itemView.setBackgroundColor(getResources().getColor(R.color.plan_photo_item));
                if (itemView instanceof FooterSummaryView) {
                    footerView = (FooterSummaryView) itemView;
                }
            }
        }

    }
}
