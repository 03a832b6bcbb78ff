package esrg.digitalsignage.standbyplayer.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * Checks a file against the MD5 the server gives for it.
 */
public class MD5 {

    /** False when no MD5 is given or the file cannot be read, so the file is downloaded again. */
    public static boolean checkMD5(Context context, String md5, File file) {
        if (md5 == null || md5.isEmpty() || file == null)
            return false;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0)
                    digest.update(buffer, 0, read);
            } finally {
                in.close();
            }
            String calculated = String.format("%032x", new BigInteger(1, digest.digest()));
            return calculated.equalsIgnoreCase(md5.trim());
        } catch (Exception e) {
            Utils.writeToLog(context, MD5.class.getName(), "MD5 of " + file.getPath() + ": " + e.toString());
            return false;
        }
    }
}
