/*
 * Shows contacts in a ListView using the same row layout as the RecyclerView contact list. Each
 * row shows the Chinese name, the English name, the phone number and the email address. Row views
 * are recycled through a holder stored as the view's tag. Tapping a row either returns the contact
 * as the activity result and finishes, in select mode, or opens the edit screen for result with
 * request code 1. The context must be an Activity for the click cast to succeed.
 */
package com.jalrarex.chufaba.moudles.contact.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.contactList.Contact;
import com.jalrarex.chufaba.moudles.contact.ContactEditActivity;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.common.base.SimpleListAdapter;

import java.util.List;

public class ContactListViewAdapter extends SimpleListAdapter<Contact> {

    private boolean selectMode = false;
    /**
     * Starts at -1, meaning no row, and is changed only by setSelectedPosition.
     */
    private int selectedPosition = -1;

    public ContactListViewAdapter(List<Contact> data, Context context, boolean selectMode) {
        super(data, context);
        this.selectMode = selectMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Contact contact = items.get(position);
        ItemViewHolder holder;
        // A fresh view creates its holder, and the holder's constructor attaches itself as the
        // tag. A recycled view takes back that same holder, which skips the findView lookups.
        if (convertView == null) {
            // Inflated with a null parent, so the list applies its own default layout params to
            // the row.
            convertView = View.inflate(context, R.layout.contact_list_item, null);
            holder = new ItemViewHolder(convertView);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }
        holder.nameText.setText(contact.getName());
        // Here the given name comes before the surname, separated by two spaces.
        holder.enNameText.setText(contact.getEnFirstName() + "  " + contact.getEnSurname());
        holder.phoneText.setText(StringUtils2.isBlank(contact.getPhone()) ? "--" : contact.getPhone());
        holder.emailText.setText(StringUtils2.isBlank(contact.getEmail()) ? "--" : contact.getEmail());
        // The layout's ID-type and ID-number views are reused here as the email label and the
        // email value.
        holder.emailLabelText.setText("邮箱");

        if (selectMode) {
            // In select mode the check icon's bitmap is cleared on every bind, including recycled
            // rows.
            holder.checkIcon.setImageBitmap(null);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Throws ClassCastException unless the adapter was built with an Activity context.
                Activity activity = (Activity) context;
                if (selectMode) {
                    Intent data = new Intent();
                    data.putExtra("contact", contact);
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                } else {
                    Intent intent = new Intent(v.getContext(), ContactEditActivity.class);
                    intent.putExtra("ContactEditActivity_contact", contact);
                    activity.startActivityForResult(intent, 1);
                }
            }
        });

        return convertView;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Acts only as a tag container for ListView recycling. It is built once per inflated row.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        TextView enNameText;
        TextView phoneText;
        TextView emailLabelText;
        TextView emailText;
        ImageView checkIcon;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // Must run before getView reads the tag from a recycled convertView, or that read
            // would return null.
            itemView.setTag(this);
            nameText = (TextView) findView(R.id.zh_name, itemView);
            enNameText = (TextView) findView(R.id.en_name, itemView);
            phoneText = (TextView) findView(R.id.phone_num, itemView);
            emailLabelText = (TextView) findView(R.id.id_card_or_passeport_key, itemView);
            emailText = (TextView) findView(R.id.id_card_or_passeport, itemView);
            checkIcon = (ImageView) findView(R.id.choose_contact, itemView);
        }
    }

    @Override
    public int getCount() {
        // A null item list counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public void setItems(List<Contact> items) {
        // Keeps the caller's list reference as is and redraws at once, so later changes to that
        // list show on the next refresh.
        this.items = items;
        notifyDataSetChanged();
    }
}
