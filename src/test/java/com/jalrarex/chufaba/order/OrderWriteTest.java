/*
 * Drives the order-writing flow under Robolectric against the test server. A product is fetched
 * from the server and read into the app's model, then passed to the package-and-date screen. The
 * form intent that screen would start is captured and built by hand into the next screen. Helpers
 * find form rows by their server item name, fill the required fields, and read orders back from
 * the server with the token that each test gets from signIn and that tearDown ends with signOut.
 * Several tests skip the package screen and give the form a hand-written OrderWriteInfo. They
 * cover travellers per adult, the booking cap, selects and dependent rows.
 */
package com.jalrarex.chufaba.order;

import static com.jalrarex.chufaba.server.ServerTestSupport.await;
import static com.jalrarex.chufaba.server.ServerTestSupport.call;
import static com.jalrarex.chufaba.order.OrderFixtures.signIn;
import static com.jalrarex.chufaba.order.OrderFixtures.signOut;
import static com.jalrarex.chufaba.order.OrderFixtures.tap;
import static com.jalrarex.chufaba.order.OrderFixtures.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.allProduct.Product;
import com.jalrarex.chufaba.model.orderDetail.Order;
import com.jalrarex.chufaba.model.orderWriteInfo.OrderWriteInfo;
import com.jalrarex.chufaba.moudles.chat.activity.ChatActivity;
import com.jalrarex.chufaba.moudles.contact.ContactActivity;
import com.jalrarex.chufaba.moudles.fund.VoucherActivity;
import com.jalrarex.chufaba.moudles.order.ComboAndCalendarActivity;
import com.jalrarex.chufaba.moudles.order.OrderDetailActivity;
import com.jalrarex.chufaba.moudles.order.OrderWriteActivity;
import com.jalrarex.chufaba.moudles.order.ProtocolWebActivity;
import com.jalrarex.chufaba.moudles.order.views.BaseOrderItemView;
import com.jalrarex.chufaba.moudles.order.views.CityPickerDialog;
import com.jalrarex.chufaba.moudles.setting.WebViewActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Writing an order: package and date, the form, travellers, vouchers, and its submission. */
@RunWith(RobolectricTestRunner.class)
public class OrderWriteTest {

    /**
     * JUnit runs this rule's setup and teardown around each test. The static call and await that
     * the tests use come from the same class.
     */
    @Rule
    public ServerTestSupport server = new ServerTestSupport();

    /**
     * Set at the start of each test that signs in. serverOrders sends it as auth_token to list
     * this user's orders.
     */
    private String token;

    @After
    public void tearDown() {
        // Runs after every test, so a session from one test does not carry into the next.
        signOut();
    }

    /** The product as the app holds it: the server's product read into the app's own model. */
    static Product product(String id) throws Exception {
        // Asks the server's search_by_id endpoint for the product under vendor chufaba and keeps
        // only the data object of the reply.
        JSONObject data = call("GET", "/v2/products/search_by_id", "vendor=chufaba&product_id=" + id).getJSONObject("data");
        // Unknown JSON properties are ignored, so server fields that the Product model lacks do
        // not fail the read.
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(data.toString(), Product.class);
    }

    /** A product's booking button opens the package and date screen; its first package is chosen, then today. */
    private OrderWriteActivity openForm(String productId) throws Exception {
        // The product goes in the extra named product, which is where the package screen reads it.
        Intent intent = new Intent().putExtra("product", product(productId));
        ComboAndCalendarActivity combo = Robolectric.buildActivity(ComboAndCalendarActivity.class, intent).setup().get();
        View root = combo.getWindow().getDecorView();
        // The calendar fills in asynchronously, so the test waits until a cell labelled 今天 appears
        // before looking it up.
        assertTrue("calendar shown", await(() -> withText(root, "今天") != null));
        // Climbs from the 今天 label to the direct child of the GridView, which is the calendar cell
        // that takes the tap.
        View day = withText(root, "今天");
        while (!(day.getParent() instanceof GridView)) day = (View) day.getParent();
        // Submit must stay disabled until a day has been tapped.
        assertTrue(!combo.findViewById(R.id.submit).isEnabled());
        tap(day);
        tap(combo.findViewById(R.id.submit));

        // Robolectric only records the intent the screen would start. getNextStartedActivity takes
        // it so it can be checked and then built into the form.
        Intent next = shadowOf(combo).getNextStartedActivity();
        assertEquals(OrderWriteActivity.class.getName(), next.getComponent().getClassName());
        OrderWriteActivity form = Robolectric.buildActivity(OrderWriteActivity.class, next).setup().get();
        // Runs pending work before returning, so callers look up rows after the form's setup has
        // settled.
        OrderFixtures.idle();
        return form;
    }

