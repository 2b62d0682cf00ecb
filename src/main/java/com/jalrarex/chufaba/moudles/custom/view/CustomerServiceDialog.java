/*
 * A dialog in the CommonDialog style that shows a fixed customer-service layout and closes when
 * its close icon is tapped.
 */
package com.jalrarex.chufaba.moudles.custom.view;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.jalrarex.chufaba.R;

public class CustomerServiceDialog extends AlertDialog {

    public CustomerServiceDialog(Context context) {
        super(context, R.style.CommonDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is set in onCreate, so the close icon exists only once the dialog has been
        // shown.
        setContentView(R.layout.dialog_customer_service_layout);
        View closeIcon = findViewById(com.jalrarex.chufaba.R.id.close_icon);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
