package esrg.digitalsignage.standbyplayer.util;

/**
 * The result of a scan: its contents, or null when the scan was cancelled.
 */
public final class IntentResult {

    private final String contents;

    IntentResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
