/*
 * Screen titled with a fixed string that hosts FindThemesFragment in its root layout.
 */
package com.jalrarex.chufaba.moudles.find;

import android.os.Bundle;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.find.fragment.FindThemesFragment;

public class FindThemesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("去处");
        setContentView(R.layout.find_themes_activity);
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, which avoids a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.find_themes_activity_root_layout, FindThemesFragment.newInstance(), FindThemesActivity.class.getName() + "_themes_frag").commit();
        }
    }
}
