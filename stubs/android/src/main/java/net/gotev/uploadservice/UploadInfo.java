// Stand-in for net.gotev upload service 3.0.x (only 3.3, with another API, is served): how far
// an upload has got.
package net.gotev.uploadservice;

public final class UploadInfo {
    private final long uploadedBytes;
    private final long totalBytes;

    UploadInfo(long uploadedBytes, long totalBytes) {
        this.uploadedBytes = uploadedBytes;
        this.totalBytes = totalBytes;
    }

    public int getProgressPercent() {
        return totalBytes <= 0 ? 0 : (int) (uploadedBytes * 100 / totalBytes);
    }
}
