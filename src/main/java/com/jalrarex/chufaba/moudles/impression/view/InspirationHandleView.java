/*
 * Shows a floating button that opens and closes a panel holding two create actions and a close
 * button. Tapping the mask area calls toggle. Toggle either expands the panel or collapses it.
 * Expanding rotates the mask icon from 0 to 135 degrees, fades the edit icon out, and reveals the
 * panel with a circular reveal centred 48dp in from its bottom-right corner. Collapsing plays the
 * reverse. isExpanded is changed only by the panel animation's end and cancel listeners;
 * isAnimating is set by toggle and cleared by those listeners. On API level 21 exactly, an alpha
 * fade replaces the circular reveal. The two create actions are forwarded to HandleCallback.
 */
package com.jalrarex.chufaba.moudles.impression.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.util.DisplayUtil;

import io.codetail.animation.SupportAnimator;
import io.codetail.animation.ViewAnimationUtils;

public class InspirationHandleView extends FrameLayout {

    /**
     * True only after a reveal or fade-in finishes, so expand and collapse are no-ops while an
     * opposite transition is still pending.
     */
    private boolean isExpanded;
    private Context context;

    private ImageView editIcon;
    private ImageView maskIcon;

    private FrameLayout maskLayout;
    private LinearLayout handleLayout;

    private AnimatorSet showAnimatorSet;
    private AnimatorSet hideAnimatorSet;

    /**
     * Cached reveal animator, rebuilt on the next reveal after a conceal clears it; on API level
     * 21 it stays null.
     */
    private SupportAnimator revealAnimator;

    public InspirationHandleView(Context context) {
        this(context, null);
    }

    public InspirationHandleView(Context c, AttributeSet attrs) {
        super(c, attrs);
        showAnimatorSet = new AnimatorSet().setDuration(300);
        hideAnimatorSet = new AnimatorSet().setDuration(300);
        context = c;
        initViews();
        initAnimators();
    }

