/*
 * Runs a phone-verification dialog: the user enters a phone number, the server sends a
 * verification code, and the typed code is handed to an EditInputCompleteListener. A click on the
 * send label or the next arrow calls verificationPhone. That method validates the number, calls
 * requestVerificationCod for the HTTP request and calls testCount to subscribe to the shared
 * CountDownTimerUtils countdown keyed by that phone. Countdown ticks and request results switch
 * which of the send row, the progress bar and the code view is visible. The isInoutComplete flag
 * keeps the code view hidden once a full code is typed. setHideText, setNetWorkHideText and the
 * shrink animation show an outcome, and their views exist only after show() has run onCreate.
 */
package com.jalrarex.chufaba.moudles.custom.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.custom.model.DialogAnimatorListener;
import com.jalrarex.chufaba.moudles.custom.protocol.BaseHttpQuery;
import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean;
import com.jalrarex.chufaba.moudles.custom.protocol.ServerConfig;
import com.jalrarex.chufaba.moudles.custom.protocol.ZnmHttpQuery;
import com.jalrarex.chufaba.moudles.custom.utils.CountDownTimerUtils;
import com.jalrarex.chufaba.moudles.custom.utils.VerificationUtil;
import com.jalrarex.chufaba.moudles.custom.utils.ViewBgUtils;
import com.jalrarex.chufaba.moudles.custom.view.CustomClearEditText;
import com.jalrarex.chufaba.moudles.custom.view.VerificationCodeView;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.utils.AndroidPlatformUtil;

/**
 * A dialog whose views are inflated in onCreate, so view fields are null until the first show().
 */
@SuppressWarnings({"deprecation", "ResultOfMethodCallIgnored"})
public class RequirementConfirmIdentifyingCodeDialog extends AlertDialog {
    // The target view of startAnimation(Animation); it is looked up by the same id as the view
    // resized in onCreate.
    private LinearLayout rootLayut;
    private ImageView closeImg;
    private LinearLayout containerLayout;
    private LinearLayout animatorLayout;
    private TextView send_title_tv;
    private TextView send_content_tv;
    private TextView next_tv;
    private TextView hint_tv;
    private TextView net_work_hint_tv;
    private LinearLayout nextLayout;
    private ImageView next_iv;
    private RelativeLayout sendLayout;
    private LinearLayout progressBarLayout;
    private VerificationCodeView codeView;
    private ImageView okIcon;
    private CustomClearEditText editText;
    // Called directly, with no null check, when a full code is typed, when code input is deleted
    // and when a send succeeds.
    private EditInputCompleteListener mInputCompleteListener;
    // The initial phone number. The first successful send fills it if it was empty, and it is the
    // fallback whenever the edit text is empty.
    private String mPhone;
    // Sent to the server as the type query parameter of the verify-code request.
    private String phone_code;
    // Set when the code view reports a full code. Cleared by setHideText, setNetWorkHideText and
    // reset. While set, countdown ticks and skipped requests keep the progress bar shown instead
    // of the code view.
    private boolean isInoutComplete;
    // Lets reset run only once onCreate has assigned the views it touches.
    private boolean isCreated = false;
    // The phone whose countdown callback this dialog holds. dismiss() and a later testCount for
    // another number remove the callback under this key.
    private String mCountDownKey;
    // Milliseconds for the size, radius and alpha parts of the shrink animation; the icon reveal
    // uses its own 100 ms.
    private final int ANIMATOR_DURATION = 300;

    // Passes the theme through to AlertDialog.
    public RequirementConfirmIdentifyingCodeDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    // The constructor that sets the phone, the type code and the listener, all used later by the
    // send and completion paths, using the CommonDialog style.
    public RequirementConfirmIdentifyingCodeDialog(Context context, String phone, String phone_code, EditInputCompleteListener listener) {
        this(context, R.style.CommonDialog);
        this.mPhone = phone;
        this.phone_code = phone_code;
        this.mInputCompleteListener = listener;
    }


