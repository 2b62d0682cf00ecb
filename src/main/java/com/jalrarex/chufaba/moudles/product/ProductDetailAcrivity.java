/*
 * Shows a product page in a web view and, for products whose URL contains "activities/template", a
 * designer panel filled from a separate request. Network results come back through onSuccess and
 * onFail, keyed by task code. Code 201 resolves a product from the vendor and id extras and then
 * chains to 200. Code 200 loads designer info and builds the views, and code 202 fetches synced
 * cities before the customization flow opens. Views are only looked up in initViews, so bindData
 * and the click handling rely on it having run after the needed request. The isSynCityRequesting
 * flag keeps a single city request in flight at a time.
 */
package com.jalrarex.chufaba.moudles.product;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.callback.SimpleActionListener;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.dialog.RepostDialog;
import com.jalrarex.chufaba.model.allProduct.DesignerInfo;
import com.jalrarex.chufaba.model.allProduct.GetProduct;
import com.jalrarex.chufaba.model.allProduct.Product;
import com.jalrarex.chufaba.moudles.custom.activity.CalendarActivity;
import com.jalrarex.chufaba.moudles.custom.activity.SelectDestinationActivity;
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;
import com.jalrarex.chufaba.moudles.custom.model.HomeDataBean;
import com.jalrarex.chufaba.moudles.custom.model.SynCity;
import com.jalrarex.chufaba.moudles.custom.view.CustomerServiceDialog;
import com.jalrarex.chufaba.moudles.order.ComboAndCalendarActivity;
import com.jalrarex.chufaba.moudles.order.OrderWriteActivity;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;
import com.jalrarex.chufaba.moudles.web.BaseWebViewActivity;
import com.jalrarex.chufaba.util.ActivityStack;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;
import com.jalrarex.common.utils.ConvertUtils;
import com.jalrarex.common.utils.ListUtils;
import com.jalrarex.common.utils.SpannableStringUtils;

public class ProductDetailAcrivity extends BaseWebViewActivity {

    /**
     * Key under which the Product parcel is read from the launching intent and written to saved
     * state; built from the class name so it cannot clash with plain extra keys.
     */
    public static final String EXTRA_PRODUCT = ProductDetailAcrivity.class.getName() + "_product";
    private Product product;
    private ProgressBar progressBar;
    private String vendor;
    private String productId;

    private SimpleDraweeView designerIcon;
    private TextView designerName;
    private TextView designerLevel;
    private RatingBar ratingBar;
    private TextView designerComment;
    private Button inviteButton;
    private View designerInfoLayout;
    private View productInfoLayout;

    /**
     * Set from the product URL; it chooses between the designer panel and the plain price panel in
     * initViews, and gates the designer binding in bindData.
     */
    private boolean isDesignerProduct = false;

