package com.jalrarex.chufaba.moudles.custom.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.moudles.custom.activity.CalendarActivity;
import com.jalrarex.chufaba.moudles.custom.activity.SelectDestinationActivity;
import com.jalrarex.chufaba.moudles.custom.model.DesignerHomeBean;
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean;
import com.jalrarex.chufaba.moudles.custom.model.HomeDataBean;
import com.jalrarex.chufaba.moudles.custom.model.StatisticsBean;
import com.jalrarex.chufaba.moudles.custom.service.StatisticsService;
import com.jalrarex.chufaba.moudles.custom.utils.PreferencesUtils;
import com.jalrarex.chufaba.moudles.custom.utils.ViewBgUtils;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.utils.AndroidPlatformUtil;
import com.jalrarex.common.utils.ConvertUtils;
import com.jalrarex.common.utils.ListUtils;
import com.jalrarex.common.utils.SpannableStringUtils;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;

public class HomeRecommendAdapter {

    /**
     * Type codes compared with the integer parsed from articleInfo.type; a code outside 2..6 makes
     * bindView return null.
     */
    public static final int RECOMMEND_TYPE_BEST_SCHEDULE = 2;
    public static final int RECOMMEND_TYPE_SCHEDULE = 3;
    public static final int RECOMMEND_TYPE_TOPIC = 4;
    public static final int RECOMMEND_TYPE_DESIGNER = 5;
    public static final int   RECOMMEND_TYPE_OTHER         = 6;
    /**
     * Card width is the screen width minus 48dp, computed once when the class is loaded, so later
     * screen changes are not picked up. At density 3 on a 1080px screen it is 1080 - 144 = 936px.
     */
    public static       int   iconWidth                    =
            AndroidPlatformUtil.getDeviceScreenWidth() - AndroidPlatformUtil.dpToPx(48);
    /**
     * Card height is 4/3 of the width, giving a portrait card: 936px wide gives 1248px, truncated
     * to an int.
     */
    public static       int   iconHeight                   = (int) (iconWidth * 4f / 3f);
    /**
     * Scheme marker for links that open a WeChat mini program instead of a web page; isXcx,
     * getAppId and getPath all strip exactly this many leading characters.
     */
    public static final String prefix                      = "xcx://";
    /**
     * Shared by all cards for the life of the process: addClickEvent appends to it and commitEvent
     * drains it, so events from several cards pile up until a commit.
     */
    public static StatisticsBean eventInfo = new StatisticsBean();