    // Theme 0 lets AlertDialog resolve its default theme from the context. The phone, type code
    // and listener stay null here.
    public RequirementConfirmIdentifyingCodeDialog(Context context) {
        this(context, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm_requirement_identifying_code);
        closeImg = (ImageView) findViewById(R.id.identifying_code_close_iv);
        closeImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidekey();
                dismiss();
            }
        });
        // Outside touches do not close the dialog, so the close icon or cancel is the way out, and
        // both end in dismiss().
        this.setCanceledOnTouchOutside(false);
        rootLayut = (LinearLayout) findViewById(R.id.identifying_code_root_ll);
        containerLayout = (LinearLayout) findViewById(R.id.container_layout);
        animatorLayout = (LinearLayout) findViewById(com.jalrarex.chufaba.R.id.animator_layout);
        // Sizes the root to the screen width minus 48dp. For example, if 48dp converts to 144 px
        // on a 1080 px-wide screen, the root is 936 px wide and wraps its content in height.
        LinearLayout identifyingCodeRootLinearLayout = ((LinearLayout) findViewById(R.id.identifying_code_root_ll));
        RelativeLayout.LayoutParams detailsParams = new RelativeLayout.LayoutParams(AndroidPlatformUtil.getDeviceScreenWidth() -
                AndroidPlatformUtil.dpToPx(48), ViewGroup.LayoutParams.WRAP_CONTENT);
        identifyingCodeRootLinearLayout.setLayoutParams(detailsParams);
        send_title_tv = (TextView) findViewById(R.id.identifying_code_send_title_tv);
        send_content_tv = (TextView) findViewById(R.id.identifying_code_send_content_tv);
        next_tv = (TextView) findViewById(R.id.identifying_code_next_tv);
        hint_tv = (TextView) findViewById(R.id.identifying_code_hint_tv);
        net_work_hint_tv = (TextView) findViewById(R.id.identifying_code_net_work_error_hint_tv);
        nextLayout = (LinearLayout) findViewById(R.id.identifying_code_next_ll);
        next_iv = (ImageView) findViewById(R.id.identifying_code_next_iv);
        sendLayout = (RelativeLayout) findViewById(R.id.identifying_code_send_rl);
        progressBarLayout = (LinearLayout) findViewById(R.id.identifying_code_progress_bar_ll);
        codeView = (VerificationCodeView) findViewById(R.id.identifying_code_view);
        okIcon = (ImageView) findViewById(R.id.identifying_code_ok_icon);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);  //使dialog可以使用InputMethodManager

        editText = (CustomClearEditText) findViewById(R.id.identifying_code_edit_text);
        // Shows the next arrow and text gray when the callback's flag is true or the text is under
        // 11 characters, and blue otherwise. A 7-character entry stays gray and an 11-character
        // entry turns blue. Only the colors change; clicks still reach verificationPhone, which
        // does its own validation.
        editText.setEditTextContentIsnullListener(new CustomClearEditText.EditTextContentIsnull() {
            @Override
            public void result(boolean flag, int id) {
                if (flag || RequirementConfirmIdentifyingCodeDialog.this.editText.getText().toString().length() < 11) {
                    next_tv.setTextColor(getContext().getResources().getColor(R.color.x2));
                    next_iv.setImageResource(R.drawable.common_right_gray_arrow_48_48);

                } else {
                    next_tv.setTextColor(getContext().getResources().getColor(R.color.z1));
                    next_iv.setImageResource(R.drawable.common_right_blue_arrow);
                }
            }
        });


        // Prefills the stored phone and puts the cursor after its last character.
        if (!TextUtils.isEmpty(mPhone)) {
            editText.setText(mPhone);
            editText.setSelection(mPhone.length());
        }
        // showKeyboard posts its request, so it runs once the edit text is attached and can take
        // input.
        showKeyboard(editText);

        // Both the send label and the next row clear old hints and run verificationPhone, which
        // picks the resend or first-send path from the label text.
        send_content_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hint_tv.setText("");
                net_work_hint_tv.setVisibility(View.GONE);
                verificationPhone();
            }
        });

        nextLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hint_tv.setText("");
                net_work_hint_tv.setVisibility(View.GONE);
                verificationPhone();
            }
        });
        // When the code view reports a full code, the dialog hides it, shows the progress bar and
        // hands the code to the listener.
        codeView.setInputCompleteListener(new VerificationCodeView.InputCompleteListener() {
            @Override
            public void inputComplete() {
                // Set before the delay so countdown ticks during the 500 ms wait do not bring the
                // code view back.
                isInoutComplete = true;
                hint_tv.setText("");
                net_work_hint_tv.setVisibility(View.GONE);
                codeView.setVisibility(View.GONE);
                progressBarLayout.setVisibility(View.VISIBLE);
                // Reports the code 500 ms later. The phone comes from the trimmed edit text, or
                // from mPhone if that is empty.
                progressBarLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        editText.clearFocus();
                        if (!TextUtils.isEmpty(RequirementConfirmIdentifyingCodeDialog.this.editText.getText().toString().trim())) {
                            mInputCompleteListener.inputComplete(codeView.getInputContent(), RequirementConfirmIdentifyingCodeDialog.this.editText.getText().toString().trim());
                        } else {
                            mInputCompleteListener.inputComplete(codeView.getInputContent(), mPhone);
                        }

                    }
                }, 500);
            }

            // Forwards deletions to the listener and clears any error text left from a previous
            // check.
            @Override
            public void deleteContent() {
                mInputCompleteListener.deleteContent();
                hint_tv.setText("");
                net_work_hint_tv.setVisibility(View.GONE);
            }
        });
        isCreated = true;

    }

    // Subscribes the dialog to the countdown for this phone. A callback held for a different phone
    // is removed first, so at most one key is tracked in mCountDownKey. The callback starts
    // reporting once startCountDown runs for the same phone after a successful send.
    public void testCount(final String phone) {
        if (mCountDownKey != null && !mCountDownKey.equals(phone)) {
            CountDownTimerUtils.getInstance().removeCallBack(mCountDownKey);
        }
        mCountDownKey = phone;

        CountDownTimerUtils.getInstance().isOver(phone);
        CountDownTimerUtils.getInstance().setOnCountDownCallBack(phone, new CountDownTimerUtils.OnCountDownCallBack() {
            @Override
            public void onCountDownCallBack(long millUtilFinsh, String callTag) {
                try {
                    int time = (int) (millUtilFinsh / 1000);
                    if (time > 0) {
                        send_title_tv.setText("输入发送到" + callTag + " 的验证码");
                        send_content_tv.setText(time + "s");
                        send_content_tv.setClickable(false);
                        send_content_tv.setTextColor(getContext().getResources().getColor(R.color.x2));
                        // While seconds remain, the label is an unclickable counter and the send
                        // row stays hidden.
                        sendLayout.setVisibility(View.GONE);
                        // Each tick with no full code yet posts its own 1-second delayed check.
                        // The flag is checked again inside because a code may be completed during
                        // the wait.
                        if (!isInoutComplete) {
                            progressBarLayout.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isInoutComplete) {
                                        progressBarLayout.setVisibility(View.GONE);
                                        codeView.setVisibility(View.VISIBLE);
                                        codeView.requestFocus();
                                        showKeyboard(codeView);
                                    }

                                }
                            }, 1000);

                        } else {
                            progressBarLayout.setVisibility(View.VISIBLE);
                            codeView.setVisibility(View.GONE);
                        }

                    } else {
                        // At zero the label becomes the resend text and clickable again.
                        // verificationPhone compares the label to this exact string to choose its
                        // resend path, so both must change together.
                        send_content_tv.setText("重发");
                        send_content_tv.setClickable(true);
                        send_content_tv.setTextColor(getContext().getResources().getColor(R.color.z1));
                        if (!isInoutComplete) {
                            progressBarLayout.setVisibility(View.GONE);
                            codeView.setVisibility(View.VISIBLE);
                            codeView.requestFocus();
                            showKeyboard(codeView);
                        } else {
                            progressBarLayout.setVisibility(View.VISIBLE);
                            codeView.setVisibility(View.GONE);
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }


    // Reads the trimmed edit text. A label showing the resend text means a code was sent before:
    // the old code is cleared and a new request goes out without calling testCount again.
    // Otherwise the number is validated first.
    public void verificationPhone() {
        final String phone = editText.getText().toString().trim();
        if ("重发".equalsIgnoreCase(send_content_tv.getText().toString())) {
            sendLayout.setVisibility(View.GONE);
            codeView.clearInputContent();
            codeView.setVisibility(View.GONE);
            progressBarLayout.setVisibility(View.VISIBLE);
            // On resend the edit text is preferred and mPhone is the fallback;
            // requestVerificationCod validates whichever is chosen.
            if (!TextUtils.isEmpty(phone)) {
                requestVerificationCod(phone);
            } else {
                requestVerificationCod(mPhone);
            }
        } else {
            // An empty number only shows a toast. An invalid one shows a toast and returns focus
            // to the edit text, and the visible views stay as they were.
            if (TextUtils.isEmpty(phone)) {
                ToastUtils.showMessage("请输入手机号码");
            } else if (!VerificationUtil.isValidTelNumber(phone)) {
                ToastUtils.showMessage("请正确输入手机号码");
                editText.requestFocus();
                return;
            } else {
                sendLayout.setVisibility(View.GONE);
                codeView.setVisibility(View.GONE);
                progressBarLayout.setVisibility(View.VISIBLE);
                // The request runs first and testCount second. The response arrives later, so the
                // callback is registered before onFinish starts the countdown.
                requestVerificationCod(phone);
                testCount(phone);
            }
        }

    }

    // Sends a request only when CountDownTimerUtils reports no running countdown for this phone.
    // Otherwise no request is made, and after 1 second the code view appears unless a full code
    // has been typed. Unlike the tick path, that branch does not show the keyboard.
    public void requestVerificationCod(final String phone) {
        if (CountDownTimerUtils.getInstance().isOver(phone)) {
            // Checked again because the resend path in verificationPhone skips validation.
            if (!VerificationUtil.isValidTelNumber(phone)) {
                ToastUtils.showMessage("帐号格式错误");
                return;
            }
            new ZnmHttpQuery<>(getContext(), BaseProtocolBean.class, new BaseHttpQuery.OnQueryFinishListener<BaseProtocolBean>() {

                @Override
                public void onFinish(BaseProtocolBean protocolBean) {
                    progressBarLayout.setVisibility(View.GONE);
                    // Code 1 means success: the countdown starts under this phone, code entry
                    // opens, and the phone is reported to the listener. Any other code hides the
                    // progress bar and shows the send row again, with no message.
                    if (protocolBean.code == 1) {
                        ToastUtils.showMessage("验证码发送成功,请注意查收");
                        CountDownTimerUtils.getInstance().startCountDown(phone, phone);
                        codeView.setVisibility(View.VISIBLE);
                        codeView.requestFocus();
                        showKeyboard(codeView);
                        hint_tv.setText("");
                        net_work_hint_tv.setVisibility(View.GONE);
                        // Only the first successful number is kept; mPhone is not replaced after
                        // that.
                        if (TextUtils.isEmpty(mPhone)) {
                            mPhone = phone;
                        }
                        mInputCompleteListener.resultPhone(phone);
                    } else {
                        sendLayout.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void onError(int code, String reason) {
                    sendLayout.setVisibility(View.GONE);
                    progressBarLayout.setVisibility(View.GONE);
                    codeView.setVisibility(View.GONE);
                    hint_tv.setText("");
                    net_work_hint_tv.setVisibility(View.VISIBLE);
                    net_work_hint_tv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismiss();
                        }
                    }, 2000);
                }
            }).doGetQuery(ServerConfig.urlWithSuffix(String.format("userapi/getVerifyCode?account=%s&type=%s", phone, phone_code)));
        } else {
            if (!isInoutComplete) {
                progressBarLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isInoutComplete) {
                            progressBarLayout.setVisibility(View.GONE);
                            codeView.setVisibility(View.VISIBLE);
                            codeView.requestFocus();

                        }

                    }
                }, 1000);
            } else {
                progressBarLayout.setVisibility(View.VISIBLE);
                codeView.setVisibility(View.GONE);
            }

        }

    }

    // Returns to the phone-entry layout. The countdown subscription and the isInoutComplete flag
    // are left as they are.
    public void resetView() {
        hint_tv.setText("");
        editText.setVisibility(View.VISIBLE);
        sendLayout.setVisibility(View.VISIBLE);
        progressBarLayout.setVisibility(View.GONE);
        codeView.setVisibility(View.GONE);
        net_work_hint_tv.setVisibility(View.GONE);
    }

    // Shows an error text in the t2 color and reopens code entry. Clearing isInoutComplete lets
    // countdown ticks show the code view again. Returns this for chaining.
    public RequirementConfirmIdentifyingCodeDialog setHideText(String text) {
        hideProgressBar();
        if (hint_tv != null) {
            hint_tv.setText(text);
            hint_tv.setTextColor(getContext().getResources().getColor(R.color.t2));
            net_work_hint_tv.setVisibility(View.GONE);
        }
        if (codeView != null) {
            codeView.setVisibility(View.VISIBLE);
            codeView.requestFocus();
        }
        isInoutComplete = false;
        return this;
    }

    // Shows the network hint with code entry hidden, and clears isInoutComplete so a later tick or
    // request can reopen code entry.
    public void setNetWorkHideText() {
        isInoutComplete = false;
        hideProgressBar();
        if (net_work_hint_tv != null) {

            net_work_hint_tv.setVisibility(View.VISIBLE);
        }
        if (hint_tv != null) {
            hint_tv.setText("");
        }
        if (codeView != null) {
            codeView.setVisibility(View.GONE);
        }
    }

    // Null-safe, so setHideText and setNetWorkHideText can call it before onCreate. Returns this
    // for chaining.
    public RequirementConfirmIdentifyingCodeDialog hideProgressBar() {
        if (progressBarLayout != null) {
            progressBarLayout.setVisibility(View.GONE);
        }
        return this;
    }

    // setAnimation only attaches the animation; the view plays it when next drawn. A null
    // animation or a dialog not yet created is ignored.
    public void startAnimation(Animation anim) {
        if (anim != null && rootLayut != null) {
            rootLayut.setAnimation(anim);
        }

    }

    // Replaces the form with a white card that shrinks to a circle, then reveals the success icon.
    // Size, radius and alpha run together for 300 ms with deceleration, then the icon reveal runs
    // for 100 ms.
    public void startAnimation(DialogAnimatorListener listener) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) containerLayout.getLayoutParams();
        final FrameLayout.LayoutParams animatorParams = (FrameLayout.LayoutParams) animatorLayout.getLayoutParams();
        // The animated layer starts with the same layout params as the hidden container, so the
        // first frame overlays it.
        animatorParams.width = params.width;
        animatorParams.height = params.height;
        animatorLayout.setLayoutParams(animatorParams);
        closeImg.setVisibility(View.INVISIBLE);
        containerLayout.setVisibility(View.INVISIBLE);
        // Measured sizes are used, so the container must already be laid out; an unmeasured
        // container would start the animation at 0 px.
        int start_width = containerLayout.getWidth();
        int start_height = containerLayout.getHeight();
        int end_width = AndroidPlatformUtil.dpToPx(100);
        int end_height = end_width;
        int start_radius = AndroidPlatformUtil.dpToPx(16);
        // Half the 100dp side, so at the end the 100dp square is drawn as a full circle.
        int end_radius = end_width / 2;
        int iconWidth = AndroidPlatformUtil.dpToPx(30 * 2);
        int iconHeight = iconWidth;
        // This one drawable is kept as the background and its corner radius is changed each frame.
        final GradientDrawable drawable = (GradientDrawable) ViewBgUtils.getDrawable(GradientDrawable.RECTANGLE, Color.WHITE, start_radius);

        animatorLayout.setBackgroundDrawable(drawable);
        AnimatorSet animatorSet = new AnimatorSet();
        final ValueAnimator widthAnimator = ValueAnimator.ofInt(start_width, end_width);
        ValueAnimator heightAnimator = ValueAnimator.ofInt(start_height, end_height);
        ValueAnimator radiusAnimator = ValueAnimator.ofInt(start_radius, end_radius);
        ValueAnimator iconAniator = ValueAnimator.ofInt(1, iconHeight);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(animatorLayout, "alpha", 0, 1);

        widthAnimator.setDuration(ANIMATOR_DURATION);
        heightAnimator.setDuration(ANIMATOR_DURATION);
        radiusAnimator.setDuration(ANIMATOR_DURATION);
        alpha.setDuration(ANIMATOR_DURATION);
        iconAniator.setDuration(100);

        // Centering keeps the shrinking card in the middle. The width and height listeners each
        // set their own field on this shared params object and apply it again.
        animatorParams.gravity = Gravity.CENTER;

        widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {//动画监听器
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Hides the keyboard on every frame so it cannot reappear during the shrink.
                hidekey();
                animatorParams.width = (Integer) valueAnimator.getAnimatedValue();
                animatorLayout.setLayoutParams(animatorParams);
            }
        });
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {//动画监听器
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                hidekey();
                animatorParams.height = (Integer) valueAnimator.getAnimatedValue();
                animatorLayout.setLayoutParams(animatorParams);
            }
        });

        radiusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {//动画监听器
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int radius = (Integer) valueAnimator.getAnimatedValue();
                drawable.setCornerRadius(radius);
                // Sets the background again after the radius changes so the new corners are drawn.
                animatorLayout.setBackgroundDrawable(drawable);
            }
        });
        // The resource must decode to a BitmapDrawable, and its bitmap must be at least 60dp in
        // pixels on each side. Bitmap.createBitmap throws if the crop is larger than the source.
        BitmapDrawable okDrawable = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.custom_submit_ok);
        final Bitmap bitmap = okDrawable.getBitmap();
        iconAniator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {//动画监听器
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int revealWidth = (Integer) valueAnimator.getAnimatedValue();
                // Reveals the icon from left to right by cropping. If 60dp is 180 px, a value of
                // 90 shows the left 90 px at full height.
                Bitmap cutBitmap = Bitmap.createBitmap(bitmap, 0, 0, revealWidth, iconHeight);

                okIcon.setImageBitmap(cutBitmap);
                if (revealWidth >= iconHeight) {
                    animatorLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }, 1000);

                }
            }
        });

        // Size, radius and alpha start together, and the icon reveal starts only after they
        // finish.
        animatorSet.play(widthAnimator).with(heightAnimator)
                .with(radiusAnimator)
                .with(alpha)
                .before(iconAniator);
        // The set's interpolator is applied to each child animator.
        animatorSet.setInterpolator(new DecelerateInterpolator());

        animatorSet.start();

    }

    // Uses the code view only to reach the window token; the keyboard is hidden for the whole
    // window.
    public void hidekey() {
        if (codeView != null) {
            RequirementConfirmIdentifyingCodeDialog.HideKeyboard(codeView);
        }

    }

    // Posting delays the request until the view can take focus. SHOW_FORCED keeps the keyboard
    // open until it is hidden explicitly, which hidekey and dismiss do.
    public static void showKeyboard(final View v) {
        v.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
            }
        });

    }

    // Null-safe for the view and the service, so dismiss can call it before onCreate has assigned
    // views.
    public static void HideKeyboard(View v) {
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            }
        }

    }

    // inputComplete gets the code and phone 500 ms after entry completes, deleteContent fires on
    // code deletion, and resultPhone fires after each successful send.
    public interface EditInputCompleteListener {
        void inputComplete(String requestCode, String phone);

        void deleteContent();

        void resultPhone(String phone);
    }


    // Clears the labels, including the counter or resend text, so the next click takes the
    // first-send path. It does not remove the countdown callback, so a later tick can write the
    // labels again. Before onCreate it does nothing.
    public void reset(String phone) {
        if (isCreated) {
            if (!TextUtils.isEmpty(phone)) {
                editText.setText(phone);
                editText.setSelection(phone.length());
            }
            hint_tv.setText("");
            send_title_tv.setText("");
            send_content_tv.setText("");
            sendLayout.setVisibility(View.VISIBLE);
            codeView.clearInputContent();
            codeView.setVisibility(View.GONE);
            progressBarLayout.setVisibility(View.GONE);
            net_work_hint_tv.setVisibility(View.GONE);
            isInoutComplete = false;

        }

    }

    @Override
    public void show() {
        // super.show() runs onCreate on the first show, and only after it returns is the window
        // centered.
        super.show();
        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER;
        window.setAttributes(wl);
    }

    @Override
    public void dismiss() {
        RequirementConfirmIdentifyingCodeDialog.HideKeyboard(editText);
        RequirementConfirmIdentifyingCodeDialog.HideKeyboard(codeView);
        // The callback is removed by the key that testCount registered it under.
        if (mCountDownKey != null) {
            CountDownTimerUtils.getInstance().removeCallBack(mCountDownKey);
        }

        super.dismiss();
    }
}
