/*
 * Covers the travellers' contact screens under Robolectric against the stub server. addedTraveller
 * signs in, opens the contact list and waits for the empty tip. It then adds one contact through
 * ContactEditActivity and waits for its row, leaving a list the tests build on. save and the
 * delete path wait for the editor to finish before handBack, then wait again for the list to show
 * the change. The last test checks the editor's required name and the list when no one is signed
 * in.
 */
package com.jalrarex.chufaba.user;

import static com.jalrarex.chufaba.user.UserFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.contactList.Contact;
import com.jalrarex.chufaba.moudles.contact.ContactActivity;
import com.jalrarex.chufaba.moudles.contact.ContactEditActivity;
import com.jalrarex.chufaba.server.ServerTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Travellers' contacts: the list, adding, editing, deleting and picking one for an order. */
@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    @Rule
    public ServerTestSupport server = new ServerAndSignOut();

    /**
     * The save is sent to the server, so the editor finishes only later; handBack is called with
     * both activities only once it has.
     */
    private static void save(ContactActivity list, ContactEditActivity edit) throws InterruptedException {
        edit.findViewById(R.id.contact_edit_save).performClick();
        assertTrue(await(edit::isFinishing));
        handBack(list, edit);
    }

    private static ContactActivity addedTraveller() throws Exception {
        signIn("小王");
        ContactActivity list = Robolectric.buildActivity(ContactActivity.class).setup().get();
        // The empty tip showing first proves the server was reset and the account has no contacts
        // yet.
        assertTrue(await(() -> list.findViewById(R.id.contact_empty_tip).isShown()));
        list.findViewById(R.id.contact_add).performClick();
        ContactEditActivity add = opened(list, ContactEditActivity.class);
        type(add, R.id.contact_edit_name, "张三");
        type(add, R.id.contact_edit_en_surname, "ZHANG");
        type(add, R.id.contact_edit_en_first_name, "SAN");
        type(add, R.id.contact_edit_phone, "13900001111");
        save(list, add);
        ListView rows = list.findViewById(R.id.contact_list_view);
        assertTrue(await(() -> row(rows, "张三") != null));
        return list;
    }

    @Test
    public void travellerIsAddedAndListed() throws Exception {
        ContactActivity list = addedTraveller();
        View row = row((ListView) list.findViewById(R.id.contact_list_view), "张三");
        // The English name is shown as first name, two spaces, then surname.
        assertEquals("SAN  ZHANG", text(row, R.id.en_name));
        assertEquals("13900001111", text(row, R.id.phone_num));
        assertFalse(list.findViewById(R.id.contact_empty_tip).isShown());
    }

    @Test
    public void travellerIsEditedThenDeleted() throws Exception {
        ContactActivity list = addedTraveller();
        ListView rows = list.findViewById(R.id.contact_list_view);

        // Clicking a row opens the editor filled with that contact, so its phone can be checked
        // before it is changed.
        row(rows, "张三").performClick();
        ContactEditActivity change = opened(list, ContactEditActivity.class);
        assertEquals("13900001111", text(change, R.id.contact_edit_phone));
        type(change, R.id.contact_edit_phone, "13900002222");
        save(list, change);
        assertTrue(await(() -> row(rows, "13900002222") != null));

        row(rows, "张三").performClick();
        ContactEditActivity delete = opened(list, ContactEditActivity.class);
        delete.findViewById(R.id.contact_edit_delete).performClick();
        // Deleting needs the confirmation dialog's button; only then does the editor finish.
        ShadowDialog.getLatestDialog().findViewById(R.id.common_dialog_confirm_btn).performClick();
        assertTrue(await(delete::isFinishing));
        handBack(list, delete);

        // The row must be gone and the empty tip back, since the list again has no contacts.
        assertTrue(await(() -> row(rows, "张三") == null && list.findViewById(R.id.contact_empty_tip).isShown()));
    }

    @Test
    public void travellerIsPickedForAnOrder() throws Exception {
        addedTraveller();
        // With EXTRA_CHOOSE_CONTACT set, clicking a row finishes the list at once with the contact
        // as the "contact" result extra, carrying the id it got when saved.
        ContactActivity picker = Robolectric.buildActivity(ContactActivity.class,
                new Intent().putExtra(ContactActivity.EXTRA_CHOOSE_CONTACT, true)).setup().get();
        ListView rows = picker.findViewById(R.id.contact_list_view);
        assertTrue(await(() -> row(rows, "张三") != null));

        row(rows, "张三").performClick();

        assertTrue(picker.isFinishing());
        Contact picked = shadowOf(picker).getResultIntent().getParcelableExtra("contact");
        assertEquals("张三", picked.getName());
        assertNotNull(picked.getId());
    }

    @Test
    public void nameIsRequiredAndSigningInFirst() throws Exception {
        signIn("小王");
        ContactEditActivity add = Robolectric.buildActivity(ContactEditActivity.class).setup().get();
        type(add, R.id.contact_edit_phone, "13900001111");
        add.findViewById(R.id.contact_edit_save).performClick();
        // A phone without a Chinese name is refused with a toast, and the editor stays open.
        assertEquals("请填写中文姓名", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        ChufabaApplication.setUser(null);
        ContactActivity list = Robolectric.buildActivity(ContactActivity.class).setup().get();
        // Signed out, the empty tip asks the user to sign in and no contacts are listed.
        assertEquals("请先登录", text(list, R.id.contact_empty_tip));
        assertNull(row((ListView) list.findViewById(R.id.contact_list_view), "张三"));
    }
}
