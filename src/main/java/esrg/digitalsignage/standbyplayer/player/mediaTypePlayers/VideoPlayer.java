package esrg.digitalsignage.standbyplayer.player.mediaTypePlayers;

import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.VideoView;

import esrg.digitalsignage.standbyplayer.bean.MediaItem;
import esrg.digitalsignage.standbyplayer.util.Utils;

/**
 * class for handling video view (older devices)
 */
public class VideoPlayer {
    private FragmentActivity activity;
    private VideoView videoView;

    public VideoPlayer(FragmentActivity activity) {
        this.activity = activity;
    }

    public View getVideo() {
        return videoView;
    }

    /**
     * initialise video: it starts when its view is shown and stops when its view is removed
     *
     * @param mediaItem          mediaItem whose file name holds the full path of the video
     * @param running            whether the player is running; only then the end of the video moves the zone on
     * @param handler            handler of the zone
     * @param zoneRunnable       runnable that shows the next item of the zone
     * @param singleItemPlaylist the video loops when it is the only item
     * @param playbackOffset     0, or the wall-clock start time (ms) of the video in schedule mode
     */
    public void initVideo(final MediaItem mediaItem, final Boolean running, final Handler handler, final Runnable zoneRunnable, final Boolean singleItemPlaylist, final long playbackOffset) {
        videoView = new VideoView(activity);
        videoView.setVideoPath(mediaItem.getFileName());
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(singleItemPlaylist);
                long position = System.currentTimeMillis() - playbackOffset;
                if (playbackOffset > 0 && position > 0 && mp.getDuration() > 0) {
                    mp.seekTo((int) (position % mp.getDuration()));
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // move to the next item now instead of at the end of its playtime
                if (running && handler != null && zoneRunnable != null) {
                    handler.removeCallbacks(zoneRunnable);
                    handler.post(zoneRunnable);
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Utils.writeToLog(activity, VideoPlayer.class.getName(), mediaItem.getFileName() + " cannot play, error " + what + "/" + extra);
                return true;
            }
        });
        videoView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                videoView.stopPlayback();
            }
        });
        videoView.start();
    }
}
