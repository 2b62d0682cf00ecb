/*
 * Builds the last step of a custom-trip request: it shows the destinations, dates and route from
 * the DestinationBean passed in the Intent, then either shows a chosen designer or lets the user
 * pick one of four designer levels, and finally posts the order. onCreate either fetches designer
 * details as task 101 or calls initData directly, and both outcomes of that fetch also end in
 * initData, so views are bound once. currentIndex is shared by the level list, updateBottom,
 * onClick and submitOrder, with -1 meaning nothing is chosen. Submitting needs a phone number that
 * passes RegExUtil, taken from submitPhontNum or from an EventBus event, and then a confirm dialog
 * before submitOrder sends task 123, whose result onSuccess and onFail handle.
 */
package com.jalrarex.chufaba.moudles.custom.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.EventBusModel;
import com.jalrarex.chufaba.model.allProduct.DesignerInfo;
import com.jalrarex.chufaba.model.allProduct.DesignerInfoBean;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.custom.adapter.BaseCommonAdapter;
import com.jalrarex.chufaba.moudles.custom.adapter.BaseViewHolder;
import com.jalrarex.chufaba.moudles.custom.model.Constants;
import com.jalrarex.chufaba.moudles.custom.model.CustomDesignerLevel;
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;
import com.jalrarex.chufaba.moudles.custom.model.SaveOrderBean;
import com.jalrarex.chufaba.moudles.custom.utils.CustomOrderActUtils;
import com.jalrarex.chufaba.common.dialog.CommonDialog;
import com.jalrarex.chufaba.moudles.custom.view.GridViewForScrollview;
import com.jalrarex.chufaba.moudles.custom.view.ListViewForScrollView;
import com.jalrarex.chufaba.moudles.custom.view.NetworkImageView;
import com.jalrarex.chufaba.moudles.plan.PlanDetailActivity;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;
import com.jalrarex.common.utils.ConvertUtils;
import com.jalrarex.common.utils.FormatterUtils;
import com.jalrarex.common.utils.ListUtils;
import com.jalrarex.common.utils.RegExUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 确认订单
 */
public class RequirementSubmitActivity extends BaseActivity {

    boolean isDesigner = false;

    private TextView tv_destination_num;
    private TextView tv_destination_desc;
    private TextView tv_travel_day_num;
    private TextView tv_travel_day_desc;
    private ListViewForScrollView lv_designer_service;
    private TextView tv_custom_price_hint;
    private TextView tv_custom_price;
    private TextView tv_custom_price_desc;
    private Button btn_submit;
    private LinearLayout login_dialog_progress_layout;

    private SimpleDraweeView designerIcon;
    private TextView designerNameText;
    private SimpleDraweeView designerLevelIcon;
    private TextView designerLevelText;
    private TextView designerPriceText;
    private TextView dayText;
    private RatingBar designerCommentRatingBar;
    private TextView designerCommentText;
    private GridViewForScrollview designerServiceGrid;
    private TextView nameText;
    private TextView routeTitleText;
    private SimpleDraweeView brandIcon;
    private TextView brandNameText;
    private View groupOrderLayout;
    private View freeOrderLayout;
    private View ratingLayout;
    private View brandInfoLayout;
    private View routeLayout;

    //判断是含设计师还是不含设计师
    private RelativeLayout relateDesigner;
    private LinearLayout linearService;

