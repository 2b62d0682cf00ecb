/*
 * Shows one day's comment pages in a three-slot ViewPager. The middle slot holds the day's comment
 * pager, and narrow side slots act as pull targets for the next and previous day. The page
 * listener watches scrolls into a side slot. When one settles and the neighbouring date exists in
 * the shared daily cache, the date and URL list are replaced and the whole pager is rebuilt;
 * otherwise the pager snaps back to the middle. Dates are yyyy.MM.dd strings stepped one day at a
 * time through CommonUtils. A swipe hint overlay shows until a day switch is first attempted.
 */
package com.jalrarex.chufaba.moudles.comment;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.app.DailyCache;
import com.jalrarex.chufaba.common.view.datenav.CommentPagerView;
import com.jalrarex.chufaba.common.view.datenav.NextDateBar;
import com.jalrarex.chufaba.common.view.datenav.PreviousDateBar;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DailyPoiCommentsActivity extends BaseActivity {

	/**
	 * The class-name prefix keeps these keys apart from other extras.
	 */
	public static final String EXTRA_DATE = DailyPoiCommentsActivity.class.getName() + "_date";
	public static final String EXTRA_PC_URLS = DailyPoiCommentsActivity.class.getName() + "_pc_urls";
	public static final String EXTRA_DEF_PAGE = DailyPoiCommentsActivity.class.getName() + "_def_page";
	public static final String EXTRA_SHOW_LAST = DailyPoiCommentsActivity.class.getName() + "_show_last";
	public static final String EXTRA_SHOW_SWIPE_GUIDE = DailyPoiCommentsActivity.class.getName() + "_show_swipe_guide";

	/**
	 * Overwritten from the intent in initFromIntent before any view reads it.
	 */
	private String date = "2015.04.01";
	/**
	 * initFromIntent keeps at most the first three intent URLs. showDate refills the list in place
	 * without trimming.
	 */
	private final List<String> urls = new ArrayList<>(3);
	private boolean showLast = false;

	private ViewGroup root;
	private ViewPager pager;

	private View backButton;
	private TextView titleText;
	private NextDateBar nextView;
	private PreviousDateBar previousView;
	private CommentPagerView todayView;

	private ImageView menuButton;

	private FrameLayout guideLayer;
	private ImageView guideImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initFromIntent();

		root = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.daily_poi_comments_activity, null);
		setContentView(root);

		initViews();
		// The default page applies inside the day's comment pager, not to the outer three-slot
		// pager.
		setupPager(getIntent().getIntExtra(EXTRA_DEF_PAGE, 0));

		showSwipeGuideIfNeeded();
	}

	private void initFromIntent() {
		this.date = getIntent().getStringExtra(EXTRA_DATE);
		// Defaults to true when absent. It only decides whether the menu button is shown.
		showLast = getIntent().getBooleanExtra(EXTRA_SHOW_LAST, true);

		ArrayList<String> temp = getIntent().getStringArrayListExtra(EXTRA_PC_URLS);
		if (temp != null) {
			this.urls.addAll(temp);
			// Removes from the end, so five URLs become the first three.
			while (this.urls.size() > 3) {
				this.urls.remove(this.urls.size() - 1);
			}
		}
	}

	private void initViews() {
		this.backButton = findViewById(R.id.actionbar_title_back);
		this.titleText = (TextView) findViewById(R.id.actionbar_title_text);

		View.OnClickListener l = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};

		this.backButton.setOnClickListener(l);
		this.titleText.setOnClickListener(l);

		updateTitle();

		// Mirrors the title's press state onto the back button so both behave as one control.
		// Returning false still lets the title's click listener run. UP falls through to default,
		// which just breaks.
		this.titleText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						backButton.setSelected(true);
						break;
					case MotionEvent.ACTION_MOVE:
						backButton.setSelected(true);
						break;
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_UP:
						backButton.setSelected(false);
					default:
						break;

				}
				return false;
			}
		});

		this.menuButton = (ImageView) findViewById(R.id.menu_item);
		if (showLast) {
			this.menuButton.setVisibility(View.VISIBLE);
		} else {
			this.menuButton.setVisibility(View.GONE);
		}
		this.menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DailyPoiCommentsActivity.this, DailyPoiCommentsListActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.daily_poi_comments_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case R.id.show_last_menu:
				startActivity(new Intent(this, DailyPoiCommentsListActivity.class));
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void setupPager(int defPage) {
		// Each call builds a new pager and adapter, so all three slots and their views are created
		// again. The old pager is removed first so root holds only one.
		if (this.pager != null) {
			this.root.removeView(this.pager);
		}
		this.pager = new ViewPager(this);
		this.pager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		this.pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 3;
			}

			@Override
			public boolean isViewFromObject(View view, Object o) {
				return view == o;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			// Side slots take a quarter of the page width each, so they appear only as the middle
			// page is dragged aside.
			@Override
			public float getPageWidth(int position) {
				return position == 0 || position == 2? 0.25f : super.getPageWidth(position);
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View view = null;
				if (position == 0) {
					nextView = new NextDateBar(DailyPoiCommentsActivity.this);
					// Side bars are a fixed 200 pixels wide.
					nextView.setLayoutParams(new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT));
					container.addView(nextView);
					// Each time a side bar is created, it asks the cache for the neighbouring date
					// and shows that date or a no-data state.
					updateNextView(date);
					view = nextView;
				} else if (position == 1) {
					todayView = new CommentPagerView(DailyPoiCommentsActivity.this, getSupportFragmentManager());
					// defPage comes from setupPager's parameter: the intent's page on first build,
					// 0 after a day switch.
					todayView.setComments(urls, defPage);
					container.addView(todayView);
					view = todayView;
				} else {
					previousView = new PreviousDateBar(DailyPoiCommentsActivity.this);
					previousView.setLayoutParams(new ViewGroup.LayoutParams(200, ViewGroup.LayoutParams.MATCH_PARENT));
					container.addView(previousView);
					updatePreviousView(date);
					view = previousView;
				}
				return view;
			}
		});
		this.pager.setOnPageChangeListener(this.pageListener);
		// Starts on the middle slot so both side bars can be reached.
		this.pager.setCurrentItem(1);
		this.root.addView(pager);
	}

	private void updateTitle() {
		SpannableString ss = new SpannableString("每日印象 " + this.date);
		// The span runs from the end of the prefix to the end of the text, so only the date is
		// drawn at 10dp.
		ss.setSpan(new AbsoluteSizeSpan(10, true), "每日印象 ".length(), ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		setTitle(ss);
	}

	private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		// onPageScrollStateChanged reads lastOffset later, as the last scroll offset seen.
		// scrolledPastHalf records whether this scroll passed halfway and is cleared after each
		// state change handled while the cache exists.
		float lastOffset = 0f;
		boolean scrolledPastHalf = false;

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			LogUtils.debug("view_pager_scroll", "position = " + position + ", positionOffset = " + positionOffset + ", positionOffsetPixels = " + positionOffsetPixels);
			lastOffset = positionOffset;
			if (positionOffset > 0.5) {
				scrolledPastHalf = true;
			}
			// At position 0 with an offset under 0.4, the next-day bar is pulled well into view
			// and its arrow flips. At position 1 with an offset past 0.2, the drag is heading
			// toward the previous-day bar and that arrow flips. Any other offset resets both
			// arrows.
			if (position == 0 && positionOffset < 0.4) {
				if (nextView != null) {
					nextView.rotateArrowUp();
				}
			} else if (position == 1 && positionOffset > 0.2f) {
				if (previousView != null) {
					previousView.rotateArrowDown();
				}
			} else {
				if (nextView != null) {
					nextView.resetArrow();
				}
				if (previousView != null) {
					previousView.resetArrow();
				}
			}
		}

		@Override
		public void onPageSelected(int i) {
			LogUtils.debug("view_pager_select", "position = " + i);
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			LogUtils.debug("view_pager_change", "state =" + state);
			// Day switching needs the cache. Without it, a swipe only moves the pager.
			if (ChufabaApplication.app.caches.containsKey("dailyCache")) {
				DailyCache cache = (DailyCache) ChufabaApplication.app.caches.get("dailyCache");
				int i = pager.getCurrentItem();
				// Next day: the pager rests on slot 0 and the last offset is under 0.4, the same
				// limit that flipped the arrow. An uncached date snaps back to the middle. A date
				// that fails to parse leaves the pager where it is.
				if (i == 0 && state == ViewPager.SCROLL_STATE_IDLE && lastOffset < 0.4) {
					String nextDate = null;
					Date date = CommonUtils.parseNextDay(DailyPoiCommentsActivity.this.date, "yyyy.MM.dd");
					if (date != null) {
						nextDate = CommonUtils.formatDate(date, "yyyy.MM.dd");
						if (cache.contains(nextDate)) {
							loadUrlsForDate(nextDate);
						} else {
							pager.setCurrentItem(1);
						}
					}
					// Every switch attempt marks the guide as seen, even when the target date has
					// no data.
					ChufabaApplication.save(EXTRA_SHOW_SWIPE_GUIDE, false);
				} else if (!scrolledPastHalf && state == ViewPager.SCROLL_STATE_SETTLING && i == 1 && lastOffset > 0.2f) {
					String previousDate = null;
					Date date = CommonUtils.parsePreviousDay(DailyPoiCommentsActivity.this.date, "yyyy.MM.dd");
					if (date != null) {
						previousDate = CommonUtils.formatDate(date, "yyyy.MM.dd");
						if (cache.contains(previousDate)) {
							loadUrlsForDate(previousDate);
						} else {
							pager.setCurrentItem(1);
						}
					}
					ChufabaApplication.save(EXTRA_SHOW_SWIPE_GUIDE, false);
				} else if (state == ViewPager.SCROLL_STATE_IDLE && i == 2) {
					String previousDate = null;
					Date date = CommonUtils.parsePreviousDay(DailyPoiCommentsActivity.this.date, "yyyy.MM.dd");
					if (date != null) {
						previousDate = CommonUtils.formatDate(date, "yyyy.MM.dd");
						if (cache.contains(previousDate)) {
							loadUrlsForDate(previousDate);
						} else {
							pager.setCurrentItem(1);
						}
					}
					ChufabaApplication.save(EXTRA_SHOW_SWIPE_GUIDE, false);
				}
				// Cleared after every state change, so each scroll judges halfway on its own.
				scrolledPastHalf = false;
			}
		}
	};

	/**
	 * Switches only when the cache lists at least one URL for the date. Otherwise the current day
	 * and pager position stay as they are.
	 */
	private void loadUrlsForDate(String date) {
		if (ChufabaApplication.app.caches.containsKey("dailyCache")) {
			DailyCache cache = (DailyCache) ChufabaApplication.app.caches.get("dailyCache");
			List<String> nextUrls = cache.getUrls(date);
			if (nextUrls != null && nextUrls.size() > 0) {
				showDate(date, nextUrls);
			}
		}
	}

	/**
	 * Blank dates and null lists are ignored. The final urls list is refilled in place, and the
	 * rebuilt pager opens the new day on its first comment page.
	 */
	private void showDate(String date, List<String> urls) {
		if (StringUtils2.isBlank(date) || urls == null) {
			return;
		}
		this.date = date;
		this.urls.clear();
		this.urls.addAll(urls);
		updateTitle();

		setupPager(0);
	}

	/**
	 * Called only right after previousView is created. An unparseable date leaves the bar
	 * unchanged.
	 */
	private void updatePreviousView(String date) {
		Date d = CommonUtils.parsePreviousDay(date, "yyyy.MM.dd");
		if (d != null) {
			String previousDate = CommonUtils.formatDate(d, "yyyy.MM.dd");
			if (ChufabaApplication.app.caches.containsKey("dailyCache")) {
				DailyCache cache = (DailyCache) ChufabaApplication.app.caches.get("dailyCache");
				if (cache.contains(previousDate)) {
					this.previousView.setPreviousDate(previousDate);
				} else {
					this.previousView.setNoData();
				}
			} else {
				this.previousView.setNoData();
			}
		}
	}

	/**
	 * Same as the previous-day lookup, one day forward.
	 */
	private void updateNextView(String date) {
		Date d = CommonUtils.parseNextDay(date, "yyyy.MM.dd");
		if (d != null) {
			String nextDate = CommonUtils.formatDate(d, "yyyy.MM.dd");
			if (ChufabaApplication.app.caches.containsKey("dailyCache")) {
				DailyCache cache = (DailyCache) ChufabaApplication.app.caches.get("dailyCache");
				if (cache.contains(nextDate)) {
					this.nextView.setNextDate(nextDate);
				} else {
					this.nextView.setNoData();
				}
			} else {
				this.nextView.setNoData();
			}
		}
	}


	private void showSwipeGuideIfNeeded() {
		// Defaults to true, so the guide shows until a day-switch branch in the page listener
		// saves false.
		if (ChufabaApplication.getBoolean(EXTRA_SHOW_SWIPE_GUIDE, true)) {
			showSwipeGuide(R.drawable.poi_comments_swipe_guide, 400);
		}

	}

	/**
	 * Adds a full-window, clickable, white layer on the decor view so it covers everything and
	 * swallows touches. It starts fully transparent. After animDuration ms it fades to 0.96 alpha
	 * over 400 ms. A tap removes it only once the fade has started.
	 */
	private void showSwipeGuide(int imageRes, int animDuration) {
		this.guideLayer = new FrameLayout(this);
		this.guideLayer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		this.guideLayer.setBackgroundColor(getResources().getColor(R.color.common_white));
		this.guideLayer.setAlpha(0f);

		this.guideImage = new ImageView(this);
		final FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		imageParams.gravity = Gravity.CENTER;
		this.guideImage.setLayoutParams(imageParams);
		// The top padding moves the centred hint image 200dp down.
		this.guideImage.setPadding(0, DisplayUtil.dpToPx(200f), 0, 0);
		this.guideImage.setImageResource(imageRes);
		this.guideLayer.addView(this.guideImage);

		this.guideLayer.setClickable(true);
		final FrameLayout parentLayer = (FrameLayout) getWindow().getDecorView();
		parentLayer.addView(this.guideLayer);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				ObjectAnimator animator = ObjectAnimator.ofFloat(guideLayer, "alpha", 0f, 0.96f);
				animator.setDuration(400L);
				animator.start();
				guideLayer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						guideImage.setVisibility(View.GONE);
						guideLayer.setVisibility(View.GONE);
						parentLayer.removeView(guideLayer);
					}
				});
			}
		}, animDuration);
	}
}
