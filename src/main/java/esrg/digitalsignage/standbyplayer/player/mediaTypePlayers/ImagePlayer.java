package esrg.digitalsignage.standbyplayer.player.mediaTypePlayers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import esrg.digitalsignage.standbyplayer.bean.MediaItem;
import esrg.digitalsignage.standbyplayer.util.Utils;

/**
 * class for handling image view
 */
public class ImagePlayer {
    private FragmentActivity activity;
    private ImageView imageView;

    public ImagePlayer(FragmentActivity activity) {
        this.activity = activity;
    }

    public View getImage() {
        return imageView;
    }

    /**
     * initialise image: decode the media file scaled down to the zone size
     *
     * @param mediaItem mediaItem whose file name holds the full path of the image
     * @param width     width of the zone
     * @param height    height of the zone
     * @return false when the file cannot be decoded
     */
    public boolean initImage(MediaItem mediaItem, int width, int height) {
        imageView = new ImageView(activity);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mediaItem.getFileName(), options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(mediaItem.getFileName(), options);

        if (bitmap == null) {
            Utils.writeToLog(activity, getClass().getName(), "Image cannot be decoded: " + mediaItem.getFileName());
            return false;
        }
        imageView.setImageBitmap(bitmap);
        return true;
    }

    /**
     * largest power of two that keeps the decoded image at least as large as the requested size
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
