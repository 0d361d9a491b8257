/*
 * Hosts a CameraPreview, from which the user grabs a picture to send, and feeds it device
 * orientation readings while the activity is in the foreground. The preview is built in onCreate,
 * before the orientation listener exists. The listener is then created once on the first resume,
 * enabled on each resume, and disabled again in onPause.
 */
package com.rallerex.cyphr.ui.activity;

import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.OrientationEventListener;
import android.widget.FrameLayout;

import com.rallerex.cyphr.R;
import com.rallerex.cyphr.ui.CameraPreview;

/**
 * This Activity houses a CameraPreview that allows the user to
 * grab a picture from the camera to send
 */
public class TakePictureAttachmentActivity extends GFActivity {

    /**
     * Public key name for the intent that carries the captured picture back to the caller.
     */
    public static String IMAGE_RETURN_INTENT_KEY = "CameraPictureReturnIntent";

    private OrientationEventListener mOrientationEventListener;
    private CameraPreview mPreview;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cameraattachment);

        mPreview = new CameraPreview(this);
        FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
        // Index 0 makes the preview the first child of the frame, so it is drawn beneath any other
        // views the layout puts in that frame.
        preview.addView(mPreview, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        startOrientationListener();
    }

    @Override
    protected void onPause() {
        mOrientationEventListener.disable();
        super.onPause();
    }

    private void startOrientationListener() {
        // Built only on the first resume, so later resumes re-enable the same listener instead of
        // creating new ones.
        if (mOrientationEventListener == null) {
            mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    // The orientation is in degrees (0 to 359), or ORIENTATION_UNKNOWN when the
                    // device lies flat; it is passed to the preview unchanged.
                    mPreview.setOrientation(orientation);
                }
            };
        }

        // On devices that cannot detect orientation the listener stays disabled and the preview
        // gets no updates.
        if (mOrientationEventListener.canDetectOrientation())
            mOrientationEventListener.enable();
    }
}