    /**
     * Dispatches on the parsed type code. Any other code falls through the default branch and
     * returns null, so callers must check the result before adding it to a parent.
     */
    public static View bindView(Context context, HomeDataBean.RecommendedArticlesBean articleInfo) {
        View result = null;
        switch (ConvertUtils.stringToInt(articleInfo.type)) {
            case RECOMMEND_TYPE_BEST_SCHEDULE:
                result = setBestScheduleData(context, articleInfo);
                break;
            case RECOMMEND_TYPE_SCHEDULE:
                result = setScheduleData(context, articleInfo);
                break;
            case RECOMMEND_TYPE_TOPIC:
                result = setTopicData(context, articleInfo);
                break;
            case RECOMMEND_TYPE_DESIGNER:
                result = setDesignerData(context, articleInfo);
                break;
            case RECOMMEND_TYPE_OTHER:
                result = setOtherData(context, articleInfo);
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Builds a designer card. Only the first entry of recommended_designers is shown. The designer
     * row and customize button are set up only when that list is non-empty, but the whole card
     * always opens the article page.
     */
    private static View setDesignerData(final Context context, final HomeDataBean.RecommendedArticlesBean articleInfo) {
        View view = View.inflate(context, R.layout.item_recommend_designer_layout, null);
        TextView typeText = (TextView) view.findViewById(R.id.type_text);
        TextView gradeText = (TextView) view.findViewById(R.id.grade_text);
        TextView titleText = (TextView) view.findViewById(R.id.title_text);
        TextView designerNameText = (TextView) view.findViewById(R.id.designer_name_text);
        TextView designerLevelText = (TextView) view.findViewById(R.id.designer_level_text);
        TextView customizeText = (TextView) view.findViewById(R.id.customize_text);
        NetworkImageView articleImage = (NetworkImageView) view.findViewById(R.id.article_image);
        NetworkImageView designerIcon = (NetworkImageView) view.findViewById(R.id.designer_icon);
        View designerLayout = view.findViewById(R.id.designer_layout);
        View contentLayout = view.findViewById(com.jalrarex.chufaba.R.id.content_layout);
        int edgeColor = context.getResources().getColor(R.color.x3);
        // The customize button gets a white rounded rectangle with an 18dp corner radius.
        ViewBgUtils.setShapeBg(customizeText, GradientDrawable.RECTANGLE,
                Color.WHITE, AndroidPlatformUtil.dpToPx(18));
        // The three-stop vertical gradient shades the top and bottom edges with colour x3 and
        // leaves the middle transparent, with 16dp corners.
        ViewBgUtils.setShapeBg(contentLayout, GradientDrawable.RECTANGLE,
                                   GradientDrawable.Orientation.TOP_BOTTOM,
                                   new int[]{edgeColor, Color.TRANSPARENT, edgeColor},
                                   AndroidPlatformUtil.dpToPx(16));
        articleImage.displayImage(articleInfo.cover_image, iconWidth, iconHeight, true);
        typeText.setText(articleInfo.type_title);
        titleText.setText(articleInfo.title);
        gradeText.setText(articleInfo.journal_no);
        // Sets the special font face on the issue-number text after its value is assigned.
        ChufabaApplication.setFontApe(gradeText);
        // An empty or null designer list leaves the avatar, name and level views as inflated.
        if (!ListUtils.isEmpty(articleInfo.recommended_designers)) {
            int avatarSize = AndroidPlatformUtil.dpToPx(42);
            final HomeDataBean.RecommendedDesignersBean
                    designerInfo =
                    articleInfo.recommended_designers.get(0);
            designerIcon.displayImage(designerInfo.image, avatarSize, avatarSize, true);
            designerNameText.setText(designerInfo.name);
            designerLevelText.setText(designerInfo.level_name);
            designerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            // Records a designer click event for this article and designer id before navigating,
            // so the event is counted even if the next screen is backed out of.
            customizeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addClickEvent(StatisticsBean.ArticleClickBean.EVENT_TYPE_DESIGNER,
                                   articleInfo.id,
                                   designerInfo.designer_id);
                    // Copies the designer's display fields into a DesignerHomeItemBean so the
                    // destination picker can show who the custom trip is with; the article summary
                    // and designer id are passed alongside it.
                    DesignerHomeBean.DesignerHomeItemBean
                            designerHomeItemBean =
                            new DesignerHomeBean.DesignerHomeItemBean(designerInfo.name,
                                                                      designerInfo.image,
                                                                      designerInfo.level_name,
                                                                      designerInfo.level_icon,
                                                                      designerInfo.service_price,
                                                                      designerInfo.service_type);
                    SelectDestinationActivity.enter(context, designerHomeItemBean, articleInfo.summary, designerInfo.designer_id);
                }
            });
        }
        // Tapping anywhere else on the card opens the article's target_uri in the shareable web
        // view, using the title and cover image as share content.
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewActivity.startWithShare(context, articleInfo.title, articleInfo.target_uri, articleInfo.cover_image);
            }
        });
        return view;
    }

    /**
     * Builds a topic card. Up to five overlapping circular designer avatars are placed in a
     * FrameLayout, and a caption names at most two designers followed by the total count in bold.
     */
    private static View setTopicData(final Context context, final HomeDataBean.RecommendedArticlesBean articleInfo) {
        View view = View.inflate(context, R.layout.item_recommend_topic_layout, null);
        NetworkImageView articleImage = (NetworkImageView) view.findViewById(R.id.article_image);
        TextView typeTitleText = (TextView) view.findViewById(R.id.type_title_text);
        TextView titleText = (TextView) view.findViewById(R.id.title_text);
        TextView designerText = (TextView) view.findViewById(R.id.designer_text);
        FrameLayout designerLayout = (FrameLayout) view.findViewById(R.id.designer_layout);
        View contentLayout = view.findViewById(com.jalrarex.chufaba.R.id.content_layout);
        int edgeColor = context.getResources().getColor(R.color.x3);
        ViewBgUtils.setShapeBg(contentLayout, GradientDrawable.RECTANGLE,
                                   GradientDrawable.Orientation.TOP_BOTTOM,
                                   new int[]{edgeColor, Color.TRANSPARENT, edgeColor},
                                   AndroidPlatformUtil.dpToPx(16));
        articleImage.displayImage(articleInfo.cover_image, iconWidth, iconHeight, true);
        typeTitleText.setText(articleInfo.type_title);
        titleText.setText(articleInfo.title);
        if (!ListUtils.isEmpty(articleInfo.recommended_designers)) {
            // Avatars are 66dp with a 3dp white border, so at density 3 they are 198px with a 9px
            // border.
            int avatarSize = AndroidPlatformUtil.dpToPx(66);
            int border = AndroidPlatformUtil.dpToPx(3);
            // Horizontal step between avatar left edges. The width left after 96dp of padding and
            // five avatars is split over four gaps, then one avatar width is added. At density 3
            // on 1080px: avatarSize 198, (1080 - 288 - 990) / 4 = -49, so the step is 149 and
            // neighbours overlap by 49px.
            int delta = (AndroidPlatformUtil.getDeviceScreenWidth()
                    - AndroidPlatformUtil.dpToPx(96)
                    - avatarSize * 5) / 4;
            delta += avatarSize;
            // At most five icons are placed, but the caption count below uses the full list size;
            // with 8 designers five icons show and the text reports 8.
            int count = Math.min(articleInfo.recommended_designers.size(), 5);
            StringBuilder designerStr = new StringBuilder();
            String imageUrl = avatarSize + "x" + avatarSize;
            // Icons are added from last to first so the first designer is drawn on top
            for (int i = count - 1; i >= 0; i--) {
                // Only indices 1 and 0 contribute names. Because the loop runs downward, the
                // second designer's name comes before the first's: for A, B, C the text becomes
                // "B、A" once the trailing separator is removed.
                if (i < 2) {
                    designerStr.append(articleInfo.recommended_designers.get(i).name).append("、");
                }
                NetworkImageView designerIcon = new NetworkImageView(context);
                // The fifth slot (index 4) shows a fixed "more" image instead of a designer's
                // avatar and gets no border or click listener.
                if (i == 4) {
                    designerIcon.setImageResource(R.drawable.more_designer_icon);
                } else {
                    designerIcon.setShape(NetworkImageView.SHAPE_CIRCLE);
                    designerIcon.setBorderWidth(border);
                    designerIcon.setBorderColor(Color.WHITE);
                    designerIcon.displayImage(articleInfo.recommended_designers.get(i).image, true);
                    designerIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                }
                FrameLayout.LayoutParams
                        layoutParams =
                        new FrameLayout.LayoutParams(avatarSize, avatarSize);
                // Each icon's left margin is its index times the step, so index 0 sits at the left
                // edge. Later-added icons draw above earlier ones, which is why adding in reverse
                // leaves the first avatar on top.
                layoutParams.leftMargin = delta * i;
                designerLayout.addView(designerIcon, layoutParams);
            }
            // Drops the trailing separator appended after the last name. A single-designer list
            // still enters here because index 0 always appends.
            if (designerStr.length() > 0) {
                designerStr.deleteCharAt(designerStr.length() - 1);
            }
            designerStr.append("...等");
            // Records where the count will start, so that only the digits appended next are styled
            // bold.
            int color1EndSize = designerStr.length();
            String color1Str = articleInfo.recommended_designers.size() + "";
            designerStr.append(color1Str).append("名定制师被推荐");
            SpannableStringUtils.setText(designerText,
                                         designerStr,
                                         SpannableStringUtils.TYPE_STYLE,
                                         Typeface.BOLD,
                                         color1EndSize,
                                         color1Str.length());
        }
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewActivity.startWithShare(context, articleInfo.title, articleInfo.target_uri, articleInfo.cover_image);
            }
        });
        return view;
    }

    /**
     * Builds a featured-route card for the first entry of recommended_routes. It shows destination
     * and day count lines. Its customize button opens the calendar flow when the route has
     * destination cities, and the destination picker otherwise.
     */
    private static View setBestScheduleData(final Context context, final HomeDataBean.RecommendedArticlesBean articleInfo) {
        View view = View.inflate(context, R.layout.item_best_schedule_layout, null);
        NetworkImageView articleImage = (NetworkImageView) view.findViewById(R.id.article_image);
        TextView typeTitleText = (TextView) view.findViewById(R.id.type_title_text);
        TextView titleText = (TextView) view.findViewById(R.id.title_text);
        TextView routeTitleText = (TextView) view.findViewById(R.id.route_title_text);
        TextView destinationText = (TextView) view.findViewById(com.jalrarex.chufaba.R.id.destination_text);
        TextView travelDateText = (TextView) view.findViewById(R.id.travel_date_text);
        TextView customizeText = (TextView) view.findViewById(R.id.customize_text);
        View scheduleInfoLayout = view.findViewById(R.id.schedule_info_layout);
        View contentLayout = view.findViewById(com.jalrarex.chufaba.R.id.content_layout);
        int radius = AndroidPlatformUtil.dpToPx(16);
        // Only the bottom two corners of the info panel are rounded; the radii array lists x/y
        // pairs for top-left, top-right, bottom-right and bottom-left.
        ViewBgUtils.setShapeBg(scheduleInfoLayout, GradientDrawable.RECTANGLE,
                Color.WHITE, new float[]{0, 0, 0, 0, radius, radius, radius, radius});
        ViewBgUtils.setShapeBg(contentLayout, GradientDrawable.RECTANGLE,
                               GradientDrawable.Orientation.TOP_BOTTOM,
                               new int[]{context.getResources().getColor(
                                       R.color.x3),
                                         Color.TRANSPARENT},
                               AndroidPlatformUtil.dpToPx(16));
        // The customize button gets an 18dp-radius shadowed background with a 3dp shadow, offset
        // 3dp downward and not sideways.
        ShadowDrawable.setShadowDrawable(customizeText,
                context.getResources().getColor(
                    R.color.z1),
                AndroidPlatformUtil.dpToPx(18),
                context.getResources().getColor(
                    R.color.z4_30),
                AndroidPlatformUtil.dpToPx(3),
                0,
                AndroidPlatformUtil.dpToPx(3));
        // The cover is 120dp shorter than the standard card so the route panel fits below it: 1248
        // - 360 = 888px at density 3.
        int imageHeight = iconHeight - AndroidPlatformUtil.dpToPx(120);
        articleImage.displayImage(articleInfo.cover_image, iconWidth, imageHeight, true);
        typeTitleText.setText(articleInfo.type_title);
        titleText.setText(articleInfo.title);
        if (!ListUtils.isEmpty(articleInfo.recommended_routes)) {
            final HomeDataBean.RecommendedRoutesBean routeInfo = articleInfo.recommended_routes.get(0);
            // One 6dp dot drawable with fixed bounds is set as the left compound drawable of both
            // the destination and the day-count lines; setCompoundDrawables needs the bounds to be
            // set first.
            Drawable drawable = ViewBgUtils.getDrawable(GradientDrawable.OVAL,
                                                        context.getResources().getColor(R.color.b2),
                                                        Color.TRANSPARENT);
            int size = AndroidPlatformUtil.dpToPx(6);
            int padding = AndroidPlatformUtil.dpToPx(10);
            drawable.setBounds(0, 0, size, size);
            destinationText.setCompoundDrawablePadding(padding);
            destinationText.setCompoundDrawables(drawable, null, null, null);
            travelDateText.setCompoundDrawablePadding(padding);
            travelDateText.setCompoundDrawables(drawable, null, null, null);
            // The one builder is reused for both lines: setLength(0) clears it after the
            // destination text has been handed over, before the day text is built.
            StringBuilder textStr = new StringBuilder();
            routeTitleText.setText(routeInfo.route_title);

            textStr.append("目的地：");
            // Collects the route's cities as destination items while the text is built, so the
            // customize click can hand them on without walking the list again.
            final DestinationBean destinationBean = new DestinationBean();
            if (!ListUtils.isEmpty(routeInfo.target_city_info)) {
                destinationBean.data = new ArrayList<DestinationBean.DestinationItemBean>();
                for (HomeDataBean.TargetCityInfoBean cityInfoBean : routeInfo.target_city_info) {
                    textStr.append(cityInfoBean.place_name).append("、");
                    destinationBean.data.add(new DestinationBean.DestinationItemBean(
                            cityInfoBean.place_id, cityInfoBean.place_name));
                }
                // The four-character label leaves length 4, so more than 5 means at least one city
                // text plus separator was added, and the trailing separator is removed. A single
                // empty place name gives exactly 5 and keeps its separator.
                if (textStr.length() > 5) {
                    textStr.deleteCharAt(textStr.length() - 1);
                }
            }
            // Bolds only the first four characters, which is the destination label itself; the
            // city names stay normal weight.
            SpannableStringUtils.setText(destinationText,
                    textStr,
                    SpannableStringUtils.TYPE_STYLE,
                    Typeface.BOLD,
                    0,
                    4);

            // The day count is parsed to an int before display, and the three-character label
            // prefix is bolded the same way as the destination line.
            int daysTotal = ConvertUtils.stringToInt(routeInfo.days_total);
            textStr.setLength(0);
            textStr.append("天数：").append(daysTotal).append("天");
            SpannableStringUtils.setText(travelDateText,
                    textStr,
                    SpannableStringUtils.TYPE_STYLE,
                    Typeface.BOLD,
                    0,
                    3);

            // Tapping the route panel opens the route's own page with its title and icon, not the
            // article page.
            scheduleInfoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WebViewActivity.startWithShareAndDesc(context, routeInfo.route_title, null, routeInfo.route_url, routeInfo.route_icon);
                }
            });
            customizeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With no destination cities there is nothing to pre-fill, so the user is sent
                    // to pick destinations from scratch. Otherwise the calendar step opens
                    // directly.
                    if (!ListUtils.isEmpty(destinationBean.data)) {
                        // route_order_info is looked up by trip_route_id. When an entry exists it
                        // is updated in place with this route's title and icon, and attached to
                        // the destination bean together with its designer id if that id is
                        // non-empty.
                        HomeDataBean.RouteInfoBean
                                routeInfoBean =
                                articleInfo.route_order_info == null ? null
                                        : articleInfo.route_order_info.get(routeInfo.trip_route_id);
                        if (routeInfoBean != null) {
                            routeInfoBean.setRouteData(routeInfo.route_title, routeInfo.route_icon);
                            if (!TextUtils.isEmpty(routeInfoBean.designer_id)) {
                                destinationBean.designer_id = routeInfoBean.designer_id;
                            }
                            destinationBean.routeInfoBean = routeInfoBean;
                        }
                        CalendarActivity.enter(context, destinationBean);
                    } else {
                        context.startActivity(new Intent(context, SelectDestinationActivity.class));
                    }
                }
            });
        }
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewActivity.startWithShare(context, articleInfo.title, articleInfo.target_uri, articleInfo.cover_image);
            }
        });
        return view;
    }

    /**
     * Builds a multi-route card that lists up to three routes as rows and summarizes any remainder
     * in a "more" line. Each row opens the route page, and its customize button runs the same
     * destination or calendar choice as the featured card.
     */
    private static View setScheduleData(final Context context, final HomeDataBean.RecommendedArticlesBean articleInfo) {
        View view = View.inflate(context, R.layout.item_recommend_schedule_layout, null);
        NetworkImageView scheduleImage = (NetworkImageView) view.findViewById(R.id.schedule_image);
        TextView typeTitleText = (TextView) view.findViewById(R.id.type_title_text);
        TextView titleText = (TextView) view.findViewById(R.id.title_text);
        View scheduleImageLayout = view.findViewById(R.id.schedule_image_layout);
        View contentLayout = view.findViewById(com.jalrarex.chufaba.R.id.content_layout);
        TextView moreScheduleText = (TextView) view.findViewById(R.id.more_schedule_text);
        LinearLayout scheduleLayout = (LinearLayout) view.findViewById(com.jalrarex.chufaba.R.id.schedule_layout);
        LinearLayout.LayoutParams
                imageLayoutParams =
                (LinearLayout.LayoutParams) scheduleImageLayout.getLayoutParams();
        // The header image area is 280dp shorter than the standard card height: 1248 - 840 = 408px
        // at density 3. The cover image is loaded at that same height below.
        imageLayoutParams.height = iconHeight - AndroidPlatformUtil.dpToPx(280);
        scheduleImageLayout.setLayoutParams(imageLayoutParams);
        int radius = AndroidPlatformUtil.dpToPx(18);
        // The coloured header keeps rounded top corners and the white route list keeps rounded
        // bottom corners, so together they form one rounded card.
        ViewBgUtils.setShapeBg(contentLayout, GradientDrawable.RECTANGLE,
                               context.getResources().getColor(R.color.x3),
                               new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        ViewBgUtils.setShapeBg(scheduleLayout, GradientDrawable.RECTANGLE,
                               Color.WHITE, new float[]{0, 0, 0, 0, radius, radius, radius, radius});
        // A single b8-coloured rounded drawable is created once and used as the background of
        // every row's customize button.
        Drawable drawable = ViewBgUtils.getDrawable(GradientDrawable.RECTANGLE,
                                                    context.getResources().getColor(R.color.b8),
                                                    AndroidPlatformUtil.dpToPx(18));
        scheduleImage.displayImage(articleInfo.cover_image, iconWidth, imageLayoutParams.height, true);
        typeTitleText.setText(articleInfo.type_title);
        titleText.setText(articleInfo.title);
        if (!ListUtils.isEmpty(articleInfo.recommended_routes)) {
            // Rows are capped at three, and each row is given a fixed 78dp height at full width.
            int maxCount = Math.min(articleInfo.recommended_routes.size(), 3);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                   AndroidPlatformUtil.dpToPx(78));
            for (int i = 0; i < maxCount; i++) {
                final HomeDataBean.RecommendedRoutesBean scheduleInfo = articleInfo.recommended_routes.get(i);
                View scheduleView = View.inflate(context, R.layout.item_home_schedule_layout, null);
                NetworkImageView scheduleIcon = (NetworkImageView) scheduleView.findViewById(com.jalrarex.chufaba.R.id.schedule_icon);
                TextView scheduleTitleText = (TextView) scheduleView.findViewById(R.id.schedule_title_text);
                // Each row's views are fresh locals and its listeners capture that row's
                // scheduleInfo, so every row keeps its own route.
                final TextView customizeText = (TextView) scheduleView.findViewById(R.id.customize_text);
                customizeText.setBackgroundDrawable(drawable);
                scheduleIcon.displayImage(scheduleInfo.route_icon, true);
                scheduleTitleText.setText(scheduleInfo.route_title);
                scheduleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WebViewActivity.startWithShareAndDesc(context, scheduleInfo.route_title, null, scheduleInfo.route_url, scheduleInfo.route_icon);
                    }
                });
                customizeText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Records a route click event under this article and route id before
                        // deciding where to navigate.
                        addClickEvent(StatisticsBean.ArticleClickBean.EVENT_TYPE_ROUTE,
                                      articleInfo.id,
                                      scheduleInfo.trip_route_id);
                        // A new DestinationBean is built on every click from the route's cities,
                        // so repeated taps do not add to a previous list.
                        DestinationBean destinationBean = new DestinationBean();
                        if (!ListUtils.isEmpty(scheduleInfo.target_city_info)) {
                            destinationBean.data = new ArrayList<DestinationBean.DestinationItemBean>();
                            for (HomeDataBean.TargetCityInfoBean cityInfoBean : scheduleInfo.target_city_info) {
                                destinationBean.data.add(new DestinationBean.DestinationItemBean(
                                        cityInfoBean.place_id, cityInfoBean.place_name));
                            }
                        }
                        if (!ListUtils.isEmpty(destinationBean.data)) {
                            HomeDataBean.RouteInfoBean routeInfoBean = articleInfo.route_order_info == null ? null
                                                    : articleInfo.route_order_info.get(scheduleInfo.trip_route_id);
                            if (routeInfoBean != null) {
                                routeInfoBean.setRouteData(scheduleInfo.route_title, scheduleInfo.route_icon);
                                if (!TextUtils.isEmpty(routeInfoBean.designer_id)) {
                                    destinationBean.designer_id = routeInfoBean.designer_id;
                                }
                                destinationBean.routeInfoBean = routeInfoBean;
                            }
                            CalendarActivity.enter(context, destinationBean);
                        } else {
                            context.startActivity(new Intent(context, SelectDestinationActivity.class));
                        }
                    }
                });
                // Rows are inserted at positions 0..2 in order, ahead of any children the inflated
                // layout already holds.
                scheduleLayout.addView(scheduleView, i, layoutParams);
            }
            // With 5 routes three are shown and the line reads 2 more. With 3 or fewer, the line
            // falls back to the text without a count.
            int moreCount = articleInfo.recommended_routes.size();
            if (moreCount > 3) {
                moreCount -= 3;
                moreScheduleText.setText("更多" + moreCount + "条路线被推荐...");
            } else {
                moreScheduleText.setText("更多路线被推荐...");
            }
            moreScheduleText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WebViewActivity.startWithShare(context, articleInfo.title, articleInfo.target_uri, articleInfo.cover_image);
                }
            });
        }
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WebViewActivity.startWithShare(context, articleInfo.title, articleInfo.target_uri, articleInfo.cover_image);
            }
        });
        return view;
    }

    /**
     * Builds a plain image card in code rather than from a layout. The padding is 48dp on each
     * side, 24dp on top and 72dp at the bottom, over a shadow background; the rounded cover image
     * fills it and uses a placeholder while loading and on failure.
     */
    private static View setOtherData(final Context mContext, final HomeDataBean.RecommendedArticlesBean articleInfo) {
        FrameLayout frameLayout = new FrameLayout(mContext);
        int padding = AndroidPlatformUtil.dpToPx(24);
        frameLayout.setPadding(padding * 2, padding, padding * 2, padding * 3);
        frameLayout.setBackgroundResource(R.drawable.shadow_l);
        NetworkImageView imageView = new NetworkImageView(mContext);
        imageView.setShape(NetworkImageView.SHAPE_ROUND_RECT);
        imageView.setRadius(AndroidPlatformUtil.dpToPx(16));
        imageView.displayImage(articleInfo.cover_image,
                                R.drawable.default_placeholder_image,
                                R.drawable.default_placeholder_image,
                                iconWidth,
                                iconHeight);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mini-program links are split into the app id and the page path. Any other
                // target, including an empty one, opens in the web view.
                if (isXcx(articleInfo.target_uri)) {
                    enterMiniProgram(mContext,
                            getAppId(articleInfo.target_uri),
                            getPath(articleInfo.target_uri));
                } else {
                    WebViewActivity.startWithShare(mContext, articleInfo.title, articleInfo.target_uri, articleInfo.cover_image);
                }
            }
        });
        frameLayout.addView(imageView);
        return frameLayout;
    }

    /**
     * Every tracked click adds both a click entry carrying the type and route or designer id, and
     * an order entry carrying the article id.
     */
    private static void addClickEvent(int type, String articleId, String routeId) {
        eventInfo.addClickEvent(new StatisticsBean.ArticleClickBean(articleId, type, routeId));
        eventInfo.addOrderEvent(new StatisticsBean.ArticleOrderBean(articleId));
    }

    /**
     * Serializes the events to preferences before handing them to StatisticsService and clearing
     * them. The cleared object is the same one passed to enter, so a later clear or add affects it
     * too.
     */
    public static void commitEvent(Context mContext) {
        PreferencesUtils.putString("key_article_statistics", eventInfo.toJson());
        StatisticsService.enter(mContext, eventInfo);
        eventInfo.clear();
    }

    // Uri form: xcx://<appId>[@...]/<path>
    public static String getAppId(String contentUri) {
        String appId = "";
        String[] names = contentUri.substring(prefix.length()).split("/");
        if (names != null && names.length > 0) {
            String[] ids = names[0].split("@");
            if (ids != null && ids.length > 0) {
                appId = ids[0];
            }
        }
        return appId;
    }

    public static String getPath(String contentUri) {
        String path = "";
        String[] names = contentUri.substring(prefix.length()).split("/");
        if (names != null && names.length > 0) {
            // Skips the prefix, the first segment and the one '/' after it. isXcx guarantees that
            // '/' exists, so the start index never passes the end of the string.
            path = contentUri.substring(prefix.length() + names[0].length() + 1);
        }
        return path;
    }


    /**
     * True only for non-empty links that begin with the prefix and contain a '/' after it, which
     * is the condition getPath needs.
     */
    public static boolean isXcx(String contentUri) {
        return !TextUtils.isEmpty(contentUri)
                && contentUri.startsWith(prefix)
                && contentUri.substring(prefix.length()).contains("/");
    }

    /**
     * userName receives the mini program's id from getAppId, and the request always targets the
     * release build of the mini program.
     */
    public static void enterMiniProgram(Context mContext, String userName, String path) {
        IWXAPI api = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID");
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        // sendReq returning false is treated as WeChat not being available, and a toast is shown
        // instead of opening anything.
        if (!api.sendReq(req)) {
            ToastUtils.showMessage("请先安装微信");
        }
    }
}
