/*
 * Wraps a camera preview in a TextureView whose lifetime drives the camera. initCamera must run
 * before getCameraPlayer returns a view. The camera is opened only once the view's surface exists,
 * and it is stopped and released when the view is detached from its window. The camera field is
 * the only state the two listeners share.
 */
package esrg.digitalsignage.standbyplayer.player.mediaTypePlayers;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.support.v4.app.FragmentActivity;
import android.view.TextureView;
import android.view.View;

import esrg.digitalsignage.standbyplayer.util.Utils;

/**
 * class for handling camera preview
 */
public class CameraPlayer {
    private FragmentActivity activity;
    private TextureView textureView;
    private Camera camera;

    public CameraPlayer(FragmentActivity activity) {
        this.activity = activity;
    }

    public View getCameraPlayer() {
        return textureView;
    }

    /**
     * initialise camera preview: the camera is opened when the view is shown and released when it is removed
     */
    public void initCamera() {
        textureView = new TextureView(activity);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                try {
                    // Any failure while opening or starting the preview is only logged; the detach
                    // listener checks camera for null before it stops and releases it.
                    camera = Camera.open(0);
                    camera.setPreviewTexture(surface);
                    camera.startPreview();
                } catch (Exception e) {
                    Utils.writeToLog(activity, CameraPlayer.class.getName(), "Camera cannot be opened: " + e.toString());
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the surface texture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        textureView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    // Clearing the field keeps a later detach from releasing the same camera a
                    // second time.
                    camera = null;
                }
            }
        });
    }
}
