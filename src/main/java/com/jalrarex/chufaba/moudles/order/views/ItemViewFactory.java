/*
 * Maps an Item's type string to the matching BaseOrderItemView subclass and gives it the item;
 * types not listed yield null, so callers must check the result.
 */
package com.jalrarex.chufaba.moudles.order.views;

import android.content.Context;
import android.view.View;

import com.jalrarex.chufaba.model.orderWriteInfo.Item;

public class ItemViewFactory {

    public static BaseOrderItemView createItemView(Context context, Item item) {
        BaseOrderItemView itemView = null;
        // A switch on a String throws NullPointerException when the type is null.
        switch (item.getType()) {
            case "txt":
                itemView = new EditItem(context);
                break;
            case "select": // 下拉选择框
                itemView = new SelectItem(context);
                break;
            // A num item with a price gets NumberAndOtherItem; one without a price gets
            // NumberItem.
            case "num": // 数字输入框
                if (item.getPrice() == null) {
                    itemView = new NumberItem(context);
                } else {
                    itemView = new NumberAndOtherItem(context);
                }
                break;
            case "radio":
                itemView = new RadioItem(context);
                break;
            case "date_picker":
                itemView = new DatePickerItem(context);
                break;
            case "date_double":
                itemView = new DateDoubleItem(context);
                break;
            // Calendar items are created with visibility GONE.
            case "calendar":
                itemView = new CalendarItem(context);
                itemView.setVisibility(View.GONE);
                break;
            case "name_en":
                itemView = new EnNameItem(context);
                break;
            case "city_and_district":
                itemView = new CityAndAreaPickerItem(context);
                break;
            case "product":
                itemView = new ProductItem(context);
                break;
            // Hidden items are plain EditItem views set to GONE, so they take no space on screen.
            case "hidden":
                itemView = new EditItem(context);
                itemView.setVisibility(View.GONE);
                break;
            case "textarea":
                itemView = new TextAreaItem(context);
                break;
            case "coupon":
                itemView = new CouponItem(context);
                break;
            case "fund":
                itemView = new FundItem(context);
                break;
            case "quan":
                itemView = new QuanItem(context);
                break;
            default:
                break;
        }
        // Only a built view receives the item; an unknown type returns null untouched.
        if (itemView != null) {
            itemView.setItem(item);
        }
        return itemView;
    }

}