    /**
     * Stays null until a code 200 request returns a DesignerInfo; the designer panel, the designer
     * page link and the city list all check it first.
     */
    private DesignerInfo.DesignerDetailInfo designerInfo;
    /**
     * True from the moment a code 202 request is sent until openDestinationFlow runs or that
     * request fails, so repeated taps on the invite button send only one request.
     */
    private boolean isSynCityRequesting = false;
    private TextView customerServiceText;
    /**
     * Created on the first tap of the share item and reused for later taps.
     */
    RepostDialog repostDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_detail);
        ActivityStack.push(this);

        if (getIntent().hasExtra(EXTRA_PRODUCT)) {
            product = getIntent().getParcelableExtra(EXTRA_PRODUCT);
        }
        // Saved state is read after the intent, so a restored product replaces the one passed at
        // launch.
        if (savedInstanceState != null) {
            product = savedInstanceState.getParcelable(EXTRA_PRODUCT);
        }
        setTitle("产品详情");

        if (product != null) {
            // Template URLs mark designer products, whose views wait for the designer request;
            // other products are drawn at once.
            if (product.getUrl() != null && product.getUrl().contains("activities/template")) {
                isDesignerProduct = true;
                onShowProgressBar();
                HttpTask task = HttpTask.obtain(200, "httpGet", DesignerInfo.class, taskListener, "https://api.partnershop.example/v3/place/cfbProduct?product_id=" + product.getProductId());
                task.setAvailable(true);
                ChufabaApplication.app.addTask(task);
            } else {
                initViews();
                bindData();
            }
        } else {
            // With no Product extra, the product is looked up by the "vendor" and "product_id"
            // extras (code 201), with the auth token of a signed-in user.
            onShowProgressBar();
            vendor = getIntent().getStringExtra("vendor");
            productId = getIntent().getStringExtra("product_id");
            HttpTask task = HttpTask.obtain(201, "httpGet", GetProduct.class, taskListener, "https://api.appmain.example/v2/products/search_by_id?vendor=" + vendor + "&product_id="
                    + productId + (ChufabaApplication.getCurrentUser() != null ? "&auth_token=" + ChufabaApplication.getCurrentUser().auth_token : ""));
            ChufabaApplication.app.addTask(task);
        }
    }

    @Override
    public void onSuccess(BaseTask task, Object result) {
        super.onSuccess(task, result);
        onDismissProgressBar();
        if (task.code == 200) {
            // A result of another type leaves designerInfo null, and the page is still built, just
            // without designer details.
            if (result instanceof DesignerInfo) {
                designerInfo = ((DesignerInfo) result).data;
            }

            initViews();
            bindData();
        } else if (task.code == 201) {
            // The looked-up product fills the field that was null, and its URL then decides the
            // layout just as an intent-supplied product would in onCreate.
            product = ((GetProduct) result).getData();
            isDesignerProduct = product.getUrl() != null && product.getUrl().contains("activities/template");

            // Designer info is requested for every looked-up product, and its success (code 200)
            // is what finally builds the views, so a non-designer product also waits for this
            // second request.
            HttpTask designerInfoTask = HttpTask.obtain(200, "httpGet", DesignerInfo.class, taskListener, "https://api.partnershop.example/v3/place/cfbProduct?product_id=" + product.getProductId());
            designerInfoTask.setAvailable(true);
            ChufabaApplication.app.addTask(designerInfoTask);
        } else if (task.code == 202) {
            // Any result that is not a SynCity is handled like an empty city list.
            if (result != null && result instanceof SynCity) {
                openDestinationFlow((SynCity) result);
            } else {
                openDestinationFlow(null);
            }
        }

    }

    @Override
    public void onFail(BaseTask task, Exception ex) {
        onDismissProgressBar();
        // Only a failed city request releases the in-flight flag; other failures leave the page as
        // it is and just show the network message.
        if(task.code == 202) {
            isSynCityRequesting = false;
        }
        ToastUtils.showMessage("请检查网络连接~");
    }

    private void initViews() {
        // mWebView is the base class field, set here so that setWebViewData in bindData has a view
        // to load into.
        mWebView = (WebView) findViewById(R.id.common_webview);

        progressBar = (ProgressBar) findViewById(R.id.web_view_activity_progressbar);
        progressBar.setProgress(0);

        designerInfoLayout = findViewById(R.id.designer_info_layout);
        productInfoLayout = findViewById(R.id.product_info_layout);

        // Listeners are attached only in the designer layout, and this activity handles every one
        // of those clicks in onClick.
        if (isDesignerProduct) {
            designerIcon = (SimpleDraweeView) findViewById(R.id.designer_icon);
            designerName = (TextView) findViewById(R.id.designer_name_text);
            designerLevel = (TextView) findViewById(R.id.designer_level_text);
            ratingBar = (RatingBar) findViewById(R.id.comment_rating_bar);
            designerComment = (TextView) findViewById(R.id.designer_comment_text);
            customerServiceText = (TextView) findViewById(R.id.customer_service_text);
            inviteButton = (Button) findViewById(R.id.invite_customize_button);

            customerServiceText.setOnClickListener(this);
            inviteButton.setOnClickListener(this);
            designerInfoLayout.setOnClickListener(this);

        } else {
            designerInfoLayout.setVisibility(View.GONE);
            productInfoLayout.setVisibility(View.VISIBLE);

            // The price is appended to an empty string to turn the number into text for the price
            // view.
            viewCache.setText(R.id.item_price, product.getPrice() + "");
            viewCache.setText(R.id.mark, product.getUnit());
        }
    }

    private void bindData() {
        // The web view loads the product URL for both layouts; the designer fields are bound only
        // once designerInfo is present.
        setWebViewData(product.getUrl());

        if (isDesignerProduct && designerInfo != null) {
            designerIcon.setImageURI(Uri.parse(designerInfo.image));
            designerName.setText(designerInfo.name);
            designerLevel.setText("(" + designerInfo.level_name + ")");
            designerComment.setText(designerInfo.appraise_num + "条评论");
            // The average star count arrives as text and is converted to a float for the rating
            // bar.
            ratingBar.setRating(ConvertUtils.stringToFloat(designerInfo.avg_star_num));

            // Underlines the span from 0 to 2, the first two characters of the customer service
            // text.
            SpannableStringUtils.setUnderlineSpan(customerServiceText, "客服", 0, 2);
        }
    }

    @Override
    public void refreshData() {
        super.refreshData();
        // Rebinding reloads the product URL and refreshes the designer fields.
        bindData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The product is saved so that onCreate can restore it after the activity is recreated.
        outState.putParcelable(EXTRA_PRODUCT, product);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void progressChanged(WebView view, int progress) {
        // At 100 the page is done and the bar is hidden; any lower value shows the bar and sets
        // its progress.
        if (progress == 100) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress);
        }
    }

    @Override
    protected void onDestroy() {
        ActivityStack.remove(this);
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Menu preparation can run many times; this check keeps the share item from being inflated
        // twice.
        if (menu.findItem(R.id.album_last_menu_id) == null) {
            this.getMenuInflater().inflate(R.menu.album_last, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share acts only once a product is known, since every share field is read from it.
        if (item.getItemId() == R.id.album_last_menu_id && product != null) {
            if (repostDialog == null) {
                repostDialog = new RepostDialog(this, 5);
            }
            repostDialog.setUrl(product.getUrl());
            // The login callback is set again on each tap; after a successful sign-in, the same
            // dialog instance does the repost.
            repostDialog.setUserLoginCallback(new SimpleActionListener() {

                @Override
                public void onAction() {
                    showLoginDialog(new LoginDialog.LoginCallback() {

                        @Override
                        public void success(Object param) {
                            if (repostDialog != null) {
                                repostDialog.repostToChufaba();
                            }
                        }

                        @Override
                        public void cancel(Object param) {
                        }

                        @Override
                        public void start(Object param) {
                        }

                    });
                }
            });

            repostDialog.setImageUrl(product.getImage());
            repostDialog.setTitleUrl(product.getUrl());
            repostDialog.setTitle(product.getTitle());
            repostDialog.setText(product.getTitle());
            repostDialog.setSite("示例应用");
            repostDialog.setSiteUrl(product.getUrl());
            repostDialog.show();
        }

        // The call always falls through to the base class, even after the share dialog has opened.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.submit:
                if (ChufabaApplication.getCurrentUser() != null) {
                    // Products from the "youyou" vendor go straight to OrderWriteActivity; all
                    // others go through ComboAndCalendarActivity first. Both get the product under
                    // the "product" key.
                    if (!"youyou".equals(product.getVendor())) {
                        Intent intent1 = new Intent(view.getContext(), ComboAndCalendarActivity.class);
                        intent1.putExtra("product", product);
                        startActivity(intent1);
                    } else {
                        Intent intent1 = new Intent(view.getContext(), OrderWriteActivity.class);
                        intent1.putExtra("product", product);
                        startActivity(intent1);
                    }
                } else {
                    // When no user is signed in, the same vendor choice runs only after the login
                    // dialog reports success; cancel and start do nothing.
                    LoginDialog.createWithCallback(this, null, new LoginDialog.LoginCallback() {
                        @Override
                        public void success(Object param) {
                            if (!"youyou".equals(product.getVendor())) {
                                Intent intent2 = new Intent(view.getContext(), ComboAndCalendarActivity.class);
                                intent2.putExtra("product", product);
                                startActivity(intent2);
                            } else {
                                Intent intent2 = new Intent(view.getContext(), OrderWriteActivity.class);
                                intent2.putExtra("product", product);
                                startActivity(intent2);
                            }
                        }

                        @Override
                        public void cancel(Object param) {
                        }

                        @Override
                        public void start(Object param) {
                        }
                    });
                }
                break;
            // Both the zixun view and the customer service text open the same dialog.
            case R.id.zixun:
            case R.id.customer_service_text:
                CustomerServiceDialog dialog = new CustomerServiceDialog(this);
                dialog.show();
                break;
            case R.id.designer_info_layout:
                // Without designer info the tap is ignored; otherwise the designer's personal page
                // opens, addressed by designer_id.
                if (designerInfo != null) {
                    Intent intent1 = new Intent(this, WebViewActivity.class);
                    intent1.putExtra(WebViewActivity.EXTRA_URL, "https://shop.partnershop.example/personal/" + designerInfo.designer_id);
                    startActivity(intent1);
                }
                break;
            case R.id.invite_customize_button:
                // Signed-in users start the city request at once; others start it after a
                // successful login.
                if (ChufabaApplication.getCurrentUser() != null) {
                    requestCitiesThenCustomize();
                } else {
                    LoginDialog.createWithCallback(this, null, new LoginDialog.LoginCallback() {
                        @Override
                        public void success(Object param) {
                            requestCitiesThenCustomize();
                        }

                        @Override
                        public void cancel(Object param) {
                        }

                        @Override
                        public void start(Object param) {
                        }
                    });
                }
                break;
        }
    }

    /**
     * With no synced cities, only the destination picker opens. Otherwise two activities start
     * together, and startActivities puts CalendarActivity on top with SelectDestinationActivity
     * beneath it, so backing out of the calendar lands on the picker. Both carry designerInfo.
     */
    private void openDestinationFlow(SynCity synCity) {
        if (synCity == null || ListUtils.isEmpty(synCity.data)) {
            Intent intent2 = new Intent(this, SelectDestinationActivity.class);
            intent2.putExtra("designerInfo", designerInfo);
            startActivity(intent2);
        } else {
            Intent[] intentArr = new Intent[2];

            Intent intent3 = new Intent(this, SelectDestinationActivity.class);
            intent3.putExtra("SynCity", synCity);
            intent3.putExtra("designerInfo", designerInfo);
            intentArr[0] = intent3;

            // The calendar receives a DestinationBean that holds the synced city data and a route
            // named after the product.
            DestinationBean d = new DestinationBean();
            d.setData(synCity.getData());
            d.routeInfo = new HomeDataBean.RouteInfoBean(product.getName());
            Intent intent4 = new Intent(this, CalendarActivity.class);
            intent4.putExtra("destination_bean", d);
            intent4.putExtra("designerInfo", designerInfo);
            intentArr[1] = intent4;

            startActivities(intentArr);
        }
        // Clearing the flag here releases the guard on every success path, including the
        // empty-list case.
        isSynCityRequesting = false;
    }

    /**
     * Designers without cities skip the request and open the picker directly. Otherwise the
     * designer's city names are joined into the keywords parameter of a code 202 request, whose
     * result reaches openDestinationFlow through onSuccess.
     */
    private void requestCitiesThenCustomize() {
        if (designerInfo == null || ListUtils.isEmpty(designerInfo.citys)) {
            openDestinationFlow(null);
        } else {
            if (!isSynCityRequesting) {
                isSynCityRequesting = true;
                HttpTask task = new HttpTask(202, "httpGet", SynCity.class, taskListener, "https://api.partnershop.example/v3/place/cfbCitys?");
                task.setAvailable(true);

                StringBuilder sb = new StringBuilder();
                // The list was checked as non-empty above, so at least one name is appended and
                // the trailing comma removed next always exists: cities A and B give "A,B," and
                // then "A,B".
                for (DesignerInfo.CitysBean bean : designerInfo.citys) {
                    sb.append(bean.name_cn).append(",");
                }
                sb.deleteCharAt(sb.length() - 1); // 去掉结尾处的','

                task.putParam("keywords", sb.toString());
                ChufabaApplication.app.addTask(task);
            }
        }
    }

}
