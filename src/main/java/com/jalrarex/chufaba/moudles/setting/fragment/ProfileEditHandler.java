/*
 * Applies profile edits from the settings screen to the server one field at a time. Picker and
 * editor screens return through onActivityResult, and the new value is first written into the
 * fragment's userInfoView. Then UserApi.updateUser sends it. If the server accepts it, the value
 * is copied into ChufabaApplication.getCurrentUser(), saved through UserService, and
 * profileChanged is set; a null response, an error response or a failure puts the stored value
 * back in the view and shows a toast. A new avatar goes through pick (103), crop (104), local
 * display and copy, a SyncTaskManager upload keyed by avatarFileName, and finally uploadAvatar
 * from avatarUploadCallback.
 */
package com.jalrarex.chufaba.moudles.setting.fragment;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.logic.SyncHandler;
import com.jalrarex.chufaba.connection.UserApi;
import com.jalrarex.chufaba.connection.callback.ApiUrls;
import com.jalrarex.chufaba.connection.callback.ResultCallback;
import com.jalrarex.chufaba.model.service.UserService;
import com.jalrarex.chufaba.moudles.common.PhotoPickActivity;
import com.jalrarex.chufaba.moudles.user.ImageCropActivity;
import com.jalrarex.chufaba.moudles.user.UserEditIntroActivity;
import com.jalrarex.chufaba.moudles.user.UserEditNameActivity;
import com.jalrarex.chufaba.task.SyncTaskManager;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.FileUtils;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.image.ImageUtils;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * Listens for clicks only on the two gender options of its own dialog. The fragment passes on its
 * activity results, where request codes 101 (name), 102 (intro), 103 (photo pick), 104 (crop) and
 * 110 (refresh) are handled.
 */
public class ProfileEditHandler implements View.OnClickListener {

    /**
     * Gives the Activity context and startActivityForResult, and owns userInfoView. Each upload
     * reads its new value from that view, and each failure path writes the stored value back into
     * it.
     */
    private SettingFragment settingFragment;
    /**
     * Read from the picker's resultNewPhoto extra on request 103. When true, the picked source
     * file is deleted once the crop returns OK, because only the cropped copy is used after that.
     */
    private boolean deleteSourceFile = false;
    /**
     * Set from the first picked file on request 103 and passed to the crop screen as its source.
     * Request 104 also uses it to find the file to delete.
     */
    private String sourceImagePath;
    /**
     * Chosen before the crop screen starts and kept here, because the 104 result is handled
     * without reading its Intent; processCroppedImage reads this field.
     */
    private String croppedImagePath;
    /**
     * Used both as the SyncTaskManager task id for the avatar upload and as the suffix of the
     * avatar URL. It is set to null when the upload task fails.
     */
    private String avatarFileName;

    /**
     * Built on the first showGenderDialog call and reused after that. The inflated view is kept so
     * later calls can switch its indicators.
     */
    private CommonDialog2 genderDialog;
    private View genderDialogView;

    /**
     * Set to true by any field update the server accepts, including the avatar.
     */
    private boolean profileChanged = false;

    /**
     * Gets the result of the queued avatar file upload. Success moves on to the profile update,
     * and failure reverts the picture.
     */
    private SyncHandler avatarUploadCallback = new SyncHandler() {
        @Override
        public int getTaskType() {
            return -1;
        }

        @Override
        public void onTaskSuccess(String taskId, String batchTaskId) {
            // The profile update is posted to the drawee view, so it runs on the UI thread's
            // message queue rather than in the task callback. It is skipped while fragmentDetached
            // is true.
            if (!fragmentDetached) {
                settingFragment.userInfoView.getDraweeView().post(new Runnable() {
                    @Override
                    public void run() {
                        uploadAvatar();
                    }
                });
            }
        }

        @Override
        public void onTaskFinished(String taskId, String batchTaskId) {

        }

        @Override
        public void onTaskFailure(String taskId, String batchTaskId) {
            // Cancels the task by the same id it was queued with and clears the name, then puts
            // the stored avatar back in place of the locally shown crop.
            SyncTaskManager.getInstance().cancelTask(avatarFileName);
            avatarFileName = null;
            // Only posts when the drawee view exists, so a missing view means neither the revert
            // nor the toast happens.
            if (settingFragment.userInfoView.getDraweeView() != null) {
                settingFragment.userInfoView.getDraweeView().post(new Runnable() {
                    @Override
                    public void run() {
                        ImageUtils.displayAvatar(ChufabaApplication.getCurrentUser().avatar, settingFragment.userInfoView.getDraweeView());
                        ToastUtils.showMessage("头像上传失败");
                    }
                });
            }
        }
    };

