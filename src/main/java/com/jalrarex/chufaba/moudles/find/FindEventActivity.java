/*
 * Shows one event as a list of its routes followed by its themes, with a header image or album
 * cover above and a footer of related items below. onCreate takes the event from the
 * "find_event_vo_object" extra or from saved state, and otherwise fetches it by url through
 * ChufabaApi.getEvent. Either way, bindEvent fills the title, header, list, footer and title-menu
 * buttons, and shows the error tip when no event is available. Tapping a row opens a route,
 * journal or theme detail screen. showRepostDialog fills the share fields, the per-platform
 * customizer reads them, and share results come back through platformListener.
 */
package com.jalrarex.chufaba.moudles.find;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.callback.PoiActionListener;
import com.jalrarex.chufaba.common.dialog.RepostDialog;
import com.jalrarex.chufaba.common.view.TitleMenuView;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.connection.ChufabaApi;
import com.jalrarex.chufaba.connection.CommentApi;
import com.jalrarex.chufaba.connection.ResultCallback;
import com.jalrarex.chufaba.model.VO.EventVO;
import com.jalrarex.chufaba.model.VO.FindItemHeaderTypeVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryAlbumVO;
import com.jalrarex.chufaba.model.VO.discovery.DiscoveryItemVO;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.comment.CommentAllActivity;
import com.jalrarex.chufaba.moudles.find.adapter.DiscoveryAdapter2;
import com.jalrarex.chufaba.moudles.find.view.FindEventFooterView;
import com.jalrarex.chufaba.moudles.journal.JournalDetailActivity;
import com.jalrarex.chufaba.moudles.plan.view.PlanDiscoveryView;
import com.jalrarex.chufaba.moudles.recommend.RoutesDetailActivity;
import com.jalrarex.chufaba.moudles.recommend.ThemesDetailActivity;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 发现活动界面，列出活动的路线和主题。
 */
public class FindEventActivity extends BaseActivity {

