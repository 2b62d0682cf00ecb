/*
 * Screen for writing or editing a rated place review with up to eight photos, a travel month,
 * topics and optional social sharing. onCreate reads the review from the intent or from saved
 * state, inflates header, footer and add-button views, and builds a four-column RecyclerView grid
 * that shows them around the photo cells before filling the form. Photos live in two source lists,
 * server names in remoteImages and picked paths in localImages, which merge remote-first into
 * displayImages. A parallel list of PoiImageDesc entries holds each photo's size and caption and
 * is written to poiComment.extra_info as JSON whenever the photos change. Publishing compresses
 * local photos asynchronously and counts the callbacks down on the UI thread, then saves through
 * PoiCommentService, starts SyncService, shares, and finishes with a result.
 */
package com.jalrarex.chufaba.moudles.impression;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.common.view.CustomRelativeLayout;
import com.jalrarex.chufaba.common.view.ImageGroupView;
import com.jalrarex.chufaba.common.view.SlidingCheckbox;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.common.view.util.DatePicker;
import com.jalrarex.chufaba.connection.Api;
import com.jalrarex.chufaba.model.PoiComment;
import com.jalrarex.chufaba.model.PoiImageDesc;
import com.jalrarex.chufaba.model.SerchTopicCity.SerchTopicCity;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.model.service.PoiCommentService;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.comment.PcCommentActivity;
import com.jalrarex.chufaba.moudles.common.PhotoEditViewActivity;
import com.jalrarex.chufaba.moudles.common.PhotoPickActivity;
import com.jalrarex.chufaba.moudles.common.PhotoViewActivity;
import com.jalrarex.chufaba.moudles.impression.adapter.ItemTouchHelperCallback;
import com.jalrarex.chufaba.moudles.impression.adapter.PoiRecyclerAdapter;
import com.jalrarex.chufaba.moudles.impression.detail.ImpressionDetailActivity;
import com.jalrarex.chufaba.moudles.sync.SyncService;
import com.jalrarex.chufaba.moudles.topic.TopicSelectActivity;
import com.jalrarex.chufaba.moudles.topic.view.TopicListView;
import com.jalrarex.chufaba.task.SyncTaskManager;
import com.jalrarex.chufaba.util.BroadcastActions;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.chufaba.util.FileUtils;
import com.jalrarex.chufaba.util.NoteUrlUtils;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.image.ImageCompressor;
import com.jalrarex.chufaba.util.image.UserImage;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives the adapter's removal and reorder callbacks through
 * PoiRecyclerAdapter.PoiListener, so the source lists and descriptors follow drag and swipe edits
 * made in the grid.
 */
public class PoiCommentEditActivity extends BaseActivity implements PoiRecyclerAdapter.PoiListener {

	/**
	 * Puzzle-mode switch in the footer; its state is mirrored into poiComment.pintu by
	 * pintuChangeListener and again on save.
	 */
	private SlidingCheckbox modeCheckbox;
	/**
	 * Row around the mode switch; updateEditMode sets its intercept flag to true when fewer than
	 * three photos are shown and to false from three up.
	 */
	private CustomRelativeLayout modeLayout;
    /**
     * Size and caption entries keyed by photo path or name; refreshImages rebuilds them from
     * displayImages and saveImageDescs turns them into extra_info.
     */
    private ArrayList<PoiImageDesc> imageDescs = new ArrayList<>();

	/**
	 * Each key is the fully qualified class name plus a suffix, so the extras cannot collide with
	 * same-suffix keys from other screens.
	 */
	public static final String EXTRA_POI_CMT_VO = PoiCommentEditActivity.class.getName() + "_extra_poi_cmt_vo";
	public static final String EXTRA_POI_CMT_RESULT = PoiCommentEditActivity.class.getName() + "_extra_poi_cmt_result";
	public static final String EXTRA_USER_DATA = PoiCommentEditActivity.class.getName() + "_extra_user_data";
    public static final String EXTRA_SHOW_TIP = PoiCommentEditActivity.class.getName() + "_extra_show_tip";
	public static final String EXTRA_WRITE_IMPRESSION = PoiCommentEditActivity.class.getName() + "_poi_write_impression";
	public static final String EXTRA_WRITE_TOPIC = PoiCommentEditActivity.class.getName() + "_extra_poi_write_topic";
	public static final String EXTRA_TRAVEL_DATE = PoiCommentEditActivity.class.getName() + "_extra_poi_travel_date";

	private RatingBar ratingBar;

    private TextView timeResultView;
    private RelativeLayout placeRow;
    private TextView placeResultView;
    private RelativeLayout timeRow;
    private RelativeLayout topicRow;
    private TextView topicResultView;

	private EditText descEdit;

	private TopicListView topicListView;

	private TextView publishButton;

    //图片重构RecyclerView组件
    private RelativeLayout puzzleLayout;
    private RecyclerView imageRecyclerView;
    private PoiRecyclerAdapter recyclerAdapter;//RecyclerView适配器

    private View headerView;//头布局
    private View footerView;//尾布局
    private View itemView;

    private BaseSimpleDraweeView addImageView;//添加按钮
    private ImageView weiboButton;
    private ImageView wechatButton;
    private ImageView qqButton;
    private boolean shareToWeibo = false;
    private boolean shareToWechat = false;
    private boolean shareToQq = false;

	private TextView ratingTipView;
	private TextView ratingLevelText;
	/**
	 * Whole-star rating kept apart from poiComment; the bar listener truncates the float, so 3.5
	 * stars becomes 3. It reaches poiComment.rating only in publish.
	 */
	private int rating;

	private CommonDialog2 deleteDialog;
	private CommonDialog2 exitDialog;

    /**
     * True when the review has no positive id; decides the title, the delete menu, the change test
     * and whether saveAndFinish creates or updates.
     */
    private boolean isNew = false;

    /**
     * Always first in displayImages, before localImages; photo viewer indexes in onActivityResult
     * depend on this remote-then-local order.
     */
    private final List<String> remoteImages = new ArrayList<>();//服务器上已存在的图片
    private final List<String> removedRemoteImages  = new ArrayList<>();//被客户删除的服务器图片
    private List<String> displayImages = new ArrayList<>();//主要是客户端当前显示的图片
    private final ArrayList<String> localImages = new ArrayList<>();//客户选择的本地图片
    /**
     * Subset of localImages made by the camera; these files are deleted by deleteTempFiles on
     * save, discard or delete, and at once when removed in the viewer.
     */
    private final List<String> createdLocalImages = new ArrayList<>();//程序临时保持的本地图片（如：拍摄界面由客户拍的图片）

	private PoiComment poiComment;
	private PoiCommentService poiCommentService;

    /**
     * Set when a publish with changes starts; publish and onBackPressed both do nothing while it
     * is true.
     */
    private boolean submitting = false;
    /**
     * Edge of one grid cell in pixels: screen width minus 32dp of padding, divided over four
     * columns.
     */
    private int imageSize;
	/**
	 * Whether tapping the place row opens the place picker; loadPoiComment sets it from whether a
	 * place name is already present.
	 */
	private boolean canSelectPoi;
	private Serializable userData;

    /**
     * True when started from the place-selection flow; the screen may then open without a review,
     * and a place result copies the full location and refetches city topics.
     */
    private boolean fromPoiSelect;
    private DatePicker datePicker;
    //初始话题
    private String initialTopics;
    private boolean showTip = false;
    /**
     * Travel date text handed in by the caller; when present its first two dot-separated parts
     * become the travel month and the date picker is never shown.
     */
    private String travelDateArg;

	/**
	 * Cleared by edits the other tests in isUnchanged cannot see: puzzle toggle, date pick, place
	 * pick and any photo viewer result.
	 */
	private boolean unchanged = true; // 不需要发布的逻辑

    /**
     * Decimal coordinates taken from photo EXIF or the app's last saved place; passed to the place
     * picker as a hint.
     */
    private String poiLongitude;
    private String poiLatitude;
    /**
     * City topic added by the previous lookup; the next lookup swaps this name out of the topic
     * string before adding the new one.
     */
    private String lastTopicName;

