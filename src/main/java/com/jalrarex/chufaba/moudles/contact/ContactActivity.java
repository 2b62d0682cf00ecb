package com.jalrarex.chufaba.moudles.contact;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.connection.callback.ApiUrls;
import com.jalrarex.chufaba.model.contactList.Contact;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.contact.adapter.ContactListViewAdapter;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 常用旅客：lists the signed-in user's travellers. Started with EXTRA_CHOOSE_CONTACT it is a picker
 * (a tap returns the contact as "contact"); otherwise a tap opens the traveller for editing. New
 * travellers are added through ContactEditActivity; the list reloads when it returns RESULT_OK.
 */
public class ContactActivity extends BaseActivity {

    public static final String EXTRA_CHOOSE_CONTACT = "ContactActivity_choose_contact";
    public static final String EXTRA_CHOOSE_CONTACT_ID = "ContactActivity_choose_contact_id";

    static final String CONTACTS_URL = "/v2/users/contacts.json";

    private static final int TASK_LOAD = 100;
    private static final int REQUEST_EDIT = 1;

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final List<Contact> contacts = new ArrayList<Contact>();
    private ContactListViewAdapter adapter;
    private ListView listView;
    private TextView emptyView;
    private boolean chooseMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_activity);
        chooseMode = getIntent().getBooleanExtra(EXTRA_CHOOSE_CONTACT, false);
        setTitle(chooseMode ? "选择旅客" : "常用旅客");

        listView = (ListView) findViewById(R.id.contact_list_view);
        emptyView = (TextView) findViewById(R.id.contact_empty_tip);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadContacts();
            }
        });
        findViewById(R.id.contact_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(ContactActivity.this, ContactEditActivity.class), REQUEST_EDIT);
            }
        });
        adapter = new ContactListViewAdapter(contacts, this, chooseMode);
        listView.setAdapter(adapter);
        loadContacts();
    }

    private void loadContacts() {
        if (ChufabaApplication.getCurrentUser() == null) {
            showEmpty("请先登录");
            return;
        }
        emptyView.setVisibility(View.GONE);
        showLoadingBar();
        HttpTask task = HttpTask.obtain(TASK_LOAD, "httpGet", null, taskListener, ApiUrls.apiHost + CONTACTS_URL);
        ChufabaApplication.app.addTask(task);
    }

    @Override
    public void onSuccess(BaseTask task, Object result) {
        super.onSuccess(task, result);
        hideLoadingBar();
        if (task.code != TASK_LOAD) {
            return;
        }
        List<Contact> loaded = parseContacts(result);
        if (loaded == null) {
            showEmpty("加载失败，点击重试");
            return;
        }
        contacts.clear();
        contacts.addAll(loaded);
        adapter.setItems(contacts);
        selectChosenContact();
        if (contacts.isEmpty()) {
            showEmpty("还没有常用旅客，点击下方添加");
        }
    }

    @Override
    public void onFail(BaseTask task, Exception e) {
        super.onFail(task, e);
        hideLoadingBar();
        showEmpty("网络出错，点击重试");
    }

    /**
     * Marks the contact the caller had picked before, if it is in the list.
     */
    private void selectChosenContact() {
        int chosenId = getIntent().getIntExtra(EXTRA_CHOOSE_CONTACT_ID, -1);
        for (int i = 0; i < contacts.size(); i++) {
            Integer id = contacts.get(i).getId();
            if (id != null && id == chosenId) {
                adapter.setSelectedPosition(i);
                listView.setSelection(i);
                break;
            }
        }
    }

    private void showEmpty(String text) {
        emptyView.setText(text);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * Reads {"status":"ok","data":[...]}; null when the answer is not ok.
     */
    private static List<Contact> parseContacts(Object result) {
        if (!(result instanceof JSONObject)) {
            return null;
        }
        JSONObject json = (JSONObject) result;
        if (!"ok".equals(json.optString("status"))) {
            return null;
        }
        List<Contact> list = new ArrayList<Contact>();
        JSONArray data = json.optJSONArray("data");
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                try {
                    list.add(MAPPER.readValue(item.toString(), Contact.class));
                } catch (Exception e) {
                    LogUtils.error(ContactActivity.class.getName(), e.toString());
                }
            }
        }
        return list;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
            loadContacts();
        }
    }
}
