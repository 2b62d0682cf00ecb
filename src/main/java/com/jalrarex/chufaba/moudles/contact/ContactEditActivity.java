package com.jalrarex.chufaba.moudles.contact;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.connection.callback.ApiUrls;
import com.jalrarex.chufaba.model.contactList.Contact;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.common.base.BaseTask;
import com.jalrarex.common.base.HttpTask;

import org.json.JSONObject;

/**
 * 编辑旅客：adds a traveller, or, started with EXTRA_CONTACT, edits or deletes that one. Returns
 * RESULT_OK once the server has stored the change.
 */
public class ContactEditActivity extends BaseActivity {

    public static final String EXTRA_CONTACT = "ContactEditActivity_contact";

    private static final int TASK_SAVE = 100;
    private static final int TASK_DELETE = 101;

    private Contact contact;

    private EditText nameEdit;
    private EditText enSurnameEdit;
    private EditText enFirstNameEdit;
    private EditText phoneEdit;
    private EditText emailEdit;
    private EditText idCardEdit;
    private EditText passportEdit;
    private EditText birthdayEdit;
    private CommonDialog2 deleteDialog;
    private boolean saving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_edit_activity);
        contact = getIntent().getParcelableExtra(EXTRA_CONTACT);
        setTitle(contact == null ? "添加旅客" : "编辑旅客");

        nameEdit = (EditText) findViewById(R.id.contact_edit_name);
        enSurnameEdit = (EditText) findViewById(R.id.contact_edit_en_surname);
        enFirstNameEdit = (EditText) findViewById(R.id.contact_edit_en_first_name);
        phoneEdit = (EditText) findViewById(R.id.contact_edit_phone);
        emailEdit = (EditText) findViewById(R.id.contact_edit_email);
        idCardEdit = (EditText) findViewById(R.id.contact_edit_id_card);
        passportEdit = (EditText) findViewById(R.id.contact_edit_passport);
        birthdayEdit = (EditText) findViewById(R.id.contact_edit_birthday);
        View deleteButton = findViewById(R.id.contact_edit_delete);

        if (contact != null) {
            nameEdit.setText(contact.getName());
            enSurnameEdit.setText(contact.getEnSurname());
            enFirstNameEdit.setText(contact.getEnFirstName());
            phoneEdit.setText(contact.getPhone());
            emailEdit.setText(contact.getEmail());
            idCardEdit.setText(contact.getIdCard());
            passportEdit.setText(contact.getPassport());
            birthdayEdit.setText(contact.getBirthday());
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        findViewById(R.id.contact_edit_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });
    }

    private void save() {
        if (saving) {
            return;
        }
        String name = nameEdit.getText().toString().trim();
        if (StringUtils2.isBlank(name)) {
            ToastUtils.showMessage("请填写中文姓名");
            return;
        }
        if (ChufabaApplication.getCurrentUser() == null) {
            ToastUtils.showMessage("请先登录");
            return;
        }
        HttpTask task;
        if (contact == null) {
            task = HttpTask.obtain(TASK_SAVE, "httpPost", null, taskListener, ApiUrls.apiHost + ContactActivity.CONTACTS_URL);
        } else {
            task = HttpTask.obtain(TASK_SAVE, "httpPut", null, taskListener, contactUrl());
        }
        task.putParam("name", name);
        task.putParam("en_surname", text(enSurnameEdit));
        task.putParam("en_first_name", text(enFirstNameEdit));
        task.putParam("phone", text(phoneEdit));
        task.putParam("email", text(emailEdit));
        task.putParam("id_card", text(idCardEdit));
        task.putParam("passport", text(passportEdit));
        task.putParam("birthday", text(birthdayEdit));
        saving = true;
        showLoadingBar();
        ChufabaApplication.app.addTask(task);
    }

    private void confirmDelete() {
        if (deleteDialog == null) {
            deleteDialog = new CommonDialog2(this);
            deleteDialog.setShowTitle(false);
            deleteDialog.setMessage("删除这位旅客？");
            deleteDialog.setConfirmText("删除");
            deleteDialog.setConfirmListener(new CommonDialog2.OnDialogButtonClickListener() {
                @Override
                public void onClick(Object dialogArg) {
                    deleteDialog.dismiss();
                    delete();
                }
            });
        }
        deleteDialog.show();
    }

    /**
     * HttpClient sends no DELETE, so the delete goes as a POST carrying _method=delete.
     */
    private void delete() {
        if (saving || contact == null) {
            return;
        }
        HttpTask task = HttpTask.obtain(TASK_DELETE, "httpPost", null, taskListener, contactUrl());
        task.putParam("_method", "delete");
        saving = true;
        showLoadingBar();
        ChufabaApplication.app.addTask(task);
    }

    private String contactUrl() {
        return ApiUrls.apiHost + "/v2/users/contacts/" + contact.getId() + ".json";
    }

    private static String text(EditText editText) {
        return editText.getText().toString().trim();
    }

    @Override
    public void onSuccess(BaseTask task, Object result) {
        super.onSuccess(task, result);
        saving = false;
        hideLoadingBar();
        if (result instanceof JSONObject && "ok".equals(((JSONObject) result).optString("status"))) {
            ToastUtils.showMessage(task.code == TASK_DELETE ? "已删除" : "已保存");
            setResult(RESULT_OK);
            finish();
        } else {
            String message = result instanceof JSONObject ? ((JSONObject) result).optString("message") : null;
            ToastUtils.showMessage(StringUtils2.isBlank(message) ? "保存失败" : message);
        }
    }

    @Override
    public void onFail(BaseTask task, Exception e) {
        super.onFail(task, e);
        saving = false;
        hideLoadingBar();
        ToastUtils.showMessage("网络出错，请重试");
    }
}
