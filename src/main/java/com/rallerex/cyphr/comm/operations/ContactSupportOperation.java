/*
 * Sends a support request. run first runs the parent's run, then fills a browser-compatible
 * multipart form with the message, user id and email, fixed type, product and platform values, and
 * the device's OS version, model and app version. It posts the form to the support endpoint, and
 * the boolean from sendMultiPartEntity decides success or failure.
 */
package com.rallerex.cyphr.comm.operations;

import android.os.Build;

import com.rallerex.cyphr.comm.util.GFApplication;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * Handles submitting feedback to support on the server.
 */
public class ContactSupportOperation extends FeedbackAbstractOperation {

    private String message;
    private String email;
    private String userId;

    public ContactSupportOperation(String message, String email, String userId) {
        this.message = message;
        this.email = email;
        this.userId = userId;
    }

    @Override
    public void run() {
        super.run();

        MultipartEntity mpe = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

        try {
            mpe.addPart("type", new StringBody("support"));
            mpe.addPart("message", new StringBody(message));
            mpe.addPart("uid", new StringBody(userId));
            mpe.addPart("product", new StringBody("cyphr"));
            mpe.addPart("platform", new StringBody("android"));
            // Build fields that are null are sent as UNKNOWN instead.
            mpe.addPart("os_version", new StringBody(Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "UNKNOWN"));
            mpe.addPart("device_name", new StringBody(Build.MODEL != null ? Build.MODEL : "UNKNOWN"));
            mpe.addPart("app_version", new StringBody(getAppVersion(GFApplication.getInstance().getApplicationContext(), true)));
            mpe.addPart("user_email", new StringBody(email));
        } catch (UnsupportedEncodingException e) {
            // Only printed: the form is still posted with the parts added before the exception.
            e.printStackTrace();
        }

        if (sendMultiPartEntity(mpe, "https://api.support-host.example/contact")) {
            setSuccess();
        } else {
            // The failure carries a fixed text rather than a resource string, unlike the HTTP
            // status mappings.
            setFailure("Error in sending multipart");
        }
    }
}