	/**
	 * Reads the intent, lets saved state override it, then either closes or builds the form;
	 * initHeaderViews must come before bindViews, which looks up children of those views.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_comment_edit_new_layout);

		// Example: on a 1080 px screen where 32dp is 96 px, each cell is (1080 - 96) / 4 = 246 px.
		imageSize = (DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(32)) / 4;
        poiComment = getIntent().getParcelableExtra(EXTRA_POI_CMT_VO);
		userData = getIntent().getSerializableExtra(EXTRA_USER_DATA);
        initialTopics = getIntent().getStringExtra(CreatePoiCommentSelectPoiActivity.EXTRA_TOPIC_NAME);
        fromPoiSelect = getIntent().getBooleanExtra(EXTRA_WRITE_IMPRESSION,false);
        showTip = getIntent().getBooleanExtra(EXTRA_SHOW_TIP,false);
        travelDateArg = getIntent().getExtras().getString(EXTRA_TRAVEL_DATE);
        // After recreation the saved review, user data and tip flag win over the intent, so the
        // in-memory review object survives a configuration change.
        if (savedInstanceState != null) {
            poiComment = savedInstanceState.getParcelable(EXTRA_POI_CMT_VO);
			userData = savedInstanceState.getSerializable(EXTRA_USER_DATA);
            showTip = savedInstanceState.getBoolean(EXTRA_SHOW_TIP,false);
        }
		// Without a review the screen can only start from the place-selection flow; any other
		// caller gets it closed at once.
		if (poiComment == null && !fromPoiSelect) {
			finish();
		} else {
			poiCommentService = new PoiCommentService();
			if (poiComment != null) {
				// A null or non-positive id means the review is not yet stored, e.g. id 0 selects
				// the add title and later a create on save.
				isNew = poiComment.id == null || poiComment.id <= 0;
				if (isNew) {
					setTitle(R.string.impression_add_title_add);
				} else {
					setTitle(R.string.impression_add_title_edit);
				}
			} else {
				// A blank review for the place-selection flow starts with the topics passed by the
				// caller.
				poiComment = new PoiComment();
                poiComment.topics = initialTopics;
				isNew = true;
				setTitle(R.string.impression_add_title_add);
			}
            // Descriptors are parsed before the views are built so that refreshImages can reuse
            // stored captions and sizes instead of re-measuring.
            imageDescs.clear();
            imageDescs.addAll(parseExtraInfo());
            //初始化头部
            initHeaderViews();
			bindViews();
			loadPoiComment();

            initActionBar();

            // City topic lookup needs a known city; its reply is handled in onSuccess.
            if(poiComment != null && !StringUtils.isEmpty(poiComment.city)){
                fetchCityTopic();
            }
        }
	}

    private void initActionBar() {
        // Puts a small vertically centred label into the action bar as a custom view; it appears
        // only if the bar's display options allow custom views.
        ActionBar toolBar = getSupportActionBar();
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        TextView textView = new TextView(this);
        textView.setText("拿旅行基金");
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        textView.setGravity(Gravity.CENTER_VERTICAL);

        textView.setTextColor(getResources().getColor(R.color.destination));
        toolBar.setCustomView(textView, params);

    }

    //图片模式编辑情况下更新显示
    private void updateEditMode() {
        //如果图片数量大于、等于3，则需要展示拼图选项
        if (recyclerAdapter != null && recyclerAdapter.getPoiNames().size() >= 3) {
            // Three or more photos: the mode row takes taps and the puzzle banner slides up from
            // its own height to 0 over 800 ms, unless the app flag set by openPreview is already
            // on.
            modeLayout.setIntercept(false);
            modePreviewView.setText(getResources().getString(R.string.poi_comment_edit_mode_hint));
            if(puzzleLayout.getVisibility() ==View.INVISIBLE && !ChufabaApplication.getToImpress()){
                ObjectAnimator animator = ObjectAnimator.ofFloat(puzzleLayout, "TranslationY", puzzleLayout.getHeight(), 0);
                animator.setDuration(800);
                animator.start();
                puzzleLayout.setVisibility(View.VISIBLE);
            }
        } else {//隐藏图片模式修改
            // Under three photos puzzle mode is switched off and the banner slides down; it
            // becomes INVISIBLE only when the animation ends, which the show test above checks
            // for.
            modeLayout.setIntercept(true);
            modeCheckbox.setChecked(false);
            modePreviewView.setText(getResources().getString(R.string.poi_comment_edit_mode_hint_preview));
            ObjectAnimator hide = ObjectAnimator.ofFloat(puzzleLayout, "TranslationY", 0, puzzleLayout.getHeight());
            hide.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    puzzleLayout.setVisibility(View.INVISIBLE);
                }

            });
            hide.setDuration(800);
            hide.start();

        }
    }

    //初始化头布局，尾布局等
    private void initHeaderViews() {
        // Inflated without a parent so the adapter can attach them; itemView is never a grid cell
        // itself and only supplies the add button.
        headerView = LayoutInflater.from(this).inflate(R.layout.adapter_poi_comment_head, null);
        footerView = LayoutInflater.from(this).inflate(R.layout.adapter_poi_comment_foot,null);
        itemView= LayoutInflater.from(this).inflate(R.layout.adapter_poi_comment,null);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the review, user data and tip flag are saved; the review carries the form state
		// that matters on recreation.
		outState.putParcelable(EXTRA_POI_CMT_VO, poiComment);
		outState.putSerializable(EXTRA_USER_DATA, userData);
        outState.putBoolean(EXTRA_SHOW_TIP,showTip);
	}


	// 大图模式写评论imageView参数准备
	private RelativeLayout.LayoutParams createImageLayoutParams() {
		// Square cell of imageSize minus 16 px with 16 px margins on every side, e.g. imageSize
		// 246 gives a 230 px square.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParams.height = imageSize - 16;
		layoutParams.width = imageSize - 16;
		layoutParams.setMargins(16, 16, 16, 16);
		return layoutParams;
	}

    //显示图片模式提示的TextView
    TextView modePreviewView;
    //绑定控件与监听
	private void bindViews() {
        // Needs poiComment set and the header and footer inflated; views come from three places,
        // the activity layout, the header and the footer.
        puzzleLayout = (RelativeLayout) findViewById(R.id.impression_add_puzzle_rela);
        puzzleLayout.setOnClickListener(clickListener);

        imageRecyclerView = (RecyclerView) findViewById(R.id.impression_recycler_group);

        // The adapter is created here with the header and footer views, so their child lookups
        // below can happen afterwards.
        setupRecyclerView();

        //头布局中成员变量：评分提示 TextView ，评分 RatingBar ，评分描述TextView，评论 EditText
        ratingTipView = (TextView) headerView.findViewById(R.id.impression_add_rating_tip);
        // Header children: rating tip, rating bar, rating label and description field.
        ratingBar = (RatingBar) headerView.findViewById(R.id.impression_add_rating_bar);
        ratingLevelText = (TextView) headerView.findViewById(R.id.impression_add_rating_level_text);
        descEdit = (EditText) headerView.findViewById(R.id.impression_add_desc);
        //尾布局控件

        weiboButton = (ImageView) footerView.findViewById(R.id.impression_add_share_to_weibo);
        // Footer share switches; each click only flips a flag and icon, and sharing happens in
        // shareToPlatforms after saving.
        wechatButton = (ImageView) footerView.findViewById(R.id.impression_add_share_to_wechat);
        qqButton = (ImageView) footerView.findViewById(R.id.impression_add_share_to_qq);

        publishButton = (TextView) findViewById(R.id.impression_add_publish);//发表按钮
        //头布局topicListView
        topicListView = (TopicListView) headerView.findViewById(R.id.impression_topic_list);
        // Topic chips in the header ask before removing a topic through topicClickListener.
        topicListView.setTopicClickListener(topicClickListener);
        ratingTipView.setOnClickListener(clickListener);
        weiboButton.setOnClickListener(clickListener);
        wechatButton.setOnClickListener(clickListener);
        qqButton.setOnClickListener(clickListener);
        publishButton.setOnClickListener(clickListener);
        //尾布局的地点、时间、话题、图片模式
        placeRow = (RelativeLayout) footerView.findViewById(R.id.poi_comment_place);
        // Footer rows for place, time, topic and mode all go through clickListener by view id.
        placeRow.setOnClickListener(clickListener);
        placeResultView = (TextView) footerView.findViewById(R.id.poi_comment_place_txt_result);
        timeRow = (RelativeLayout) footerView.findViewById(R.id.poi_comment_time);
        timeRow.setOnClickListener(clickListener);
        timeResultView = (TextView) footerView.findViewById(R.id.poi_comment_place_time_result);
        topicRow = (RelativeLayout) footerView.findViewById(R.id.poi_comment_topic);
        topicRow.setOnClickListener(clickListener);
        topicResultView = (TextView) footerView.findViewById(R.id.poi_comment_topic_txt_result);
        modeCheckbox = (SlidingCheckbox) footerView.findViewById(R.id.poi_comment_place_mode_result);
        modeLayout = (CustomRelativeLayout) footerView.findViewById(R.id.poi_comment_mode);
        modeLayout.setOnClickListener(clickListener);
        // The stored mode is set before the listener is attached, so loading the form does not
        // count as a change.
        modeCheckbox.setChecked(poiComment.pintu);
        modeCheckbox.setOnCheckChangedListener(pintuChangeListener);
        modePreviewView = (TextView) footerView.findViewById(R.id.poi_comment_mode_txt_preview);

        // The rating listener only updates rating and its label; it does not touch unchanged, as
        // isUnchanged compares rating directly.
        ratingBar.setOnRatingBarChangeListener(ratingChangeListener);// 评论的星级改变时的监听器

        //初始化“添加按钮”
        addImageView = (BaseSimpleDraweeView)itemView.findViewById(R.id.adapter_drawee_poi_comment);
        // The add button comes from the separate itemView and is sized like a photo cell; its
        // click goes to the same callback the adapter uses.
        addImageView.setLayoutParams(createImageLayoutParams());
        addImageView.setBackgroundResource(R.drawable.image_group_add_btn_bg);
        addImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                imageGroupListener.onAddClick();
            }
        });

		// An existing travel month is shown in the filled colour; otherwise the layout's
		// placeholder stays.
		if(!StringUtils2.isBlank(poiComment.travel_date)){
			setColoredText(timeResultView, poiComment.travel_date);
		}
	}

	/**
	 * Only a real change of state clears unchanged, so setting the same value again keeps the form
	 * clean.
	 */
	SlidingCheckbox.OnCheckChangedListener pintuChangeListener = new SlidingCheckbox.OnCheckChangedListener() {
		@Override
		public void onCheckedChanged(boolean isChecked) {
			if (poiComment.pintu != isChecked) {
				unchanged = false;
			}
			poiComment.pintu = isChecked;
		}
	};
    //设置图片显示，模拟ListView的适配器
    private void setupRecyclerView() {
        // The adapter is given the displayImages list; refreshImages clears and refills this same
        // list instance instead of assigning a new one.
        recyclerAdapter = new PoiRecyclerAdapter(this, headerView, footerView, itemView,displayImages);
        recyclerAdapter.setImageClickListener(imageGroupListener);
        recyclerAdapter.setChangeListener(this);

        final GridLayoutManager layoutManager = new GridLayoutManager(this, 4);

        imageRecyclerView.setLayoutManager(layoutManager);
        imageRecyclerView.setAdapter(recyclerAdapter);
        // Drag and swipe go through ItemTouchHelperCallback on the adapter, and the adapter
        // reports removals and reorders to this activity as its change listener.
        ItemTouchHelperCallback callback =new ItemTouchHelperCallback(recyclerAdapter);
        ItemTouchHelper helper = new ItemTouchHelper(callback);
        helper.attachToRecyclerView(imageRecyclerView);

        //设置 item的包含宽度
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // Header and footer span all four columns and each photo takes one, so photos sit four
            // to a row between them.
            @Override
            public int getSpanSize(int position) {
                return recyclerAdapter.isHeader(position)? layoutManager.getSpanCount() : recyclerAdapter.isFooter(position)?
                        layoutManager.getSpanCount():1;
            }
        });
        // Scrolls back to the top after a 100 ms delay.
        imageRecyclerView.postDelayed(new Runnable() {
            @Override
            public void run() {
                imageRecyclerView.scrollToPosition(0);
            }
        }, 100);
    }


	/**
	 * Copies the stored review into the form and fills remoteImages; must run after bindViews
	 * since it writes to the bound views.
	 */
	private void loadPoiComment() {
		rating = poiComment.rating;
		ratingBar.setRating(rating);
		if(!StringUtils2.isBlank(poiComment.desc)){
			descEdit.setText(poiComment.desc);
		}else{
			descEdit.setText("");
		}
		// With a place name the row ends up locked with a grey label for new and stored reviews
		// alike, as the second test overrides the first; without one the place can be chosen.
		if (TextUtils.isEmpty(poiComment.poi_name)) {
			canSelectPoi = true;
		} else {
			setColoredText(placeResultView,poiComment.poi_name);
			if (isNew) {
				canSelectPoi = false;
				placeResultView.setTextColor(getResources().getColor(R.color.common_6c));
			} else {
				canSelectPoi = true;
			}
			if (!isNew) {
				canSelectPoi = false;
				placeResultView.setTextColor(getResources().getColor(R.color.common_6c));
			}
		}
		// 如果是手动选择的（先写图片评论），时间需要显示
		if(!StringUtils2.isBlank(travelDateArg)){
			// A value shaped like yyyy.mm.dd keeps only yyyy.mm, both on screen and in the review.
			String[] split = travelDateArg.split("\\.");
			setColoredText(timeResultView, split[0]+"."+split[1]);
			poiComment.travel_date = split[0]+"."+split[1];
			timeResultView.setTextColor(getResources().getColor(R.color.common_6c));
		}


		// Server photo names seed remoteImages; local picks are added later through the picker.
		List<String> images = poiComment.getImages();
		if (images != null) {
			remoteImages.addAll(images);
		}
        refreshTopicText();
		refreshImages();
	}

    /**
     * Topics are stored space-separated and shown as hash-wrapped names joined by 、, e.g. "beach
     * food" shows as #beach#、#food#. Blank topics show the default placeholder in grey.
     */
    private void refreshTopicText() {
        if(!StringUtils2.isBlank(poiComment.topics)){
            String[] split = poiComment.topics.split(" ");//数组中至少会有一个元素
            if(split != null){
                String topics = "";
                for (int i = 0; i < split.length; i++) {
                    String str = split[i];
                    if(i != 0){
                        topics = topics + "、" + "#"+ str +"#";
                    }else {
                        topics = topics + "#"+ str +"#";
                    }
                }
                setColoredText(topicResultView, topics);
            }
        }else{
            topicResultView.setText(getResources().getString(R.string.journal_preview_default_setting));
            topicResultView.setTextColor(getResources().getColor(R.color.common_6c));
        }
    }

    //评论实体类各个成员状态更新
	private void syncFormToComment() {
		// Pushes the form into poiComment before preview so it sees the current text, grid order,
		// mode and date; rating is not copied here.
		poiComment.desc = descEdit.getText().toString().trim();
        poiComment.setImages(recyclerAdapter.getPoiNames());

		poiComment.pintu = modeCheckbox.isChecked();
        poiComment.travel_date = timeResultView.getText().toString();


	}

    /**
     * Rebuilds displayImages remote-first then local, rebuilds descriptors reusing stored
     * captions, writes extra_info and redraws the grid.
     */
    private void refreshImages() {
        displayImages.clear();
        List<String> images = collectImagePaths();
        displayImages.addAll(images);

        // buildImageDescs reads the old imageDescs while it runs, so the field may only be
        // replaced after the call returns.
        imageDescs = buildImageDescs(displayImages);


        //更新PoiComment对象与JSon数组
        saveImageDescs(imageDescs);
        recyclerAdapter.setImageDescs(imageDescs);
        recyclerAdapter.notifyDataSetChanged();
        recyclerAdapter.snapshotPoiNames();

        // Eight is the photo cap, the same limit onAddClick gives the picker.
        if (displayImages.size() >= 8) {
            addImageView.setVisibility(View.GONE);
        }

        // Re-evaluates the puzzle banner and mode row for the new photo count.
        updateEditMode();
    }

    /**
     *
     * 从local、remote集合组中汇合出显示采用的pathList
     */
    private ArrayList<String> collectImagePaths() {
        // Server names first, then local paths; the viewer and deletion indexes rely on this
        // order.
        ArrayList<String> ret = new ArrayList<>();
        ret.addAll(remoteImages);
        ret.addAll(localImages);
        return ret;
    }

    //创建JSON数组
    private void saveImageDescs(List<PoiImageDesc> mlist){
       // Produces an object keyed by photo name, e.g. {"a.jpg":{"w":800,"h":600,"intro":"..."}}; a
       // repeated key keeps the last entry. An empty list stores an empty string rather than {}.
       JSONObject json = new JSONObject();

        if(mlist.size()>0){
            try {
                        for(int i =0;i<mlist.size();i++){
                            JSONObject jsonChild = new JSONObject();
                            jsonChild.put("w",mlist.get(i).getWidth());
                            jsonChild.put("h",mlist.get(i).getHeigth());
                            jsonChild.put("intro", mlist.get(i).getValue());
                            json.put(mlist.get(i).getKey(), jsonChild);
                        }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            poiComment.extra_info = json.toString();
        }else{
            poiComment.extra_info="";
        }
    }
    //移除JSon中的坐标
    private void removeImageDesc(String pathname){
        // Drops descriptors whose key equals the given path.
        for(int i =0;i<imageDescs.size();i++){
            if(imageDescs.get(i).getKey().equals(pathname) ){
                imageDescs.remove(i);
            }
        }
    }
    //获取本地照片的旋转角度
    private int getExifRotation(String imagePath) {
        // Returns 0, 90, 180 or 270 from the EXIF orientation tag; unreadable files, a missing tag
        // and mirrored orientations all give 0.
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(imagePath);
        } catch (IOException e) {
        }
        int degree = 0;
        if (exif != null) {
            // 读取图片中相机方向信息
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        }

        return degree;
    }
    //构建宽高PoiImageDesc对象
    private ArrayList<PoiImageDesc> buildImageDescs(List<String> list2) {
        // Produces one entry per path in path order, copying caption and size from a matching
        // existing descriptor, or measuring the file when none matches. A path matching several
        // descriptors adds a copy of each.
        ArrayList<PoiImageDesc> list = new ArrayList<PoiImageDesc>();
        boolean add;

        for (int i = 0; i < list2.size(); i++) {
            add = true;
            for(int j = 0 ; j<imageDescs.size();j++){
                if(imageDescs.get(j).getKey().equals(list2.get(i))){
                    PoiImageDesc nio = new PoiImageDesc(imageDescs.get(j).getKey(),imageDescs.get(j).getValue(),imageDescs.get(j).getWidth(),imageDescs.get(j).getHeigth());
                    add = false;
                    list.add(nio);
                }
            }
            if(add){
                PoiImageDesc newObj = new PoiImageDesc();
                newObj.setKey(list2.get(i));
                // New photos get their on-disk size with rotation applied and no caption.
                int[] size = getImageSize(list2.get(i));
                newObj.setWidth(size[0]);
                newObj.setHeigth(size[1]);
                list.add(newObj);
            }
        }
        return list;
    }
    //解析JSon数组
    private List<PoiImageDesc> parseExtraInfo(){
        // Reverse of saveImageDescs: each key becomes a descriptor with intro, w and h, missing
        // fields giving an empty caption or 0. Malformed JSON stops parsing and keeps the entries
        // read so far.
        List<PoiImageDesc> imageDescs = new ArrayList<PoiImageDesc>();
        if(!StringUtils2.isBlank(poiComment.extra_info)){
            try {
                JSONObject jsonOut = new JSONObject(poiComment.extra_info);
                Iterator<String> keys = jsonOut.keys();
                while ( keys.hasNext() ) {
                    String key = keys.next().toString();
                    JSONObject jsonIn = new JSONObject(jsonOut.getString(key));
                    PoiImageDesc pid = new PoiImageDesc(key, jsonIn.optString("intro"), jsonIn.optInt("w"), jsonIn.optInt("h"));
                    imageDescs.add(pid);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return imageDescs;
    }
    //重命名
    private void renameImageDesc(String oldPath,String newPath){
        // Re-keys a local photo's descriptor to its upload name before compression; size is
        // measured from the old path and the stored size is kept when measuring yields 0x0.
        for(int i =0;i<imageDescs.size();i++){
            if(imageDescs.get(i).getKey().equals(oldPath)){
                imageDescs.get(i).setKey(newPath);
                int[] os = getImageDescSize(oldPath);
                int[] ns = getImageSize(oldPath);
                if(ns[0]==0 && ns[1]==0){
                    ns[0]=os[0];
                    ns[1]=os[1];
                }
                imageDescs.get(i).setWidth(ns[0]);
                imageDescs.get(i).setHeigth(ns[1]);
            }
        }
    }
    //设置宽高
    private void setImageSize(String pathname,int width,int height){

        // Non-positive sizes are ignored, so a callback reporting 0 cannot overwrite a known width
        // or height.
        for(int i =0;i<imageDescs.size();i++){
            if(imageDescs.get(i).getKey().equals(pathname) ){
                if(width>0){
                    imageDescs.get(i).setWidth(width);
                }
                if(height>0){
                    imageDescs.get(i).setHeigth(height);
                }
            }
        }
    }
    //获取模型宽高
    private int[] getImageSize(String pathname){
        // Decodes only the bounds, so no pixels are loaded. For 90 or 270 degree rotation width
        // and height swap, e.g. a 4000x3000 image tagged 90 degrees returns {3000, 4000}.
        int r = getExifRotation(pathname);
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathname, option);
        int width = option.outWidth;
        int height = option.outHeight;
        int h[] =new int[2];
        if(r==90||r==270){
            h[1]=width;
            h[0]=height;
        }else{
            h[0]=width;
            h[1]=height;
        }
        return h;
    }
    //获取当前宽高
    private int[] getImageDescSize(String pathname){
        // Returns the stored size of the last descriptor with that key, or {0, 0} when none
        // matches.
        int[] s = new int [2];
        for(int i =0;i<imageDescs.size();i++){
            if(imageDescs.get(i).getKey().equals(pathname)){
                s[0] = imageDescs.get(i).getWidth();
                s[1] = imageDescs.get(i).getHeigth();
            }
        }
        return s;
    }
    //返回结果并关闭界面
	private void finishWithResult(boolean hasValue) {
		// Hands back the review, whether a value was produced and the caller's userData, then
		// closes through the base finish; calling the overridden finish here would loop back into
		// this method.
		Intent data = new Intent();
		data.putExtra(EXTRA_POI_CMT_VO, poiComment);
		data.putExtra(EXTRA_POI_CMT_RESULT, hasValue);
		data.putExtra(EXTRA_USER_DATA, userData);
		setResult(RESULT_OK, data);
		super.finish();
	}

	/**
	 * The delete menu is offered only for stored reviews.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = true;
		if (!isNew) {
			getMenuInflater().inflate(R.menu.single_delete_options_menu, menu);
		} else {
			ret = super.onCreateOptionsMenu(menu);
		}
		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		if (item.getItemId() == R.id.single_delete_options_menu_delete) {
			showDeleteDialog();
		} else if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

	// 打开预览界面
	private void openPreview() {
		// Sets the app flag that keeps the puzzle banner hidden, forces puzzle mode on, copies the
		// form into the review and opens the detail screen in preview mode with a VO built from
		// it.
		ChufabaApplication.saveToImpress();
		modeCheckbox.setChecked(true);
		syncFormToComment();
		Intent intent = new Intent(this, ImpressionDetailActivity.class);
		PoiCommentVO vo = new PoiCommentVO();
		vo.setValueByPoiComment(poiComment);
		intent.putExtra(PcCommentActivity.EXTRA_COMMENT, vo);
		intent.putExtra("PREVIEW", true);
		startActivity(intent);
	}

	/**
	 * 点击事件
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		// Routes every form tap by view id; each case that opens another screen uses a request
		// code that onActivityResult handles.
		public void onClick(View v) {
            Intent intent = null;
			switch (v.getId()) {
				// Locked places do nothing; otherwise the picker gets coordinates from photo EXIF
				// or the last saved place as a hint.
				case R.id.poi_comment_place:
					if (canSelectPoi) {
						resolvePoiLocation();
						intent = new Intent(PoiCommentEditActivity.this, CreatePoiCommentSelectPoiActivity.class);
						intent.putExtra(CreatePoiCommentSelectPoiActivity.EXTRA_IS_POI_COMMENT, true);
                        if(!StringUtils2.isBlank(poiLongitude) && !StringUtils2.isBlank(poiLatitude)){
                            String[] locInfo = new String[]{poiLongitude, poiLatitude};
                            intent.putExtra(CreatePoiCommentSelectPoiActivity.EXTRA_IS_POI_LOCATION_INFO, locInfo);
                        }
						startActivityForResult(intent, 106);
					}
					break;
				case R.id.poi_comment_time:
					// The picker is built once, and the shown year.month is parsed only on that
					// first build, with day 0.
					if (datePicker == null) {
						datePicker = new DatePicker(PoiCommentEditActivity.this);
						datePicker.setMinDate("1970/01/01");
						datePicker.setClearVisible(true);
						datePicker.setClearListener(dateClearListener);
						// 未设置 is the text the clear action writes; any other text is read as
						// year.month split on the dot.
						if (!timeResultView.getText().equals("未设置")) {
							String timeTxt = timeResultView.getText().toString();
							String[] times = timeTxt.split("\\.");// "."相当于特殊符号，需要转义
							int currentYear = Integer.valueOf(times[0]);
							int currentMonth = Integer.valueOf(times[1]);
							datePicker.setDate(currentYear, currentMonth, 0);
						}
						datePicker.setOnConfirmListener(dateSelectListener);
					}
					// A caller-supplied travel date locks the field, so the picker never opens
					// then.
					if (!datePicker.isShowing() && StringUtils2.isBlank(travelDateArg)) {
						datePicker.show();
					}
					break;
				case R.id.poi_comment_topic:
					intent = new Intent(PoiCommentEditActivity.this,TopicSelectActivity.class);
					intent.putExtra(EXTRA_WRITE_TOPIC, poiComment.topics);
					startActivityForResult(intent, 105);
					break;
				case R.id.poi_comment_mode:
					// Preview needs at least three photos, the same threshold updateEditMode uses
					// for the mode row.
					if (recyclerAdapter != null && recyclerAdapter.getPoiNames().size() >= 3) {
						openPreview();
					}
					break;
				case R.id.impression_add_share_to_weibo:
					toggleWeiboShare();
					break;
				case R.id.impression_add_share_to_wechat:
					toggleWechatShare();
					break;
				case R.id.impression_add_share_to_qq:
					toggleQqShare();
					break;
				case R.id.impression_add_rating_tip:
					// Resetting to 0 also fires the rating listener, which clears the level label.
					ratingBar.setRating(0);
					break;
				case R.id.impression_add_publish:
					publish();
					break;
                case R.id.impression_add_puzzle_rela:
                    puzzleLayout.setVisibility(View.GONE);
                    openPreview();
				default:
					break;
			}

		}
	};

	/**
	 * The picker returns year-month-day with dashes; only year and month are kept, joined by a
	 * dot, so yyyy-mm-dd becomes yyyy.mm.
	 */
	private View.OnClickListener dateSelectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String time = datePicker.getSelectedDate();
			String[] parts = time.split("-");
			unchanged = false;
            poiComment.travel_date = parts[0]+"."+parts[1];
            setColoredText(timeResultView, parts[0]+"."+parts[1]);
		}
	};

	/**
	 * Resets the field to the placeholder; publish refuses to save while it is shown.
	 */
	private DatePicker.DatePickerClearListener dateClearListener = new DatePicker.DatePickerClearListener() {
		@Override
		public void onClear() {
			poiComment.travel_date = "";
			timeResultView.setText("未设置");
			timeResultView.setTextColor(getResources().getColor(R.color.common_6c));
		}
	};

	/**
	 * RatingBar calls this for setRating calls from code too, so loading a review or tapping the
	 * tip also updates the label.
	 */
	private RatingBar.OnRatingBarChangeListener ratingChangeListener = new RatingBar.OnRatingBarChangeListener() {
		@Override
		public void onRatingChanged(RatingBar bar, float value, boolean fromUser) {
			int level = (int) value;
			rating = level;
			if (level == 0) {
				ratingLevelText.setText("");
			} else {
				ratingLevelText.setText(CommonUtils.getRatingLabel(level));
			}
		}
	};

	/**
	 * A topic chip carries its topic in the view tag; the dialog hands that tag to
	 * deleteTopicListener when confirmed.
	 */
	private View.OnClickListener topicClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				if (!StringUtils2.isBlank(v.getTag().toString())) {
					final String topic = v.getTag().toString();
					ensureDeleteDialog();
					deleteDialog.setConfirmListener(deleteTopicListener);
					deleteDialog.setMessage(getString(R.string.impression_del_topic_alert));
					deleteDialog.setShowCancelButton(true);
					deleteDialog.setCancelText("暂不");
					deleteDialog.setConfirmText("取消参与");
					deleteDialog.showWithArgument(topic);
				}
			}

		}

	};
    /**
     * Bridges grid taps: a photo opens the viewer with the current list, the add cell opens the
     * picker with the remaining quota.
     */
    private ImageGroupView.ImageClickCallback imageGroupListener = new ImageGroupView.ImageClickCallback() {

        @Override
        public void onImageClick(View view, int selected) {
            ArrayList<String> data;
            // Prefers the adapter's list, which reflects drags, and falls back to
            // remote-then-local order when it is empty.
            if(recyclerAdapter.getPoiNames() != null &&recyclerAdapter.getPoiNames().size() >0){
                data = new ArrayList<>();
                data.addAll(recyclerAdapter.getPoiNames());
            }else{
                data = collectImagePaths();
            }
            if (data.size() >= 1) {
                Intent intent = new Intent(PoiCommentEditActivity.this, PhotoEditViewActivity.class);
                intent.putStringArrayListExtra(PhotoEditViewActivity.EXTRA_PHOTOS, data);
                intent.putExtra(PhotoEditViewActivity.EXTRA_CURRENT_INDEX, selected);
                intent.putExtra(PhotoEditViewActivity.EXTRA_CAN_DELETE, true);
                intent.putExtra(PhotoEditViewActivity.EXTRA_INFO, poiComment.extra_info);

                // Deletions, edited captions and sizes come back in onActivityResult under request
                // code 103.
                startActivityForResult(intent, 103);
            }
        }

        @Override
        public void onAddClick() {
            ArrayList<String> paths;
            // Slots taken by photos the picker does not manage, server photos and camera shots;
            // e.g. 3 remote and 1 camera photo leave 8 - 4 = 4 picks.
            int remainNumber = remoteImages.size() + createdLocalImages.size();
            if(recyclerAdapter.getPoiNames().size() <8){
                paths = new ArrayList<>();
                paths.addAll(localImages);
                // Pre-selection leaves out camera shots, since the gallery branch of the result
                // re-adds them before the picked paths.
                paths.removeAll(createdLocalImages);

                Intent intent = new Intent(PoiCommentEditActivity.this, PhotoPickActivity.class);
                intent.putExtra(PhotoPickActivity.maxNumber, 8 - remainNumber);
                intent.putStringArrayListExtra(PhotoPickActivity.selectedFiles, paths);

    			startActivityForResult(intent, 101);
    		}
		}
	};

    /**
     * Compressions still running for a publish; decremented only on the UI thread, and the
     * callback that brings it to zero runs saveAndFinish.
     */
    private int pendingUploads = 0;
    /**
     * Names of compressed files reported through onCompressed, which does not queue an upload;
     * saveAndFinish removes them from remoteImages.
     */
    private final List<String> failedUploads = new ArrayList<String>();

	/**
	 * Request codes: 101 photo picker, 103 photo viewer, 105 topic picker, 106 place picker;
	 * cancelled results and null data are ignored.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int position ;
        if (data ==null || resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 103:// 照片预览
                position = data.getIntExtra(PhotoViewActivity.EXTRA_DELETED_INDEX, -1);
                if (position >= 0) {
                    // Viewer indexes follow remote-then-local order, e.g. with 2 remote photos
                    // index 3 is local index 1.
                    if (position >= remoteImages.size()) {
                        int localPos = position - remoteImages.size();
						if (localPos >= 0 && localPos < localImages.size()) {
                            String pic = localImages.remove(localPos);
                            if (createdLocalImages.contains(pic)) {
                                createdLocalImages.remove(pic);
                                File file = new File(pic);
                                file.delete();
                            }
                            refreshImages();
                        }
                    } else if (position < remoteImages.size()) {
                        // Removed server photos are remembered so publish can cancel their pending
                        // sync tasks.
                        removedRemoteImages.add(remoteImages.remove(position));
                        refreshImages();
                    }
                }
                // A batch of deleted indexes into the adapter's list, each removed through
                // removeImageAt before one refresh.
                int[] removedPositions = data.getIntArrayExtra(PhotoViewActivity.EXTRA_DELETED_INDEXS);
                if (removedPositions != null && removedPositions.length > 0) {
                    for(int i : removedPositions) {
                        removeImageAt(i);
                    }
                    refreshImages();
                }

                unchanged = false;
                // The viewer's descriptor list replaces the local one, carrying edited captions,
                // and is written to extra_info unless empty.
                imageDescs = data.getParcelableArrayListExtra(PhotoEditViewActivity.EXTRA_INFO);
                if(imageDescs.size()>0){
                    saveImageDescs(imageDescs);
                }else{
                    poiComment.extra_info = "";
                }
                //更新图片序号与描述
                recyclerAdapter.setImageDescs(imageDescs);
                recyclerAdapter.notifyDataSetChanged();
                break;

            case 101:// 添加本地图片
                ArrayList<String> pickedFiles = data.getStringArrayListExtra(PhotoPickActivity.pickedFiles);
                // A camera shot is appended and tracked as created, so its file is deleted later.
                if (data.getBooleanExtra(PhotoPickActivity.resultNewPhoto, false)) {
                    // 来自相机，直接添加
                    if (pickedFiles != null && pickedFiles.size() > 0) {
                        localImages.add(pickedFiles.get(0));
                        createdLocalImages.add(pickedFiles.get(0));
                    }
                } else {
                    // 更新本地临时图片集合
                    localImages.clear();
                    // A gallery pick returns the whole selection, so local photos are rebuilt:
                    // camera shots first, then picked paths, skipping nulls.
                    localImages.addAll(createdLocalImages);

                    if (pickedFiles != null) {
                        for (String uri : pickedFiles) {
                            if (uri != null) {
                                localImages.add(uri);
                            }
                        }
                    }
                }
                // EXIF capture dates can fill the travel month, but only while the field still
                // shows the default placeholder.
                readPhotoDates();
                refreshImages();
                break;
            case 106:
                // From the place-selection flow the full location is copied and the city topic
                // fetched again; otherwise only the name changes.
                PoiComment caches = data.getParcelableExtra(PoiCommentEditActivity.EXTRA_POI_CMT_VO);
                if(fromPoiSelect){
                    poiComment.user_id = caches.user_id;
                    poiComment.location_uuid = caches.location_uuid;
                    poiComment.custom_poi_uuid = caches.custom_poi_uuid;
                    poiComment.poi_id = caches.poi_id;
                    poiComment.poi_name = caches.poi_name;
                    poiComment.latitude = caches.latitude;
                    poiComment.longitude = caches.longitude;
                    poiComment.city = caches.city;
                    poiComment.country = caches.country;

                    fetchCityTopic();
                }else {
                    poiComment.poi_name = caches.poi_name;
                }
                unchanged = false;
                showTip = data.getBooleanExtra(EXTRA_SHOW_TIP, false);
                setColoredText(placeResultView,poiComment.poi_name);
                break;
            case 105:
                String topic = data.getStringExtra(TopicSelectActivity.EXTRA_TOPIC_NAME);
                // addTopics reports whether anything was added. Stored reviews are written and
                // synced at once, new ones wait for publish; a failed update leaves the label as
                // it was.
                if (poiComment != null && poiComment.addTopics(topic)) {
                    if (isNew) {
                        ;// To do nothing
                    } else {
                        if (poiCommentService.update(poiComment) <= 0) {
                            break;
                        }
                        SyncService.start();
                    }
                    refreshTopicText();
                }
                break;
        }
    }

    /**
     * The city name is URL-encoded as UTF-8, and an encoding failure sends an empty parameter; the
     * reply is parsed as SerchTopicCity and handled in onSuccess.
     */
    private void fetchCityTopic() {
        String serialNumber = "";
        try {
            serialNumber = URLEncoder.encode(poiComment.city, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        HttpTask urTask = new HttpTask(1000, "httpGet", SerchTopicCity.class, taskListener,
                String.format("https://api.tripplanner.example/v2/search/city_topic?city=%s", serialNumber));
        ChufabaApplication.app.addTask(urTask);

    }
    @Override
    public void onSuccess(BaseTask task, Object obj) {
        super.onSuccess(task, obj);
        SerchTopicCity responseServerObject = (SerchTopicCity) obj;
        if (obj != null && responseServerObject.getExists() && responseServerObject.getTopic() != null) {

            if(!StringUtils2.isBlank(lastTopicName)){
                // Example: topics "beach Oldtown" with lastTopicName Oldtown and a new topic
                // Newtown become "beach Newtown" before addTopic runs.
                poiComment.topics = poiComment.topics.replace(lastTopicName, responseServerObject.getTopic().getName());
            }
            poiComment.addTopic(responseServerObject.getTopic().getName());
            if (isNew) {
                ;// To do nothing
            } else {
                if (poiCommentService.update(poiComment) <= 0) {
                    return;
                }
                SyncService.start();
            }
            refreshTopicText();
            lastTopicName = responseServerObject.getTopic().getName();
        }
    }
    /**
     * Filled values use the label colour; placeholders are set to grey by their own code paths.
     */
    private void setColoredText(TextView textView,String content){
        textView.setText(content);
        textView.setTextColor(getResources().getColor(R.color.jouranle_edit_label));
    }

    /**
     * Removes by adapter index, then the same name from both source lists; a name in neither list
     * is only dropped from the adapter.
     */
    private void removeImageAt(int position) {
        String poiName = recyclerAdapter.getPoiNames().get(position);
        remoteImages.remove(poiName);
        localImages.remove(poiName);
        recyclerAdapter.getPoiNames().remove(position);
    }

	/**
	 * Checks in order: login, place, travel date, minimum content, then the unchanged shortcut,
	 * and only then saving. A successful login sets the user id and runs publish again.
	 */
	private void publish() {
		if (ChufabaApplication.getCurrentUser() == null) {
			LoginDialog.createWithCallback(this,null, new LoginDialog.LoginCallback() {

				@Override
				public void success(Object data) {
					poiComment.user_id = ChufabaApplication.getCurrentUser().main_account;
					publish();
					if(isNew){
						MobclickAgent.onEvent(PoiCommentEditActivity.this, "write_impression");// 统计事件--写印象
					}
				}

				@Override
				public void cancel(Object data) {

				}

				@Override
				public void start(Object data) {
				}

			});
		} else if (!submitting) {
			// A place is required before any other check.
			if (StringUtils2.isBlank(poiComment.poi_name)) {
				Toast.makeText(PoiCommentEditActivity.this, getResources().getString(R.string.poi_comment_edit_toast), Toast.LENGTH_SHORT).show();
			} else {
				// 旅行时间为必填字段
				if(timeResultView.getText().equals("未设置") || StringUtils2.isBlank(poiComment.travel_date)){
                    // Both the placeholder text and a blank stored date block publishing.
                    ToastUtils.showMessage("旅行时间不能为空");
					return;
				}
				// hasEnoughContent needs a photo or at least ten characters; otherwise a notice
				// with no confirm action is shown.
				if (!hasEnoughContent()) {
					ensureDeleteDialog();
					deleteDialog.setConfirmListener(null);
					deleteDialog.setMessage(getString(R.string.impression_add_publish_alert));
					deleteDialog.setShowCancelButton(false);
					deleteDialog.setConfirmText(getString(R.string.common_i_know));
					deleteDialog.showWithArgument((Object) null);
				} else {
					if (isUnchanged()) {
						// Nothing to save: still shares if any switch is on, then closes with a
						// result.
						shareToPlatforms(poiComment);
						finish();
					} else {
						showLoadingBar();
						submitting = true;
                        // 取消未完成的remove任务
                        SyncTaskManager.getInstance().cancelTasks(removedRemoteImages);
						// Rating, text, date and mode are copied from the form now, since only
						// some edits were pushed into the review as they happened.
						poiComment.rating = rating;
						Editable desc = descEdit.getText();
						if(desc !=null){
							poiComment.desc = desc.toString().trim();
						}else{
							poiComment.desc = "";
						}
						if(!timeResultView.getText().equals("未设置")){
							poiComment.travel_date = timeResultView.getText().toString();
						}

						poiComment.pintu = modeCheckbox.isChecked();
                        if (localImages.size() > 0) {// 有新增图片，需要后续异步处理
                            // Status 0 when local photos are still to be processed; a new review
                            // without them gets 1, and a stored one keeps its status.
                            poiComment.status = 0;
                            failedUploads.clear();
                            pendingUploads = localImages.size();

							// Both callbacks record the output size under the new name. onCopied
							// also queues an upload task for the review, onCompressed records the
							// name as failed. Each posts its countdown to the UI thread.
							ImageCompressor.CompressCallback compressCallback = new ImageCompressor.CompressCallback() {
								@Override
								public void onCopied(String source, String target, int width, int height) {
									setImageSize(target,width,height);
									SyncTaskManager.getInstance().addTask(2, poiComment.uuid, new File(target).getName());
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											pendingUploads--;
											if (pendingUploads == 0) {
												saveAndFinish();
											}
										}
									});
								}

								@Override
								public void onCompressed(String source, final String target, int width, int height) {
									setImageSize(target, width, height);
									failedUploads.add(new File(String.valueOf(target)).getName());
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											pendingUploads--;
											if (pendingUploads == 0) {
												saveAndFinish();
											}
										}
									});
								}
							};
							for (String sourceImage : localImages) {
								// Each local path becomes a bare file name prefixed with
								// poi_comment_, and the descriptor, adapter list and remoteImages
								// all switch to it.
								String destImage = "poi_comment_" + FileUtils.newImageFileName(sourceImage);
								// 更新对象
								renameImageDesc(sourceImage, destImage);
								// The descriptor is renamed first, so setImageSize in the callback
								// finds it under the new name.
								ImageCompressor.compressAsync(sourceImage, destImage, false, compressCallback);
								// 更新Adapter！
								for (int j = 0; j < recyclerAdapter.getPoiNames().size(); j++) {
									// Replaces the path in place, keeping the photo's grid
									// position.
									String path = recyclerAdapter.getPoiNames().get(j);
									if (path.equals(sourceImage)) {
										recyclerAdapter.getPoiNames().remove(j);
										recyclerAdapter.getPoiNames().add(j, destImage);
									}
								}
								// Counted among remote photos so saveAndFinish can drop failures
								// by name.
								remoteImages.add(destImage);
							}

                        } else {
                            if (isNew) {
                                poiComment.status = 1;
                            }
                            // No local photos means nothing to wait for, so saving happens at
                            // once.
                            saveAndFinish();
                        }
                    }
                }
            }
        }
    }

    /**
     * Any photo, remote or local, is enough; otherwise the trimmed text must have at least 10
     * characters, e.g. 9 characters and no photo fails.
     */
    private boolean hasEnoughContent() {

        if (remoteImages.size() + localImages.size() > 0) {
            return true;
        }
        Editable desc = descEdit.getText();
        if (desc != null) {
            if (desc.toString().trim().length() >= 10) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs once per publish, directly or after the last compression callback.
     */
    private void saveAndFinish() {

        if (failedUploads.size() > 0) {// 移除失败的（需要使用压缩后的文件名）
            // Failed names were added to remoteImages during publish; they are removed here by
            // their compressed names.
            remoteImages.removeAll(failedUploads);
        }
        // Images are stored in the adapter's order, so drags decide the saved order.
        poiComment.setImages(recyclerAdapter.getPoiNames());//数组里实际是图片的全路径
        saveImageDescs(imageDescs);
        if (isNew) {
            poiComment.created_at = new Date();
            poiComment.updated_at = new Date();
            Log.w("location_uuid", poiComment.location_uuid + " uuid");
            // After create the row is read back by uuid to take the id the store assigned, so the
            // returned review is no longer treated as new.
            poiCommentService.create(poiComment);
            PoiComment pc = poiCommentService.getPoiCommentByUuid(poiComment.uuid);
            if (pc != null) {
                poiComment.id = pc.id;
            }
        } else {
            poiComment.updated_at = new Date();
            poiCommentService.update(poiComment);
        }
        SyncService.start();
        // Camera temp files go only after saving, since compression reads from them.
        deleteTempFiles();
        if(showTip){
            ToastUtils.showMessage("已发布");
        }
        shareToPlatforms(poiComment);

		// Coordinates of the saved place become the app's last place, which resolvePoiLocation
		// falls back to.
		if (!StringUtils2.isBlank(poiComment.longitude) && !StringUtils2.isBlank(poiComment.latitude)) {
			ChufabaApplication.saveUserPoiLongitude(poiComment.longitude);
			ChufabaApplication.saveUserPoiLatitude(poiComment.latitude);
		}
        finish();
    }

	/**
	 * Every call to finish returns RESULT_OK with hasValue true; paths that must not do so call
	 * the base finish or superFinish directly.
	 */
	@Override
	public void finish() {
		finishWithResult(true);
	}

	/**
	 * Reaches the base finish from listener code that sets its own result first.
	 */
	private void superFinish() {
		super.finish();
	}

	private void deleteTempFiles() {
		// Removes only files this screen created; gallery picks are never deleted.
		for (String localImage : createdLocalImages) {
			if (localImage != null) {
				File file = new File(localImage);
				file.delete();
			}
		}
	}

	/**
	 * Runs after saving or on the unchanged shortcut; the link is the app URL, extended with the
	 * review's notes path when a uuid exists.
	 */
	private void shareToPlatforms(PoiComment poiComment) {
		// share it!
		if(shareToWeibo|| shareToQq|| shareToWechat ){
			String content = poiComment.desc;
			String url = getString(R.string.chufaba_url);
			if (!StringUtils2.isBlank(poiComment.uuid)) {
				url = url + NoteUrlUtils.toNotesUrl(poiComment.uuid);
			}

			// 取第一个图片文件
            String localFile = null;
            // images is read as a JSON array and its first name is the shared picture; unparsable
            // text leaves no picture.
            try {
                JSONArray jsonArr = new JSONArray(poiComment.images);
                if(jsonArr.length()>0){
                    String name = jsonArr.getString(0);
                    localFile = name;
                }
            } catch (JSONException e) {
            }
			// 微博
			if (shareToWeibo) {
				// Weibo gets one text line with the description, the app handle and the link, plus
				// a remote picture on the image host.
				SinaWeibo.ShareParams share = new SinaWeibo.ShareParams();
				share.setText(content + "@游记本-旅行计划 " + url);
				share.setUrl(url);
				if(!TextUtils.isEmpty(localFile)){
					share.setImageUrl(Api.ApiUrls.imageHost+localFile);
				}
				Platform plat = ShareSDK.getPlatform(SinaWeibo.NAME);
				plat.share(share);
			}
			// 微信朋友圈
			if (shareToWechat) {
				// WeChat Moments shares a web page titled with the trimmed description, or the
				// place name when the description is blank.
				WechatMoments.ShareParams share = new WechatMoments.ShareParams();
                share.setShareType(Platform.SHARE_WEBPAGE);
                share.setTitle(poiComment.poi_name);
				share.setUrl(url);

                if(content!=null){
                    content = content.trim();
                }
				if(!TextUtils.isEmpty(content)){
                    share.setTitle(content);
				}

                if(!TextUtils.isEmpty(localFile)){
                    Bitmap bitmap = UserImage.decodeUserImage(localFile);
                    // When the named file cannot be decoded, the adapter's cached bitmap is shared
                    // instead.
                    if(bitmap ==null){
                        bitmap = recyclerAdapter.getCachedBitmap();
                    }
                    share.setImageData(bitmap);
                }
				Platform plat = ShareSDK.getPlatform(WechatMoments.NAME);
				plat.share(share);
			}
			// QQ空间
			if (shareToQq) {
				// QZone text is the description, or the place name when it is empty; title and
				// site both link to the review.
				QZone.ShareParams share = new QZone.ShareParams();
				if(!TextUtils.isEmpty(content)){
					share.setText(content);
				}else{
                    share.setText(poiComment.poi_name);
                }
				share.setTitle("游记本");
				share.setTitleUrl(url); // 标题的超链接
				share.setSite("游记本");
				share.setSiteUrl(url);
				if(!TextUtils.isEmpty(localFile)){
					share.setImageUrl(Api.ApiUrls.imageHost+localFile);
				}
				Platform plat = ShareSDK.getPlatform(QZone.NAME);
				plat.share(share);
			}
		}
	}

	/**
	 * Sets the Weibo switch from platform results, success turning it on and error or cancel
	 * turning it off; icon changes are posted to the button.
	 */
	private PlatformActionListener shareListener = new PlatformActionListener() {

		@Override
		public void onError(Platform platform, int action, Throwable throwable) {
			shareToWeibo = false;
			weiboButton.post(new Runnable() {

				@Override
				public void run() {
					weiboButton.setImageResource(R.drawable.impression_add_share_to_weibo_off);
				}
			});
		}

		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
			String data = "ID: " + result.get("id").toString() + ";\n用户名： " + result.get("name").toString() + ";\n描述："
					+ result.get("description").toString() + ";\n用户头像地址：" + result.get("profile_image_url").toString();
			shareToWeibo = true;
			weiboButton.post(new Runnable() {

				@Override
				public void run() {
					weiboButton.setImageResource(R.drawable.impression_add_share_to_weibo_on);
				}
			});
		}

		@Override
		public void onCancel(Platform platform, int action) {
			shareToWeibo = false;
			weiboButton.post(new Runnable() {

				@Override
				public void run() {
					weiboButton.setImageResource(R.drawable.impression_add_share_to_weibo_off);
				}
			});
		}

	};

    /**
     * Each toggle flips only its own flag and icon; all three are read in shareToPlatforms.
     */
    private void toggleWeiboShare() {
        if (shareToWeibo) {
            shareToWeibo = false;
            weiboButton.setImageResource(R.drawable.impression_add_share_to_weibo_off);
        } else {
            shareToWeibo = true;
            weiboButton.setImageResource(R.drawable.impression_add_share_to_weibo_on);
        }
    }

    private void toggleWechatShare() {
        if (shareToWechat) {
            shareToWechat = false;
            wechatButton.setImageResource(R.drawable.impression_add_share_to_wechat_off);
        } else {
            shareToWechat = true;
            wechatButton.setImageResource(R.drawable.impression_add_share_to_wechat_on);
        }
    }

    private void toggleQqShare() {
        if (shareToQq) {
            shareToQq = false;
            qqButton.setImageResource(R.drawable.impression_add_share_to_qq_off);
        } else {
            shareToQq = true;
            qqButton.setImageResource(R.drawable.impression_add_share_to_qq_on);
        }
    }

	/**
	 * The shared dialog is reconfigured each time because topic removal and the content notice
	 * also use it.
	 */
	private void showDeleteDialog() {
		ensureDeleteDialog();
		deleteDialog.setConfirmListener(deleteConfirmListener);
		deleteDialog.setMessage(getString(R.string.impression_add_delete_alert));
		deleteDialog.setShowCancelButton(true);
		deleteDialog.setConfirmText(getString(R.string.common_confirm));
		deleteDialog.showWithArgument(1);
	}

	/**
	 * One dialog instance is created lazily and reused for every purpose.
	 */
	private void ensureDeleteDialog() {
		if (deleteDialog == null) {
			deleteDialog = new CommonDialog2(this);
			deleteDialog.setShowTitle(false);

		}
	}

	/**
	 * Removes the topic and writes the review at once, whatever isNew is; the chip, label and sync
	 * change only if both the removal and the update succeed.
	 */
	private CommonDialog2.OnDialogButtonClickListener deleteTopicListener = new CommonDialog2.OnDialogButtonClickListener() {

		@Override
		public void onClick(Object data) {
			final String topic = data.toString();
			if (poiComment != null && !StringUtils2.isBlank(poiComment.topics)) {
				//删除topic
				if (poiComment.removeTopic(topic) && poiCommentService.update(poiComment) > 0) {
					topicListView.removeTopic(topic);
                    refreshTopicText();
					SyncService.start();
				}
			}

		}
	};
	/**
	 * Deletes the local review, notifies listeners by broadcast, and returns a null review with
	 * userData, bypassing the overridden finish so no review is returned.
	 */
	private CommonDialog2.OnDialogButtonClickListener deleteConfirmListener = new CommonDialog2.OnDialogButtonClickListener() {

		@Override
		public void onClick(Object data) {
			// 删除相关评论和 图片文件
			deleteTempFiles();
            poiCommentService.delete(poiComment);
            ChufabaApplication.sendUpdateViewLocalBroadcastImmediately(BroadcastActions.poiCommentChangedAction);
			Intent intent = new Intent();
			intent.putExtra(PoiCommentEditActivity.EXTRA_POI_CMT_VO, (PoiComment)null);
			intent.putExtra(PoiCommentEditActivity.EXTRA_USER_DATA, userData);
			setResult(RESULT_OK,intent);
			superFinish();
		}

	};

	/**
	 * Ignored while a publish runs; an unchanged form closes without a result, a changed one asks
	 * first.
	 */
	@Override
	public void onBackPressed() {
        if(!submitting){
            if (!isUnchanged()) {
                showExitDialog();
            } else {
                super.finish();
            }
        }
	}

	/**
	 * New review: unchanged only with rating 0, empty text and no local photos. Stored review:
	 * rating, text, photo count and per-index names must match the saved review, and unchanged
	 * must still be true. A drag that swaps two stored photos counts as a change.
	 */
	private boolean isUnchanged() {
		boolean tagUnchanged = true;

		if (isNew) {
			boolean ratingUnchanged = rating == 0;
			boolean descUnchanged = TextUtils.isEmpty(descEdit.getText());
			boolean localImageUnchanged = localImages.size() < 1;
			tagUnchanged = ratingUnchanged && descUnchanged && localImageUnchanged;
		} else {
			boolean ratingUnchanged = rating == poiComment.rating;
			// Empty and null count as equal; otherwise the text must match exactly, without
			// trimming.
			boolean descUnchanged = TextUtils.isEmpty(descEdit.getText()) && TextUtils.isEmpty(poiComment.desc)
					|| (!TextUtils.isEmpty(descEdit.getText()) && !TextUtils.isEmpty(poiComment.desc) && descEdit.getText().toString()
							.equals(poiComment.desc));
			List<String> postImages = poiComment.getImages();
			int size = postImages == null ? 0 : postImages.size();
			boolean imageUnchanged = localImages.size() < 1 && remoteImages.size() == size;
			boolean imagesSame = false;
			if(imageUnchanged){
				imagesSame = true;
				// Compares the adapter's list with the saved list index by index.
				for(int  i = 0 ; i<recyclerAdapter.getPoiNames().size(); i++){
					if(!(postImages.get(i).equals(recyclerAdapter.getPoiNames().get(i)))){
						imagesSame = false;
					}
				}
			}
            tagUnchanged = ratingUnchanged && descUnchanged && imageUnchanged && imagesSame && unchanged;

        }
        return tagUnchanged;
    }

    /**
     * Built once; its message depends on isNew, which does not change while the screen is open.
     */
    private void showExitDialog() {
        if (exitDialog == null) {
            exitDialog = new CommonDialog2(this);
            exitDialog.setShowTitle(false);
            if (isNew) {
                exitDialog.setMessage(getString(R.string.impression_add_exit_alert));
            } else {
                exitDialog.setMessage(getString(R.string.impression_edit_exit_alert));
            }
            exitDialog.setConfirmListener(exitConfirmListener);
        }
        exitDialog.show();
    }

    /**
     * Discarding deletes camera temp files and returns the review with hasValue false.
     */
    private CommonDialog2.OnDialogButtonClickListener exitConfirmListener = new CommonDialog2.OnDialogButtonClickListener() {

        @Override
        public void onClick(Object data) {
            // 删除图片文件
            deleteTempFiles();
            finishWithResult(false);
        }

    };


    /**
     * Shows the add cell when the reported position is below 8 and hides it from 8 up, then
     * re-evaluates the puzzle banner.
     */
    @Override
    public void onItemRemoved(int position) {
        if (position >= 8) {
            addImageView.setVisibility(View.GONE);
        } else {
            addImageView.setVisibility(View.VISIBLE);
        }
        updateEditMode();
    }


    /**
     * Removes the name from both source lists; the descriptor goes only while the list has more
     * entries than position, after which extra_info is rewritten.
     */
    @Override
    public void onPoiRemoved(String key, int position) {
        remoteImages.remove(key);
        localImages.remove(key);
        if (imageDescs.size() > position) {
            removeImageDesc(key);
            saveImageDescs(imageDescs);
        }
    }


    /**
     * Caption of the last descriptor with that key, or an empty string when none matches.
     */
    private String getDescForKey(String key) {
        String t = "";

        for (int i = 0; i < imageDescs.size(); i++) {
            t = imageDescs.get(i).getKey().equals(key) ? imageDescs.get(i).getValue() : t;
        }

        return t;
    }


    /**
     * After a drag, rebuilds descriptors in the adapter's new order so captions and extra_info
     * follow the photos; sizes are re-measured, keeping stored sizes when a file measures 0x0.
     */
    @Override
    public void onOrderChanged() {
        // With no descriptors there is nothing to reorder.
        if(imageDescs.size()>0){
            List<PoiImageDesc> lists = new ArrayList<>();
            for(int i = 0 ; i<recyclerAdapter.getPoiNames().size();i++){
                String name = recyclerAdapter.getPoiNames().get(i);
                int[] os = getImageDescSize(name);
                int[] ns = getImageSize(name);
                if(ns[0] ==0 && ns[1] ==0){
                    ns[0] = os[0];
                    ns[1] = os[1];
                }
                PoiImageDesc pi = new PoiImageDesc(name,getDescForKey(name),ns[0],ns[1]);
                lists.add(pi);
            }
            imageDescs.clear();
            imageDescs.addAll(lists);
            saveImageDescs(imageDescs);
        }
    }



    /**
     * 解决在地点选择界面 动态的传递地址
     */
    private void resolvePoiLocation() {
        //从所有图片里获取经纬度并读取
        for (int i = 0; i < localImages.size(); i++) {
            // Later photos with GPS tags overwrite earlier ones, so the last tagged local photo
            // wins; a photo whose tags cannot be parsed is skipped.
            try {
                ExifInterface exifInterface = new ExifInterface(localImages.get(i));
                String lat = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
                String lng = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
                String lng_ref = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
                String lat_ref = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
                if (!StringUtils2.isBlank(lat) && !StringUtils2.isBlank(lat_ref)) {
                    poiLatitude = String.valueOf(parseDmsCoordinate(lat, lat_ref));
                }
                if (!StringUtils2.isBlank(lng) && !StringUtils2.isBlank(lng_ref)) {
                    poiLongitude = String.valueOf(parseDmsCoordinate(lng, lng_ref));

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // If either coordinate is still blank, both come from the app's last saved place.
        if(StringUtils2.isBlank(poiLatitude) || StringUtils2.isBlank(poiLongitude)){
            poiLatitude=ChufabaApplication.getUserPoiLatitude();
            poiLongitude=ChufabaApplication.getUserPoiLongitude();
        }
    }

    /**
     * 读取拍照时间，作为旅行日期
     */
    private void readPhotoDates() {
        //从所有本地图片里读取拍摄时间
        for (int i = 0; i < localImages.size(); i++) {
            // Reads each local photo's EXIF capture time; only the first usable one counts, since
            // later calls find the placeholder already replaced.
            try {
                ExifInterface exifInterface = new ExifInterface(localImages.get(i));
                String dateTime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
                applyTravelDateFromPhoto(dateTime);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将拍摄日期设置到文本框
     */
    private void applyTravelDateFromPhoto(String dateTimeFormat) {
        // EXIF DateTime has the form YYYY:MM:DD HH:MM:SS, so splitting on colons gives year and
        // month, joined with a dot as YYYY.MM.
        if (!StringUtils2.isBlank(dateTimeFormat) && timeResultView.getText().equals(getResources().getString(R.string.journal_preview_default_setting))) {
            String[] fields = dateTimeFormat.split(":");
            setColoredText(timeResultView, fields[0] + "." + fields[1]);
            poiComment.travel_date = fields[0] + "." + fields[1];
        }
    }

    /**
     * Convert Degress/Minutes/Seconds format to float.
     */
    private static float parseDmsCoordinate(String dms, String ref) {
        // Expects three comma-separated rationals for degrees, minutes and seconds, e.g.
        // "40/1,30/1,360/10" gives 40 + 30/60 + 36/3600 = 40.51, negated for S or W. Malformed
        // input raises IllegalArgumentException.
        try {
            String[] DMS = dms.split(",");
            String[] stringDeg = DMS[0].split("/");
            double d = Double.parseDouble(stringDeg[0].trim()) / Double.parseDouble(stringDeg[1].trim());
            String[] stringMin = DMS[1].split("/");
            double m = Double.parseDouble(stringMin[0].trim()) / Double.parseDouble(stringMin[1].trim());
            String[] stringSec = DMS[2].split("/");
            double s = Double.parseDouble(stringSec[0].trim()) / Double.parseDouble(stringSec[1].trim());
            // Seconds count 1/3600 and minutes 1/60 of a degree.
            double value = s / 3600.0D + (d + m / 60.0D);
            if ((ref.equals("S")) || (ref.equals("W"))) {
                return (float) -value;
            } else {
                return (float) value;
            }
        } catch (NumberFormatException e) {
            // Well, this is invalid.
            throw new IllegalArgumentException();
        } catch (ArrayIndexOutOfBoundsException e) {
            // Again, invalid.
            throw new IllegalArgumentException();
        }
    }

}
