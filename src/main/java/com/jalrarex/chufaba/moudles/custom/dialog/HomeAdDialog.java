/*
 * Builds its layout in code: a vertical column, centred in a transparent dialog window, holding a
 * NetworkImageView sized from the screen width and a close icon under it. A tap on the picture
 * goes to the listener from setOnOkClickListener, or dismisses the dialog when none is set. The
 * close icon always dismisses. The picture is loaded in the constructor when the url is non-empty,
 * and getAdView exposes the view for further setup.
 */
package com.jalrarex.chufaba.moudles.custom.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalrarex.chufaba.moudles.custom.view.NetworkImageView;
import com.jalrarex.common.utils.AndroidPlatformUtil;

/**
 * 首页活动弹窗: a picture that opens the activity when tapped, with a close button under it.
 */
public class HomeAdDialog extends Dialog {

    private final NetworkImageView adView;
    private View.OnClickListener onOkClickListener;

    public HomeAdDialog(Context context, String adUrl) {
        super(context);
        // Taps outside the window do not close it; it closes through the close icon, the picture
        // or the back key.
        setCanceledOnTouchOutside(false);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // The picture's width is the screen width less 96dp.
        int width = AndroidPlatformUtil.getDeviceScreenWidth() - AndroidPlatformUtil.dpToPx(96);
        adView = new NetworkImageView(context);
        adView.setAspectRatio(0.75f);
        // The width is fixed and the height wraps, with the view given an aspect ratio of 0.75
        // just before.
        contentLayout.addView(adView, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        adView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A set listener replaces the default dismiss, so it must dismiss the dialog
                // itself if that is wanted.
                if (onOkClickListener != null) {
                    onOkClickListener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });

        ImageView closeView = new ImageView(context);
        closeView.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        int closeSize = AndroidPlatformUtil.dpToPx(36);
        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(closeSize, closeSize);
        closeParams.topMargin = AndroidPlatformUtil.dpToPx(16);
        contentLayout.addView(closeView, closeParams);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The FrameLayout root with centre gravity keeps the wrapped column centred instead of
        // stretched.
        FrameLayout root = new FrameLayout(context);
        root.addView(contentLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        if (getWindow() != null) {
            // The transparent background removes the dialog's default frame, leaving only the
            // picture and the icon visible.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // With a null or empty url nothing is loaded; the caller can still load a picture through
        // getAdView.
        if (!TextUtils.isEmpty(adUrl)) {
            adView.displayImage(adUrl);
        }
    }

    /**
     * Called when the picture is tapped.
     */
    public void setOnOkClickListener(View.OnClickListener listener) {
        this.onOkClickListener = listener;
    }

    public NetworkImageView getAdView() {
        return adView;
    }
}