    /** The form's row for the server's item of this name. */
    static BaseOrderItemView item(View root, String name) {
        // Depth-first search over the view tree. A view matches when it is a BaseOrderItemView
        // whose item is set and has exactly this name. Rows without an item are passed over.
        if (root instanceof BaseOrderItemView && ((BaseOrderItemView) root).getItem() != null
                && name.equals(((BaseOrderItemView) root).getItem().getName())) {
            return (BaseOrderItemView) root;
        }
        // Children are searched in order and the first match wins, so with duplicate names the
        // earliest row in layout order is returned. The method returns null when nothing matches,
        // and callers that chain findViewById then fail with a NullPointerException.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                BaseOrderItemView found = item(((ViewGroup) root).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Sets the EditText with id value inside the named row. This throws if the row is missing or
     * its value view is not an EditText.
     */
    private static void type(View root, String name, String text) {
        ((EditText) item(root, name).findViewById(R.id.value)).setText(text);
    }

    /**
     * Fills what an ordinary product's form requires: a start date, contact name and email, and
     * the phone when phone is true. It then ticks the agreement box. Passing false leaves the
     * phone empty, so the refusal test gets its toast.
     */
    private static void fillIn(OrderWriteActivity form, boolean phone) {
        View root = form.findViewById(R.id.container);
        tap(item(root, "start_date").findViewById(R.id.value));
        // Tapping the start date opens a picker dialog. Pressing its finish button without changes
        // keeps whatever date it shows.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.date_picker_finish));
        type(root, "contact_name", "张三");
        if (phone) type(root, "contact_phone", "13900001111");
        type(root, "contact_email", "zhang@mail.example");
        ((CheckBox) form.findViewById(R.id.check_xieyi)).setChecked(true);
    }

    /**
     * Reads the orders straight from the server rather than from what the app shows. The tests
     * take index 0 as the order just made.
     */
    private JSONArray serverOrders() throws Exception {
        return call("GET", "/v2/orders", "auth_token=" + token).getJSONArray("orders");
    }

    /**
     * Reads a TextView's text by id. It throws ClassCastException if the view is some other type.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Happy path for p1002: the form shows the chosen package and today with a total of 380.
     * Submitting creates an order that the server stores and the detail screen shows.
     */
    @Test
    public void packageDateAndFormMakeAnOrder() throws Exception {
        token = signIn("小张");
        OrderWriteActivity form = openForm("p1002");
        View root = form.findViewById(R.id.container);
        // Uses the yyyy-MM-dd pattern, so the same string checks both the form's label and the
        // server's start_date.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertNotNull(withText(root, "已选择套餐：故宫、天坛半日讲解"));
        assertNotNull(withText(root, "已选择日期：" + today));
        assertEquals("380", text(form, R.id.total_price));

        fillIn(form, true);
        tap(form.findViewById(R.id.submit));
        // Submission is asynchronous. peek waits for the started activity without consuming it, so
        // getNextStartedActivity below still returns it.
        assertTrue("order made", await(() -> shadowOf(form).peekNextStartedActivity() != null));

        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
        // isCreate tells the detail screen it was opened for an order that was just created.
        assertTrue(next.getBooleanExtra("isCreate", false));
        Order order = next.getParcelableExtra("orderDetail");
        JSONObject stored = serverOrders().getJSONObject(0);
        // The order in the intent and the newest order on the server share an id, which shows the
        // intent carries the server's order.
        assertEquals(stored.getInt("id"), order.getId().intValue());
        assertEquals(380, stored.getDouble("total_price"), 0);
        assertEquals(today, stored.getJSONArray("items").getJSONObject(0).getString("start_date"));

        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, next).setup().get();
        assertEquals(String.valueOf(order.getId()), text(detail, R.id.order_id));
        // The detail screen shows the price as a double, hence 380.0 where the form showed 380.
        assertEquals("380.0", text(detail, R.id.total_price));
        assertEquals("总计¥380", text(detail, R.id.mark));
    }

