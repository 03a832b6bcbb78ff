package esrg.digitalsignage.standbyplayer.util;

import java.io.File;
import java.io.FileFilter;

/**
 * Lists a folder's entries of one kind.
 */
public class FileUtils {

    /** The directories (type 1) or the plain files (any other type) in the folder; null if it cannot be read. */
    public static File[] getFiles(final int type, File folder) {
        return folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return type == 1 ? file.isDirectory() : file.isFile();
            }
        });
    }
}
