/*
 * Displays a scrollable product feed topped by a header in which the user picks one designer tier
 * before continuing to destination selection, and slides the host's top bar and tabs as the list
 * scrolls. The fragment fetches the designer-level data first, with task code 103. That response
 * builds the header and wires the list in setupListView, and only then are products requested,
 * with code 100 or 102; scrolling to the end appends pages with code 101. Every response arrives
 * in onSuccess or onFail, which switch on the task code. Scroll offsets are shared with the parent
 * fragment so the header position survives switching tabs.
 */
package com.jalrarex.chufaba.moudles.home.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.view.discovery.DiscoveryCardView;
import com.jalrarex.chufaba.common.view.recyclerview.BaseRecyclerView;
import com.jalrarex.chufaba.common.view.widget.IndexObservableRecyclerView;
import com.jalrarex.chufaba.model.VO.IFindItemVO;
import com.jalrarex.chufaba.model.allProduct.Product;
import com.jalrarex.chufaba.model.indexBuy.IndexBuy;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.custom.activity.SelectDestinationActivity;
import com.jalrarex.chufaba.moudles.custom.model.CustomDesignerLevel;
import com.jalrarex.chufaba.moudles.custom.utils.ACache;
import com.jalrarex.chufaba.moudles.home.HomeActivity;
import com.jalrarex.chufaba.moudles.product.ProductDetailAcrivity;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.common.base.BaseRecycleAdapter;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;
import com.jalrarex.common.utils.FormatterUtils;
import com.jalrarex.common.utils.NetUtil;
import com.jalrarex.common.utils.SpannableStringUtils;

/**
 * Each HTTP task is tagged with a code that onSuccess dispatches on: 100 is the first product
 * load, 102 is a pull-to-refresh product load, 101 is a load-more page and 103 is the
 * designer-level request.
 */
public class BuyFragment extends BaseFragment implements ObservableScrollViewCallbacks {

    private IndexObservableRecyclerView recyclerView;
    LinearLayout headerContainer;
    private ProgressBar progressBar;
    /**
     * Current product data: replaced whole by codes 100 and 102, and extended in place by code
     * 101.
     */
    private IndexBuy indexBuy;
    private BaseRecycleAdapter adapter;
    private TextView errorTip;
    private IndexBuyViewFactory headerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Chooses which code loadProducts uses once the designer levels arrive, so a swipe-triggered
     * reload can stop the refresh spinner.
     */
    private boolean isRefreshing = false;
    /**
     * The only checked tier box, kept so that checking another box can uncheck it.
     */
    private CheckBox selectedCheckBox;
    /**
     * Position of the checked tier in the designer_type list, or -1 when none is checked.
     */
    private int selectedDesignerLevel = -1;