    /**
     * For p1001 a tap down cannot take the count below 1, and twelve taps up stop at 10. A total
     * of 600 at a count of 10 means 60 per unit.
     */
    @Test
    public void theCountStaysWithinItsLimitsAndSetsThePrice() throws Exception {
        token = signIn("小张");
        OrderWriteActivity form = openForm("p1001");
        BaseOrderItemView num = item(form.findViewById(R.id.container), "num");
        tap(num.findViewById(R.id.button_sub_key));
        assertEquals("1", ((TextView) num.findViewById(R.id.value)).getText().toString());
        for (int i = 0; i < 12; i++) tap(num.findViewById(R.id.button_add_key));
        assertEquals("10", ((TextView) num.findViewById(R.id.value)).getText().toString());
        assertEquals("600", text(form, R.id.total_price));
    }

    /**
     * The refusals come in order: a missing phone first, then an unticked agreement. Neither one
     * starts an activity or reaches the server.
     */
    @Test
    public void aMissingFieldOrAgreementIsRefused() throws Exception {
        token = signIn("小张");
        OrderWriteActivity form = openForm("p1002");
        fillIn(form, false);
        tap(form.findViewById(R.id.submit));
        assertEquals("请设置手机号", ShadowToast.getTextOfLatestToast());

        // The phone is now filled and the agreement unticked, so only the agreement check can
        // fail.
        type(form.findViewById(R.id.container), "contact_phone", "13900001111");
        ((CheckBox) form.findViewById(R.id.check_xieyi)).setChecked(false);
        tap(form.findViewById(R.id.submit));
        assertEquals("请先同意示例应用购买协议", ShadowToast.getTextOfLatestToast());

        // Pending work is drained before checking, so a late asynchronous submit would still show
        // up as a started activity or a stored order.
        OrderFixtures.idle();
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals(0, serverOrders().length());
    }

    /**
     * A traveller saved on the server can be picked from the contact section, and the pick fills
     * all three contact rows.
     */
    @Test
    public void aPickedTravellerFillsTheContact() throws Exception {
        token = signIn("小张");
        // Stores a traveller for this user through the server API before the form opens, so the
        // picker has it to list.
        call("POST", "/v2/users/contacts.json", "auth_token=" + token + "&name=李四&phone=13700002222&email=li@mail.example");
        OrderWriteActivity form = openForm("p1002");
        View root = form.findViewById(R.id.container);
        // Tapping beside the contact section's title starts the contact picker instead of editing
        // a field.
        tap(titleValue(root, "联系人信息"));

        Intent pick = shadowOf(form).getNextStartedActivity();
        assertEquals(ContactActivity.class.getName(), pick.getComponent().getClassName());
        // In choose mode, tapping a row finishes the list with a result, as the checks below
        // confirm.
        assertTrue(pick.getBooleanExtra(ContactActivity.EXTRA_CHOOSE_CONTACT, false));
        ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class, pick).setup().get();
        ListView list = contacts.findViewById(R.id.contact_list_view);
        assertTrue("travellers listed", await(() -> withText(list, "李四") != null));
        // Taps the first row; the test relies on 李四 being listed first.
        tap(list.getChildAt(0));
        assertTrue(contacts.isFinishing());
        // Activities built separately do not pass results to each other here. So the list's result
        // code and intent are handed to the form by hand, as the system would.
        shadowOf(form).receiveResult(pick, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());

