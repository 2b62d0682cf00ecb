/*
 * Hosts a TrendsFragment inside a FrameLayout built in code, under a fixed title, and passes it
 * the new-feed count from the intent.
 */
package com.jalrarex.chufaba.moudles.find;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.find.fragment.TrendsFragment;

public class TrendsActivity extends BaseActivity {

    /**
     * Optional count of new feeds handed to the fragment for its badge; 0 when absent.
     */
    public static final String EXTRA_NEW_FEED_COUNT = TrendsActivity.class.getName() + "_asda";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("动态");
        FrameLayout frameLayout = new FrameLayout(this);
        // The container needs an id so the fragment transaction can target it.
        frameLayout.setId(R.id.common_id);
        setContentView(frameLayout);
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, and adding it again would stack a second copy.
        if (savedInstanceState == null) getSupportFragmentManager().beginTransaction().add(frameLayout.getId(), TrendsFragment.newInstance(getIntent().getIntExtra(EXTRA_NEW_FEED_COUNT, 0))).commit();
    }
}
