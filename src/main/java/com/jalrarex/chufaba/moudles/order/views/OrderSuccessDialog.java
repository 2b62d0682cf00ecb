/*
 * Dialog shown for a placed order. It fills its layout from the order's first item. Its two
 * buttons either close every activity, or close them and open OrderDetailActivity with the order.
 */
package com.jalrarex.chufaba.moudles.order.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.orderDetail.Item;
import com.jalrarex.chufaba.model.orderDetail.Order;
import com.jalrarex.chufaba.moudles.order.OrderDetailActivity;
import com.jalrarex.chufaba.util.ActivityStack;
import com.jalrarex.chufaba.util.image.ImageUtils;

public class OrderSuccessDialog extends Dialog implements View.OnClickListener {

    private Order order;
    private String returnMessage;

    public OrderSuccessDialog(Context context, Order order, String returnMessage) {
        super(context, R.style.OrderDetailDialog);
        this.order = order;
        this.returnMessage = returnMessage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_success);
        // Only the first item is displayed, so the order must hold at least one.
        Item item = order.getItems().get(0);
        BaseSimpleDraweeView image = findView(R.id.img);
        ImageUtils.displayImage(item.getProduct().getImage(), image);
        ((TextView)findView(R.id.order_return_detail)).setText(returnMessage);
        ((TextView)findView(R.id.title)).setText(item.getProduct().getTitle());
        ((TextView)findView(R.id.date)).setText(item.getStartDate());
        TextView peopleText = findView(R.id.peoples);
        String peopleLabels = "";
        // Lists up to three people as surname then first name, joined by '、', then appends the
        // head count; with four or more, '... 等N人' is used. Example: people A, B, C, D give
        // "A、B、C... 等4人"; two give "A、B2人"; no people leave the text empty.
        if (item.getPeople() != null && item.getPeople().size() > 0) {
            for (int i = 0; i < item.getPeople().size() && i < 3; i++) {
                peopleLabels += item.getPeople().get(i).getEnSurname() + " " + item.getPeople().get(i).getEnFirstname()+ (i < item.getPeople().size() -1 && i != 2 ? "、" : "");
            }
            if (item.getPeople().size() > 3) {
                peopleLabels += "... 等" + item.getPeople().size() + "人";
            } else {
                peopleLabels += item.getPeople().size() + "人";
            }
        }
        peopleText.setText(peopleLabels);
        ((TextView)findView(R.id.total_price)).setText("总计：￥" + item.getTotalPrice());
        findView(R.id.back_btn).setOnClickListener(this);
        findView(R.id.look_order_btn).setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                // Clears the whole activity stack, then closes the dialog.
                ActivityStack.finishAll();
                dismiss();
                break;
            case R.id.look_order_btn:
                // Sets status 3 on the order before it is passed to the detail screen under the
                // extra key "orderDetail".
                order.setStatus(3);
                dismiss();
                ActivityStack.finishAll();
                getContext().startActivity(new Intent(getContext(), OrderDetailActivity.class).putExtra("orderDetail", order));
                break;
        }
    }

    /**
     * Unchecked cast to whatever type the caller assigns; a mismatch fails with ClassCastException
     * at that assignment.
     */
    private <T extends View> T findView(int id) {
        return (T) findViewById(id);
    }
}
