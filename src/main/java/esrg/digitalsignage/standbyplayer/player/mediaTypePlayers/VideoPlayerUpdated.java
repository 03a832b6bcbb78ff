package esrg.digitalsignage.standbyplayer.player.mediaTypePlayers;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import esrg.digitalsignage.standbyplayer.bean.MediaItem;
import esrg.digitalsignage.standbyplayer.util.Utils;

/**
 * class for handling video on a texture view
 */
public class VideoPlayerUpdated {
    private FragmentActivity activity;
    private TextureView textureView;
    private MediaPlayer mediaPlayer;

    public VideoPlayerUpdated(FragmentActivity activity) {
        this.activity = activity;
    }

    public TextureView getVideoViewUpdated() {
        return textureView;
    }

    /**
     * initialise video: it is prepared now, starts when its view is shown and is released when its view is removed
     *
     * @param mediaItem          mediaItem whose file name holds the full path of the video
     * @param singleItemPlaylist the video loops when it is the only item
     * @param handler            handler of the zone
     * @param zoneRunnable       runnable that shows the next item of the zone
     * @param playbackOffset     0, or the wall-clock start time (ms) of the video in schedule mode
     * @return false when the video cannot be prepared
     */
    public boolean initVideo(MediaItem mediaItem, Boolean singleItemPlaylist, final Handler handler, final Runnable zoneRunnable, final long playbackOffset) {
        textureView = new TextureView(activity);
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(mediaItem.getFileName());
            mediaPlayer.setLooping(singleItemPlaylist);
            mediaPlayer.prepare();
        } catch (Exception e) {
            Utils.writeToLog(activity, getClass().getName(), mediaItem.getFileName() + " cannot be prepared: " + e.toString());
            mediaPlayer.release();
            mediaPlayer = null;
            return false;
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // move to the next item now instead of at the end of its playtime
                if (handler != null && zoneRunnable != null) {
                    handler.removeCallbacks(zoneRunnable);
                    handler.post(zoneRunnable);
                }
            }
        });
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                if (mediaPlayer != null) {
                    mediaPlayer.setSurface(new Surface(surface));
                    restartSameVideo(playbackOffset);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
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
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        });
        return true;
    }

    /**
     * play the video from the position it has at this time of the schedule, or from the start
     *
     * @param playbackOffset 0, or the wall-clock start time (ms) of the video
     */
    public void restartSameVideo(long playbackOffset) {
        if (mediaPlayer == null) {
            return;
        }
        long position = System.currentTimeMillis() - playbackOffset;
        int duration = mediaPlayer.getDuration();
        mediaPlayer.seekTo(playbackOffset > 0 && position > 0 && duration > 0 ? (int) (position % duration) : 0);
        mediaPlayer.start();
    }
}