    /**
     * Required input read from the Intent; onCreate finishes the activity when it is absent, so
     * the rest of the code dereferences it without checks.
     */
    DestinationBean destinationBean = null;
    /**
     * Filled by initServiceList with four levels built from resources; currentIndex indexes into
     * it for the price and for the designer_type parameter.
     */
    private List<CustomDesignerLevel.DesignerType> serviceList =  new ArrayList<>();
    /**
     * sf formats the dates shown on screen, while sf2 formats start_date and end_date for the
     * order request.
     */
    SimpleDateFormat sf=new SimpleDateFormat("yyyy.MM.dd");
    SimpleDateFormat sf2 = new SimpleDateFormat("yyyy-MM-dd");
    private BaseCommonAdapter commonAdapter;
    /**
     * Empty until onGetPhoneNum stores a number; onClick opens the confirm dialog only when this
     * passes RegExUtil.matcbPhoneNum.
     */
    public String submitPhontNum = "";
    /**
     * Taken from the Intent or built from the task-101 response; when non-null, initViews and
     * initData switch to the single-designer layout, and submitOrder sends designer_id instead of
     * designer_type.
     */
    private DesignerInfo.DesignerDetailInfo designerInfo;
    /**
     * Service items for the designer grid: three shared entries plus either three group-only
     * entries or one individual entry, built by initServiceData.
     */
    private List<DesignerInfo.ItemBean> serviceListData;
    /**
     * Selected level position, or -1 for none; initData sets it from destinationBean.index or from
     * the designer's level, and the list click handler toggles it.
     */
    private int currentIndex = -1;
    /**
     * Trip length from the date bean, used as the multiplier for the per-day level price in
     * updateBottom.
     */
    private int daybetween = -1;
    /**
     * initData appends to these lists without clearing them, which is fine only because initData
     * runs once per activity instance.
     */
    List<String> citys = new ArrayList<>();
    List<String> cityIDs = new ArrayList<>();
    /**
     * Place ids are split by is_subject: "1" goes to undestinationIDs and anything else to
     * destinationIDs; each list is later comma-joined into its own request parameter.
     */
    List<String> destinationIDs = new ArrayList<>();
    List<String> undestinationIDs = new ArrayList<>();
    private HttpTask httpTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.znm_activity_requirement_submit);
        // EventBus throws if the same subscriber registers twice, so the check guards the register
        // call.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        setTitle("提交定制需求 (3/3)");

        designerInfo = (DesignerInfo.DesignerDetailInfo) getIntent().getSerializableExtra("designerInfo");

        destinationBean = (DestinationBean) getIntent().getSerializableExtra("destinationBean");
        // Nothing on this screen can be filled without the destination data, so the activity
        // closes at once.
        if (destinationBean == null) {
            finish();
            return;
        }

        // The bean names a designer but no details were passed, so details are fetched first;
        // initData then runs from onSuccess or onFail (task code 101) instead of here.
        if (destinationBean != null && !TextUtils.isEmpty(destinationBean.designer_id) && designerInfo == null ) {
            onShowProgressBar();
            httpTask = new HttpTask(101, "httpGet", DesignerInfoBean.class, taskListener,
                    "https://api.travel.example/v3/designerapi/homepage?id=" + destinationBean.designer_id);
            httpTask.setAvailable(true);
            ChufabaApplication.app.addTask(httpTask);
        } else {
            initData();
        }
    }

    /**
     * Designer-only views are looked up only when designerInfo exists, so those fields stay null
     * otherwise; later code touches them only under the same designerInfo check.
     */
    private void initViews() {
        tv_destination_num = (TextView) findViewById(R.id.tv_destination_num);
        tv_destination_desc = (TextView) findViewById(R.id.tv_destination_desc);
        tv_travel_day_num = (TextView) findViewById(R.id.tv_travel_day_num);
        tv_travel_day_desc = (TextView) findViewById(R.id.tv_travel_day_desc);
        lv_designer_service = (ListViewForScrollView) findViewById(R.id.lv_designer_service);

        ratingLayout = findViewById(R.id.rating_layout);
        brandInfoLayout = findViewById(R.id.brand_info_layout);
        groupOrderLayout = findViewById(R.id.group_order_layout);
        freeOrderLayout = findViewById(R.id.free_order_layout);
        routeLayout = findViewById(R.id.route_layout);

        brandIcon = (SimpleDraweeView) findViewById(R.id.brand_icon);
        routeTitleText = (TextView) findViewById(R.id.route_title_text);
        brandNameText = (TextView) findViewById(R.id.brand_name_text);

        nameText = (TextView) findViewById(R.id.name_text);

        tv_custom_price_hint = (TextView) findViewById(R.id.tv_custom_price_hint);
        tv_custom_price = (TextView) findViewById(R.id.tv_custom_price);
        tv_custom_price_desc = (TextView) findViewById(R.id.tv_custom_price_desc);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        login_dialog_progress_layout = (LinearLayout) findViewById(R.id.login_dialog_progress_layout);

        if (designerInfo != null) {
            relateDesigner = (RelativeLayout) findViewById(R.id.relate_designer);
            designerIcon = (SimpleDraweeView) findViewById(R.id.designer_icon);
            designerNameText = (TextView) findViewById(R.id.designer_name_text);
            designerLevelIcon = (SimpleDraweeView) findViewById(R.id.designer_level_icon);
            designerLevelText = (TextView) findViewById(R.id.designer_level_text);
            designerPriceText = (TextView) findViewById(R.id.designer_price_text);
            dayText = (TextView) findViewById(R.id.day_text);
            designerCommentRatingBar = (RatingBar) findViewById(R.id.designer_comment_rating_bar);
            designerCommentText = (TextView) findViewById(R.id.tv_comment);
            linearService = (LinearLayout) findViewById(R.id.linear_service);
            designerServiceGrid = (GridViewForScrollview) findViewById(R.id.designer_service_grid);
            // Designer mode shows the designer card and service grid and hides the selectable
            // level list.
            relateDesigner.setVisibility(View.VISIBLE);
            linearService.setVisibility(View.VISIBLE);
            designerServiceGrid.setVisibility(View.VISIBLE);
            lv_designer_service.setVisibility(View.GONE);
        }
    }

    /**
     * Binds all data to the views and chooses one of three layouts: a group designer, an
     * individual designer, or the four-level list. It must run after designerInfo is final, which
     * is why onCreate defers it while task 101 is pending.
     */
    private void initData() {
        initViews();
        if (destinationBean != null && !ListUtils.isEmpty(destinationBean.data)) {
            for (int i = 0; i < destinationBean.data.size(); i++) {
                cityIDs.add(destinationBean.data.get(i).place_id);
                // Uses the Chinese place name and falls back to the English one when the Chinese
                // name is empty.
                if ( !TextUtils.isEmpty(destinationBean.data.get(i).place_name_cn) ) {
                    citys.add(destinationBean.data.get(i).place_name_cn);
                } else {
                    citys.add(destinationBean.data.get(i).place_name_en);
                }

                if ("1".equals(destinationBean.data.get(i).is_subject)) {
                    undestinationIDs.add(destinationBean.data.get(i).place_id);
                } else {
                    destinationIDs.add(destinationBean.data.get(i).place_id);
                }
            }
        }
        isDesigner = false;
        initServiceList();
        // Preselects a level from the incoming bean; in designer mode this is overwritten below by
        // the designer's own level.
        currentIndex = destinationBean.index;
        CustomOrderActUtils.add(this);

        // An empty or null data list shows "0" instead of calling size().
        tv_destination_num.setText(ListUtils.isEmpty(destinationBean.data) ? "0" : "" + destinationBean.data.size());
        tv_destination_desc.setText(ListUtils.join(citys, "、"));
        daybetween = destinationBean.dateBean.getDaysBetween();
        tv_travel_day_num.setText("" + daybetween);
        btn_submit.setOnClickListener(this);
        // Shows the first and last entries of the date list as the range, so the list must hold at
        // least one date; with a single date, both ends are the same day.
        tv_travel_day_desc.setText(sf.format(destinationBean.dateBean.getDate().get(0)) + " - "
                + sf.format(destinationBean.dateBean.getDate().get(destinationBean.dateBean.getDate().size() - 1)));

        if (destinationBean.routeInfo != null && !TextUtils.isEmpty(destinationBean.routeInfo.route_name)) {
            routeLayout.setVisibility(View.VISIBLE);
            routeTitleText.setText(destinationBean.routeInfo.route_name);
        }

        if (designerInfo != null) {
            designerNameText.setText(designerInfo.name);
            // The average star value feeds both the bar and the percentage: 4.5 stars gives a
            // rating of 4.5 and the text "好评率：90.0%".
            float avgStarNum = ConvertUtils.stringToFloat(designerInfo.avg_star_num);
            designerCommentRatingBar.setRating(avgStarNum);
            designerCommentText.setText("好评率：" + avgStarNum * 20 + "%");
            // Uri.parse throws on null, so a missing image becomes an empty string first.
            if (designerInfo.image == null) {
                designerInfo.image = "";
            }
            designerIcon.setImageURI(Uri.parse(designerInfo.image));

            if (destinationBean.routeInfo != null && !TextUtils.isEmpty(destinationBean.routeInfo.route_name)) {
                routeTitleText.setText(destinationBean.routeInfo.route_name);
                routeLayout.setVisibility(View.VISIBLE);
            }

            // Maps the 1-based level to a 0-based index, e.g. level "3" gives 2, and zero or
            // negative values give 0. This lets updateBottom price the order from serviceList.
            int levelIndex = ConvertUtils.stringToInt(designerInfo.level);
            if (levelIndex > 0) {
                levelIndex = levelIndex - 1;
            } else {
                levelIndex = 0;
            }
            currentIndex = levelIndex;
            // The group service type gets the longer six-item service list; any other type gets
            // four items.
            initServiceData(ConvertUtils.stringToInt(designerInfo.service_type) == Constants.DesignerConstants.SERVICE_TYPE_GROUP);
            designerServiceGrid.setAdapter(new BaseCommonAdapter<DesignerInfo.ItemBean>(this, serviceListData, R.layout.item_service_layout) {
                @Override
                public void convert(BaseViewHolder holder, DesignerInfo.ItemBean bean) {
                    holder.setText(com.jalrarex.chufaba.R.id.service_title_text, bean.service_name);
                    holder.setText(R.id.service_desc_text, bean.brief);
                    holder.setTextColorRes(com.jalrarex.chufaba.R.id.service_title_text, R.color.b1);
                    holder.setTextColorRes(R.id.service_desc_text, R.color.b2);
                    holder.setImageResource(R.id.choose_icon, R.drawable.service_supported_icon);
                }
            });
            // Group designers hide the price and day texts and show brand and group-order
            // sections, and the brand section is hidden again when studio_info is null. The level
            // label and icon are fixed rather than taken from the designer.
            if (ConvertUtils.stringToInt(designerInfo.service_type) == Constants.DesignerConstants.SERVICE_TYPE_GROUP){
                designerPriceText.setVisibility(View.INVISIBLE);
                dayText.setVisibility(View.INVISIBLE);
                brandInfoLayout.setVisibility(View.VISIBLE);
                groupOrderLayout.setVisibility(View.VISIBLE);
                freeOrderLayout.setVisibility(View.GONE);
                nameText.setText(designerInfo.name);
                if (designerInfo.studio_info != null) {
                    brandIcon.setImageURI(Uri.parse(designerInfo.studio_info.brand_icon));
                    brandNameText.setText(designerInfo.studio_info.brand_name);
                } else {
                    brandInfoLayout.setVisibility(View.GONE);
                }
                designerLevelText.setText("品牌定制师");
                designerLevelText.setTextColor(getResources().getColor(R.color.b6));
                designerLevelIcon.setImageResource(R.drawable.designer_level_gray_icon);
            } else {
                // Individual designers show rating, level name and icon, and their own service
                // price; the bottom bar is priced from currentIndex.
                updateBottom();
                ratingLayout.setVisibility(View.VISIBLE);
                designerLevelText.setText(designerInfo.level_name);
                designerLevelIcon.setImageURI(Uri.parse(designerInfo.level_icon));
                designerPriceText.setText(FormatterUtils.formatPrice(designerInfo.service_price));
            }

        } else {
            // No designer: the user picks from the four resource-defined levels in a list, and the
            // bottom bar starts from the preselected index.
            updateBottom();
            if (commonAdapter == null) {
                commonAdapter = new BaseCommonAdapter<CustomDesignerLevel.DesignerType>(this, serviceList, R.layout.znm_item_requirement_submit_designer_level) {
                    @Override
                    public void convert(BaseViewHolder holder, CustomDesignerLevel.DesignerType designerType) {
                        holder.setText(R.id.designer_level_text, designerType.getDesigner_title());
                        holder.setText(R.id.designer_price_text, FormatterUtils.formatPrice(designerType.getService_price()));
                        ((NetworkImageView) holder.getView(R.id.img_left)).setImageResource(ConvertUtils.stringToInt(designerType.getIcon2()));
                        holder.getView(R.id.tv_unsupport).setVisibility(View.GONE);

                        ImageView iv = (ImageView) holder.getView(R.id.iv_right);
                        iv.setVisibility(View.VISIBLE);
                        // Looks up the row position by object identity or equality in serviceList
                        // so the selected row can expand its description and show the selected
                        // mark.
                        int itemIndex = serviceList.indexOf(designerType);
                        if (currentIndex == itemIndex) {
                            holder.getView(R.id.tv_content).setVisibility(View.VISIBLE);
                            holder.setText(R.id.tv_content, designerType.getContent());
                            iv.setBackgroundResource(R.drawable.znm_require_submit_selected);
                        } else {
                            holder.getView(R.id.tv_content).setVisibility(View.GONE);
                            iv.setBackgroundResource(R.drawable.znm_require_submit_unselected);
                        }
                    }
                };
                lv_designer_service.setAdapter(commonAdapter);
            } else {
                commonAdapter.notifyDataSetChanged();

            }
            // Tapping the selected row clears the choice to -1, which disables submit; tapping
            // another row selects it. Either way the list redraws and the price is recalculated.
            lv_designer_service.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (currentIndex == position) {
                        currentIndex = -1;
                    } else {
                        currentIndex = position;
                    }

                    if (commonAdapter != null) {
                        commonAdapter.notifyDataSetChanged();
                    }

                    updateBottom();
                }

            });
        }
    }

    /**
     * Builds four DesignerType entries from parallel resource arrays, so every array must hold at
     * least four items at matching positions. Icon resource ids are stored as strings and parsed
     * back with stringToInt when the list rows are bound.
     */
    private void initServiceList() {
        Resources resources = getResources();
        String[] typeArray = resources.getStringArray(R.array.designer_level_type);
        String[] nameArray = resources.getStringArray(R.array.designer_level_name);
        String[] contentArray = resources.getStringArray(R.array.designer_level_desc);
        String[] priceArray = resources.getStringArray(R.array.designer_level_price);
        TypedArray iconArray = resources.obtainTypedArray(R.array.designer_level_icon);
        TypedArray icon2Array = resources.obtainTypedArray(R.array.designer_level_icon2);
        TypedArray icon2NoArray = resources.obtainTypedArray(R.array.designer_level_icon2_no);
        for (int i = 0; i < 4; i++) {
            serviceList.add(new CustomDesignerLevel.DesignerType(
                    typeArray[i],
                    ""+iconArray.getResourceId(i, 0),
                    ""+icon2Array.getResourceId(i, 0),
                    ""+icon2NoArray.getResourceId(i, 0),
                    nameArray[i],
                    priceArray[i],
                    contentArray[i]));
        }
        // TypedArrays must be recycled after use; the ids have already been copied into strings.
        iconArray.recycle();
        icon2Array.recycle();
        icon2NoArray.recycle();
    }

    /**
     * Three shared services are always listed; a company (group) designer adds car, guide and
     * guarantee entries, and otherwise a single in-trip support entry is added.
     */
    private void initServiceData(boolean isCompanyDesigner) {
        serviceListData = new ArrayList<>();
        serviceListData.add(new DesignerInfo.ItemBean("行前咨询", "出行相关问题咨询"));
        serviceListData.add(new DesignerInfo.ItemBean("行程设计", "1对1定制行程方案"));
        serviceListData.add(new DesignerInfo.ItemBean("全程预订", "落实机酒玩乐预订"));
        if (isCompanyDesigner) {
            serviceListData.add(new DesignerInfo.ItemBean("全程包车", "当地包车全程接送"));
            serviceListData.add(new DesignerInfo.ItemBean("随行导游", "当地导游全程陪同"));
            serviceListData.add(new DesignerInfo.ItemBean("全程保障", "售后权益平台全保障"));
        } else {
            serviceListData.add(new DesignerInfo.ItemBean("行中支持", "行中电子行程支持"));
        }
    }

    /**
     * With no level chosen, it shows a grey prompt, hides the price and uses the inactive button
     * background. Otherwise it shows the total as price times days: a level priced 300 over 5 days
     * shows formatPrice(1500) and the breakdown "(300x5)".
     */
    public void updateBottom(){
        if (currentIndex == -1) {
            tv_custom_price_hint.setTextColor(Color.parseColor("#9dabb2"));
            tv_custom_price_hint.setText("选择定制师级别...");
            tv_custom_price.setVisibility(View.GONE);
            tv_custom_price_desc.setVisibility(View.GONE);
            btn_submit.setBackgroundResource(R.drawable.znm_next_step_button_none_click_bg);
        } else {
            tv_custom_price_hint.setTextColor(Color.parseColor("#40484d"));
            tv_custom_price_hint.setText("定制费：");
            tv_custom_price.setVisibility(View.VISIBLE);
            tv_custom_price_desc.setVisibility(View.VISIBLE);
            if (!ListUtils.isEmpty(serviceList)){
                tv_custom_price.setText(FormatterUtils.formatPrice(FormatterUtils.getPrice(serviceList.get(currentIndex).getService_price()) * daybetween));
                tv_custom_price_desc.setText(" (" + FormatterUtils.formatPrice(serviceList.get(currentIndex).getService_price()) + "x" + daybetween + ") ");
            }
            btn_submit.setBackgroundResource(R.drawable.znm_next_step_button_bg);
        }
    }

    /**
     * Both extras are Serializable; designerInfo may be null, and onCreate then either fetches it
     * or falls back to the level list.
     */
    public static void enter(Context context, DestinationBean destinationBean, DesignerInfo.DesignerDetailInfo designerInfo) {
        Intent intent = new Intent(context, RequirementSubmitActivity.class);
        intent.putExtra("destinationBean", destinationBean);
        intent.putExtra("designerInfo", designerInfo);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                // Submit does nothing until a level is chosen. Without a valid phone number it
                // opens SetMobileActivity, and the dialog then appears via onGetPhoneNum once a
                // SubmitOrderPhoneNum event arrives.
                if (currentIndex != -1) {
                    if (!TextUtils.isEmpty(submitPhontNum) && RegExUtil.matcbPhoneNum(submitPhontNum)) {
                        showConfirmDialog();
                    } else {
                        Intent intent = new Intent(RequirementSubmitActivity.this, SetMobileActivity.class);
                        startActivity(intent);
                    }
                }
                break;
        }
    }

    /**
     * Asks for confirmation before sending the order; only the OK button calls submitOrder, and
     * both buttons dismiss the dialog first.
     */
    public void showConfirmDialog() {
        CommonDialog dialog = new CommonDialog(RequirementSubmitActivity.this, null, "需求提交后需等待定制师接单\n超过24小时未接单，订单将自动取消");
        dialog.show();
        dialog.setCancelText("暂不");
        dialog.setOkButtonText("确认提交");
        dialog.getOkButton().setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

        dialog.setOkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                submitOrder();
            }
        });
        dialog.setCancelButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Posts the order as task 123, sending route fields only when a route exists and order_type
     * only for group designers. Dates come from the first and last entries of the date list.
     * Either designer_id or the chosen level's designer_type is sent, so currentIndex must be
     * valid when there is no designer. The progress overlay stays visible until onSuccess or
     * onFail hides it.
     */
    private void submitOrder() {
        HttpTask orderTask = new HttpTask(123, "httpPost", SaveOrderBean.class, taskListener, "https://api.travel.example/v3/tripapi/saveorder");
        orderTask.setAvailable(true);
        // Sets the task's HTTP mode to the String variant.
        orderTask.model = BaseTask.HTTPMODEL.String;
        if (destinationBean.routeInfo != null) {
            orderTask.putParam("route_id", destinationBean.routeInfo.route_id);
            orderTask.putParam("custom_route_type", "33");
        }
        if (designerInfo != null && ConvertUtils.stringToInt(designerInfo.service_type) == Constants.DesignerConstants.SERVICE_TYPE_GROUP) {
            orderTask.putParam("order_type", "8");
        }
        orderTask.putParam("start_date", sf2.format(destinationBean.dateBean.getDate().get(0)));
        orderTask.putParam("end_date", sf2.format(destinationBean.dateBean.getDate().get(destinationBean.dateBean.getDate().size() - 1)));
        orderTask.putParam("destination", ListUtils.join(destinationIDs, ","));
        orderTask.putParam("undestination", ListUtils.join(undestinationIDs, ","));
        orderTask.putParam("order_phone", submitPhontNum);
        orderTask.putParam("channel", "chufabaAndroid");

        if (designerInfo != null) {
            orderTask.putParam("designer_id", designerInfo.designer_id);
        } else {
            orderTask.putParam("designer_type", !ListUtils.isEmpty(serviceList) ? serviceList.get(currentIndex).getDesigner_type() : "");
        }

        ChufabaApplication.app.addTask(orderTask);
        login_dialog_progress_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Task 101 closes the spinner, keeps the fetched designer only if the response has data, and
     * then always binds the screen. Every other task code is treated as the order result.
     */
    @Override
    public void onSuccess(BaseTask task, Object obj) {
        super.onSuccess(task, obj);
        if (task.code == 101) {
            onDismissProgressBar();
            if (obj instanceof DesignerInfoBean) {
                DesignerInfoBean.DesignerItemBean designerInfoBean = ((DesignerInfoBean) obj).data;
                if (designerInfoBean != null) {
                    designerInfo = new DesignerInfo.DesignerDetailInfo(designerInfoBean);
                }
            }
            initData();
        } else {
            login_dialog_progress_layout.setVisibility(View.GONE);
            // A code of 1 means the order was accepted; any other code shows the server's message
            // and leaves the user on this screen.
            SaveOrderBean saveOrderBean = (SaveOrderBean) obj;
            if (saveOrderBean.getCode() == 1) {
                ToastUtils.showMessage("下单成功");
                // Closes the activities registered through CustomOrderActUtils, including this
                // one, before opening the order page.
                CustomOrderActUtils.finish();
                // When the plan screen is active, CLEAR_TOP with SINGLE_TOP brings its existing
                // instance forward, and the order web page opens above it, so Back returns to the
                // plan rather than the request flow.
                if (PlanDetailActivity.sCityQueryActive) {
                    Intent []actitivites = new Intent[2];
                    actitivites[0] = new Intent(this, PlanDetailActivity.class);
                    actitivites[0].setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    actitivites[1] = new Intent(this, WebViewActivity.class);
                    actitivites[1].putExtra(WebViewActivity.EXTRA_URL, "http://m.travel.example/order/#/order");
                    actitivites[1].putExtra(WebViewActivity.EXTRA_TITLE, "定制订单");
                    actitivites[1].putExtra(WebViewActivity.EXTRA_NO_NAVIGATION, true);
                    actitivites[1].putExtra("showNavigationBar",true);
                    startActivities(actitivites);
                } else {
                    WebViewActivity.start(this, "定制订单", "http://m.travel.example/order/#/order");
                }
            } else {
                ToastUtils.showMessage(saveOrderBean.getMsg());
            }
        }
    }

    /**
     * A failed designer fetch still binds the screen; designerInfo stays null, so the level list
     * is shown instead of the designer card. A failed order only hides the overlay and shows a
     * network toast.
     */
    @Override
    public void onFail(BaseTask task, Exception e) {
        super.onFail(task, e);
        if (task.code == 101) {
            onDismissProgressBar();
            initData();
        } else {
            login_dialog_progress_layout.setVisibility(View.GONE);
            ToastUtils.showMessage("请求失败，请检查网络");
        }
    }

    /**
     * Unregisters from CustomOrderActUtils before teardown so a later finish() there does not
     * reach this destroyed activity.
     */
    @Override
    protected void onDestroy() {
        CustomOrderActUtils.remove(this);
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread, so the new Handler posts on the main looper. The 300 ms delay lets
     * the returning screen settle before the dialog appears. The stored number is reused by later
     * submit taps and sent as order_phone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetPhoneNum(EventBusModel.SubmitOrderPhoneNum phoneNum) {
        submitPhontNum = phoneNum.phone;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showConfirmDialog();
            }
        }, 300);

    }
}