    /**
     * Checked by the upload success handler; while it is true the avatar URL is never sent to the
     * server.
     */
    private boolean fragmentDetached = false;

    public ProfileEditHandler(SettingFragment settingFragment) {
        this.settingFragment = settingFragment;
    }

    private void startImageCrop() {
        // A fresh path is created for every crop, and this field is set before the crop screen
        // launches.
        croppedImagePath = FileUtils.newCapturePhotoPath();
        Intent intent = new Intent(settingFragment.getActivity(), ImageCropActivity.class);
        intent.putExtra(ImageCropActivity.SOURCE_PATH_EXTRA, sourceImagePath);
        intent.putExtra(ImageCropActivity.DESTINATION_PATH_EXTRA, croppedImagePath);
        // The 104 code sends this result to the crop branch of onActivityResult.
        settingFragment.startActivityForResult(intent, 104);
    }

    private void processCroppedImage() {
        if (!TextUtils.isEmpty(croppedImagePath)) {
            // Shows the local cropped file at once. Every failure path later restores the view
            // from ChufabaApplication.getCurrentUser().avatar.
            ImageUtils.displayImage("file://" + croppedImagePath, settingFragment.userInfoView.getDraweeView());
            // The file name derived from the cropped file sets the upload's task id, the name of
            // the user-image copy and, later, the avatar URL.
            avatarFileName = FileUtils.newImageFileName(croppedImagePath);
            ImageUtils.UserImage.copyAsUserImage(croppedImagePath, avatarFileName, true);
            // Queues the upload with avatarFileName as its id, and avatarUploadCallback gets the
            // outcome. Nothing is queued when no cropped path was set.
            SyncTaskManager.getInstance().addTaskWithHandler(avatarUploadCallback, "", avatarFileName);
        }
    }

    private void uploadAvatar() {
        // Reads avatarFileName when the update runs, not when the upload was queued, so the field
        // must still name the file this task uploaded. For example, a file name "x.jpg" gives the
        // URL imageHost + "x.jpg".
        final String avatarUrl = ApiUrls.imageHost + avatarFileName;
        // Sends only the "avatar" field. The stored user changes only in the accepted branch, so
        // the revert paths below can still read the old avatar.
        UserApi.updateUser(settingFragment.getActivity(), "avatar", avatarUrl, ChufabaApplication.getCurrentUser().auth_token, new ResultCallback() {
            public void handleResponse(int statCode, JSONObject response){
                if (null == response) {
                    ToastUtils.showMessage("网络异常，操作未成功");
                    ImageUtils.displayImage(ChufabaApplication.getCurrentUser().avatar, settingFragment.userInfoView.getDraweeView());
                }
                else {
                    if (response.has("error")) {
                        ToastUtils.showMessage(String.valueOf(response.optString("message", "网络异常，操作未成功")));
                        ImageUtils.displayImage(ChufabaApplication.getCurrentUser().avatar, settingFragment.userInfoView.getDraweeView());
                    }
                    else {
                        // Cancels any sync task keyed by the old avatar value. This must run
                        // before the next lines replace that value with avatarUrl.
                        SyncTaskManager.getInstance().cancelTask(ChufabaApplication.getCurrentUser().avatar);
                        profileChanged = true;
                        ToastUtils.showMessage("头像已上传");
                        ChufabaApplication.getCurrentUser().avatar = avatarUrl;
                        new UserService().update(ChufabaApplication.getCurrentUser());
                    }
                }
            }

            @Override
            public void onSuccess(int statCode, Object o) {
                handleResponse(statCode, (JSONObject) o);
            }

            @Override
            public void onFailure(int statCode, Throwable error) {
                ImageUtils.displayImage(ChufabaApplication.getCurrentUser().avatar, settingFragment.userInfoView.getDraweeView());
                ToastUtils.showMessage("网络异常，操作未成功");
            }
        });
    }

