/*
 * Shows the camera preview full screen and tries each preview frame as a QR code until one decodes
 * to JSON. The surface callbacks own the camera: it is opened in surfaceCreated and released in
 * surfaceDestroyed or right after a hit. On the first JSON code, onScanned copies the link fields
 * into DynaApp and into the extras of a MainActivity intent, sets HomeFragment.scanStatus and
 * finishes. The scanned flag keeps frames that are already queued from starting a second
 * MainActivity while the camera is being let go.
 */
package com.eltetia.dynaConnect.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.fragment.HomeFragment;
import com.eltetia.dynaConnect.util.Logs;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;

/**
 * Scans the PC's QR code from the camera preview, stores the link settings and opens MainActivity
 * with them.
 */
public class ScanActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * The open camera, or null before surfaceCreated and after releaseCamera; releaseCamera checks
     * it, so a second release does nothing.
     */
    private Camera camera;
    /**
     * Set on the first decoded code; every later frame returns at once.
     */
    private boolean scanned;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = new SurfaceView(this);
        setContentView(surfaceView);
        // The camera cannot show a preview until the surface exists, so opening it waits for
        // surfaceCreated.
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            // Rotates only what is shown on screen; the frame bytes passed to onPreviewFrame keep
            // the sensor's own landscape orientation.
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            // From here every preview frame is delivered to onPreviewFrame on this activity.
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            Logs.e("camera:" + e.getMessage());
            // A failure at any step, from opening to starting the preview, closes the screen.
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (scanned) {
            return;
        }
        // The frame's dimensions for the luminance source. The preview data is NV21 by default,
        // whose first width*height bytes are the Y plane that PlanarYUVLuminanceSource reads.
        Camera.Size size = camera.getParameters().getPreviewSize();
        try {
            // The crop is the whole frame, unmirrored; for example, a 1280x720 preview gives a
            // 1280x720 luminance image.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
            // A code that decodes but is not JSON throws from the JSONObject constructor and is
            // handled like a frame with no code.
            onScanned(new JSONObject(text));
        } catch (Exception e) {
            // No QR code in this frame, or not the PC's: wait for the next one.
            Logs.d("scan:" + e);
        }
    }

    /**
     * optString and optInt return defaults instead of throwing when a key is missing, so a code
     * lacking some keys still leads to MainActivity.
     */
    private void onScanned(JSONObject json) {
        scanned = true;
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("scanIp", json.optString("scanIp"));
        intent.putExtra("scanPort", json.optInt("scanPort"));
        intent.putExtra("scanBtMac", json.optString("scanBtMac"));
        intent.putExtra("scanIsCall", json.optString("scanIsCall"));
        intent.putExtra("Acode", json.optString("Acode"));
        intent.putExtra("Pname", json.optString("Pname"));
        DynaApp app = DynaApp.getApp();
        app.setIp(json.optString("scanIp"));
        app.setPort(json.optInt("scanPort"));
        app.setAccessCode(json.optString("Acode"));
        app.setBtMac(json.optString("scanBtMac"));
        app.setWifiP2pName(json.optString("Pname"));
        HomeFragment.scanStatus = true;
        // The camera is released before MainActivity starts, which stops the preview and its frame
        // callbacks.
        releaseCamera();
        startActivity(intent);
        finish();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
