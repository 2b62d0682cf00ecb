/*
 * Search screen that hosts a SearchFragment seeded with hot keywords from the Intent, and lets
 * that fragment handle the back button before the activity does.
 */
package com.jalrarex.chufaba.moudles.find;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.find.fragment.SearchFragment;

public class SearchActivity extends BaseActivity {
    
    /**
     * Extra key for the string list of hot keywords passed to the fragment.
     */
    public static final String EXTRA_KEYWORDS = SearchActivity.class.getName() + "_kws";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        // On recreation the restored fragment is kept, and the keywords are not added again.
        if (savedInstanceState != null) return;
        
        SearchFragment searchFragment = new SearchFragment();
        searchFragment.addHotKeywords(getIntent().getStringArrayListExtra(EXTRA_KEYWORDS));
        getSupportFragmentManager().beginTransaction().add(R.id.search_activity_root, searchFragment, SearchActivity.class.getName() + "_search_frag").commit();
    }
    

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(SearchActivity.class.getName() + "_search_frag");
        // Back closes the screen only when the fragment is missing, is not a BaseFragment, or does
        // not handle the back press itself.
        if (fragment == null || (!(fragment instanceof BaseFragment)) || !((BaseFragment) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }
    
}
