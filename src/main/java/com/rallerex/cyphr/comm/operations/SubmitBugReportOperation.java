/*
 * Sends a bug report as a multipart form of string fields to a fixed feedback endpoint, after the
 * parent run() step. The fields are the message, user id, email, device model, OS release and app
 * version. Success or failure comes from whether the multipart send worked.
 */
package com.rallerex.cyphr.comm.operations;

import android.os.Build;

import com.rallerex.cyphr.comm.util.GFApplication;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class SubmitBugReportOperation extends FeedbackAbstractOperation {
    private String message;
    private String email;
    private String ticketId;
    private String userId;

    public SubmitBugReportOperation(String message, String email, String ticketId, String userId) {
        this.message = message;
        this.email = email;
        this.ticketId = ticketId;
        this.userId = userId;
    }

    @Override public void run() {
        super.run();

        MultipartEntity mpe = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

        try {
            mpe.addPart("type", new StringBody("error"));
            mpe.addPart("message", new StringBody(message));
            mpe.addPart("uid", new StringBody(userId));
            mpe.addPart("product", new StringBody("cyphr"));
            mpe.addPart("platform", new StringBody("android"));
            // A null OS release or device model is sent as UNKNOWN, so every field has a value.
            mpe.addPart("os_version", new StringBody(Build.VERSION.RELEASE == null ? "UNKNOWN" : android.os.Build.VERSION.RELEASE));
            mpe.addPart("device_name", new StringBody(Build.MODEL == null ? "UNKNOWN" : Build.MODEL));
            mpe.addPart("app_version", new StringBody(getAppVersion(GFApplication.getInstance(). getApplicationContext(), true)));
            mpe.addPart("user_email", new StringBody(email));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // sendMultiPartEntity gives only true or false, so a failure carries a fixed message and
        // no server status.
        if (sendMultiPartEntity(mpe, "https://api.company.example/contact")) {
            setSuccess();
        } else {
            setFailure("Error in sending multipart");
        }
    }
}
