/*
 * Hosts the settings menu fragment in a single container, adding it once under a fixed tag and
 * giving it first chance to handle Back.
 */
package com.jalrarex.chufaba.moudles.setting;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.setting.fragment.SettingFragment;

/**
* 设置主界面菜单
*/
public class SettingMenuActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_activity);
        setTitle("设置");
        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would create a duplicate.
        if (savedInstanceState != null) return;

        SettingFragment fragment = new SettingFragment();

        getSupportFragmentManager().beginTransaction().add(R.id.search_activity_root, fragment,
                SettingMenuActivity.class.getName() + "_setting_frag").commit();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                SettingMenuActivity.class.getName() + "_setting_frag");
        // The activity handles Back only when the tagged fragment is missing, is not a
        // BaseFragment, or returns false.
        if (fragment == null || !(fragment instanceof BaseFragment)
                || !((BaseFragment) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }
}
