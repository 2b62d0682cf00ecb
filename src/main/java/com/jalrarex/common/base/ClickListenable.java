package com.jalrarex.common.base;

import android.view.View;

/**
 * 活动或fragment继承此接口，可以控制此活动所属的fragment的事件由此活动的onClick方法
 * 来分发（如果fragment实现OnClickListener接口）
 */
public interface ClickListenable extends View.OnClickListener{
}
