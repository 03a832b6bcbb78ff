package esrg.digitalsignage.standbyplayer.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a barcode scanner app and reads its result, through the zxing integration library.
 */
public class IntentIntegrator {

    private final com.google.zxing.integration.android.IntentIntegrator integrator;

    public IntentIntegrator(Activity activity) {
        integrator = new com.google.zxing.integration.android.IntentIntegrator(activity);
    }

    /** Opens the scanner app, or offers to install one when none is present. */
    public void initiateScan() {
        integrator.initiateScan();
    }

    /** The scan result, or null when the request code is not the scanner's. */
    public static IntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        com.google.zxing.integration.android.IntentResult result =
                com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        return result == null ? null : new IntentResult(result.getContents());
    }
}
