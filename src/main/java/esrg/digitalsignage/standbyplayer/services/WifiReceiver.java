/*
 * When app protection is enabled, answers each Wi-Fi state broadcast that reports disabling or
 * disabled with a toast and a request to switch Wi-Fi back on.
 */
package esrg.digitalsignage.standbyplayer.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.widget.Toast;

import esrg.digitalsignage.standbyplayer.PreferencesHelper;
import esrg.digitalsignage.standbyplayer.R;

public class WifiReceiver extends BroadcastReceiver {
	private static final String TAG = "WifiReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {

		
		
		PreferencesHelper myPreferences = new PreferencesHelper(context);
		boolean mAppProtection = myPreferences.isAppProtection();
		

		if (mAppProtection) {

			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);

			// A missing extra yields WIFI_STATE_UNKNOWN, which matches no case and leaves Wi-Fi
			// alone.
			int wifiSate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN);

			switch (wifiSate) {

			case WifiManager.WIFI_STATE_DISABLING:
			case WifiManager.WIFI_STATE_DISABLED:

				Toast.makeText(context,
						context.getString(R.string.cannot_disable_wifi),
						Toast.LENGTH_LONG).show();

				// Re-enabling brings further state broadcasts, which land in the enabled cases and
				// do nothing.
				wm.setWifiEnabled(true);

				break;

			case WifiManager.WIFI_STATE_ENABLED:
			case WifiManager.WIFI_STATE_ENABLING:
				

				break;
			}

		}

	}

}
