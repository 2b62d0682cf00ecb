/*
 * Checks WebViewActivity as the help page opens it: the address it loads, same-site https links
 * staying in the page, and the calls a page's script makes through the injected "CfbAndroidAgent"
 * object. Script calls are simulated by js, which finds the agent's method by name and argument
 * count through reflection and then lets the main looper run. One test calls download from another
 * thread, as WebView's bridge does, and checks that the confirmation still appears and starts
 * DownloadService.
 */
package com.jalrarex.chufaba.home;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static com.jalrarex.chufaba.home.HomeFixtures.confirmDialog;
import static com.jalrarex.chufaba.home.HomeFixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.moudles.recommend.RoutesDetailActivity;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;
import com.jalrarex.chufaba.service.DownloadService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

/** Web pages and what their JavaScript asks of the app. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {

    /**
     * Runs before each test, so script calls that need a user, such as like, see none.
     */
    @Before
    public void signedOut() {
        HomeFixtures.signedOut();
    }

    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    /** The help page as the settings open it. */
    private static WebViewActivity helpPage() {
        return Robolectric.buildActivity(WebViewActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra(WebViewActivity.EXTRA_TITLE, "常见问题")
                .putExtra(WebViewActivity.EXTRA_URL, "http://travelapp.example/faq")
                .putExtra(WebViewActivity.EXTRA_NO_DARK_BAR, true)).setup().get();
    }

    /** Calls the app's method as the page's script does, through the agent the page is given. */
    private static void js(WebViewActivity page, String method, Object... args) throws Exception {
        // Looks up the agent that the activity registered on its WebView under the script-facing
        // name.
        WebView webView = (WebView) page.findViewById(R.id.common_webview);
        Object agent = shadowOf(webView).getJavascriptInterface("CfbAndroidAgent");
        for (Method m : agent.getClass().getMethods()) {
            // Matches by name and argument count only, not by parameter types, so the first public
            // method found with that shape is the one called.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                // The agent's class need not be public, and setAccessible lets invoke reach its
                // public methods anyway.
                m.setAccessible(true);
                m.invoke(agent, args);
                // Script calls may post work to the main thread, so a short idle lets dialogs or
                // started activities appear before the caller checks.
                idle(100);
                return;
            }
        }
        // Fails loudly if the agent has no method of that name and argument count, rather than
        // passing without calling anything.
        throw new AssertionError("no script method " + method);
    }

    @Test
    public void thePageLoadsItsAddress() {
        WebViewActivity page = helpPage();
        assertEquals("http://travelapp.example/faq", shadowOf((WebView) page.findViewById(R.id.common_webview)).getLastLoadedUrl());
    }

    @Test
    public void anHttpsLinkOfTheSameSiteOpensInThePage() {
        WebViewActivity page = helpPage();
        WebView webView = (WebView) page.findViewById(R.id.common_webview);
        // Calls the page's WebViewClient as WebView would for a link. A same-site https address
        // must load in place, with no activity started.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://travelapp.example/faq/contact");
        assertEquals("https://travelapp.example/faq/contact", shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void aRouteLinkOpensTheRoute() throws Exception {
        WebViewActivity page = helpPage();
        // The script passes a route path, and the agent opens RoutesDetailActivity for it.
        js(page, "route", "/routes/11");
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(RoutesDetailActivity.class.getName(), intent.getComponent().getClassName());

        RoutesDetailActivity route = Robolectric.buildActivity(RoutesDetailActivity.class, intent).setup().get();
        // The route page then loads from the server, and its header must show route 11's title.
        assertTrue(await(() -> HomeFixtures.texts(route, R.id.recommend_route_detail_header_title).contains("北京经典三日游")));
    }

    @Test
    public void likingSignedOutAsksToSignIn() throws Exception {
        WebViewActivity page = helpPage();
        // A like while signed out must show a LoginDialog instead of sending anything.
        js(page, "like", 1, "/routes/11", 1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void downloadingOnMobileDataAsksFirst() throws Exception {
        WebViewActivity page = helpPage();
        js(page, "download");
        // The download asks for confirmation first, and only after confirmDialog is
        // DownloadService started with the update package's address.
        confirmDialog();
        Intent service = shadowOf(page).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals("http://assets.planner.example/app/Update/planner.apk", service.getStringExtra(DownloadService.EXTRA_DOWNLOAD_URL));
    }

    @Test
    public void downloadingOnMobileDataAsksFirstWhenTheScriptCallsFromWebViewsThread() throws Exception {
        WebViewActivity page = helpPage();
        Object agent = shadowOf((WebView) page.findViewById(R.id.common_webview)).getJavascriptInterface("CfbAndroidAgent");
        Method download = agent.getClass().getMethod("download");
        download.setAccessible(true);
        // A lambda can't assign a local variable, so the one-element array carries the worker
        // thread's failure out.
        Throwable[] failure = new Throwable[1];
        Thread bridge = new Thread(() -> {
            try {
                // Runs on a separate thread, as WebView's bridge calls do. Any exception is
                // unwrapped to the cause that download itself threw.
                download.invoke(agent);
            } catch (Exception e) {
                failure[0] = e.getCause();
            }
        });
        bridge.start();
        // Waits for the worker thread to finish, so the failure slot is final before it is
        // asserted empty.
        bridge.join();
        assertNull(failure[0]);
        // The dialog is shown from the main looper, so it is idled before confirming; the service
        // must start just as in the main-thread case.
        idle(100);
        confirmDialog();
        assertEquals(DownloadService.class.getName(), shadowOf(page).getNextStartedService().getComponent().getClassName());
    }
}
