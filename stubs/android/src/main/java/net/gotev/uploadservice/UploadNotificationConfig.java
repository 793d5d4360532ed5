// Stand-in for net.gotev upload service 3.0.x (only 3.3, with another API, is served): how the
// upload's notification looks. The stand-in shows none.
package net.gotev.uploadservice;

public final class UploadNotificationConfig {
    public UploadNotificationConfig setIcon(int icon) {
        return this;
    }

    public UploadNotificationConfig setTitle(String title) {
        return this;
    }

    public UploadNotificationConfig setAutoClearOnSuccess(boolean clear) {
        return this;
    }

    public UploadNotificationConfig setAutoClearOnError(boolean clear) {
        return this;
    }
}
