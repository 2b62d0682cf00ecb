/*
 * Shows contacts in a RecyclerView, one row each with the Chinese name, the English name, the
 * phone number and either the ID-card or the passport number. In choose mode, tapping a row hands
 * that contact back to the hosting activity as its result and closes it. Otherwise, tapping opens
 * the edit screen for result with request code 1. The context must be an Activity, because the
 * click handler casts it to one.
 */
package com.jalrarex.chufaba.moudles.contact.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.contactList.Contact;
import com.jalrarex.chufaba.moudles.contact.ContactEditActivity;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.common.base.BaseRecycleAdapter;

/**
 * Row data comes from the inherited data list. chooseMode decides both the check-icon drawing and
 * what a row tap does.
 */
public class ContactListAdapter extends BaseRecycleAdapter<Contact> {

    private boolean chooseMode;
    /**
     * Compared with Contact.getId() in onBindViewHolder, so only the row whose id matches gets the
     * checked icon.
     */
    private int selectedId;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.contact_list_item, parent, false);
        return new ListItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Contact contact = data.get(position);
        ListItemHolder itemHolder = (ListItemHolder) holder;
        itemHolder.nameText.setText(contact.getName());
        // The surname comes first, then two spaces, then the given name.
        itemHolder.enNameText.setText(contact.getEnSurname() + "  " + contact.getEnFirstName());
        itemHolder.phoneText.setText(StringUtils2.isBlank(contact.getPhone()) ? "--" : contact.getPhone());
        // A blank ID card switches the row to the passport label and number. If both are blank,
        // the row shows the passport label with "--".
        boolean isTravelCard = StringUtils2.isBlank(contact.getIdCard());
        String idCardOrPassport;
        String idCardOrPassportKey;
        if (isTravelCard) {
            idCardOrPassportKey = "护照";
            idCardOrPassport = contact.getPassport();
        } else {
            idCardOrPassportKey = "身份证";
            idCardOrPassport = contact.getIdCard();
        }
        itemHolder.idNumberText.setText(StringUtils2.isBlank(idCardOrPassport) ? "--" : idCardOrPassport);
        itemHolder.idTypeText.setText(idCardOrPassportKey);

        // The icon is only set in choose mode. Outside it, a recycled holder keeps whatever image
        // its layout or an earlier bind left.
        if (chooseMode) {
            if (selectedId == contact.getId()) {
                itemHolder.checkIcon.setImageResource(R.drawable.destination_add_checked);
            } else {
                itemHolder.checkIcon.setImageResource(R.drawable.destination_add_unchecked);
            }
        }

        itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Throws ClassCastException if the adapter was built with a non-Activity context.
                Activity activity = (Activity) context;
                if (chooseMode) {
                    // The caller reads the chosen contact from the "contact" extra once RESULT_OK
                    // comes back.
                    Intent data = new Intent();
                    data.putExtra("contact", contact);
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                } else {
                    Intent intent = new Intent(v.getContext(), ContactEditActivity.class);
                    intent.putExtra("ContactEditActivity_contact", contact);
                    // Request code 1 lets the hosting activity tell this edit round-trip apart
                    // from its other results.
                    activity.startActivityForResult(intent, 1);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        return data != null ? data.size() : 0;
    }

    /**
     * Hands null to both base-class arguments, so context and data have to be supplied through the
     * base class before any binding.
     */
    protected ContactListAdapter() {
        super(null, null);
    }

    /**
     * Caches the row's child views once at creation, so binding only sets text and images.
     */
    static class ListItemHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        TextView enNameText;
        TextView phoneText;
        TextView idTypeText;
        TextView idNumberText;
        ImageView checkIcon;

        public ListItemHolder(View itemView) {
            super(itemView);
            nameText = (TextView) findView(R.id.zh_name, itemView);
            enNameText = (TextView) findView(R.id.en_name, itemView);
            phoneText = (TextView) findView(R.id.phone_num, itemView);
            idTypeText = (TextView) findView(R.id.id_card_or_passeport_key, itemView);
            idNumberText = (TextView) findView(R.id.id_card_or_passeport, itemView);
            checkIcon = (ImageView) findView(R.id.choose_contact, itemView);
        }
    }

}