    /**
     * The first call inflates the layout and registers this handler on both options, and later
     * calls reuse it. Indicators follow the gender shown in the view; any value other than 1 or 2,
     * such as 0, leaves them as they were last set.
     */
    public void showGenderDialog() {
        if (genderDialog == null) {
            genderDialogView = LayoutInflater.from(settingFragment.getActivity()).inflate(R.layout.gender_select_dialog_view_layout, null, false);
            genderDialogView.findViewById(R.id.gender_dialog_male).setOnClickListener(this);
            genderDialogView.findViewById(R.id.gender_dialog_female).setOnClickListener(this);
            genderDialog = new CommonDialog2(settingFragment.getActivity()).setCenterView(genderDialogView)
                    .setShowConfirmButton(false).setShowCancelButton(false)
                    .setShowTitle(false);
        }

        // gender: 2 female, 1 male
        if (settingFragment.userInfoView.getGender() == 2) {
            genderDialogView.findViewById(R.id.profile_edit_gender_view_indicator_male).setVisibility(View.GONE);
            genderDialogView.findViewById(R.id.profile_edit_gender_view_indicator_female).setVisibility(View.VISIBLE);
        } else if (settingFragment.userInfoView.getGender() == 1) {
            genderDialogView.findViewById( R.id.profile_edit_gender_view_indicator_male).setVisibility(View.VISIBLE);
            genderDialogView.findViewById( R.id.profile_edit_gender_view_indicator_female).setVisibility(View.GONE);

        }
        genderDialog.show();
    }

    /**
     * Reads the name from the view when called. onActivityResult sets that text just before the
     * call, so both hold the same value.
     */
    private void uploadName() {
        // Taken into a final local so the accepted branch stores exactly the value that was sent,
        // even if the view changes while the request is in flight.
        final String name = settingFragment.userInfoView.getNameText().getText().toString();
        UserApi.updateUser(settingFragment.getActivity(), "name", name, ChufabaApplication.getCurrentUser().auth_token, new ResultCallback() {

            public void handleResponse(int statCode, JSONObject response){
                if (null == response) {
                    ToastUtils.showMessage("网络异常，操作未成功");
                    settingFragment.userInfoView.getNameText().setText(ChufabaApplication.getCurrentUser().name);
                }
                else {
                    if (response.has("error")) {
                        ToastUtils.showMessage(String.valueOf(response.optString("message", "网络异常，操作未成功")));
                        settingFragment.userInfoView.getNameText().setText(ChufabaApplication.getCurrentUser().name);
                    }
                    else {
                        profileChanged = true;
                        ChufabaApplication.getCurrentUser().name = name;
                        new UserService().update(ChufabaApplication.getCurrentUser());
                    }
                }
            }

            @Override
            public void onSuccess(int statCode, Object o) {
                handleResponse(statCode, (JSONObject) o);
            }

            @Override
            public void onFailure(int statCode, Throwable error) {
                ToastUtils.showMessage("网络异常，操作未成功");
                settingFragment.userInfoView.getNameText().setText(ChufabaApplication.getCurrentUser().name);
            }
        });
    }

