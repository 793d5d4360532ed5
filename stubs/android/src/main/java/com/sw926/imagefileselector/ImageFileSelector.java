// Stand-in for ImageFileSelector (not served at a usable version). selectImage starts the
// pick-an-image intent and takePhoto the camera intent with an output file of the app; the
// answer, forwarded through onActivityResult, becomes a file of the app whose path goes to
// Callback.onSuccess, or an ErrorResult to Callback.onError. It asks for no permission.
package com.sw926.imagefileselector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageFileSelector {

    public interface Callback {
        void onSuccess(String file);

        void onError(ErrorResult errorResult);
    }

    private static final String STATE_REQUEST = "ImageFileSelector.request";
    private static final String STATE_OUTPUT = "ImageFileSelector.output";

    private final Context context;
    private Callback callback;
    private int requestCode = -1;
    private File output;

    public ImageFileSelector(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    private File newImageFile() {
        return new File(context.getCacheDir(), "image_" + System.currentTimeMillis() + ".jpg");
    }

    public void selectImage(Activity activity, int requestCode) {
        this.requestCode = requestCode;
        output = null;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    public void takePhoto(Activity activity, int requestCode) {
        this.requestCode = requestCode;
        output = newImageFile();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        activity.startActivityForResult(intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != this.requestCode || callback == null) return;
        this.requestCode = -1;
        if (resultCode != Activity.RESULT_OK) {
            callback.onError(ErrorResult.canceled);
        } else if (output != null) {
            if (output.length() > 0) callback.onSuccess(output.getAbsolutePath());
            else callback.onError(ErrorResult.error);
        } else if (data == null || data.getData() == null) {
            callback.onError(ErrorResult.error);
        } else {
            File copy = newImageFile();
            try (InputStream in = context.getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } catch (IOException | NullPointerException e) {
                callback.onError(ErrorResult.error);
                return;
            }
            callback.onSuccess(copy.getAbsolutePath());
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_REQUEST, requestCode);
        if (output != null) outState.putString(STATE_OUTPUT, output.getAbsolutePath());
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
        requestCode = savedInstanceState.getInt(STATE_REQUEST, -1);
        String path = savedInstanceState.getString(STATE_OUTPUT);
        output = path == null ? null : new File(path);
    }

    /** No permission is asked for, so there is no answer to handle. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