    /**
     * Extra keys are prefixed with the class name; onSaveInstanceState reuses EXTRA_URL and
     * EXTRA_SHOW_LAST as bundle keys so the restore below can read them back.
     */
    public static final String EXTRA_URL = FindEventActivity.class.getName() + "_url";
    public static final String EXTRA_ALBUM = FindEventActivity.class.getName() + "_album";
    public static final String EXTRA_SHOW_LAST = FindEventActivity.class.getName() + "_show_last";
    private BaseSimpleDraweeView headerImage;
    private FindEventFooterView footerView;
    private TextView errorTip;
    private View progressBar;
    private DiscoveryAdapter2 adapter;
    private List<DiscoveryItemVO> items = new ArrayList<>();
    private String url;
    private boolean showLast;
    private RepostDialog repostDialog;
    private TitleMenuView titleMenu;
    private ListView listView;
    private EventVO eventVo;
    private DiscoveryAlbumVO albumVo;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The event extra uses a literal key, the same one used when saving state.
        eventVo = getIntent().getParcelableExtra("find_event_vo_object");
        url = getIntent().getStringExtra(EXTRA_URL);
        showLast = getIntent().getBooleanExtra(EXTRA_SHOW_LAST, true);
        albumVo = getIntent().getParcelableExtra(EXTRA_ALBUM);
        // Saved state is read only when no event came with the intent; the album is not saved, so
        // albumVo comes only from the intent.
        if (eventVo == null) {
            if (savedInstanceState != null) {
                eventVo = savedInstanceState.getParcelable("find_event_vo_object");
                url = savedInstanceState.getString(EXTRA_URL);
                showLast = savedInstanceState.getBoolean(EXTRA_SHOW_LAST, true);
            }
        }
        setContentView(R.layout.find_event_activity_layout);
        // initViews must run before loadAlbumCover, bindEvent and loadEvent, which use
        // headerImage, the adapter, progressBar and errorTip that it assigns.
        initTitleMenu();
        initViews();
        loadAlbumCover();
        // A non-empty url is logged as a viewed post, anything else as a viewed event.
        if (url != null && url.length() > 0) {
            MobclickAgent.onEvent(this, "view_post");
        } else {
            MobclickAgent.onEvent(this, "view_event");
        }
        // A passed or restored event is shown directly, without a network request.
        if (eventVo != null) {
            bindEvent();
        } else {
            loadEvent();
        }
    }

    /**
     * 显示专辑封面
     */
    private void loadAlbumCover() {
        if (albumVo != null) {
            ImageUtils.displayImage(albumVo.getImage(), headerImage);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("FindEventActivity");
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("FindEventActivity");
    }

    private void initViews() {
        // 列表
        listView = (ListView) findViewById(R.id.find_routes_fragment_listview);
        // Inflated with no parent; it is attached to the list only when there is no album.
        View headerLayout = LayoutInflater.from(this).inflate(R.layout.find_event_activity_layout_header, null);
        headerImage = (BaseSimpleDraweeView) headerLayout.findViewById(R.id.find_event_layout_header_image);

        footerView = new FindEventFooterView(this);
        if (albumVo == null) {
            listView.addHeaderView(headerLayout);
        } else {
            // 专辑封面
            PlanDiscoveryView discoveryView = new PlanDiscoveryView(this);
            // The album cover spans the screen width at a 16:9 ratio; on a 1080-pixel-wide screen
            // the height is 1080 * 9 / 16 = 607 after integer division.
            AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(DisplayUtil.getScreenWidth(), DisplayUtil.getScreenWidth() * 9 / 16);
            discoveryView.setLayoutParams(layoutParams);
            discoveryView.resetCoverMargin();
            discoveryView.setData(albumVo);
            listView.addHeaderView(discoveryView);
        }
        listView.addFooterView(footerView);
        adapter = new DiscoveryAdapter2(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        errorTip = (TextView) findViewById(R.id.error_tip_view);
        progressBar = findViewById(R.id.progress_bar_layout);
        // Retries the fetch with the same url after a failed load.
        errorTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadEvent();
            }
        });
    }

    private void initTitleMenu() {
        // Every menu part starts hidden; updateMenuVisibility later shows only share and comments,
        // depending on the event's flags.
        titleMenu = (TitleMenuView) mTitleView.findViewById(R.id.action_title_menu_layout);
        titleMenu.hideCollect();
        titleMenu.hideCommentLayout();
        titleMenu.hideShare();
        titleMenu.hideLikedLayout();
        titleMenu.setTitleMenuClickCallback(titleMenuCallback);
    }

    private PoiActionListener titleMenuCallback = new PoiActionListener() {

        @Override
        public void onDelete() {

        }

        @Override
        public void onShare() {

        }

        @Override
        public void onMove() {

        }

        // onHide opens the full comment list for the event's eventUrl. It does nothing until an event
        // is loaded.
        @Override
        public void onHide() {
            if (eventVo != null) {
                Intent intent = new Intent(FindEventActivity.this, CommentAllActivity.class);
                intent.putExtra("comment_url", eventVo.eventUrl);
                startActivity(intent);
            }
        }

        // The title-menu edit action opens the same share dialog as the options menu item.
        @Override
        public void onEdit() {
            showRepostDialog();
        }

        @Override
        public void copy() {

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share menu item is added only when a url was given.
        if (!StringUtils2.isBlank(url)) {
            getMenuInflater().inflate(R.menu.album_last, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.album_last_menu_id:
                showRepostDialog();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private void loadEvent() {
        // Shows the spinner and hides any earlier error tip while the request runs.
        progressBar.setVisibility(View.VISIBLE);
        errorTip.setVisibility(View.GONE);
        ChufabaApi.getEvent(this, url, new ResultCallback() {
            @Override
            public void onSuccess(int statusCode, Object response) {
                handleEvent(statusCode, (EventVO) response);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                // On failure eventVo keeps its previous value, which is null on a first load, so
                // bindEvent shows the error tip.
                bindEvent();
            }

            public void handleEvent(int statusCode, EventVO response) {
                // A null response also leads to the error tip in bindEvent.
                eventVo = response;
                bindEvent();
            }

        });
    }

    private void bindEvent() {
        if (eventVo != null) {
            // The title is left unchanged when the event has no name.
            if (!StringUtils2.isBlank(eventVo.name)) {
                setTitle(eventVo.name);
            }
            updateMenuVisibility();
            if (!StringUtils2.isBlank(eventVo.image2)) {
                // The header image becomes visible only once the load succeeds; it is hidden on
                // failure or when image2 is blank.
                ImageUtils.displayImage(eventVo.image2, headerImage, new ImageUtils.LoadCallback() {
                    @Override
                    public void onSuccess(Object source, Bitmap loadedImage) {
                        headerImage.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFail(Object source) {
                        headerImage.setVisibility(View.GONE);
                    }
                }, null);
            } else {
                headerImage.setVisibility(View.GONE);
            }
            // items is the same list handed to the adapter in initViews; it is cleared and
            // refilled with routes first, then themes, which sets the row order.
            items.clear();
            if (eventVo.routes != null) {
                items.addAll(eventVo.routes);
            }
            if (eventVo.themes != null) {
                items.addAll(eventVo.themes);
            }
            adapter.replaceItems(items);
            // The footer is updated only when the event has related items, so otherwise it keeps
            // whatever it showed before.
            if (eventVo.others != null) {
                footerView.setData(eventVo.others);
            }
            progressBar.setVisibility(View.GONE);
            errorTip.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            errorTip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on every bind; a false flag leaves its button hidden as initTitleMenu set it.
     */
    private void updateMenuVisibility() {
        if (eventVo != null) {
            if (eventVo.share) {
                titleMenu.setVisibility(View.VISIBLE);
                titleMenu.showShare();
            }
            if (eventVo.comments) {
                titleMenu.setVisibility(View.VISIBLE);
                titleMenu.showCommentLayout();
                // The count request needs the event url, so it is skipped when that url is blank.
                if (!StringUtils2.isBlank(eventVo.eventUrl)) {
                    loadCommentCount();
                }
            }
        }
    }

    private void loadCommentCount() {
        CommentApi.getCommentCountByUrl(this, eventVo.eventUrl, new ResultCallback() {
            @Override
            public void onSuccess(int statusCode, Object response) {
                handleCommentCount(statusCode, (String) response);
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {

            }


            // The count arrives as a string; a non-numeric value is ignored and the shown count
            // stays as it was, and request failures are ignored likewise.
            public void handleCommentCount(int statusCode, String response) {
                try {
                    int count = Integer.valueOf(response);
                    titleMenu.setCommentsCount(count);
                } catch (NumberFormatException exception) {
                }
            }
        });
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position counts header rows, so the range check drops the header and the footer.
            // With one header and three items, positions 1 to 3 map to indices 0 to 2, while 0
            // (header) and 4 (footer) do nothing.
            if (position >= listView.getHeaderViewsCount() && position < items.size() + listView.getHeaderViewsCount()) {
                DiscoveryItemVO itemVO = items.get(position - listView.getHeaderViewsCount());
                // Journal-section items open the route screen when their type is a route and the
                // journal screen by url otherwise. Theme-section items open the theme screen, and
                // items of any other section are ignored.
                if (itemVO.getHeaderId() == FindItemHeaderTypeVO.HEADER_ID_JOURNAL) {
                    // 路线或游记
                    if (itemVO.getType() == DiscoveryItemVO.ITEM_TYPE_ROUTE) {
                        Intent intent = new Intent(FindEventActivity.this, RoutesDetailActivity.class);
                        intent.putExtra("find_item", itemVO);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(FindEventActivity.this, JournalDetailActivity.class);
                        intent.putExtra("journal_url", itemVO.getUrl());
                        startActivity(intent);
                    }
                } else if (itemVO.getHeaderId() == FindItemHeaderTypeVO.HEADER_ID_THEME) {
                    // 主题
                    Intent intent = new Intent(FindEventActivity.this, ThemesDetailActivity.class);
                    intent.putExtra("find_item", itemVO);
                    startActivity(intent);
                }
            }
        }
    };


    private void showRepostDialog() {
        // Does nothing until an event is loaded.
        if (eventVo != null) {
            // The title is reset to the app name on every call and replaced by the event's share
            // title when present.
            shareTitle = getString(R.string.app_name);
            // The dialog is created once and reused for later shares.
            if (repostDialog == null) {
                repostDialog = new RepostDialog(this);
            }
            if (!StringUtils2.isBlank(eventVo.shareTitle)) {
                shareTitle = eventVo.shareTitle;
            }
            // The text falls back from shareText to name; when both are blank, the value from an
            // earlier call remains, or null on the first call.
            if (!StringUtils2.isBlank(eventVo.shareText)) {
                shareText = eventVo.shareText;
            } else if (!StringUtils2.isBlank(eventVo.name)) {
                shareText = eventVo.name;
            }
            // The image falls back from shareImage to image1, then to whatever shareImageUrl
            // already holds, which starts as the default logo address set on the field.
            if (!StringUtils2.isBlank(eventVo.shareImage)) {
                shareImageUrl = eventVo.shareImage;
            } else if (!StringUtils2.isBlank(eventVo.image1)) {
                shareImageUrl = eventVo.image1;
            }
            repostDialog.setText(shareText);
            repostDialog.setTitle(shareTitle);
            // One share url serves as the link, the site url and the title link.
            shareUrl = eventVo.shareUrl;
            repostDialog.setUrl(shareUrl);
            repostDialog.setSiteUrl(shareUrl);
            repostDialog.setTitleUrl(shareUrl);
            repostDialog.setImageUrl(shareImageUrl);
            repostDialog.setCallback(platformListener);
            repostDialog.show();
        }
    }

    /**
     * showRepostDialog fills these fields and shareCustomizer reads them for each platform.
     */
    private String shareText, shareTitle = "", shareUrl, shareImageUrl = "http://assets.travel-share.example/share/logo.png";
    private ShareContentCustomizeCallback shareCustomizer = new ShareContentCustomizeCallback() {
        @Override
        public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
            // Each platform gets its own mix of fields. Sina Weibo text carries an app mention and
            // the url, WeChat Moments shares as a webpage with the text as its title, and Email
            // appends the url to the text. Platforms not listed here keep their parameters
            // unchanged.
            if (SinaWeibo.NAME.equals(platform.getName())) {
                paramsToShare.setText(shareText + "@示例应用 " + shareUrl);
                paramsToShare.setImageUrl(shareImageUrl);
            } else if (WechatMoments.NAME.equals(platform.getName())) {
                paramsToShare.setShareType(Platform.SHARE_WEBPAGE);
                paramsToShare.setTitle(shareText);
                paramsToShare.setUrl(shareUrl);
                paramsToShare.setImageUrl(shareImageUrl);
            } else if (QQ.NAME.equals(platform.getName())) {
                paramsToShare.setTitle(shareTitle);
                paramsToShare.setTitleUrl(shareUrl);
                paramsToShare.setText(shareText);
            } else if (QZone.NAME.equals(platform.getName())) {
                paramsToShare.setTitle(shareTitle);
                paramsToShare.setText(shareText);
                paramsToShare.setImageUrl(shareImageUrl);
            } else if (Email.NAME.equals(platform.getName())) {
                paramsToShare.setTitle(shareTitle);
                paramsToShare.setText(shareText + shareUrl);
            } else if (TencentWeibo.NAME.equals(platform.getName())) {
                paramsToShare.setText(shareText);
                paramsToShare.setUrl(shareUrl);
                paramsToShare.setImageUrl(shareImageUrl);
            }
        }
    };

    PlatformActionListener platformListener = new PlatformActionListener() {
        @Override
        public void onError(Platform plat, int action, Throwable t) {
            // Each result is posted to the main looper so the toast and the dialog dismissal run
            // on the UI thread, whichever thread the share library reports from.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showMessage("分享失败");
                    if (repostDialog != null) {
                        repostDialog.dismiss();
                    }
                }
            });
        }

        @Override
        public void onComplete(Platform paramPlatform, int paramInt, HashMap<String, Object> paramHashMap) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showMessage("已分享");
                    if (repostDialog != null) {
                        repostDialog.dismiss();
                    }
                }
            });
        }

        @Override
        public void onCancel(Platform platform, int action) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showMessage("分享取消");
                    if (repostDialog != null) {
                        repostDialog.dismiss();
                    }
                }
            });
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("find_event_vo_object", eventVo);
        outState.putString(EXTRA_URL, url);
        // showLast is always saved as true, not as the current field value.
        outState.putBoolean(EXTRA_SHOW_LAST, true);
        super.onSaveInstanceState(outState);
    }
}
