/*
 * Hosts a comment-list fragment for one comment URL and acts as its data source, turning the
 * fragment's load, post and delete requests into CommentApi calls. The URL and the starting count
 * come from the launching intent, fall back to saved state, and are written back on save. On
 * finish, a nonzero pending count from the fragment is returned to the caller with the new total,
 * the URL and a preview list. API work tied to this activity is cancelled on destroy.
 */
package com.jalrarex.chufaba.moudles.comment;

import android.content.Intent;
import android.os.Bundle;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.connection.ApiBase;
import com.jalrarex.chufaba.connection.CommentApi;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.VO.CommentVO;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.comment.fragment.CommentAllFragment;
import com.jalrarex.chufaba.moudles.web.BaseWebViewActivity;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.List;

public class CommentAllActivity extends BaseActivity {

    private String commentUrl;
    private int commentCount;
    private CommentAllFragment commentFragment;

    /**
     * Given to the fragment on both the fresh and the restored path. Every method passes
     * commentUrl, and delete and post also send the current user's auth token.
     */
    private CommentAllFragment.CommentDataSource callback = new CommentAllFragment.CommentDataSource() {

        @Override
        public void loadComments(int page, ResultCallback<List<CommentVO>> callback) {
            CommentApi.getComments(CommentAllActivity.this, commentUrl, page, callback);
        }

        @Override
        public void deleteComment(int commentId, ResultCallback<String> callback) {
            CommentApi.deleteComment(CommentAllActivity.this, commentUrl, commentId, ChufabaApplication.getCurrentUser().auth_token, callback);
        }

        @Override
        public void postComment(String commentText, int replyId, int type, ResultCallback<String> callback) {
            CommentApi.postComment(CommentAllActivity.this, commentUrl, replyId, commentText, type, ChufabaApplication.getCurrentUser().auth_token, callback);
        }

        // Never invokes the callback, so no count reaches the fragment from here.
        @Override
        public void loadCommentCount(ResultCallback<Integer> callback) {
            // do nothing now~
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.comment_all_title);
        setContentView(R.layout.comment_all_layout);

        commentUrl = getIntent().getStringExtra("comment_url");
        commentCount = getIntent().getIntExtra(BaseWebViewActivity.EXTRA_COMMENT_COUNT, 0);
        // Intent extras win; saved state is read only when the URL extra is blank.
        if (StringUtils2.isBlank(commentUrl) && savedInstanceState != null && savedInstanceState.containsKey("comment_url")) {
            commentUrl = savedInstanceState.getString("comment_url");
        }

        // A count of 0 counts as missing, so a nonzero saved count replaces it.
        if (commentCount == 0 && savedInstanceState != null &&  savedInstanceState.containsKey(BaseWebViewActivity.EXTRA_COMMENT_COUNT)) {
            commentCount = savedInstanceState.getInt(BaseWebViewActivity.EXTRA_COMMENT_COUNT);
        }

        // After recreation the container already holds a restored fragment. It only gets the data
        // source again, so no second fragment is stacked on top.
        commentFragment = (CommentAllFragment) getSupportFragmentManager().findFragmentById(R.id.comment_all_container);
        if (commentFragment != null) {
            commentFragment.setDataSource(callback);
            return;
        }
        commentFragment = CommentAllFragment.newInstance(commentUrl, 1);
        commentFragment.setDataSource(callback);

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.comment_all_container, commentFragment)
                .commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("comment_url", commentUrl);
        outState.putInt(BaseWebViewActivity.EXTRA_COMMENT_COUNT, commentCount);
    }

    @Override
    public void finish() {
        // onCreate sets commentFragment on both paths. The pending count is added to the starting
        // count, so a count of 12 with 2 pending reports 14. With zero pending, no result is set.
        int changeNum = commentFragment.getPendingCount();
        if (changeNum != 0) {
            Intent intent = new Intent();
            intent.putExtra("comment_change_num", changeNum);
            intent.putExtra(BaseWebViewActivity.EXTRA_COMMENT_COUNT, changeNum + commentCount);
            intent.putExtra(BaseWebViewActivity.EXTRA_WEB_URL, commentUrl);
            intent.putParcelableArrayListExtra("comment_newest_list", commentFragment.getPreviewComments());
            setResult(RESULT_OK, intent);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Cancels API work keyed to this activity before teardown.
        ApiBase.cancel(this);
        super.onDestroy();
    }
}
