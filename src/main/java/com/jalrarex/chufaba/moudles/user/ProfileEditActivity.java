/*
 * Lets the signed-in user edit their name, intro, gender and avatar, and opens a separate screen
 * for the phone number. Name and intro are edited in child activities whose results come back
 * through onActivityResult; gender is picked in a dialog that is built once and reused. The avatar
 * goes through a fixed order: photo picker (103), crop screen (104), a queued sync upload, then a
 * server update that carries the uploaded image URL. Each edit shows the new value at once. On any
 * error the value is restored from the current user; only on success is the current user changed,
 * stored through UserService and profileChanged set, which finish turns into RESULT_OK.
 */
package com.jalrarex.chufaba.moudles.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.logic.SyncHandler;
import com.jalrarex.chufaba.common.view.fresco.BaseSimpleDraweeView;
import com.jalrarex.chufaba.connection.UserApi;
import com.jalrarex.chufaba.connection.callback.ApiUrls;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.User;
import com.jalrarex.chufaba.model.service.UserService;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.common.PhotoPickActivity;
import com.jalrarex.chufaba.task.SyncTaskManager;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.FileUtils;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * 我的个人信息编辑
 */
public class ProfileEditActivity extends BaseActivity {

    private BaseSimpleDraweeView avatarView;
    private TextView nameView;
    private TextView genderView;
    private TextView introView;

    private CommonDialog2 genderDialog;
    private View genderDialogView;

    /**
     * Source photo from the picker; it is deleted after cropping when the picker reports that it
     * produced a new photo.
     */
    private String avatarPath;
    /**
     * Crop destination, set freshly by startCrop; uploadAvatar does nothing while this is empty.
     */
    private String cropOutputPath;
    /**
     * Name under which the cropped image is copied and uploaded, later appended to
     * ApiUrls.imageHost to form the avatar URL; it is nulled when the upload fails.
     */
    private String uploadFileName;
    private boolean deleteTempAvatar = false;
    /**
     * Becomes true only after a server update succeeds, and is never reset.
     */
    private boolean profileChanged = false;

