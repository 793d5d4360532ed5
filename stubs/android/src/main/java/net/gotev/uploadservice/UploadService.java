// Stand-in for net.gotev upload service 3.0.x (only 3.3, with another API, is served): the
// namespace the app sets for its uploads.
package net.gotev.uploadservice;

public final class UploadService {
    public static String NAMESPACE = "net.gotev";

    private UploadService() {
    }
}
