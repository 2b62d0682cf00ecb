/*
 * A profile panel that fills its avatar, name, gender, introduction and phone rows from the
 * current user, and lets the host attach one click handler to every row. refresh reads the user,
 * replaces a null name or intro with an empty string, shows either a masked phone number or a
 * prompt to bind one, and writes the user back through UserService. The phone row's layout style
 * is saved before the first refresh so that the masked-number branch can undo the prompt styling.
 */
package com.jalrarex.chufaba.common.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.UserService;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.image.ImageUtils;

public class UserInfoView extends LinearLayout{

	private BaseSimpleDraweeView avatarView;
	private TextView nameView;
	private TextView genderView;
	private TextView introView;
	private TextView phoneView;
	private TextView bindPhoneView;
	private int gender;
	private boolean clickable = false;
	private boolean initialized = false;
	private int phoneGravity;
	private float phoneTextSize;
	private ColorStateList phoneTextColors;

	public UserInfoView(Context context) {
		super(context);
		initViews(context);
	}

	public UserInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}
	
	public UserInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.profile_edit_activity_layout, this, true);
		avatarView = (BaseSimpleDraweeView) findViewById(R.id.profile_edit_avatar);
		nameView = (TextView) findViewById(R.id.profile_edit_name);
		genderView = (TextView) findViewById(R.id.profile_edit_gender);
		introView = (TextView) findViewById(R.id.profile_edit_desc);
		phoneView = (TextView) findViewById(R.id.profile_edit_phone);
		bindPhoneView = (TextView) findViewById(R.id.profile_bind_phone);
		// Saved before refresh runs, since the no-phone branch of refresh overwrites these three
		// properties and restorePhoneStyle needs the layout's own values.
		phoneGravity = phoneView.getGravity();
		phoneTextSize = phoneView.getTextSize();
		phoneTextColors = phoneView.getTextColors();
		refresh();
	}

	/**
	 * Does nothing when no user is signed in.
	 */
	public void refresh() {
		User user = ChufabaApplication.getCurrentUser();
		if (user != null) {
			// The null name and intro are replaced on the shared user object itself, so the empty
			// strings are also what UserService.update stores.
			if (user.name == null)
				user.name = "";
			ImageUtils.displayImage(user.avatar, avatarView);
			nameView.setText(user.name);
			gender = user.gender;
			// Gender codes: above 1 shows female, 1 shows male, and 0 or below shows not set.
			if (gender > 1)
				genderView.setText("女");
			else if (gender > 0)
				genderView.setText("男");
			else
				genderView.setText("未设置");
			if (user.intro == null)
				user.intro = "";
            // With no bound phone, the row becomes a small left-aligned prompt offering a 10-yuan
            // travel fund reward in the destination colour, and the button reads bind phone.
            // Otherwise the row shows the masked number in its original style and the button reads
            // change binding.
            if(StringUtils2.isBlank(user.bind_phone)) {
                phoneView.setGravity(Gravity.LEFT);
                phoneView.setText("奖10元旅行基金");
                phoneView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                phoneView.setTextColor(getResources().getColor(R.color.destination));
                bindPhoneView.setText("绑定手机");
            } else {
                // Keeps the first three characters and everything from index 8, with five
                // asterisks in between: 13812345678 becomes 138*****678. The number needs at least
                // eight characters for substring(8).
                String bindPhone = user.bind_phone.substring(0, 3) + "*****" + user.bind_phone.substring(8, user.bind_phone.length());
                phoneView.setText(bindPhone);
                restorePhoneStyle();
                bindPhoneView.setText("更改绑定");
            }
			introView.setText(user.intro);
			// Saves the user after its null fields have been filled in.
			new UserService().update(ChufabaApplication.getCurrentUser());
		}
	}

    /**
     * Updates only the phone row. When the number is blank it sets a not-bound text and keeps
     * whatever style the row already has, and it does not save the user.
     */
    public void refreshPhone() {
        User user = ChufabaApplication.getCurrentUser();
        if (StringUtils2.isBlank(user.bind_phone)) {
            phoneView.setText("未绑定");
        } else {
            String bindPhone = user.bind_phone.substring(0, 3) + "*****" + user.bind_phone.substring(8, user.bind_phone.length());
            phoneView.setText(bindPhone);
            restorePhoneStyle();
        }
    }

    private void restorePhoneStyle() {
        phoneView.setGravity(phoneGravity);
        // getTextSize returned pixels, so the size is restored in pixel units rather than in the
        // SP units the prompt uses.
        phoneView.setTextSize(TypedValue.COMPLEX_UNIT_PX, phoneTextSize);
        phoneView.setTextColor(phoneTextColors);
    }
	
 	public BaseSimpleDraweeView getDraweeView() {
		return avatarView;
	}

	public TextView getNameText() {
		return nameView;
	}

	public int getGender() {
		return gender;
	}
	
	/**
	 * Only changes the stored code; the gender text is not redrawn until refresh runs.
	 */
	public void setGender(int gender) {
		this.gender = gender;
	}
	
	public TextView getGenderView() {
		return genderView;
	}
	
	public TextView getIntroView() {
		return introView;
	}
	
	/**
	 * One listener serves the avatar and seven row layouts, so the handler must tell them apart by
	 * view id.
	 */
	public void setOnClick(View.OnClickListener onClickListener) {
		avatarView.setOnClickListener(onClickListener);
		findViewById(R.id.profile_edit_name_layout).setOnClickListener(onClickListener);
		findViewById(R.id.profile_edit_gender_layout).setOnClickListener(onClickListener);
		findViewById(R.id.profile_edit_desc_layout).setOnClickListener(onClickListener);
		findViewById(R.id.profile_edit_phone_layout).setOnClickListener(onClickListener);
        findViewById(R.id.profile_edit_traveller).setOnClickListener(onClickListener);
        findViewById(R.id.profile_followers_layout).setOnClickListener(onClickListener);
		findViewById(R.id.profile_invite_friends_layout).setOnClickListener(onClickListener);
	}
}