    /**
     * 1 means male and 2 means female; any other value shows as not set. It can differ from the
     * current user's gender until a request succeeds or a failure copies the stored value back.
     */
    private int gender;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.profile_edit));

        setContentView(R.layout.profile_edit_activity_layout);
        initViews();
    }

    private void initViews() {
        avatarView = (BaseSimpleDraweeView) findViewById(R.id.profile_edit_avatar);
        avatarView.setOnClickListener(clickListener);

        findViewById(R.id.profile_edit_name_layout).setOnClickListener(clickListener);
        nameView = (TextView) findViewById(R.id.profile_edit_name);

        findViewById(R.id.profile_edit_gender_layout).setOnClickListener(clickListener);
        genderView = (TextView) findViewById(R.id.profile_edit_gender);

        findViewById(R.id.profile_edit_desc_layout).setOnClickListener(clickListener);
        introView = (TextView) findViewById(R.id.profile_edit_desc);

        findViewById(R.id.profile_edit_phone_layout).setOnClickListener(clickListener);

        User user = ChufabaApplication.getCurrentUser();
        // Null name and intro are replaced with empty strings on the shared current-user object
        // itself, not only on screen.
        ImageUtils.displayAvatar(user.avatar, avatarView);
        if (user.name == null) {
            user.name = "";
        }
        nameView.setText(user.name);

        gender = user.gender;
        // The order of the checks matters: any value above 1 shows female, 1 shows male, and 0 or
        // less shows not set. For example, 3 would display 女.
        if (gender > 1) {
            genderView.setText("女");
        } else if (gender > 0) {
            genderView.setText("男");
        } else {
            genderView.setText("未设置");
        }

        if (user.intro == null) {
            user.intro = "";
        }
        introView.setText(user.intro);
        // Stores the current user as normalized above, with no null name or intro.
        new UserService().update(ChufabaApplication.getCurrentUser());
    }

    /**
     * A single listener serves both the screen rows and the two dialog buttons, told apart by view
     * id. Request codes 101 (name), 102 (intro) and 103 (picker) must match the branches in
     * onActivityResult.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.profile_edit_name_layout:
                    Intent intent = new Intent(ProfileEditActivity.this, UserEditNameActivity.class);
                    // The child screen starts from the label's text, which always equals the last
                    // confirmed or restored value.
                    intent.putExtra(UserEditNameActivity.EXTRA_NAME, nameView.getText().toString());
                    startActivityForResult(intent, 101);
                    break;
                case R.id.profile_edit_desc_layout:
                    Intent intent1 = new Intent(ProfileEditActivity.this, UserEditIntroActivity.class);
                    intent1.putExtra(UserEditIntroActivity.EXTRA_INTRO, introView.getText().toString());
                    startActivityForResult(intent1, 102);
                    break;
                case R.id.profile_edit_avatar:
                    Intent pickIntent = new Intent(ProfileEditActivity.this, PhotoPickActivity.class);
                    // A limit of one photo means onActivityResult only ever needs the first
                    // returned path.
                    pickIntent.putExtra(PhotoPickActivity.maxNumber, 1);
                    startActivityForResult(pickIntent, 103);
                    break;
                case R.id.profile_edit_gender_layout:
                    showGenderDialog();
                    break;
                case R.id.gender_dialog_male:
                    // The field and the label change before the request; updateGender compares
                    // against the stored user, so picking the current gender sends nothing.
                    gender = 1;
                    genderView.setText("男");
                    if (genderDialog != null) {
                        genderDialog.dismiss();
                        // Marks are set on the dialog even after dismissing it, so they already
                        // match on the next show.
                        genderDialog.findViewById(R.id.profile_edit_gender_view_indicator_male).setVisibility(View.VISIBLE);
                        genderDialog.findViewById(R.id.profile_edit_gender_view_indicator_female).setVisibility(View.GONE);
                    }
                    updateGender();
                    break;
                case R.id.gender_dialog_female:
                    gender = 2;
                    genderView.setText("女");
                    if (genderDialog != null) {
                        genderDialog.dismiss();
                        genderDialog.findViewById(R.id.profile_edit_gender_view_indicator_male).setVisibility(View.GONE);
                        genderDialog.findViewById(R.id.profile_edit_gender_view_indicator_female).setVisibility(View.VISIBLE);
                    }
                    updateGender();
                    break;
                case R.id.profile_edit_phone_layout:
                    Intent myphone = new Intent(ProfileEditActivity.this, ProfilePhoneActivity.class);
                    startActivity(myphone);
                    break;
                default:
                    break;
            }
        }
    };

    private void showGenderDialog() {
        // Built lazily on first use and then kept, so genderDialogView stays the same view on
        // every later show.
        if (genderDialog == null) {
            genderDialogView = LayoutInflater.from(this).inflate(R.layout.gender_select_dialog_view_layout, null, false);
            genderDialogView.findViewById(R.id.gender_dialog_male).setOnClickListener(clickListener);
            genderDialogView.findViewById(R.id.gender_dialog_female).setOnClickListener(clickListener);
            genderDialog = new CommonDialog2(this)
                    .setCenterView(genderDialogView)
                    .setShowConfirmButton(false)
                    .setShowCancelButton(false)
                    .setShowTitle(false);
        }
        // For gender 0 neither branch runs, so the marks keep the layout's initial visibility.
        if (gender == 2) {
            genderDialogView.findViewById(R.id.profile_edit_gender_view_indicator_male).setVisibility(View.GONE);
            genderDialogView.findViewById(R.id.profile_edit_gender_view_indicator_female).setVisibility(View.VISIBLE);
        } else if (gender == 1) {
            genderDialogView.findViewById(R.id.profile_edit_gender_view_indicator_male).setVisibility(View.VISIBLE);
            genderDialogView.findViewById(R.id.profile_edit_gender_view_indicator_female).setVisibility(View.GONE);
        }
        genderDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled, and each request code leads to one branch. The crop
        // branch (104) does not need data because the output path was chosen before the crop
        // screen started.
        if (resultCode == RESULT_OK && data != null && requestCode == 103) {
            List<String> paths = data.getStringArrayListExtra(PhotoPickActivity.pickedFiles);
            // Saved now because the decision to delete avatarPath is made later, when the crop
            // result arrives.
            deleteTempAvatar = data.getBooleanExtra(PhotoPickActivity.resultNewPhoto, false);
            if (!CommonUtils.isCollectionEmpty(paths)) {
                String avatar = paths.get(0);
                if (avatar != null) {
                    avatarPath = avatar;
                    startCrop();
                }
            }
        } else if (RESULT_OK == resultCode && 101 == requestCode && data != null) {
            // A null name becomes empty, so the server receives "" rather than a missing value.
            String name = data.getStringExtra(UserEditNameActivity.EXTRA_NAME);
            if (name == null) {
                name = "";
            }
            nameView.setText(name);
            updateName();
        } else if (RESULT_OK == resultCode && 102 == requestCode && data != null) {
            String intro = data.getStringExtra(UserEditIntroActivity.EXTRA_INTRO);
            if (intro == null) {
                intro = "";
            }
            introView.setText(intro);
            updateIntro();
        } else if (RESULT_OK == resultCode && 104 == requestCode) {
            // Only the source photo is deleted; the upload reads cropOutputPath, which is a
            // different file.
            if (deleteTempAvatar) {
                new File(avatarPath).delete();
            }
            uploadAvatar();
        }
    }

    private void showNetworkError() {
        ToastUtils.showMessage("网络异常，操作未成功");
    }

    private void updateName() {
        // The label already holds the new text, so the request sends exactly what the user
        // entered.
        final String name = nameView.getText().toString();
        // 更新
        UserApi.updateUser(this, "name", name, ChufabaApplication.getCurrentUser().auth_token,
                new ResultCallback() {
                    @Override
                    public void onSuccess(int statusCode, Object body) {
                        // The Object overload casts the body and forwards it to the JSONObject
                        // overload below, which holds the real handling.
                        onSuccess(statusCode, (JSONObject) body);
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                        showNetworkError();
                        // A transport failure puts back the name still held by the current user,
                        // which was not changed before the request.
                        nameView.setText(ChufabaApplication.getCurrentUser().name);
                    }

                    public void onSuccess(int statusCode, JSONObject body) {
                        if (body == null) {
                            showNetworkError();
                            nameView.setText(ChufabaApplication.getCurrentUser().name);
                            return;
                        }
                        // A body containing an "error" key counts as a refusal. The toast shows
                        // the server's "message" or, if absent, the generic network text, and the
                        // label is reset.
                        if (body.has("error")) {
                            ToastUtils.showMessage(String.valueOf(body.optString("message",
                                    "网络异常，操作未成功")));
                            nameView.setText(ChufabaApplication.getCurrentUser().name);
                        } else {
                            // The shared user is changed only here, after the server accepts; it
                            // is then stored so the change survives beyond this screen.
                            profileChanged = true;
                            ChufabaApplication.getCurrentUser().name = name;
                            new UserService().update(ChufabaApplication.getCurrentUser());
                        }
                    }
                });
    }

    private void updateIntro() {
        // Follows the same flow as updateName for the intro field: optimistic label, restore from
        // the current user on any failure, and update and store the user on success.
        final String intro = introView.getText().toString();
        // 更新
        UserApi.updateUser(this, "intro", intro, ChufabaApplication.getCurrentUser().auth_token,
                new ResultCallback() {
                    @Override
                    public void onSuccess(int statusCode, Object body) {
                        onSuccess(statusCode, (JSONObject) body);
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                        showNetworkError();
                        introView.setText(ChufabaApplication.getCurrentUser().intro);
                    }

                    public void onSuccess(int statusCode, JSONObject body) {
                        if (body == null) {
                            showNetworkError();
                            introView.setText(ChufabaApplication.getCurrentUser().intro);
                            return;
                        }
                        if (body.has("error")) {
                            ToastUtils.showMessage(String.valueOf(body.optString("message",
                                    "网络异常，操作未成功")));
                            introView.setText(ChufabaApplication.getCurrentUser().intro);
                        } else {
                            profileChanged = true;
                            ChufabaApplication.getCurrentUser().intro = intro;
                            new UserService().update(ChufabaApplication.getCurrentUser());
                        }
                    }
                });
    }

    private void updateGender() {
        // For example, if the stored gender is 1 and male is picked again, no request is made and
        // no state changes.
        if (gender != ChufabaApplication.getCurrentUser().gender) {
            // 更新
            UserApi.updateUser(this, "gender", Integer.valueOf(gender), ChufabaApplication.getCurrentUser().auth_token,
                    new ResultCallback() {
                        @Override
                        public void onSuccess(int statusCode, Object body) {
                            onSuccess(statusCode, (JSONObject) body);
                        }

                        @Override
                        public void onFailure(int statusCode, Throwable error) {
                            showNetworkError();
                            // A rollback resets both the field and the label, so a later pick is
                            // again compared against the stored value.
                            gender = ChufabaApplication.getCurrentUser().gender;
                            if (gender > 1) {
                                genderView.setText("女");
                            } else if (gender > 0) {
                                genderView.setText("男");
                            } else {
                                genderView.setText("未设置");
                            }
                        }

                        public void onSuccess(int statusCode, JSONObject body) {
                            if (body == null) {
                                showNetworkError();
                                gender = ChufabaApplication.getCurrentUser().gender;
                                if (gender > 1) {
                                    genderView.setText("女");
                                } else if (gender > 0) {
                                    genderView.setText("男");
                                } else {
                                    genderView.setText("未设置");
                                }
                                return;
                            }
                            if (body.has("error")) {
                                ToastUtils.showMessage(String.valueOf(body.optString("message",
                                        "网络异常，操作未成功")));
                                gender = ChufabaApplication.getCurrentUser().gender;
                                if (gender > 1) {
                                    genderView.setText("女");
                                } else if (gender > 0) {
                                    genderView.setText("男");
                                } else {
                                    genderView.setText("未设置");
                                }
                            } else {
                                profileChanged = true;
                                ChufabaApplication.getCurrentUser().gender = gender;
                                new UserService().update(ChufabaApplication.getCurrentUser());
                            }
                        }
                    });
        }
    }

    private void startCrop() {
        // A new path on every crop attempt, so a stale crop from an earlier attempt is never
        // uploaded.
        cropOutputPath = FileUtils.newCapturePhotoPath();
        Intent intent = new Intent(ProfileEditActivity.this, ImageCropActivity.class);
        intent.putExtra(ImageCropActivity.SOURCE_PATH_EXTRA, avatarPath);
        intent.putExtra(ImageCropActivity.DESTINATION_PATH_EXTRA, cropOutputPath);
        startActivityForResult(intent, 104);
    }

    private void uploadAvatar() {
        if (!TextUtils.isEmpty(cropOutputPath)) {
            showLoadingBar();
            // The cropped local file is shown as a preview before the upload starts; failure paths
            // later redisplay the current user's avatar.
            ImageUtils.displayImage("file://" + cropOutputPath, avatarView);
            uploadFileName = FileUtils.newImageFileName(cropOutputPath);
            // 复制裁剪后的头像图片
            ImageUtils.UserImage.copyAsUserImage(cropOutputPath, uploadFileName, true);
            SyncTaskManager.getInstance().addTaskWithHandler(uploadCallback, "", uploadFileName);
        }
    }

    /**
     * Receives the outcome of the queued avatar upload. The UI work is posted to avatarView so it
     * runs on the main thread.
     */
    private SyncHandler uploadCallback = new SyncHandler() {
        @Override
        public int getTaskType() {
            return -1;
        }

        @Override
        public void onTaskSuccess(String key, String url) {
            // Once finish has run, the server update is skipped, so an upload that finishes late
            // does not change the avatar.
            if (!activityFinishing) {
                avatarView.post(new Runnable() {
                    @Override
                    public void run() {
                        updateAvatarOnServer();
                    }
                });
            }
        }

        @Override
        public void onTaskFinished(String key, String url) {

        }

        @Override
        public void onTaskFailure(String key, String url) {
            // Cancels the task by the same key it was queued under, then restores the shown avatar
            // and hides the loading bar that uploadAvatar showed.
            SyncTaskManager.getInstance().cancelTask(uploadFileName);
            uploadFileName = null;
            if (avatarView != null) {
                avatarView.post(new Runnable() {
                    @Override
                    public void run() {
                        ImageUtils.displayAvatar(ChufabaApplication.getCurrentUser().avatar, avatarView);
                        ToastUtils.showMessage("头像上传失败");
                        hideLoadingBar();
                    }
                });
            }
        }
    };

    private void updateAvatarOnServer() {
        // The host and file name are joined directly, with no separator added here.
        final String imgUrl = ApiUrls.imageHost + uploadFileName;
        // 更新
        UserApi.updateUser(this, "avatar", imgUrl, ChufabaApplication.getCurrentUser().auth_token,
                new ResultCallback() {
                    @Override
                    public void onSuccess(int statusCode, Object body) {
                        onSuccess(statusCode, (JSONObject) body);
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                        // Every outcome restores or keeps the display and hides the loading bar,
                        // so it never stays visible after the request ends.
                        ImageUtils.displayImage(ChufabaApplication.getCurrentUser().avatar, (BaseSimpleDraweeView) avatarView);
                        showNetworkError();
                        hideLoadingBar();
                    }

                    public void onSuccess(int statusCode, JSONObject body) {
                        if (body == null) {
                            showNetworkError();
                            ImageUtils.displayImage(ChufabaApplication.getCurrentUser().avatar, (BaseSimpleDraweeView) avatarView);
                            hideLoadingBar();
                            return;
                        }
                        if (body.has("error")) {
                            ToastUtils.showMessage(String.valueOf(body.optString("message",
                                    "网络异常，操作未成功")));
                            ImageUtils.displayImage(ChufabaApplication.getCurrentUser().avatar, (BaseSimpleDraweeView) avatarView);
                            hideLoadingBar();
                        } else {
                            // 及时取消上次编辑的头像上传任务
                            SyncTaskManager.getInstance().cancelTask(ChufabaApplication.getCurrentUser().avatar);
                            profileChanged = true;
                            ToastUtils.showMessage("头像已上传");
                            // This assignment must come after the cancel above, which still reads
                            // the old avatar value; assigning first would cancel the task for the
                            // new image.
                            ChufabaApplication.getCurrentUser().avatar = imgUrl;
                            new UserService().update(ChufabaApplication.getCurrentUser());
                            hideLoadingBar();
                        }
                    }
                });
    }

    /**
     * Set only in finish; read by uploadCallback to drop late successes.
     */
    private boolean activityFinishing = false;

    @Override
    public void finish() {
        // With no successful update, the activity's default result is left unchanged.
        if (profileChanged) {
            setResult(RESULT_OK);
        }
        // 结束后不再提交上传完成的头像
        activityFinishing = true;
        super.finish();
    }
}
