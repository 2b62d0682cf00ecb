/*
 * Shows a share prompt that slides into view and slides away again, and opens either a preview or
 * a share-card screen when tapped. setPoiComment must be called before startShowing. startShowing
 * parses the comment's extra_info JSON, shows the first image, picks shareType at random and
 * schedules the slide-in one second later. A Handler drives the sequence: message 1 slides the
 * prompt in, which schedules message 0 five seconds later to slide it out.
 */
package com.jalrarex.chufaba.common.view.poicomment;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.PoiComment;
import com.jalrarex.chufaba.model.PoiImageDesc;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.moudles.comment.PcCommentActivity;
import com.jalrarex.chufaba.moudles.impression.detail.ImpressionDetailActivity;
import com.jalrarex.chufaba.moudles.impression.detail.SharePostCardActivity;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PoiCommentPublishView extends RelativeLayout implements View.OnClickListener {

    private BaseSimpleDraweeView shareDrawee;

    private RelativeLayout shareLayout;

    private TextView puzzleText;

    /**
     * Set by setPoiComment. If it is null, startShowing returns at once and a tap only hides the
     * prompt.
     */
    private PoiComment poiComment;

    private int shareType; // 0 打开预览，1 打开分享卡片

    public PoiCommentPublishView(Context context) {
        super(context);
        initView(context);
    }

    public PoiCommentPublishView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PoiCommentPublishView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_poi_publish,this,true);
        puzzleText = (TextView) findViewById(R.id.impression_add_puzzle);
        shareDrawee = (BaseSimpleDraweeView) findViewById(R.id.poi_publish_drawee_share);
        shareLayout = (RelativeLayout) findViewById(R.id.poi_publish_rela_share);
        shareLayout.setOnClickListener(this);
    }

    public void setImageUrl(String url) {
        ImageUtils.displayImage(url, shareDrawee);
    }

    public void setPoiComment(PoiComment poiComment) {
        this.poiComment = poiComment;
    }


    public void startShowing() {
        if(poiComment == null || StringUtils2.isBlank(poiComment.extra_info)) {
            return;
        }
        // Math.random() returns a value in [0, 1), so doubling and truncating gives 0 or 1 with
        // equal odds. For example, 0.73 * 2 = 1.46 becomes 1.
        shareType = (int)(Math.random() * 2);
        List<PoiImageDesc> descs = parseImageDescs(poiComment.extra_info);
        // The first parsed entry's key is used as the image URL, so nothing is shown when the
        // list is empty.
        if (descs.isEmpty()) {
            return;
        }
        setImageUrl(descs.get(0).getKey());

        // Message 1 falls into the handler's else branch, so slideIn runs one second from now.
        handler.sendEmptyMessageDelayed(1,1000);
    }

    /**
     * Expects a JSON object whose keys are image keys and whose values hold objects with intro, w
     * and h. Missing fields become an empty string or 0. A parse error ends the loop, and the
     * entries already collected are returned.
     */
    private List<PoiImageDesc> parseImageDescs(String imageDesc) {

        List<PoiImageDesc> list = new ArrayList<>();
        if (StringUtils2.isBlank(imageDesc)) {
            return list;
        }
        try {
            JSONObject jsonObject = new JSONObject(imageDesc);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                JSONObject obj = new JSONObject(jsonObject.getString(key));
                String intro = obj.optString("intro");
                int width = obj.optInt("w");
                int height = obj.optInt("h");
                list.add(new PoiImageDesc(key, intro ,width, height));

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Only message 0 slides the prompt out; any other message slides it in.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                slideOut();
            } else {
                slideIn();
            }
        }
    };

    private void slideOut() {
        // Moves the layout down by its own height from its resting place, then hides it when the
        // 500 ms animation ends.
        ObjectAnimator animator = ObjectAnimator.ofFloat(shareLayout, "TranslationY", 0, shareLayout.getHeight());
        animator.setDuration(500);
        animator.start();
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                shareLayout.setVisibility(INVISIBLE);
            }
        });
    }

    private void slideIn() {
        if(shareType == 0) {
            puzzleText.setText(getResources().getString(R.string.poi_comment_edit_publish_share));
        }else {
            puzzleText.setText(getResources().getString(R.string.poi_comment_edit_publish_share));
        }
        shareLayout.setVisibility(VISIBLE);
        // The layout is made visible first and then animates up from one height below into place.
        // Message 0 slides it out again five seconds later.
        ObjectAnimator animator = ObjectAnimator.ofFloat(shareLayout, "TranslationY", shareLayout.getHeight(), 0);
        animator.setDuration(500);
        animator.start();

        handler.sendEmptyMessageDelayed(0,5000);
    }

    /**
     * 点击图标进入发表界面
     */
    private void openPublish() {
        // Both target screens receive a PoiCommentVO built from the stored comment.
        PoiCommentVO poiCommentVO = new PoiCommentVO();
        poiCommentVO.setValueByPoiComment(poiComment);
        if(shareType == 0) {
            Intent intent = new Intent(getContext(),ImpressionDetailActivity.class);
            intent.putExtra(PcCommentActivity.EXTRA_COMMENT,poiCommentVO);
            intent.putExtra("PREVIEW",true);
            intent.putExtra("isNowStart",true);
            getContext().startActivity(intent);
        }else {
            Intent intent = new Intent(getContext(), SharePostCardActivity.class);
            intent.putExtra(SharePostCardActivity.commentExtra,poiCommentVO);
            getContext().startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        // Without a comment there is nothing to open, so the pending auto-hide is cancelled and
        // the prompt slides out right away instead.
        if(poiComment == null) {
            handler.removeMessages(0);
            slideOut();
            return;
        }

        openPublish();
    }
}