        assertEquals("李四", ((TextView) item(root, "contact_name").findViewById(R.id.value)).getText().toString());
        assertEquals("13700002222", ((TextView) item(root, "contact_phone").findViewById(R.id.value)).getText().toString());
        assertEquals("li@mail.example", ((TextView) item(root, "contact_email").findViewById(R.id.value)).getText().toString());
    }

    /** The value text beside a section's title, which the app makes the section's picker button. */
    private static View titleValue(View root, String title) {
        // Walks up from the title text to its enclosing BaseOrderItemView. This throws a
        // NullPointerException if the title is not found.
        View row = withText(root, title);
        while (!(row instanceof BaseOrderItemView)) row = (View) row.getParent();
        return row.findViewById(R.id.value);
    }

    /**
     * The voucher is redeemed first. At the starting count it is not offered. Four taps up bring
     * p1001 to 300, and then it is offered. Taking it brings the total down by 50 to 250, and that
     * is what the server stores.
     */
    @Test
    public void aVoucherIsOfferedOnceThePriceReachesItsLimitAndComesOff() throws Exception {
        token = signIn("小张");
        // Redeems the code for this user. The server answers status ok once it is accepted.
        assertEquals("ok", call("GET", "/v2/users/quan_code", "code=WELCOME50&auth_token=" + token).getString("status"));
        OrderWriteActivity form = openForm("p1001");
        View root = form.findViewById(R.id.container);
        TextView voucher = item(root, "quan").findViewById(R.id.value);
        assertEquals("暂无可用代金券", voucher.getText().toString());
        for (int i = 0; i < 4; i++) tap(item(root, "num").findViewById(R.id.button_add_key));
        assertEquals("300", text(form, R.id.total_price));
        assertEquals("1张代金券可用", voucher.getText().toString());

        tap(voucher);
        Intent pick = shadowOf(form).getNextStartedActivity();
        assertEquals(VoucherActivity.class.getName(), pick.getComponent().getClassName());
        VoucherActivity vouchers = Robolectric.buildActivity(VoucherActivity.class, pick).setup().get();
        android.support.v7.widget.RecyclerView list = vouchers.findViewById(R.id.vouncher_recycler);
        // Finds the voucher row by its amount text 50, then climbs to the RecyclerView's direct
        // child so the tap lands on the list item.
        View row = withText(list, "50");
        while (row.getParent() != list) row = (View) row.getParent();
        tap(row);
        assertTrue(vouchers.isFinishing());
        shadowOf(form).receiveResult(pick, shadowOf(vouchers).getResultCode(), shadowOf(vouchers).getResultIntent());

        // The voucher row shows the discount and the total falls from 300 to 250. The mark keeps
        // the pre-discount total beside the saving.
        assertEquals("-¥50", voucher.getText().toString());
        assertEquals("250", text(form, R.id.total_price));
        assertEquals("总计¥300，优惠¥50", text(form, R.id.mark));
        fillIn(form, true);
        tap(form.findViewById(R.id.submit));
        assertTrue("order made", await(() -> shadowOf(form).peekNextStartedActivity() != null));
        // The server keeps the discounted 250, not the pre-discount 300.
        assertEquals(250, serverOrders().getJSONObject(0).getDouble("total_price"), 0);
    }

    /** A product shipped to the buyer: its form, as the package screen hands it on, asks for the area. */
    private static OrderWriteActivity shippingForm() throws Exception {
        // A one-section form description holding a single city_and_district item, parsed into
        // OrderWriteInfo with Jackson.
        OrderWriteInfo shipping = new ObjectMapper().readValue("{\"status\":\"ok\",\"data\":[{\"name\":\"shipping_info\","
                + "\"title\":\"收货信息\",\"items\":[{\"name\":\"shipping_area\",\"type\":\"city_and_district\",\"title\":\"所在地区\"}]}]}",
                OrderWriteInfo.class);
        // With order_write_info in the intent, the form starts without going through the package
        // screen.
        Intent intent = new Intent().putExtra("order_write_info", shipping).putExtra("product", product("p1001"));
        return Robolectric.buildActivity(OrderWriteActivity.class, intent).setup().get();
    }

    /**
     * Confirming the picker without changes fills the area with its initial selection. A bare
     * CityPickerDialog also shows its province and area views.
     */
    @Test
    public void theCityAndAreaPickerFillsTheArea() throws Exception {
        token = signIn("小张");
        OrderWriteActivity form = shippingForm();
        TextView area = item(form.findViewById(R.id.container), "shipping_area").findViewById(R.id.value);
        tap(area);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        // The province, city and district are joined with single spaces.
        assertEquals("江苏省 苏州市 吴中区", area.getText().toString());

        // An anonymous subclass with an empty body shows the dialog on its own, outside any form
        // row.
        CityPickerDialog standalone = new CityPickerDialog(form) { };
        standalone.show();
        assertTrue(standalone.findViewById(R.id.province).isShown());
        assertTrue(standalone.findViewById(R.id.area).isShown());
    }

    /**
     * The package screen's customer-service entry offers 在线客服, which starts a chat addressed to
     * kefu1 that carries the product's id.
     */
    @Test
    public void customerServiceOpensTheChatAboutTheProduct() throws Exception {
        token = signIn("小张");
        Intent intent = new Intent().putExtra("product", product("p1002"));
        ComboAndCalendarActivity combo = Robolectric.buildActivity(ComboAndCalendarActivity.class, intent).setup().get();
        tap(combo.findViewById(R.id.contact_service));
        android.app.Dialog service = ShadowDialog.getLatestDialog();
        assertTrue(service.isShowing());
        tap(withText(service.getWindow().getDecorView(), "在线客服"));

        Intent chat = shadowOf(combo).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("kefu1", chat.getStringExtra("to_user_id"));
        assertEquals("p1002", chat.getStringExtra("product_id"));
    }

    /** A form that asks for travellers per adult: one section each, all of them required. */
    @Test
    public void eachAdultGetsATravellerSectionAndAllMustBeFilled() throws Exception {
        // The travelers section lists adult under updates, so its sections follow the adult count:
        // one at the default count of 1 and two after a tap up. The total follows at 100 each,
        // giving 200.
        token = signIn("小张");
        // Single quotes keep the JSON readable in Java source; replace turns them into double
        // quotes before parsing. The calendar's default date means the form needs no date picked.
        OrderWriteInfo perAdult = new ObjectMapper().readValue(("{'status':'ok','data':["
                + "{'name':'product_info','title':'产品信息','items':["
                + "{'name':'calendar','type':'calendar','title':'日期','default_value':'2030-01-01',"
                + "'specifications':[{'specification_id':'adult','price':'100','min_num':'1','max_num':'5'}]},"
                + "{'name':'adult','type':'num','title':'成人（12岁以上）','price':100,'default_value':'1','min_value':'1','max_value':'5'}]},"
                + "{'name':'travelers','title':'旅客信息','updates':[{'name':'adult'}],'items':["
                + "{'name':'name','type':'txt','title':'姓名'},{'name':'phone','type':'txt','title':'手机号'}]}]}").replace('\'', '"'),
                OrderWriteInfo.class);
        Intent intent = new Intent().putExtra("order_write_info", perAdult).putExtra("product", product("p1002"));
        OrderWriteActivity form = Robolectric.buildActivity(OrderWriteActivity.class, intent).setup().get();
        View root = form.findViewById(R.id.container);
        assertNotNull(withText(root, "旅客 1（成人）"));
        tap(item(root, "adult").findViewById(R.id.button_add_key));
        assertNotNull(withText(root, "旅客 2（成人）"));
        assertEquals("200", text(form, R.id.total_price));

        // collect keeps only shown EditTexts in layout order. The four are traveller 1's name and
        // phone, then traveller 2's.
        List<EditText> fields = new ArrayList<>();
        collect(root, fields);
        assertEquals(4, fields.size());
        fields.get(0).setText("张三");
        fields.get(1).setText("13900001111");
        ((CheckBox) form.findViewById(R.id.check_xieyi)).setChecked(true);
        tap(form.findViewById(R.id.submit));
        // Traveller 2's empty name is refused with the missing field's title, and nothing reaches
        // the server.
        assertEquals("请设置姓名", ShadowToast.getTextOfLatestToast());
        OrderFixtures.idle();
        assertEquals(0, serverOrders().length());

        fields.get(2).setText("李四");
        fields.get(3).setText("13700002222");
        tap(form.findViewById(R.id.submit));
        assertTrue("order made", await(() -> shadowOf(form).peekNextStartedActivity() != null));
        // One traveller is stored for each adult, and each is priced from the adult item's 100.
        JSONArray travellers = serverOrders().getJSONObject(0).getJSONArray("travelers");
        assertEquals(2, travellers.length());
        assertEquals("100", travellers.getJSONObject(0).getString("unit_price"));
    }

    /** Traveller sections follow the count back to where it began, up to the booking cap, not past it. */
    @Test
    public void travellerSectionsFollowTheCountUpToTheCap() throws Exception {
        // The count starts at 2 and max_value is 5, but the hidden max_book_amount of 3 stops the
        // count at 3 with a toast before max_value is reached.
        token = signIn("小张");
        OrderWriteInfo capped = new ObjectMapper().readValue(("{'status':'ok','data':["
                + "{'name':'product_info','title':'产品信息','items':["
                + "{'name':'adult','type':'num','title':'成人','price':100,'default_value':'2','min_value':'1','max_value':'5'},"
                + "{'name':'max_book_amount','type':'hidden','default_value':'3'}]},"
                + "{'name':'travelers','title':'旅客信息','updates':[{'name':'adult'}],'items':[{'name':'name','type':'txt','title':'姓名'}]}]}")
                .replace('\'', '"'), OrderWriteInfo.class);
        Intent intent = new Intent().putExtra("order_write_info", capped).putExtra("product", product("p1002"));
        View root = Robolectric.buildActivity(OrderWriteActivity.class, intent).setup().get().findViewById(R.id.container);
        // One tap down to 1 removes traveller section 2. Taps back up add sections 2 and then 3.
        tap(item(root, "adult").findViewById(R.id.button_sub_key));
        assertNull(withText(root, "旅客 2（成人）"));
        tap(item(root, "adult").findViewById(R.id.button_add_key));
        assertNotNull(withText(root, "旅客 2（成人）"));
        tap(item(root, "adult").findViewById(R.id.button_add_key));
        assertNotNull(withText(root, "旅客 3（成人）"));
        tap(item(root, "adult").findViewById(R.id.button_add_key));
        // The fourth tap is refused with the cap in the toast, and no fourth section is added.
        assertEquals("最多只能预订3份", ShadowToast.getTextOfLatestToast());
        assertNull(withText(root, "旅客 4（成人）"));
    }

    /** A select row that nothing depends on sends the value of its chosen option, not the option's text. */
    @Test
    public void aSelectSendsTheValueOfItsOption() throws Exception {
        // default_value is the index 1, so 女 is shown. Its parallel entry in values, F, is what
        // the server stores.
        token = signIn("小张");
        OrderWriteInfo info = new ObjectMapper().readValue(("{'status':'ok','data':["
                + "{'name':'product_info','title':'产品信息','items':["
                + "{'name':'calendar','type':'calendar','title':'日期','default_value':'2030-01-01','specifications':[{'specification_id':'adult','price':'100'}]},"
                + "{'name':'adult','type':'num','title':'成人','price':100,'default_value':'1','min_value':'1','max_value':'5'}]},"
                + "{'name':'travelers','title':'旅客信息','updates':[{'name':'adult'}],'items':["
                + "{'name':'gender','type':'select','title':'性别','options':['男','女'],'values':['M','F'],'default_value':'1'}]}]}")
                .replace('\'', '"'), OrderWriteInfo.class);
        Intent intent = new Intent().putExtra("order_write_info", info).putExtra("product", product("p1002"));
        OrderWriteActivity form = Robolectric.buildActivity(OrderWriteActivity.class, intent).setup().get();
        // The select shows the option's text, not its value.
        assertNotNull(withText(form.findViewById(R.id.container), "女"));
        ((CheckBox) form.findViewById(R.id.check_xieyi)).setChecked(true);
        tap(form.findViewById(R.id.submit));
        assertTrue("order made", await(() -> shadowOf(form).peekNextStartedActivity() != null));
        assertEquals("F", serverOrders().getJSONObject(0).getJSONArray("travelers").getJSONObject(0).getString("gender"));
    }

    /** A row that depends on a select shows once the select is set to the option that it waits for. */
    @Test
    public void aRowDependingOnASelectShowsForItsOption() throws Exception {
        // address depends on pickup having the value 1, the index of 酒店接送. Under the default index
        // 0 it starts hidden.
        token = signIn("小张");
        OrderWriteInfo info = new ObjectMapper().readValue(("{'status':'ok','data':[{'name':'product_info','title':'产品信息','items':["
                + "{'name':'pickup','type':'select','title':'接送','options':['自行前往','酒店接送'],'default_value':'0'},"
                + "{'name':'address','type':'txt','title':'接送地址','depends':{'name':'pickup','value':'1'}}]}]}")
                .replace('\'', '"'), OrderWriteInfo.class);
        Intent intent = new Intent().putExtra("order_write_info", info).putExtra("product", product("p1001"));
        View root = Robolectric.buildActivity(OrderWriteActivity.class, intent).setup().get().findViewById(R.id.container);
        assertFalse(item(root, "address").isShown());
        tap(item(root, "pickup").findViewById(R.id.value));
        // The select opens a dialog listing its options, and tapping an option's text picks it.
        tap(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "酒店接送"));
        assertTrue(item(root, "address").isShown());
    }

    /**
     * Depth-first and in layout order. isShown also checks ancestors, so fields inside hidden rows
     * are skipped.
     */
    private static void collect(View root, List<EditText> fields) {
        if (root instanceof EditText && root.isShown()) fields.add((EditText) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) collect(((ViewGroup) root).getChildAt(i), fields);
        }
    }

    /**
     * The shipping form has only an area item and nothing priced, so the total is not above 0.
     * Submit is refused before any activity starts.
     */
    @Test
    public void anOrderOfNothingIsRefused() throws Exception {
        token = signIn("小张");
        OrderWriteActivity form = shippingForm();
        ((CheckBox) form.findViewById(R.id.check_xieyi)).setChecked(true);
        tap(form.findViewById(R.id.submit));
        assertEquals("订单价格必须大于0", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void theProtocolLinkOpensThePurchaseProtocol() throws Exception {
        token = signIn("小张");
        OrderWriteActivity form = openForm("p1002");
        // The protocol link starts ProtocolWebActivity with the page URL in its intent.
        tap(form.findViewById(R.id.protocol));
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(ProtocolWebActivity.class.getName(), next.getComponent().getClassName());
        // A signed-in user's page asks the native request secret, which is not here: read signed out.
        signOut();
        ProtocolWebActivity protocol = Robolectric.buildActivity(ProtocolWebActivity.class, next).setup().get();
        // The web view must load exactly the URL that the form put in EXTRA_URL.
        assertEquals(next.getStringExtra(WebViewActivity.EXTRA_URL),
                shadowOf((WebView) protocol.findViewById(R.id.common_webview)).getLastLoadedUrl());
    }
}
