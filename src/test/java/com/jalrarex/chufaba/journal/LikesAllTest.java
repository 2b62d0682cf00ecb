package com.jalrarex.chufaba.journal;

import static com.jalrarex.chufaba.journal.JournalFixtures.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.moudles.likes.LikesAllActivity;
import com.jalrarex.chufaba.moudles.user.ProfileActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LikesAllTest {

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    @Test
    public void seeWhoLikedAJournal() throws Exception {
        User fan = ServerSeed.register("阿青");
        ServerSeed.call("GET", "/journals/51/like.json", "auth_token", fan.auth_token);

        // as the likes row of a journal opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LikesAllActivity.class)
                .putExtra(LikesAllActivity.EXTRA_RESOURCE_URL, "/journals/51");
        LikesAllActivity likes = Robolectric.buildActivity(LikesAllActivity.class, intent).setup().get();
        ListView list = likes.findViewById(R.id.likes_list_view);
        assertTrue(await(() -> JournalFixtures.texts(list).contains("阿青")));

        list.performItemClick(null, 0, 0);
        Intent profile = shadowOf(likes).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(fan.main_account, profile.getIntExtra(ProfileActivity.EXTRA_UID, 0));
    }

    @Test
    public void offlineShowsTipThatRetries() throws Exception {
        User fan = ServerSeed.register("阿青");
        ServerSeed.call("GET", "/journals/52/like.json", "auth_token", fan.auth_token);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LikesAllActivity.class)
                .putExtra(LikesAllActivity.EXTRA_RESOURCE_URL, "/journals/52");
        LikesAllActivity likes = Robolectric.buildActivity(LikesAllActivity.class, intent).setup().get();
        View tip = likes.findViewById(R.id.likes_list_net_error_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        tip.performClick();
        assertEquals(View.GONE, tip.getVisibility());
        ListView list = likes.findViewById(R.id.likes_list_view);
        assertTrue(await(() -> JournalFixtures.texts(list).contains("阿青")));
    }
}
