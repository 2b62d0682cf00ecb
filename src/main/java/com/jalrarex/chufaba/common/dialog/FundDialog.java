/*
 * Shows a dialog with a square image, a message and a price, closed by its single button. onCreate
 * finds the views and sizes and loads the image, so the dialog must be shown before showFundInfo
 * is called, because that method writes into views that exist only after onCreate.
 */
package com.jalrarex.chufaba.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.util.DisplayUtil;

public class FundDialog extends Dialog implements View.OnClickListener {

    private Button dismissButton;
    private TextView messageView;
    private TextView priceView;
    private SimpleDraweeView imageView;

    public FundDialog(Context context) {
        super(context, R.style.FundDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_fund);
        dismissButton = (Button) findViewById(R.id.btn_dismiss);
        dismissButton.setOnClickListener(this);
        messageView = (TextView) findViewById(R.id.txt_message);
        priceView = (TextView) findViewById(R.id.txt_price);
        imageView = (SimpleDraweeView) findViewById(R.id.drawee_img);
        // The image is made square before its source is set.
        sizeImageSquare();
        imageView.setImageURI(Uri.parse("res://com.jalrarex.chufaba/2130837872"));
    }

    /**
     * The side of the square is the screen width less 60dp; for example, a 1080-pixel-wide screen
     * where dpToPx(60) returns 180 gives a 900 by 900 image. The cast requires the image's parent
     * to be a RelativeLayout.
     */
    private void sizeImageSquare() {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        lp.width = DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(60.0F);
        lp.height = DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(60.0F);
        imageView.setLayoutParams(lp);
    }

    /**
     * The message is set as given, and the price gets a "¥" prefix: 12.0 becomes "¥12" through the
     * int cast, while 12.5 stays "¥12.5".
     */
    public void showFundInfo(String message, double price) {
        messageView.setText(message);
        SpannableString priceSpan;
        // Whole amounts are shown without decimals
        if (price % 1 == 0) {
            String priceText = "¥" + (int) price;
            priceSpan = new SpannableString(priceText);
        } else {
            String priceText = "¥" + price;
            priceSpan = new SpannableString(priceText);
        }
        // The currency sign at index 0 is drawn at 14dp and everything after it at 40dp; for
        // "¥12.5" the spans cover 0 to 1 and 1 to 5.
        priceSpan.setSpan(new AbsoluteSizeSpan(14, true), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceSpan.setSpan(new AbsoluteSizeSpan(40, true), 1, priceSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceView.setText(priceSpan);
    }

    @Override
    public void onClick(View v) {
        // Only the dismiss button is wired to this listener.
        switch (v.getId()) {
            case R.id.btn_dismiss:
                dismiss();
                break;
        }
    }
}
