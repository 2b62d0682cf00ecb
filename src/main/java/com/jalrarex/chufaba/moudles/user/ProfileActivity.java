/*
 * Shows one user's profile by hosting a single ProfileFragment, built from the hx id when that is
 * not blank and from the numeric uid otherwise. The fragment's show and hide requests for the
 * action bar are passed to the activity's toggle. On every finish the fragment's follow state is
 * returned to the caller as the result.
 */
package com.jalrarex.chufaba.moudles.user;

import android.content.Intent;
import android.os.Bundle;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.logic.ActionBarToggleListener;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.user.fragment.ProfileFragment;
import com.jalrarex.chufaba.util.StringUtils2;

public class ProfileActivity  extends BaseActivity {

    public static final String EXTRA_UID = ProfileActivity.class.getName() + "_uid";
    public static final String EXTRA_HX_UID = ProfileActivity.class.getName() + "_hx_uid";
    public static final String EXTRA_IS_FOLLOW = ProfileActivity.class.getName() + "_is_follow";
    private static final String PROFILE_FRAGMENT_TAG = ProfileActivity.class.getName() + "_profile";

    private int uid;
    private String hxUid;
    private ProfileFragment profileFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("个人");

        // -1 stands for a missing uid extra; it is used only when hxUid is blank.
        uid = getIntent().getIntExtra(EXTRA_UID, -1);
        hxUid = getIntent().getStringExtra(EXTRA_HX_UID);
        if (savedInstanceState != null) {
            // The fragment restored with the activity is reused.
            profileFragment = (ProfileFragment) getSupportFragmentManager().findFragmentByTag(PROFILE_FRAGMENT_TAG);
        } else if (!StringUtils2.isBlank(hxUid)) {
            // 环信
            profileFragment = ProfileFragment.newInstanceByHxUid(hxUid);
        } else {
            profileFragment = ProfileFragment.newInstance(uid);
        }

        // The listener is not saved with the fragment, so it is attached again on every creation,
        // restored fragments included.
        profileFragment.setProfileActions(fragmentListener);
        setContentView(R.layout.profile_activity_layout);
        // After a restore the fragment manager has already re-added the fragment under its tag, so
        // adding it again would stack a second copy.
        if (savedInstanceState != null) return;
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.profile_activity_content, profileFragment, PROFILE_FRAGMENT_TAG)
                .commit();
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to handle back; the activity closes only when the
        // fragment returns false.
        if (!profileFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        // RESULT_OK is set however the user leaves, so the caller always receives the current
        // follow flag.
        intent.putExtra(EXTRA_IS_FOLLOW, profileFragment.isFollowed());
        setResult(RESULT_OK, intent);
        super.finish();
    }

    private ActionBarToggleListener fragmentListener = new ActionBarToggleListener() {
        @Override
        public void onHideActionBar() {
            toggleActionBarWithNoAnimation(false);
        }

        @Override
        public void onShowActionBar() {
            toggleActionBarWithNoAnimation(true);
        }
    };

}
