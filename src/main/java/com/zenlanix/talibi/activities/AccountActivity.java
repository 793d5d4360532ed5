/*
 * Shows the stored user's display name, phone number and photo, and lets them be changed. The
 * phone goes through an edit dialog whose text is POSTed to the account update endpoint, with the
 * reply arriving in onResponseCompleted or onResponseFailed. A new photo is picked through
 * ImageFileSelector and sent as a multipart upload, with progress and result delivered to the
 * UploadStatusDelegate callbacks. Both paths write the changed user back through App.setUser and
 * then call updateInfo so the screen reads the stored user again. The screen needs a stored user
 * from the moment it opens, because every path reads App.instance().getStoredUser() without a null
 * check.
 */
package com.zenlanix.talibi.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.zenlanix.clibandroid.net.NetError;
import com.zenlanix.clibandroid.net.NetMethod;
import com.zenlanix.clibandroid.net.NetRequest;
import com.zenlanix.clibandroid.net.OnNetResponse;
import com.zenlanix.talibi.App;
import com.zenlanix.talibi.R;
import com.zenlanix.talibi.models.User;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sw926.imagefileselector.ErrorResult;
import com.sw926.imagefileselector.ImageFileSelector;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadNotificationConfig;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadStatusDelegate;

public class AccountActivity extends AppCompatActivity implements View.OnClickListener, OnNetResponse,
        ImageFileSelector.Callback, UploadStatusDelegate {

    private static final String LOG_TAG = "AccountActivity";

    /**
     * Name of the request parameter the edit dialog sends. onClick sets it to "phone_number"
     * before showEditDialog, and updateAccount posts the typed text under this key.
     */
    private String mEditField;

    /**
     * The selector depends on this activity forwarding activity results, permission results and
     * saved or restored state to it, which the lifecycle overrides below do.
     */
    private ImageFileSelector mImageFileSelector;

    // Dialogs
    private MaterialDialog editDialog;
    /**
     * Created lazily by showUploadProgressDialog and reused for later uploads.
     */
    private MaterialDialog uploadProgressDialog;

    // Widgets
    private ImageView photo;
    private EditText mField;
    private TextView mFieldLabelText;
    private TextView phone;
    /**
     * Spinner inside the edit dialog, shown while an update request is in flight.
     */
    private View editLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        // Set toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(getString(R.string.account));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set upload service namespace
        UploadService.NAMESPACE = "com.zenlanix.talibi";

        // Set widgets
        photo = (ImageView) findViewById(R.id.photo);
        TextView displayName = (TextView) findViewById(R.id.display_name);
        View pickPictureButton = findViewById(R.id.pick_picture_button);
        View editPhone = findViewById(R.id.edit_phone_icon);

        // Requires a stored user. getStoredUser() is dereferenced directly here, in updateInfo and in
        // the upload code.
        displayName.setText(App.instance().getStoredUser().getDisplayName());

        // Set listeners
        photo.setOnClickListener(this);
        phone = (TextView) findViewById(R.id.phone);
        pickPictureButton.setOnClickListener(this);
        editPhone.setOnClickListener(this);

        // The selector reports its result through onSuccess or onError(ErrorResult) on this
        // activity.
        mImageFileSelector = new ImageFileSelector(this);
        mImageFileSelector.setCallback(this);

        updateInfo();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passed on so the selector can take the picked or captured image and call onSuccess.
        mImageFileSelector.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Lets the selector save its own state so a pick or capture in progress can survive the
        // activity being recreated.
        mImageFileSelector.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        mImageFileSelector.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passed on so the selector can continue once the user answers a permission prompt it
        // raised.
        mImageFileSelector.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onClick(View v) {
        // Tapping either the photo or the pick button opens the same picker.
        switch (v.getId()) {
            case R.id.pick_picture_button:
            case R.id.photo:
                showPicturePickerDialog();
                break;

            case R.id.edit_phone_icon:
                mEditField = "phone_number";
                showEditDialog();
                break;
        }
    }

    // region EditDialog Logic

    // Dialog used to edit account
    private void createEditDialog() {
        // Built once and reused. With autoDismiss off, the positive callback decides when to
        // close, and with cancelling disabled the dialog cannot be dismissed while a request is
        // pending.
        editDialog = new MaterialDialog.Builder(this)
                .autoDismiss(false)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .title(R.string.edit)
                .customView(R.layout.dialog_edit, true)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        String text = mField.getText().toString();

                        // An empty value is never sent; the field shows an error and the dialog
                        // stays open.
                        if (text.isEmpty()) {
                            mField.setError(getString(R.string.field_required));
                        } else {
                            mField.setError(null);
                            // Inputs and both buttons stay disabled until onResponseCompleted or
                            // onResponseFailed turns them back on.
                            editLoader.setVisibility(View.VISIBLE);
                            mField.setEnabled(false);
                            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                            dialog.getActionButton(DialogAction.NEGATIVE).setEnabled(false);
                            updateAccount(text);
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();

        View view = editDialog.getCustomView();

        // The field, label and loader references are filled in only when the dialog has a custom
        // view; the other methods use them without checking.
        if (view != null) {
            mFieldLabelText = (TextView) view.findViewById(R.id.field_label);
            mField = (EditText) view.findViewById(R.id.field);
            editLoader = view.findViewById(R.id.edit_loader);
        }
    }

    private void updateInfo() {
        User user = App.instance().getStoredUser();
        // Rereads the stored user on each call, so it shows whatever setUser last saved.
        phone.setText(user.getPhoneNumber());

        displayImagePhoto();
    }

    private void updateAccount(String text) {
        NetRequest netRequest = new NetRequest(this);
        netRequest.setRequestMethod(NetMethod.POST);
        netRequest.setOnNetResponseListener(this);
        netRequest.addParameter(mEditField, text);

        // Because this URL already contains "?", getUrl appends its parameters with "&". For user
        // id 42 the request goes to the update URL with "?id=42&debug=1&os_version=…", followed by
        // the remaining common parameters.
        String url = App.UPDATE_ACCOUNT_URL + "?id=" + App.instance().getStoredUser().getId() + "&debug=1";
        netRequest.load(App.getUrl(url));
    }

    private void showEditDialog() {
        if (editDialog == null) {
            createEditDialog();
        }

        // The field is prefilled with the current phone number each time the dialog opens.
        mField.setText(App.instance().getStoredUser().getPhoneNumber());

        if (!editDialog.isShowing()) {
            editDialog.show();
        }
    }

    // endregion EditDialog Logic

    private void displayImagePhoto() {
        App.instance().getImageLoader().displayImage(App.instance().getStoredUser().getPhoto(), photo);
    }

    private void showPicturePickerDialog() {
        final CharSequence[] choices = new String[]{"From gallery", "From camera"};
        new MaterialDialog.Builder(this)
                .title(R.string.take_picture_question)
                .items(choices)
                .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Item 0 picks from the gallery; any other choice opens the camera.
                        if (which == 0) {
                            mImageFileSelector.selectImage(AccountActivity.this, 1);
                        } else {
                            mImageFileSelector.takePhoto(AccountActivity.this, 1);
                        }
                        return true;
                    }
                })
                .positiveText(R.string.choose)
                .show();
    }

    // region Pick picture Callbacks

    @Override
    public void onError(ErrorResult errorResult) {
        // Every selection error is ignored, leaving the current photo on screen.
        switch (errorResult) {
            default:
                break;
        }
    }

    @Override
    public void onSuccess(String file) {
        // The chosen file is shown straight away as a preview; the upload callbacks later restore
        // or refresh the photo from the stored user.
        App.instance().getImageLoader().displayImage("file://" + file, photo);

        showUploadProgressDialog();

        try {
            uploadPicture(file);
        } catch (final Exception exc) {
            // Errors raised while building or starting the request close the progress dialog; the
            // upload never starts, so no delegate callback follows.
            hideUploadProgressDialog();
            Log.e("AndroidUploadService", exc.getMessage(), exc);
        }
    }

    private void uploadPicture(String file) throws Exception {
        final UploadNotificationConfig uploadNotificationConfig = new UploadNotificationConfig()
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(getString(R.string.app_name))
                .setAutoClearOnSuccess(true)
                .setAutoClearOnError(true);

        // The user id travels as a multipart form field here, not as a query parameter as in
        // updateAccount, and a failed upload is retried up to 2 times.
        new MultipartUploadRequest(this, App.UPDATE_ACCOUNT_URL + "?debug=1")
                .addFileToUpload(file, "photo")
                .addParameter("id", String.valueOf(App.instance().getStoredUser().getId()))
                .setNotificationConfig(uploadNotificationConfig)
                .setMaxRetries(2)
                .setDelegate(this)
                .startUpload();
    }

    private void createUploadProgressDialog() {
        uploadProgressDialog = new MaterialDialog.Builder(this)
                .autoDismiss(false)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .content(R.string.please_wait)
                .progress(false, 100, true)
                .build();
    }

    private void showUploadProgressDialog() {
        if (uploadProgressDialog == null) {
            createUploadProgressDialog();
        }

        // Progress is reset to 0 each time the dialog is shown, so a reused dialog does not start
        // from the previous upload's value.
        uploadProgressDialog.setProgress(0);

        if (!uploadProgressDialog.isShowing()) {
            uploadProgressDialog.show();
        }
    }

    private void hideUploadProgressDialog() {
        if (uploadProgressDialog != null && uploadProgressDialog.isShowing()) {
            uploadProgressDialog.dismiss();
        }
    }

    // endregion Pick picture Callbacks

    // region Upload Picture Callbacks

    @Override
    public void onProgress(UploadInfo uploadInfo) {
        App.debug("AccountActivity", "Progress >> " + uploadInfo.getProgressPercent());

        // Progress updates are dropped when the dialog has not been created.
        if (uploadProgressDialog != null && !uploadProgressDialog.isCancelled()) {
            uploadProgressDialog.setProgress(uploadInfo.getProgressPercent());
        }
    }

    @Override
    public void onError(UploadInfo uploadInfo, Exception exception) {
        // After a failure the stored photo is shown again in place of the local preview.
        hideUploadProgressDialog();

        exception.printStackTrace();
        displayImagePhoto();
    }

    @Override
    public void onCompleted(UploadInfo uploadInfo, ServerResponse serverResponse) {
        App.debug(LOG_TAG, serverResponse.getBodyAsString());
        hideUploadProgressDialog();

        try {
            // A reply whose status is "ok" must carry user.photo. Only that photo is copied onto
            // the stored user, and the user is saved again.
            JsonObject response = (new JsonParser()).parse(serverResponse.getBodyAsString()).getAsJsonObject();
            String status = response.get("status").getAsString();

            if (status.equals("ok")) {
                User user = App.instance().getStoredUser();
                user.setPhoto(response.get("user").getAsJsonObject().get("photo").getAsString());

                App.instance().setUser(user);
            } else {
                App.debug(LOG_TAG, "Update failed");
            }

            // Runs for both statuses, so the screen always returns to the stored user's data.
            updateInfo();
        } catch (Exception e) {
            // A malformed reply leaves the stored user unchanged and puts its photo back on
            // screen.
            e.printStackTrace();
            App.error(LOG_TAG, "Update failed ");
            displayImagePhoto();
        }
    }

    @Override
    public void onCancelled(UploadInfo uploadInfo) {
        hideUploadProgressDialog();
        // Cancelling also replaces the local preview with the stored photo.
        displayImagePhoto();
    }

    // endregion Upload Picture Callbacks

    // region Update Account Callbacks

    @Override
    public void onResponseCompleted(JsonObject response, Object tag) {
        App.debug(LOG_TAG, response.toString());
        String status = response.get("status").getAsString();

        // The dialog controls are turned back on before the status is checked, so the dialog can
        // be used again whether or not the update succeeded.
        editDialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
        editDialog.getActionButton(DialogAction.NEGATIVE).setEnabled(true);
        editLoader.setVisibility(View.GONE);
        mField.setEnabled(true);

        if (status.equals("ok")) {
            JsonObject userObject = response.get("user").getAsJsonObject();
            // On success the stored user is replaced by the user object the server returned, not
            // merged with the local one.
            App.instance().setUser(User.fromJson(userObject));

            App.debug(LOG_TAG, App.instance().getStoredUser().toString());

            // The field is cleared before dismissing; showEditDialog fills it in again from the
            // stored user the next time it opens.
            mField.setText(null);
            editDialog.dismiss();

            updateInfo();
        } else {
            // A rejected update keeps the dialog open with an error so the value can be corrected
            // and sent again.
            mField.setError(getString(R.string.update_error));
        }
    }

    @Override
    public void onResponseFailed(NetError error, String responseText, Object tag) {
        App.error(LOG_TAG, error.toString() + " | " + responseText);
        // A network failure only turns the controls back on; the dialog stays open with the typed
        // value so the user can retry.
        editDialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
        editDialog.getActionButton(DialogAction.NEGATIVE).setEnabled(true);
        editLoader.setVisibility(View.GONE);
        mField.setEnabled(true);
    }

    // endregion Update Account Callbacks
}
