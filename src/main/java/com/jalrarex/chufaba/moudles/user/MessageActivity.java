/*
 * Hosts a MessageFragment under a fixed tag and adds a mark-all-as-read menu action with a
 * confirmation dialog. On first creation the fragment is added. On recreation the restored one is
 * found by the same tag instead. Confirming the dialog calls the fragment's refreshFragments. Back
 * presses go to the fragment first.
 */
package com.jalrarex.chufaba.moudles.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.base.BaseFragment;
import com.jalrarex.chufaba.moudles.home.fragment.MessageFragment;

public class MessageActivity extends BaseActivity {
    private MenuItem searchItem;
    private MenuItem nearItem;
    private MenuItem readAllItem;
    private MenuItem mineMessageItem;
    private MessageFragment messageFragment;
    private CommonDialog2 readAllDialog;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_activity);
        setTitle(R.string.common_message);
        if (savedInstanceState != null) {
            // After recreation the fragment manager restores the fragment itself, so it is looked
            // up by tag and the return skips adding a second copy.
            messageFragment = (MessageFragment) getSupportFragmentManager().findFragmentByTag(MessageActivity.class.getName()+"_message_frag");
            return;
        }
        messageFragment = new MessageFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.search_activity_root, messageFragment, MessageActivity.class.getName()+"_message_frag").commit();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu layout holds four items; initMenuItems leaves only the read-all item visible.
        getMenuInflater().inflate(R.menu.home_find_menu, menu);
        initMenuItems(menu);
        return true;
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;
        switch (item.getItemId()) {
            case R.id.home_find_readall_menu:
                // The dialog is built on first use and then reused. Other menu items fall through
                // to the base handling.
                if(readAllDialog == null) {
                    readAllDialog = new CommonDialog2(this);
                    readAllDialog.setShowTitle(false).setMessage("将所有消息标记为已读？").setConfirmListener(readAllListener);
                }
                readAllDialog.show();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }


    private CommonDialog2.OnDialogButtonClickListener readAllListener = new CommonDialog2.OnDialogButtonClickListener() {
        @Override
        public void onClick(Object argument) {
            // The null check covers a recreation where the lookup by tag found nothing.
            if(messageFragment != null){
                messageFragment.refreshFragments();
            }
        }
    };

    private void initMenuItems(Menu menu) {
        searchItem = menu.findItem(R.id.home_find_search_menu);
        nearItem = menu.findItem(R.id.home_find_near_menu);
        readAllItem = menu.findItem(R.id.home_find_readall_menu);
        mineMessageItem = menu.findItem(R.id.home_find_mine_message);
        searchItem.setVisible(false);
        nearItem.setVisible(false);
        readAllItem.setVisible(true);
        mineMessageItem.setVisible(false);

    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance: if it is a BaseFragment and its onBackPressed
        // returns true, the press is consumed; otherwise the default back handling runs.
        Fragment frag = getSupportFragmentManager().findFragmentByTag(MessageActivity.class.getName()+"_message_frag");
        if (frag == null || !(frag instanceof BaseFragment) ||
                !((BaseFragment) frag).onBackPressed()) {
            super.onBackPressed();
        }
    }
}
