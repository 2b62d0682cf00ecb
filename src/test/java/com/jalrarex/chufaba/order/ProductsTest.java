/*
 * Tests product browsing under Robolectric against the test server. ProductActivity, opened with a
 * plan's destinations, lists products by category and city, and tapping a row opens
 * ProductDetailAcrivity. Booking from the detail screen while signed out shows LoginDialog. After
 * signing in there, booking starts the package screen with the product. Every test begins and ends
 * signed out, and only the booking test signs in, through the dialog. Started activities are
 * captured with getNextStartedActivity and built by hand when the next screen is needed.
 */
package com.jalrarex.chufaba.order;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static com.jalrarex.chufaba.order.OrderFixtures.idle;
import static com.jalrarex.chufaba.order.OrderFixtures.account;
import static com.jalrarex.chufaba.order.OrderFixtures.signOut;
import static com.jalrarex.chufaba.order.OrderFixtures.tap;
import static com.jalrarex.chufaba.order.OrderFixtures.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.common.dialog.LoginDialog;
import com.jalrarex.chufaba.model.allProduct.Product;
import com.jalrarex.chufaba.moudles.home.HomeActivity;
import com.jalrarex.chufaba.moudles.order.ComboAndCalendarActivity;
import com.jalrarex.chufaba.moudles.product.ProductActivity;
import com.jalrarex.chufaba.moudles.product.ProductDetailAcrivity;
import com.jalrarex.chufaba.moudles.product.RecommendWebActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;
import com.jalrarex.chufaba.util.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Products of a plan's destinations, a product's detail and booking, and the recommendation page. */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    /**
     * Provides the test server that the screens and the await helper work against in every test.
     */
    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    /** Signed out: a signed-in user's web pages ask the native request secret, which is not here. */
    @Before
    @After
    public void signedOut() {
        // Carrying both @Before and @After, this runs around every test, so the booking test's
        // sign-in does not reach the others.
        signOut();
    }

    /** ProductActivity as a plan's booking entry opens it: the plan's destinations as shown in its header. */
    private ProductActivity openProducts() throws Exception {
        // address takes the two destinations in the form formatCategoryTags gives them, and pois
        // is given empty.
        Intent intent = new Intent().putExtra("address", CommonUtils.formatCategoryTags("北京、上海")).putExtra("pois", "");
        ProductActivity activity = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        // Products load asynchronously, so the test waits for a known product name before
        // returning.
        assertTrue("products listed", await(() -> withText(root, "故宫门票") != null));
        return activity;
    }

    @Test
    public void listsProductsOfThePlanDestinationsAndOpensOne() throws Exception {
        ProductActivity activity = openProducts();
        View root = activity.getWindow().getDecorView();
        // The pager has two category pages for these destinations.
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.mview_pager)).getAdapter().getCount());
        assertNotNull(withText(root, "东方明珠观光票"));

        // Climbs to the RecyclerView's direct child so the tap lands on the list item and not on
        // its text.
        View row = withText(root, "故宫门票");
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) row = (View) row.getParent();
        tap(row);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductDetailAcrivity.class.getName(), next.getComponent().getClassName());
        // The detail receives the whole Product under EXTRA_PRODUCT, not just an id.
        Product product = next.getParcelableExtra(ProductDetailAcrivity.EXTRA_PRODUCT);
        assertEquals("p1001", product.getProductId());
    }

    @Test
    public void choosingACityFiltersEachCategory() throws Exception {
        ProductActivity activity = openProducts();
        View root = activity.getWindow().getDecorView();
        // Tapping the title opens the destination chooser, and idle lets it show.
        tap(activity.findViewById(R.id.ac_title));
        idle();
        ListView locations = (ListView) activity.findViewById(R.id.location_list);
        // Three entries for two destinations. The one at position 2 is 上海, as the title checked
        // below confirms.
        assertEquals(3, locations.getCount());
        locations.performItemClick(locations.getChildAt(2), 2, 2);
        idle();

        assertEquals("目的地：上海", ((TextView) activity.findViewById(R.id.ac_title)).getText().toString());
        assertNull(withText(root, "故宫门票"));
        assertNotNull(withText(root, "东方明珠观光票"));
        ((ViewPager) activity.findViewById(R.id.mview_pager)).setCurrentItem(1);
        idle();
        assertNotNull(withText(root, "上海暂无当地游"));
    }

    @Test
    public void aSingleDestinationWithoutProductsShowsNoChooserAndNoTabs() throws Exception {
        // One destination and no pois extra. The test name says it has no products, and the checks
        // require the tabs, divider and pager adapter to stay unset.
        Intent intent = new Intent().putExtra("address", CommonUtils.formatCategoryTags("拉萨"));
        ProductActivity activity = Robolectric.buildActivity(ProductActivity.class, intent).setup().get();
        View tabs = activity.findViewById(R.id.sliding_tabs);
        // The tabs are hidden only once the server answers, so the wait doubles as waiting for the
        // reply.
        assertTrue("answered", await(() -> tabs.getVisibility() == View.GONE));
        assertEquals(View.GONE, activity.findViewById(R.id.line).getVisibility());
        assertNull(((ViewPager) activity.findViewById(R.id.mview_pager)).getAdapter());
    }

    /**
     * Opens the list and taps 北京一日游, the product the detail test checks as p1002.
     */
    private ProductDetailAcrivity openDetail() throws Exception {
        ProductActivity list = openProducts();
        View row = withText(list.getWindow().getDecorView(), "北京一日游");
        while (!(row.getParent() instanceof android.support.v7.widget.RecyclerView)) row = (View) row.getParent();
        tap(row);
        Intent next = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(ProductDetailAcrivity.class, next).setup().get();
    }

    @Test
    public void detailShowsThePriceAndBooksAfterSigningIn() throws Exception {
        // The login dialog below signs in with this phone number.
        account("小李", "13800001111");
        ProductDetailAcrivity detail = openDetail();
        assertEquals("380.0", ((TextView) detail.findViewById(R.id.item_price)).getText().toString());
        // The mark shows the unit that the price is per.
        assertEquals("人", ((TextView) detail.findViewById(R.id.mark)).getText().toString());
        assertTrue(shadowOf((WebView) detail.findViewById(R.id.common_webview)).getLastLoadedUrl().endsWith("/products/p1002"));

        // While signed out, booking starts nothing and shows the login dialog instead.
        tap(detail.findViewById(R.id.submit));
        assertNull(shadowOf(detail).getNextStartedActivity());
        LoginDialog login = (LoginDialog) ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        ((EditText) login.findViewById(R.id.login_mail)).setText("13800001111");
        ((EditText) login.findViewById(R.id.login_pwd)).setText("secret1");
        tap(login.findViewById(R.id.login_button));

        // Once sign-in succeeds the dialog closes, and booking carries on to the package screen
        // with the same product.
        assertTrue("signed in", await(() -> !login.isShowing()));
        Intent next = shadowOf(detail).getNextStartedActivity();
        assertEquals(ComboAndCalendarActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("p1002", ((Product) next.getParcelableExtra("product")).getProductId());
    }

    @Test
    public void aProductOpenedByIdShowsWhenSignedOut() throws Exception {
        // As a product push opens it.
        Intent intent = new Intent().putExtra("vendor", "chufaba").putExtra("product_id", "p1002");
        // Only the vendor and product id are given, so the screen has to fetch the product itself.
        // The wait ends when the price reads 380.0.
        ProductDetailAcrivity detail = Robolectric.buildActivity(ProductDetailAcrivity.class, intent).setup().get();
        assertTrue("shown", await(() -> detail.findViewById(R.id.item_price) != null
                && "380.0".equals(((TextView) detail.findViewById(R.id.item_price)).getText().toString())));
    }

    @Test
    public void splashRecommendationGoesHomeOnBack() {
        // breakHome is set, which makes back start the home screen before finishing, as the checks
        // below show.
        Intent intent = new Intent().putExtra("title", "夏日特惠").putExtra("url", "https://m.example/recommend/summer").putExtra("breakHome", true);
        RecommendWebActivity activity = Robolectric.buildActivity(RecommendWebActivity.class, intent).setup().get();
        idle();
        assertEquals("夏日特惠", ((Toolbar) activity.findViewById(R.id.base_toolbar)).getTitle().toString());
        // The page loads the given URL unchanged.
        assertEquals("https://m.example/recommend/summer", shadowOf((WebView) activity.findViewById(R.id.common_webview)).getLastLoadedUrl());

        activity.onBackPressed();
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