    private void uploadGender() {
        // Sends a request only when the shown gender differs from the stored one. Picking the
        // gender already stored sends nothing and leaves the dialog's choice as the final state.
        if (settingFragment.userInfoView.getGender() != ChufabaApplication.getCurrentUser().gender) {
            UserApi.updateUser(settingFragment.getActivity(), "gender", settingFragment.userInfoView.getGender(), ChufabaApplication.getCurrentUser().auth_token, new ResultCallback() {
                public void handleResponse(int statCode, JSONObject response) {
                    if (null == response) {
                        ToastUtils.showMessage("网络异常，操作未成功");
                        // Restores the stored gender, then derives the label from it: values above
                        // 1 read 女, 1 reads 男, and 0 or less reads 未设置. For example, a stored 0
                        // shows 未设置.
                        settingFragment.userInfoView.setGender(ChufabaApplication.getCurrentUser().gender);
                        if (settingFragment.userInfoView.getGender() > 1) {
                            settingFragment.userInfoView.getGenderView().setText("女");
                        } else if (settingFragment.userInfoView.getGender() > 0) {
                            settingFragment.userInfoView.getGenderView().setText("男");
                        } else {
                            settingFragment.userInfoView.getGenderView().setText( "未设置");
                        }
                    } else {
                        if (response.has("error")) {
                            ToastUtils.showMessage(String.valueOf(response.optString("message", "网络异常，操作未成功")));
                            settingFragment.userInfoView.setGender(ChufabaApplication.getCurrentUser().gender);
                            if (settingFragment.userInfoView.getGender() > 1) {
                                settingFragment.userInfoView.getGenderView().setText("女");
                            } else if (settingFragment.userInfoView.getGender() > 0) {
                                settingFragment.userInfoView.getGenderView().setText("男");
                            } else {
                                settingFragment.userInfoView.getGenderView().setText("未设置");
                            }
                        } else {
                            profileChanged = true;
                            // Stores the value the view holds when the response arrives, not a
                            // value captured when the request was sent.
                            ChufabaApplication.getCurrentUser().gender = settingFragment.userInfoView.getGender();
                            new UserService().update(ChufabaApplication.getCurrentUser());
                        }
                    }
                }

                @Override
                public void onSuccess(int statCode, Object o) {
                    handleResponse(statCode, (JSONObject) o);
                }

                @Override
                public void onFailure(int statCode, Throwable error) {
                    ToastUtils.showMessage("网络异常，操作未成功");
                    settingFragment.userInfoView.setGender(ChufabaApplication.getCurrentUser().gender);
                    if (settingFragment.userInfoView.getGender() > 1) {
                        settingFragment.userInfoView.getGenderView().setText("女");
                    } else if (settingFragment.userInfoView.getGender() > 0) {
                        settingFragment.userInfoView.getGenderView().setText("男");
                    } else {
                        settingFragment.userInfoView.getGenderView().setText("未设置");
                    }
                }
            });
        }
    }

