/*
 * onCreate reads the extras, then reuses the fragment restored under FRAGMENT_TAG or builds a new
 * one from them. The fragment reports back through fragmentCallback: a change in sync status
 * rebuilds the menu, and a republish finishes the activity. Both menu items only call into the
 * fragment. finish collects the result from the fragment, so it relies on commentFragment having
 * been set in onCreate.
 */
package com.jalrarex.chufaba.moudles.comment;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.moudles.base.BaseActivity;

import java.io.Serializable;

/**
 * 印象详情: hosts one PcCommentFragment, built from a PoiCommentVO (EXTRA_COMMENT) or from its URL
 * (EXTRA_COMMENT_URL). On finish the caller gets the comment back (null once it was deleted here)
 * together with the EXTRA_ADD_DATA value it passed in.
 */
public class PcCommentActivity extends BaseActivity {

    public static final String EXTRA_COMMENT = PcCommentActivity.class.getName() + "_comment";
    public static final String EXTRA_COMMENT_URL = PcCommentActivity.class.getName() + "_comment_url";
    public static final String EXTRA_ADD_COMMENT = PcCommentActivity.class.getName() + "_add_comment";
    public static final String EXTRA_EDITABLE = PcCommentActivity.class.getName() + "_editable";
    /**
     * Caller data handed back unchanged in the result, for example the list row it came from.
     */
    public static final String EXTRA_ADD_DATA = PcCommentActivity.class.getName() + "_add_data";

    private static final String FRAGMENT_TAG = PcCommentActivity.class.getName() + "_pc_frag";
    /**
     * Added at runtime, beside the inflated more_menu item.
     */
    private static final int MENU_REPUBLISH = Menu.FIRST + 1;

    private PcCommentFragment commentFragment;
    private PoiCommentVO comment;
    private Serializable addData;
    private boolean editable;
    /**
     * Last sync status reported by the fragment. It decides whether the republish item is shown.
     */
    private boolean needsSync = false;
    /**
     * Set only by onRepublish, just before finish. It makes the result carry a null comment.
     */
    private boolean deleted = false;

    private final PcCommentFragment.Callback fragmentCallback = new PcCommentFragment.Callback() {
        @Override
        public void onRepublish() {
            // The local comment is gone, so the caller gets a null comment back.
            deleted = true;
            finish();
        }

        @Override
        public void onViewStatusChanged(boolean needsSync) {
            PcCommentActivity.this.needsSync = needsSync;
            // Rebuilds the menu so that the republish item follows the new status.
            supportInvalidateOptionsMenu();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_layout);
        setTitle("印象详情");

        comment = getIntent().getParcelableExtra(EXTRA_COMMENT);
        addData = getIntent().getSerializableExtra(EXTRA_ADD_DATA);
        editable = getIntent().getBooleanExtra(EXTRA_EDITABLE, false);

        // After the activity is recreated, the fragment manager restores the fragment under this
        // tag. Looking it up first stops a second copy from being added.
        commentFragment = (PcCommentFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (commentFragment == null) {
            commentFragment = new PcCommentFragment.Builder()
                    .withPoiComment(comment)
                    .withCommentUrl(getIntent().getStringExtra(EXTRA_COMMENT_URL))
                    .withEditable(editable)
                    .withAddComment(getIntent().getBooleanExtra(EXTRA_ADD_COMMENT, false))
                    .withCallback(fragmentCallback)
                    .build();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, commentFragment, FRAGMENT_TAG)
                    .commit();
        }
        // The callback is set on both paths, so a restored fragment also reports to this
        // instance's needsSync and deleted fields.
        commentFragment.setCallback(fragmentCallback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A read-only comment gets only the base menu. Republish additionally needs needsSync to
        // be true.
        if (editable) {
            if (needsSync) {
                menu.add(Menu.NONE, MENU_REPUBLISH, Menu.NONE, "重新发布");
            }
            getMenuInflater().inflate(R.menu.more_menu, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.more_menu) {
            commentFragment.showEditMenu();
            return true;
        } else if (item.getItemId() == MENU_REPUBLISH) {
            commentFragment.showRepublishDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // With no fragment, or a null intent from buildResultIntent, no result is set, and the
        // caller receives the platform default of RESULT_CANCELED with no data.
        Intent data = commentFragment != null ? commentFragment.buildResultIntent() : null;
        if (data != null) {
            // buildResultIntent has updated the counts of the same PoiCommentVO the fragment shows.
            data.putExtra(EXTRA_COMMENT, deleted ? null : commentFragment.getPoiComment());
            // Only echoed back when the caller supplied it.
            if (addData != null) {
                data.putExtra(EXTRA_ADD_DATA, addData);
            }
            setResult(RESULT_OK, data);
        }
        super.finish();
    }
}
