/*
 * Shows a live camera preview on a SurfaceView and, when tapped, captures a JPEG, writes it to the
 * host activity's external pictures directory and finishes that activity with the file's URI as
 * its result. The surface callbacks own the camera: they open it and start the preview once the
 * surface exists, and they release it when the surface goes away. A tap with no open camera is
 * ignored. The rotation stored in the picture adds the camera's mounting angle to the last device
 * orientation passed to setOrientation.
 */
package com.rallerex.cyphr.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.rallerex.cyphr.comm.util.GFLog;
import com.rallerex.cyphr.ui.activity.TakePictureAttachmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Camera preview for TakePictureAttachmentActivity. A tap takes the picture, which is saved as a
 * JPEG and handed back to the host under TakePictureAttachmentActivity.IMAGE_RETURN_INTENT_KEY.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Null before the surface is created, after it is destroyed, or when opening failed;
     * takePicture returns early in those cases.
     */
    private Camera mCamera;
    /**
     * Always one of 0, 90, 180 or 270; it stays 0 until setOrientation receives a known value.
     */
    private int mOrientation = 0;

    public CameraPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
    }

    /**
     * Device orientation in degrees, or ORIENTATION_UNKNOWN; the picture is rotated to match.
     */
    public void setOrientation(int orientation) {
        if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
            // Rounds to the nearest quarter turn. For example, 300 gives 345 / 90 = 3, so 270; 350
            // gives 395 / 90 = 4, so 360, which % 360 turns into 0.
            mOrientation = (orientation + 45) / 90 * 90 % 360;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // A failure here is only logged; the preview then stays blank.
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (IOException | RuntimeException e) {
            GFLog.log("CameraPreview", "camera could not start: " + e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            // The camera is stopped and released, and the field is cleared so that later taps
            // return early.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private void takePicture() {
        if (mCamera == null) {
            return;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        Camera.Parameters parameters = mCamera.getParameters();
        // Adds camera 0's mounting angle to the device angle; for example 90 + 270 = 360, which is
        // stored as 0.
        parameters.setRotation((info.orientation + mOrientation) % 360);
        mCamera.setParameters(parameters);
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The view's context is cast to Activity, so the view must be created with an
                // Activity as its context.
                Activity host = (Activity) getContext();
                File picture = new File(host.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                        "IMG_" + System.currentTimeMillis() + ".jpg");
                try {
                    FileOutputStream out = new FileOutputStream(picture);
                    out.write(data);
                    out.close();
                } catch (IOException e) {
                    GFLog.log("CameraPreview", "picture could not be saved: " + e);
                    return;
                }
                Intent result = new Intent();
                // The result carries the file URI as a string under the host's key. If writing the
                // file fails, the method returns before this point and the activity stays open.
                result.putExtra(TakePictureAttachmentActivity.IMAGE_RETURN_INTENT_KEY, Uri.fromFile(picture).toString());
                host.setResult(Activity.RESULT_OK, result);
                host.finish();
            }
        });
    }
}
