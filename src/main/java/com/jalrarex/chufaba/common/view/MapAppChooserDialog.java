/*
 * Shows a dialog of up to three map apps and, when one is tapped, starts route directions from the
 * current position to a destination, either in that app or in a web page. onCreate inflates the
 * layout, then setupItems asks loadMapApps for entries. loadMapApps checks each provider's package
 * against a package-name cache that isPackageInstalled fills. Each bound row is tagged with its
 * index in mapApps; a tap dismisses the dialog and passes that index to selectListener, which
 * builds a provider-specific Intent from position and destination. Google is offered as the
 * installed app or, when it is absent, as a web page, while Baidu and Gaode appear only when their
 * packages are installed.
 */
package com.jalrarex.chufaba.common.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.VO.PositionVO;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class MapAppChooserDialog extends Dialog {

    private final String TAG = MapAppChooserDialog.class.getSimpleName();

    /**
     * Kept for the package manager, string resources and startActivity; none of the launched
     * Intents gets extra flags, so this context is the one that starts them.
     */
    private Context context;

    private TextView titleView;
    private LinearLayout rootLayout;
    /**
     * Read only when an entry is chosen, so both must be non-null by then; their latitude and
     * longitude go straight into the route URIs.
     */
    private PositionVO position;
    private Location destination;
    /**
     * Labels also act as keys: the selection handler tells the Google app entry from the web entry
     * by comparing the label with googleMapName, since both share the Google package name, so
     * editing either string changes which branch runs.
     */
    private final String googleMapName = "谷歌地图"; // 谷歌地图APP名称
    private final String googleWebMapName = "谷歌地图(Web)"; // WEB版谷歌地图名称
    private final String baiduMapName = "百度地图"; // 百度地图名称
    private final String gaodeMapName = "高德地图"; // 高德地图名称

    /**
     * Cache of installed package names, filled on demand by isPackageInstalled and emptied at the
     * start and end of loadMapApps, so each load queries the package manager once and keeps no
     * list afterwards.
     */
    private List<String> installedPackageNames = new ArrayList<>();

    /**
     * Order is Google, Baidu, Gaode with absent providers skipped; each entry's index equals the
     * tag of the row showing it, and selection reads entries by that index.
     */
    private List<MapAppInfo> mapApps = new ArrayList<>();   // 地图类型App

    /**
     * Only stores the arguments; views are not looked up until onCreate, which the platform runs
     * when the dialog is first shown.
     */
    public MapAppChooserDialog(Context context, PositionVO position, Location destination) {
        super(context, R.style.CommonDialog);
        this.context = context;
        this.position = position;
        this.destination = destination;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_map_app_dialog_layout);

        // bindViews must run first because setupItems reads titleView and rootLayout.
        bindViews();
        setupItems();
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.select_map_app_dialog_title_tv);
        rootLayout = (LinearLayout) findViewById(R.id.select_map_app_dialog_root_layout);
    }

    /**
     * Maps the loaded entries onto three fixed rows: the list holds at most three entries, one per
     * provider, and for n entries rows one to n get entry i's icon, label, tag i and the shared
     * click listener, while rows after n are hidden.
     */
    private void setupItems() {
        mapApps = loadMapApps();
        // Every row is made visible first so rows hidden by an earlier call, such as the reload
        // after a failed launch, reappear before the count decides which to hide again.
        findViewById(R.id.select_map_app_dialog_item_one_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.select_map_app_dialog_item_two_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.select_map_app_dialog_item_three_layout).setVisibility(View.VISIBLE);
        int size = mapApps.size();
        if (size == 3) {
            MapAppInfo mapAppInfo;
            View itemView;

            mapAppInfo = mapApps.get(0);
            itemView = findViewById(R.id.select_map_app_dialog_item_one_layout);
            // The tag is an Integer that the click listener unboxes as the index into mapApps.
            itemView.setTag(0);
            itemView.setOnClickListener(itemClickListener);
            ImageView iconOne = (ImageView) findViewById(R.id.select_map_app_dialog_item_one_icon);
            iconOne.setImageDrawable(mapAppInfo.icon);
            TextView titleOne = (TextView) findViewById(R.id.select_map_app_dialog_item_one_appname);
            titleOne.setText(mapAppInfo.label);

            mapAppInfo = mapApps.get(1);
            itemView = findViewById(R.id.select_map_app_dialog_item_two_layout);
            itemView.setTag(1);
            itemView.setOnClickListener(itemClickListener);
            ImageView iconTwo = (ImageView) findViewById(R.id.select_map_app_dialog_item_two_icon);
            iconTwo.setImageDrawable(mapAppInfo.icon);
            TextView titleTwo = (TextView) findViewById(R.id.select_map_app_dialog_item_two_appname);
            titleTwo.setText(mapAppInfo.label);

            mapAppInfo = mapApps.get(2);
            itemView = findViewById(R.id.select_map_app_dialog_item_three_layout);
            itemView.setTag(2);
            itemView.setOnClickListener(itemClickListener);
            ImageView iconThree = (ImageView) findViewById(R.id.select_map_app_dialog_item_three_icon);
            iconThree.setImageDrawable(mapAppInfo.icon);
            TextView titleThree = (TextView) findViewById(R.id.select_map_app_dialog_item_three_appname);
            titleThree.setText(mapAppInfo.label);
        } else if (size == 2) {
            findViewById(R.id.select_map_app_dialog_item_three_layout).setVisibility(View.GONE);

            MapAppInfo mapAppInfo;
            View itemView;

            mapAppInfo = mapApps.get(0);
            itemView = findViewById(R.id.select_map_app_dialog_item_one_layout);
            itemView.setTag(0);
            itemView.setOnClickListener(itemClickListener);
            ImageView iconOne = (ImageView) findViewById(R.id.select_map_app_dialog_item_one_icon);
            iconOne.setImageDrawable(mapAppInfo.icon);
            TextView titleOne = (TextView) findViewById(R.id.select_map_app_dialog_item_one_appname);
            titleOne.setText(mapAppInfo.label);

            mapAppInfo = mapApps.get(1);
            itemView = findViewById(R.id.select_map_app_dialog_item_two_layout);
            itemView.setTag(1);
            itemView.setOnClickListener(itemClickListener);
            ImageView iconTwo = (ImageView) findViewById(R.id.select_map_app_dialog_item_two_icon);
            iconTwo.setImageDrawable(mapAppInfo.icon);
            TextView titleTwo = (TextView) findViewById(R.id.select_map_app_dialog_item_two_appname);
            titleTwo.setText(mapAppInfo.label);
        } else if (size == 1) {
            findViewById(R.id.select_map_app_dialog_item_three_layout).setVisibility(View.GONE);
            findViewById(R.id.select_map_app_dialog_item_two_layout).setVisibility(View.GONE);
            View itemView = findViewById(R.id.select_map_app_dialog_item_one_layout);
            itemView.setTag(0);
            itemView.setOnClickListener(itemClickListener);

            MapAppInfo mapAppInfo = mapApps.get(0);
            ImageView icon = (ImageView) findViewById(R.id.select_map_app_dialog_item_one_icon);
            icon.setImageDrawable(mapAppInfo.icon);
            TextView title = (TextView) findViewById(R.id.select_map_app_dialog_item_one_appname);
            title.setText(mapAppInfo.label);
        }

        // A single row gets a width just wide enough for the title: its text width measured at
        // dpToPx(18) plus four times dpToPx(16); if the text measures 200 px and dpToPx(16) gives
        // 48, the width is 200 + 4 * 48 = 392 px. Two or three rows use a fixed 296 dp.
        if (size == 1) {
            int width = (int) (DisplayUtil.measureTextWidth(titleView.getText().toString(), DisplayUtil.dpToPx(18.0F)) +
                    DisplayUtil.dpToPx(16.0F) * 4);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rootLayout.getLayoutParams();
            layoutParams.width = width;
            rootLayout.setLayoutParams(layoutParams);
        } else {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rootLayout.getLayoutParams();
            layoutParams.width = DisplayUtil.dpToPx(296.0F);
            rootLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Only delegates to Dialog.show, which runs onCreate on the first call.
     */
    @Override
    public void show() {
        super.show();
    }

    /**
     * Builds a fresh list instead of changing mapApps; the caller assigns it. A provider reported
     * installed whose icon lookup throws NameNotFoundException is left out, because the add
     * follows the icon call inside the try.
     */
    private List<MapAppInfo> loadMapApps() {
        // Emptying the cache first makes isPackageInstalled query the package manager again, so
        // apps installed or removed since the last load are seen.
        installedPackageNames.clear();

        List<MapAppInfo> mapApps = new ArrayList<>();

        MapAppInfo mapAppInfo;
        PackageManager pkgManager = context.getPackageManager();

        // 谷歌地图
        if (isPackageInstalled(context.getString(R.string.package_name_google))) {
            mapAppInfo = new MapAppInfo();
            mapAppInfo.packageName = context.getString(R.string.package_name_google);
            try {
                mapAppInfo.icon = pkgManager.getApplicationIcon(mapAppInfo.packageName);
                mapAppInfo.label = googleMapName;
                mapApps.add(mapAppInfo);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            // 未安装谷歌地图时, 添加Web版谷歌地图选项(使用打开WEB页面方式)
            mapAppInfo = new MapAppInfo();
            mapAppInfo.packageName = context.getString(R.string.package_name_google);
            // The web entry keeps the Google package name but has a bundled icon and the web
            // label; that label alone later sends it to the browser page instead of the app.
            mapAppInfo.icon = context.getResources().getDrawable(R.drawable.icon_google_map);
            mapAppInfo.label = googleWebMapName;
            mapApps.add(mapAppInfo);
        }

        // 百度地图
        if (isPackageInstalled(context.getString(R.string.package_name_baidu))) {
            mapAppInfo = new MapAppInfo();
            mapAppInfo.packageName = context.getString(R.string.package_name_baidu);
            try {
                mapAppInfo.icon = pkgManager.getApplicationIcon(mapAppInfo.packageName);
                mapAppInfo.label = baiduMapName;
                mapApps.add(mapAppInfo);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // 高德地图
        if (isPackageInstalled(context.getString(R.string.package_name_gaode))) {
            mapAppInfo = new MapAppInfo();
            mapAppInfo.packageName = context.getString(R.string.package_name_gaode);
            try {
                mapAppInfo.icon = pkgManager.getApplicationIcon(mapAppInfo.packageName);
                mapAppInfo.label = gaodeMapName;
                mapApps.add(mapAppInfo);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Drops the package list once the three checks are done; the next load rebuilds it.
        installedPackageNames.clear();

        return mapApps;
    }

    /**
     * Returns false for a blank name without touching the cache. Otherwise it fills the cache from
     * getInstalledPackages(0) when empty and checks membership; if the manager returns no
     * packages, the cache stays empty and the next call queries again.
     */
    private boolean isPackageInstalled(String packageName) {
        boolean isInstalled = false;
        if (!StringUtils2.isBlank(packageName)) {
            if (installedPackageNames.size() == 0) {
                List<PackageInfo> packageInfos =
                        context.getPackageManager().getInstalledPackages(0);
                if (packageInfos != null) {
                    for (PackageInfo pkgInfo : packageInfos) {
                        installedPackageNames.add(pkgInfo.packageName);
                    }
                }
            }

            isInstalled = installedPackageNames.contains(packageName);
        }

        return isInstalled;
    }

    /**
     * Holder for one row: the package picks the launch branch, the icon and label are shown, and
     * the label also separates the Google app from its web entry.
     */
    public static class MapAppInfo {
        public String packageName;
        public Drawable icon;
        public String label;
    }

    /*************
     * 监听事件
     *************/

    // 单击监听
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A row with no tag, such as one setupItems never bound, is ignored.
            Object obj = v.getTag();
            if (obj != null) {
                int index = (int) obj;
                // Dismissing before the handler runs means its launch, or its reload after a
                // failed launch, happens with the dialog already closed.
                dismiss();
                if (selectListener != null) {
                    selectListener.onMapAppSelected(index);
                }
            }
        }
    };

    /**
     * Turns an index into a launch: it checks the index against mapApps and picks a branch by
     * package name. Google app and Gaode get a VIEW intent bound to their package, Baidu gets an
     * intent parsed with Intent.parseUri, and the Google web entry opens WebViewActivity and
     * returns at once, skipping the shared launch step below.
     */
    private OnMapAppSelectedListener selectListener = new OnMapAppSelectedListener() {
        @Override
        public void onMapAppSelected(int index) {
            if (index >= 0 && index < mapApps.size()) {
                MapAppInfo mapAppInfo = mapApps.get(index);
                if (mapAppInfo != null) {
                    Intent intent = null;
                    if (context.getString(R.string.package_name_google).equals(mapAppInfo.packageName)) {
                        // Both Google entries share the package name, so the label decides:
                        // googleMapName means the installed app, and any other label means the web
                        // page.
                        if (googleMapName.equals(mapAppInfo.label)) {
                            double srcLat = position.latitude;
                            double srcLng = position.longitude;
                            double desLat = destination.latitude;
                            double desLng = destination.longitude;
                            intent = new Intent();
                            // Coordinates use Java's default double-to-string form, so a position
                            // of 39.9, 116.4 gives saddr=39.9,116.4.
                            intent.setData(Uri.parse("http://maps.google.com/maps?saddr=" + srcLat + "," + srcLng + "&daddr=" + desLat +
                                    "," +
                                    desLng + "" + "&hl=zh&dirflg=r"));
                            intent.setAction("android.intent.action.VIEW");
                            intent.setPackage(context.getString(R.string.package_name_google));
                            intent.addCategory("android.intent.category.DEFAULT");
                        } else {
                            // 使用WEB请求谷歌地图
                            double srcLat = position.latitude;
                            double srcLng = position.longitude;
                            double desLat = destination.latitude;
                            double desLng = destination.longitude;
                            intent = new Intent(context, WebViewActivity.class);
                            intent.putExtra(WebViewActivity.EXTRA_TITLE, "路线导航");
                            String url = "http://ditu.google.cn/maps?saddr=" + srcLat + "," + srcLng + "&daddr=" + desLat + "," +
                                    desLng + "&z=15&dirflg=r&output=classic&dg=ctry";
                            intent.putExtra(WebViewActivity.EXTRA_URL, url);
                            intent.putExtra(WebViewActivity.EXTRA_NO_NAVIGATION, true);
                            intent.putExtra(WebViewActivity.EXTRA_NO_DARK_BAR, true);
                            // This launch is outside the try below, so a failure here does not
                            // trigger the reload.
                            context.startActivity(intent);
                            return;
                        }
                    } else if (context.getString(R.string.package_name_baidu).equals(mapAppInfo.packageName)) {
                        // 打开百度地图(公交方式)
                        try {
                            // The string uses the intent: URI form that parseUri reads, in which
                            // the part after #Intent; sets the scheme and the target package. The
                            // destination name is URI-encoded, so an & or | in it cannot split the
                            // query.
                            intent = Intent.parseUri("intent://map/direction?" +
                                    "origin=latlng:" + position.latitude
                                    + "," + position.longitude + "|name:当前位置" +
                                    "&destination=latlng:"
                                    + destination.latitude + "," +
                                    destination.longitude + "|name:" + Uri.encode(destination
                                    .getName()) +
                                    "&mode=transit&" +
                                    "src=" + context.getPackageName() +
                                    "#Intent;" +
                                    "scheme=bdapp;" +
                                    "package=" + context.getString(R.string.package_name_baidu) + ";end", 0);
                        } catch (URISyntaxException e) {
                            // When parsing fails, intent stays null, so after this toast the
                            // shared step below also logs the package-name error.
                            e.printStackTrace();
                            LogUtils.error(TAG, "onSelected | exception: " + e.getMessage());
                            ToastUtils.showMessage("出错了");
                        }
                    } else if (context.getString(R.string.package_name_gaode).equals(mapAppInfo.packageName)) {
                        // The Gaode route URI carries the encoded destination name; the source name is
                        // fixed to the current position.
                        intent = new Intent();
                        intent.setAction("android.intent.action.VIEW");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.setPackage(context.getString(R.string.package_name_gaode));
                        // Uri.encode keeps the destination name from breaking the query string,
                        // while the source name is a fixed literal.
                        Uri uri = Uri.parse("androidamap://route?sourceApplication=" + context.getPackageName() +
                                "&slat=" + position.latitude + "&slon=" + position.longitude + "&sname=当前位置&" +
                                "dlat=" + destination.latitude + "&dlon=" + destination.longitude + "" +
                                "&dname=" + Uri.encode(destination.getName()) + "&dev=0&type=1&opt=0&m=0&t=1" +
                                "&showType=1");
                        intent.setData(uri);
                    }

                    // Execute
                    LogUtils.debug(TAG, "onSelected: intent: " + intent);
                    // intent is null when the package matched no branch or Baidu parsing failed.
                    if (intent != null) {
                        try {
                            // startActivity throws, for example ActivityNotFoundException, when no
                            // activity accepts the intent, such as when an app was removed after
                            // the list was built.
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // After a failed launch, both lists are emptied and the entries are
                            // loaded again, so a reshown dialog lists the apps still present.
                            ToastUtils.showMessage("出错了");
                            installedPackageNames.clear();
                            mapApps.clear();
                            // setupItems reassigns mapApps from a fresh load, so row tags again
                            // match the new list order.
                            setupItems();
                        }
                    } else {
                        LogUtils.error(TAG, "onSelected | error packageName: " + mapAppInfo.packageName);
                    }
                }

            } else {
                LogUtils.error(TAG, "onSelected | Error selected index: " + index);
            }
        }
    };

    /*********
     * 接口定义
     *********/

    // 地图应用选择事件
    public interface OnMapAppSelectedListener {
        /**
         * index is a position in mapApps, the same value stored as the tapped row's tag.
         */
        void onMapAppSelected(int index);
    }
}
