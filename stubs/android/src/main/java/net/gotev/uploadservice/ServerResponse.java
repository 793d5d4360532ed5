// Stand-in for net.gotev upload service 3.0.x (only 3.3, with another API, is served): the
// server's answer to an upload.
package net.gotev.uploadservice;

public final class ServerResponse {
    private final int httpCode;
    private final String body;

    ServerResponse(int httpCode, String body) {
        this.httpCode = httpCode;
        this.body = body;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public String getBodyAsString() {
        return body;
    }
}