    final Object lock = new Object();
    /**
     * Set by toggle and cleared by the animation listeners; while true, further toggles are
     * ignored.
     */
    boolean isAnimating = false;

    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.plan_create_layout:
                    if (callback != null)
                        callback.onPlanCreate();
                    break;
                case R.id.impression_create_layout:
                    if (callback != null)
                        callback.onImpressionCreate();
                    break;
                // concealHandle is called directly only when the panel is not expanded; otherwise
                // collapse runs it.
                case R.id.close_image:
                    if (!isExpanded)
                        concealHandle();
                    dismiss();
                    break;
                case R.id.actions_edit_mask_layout:
                    toggle();
                    break;
            }
        }
    };

    private void initViews() {
        // Inflates the layout into this FrameLayout itself, so the findViewById calls below search
        // the inflated children.
        LayoutInflater.from(context).inflate(R.layout.inspiration_handle_layout, this, true);
        handleLayout = (LinearLayout) findViewById(R.id.handle_layout);
        editIcon = (ImageView) findViewById(R.id.actions_edit);
        maskIcon = (ImageView) findViewById(R.id.actions_edit_mask);
        maskLayout = (FrameLayout) findViewById(R.id.actions_edit_mask_layout);
        maskLayout.setOnClickListener(clickListener);
        findViewById(R.id.plan_create_layout).setOnClickListener(clickListener);
        findViewById(R.id.impression_create_layout).setOnClickListener(clickListener);
        findViewById(R.id.close_image).setOnClickListener(clickListener);
        // Posted so the panel is hidden after the first layout pass, once it has been measured;
        // revealHandle then reads its width and height.
        post(new Runnable() {
            @Override
            public void run() {
                handleLayout.setVisibility(GONE);
            }
        });
        // Makes the whole view visible after a two-second delay; the initial visibility comes from
        // outside this class.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.VISIBLE);
            }
        }, 2000);
    }

    private void initAnimators() {
        OvershootInterpolator overshootInterpolator = new OvershootInterpolator();
        ObjectAnimator hideRotation = ObjectAnimator.ofFloat(maskIcon, "rotation", 135, 0f);
        ObjectAnimator showRotation = ObjectAnimator.ofFloat(maskIcon, "rotation", 0f, 135);
        ObjectAnimator hideAlpha = ObjectAnimator.ofFloat(editIcon, "alpha", 1f, 0f);
        ObjectAnimator showAlpha = ObjectAnimator.ofFloat(editIcon, "alpha", 0f, 1f);
        hideRotation.setInterpolator(overshootInterpolator);
        showRotation.setInterpolator(overshootInterpolator);
        // Expand turns the mask icon to 135 degrees and fades the edit icon out; collapse turns it
        // back and fades the edit icon in, both with overshoot on the rotation.
        showAnimatorSet.playTogether(showRotation, hideAlpha);
        hideAnimatorSet.playTogether(hideRotation, showAlpha);
    }

    public void collapse(boolean onCreate) {
        if (isExpanded) {
            synchronized (lock) {
                // With onCreate true the icons snap back instantly, but the panel still conceals
                // with its own 300 ms animation.
                hideAnimatorSet.setDuration(onCreate ? 0 : 300);
                hideAnimatorSet.start();
                showAnimatorSet.cancel();
                // The panel animation's listener later sets isExpanded false and clears
                // isAnimating.
                concealHandle();
            }
        }
    }

    public void toggle() {
        if (!isAnimating) {
            if (isExpanded)
                collapse(false);
            else
                expand();
            // Set after the call, so it stays true until an animation listener clears it.
            isAnimating = true;
        }
    }

    public void dismiss() {
        // Unlike toggle, this does not set isAnimating and does nothing if the panel is not
        // expanded.
        collapse(false);
    }

    public void expand() {
        if (!isExpanded) {
            synchronized (lock) {
                hideAnimatorSet.cancel();
                showAnimatorSet.start();
                revealHandle();
            }
        }
    }

    private void revealHandle() {
        // Example: for a 300×600 px panel where dpToPx(48) returns 96, the reveal centre is (204,
        // 504) and the radius grows from 0 to 600.
        int x = handleLayout.getWidth() - DisplayUtil.dpToPx(48.0F);
        int y = handleLayout.getHeight() - DisplayUtil.dpToPx(48.0F);
        handleLayout.setVisibility(VISIBLE);
        int size = Math.max(handleLayout.getWidth(), handleLayout.getHeight());
        if (revealAnimator == null) {
            // API 21 上用透明度动画代替圆形揭示动画
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                com.nineoldandroids.view.ViewHelper.setAlpha(handleLayout, 0f);
                com.nineoldandroids.view.ViewPropertyAnimator.animate(handleLayout).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(300L)
                        .alphaBy(0.0f).alpha(1.0f).setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator a_) {
                        isExpanded = true;
                        isAnimating = false;
                    }

                    @Override
                    public void onAnimationStart(com.nineoldandroids.animation.Animator a_) {
                    }

                    @Override
                    public void onAnimationCancel(com.nineoldandroids.animation.Animator a_) {
                        isExpanded = true;
                        isAnimating = false;
                    }

                    @Override
                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator a_) {
                    }
                }).start();
                // The fade path never creates revealAnimator, so the circular reveal code below is
                // skipped on this API level.
                return;
            }
            revealAnimator = ViewAnimationUtils.createCircularReveal(handleLayout, x, y, 0.0F, size);
            revealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        }
        // A reveal that is still running is left alone, so repeated expands do not restart it or
        // stack extra listeners.
        if (revealAnimator != null && !revealAnimator.isRunning()) {
            revealAnimator.setDuration(300);
            revealAnimator.addListener(new SupportAnimator.SimpleAnimatorListener() {

                @Override
                public void onAnimationEnd() {
                    super.onAnimationEnd();
                    isExpanded = true;
                    isAnimating = false;
                }

                @Override
                public void onAnimationStart() {
                    super.onAnimationStart();
                }
            });
            revealAnimator.start();
        }
    }

    private void concealHandle() {
        // API 21 上用透明度动画代替圆形揭示动画
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            com.nineoldandroids.view.ViewHelper.setAlpha(handleLayout, 1f);
            com.nineoldandroids.view.ViewPropertyAnimator.animate(handleLayout).setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(300L)
                    .alphaBy(1.0f).alpha(0.0f).setListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(com.nineoldandroids.animation.Animator a_) {
                    isExpanded = false;
                    isAnimating = false;
                    revealAnimator = null;
                    handleLayout.setVisibility(GONE);
                }

                @Override
                public void onAnimationStart(com.nineoldandroids.animation.Animator a_) {
                }

                @Override
                public void onAnimationCancel(com.nineoldandroids.animation.Animator a_) {
                    isExpanded = false;
                    isAnimating = false;
                    revealAnimator = null;
                    handleLayout.setVisibility(GONE);
                }

                @Override
                public void onAnimationRepeat(com.nineoldandroids.animation.Animator a_) {
                }
            }).start();
            return;
        }
        if (revealAnimator != null && !revealAnimator.isRunning()) {
            // Plays the reveal backwards from the same centre and radius; the reversed animator
            // replaces the cached one.
            revealAnimator = revealAnimator.reverse();
            revealAnimator.addListener(new SupportAnimator.SimpleAnimatorListener() {
                @Override
                public void onAnimationEnd() {
                    super.onAnimationEnd();
                    isExpanded = false;
                    isAnimating = false;
                    // Clearing the cache makes the next reveal measure the panel again.
                    revealAnimator = null;
                    handleLayout.setVisibility(GONE);
                }
            });
            revealAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            revealAnimator.setDuration(300);
            revealAnimator.start();
        } else if (revealAnimator != null) {
            // A reveal still in progress is cancelled instead of reversed. The panel stays visible
            // and isExpanded is not cleared here.
            revealAnimator.cancel();
        }
    }

    public void setInsprirationHandleCallback(HandleCallback callback) {
        // Without a callback, taps on the two create actions do nothing.
        this.callback = callback;
    }

    private HandleCallback callback;

    public interface HandleCallback {

        void onPlanCreate();

        void onImpressionCreate();
    }
}
