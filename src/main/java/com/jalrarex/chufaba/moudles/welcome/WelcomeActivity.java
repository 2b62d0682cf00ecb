/*
 * Drives the launch screen: it starts a startup-config request (protocol pages, new-user reward
 * assets) and a splash-ad request, and records in app storage which guides have been seen. When
 * the splash request completes it hides the static splash, fills a pager with a first-run or
 * new-version guide, and starts preloading. Two seconds later navigateRunnable either fades in the
 * guide page or, when every guide flag was already set, calls navigateAfterSplash. That picks a
 * pending plan from the intent, the splash ad, an ongoing trip or the home screen. enterHome
 * launches home, optionally with the ad page on top, and finishes; onDestroy drops all queued
 * handler callbacks.
 */
package com.jalrarex.chufaba.moudles.welcome;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.filedownloader.FileDownloadListener;
import com.jalrarex.chufaba.common.filedownloader.FileDownloader;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.common.view.viewpager.ViewPagerCircleIndicator;
import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.Partner;
import com.jalrarex.chufaba.model.Plan;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.PartnerService;
import com.jalrarex.chufaba.model.service.PlanService;
import com.jalrarex.chufaba.model.welcome.Welcome;
import com.jalrarex.chufaba.moudles.custom.model.InitAppBean;
import com.jalrarex.chufaba.moudles.custom.protocol.BaseBean;
import com.jalrarex.chufaba.moudles.custom.protocol.BaseHttpQuery;
import com.jalrarex.chufaba.moudles.custom.protocol.ServerConfig;
import com.jalrarex.chufaba.moudles.custom.protocol.ZnmCachedHttpQuery;
import com.jalrarex.chufaba.moudles.custom.utils.ACache;
import com.jalrarex.chufaba.moudles.custom.utils.PreferencesUtils;
import com.jalrarex.chufaba.moudles.custom.view.NetworkImageView;
import com.jalrarex.chufaba.moudles.home.HomeActivity;
import com.jalrarex.chufaba.moudles.plan.PlanDetailActivity;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.preload.DiscoveryIndexCache;
import com.jalrarex.chufaba.util.preload.UserAssetSync;
import com.jalrarex.chufaba.util.image.ImageUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;
import com.jalrarex.common.base.TaskListenerAdapter;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WelcomeActivity extends Activity {

    BaseSimpleDraweeView guideImage;
    private Plan pendingPlan;
    private Location pendingLocation;

    /**
     * Each flag is true when its key already existed before this launch; onCreate saves the key
     * right after reading it, so the next launch sees it as set.
     */
    private boolean hasShownGuide;
    private boolean hasShownPlanPartnerGuide;
    private boolean hasShownBelieveGuide;
    private boolean hasShownMxpGuide;
	private boolean hasNewVersion;
    /**
     * Requested once in onCreate; a response parsed as a Welcome becomes splashInfo.
     */
    private String splashUrl = "https://www.tripapp.example/v2/discovery/splash_screen.json";

    /**
     * Compared with the ad image in enterHome: when they match, tapping the ad opens home on pager
     * 1 instead of a web page.
     */
    private final String defaultImageUrl = "http://img.tripapp.example/18149adc150a0e74d7b7472d4a201520.jpg";
    /**
     * Stays null until the splash request completes with a Welcome result; navigateAfterSplash and
     * enterHome treat null as no ad.
     */
    private Welcome splashInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 不是任务栈根且由启动器打开时直接结束，避免重复打开欢迎页
        if (!isTaskRoot()) {
            final Intent intent = getIntent();
            if (intent != null) {
                final String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && action != null
                        && action.equals(Intent.ACTION_MAIN)) {
                    // Returning here skips loading config and writing the guide flags for this
                    // duplicate instance.
                    finish();
                    return;
                }
            }
        }

		loadInitConfig();

        pendingPlan = getIntent().getParcelableExtra("plan_entity");
        pendingLocation = getIntent().getParcelableExtra("location_entity");

        hasShownGuide = ChufabaApplication.contains("has_shown_guide");
        // Saving right after the check counts the guide as shown even if the user leaves before
        // reaching it.
        ChufabaApplication.save("has_shown_guide", 1);
        hasShownPlanPartnerGuide = ChufabaApplication.contains("has_shown_guide_plan_partner");
        ChufabaApplication.save("has_shown_guide_plan_partner", 1);
        hasShownMxpGuide = ChufabaApplication.contains("has_shown_guide_mxp1");
        ChufabaApplication.save("has_shown_guide_mxp1", 1);
		hasNewVersion = ChufabaApplication.contains("has_new_version");
		ChufabaApplication.save("has_new_version", 1);
        // The believe flag is read and saved only on launches after the first. On the first launch
        // it stays false and its key is not written, so the second launch finds it unset, shows
        // the new-version page, and only then saves it.
        if (hasShownGuide) {
            hasShownBelieveGuide = ChufabaApplication.contains("has_show_guide_believe1");
            ChufabaApplication.save("has_show_guide_believe1", 1);
        }

        setContentView(R.layout.welcome_activity_layout);

        guideImage = (BaseSimpleDraweeView) findViewById(R.id.new_feature_guide_image);

        // All follow-up work sits in onComplate, which receives the result or an exception; if the
        // result is missing or is not a Welcome, splashInfo stays null and there is no ad.
        HttpTask task = new HttpTask(0, "httpGet", Welcome.class, new TaskListenerAdapter() {
            @Override
            public void onFail(BaseTask task, Exception e) {
                super.onFail(task, e);
            }

            @Override
            public void onSuccess(BaseTask task, Object result) {
                super.onSuccess(task, result);
            }

            @Override
            public void onComplate(BaseTask task, Exception e, Object result) {
                super.onComplate(task, e, result);
                if (result != null && result instanceof Welcome) {
                    splashInfo = (Welcome) result;
                }

                //请求完成就把开屏页移除
                hideSplashImage();

                // page_1 starts hidden and is faded in by navigateRunnable only when a guide is
                // due.
                View guide = findViewById(R.id.page_1);
                if (guide != null) {
                    guide.setVisibility(View.GONE);
                }

                ViewPager viewPager = (ViewPager) findViewById(R.id.view_pager);
                // Checked in order: the four-page first-run guide, then the believe page, then the
                // mxp page. When all three flags are set the pager gets no adapter, and
                // navigateRunnable skips page_1 whenever all four flags are true.
                if (!hasShownGuide) { // 新手引导
                    viewPager.setAdapter(createGuideAdapter());
                } else if (!hasShownBelieveGuide) {
                    // A single page reusing the plan-partner layout, with 'last' hidden and
                    // 'new_version' shown; both buttons go home without the ad.
                    viewPager.setAdapter(new PagerAdapter() {
                        @Override
                        public int getCount() {
                            return 1;
                        }

                        @Override
                        public boolean isViewFromObject(View view, Object object) {
                            return view == object;
                        }

                        @Override
                        public Object instantiateItem(ViewGroup container, int position) {
                            View view = LayoutInflater.from(WelcomeActivity.this).inflate(R.layout.welcome_activity_plan_partner_guide, container, false);
                            view.findViewById(R.id.last).setVisibility(View.GONE);
                            view.findViewById(R.id.new_version).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    enterHome(false);
                                }
                            });
                            view.findViewById(R.id.break_out).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    enterHome(false);
                                }
                            });
                            container.addView(view);
                            return view;
                        }

                        @Override
                        public void destroyItem(ViewGroup container, int position, Object object) {
                            container.removeView((View) object);
                        }
                    });

                } else if (!hasShownMxpGuide) {
                    // Same single page as the believe branch, used when only the mxp flag was
                    // unset.
                    viewPager.setAdapter(new PagerAdapter() {
                        @Override
                        public int getCount() {
                            return 1;
                        }

                        @Override
                        public boolean isViewFromObject(View view, Object object) {
                            return view == object;
                        }

                        @Override
                        public Object instantiateItem(ViewGroup container, int position) {
                            View view = LayoutInflater.from(WelcomeActivity.this).inflate(R.layout.welcome_activity_plan_partner_guide, container, false);
                            view.findViewById(R.id.last).setVisibility(View.GONE);
                            view.findViewById(R.id.new_version).setVisibility(View.VISIBLE);
                            view.findViewById(R.id.btn1).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    enterHome(false);
                                }
                            });
                            view.findViewById(R.id.break_out).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    enterHome(false);
                                }
                            });
                            container.addView(view);
                            return view;
                        }

                        @Override
                        public void destroyItem(ViewGroup container, int position, Object object) {
                            container.removeView((View) object);
                        }
                    });

                }

                // Preloading and the asset sync start only once the splash request has completed.
                DiscoveryIndexCache.preload(WelcomeActivity.this);

                // poi_update 未置位时重新同步
                boolean poi_update = ChufabaApplication.getBoolean("poi_update");
                if (!poi_update) {
                    UserAssetSync.syncUserAssets(ChufabaApplication.getContext());
                }
            }
        }, splashUrl);

        //启动获取闪屏图片网络请求
        ChufabaApplication.app.addTask(task);
    }

    /**
     * On code 1 with data, the config is applied, which downloads the protocol pages. Any other
     * code, or an error, falls back to the bundled asset pages, but only for keys that are still
     * empty, so pages downloaded earlier are kept.
     */
    private void loadInitConfig() {
		ZnmCachedHttpQuery<InitAppBean> initQuery = new ZnmCachedHttpQuery<>(this,InitAppBean.class, new BaseHttpQuery.OnQueryFinishListener() {
			@Override
			public void onFinish(BaseBean baseBean) {
				InitAppBean bean = (InitAppBean) baseBean;
				if (bean.code == 1 && bean.data != null) {
					applyInitConfig(bean.data);
				} else {
					saveProtocolUrls(null,false);
				}
			}
			@Override
			public void onError(int errorCode, String errorMsg) {
				saveProtocolUrls(null,false);
			}
		});
        initQuery.doGetQuery(ServerConfig.urlWithSuffix("tripapi/startInit?ostype=android"));
    }

	private void downloadProtocol(final String key, String url){
		FileDownloadListener downloadListener = new FileDownloadListener() {
			@Override
			public void onProgress(int max, int progress) {

			}

			@Override
			public void onDownloadFinish(String path) {
				Log.i("out","================== onDownloadFinish");
				PreferencesUtils.putString(key, "file://" + path);
			}

			@Override
			public void onDownloadFail() {
				Log.i("out","==================  onDownLoadFail");
				saveProtocolUrls(null, false);
			}
		};

		FileDownloader.getInstance().download(this, url, "0", this.getCacheDir().getPath(), downloadListener);
	}

	private void saveProtocolUrls(InitAppBean.InitAppItemBean initData, boolean isDownload){
		if (isDownload){
			downloadProtocol("key_user_service_protocol", initData.user_access_protocol);
			downloadProtocol("key_user_privacy_protocol", initData.user_privacy_protocol);
		}else {

			if (TextUtils.isEmpty(PreferencesUtils.getString("key_user_service_protocol"))){
				PreferencesUtils.putString("key_user_service_protocol", "file:///android_asset/service_protocol.html");
			}

			if (TextUtils.isEmpty(PreferencesUtils.getString("key_user_privacy_protocol"))){
				PreferencesUtils.putString("key_user_privacy_protocol", "file:///android_asset/privacy_protocol.html");
			}

		}
	}

    /**
     * The protocol downloads and the reward-image download run asynchronously; the six preference
     * writes below follow at once without waiting for them.
     */
    private void applyInitConfig(InitAppBean.InitAppItemBean initData){
		saveProtocolUrls(initData,true);

        //下载新用户福利图，并缓存到本地
        NetworkImageView.downloadImage(this, initData.new_user_welfare_pic, true,
                new NetworkImageView.DownloadListener() {
                    @Override
                    public void downloadFinish(Bitmap bitmap) {
                        // Only a live bitmap is cached under "rewardIcon"; a failed download
                        // removes nothing that was cached before.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            ACache.get(getApplication()).put("rewardIcon", bitmap);
                        }
                    }

                    @Override
                    public void downloadFailure(Throwable error) {

                    }
                });
		PreferencesUtils.putStringNoCommit("key_free_customize_bubble_icon", initData.seven_card_img);
		PreferencesUtils.putStringNoCommit("key_free_customize_detail_url", initData.seven_card_activity);
		PreferencesUtils.putStringNoCommit("key_free_customize_path", initData.seven_day_mini_program);
		PreferencesUtils.putStringNoCommit("key_new_user_award_text_icon", initData.new_user_welfare_888yuan);
		PreferencesUtils.putStringNoCommit("key_new_user_award_value", initData.new_user_welfare_val);
		PreferencesUtils.putStringNoCommit("key_new_user_free_customize", initData.new_user_welfare_pic);
    }

    /**
     * Four pages: positions 0 to 2 are the images guide_0 to guide_2. Position 3 keeps imageRes 0
     * and gets the last-page layout, which shows the version and a go button that goes home
     * without the ad.
     */
    private PagerAdapter createGuideAdapter() {
        return new PagerAdapter() {
            @Override
            public int getCount() {
                return 4;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // 0 marks the last page; Android resource ids are positive, so the test below
                // separates it from the image pages.
                int imageRes = 0;
                if (position == 0) {
                    imageRes = R.drawable.guide_0;
                } else if (position == 1) {
                    imageRes = R.drawable.guide_1;
                } else if (position == 2) {
                    imageRes = R.drawable.guide_2;
                }
                View view;
                if (imageRes > 0) {
                    ImageView imageView = new ImageView(WelcomeActivity.this);
                    view = imageView;
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    imageView.setImageResource(imageRes);
                    container.addView(imageView);
                } else {
                    view = View.inflate(WelcomeActivity.this, R.layout.guide_last_page, null);
                    String versionName = getVersionName();

                    // getVersionName returns null when the package lookup fails, in which case the
                    // version label is left as the layout set it.
                    if (!TextUtils.isEmpty(versionName)) {
                        ((TextView) view.findViewById(R.id.version_anme)).setText("V" + versionName);
                    }

                    view.findViewById(R.id.go).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            enterHome(false);
                        }
                    });
                    container.addView(view);
                }
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        };
    }

    private String getVersionName() {
        String versionName = null;
        try {
            versionName = getPackageManager().getPackageInfo(
                    getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    /**
     * Runs 2000 ms after the splash request completes. A returning user with all four guide flags
     * set goes straight to navigateAfterSplash(false). Otherwise page_0 fades out over 300 ms
     * while page_1, holding the guide pager, fades in.
     */
    private Runnable navigateRunnable = new Runnable() {
        @Override
        public void run() {
            if (hasShownGuide && hasShownPlanPartnerGuide && hasShownMxpGuide && hasShownBelieveGuide) {
                navigateAfterSplash(false);
            } else {
                Animation anim = AnimationUtils.loadAnimation(WelcomeActivity.this, R.anim.fade_out);
                anim.setDuration(300);
                anim.setInterpolator(new AccelerateDecelerateInterpolator());
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // page_0 is hidden only when the animation ends, so the fade-out stays
                        // visible while it runs.
                        View view = findViewById(R.id.page_0);
                        view.setVisibility(View.GONE);
                    }
                });
                View page0 = findViewById(R.id.page_0);
                page0.startAnimation(anim);

                View page1 = findViewById(R.id.page_1);
                page1.setVisibility(View.VISIBLE);
                // The dot indicator is shown only for the first-run multi-page guide; after the
                // first launch hasShownGuide is true and the single-page guides hide it.
                if (hasShownGuide || hasShownBelieveGuide) {
                    findViewById(R.id.view_pager_indicator).setVisibility(View.GONE);
                } else {
                    ViewPagerCircleIndicator indicator = (ViewPagerCircleIndicator) findViewById(R.id.view_pager_indicator);
                    indicator.setVisibility(View.VISIBLE);
                    indicator.setForegroundIndicatorDrawable(R.drawable.shape_circle_no_border_white_solid);
                    indicator.setViewPager((ViewPager) findViewById(R.id.view_pager));
                }
                page1.startAnimation(AnimationUtils.loadAnimation(WelcomeActivity.this, R.anim.fade_in));
            }
        }
    };

    /**
     * Set by a tap on the ad and read by the 2500 ms timer in navigateAfterSplash, so the timer
     * does not call enterHome a second time.
     */
    private boolean adTapped = false;

    private void hideSplashImage() {
        final ImageView shanpingImage = (ImageView) findViewById(R.id.welcome_activity_shan_ping);
        if (shanpingImage != null)
            shanpingImage.setVisibility(View.GONE);
        // handler was created with the main thread's looper when the activity was built, so
        // navigateRunnable runs on the UI thread.
        handler.postDelayed(navigateRunnable, 2000);
    }

    Handler handler = new Handler();

    @Override
    protected void onDestroy() {
        // Removes navigateRunnable and the ad timer, so neither starts a screen after this
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    /**
     * 判断用户是否有正在执行的行程
     *
     * @return 是否打开了行程
     */
    private boolean openOngoingPlan() {

        // Collects the user's own plans plus the plans of active partners, then opens the first
        // one whose trip window contains now. For example, departure yesterday with duration 0
        // gives an end date equal to the departure, so diffEnd is negative and the plan is not
        // opened.
        User user = ChufabaApplication.getCurrentUser();
        if (user != null) {
            PlanService planService = new PlanService();
            List<Plan> plans = planService.getPlans(user.getId());
            // 合作的行程
            List<Partner> activePartners = new PartnerService().
                    getActivePartners(ChufabaApplication.getCurrentUser().main_account);

            if (!CommonUtils.isCollectionEmpty(activePartners)) {
                for (Partner partner : activePartners) {
                    if (partner != null) {
                        Plan plan = planService.getPlanByServerId(partner.plan_id);
                        if (plan != null)
                            plans.add(plan);
                    }
                }
            }
            if (plans != null && plans.size() > 0) {
                Calendar now = Calendar.getInstance();
                Date today = now.getTime();
                for (int i = 0; i < plans.size(); i++) {
                    Plan plan = plans.get(i);
                    // Plans without a departure date cannot have a window and are skipped.
                    if (plan.departure_date == null || plan.departure_date.length() <= 0) {
                        continue;
                    }
                    Date departureDate = CommonUtils.parseDate(plan.departure_date, "yyyy/MM/dd");
                    if (departureDate == null) {
                        // A plan with an unparsable date is skipped, and later plans are still
                        // checked.
                        continue;
                    }
                    // A negative duration skips the plan.
                    if (plan != null && plan.duration >= 0) {
                        long diffStart = departureDate.getTime() - today.getTime();

                        Date endDate = CommonUtils.addDays(departureDate, plan.duration);
                        long diffEnd = endDate.getTime() - today.getTime();

                        // The window is inclusive: the departure is at or before now, and
                        // departure plus duration days is at or after now. The first match wins,
                        // and the user's own plans are checked before partner plans.
                        if (diffStart <= 0 && diffEnd >= 0) {
                            Intent intent = new Intent(this, PlanDetailActivity.class);
                            intent.putExtra("plan_id", plan.id);
                            intent.putExtra("plan_entity", plan);
                            intent.putExtra("task_top", true);
                            startActivity(intent);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void navigateAfterSplash(final boolean forceHome) {
        // A plan passed in the intent is opened only when a location came with it; otherwise the
        // ad or ongoing-trip paths are tried.
        if (pendingPlan != null && pendingLocation != null) {
            Intent intent = new Intent(this, PlanDetailActivity.class);
            intent.putExtra("plan_entity", pendingPlan);
            intent.putExtra("location_entity", pendingLocation);
            startActivity(intent);
            finish();
        } else if (splashInfo != null && splashInfo.getOn()) {
            findViewById(R.id.page_0).setVisibility(View.VISIBLE);
            ImageUtils.displayImage(splashInfo.getImg(), guideImage);
            guideImage
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adTapped = true;
                            enterHome(true);
                        }
                    });

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!adTapped) {
                        enterHome(forceHome);
                    }
                    WelcomeActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                }
            }, 2500);
        } else if (!openOngoingPlan()) {
            enterHome(forceHome);
        }

    }

    /**
     * loadAd is true only for a tap on the ad. If the ad image equals defaultImageUrl, home opens
     * on pager 1; otherwise home and the ad web page start together. Every path finishes this
     * activity.
     */
    private void enterHome(boolean loadAd) {
        if (splashInfo != null && loadAd) {
            Log.i("i", "url===" + splashInfo.getImg());
            if (defaultImageUrl.equals(splashInfo.getImg())) {
                Intent intent = new Intent(this, HomeActivity.class);
                intent.putExtra("currentPager", 1);
                startActivity(intent);
            } else {
                // startActivities puts the last intent on top, so the web page shows first and
                // Back returns to home.
                Intent[] intents = new Intent[2];
                intents[0] = new Intent(this, HomeActivity.class);
                intents[1] = new Intent(this, WebViewActivity.class);
                intents[1].putExtra(WebViewActivity.EXTRA_TITLE, splashInfo.getTitle());
                intents[1].putExtra(WebViewActivity.EXTRA_URL, splashInfo.getUrl());

                startActivities(intents);
            }
        } else {
            startActivity(new Intent(this, HomeActivity.class));
        }

        finish();
    }
}