    private LinearLayout designerLevelLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inherited layout field is assigned before initViews runs.
        layout = inflater.inflate(R.layout.buy_fragment, container, false);
        initViews();
        return layout;
    }

    private void initViews() {
        headerView = new IndexBuyViewFactory();
        swipeRefreshLayout = (SwipeRefreshLayout) getViewById(R.id.swipe_refresh_layout);
        // The pull-to-refresh indicator travels from 10dp to 184dp down, placing it below the
        // header area rather than at the very top of the list.
        swipeRefreshLayout.setProgressViewOffset(false, DisplayUtil.dpToPx(10.0F), DisplayUtil.dpToPx(184.0F));
        recyclerView = (IndexObservableRecyclerView) getViewById(R.id.recycler_view);
        progressBar = (ProgressBar) getViewById(R.id.progress_bar);
        errorTip = (TextView) getViewById(R.id.error_tip);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // 首先获取设计师等级，才能获取数据
        fetchDesignerLevel();
    }

    /**
     * Called again on each designer-level response, so it builds a fresh header container and
     * adapter every time rather than updating the old ones.
     */
    private void setupListView() {
        View view = new View(getActivity());
        // Spacer the height of a material action bar, which keeps the first real header content
        // from sitting under the overlaid top bar.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)getResources().getDimension(R.dimen.abc_action_bar_default_height_material)));
        // The spacer, the designer-tier header and the experience view share one container, so
        // onSuccess can drop the whole header with a single removeHeaderView call.
        headerContainer = new LinearLayout(getActivity());
        headerContainer.setOrientation(LinearLayout.VERTICAL);
        headerContainer.addView(view);
        headerContainer.addView(designerLevelLayout);
        headerContainer.addView(headerView.createExperienceView(getActivity()));
        recyclerView.addHeaderView(0, headerContainer);
        recyclerView.setScrollViewCallbacks(this);

        adapter = new BaseRecycleAdapter<Product>(getActivity(), null) {

            @Override
            public int getItemCount() {
                // Reports zero rows until a product response arrives, so before then only the
                // header is visible.
                return indexBuy == null || indexBuy.getProducts() == null ? 0 : indexBuy.getProducts().size();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                DiscoveryCardView discoveryCardView = new DiscoveryCardView(context);
                return new CardViewHolder(discoveryCardView);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                if (indexBuy.getProducts() != null) {
                    // Each product entry is cast both to IFindItemVO for the card and to
                    // Parcelable for the detail intent, so the list elements must implement both.
                    IFindItemVO iFindItemVO = (IFindItemVO) indexBuy.getProducts().get(position);
                    ((CardViewHolder) holder).card.setData(iFindItemVO);
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), ProductDetailAcrivity.class);
                            intent.putExtra(ProductDetailAcrivity.EXTRA_PRODUCT, (Parcelable) indexBuy.getProducts().get(position));
                            startActivity(intent);
                        }
                    });
                }
            }

            class CardViewHolder extends RecyclerView.ViewHolder {

                private DiscoveryCardView card;

                public CardViewHolder(View itemView) {
                    super(itemView);
                    card = (DiscoveryCardView) itemView;
                }
            }
        };
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadMoreEnabled(true);
        recyclerView.setLoadMoreCallback(new BaseRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The offset is the number of products already held. For example, with 20 loaded
                // the request ends in "?offset=20", and with none it sends "0".
                HttpTask httpTask = HttpTask.obtain(101, "httpGet", IndexBuy.class,
                        taskListener, "https://api.travelplanner.example/v2/products/market_products.json" + "?offset=" + (indexBuy == null || indexBuy.getProducts() == null ?
                        "0" : "" + indexBuy.getProducts().size()));
                ChufabaApplication.app.addTask(httpTask);
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh restarts from the designer levels, because the product request is
                // only issued from the code 103 handler.
                isRefreshing = true;
                fetchDesignerLevel();
            }
        });
    }

    /**
     * A refresh uses code 102, whose handler also stops the swipe spinner; otherwise code 100 is
     * used. Both replace indexBuy rather than append to it.
     */
    private void loadProducts(boolean refresh) {
        HttpTask httpTask = HttpTask.obtain(
                refresh ? 102 : 100
                , "httpGet", IndexBuy.class,
                taskListener, "https://api.travelplanner.example/v2/products/market.json");
        ChufabaApplication.app.addTask(httpTask);
    }

    @Override
    public void onSuccess(BaseTask baseTask, Object result) {
        // Any successful response hides the progress bar and error tip and reveals the list,
        // including a response that only carries designer levels.
        progressBar.setVisibility(View.GONE);
        errorTip.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        switch (baseTask.code) {
            case 102:
                // There is no break here, so a refresh result stops the spinner and then falls
                // into the code 100 handling below.
                swipeRefreshLayout.setRefreshing(false);
            case 100:
                indexBuy = (IndexBuy) result;
                adapter.notifyDataSetChanged();
                break;
            case 101:
                IndexBuy resultProduct = (IndexBuy) result;
                // A page is appended only when both the existing and new product lists exist;
                // otherwise the page is dropped, but the loading-more flag below is still cleared.
                if (resultProduct != null && resultProduct.getProducts() != null && indexBuy != null && indexBuy.getProducts() != null) {
                    indexBuy.getProducts().addAll(resultProduct.getProducts());
                    adapter.notifyDataSetChanged();
                }
                recyclerView.setLoadingMore(false);
                break;
            case 103:
                // The old header container is removed before setupListView adds a new one, so
                // repeated refreshes do not stack headers.
                if (headerContainer != null) {
                    recyclerView.removeHeaderView(headerContainer);
                }
                // Tier selection is reset because the checkboxes it referred to belong to the
                // discarded header.
                selectedDesignerLevel = -1;
                selectedCheckBox = null;
                final CustomDesignerLevel customDesignerLevel = (CustomDesignerLevel) result;
                // The designer levels are also stored in ACache under the "designer_level" key.
                ACache.get(ChufabaApplication.app).put("designer_level", customDesignerLevel);
                designerLevelLayout = createDesignerHeader(customDesignerLevel);
                setupListView();
                loadProducts(isRefreshing);
                break;
            default:
                break;
        }
    }

    @Override
    public void onFail(BaseTask baseTask, Exception error) {
        // Failures of every task code land here, so a failed load-more page also hides the whole
        // list behind the error tip.
        super.onFail(baseTask, error);
        recyclerView.setLoadingMore(false);
        swipeRefreshLayout.setRefreshing(false);
        progressBar.setVisibility(View.GONE);
        errorTip.setVisibility(View.VISIBLE);
        // Tapping the error tip retries from the designer-level request, the first step of the
        // load chain, rather than repeating the failed task.
        errorTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorTip.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                fetchDesignerLevel();
            }
        });
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * The result is written to designerLevelLayout and also returned; the caller assigns it to the
     * same field again.
     */
    private LinearLayout createDesignerHeader(final CustomDesignerLevel customDesignerLevel) {
        designerLevelLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.znm_custom_designer_level, null);
        TextView textView = (TextView) designerLevelLayout.findViewById(R.id.customized_service_text);
        String customizedServiceText = textView.getText().toString();
        // The whole label is underlined to mark it as a link; the same is done for the service
        // label below.
        SpannableStringUtils.setUnderlineSpan(textView, customizedServiceText, 0, customizedServiceText.length());

        // 查看订单
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra(WebViewActivity.EXTRA_URL, "https://m.customtrips.example/order/#/order");
                intent.putExtra(WebViewActivity.EXTRA_TITLE, "定制订单");
                intent.putExtra(WebViewActivity.EXTRA_NO_NAVIGATION, true);
                startActivity(intent);
            }
        });

        // 定制服务
        TextView tvCustomizedService = (TextView) designerLevelLayout.findViewById(R.id.tv_customized_service);
        String customizedServiceText2 = tvCustomizedService.getText().toString();
        SpannableStringUtils.setUnderlineSpan(tvCustomizedService, customizedServiceText2, 0, customizedServiceText2.length());
        tvCustomizedService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service link opens only when the response supplied a non-empty znm_about
                // URL; otherwise the tap does nothing.
                if (customDesignerLevel != null && customDesignerLevel.getData() !=null
                        && !TextUtils.isEmpty(customDesignerLevel.getData().getZnm_about())) {
                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                    intent.putExtra(WebViewActivity.EXTRA_URL, customDesignerLevel.getData().getZnm_about());
                    intent.putExtra(WebViewActivity.EXTRA_TITLE, "定制服务");
                    intent.putExtra(WebViewActivity.EXTRA_NO_NAVIGATION, true);
                    startActivity(intent);
                }
            }
        });

        designerLevelLayout.findViewById(R.id.customized_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The proceed button requires both network connectivity and a checked tier,
                // showing a toast and returning early on either failure, before passing the tier
                // index on.
                if (!NetUtil.detect(getActivity())) {
                    ToastUtils.showMessage("请先连接网络");
                    return;
                }

                if (selectedDesignerLevel == -1) {
                    ToastUtils.showMessage("请先选择定制师等级");
                    return;
                }

                SelectDestinationActivity.enter(getActivity(), selectedDesignerLevel);
            }
        });

        LinearLayout designerInfoLayout = (LinearLayout) designerLevelLayout.findViewById(R.id.designer_info_layout);
        if (customDesignerLevel != null && customDesignerLevel.getData() != null) {
            // Placeholder children from the inflated layout are cleared before one row is added
            // per designer type. No rows are built when the response or its data is null.
            designerInfoLayout.removeAllViews();
            for (final CustomDesignerLevel.DesignerType designerType : customDesignerLevel.getData().getDesigner_type()) {
                final View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.znm_item_designer_level_layout, null);
                final SimpleDraweeView designerLevelIcon = (SimpleDraweeView) rootView.findViewById(R.id.designer_level_icon);
                designerLevelIcon.setImageURI(Uri.parse(designerType.getIcon1()));
                final TextView designerLevelNameText = (TextView) rootView.findViewById(R.id.designer_level_name_text);
                designerLevelNameText.setText(designerType.getDesigner_title());
                final TextView designerLevelPriceText = (TextView) rootView.findViewById(R.id.designer_level_price_text);
                designerLevelPriceText.setText(FormatterUtils.formatPrice(designerType.getService_price()));
                final TextView designerLevelDescText = (TextView) rootView.findViewById(R.id.designer_level_desc_text);
                final CheckBox box = (CheckBox) rootView.findViewById(R.id.designer_level_checkbox);
                designerLevelDescText.setText(designerType.getContent());
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping anywhere on the row toggles its checkbox, which routes through
                        // the checked-change listener below.
                        box.setChecked(!box.isChecked());
                    }
                });
                box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            if (selectedCheckBox != null) {
                                // Unchecking the previous box fires its own listener
                                // synchronously, which sets selectedDesignerLevel to -1 and hides
                                // its description. That is why the index is assigned afterwards,
                                // on the following lines.
                                if (!box.equals(selectedCheckBox)) {
                                    selectedCheckBox.setChecked(false);
                                }
                            }
                            selectedCheckBox = box;
                            designerLevelDescText.setVisibility(View.VISIBLE);
                            // The index is the tier's position in designer_type, and it is what
                            // the proceed button sends to SelectDestinationActivity.
                            selectedDesignerLevel = customDesignerLevel.getData().getDesigner_type().indexOf(designerType);
                        } else {
                            selectedDesignerLevel = -1;
                            designerLevelDescText.setVisibility(View.GONE);
                        }
                    }
                });

                // The row was inflated with no parent, so addView supplies LinearLayout params;
                // only after this can they be cast and given the fixed 80dp height.
                designerInfoLayout.addView(rootView);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rootView.getLayoutParams();
                layoutParams.height = DisplayUtil.dpToPx(80.0F);
                rootView.setLayoutParams(layoutParams);
            }
        }

        return designerLevelLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On return to this tab, the list is smooth-scrolled by the offset the parent fragment
        // stored in translateHeader.
        recyclerView.smoothScrollBy(0, (int) ((InspirationFragment) getParentFragment()).getScrollOffset());
    }

    /**
     * Values captured at the start of a scroll gesture, plus the previous position, used to derive
     * the bar translation in onScrollChanged.
     */
    int scrollStartY = 0;
    float translationYStart = 0;
    int lastScrollY = 0;

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        try {
            View view = getActivity().findViewById(R.id.home_bar_group);
            if (firstScroll) {
                scrollStartY = scrollY;
                lastScrollY = scrollY;
                // The bar's current upward shift is stored as a positive number, so a gesture
                // continues from where the last one left the bar.
                translationYStart = -com.nineoldandroids.view.ViewHelper.getTranslationY(view);
                LogUtils.warn("translationy >" , "translationy:" + translationYStart);
            } else {
                // Scrolling up shows the bottom bar. Scrolling down, or not moving, hides it.
                if (scrollY < lastScrollY) {
                    ((HomeActivity) getActivity()).showBottomBar();
                } else {
                    ((HomeActivity) getActivity()).hideBottomBar();
                }
                lastScrollY = scrollY;
                // Translation is the distance scrolled since the gesture began plus the starting
                // shift, clamped to between 0 and the bar's height. For example, with start 100,
                // starting shift 20 and height 150, scrollY 180 gives 100; scrollY 300 gives 220,
                // clamped to 150; and scrollY 50 gives -30, clamped to 0.
                int i = scrollY - scrollStartY;
                int viewHeight = view.getHeight();
                float translation = i + translationYStart;
                if (translation > viewHeight) {
                    translation = viewHeight;
                }
                if (translation < 0) translation = 0;
                translateHeader(-translation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The value is zero or negative, moving the home bar group and the parent's sliding tabs up
     * together. It is also saved on the parent InspirationFragment so onResume can restore the
     * position.
     */
    public void translateHeader(float translationY) {
        View view = getActivity().findViewById(R.id.home_bar_group);
        com.nineoldandroids.view.ViewHelper.setTranslationY(getParentFragment().getView().findViewById(R.id.sliding_tabs),
                translationY);
        com.nineoldandroids.view.ViewHelper.setTranslationY(view,
                translationY);
        ((InspirationFragment) getParentFragment()).setScrollOffset(translationY);
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
    }

    private void fetchDesignerLevel() {
        // Every load chain starts here: its code 103 response rebuilds the header and then
        // triggers the product request.
        HttpTask httpTask = new HttpTask(103, "httpGet", CustomDesignerLevel.class,
                taskListener, "https://api.customtrips.example/v3/custom/tripInvite?");
        httpTask.setCancelled(true);
        httpTask.model = BaseTask.HTTPMODEL.String;
        ChufabaApplication.app.addTask(httpTask);
    }
}