    private void uploadIntro() {
        // Captured before the request so the accepted branch stores the same intro that was sent.
        final String intro = settingFragment.userInfoView.getIntroView().getText().toString();
        UserApi.updateUser(settingFragment.getActivity(), "intro", intro, ChufabaApplication.getCurrentUser().auth_token, new ResultCallback() {
            public void handleResponse(int statCode, JSONObject response){
                if (null == response) {
                    ToastUtils.showMessage("网络异常，操作未成功");
                    settingFragment.userInfoView.getIntroView().setText(ChufabaApplication.getCurrentUser().intro);
                }
                else {
                    if (response.has("error")) {
                        ToastUtils.showMessage(String.valueOf(response.optString("message", "网络异常，操作未成功")));
                        settingFragment.userInfoView.getIntroView().setText(ChufabaApplication.getCurrentUser().intro);
                    }
                    else {
                        profileChanged = true;
                        ChufabaApplication.getCurrentUser().intro = intro;
                        new UserService().update(ChufabaApplication.getCurrentUser());
                    }
                }
            }

            @Override
            public void onSuccess(int statCode, Object o) {
                handleResponse(statCode, (JSONObject) o);
            }

            @Override
            public void onFailure(int statCode, Throwable error) {
                ToastUtils.showMessage("网络异常，操作未成功");
                settingFragment.userInfoView.getIntroView().setText(ChufabaApplication.getCurrentUser().intro);
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 103 needs non-null data. Only the first picked path is used, and an empty list
        // or a null first path means no crop starts.
        if (Activity.RESULT_OK == resultCode && null != data && 103 == requestCode) {
            // 选择图片成功
            List<String> files = data.getStringArrayListExtra(PhotoPickActivity.pickedFiles);
            // This is read before the file list is checked, so it updates even when nothing usable
            // was picked.
            deleteSourceFile = data.getBooleanExtra(PhotoPickActivity.resultNewPhoto, false);
            if (!CommonUtils.isCollectionEmpty(files)) {
                final String filePath = files.get(0);
                if (filePath != null) {
                    sourceImagePath = filePath;
                    startImageCrop();
                }
            }
        } else if (Activity.RESULT_OK == resultCode && 101 == requestCode) {
            // name edited
            if (data != null) {
                // A null data Intent skips this branch. A missing extra becomes an empty string,
                // which is then shown and uploaded as the new name.
                String name = data.getStringExtra(UserEditNameActivity.EXTRA_NAME);
                if (name == null) name = "";
                settingFragment.userInfoView.getNameText().setText(name);
                uploadName();
            }
        } else if (Activity.RESULT_OK == resultCode && 102 == requestCode) {
            // intro edited
            if (data != null) {
                // A missing intro extra likewise becomes an empty string before it is shown and
                // uploaded.
                String intro = data.getStringExtra(UserEditIntroActivity.EXTRA_INTRO);
                if (intro == null) intro = "";
                settingFragment.userInfoView.getIntroView().setText(intro);
                uploadIntro();
            }
        } else if (Activity.RESULT_OK == resultCode && 104 == requestCode) {
            // image cropped
            if (deleteSourceFile) {
                // Deletes the source picked on request 103 only when the picker marked it as new.
                // The cropped file at croppedImagePath is left alone.
                File sourceFile = new File(sourceImagePath);
                sourceFile.delete();
            }
            // Unlike the other branches, this does not check the result Intent; it relies only on
            // the croppedImagePath field.
            processCroppedImage();
        } else if (Activity.RESULT_OK == resultCode && 110 == requestCode) {
            // Request 110 only redraws userInfoView from its own data and sends no update.
            settingFragment.userInfoView.refresh();
        }
    }

    @Override
    public void onClick(View v) {
        // Each option updates the view's gender and label first, then closes the dialog and moves
        // its indicators. uploadGender then compares the new view value with the stored gender.
        switch (v.getId()) {
            case R.id.gender_dialog_male:
                // 1 is the male value used by showGenderDialog and by the label mapping in
                // uploadGender.
                settingFragment.userInfoView.setGender(1);
                settingFragment.userInfoView.getGenderView().setText( "男");
                if (genderDialog != null) {
                    genderDialog.dismiss();
                    genderDialog.findViewById( R.id.profile_edit_gender_view_indicator_male).setVisibility(View.VISIBLE);
                    genderDialog.findViewById( R.id.profile_edit_gender_view_indicator_female).setVisibility(View.GONE);
                }
                uploadGender();
            break;
            case R.id.gender_dialog_female:
                // 2 is the female value; uploadGender shows 女 for any value above 1.
                settingFragment.userInfoView.setGender(2);
                settingFragment.userInfoView.getGenderView().setText( "女");
                if (genderDialog != null) {
                    genderDialog.dismiss();
                    genderDialog.findViewById( R.id.profile_edit_gender_view_indicator_male).setVisibility(View.GONE);
                    genderDialog.findViewById( R.id.profile_edit_gender_view_indicator_female).setVisibility(View.VISIBLE);
                }
                uploadGender();
            break;
        }
    }
}
