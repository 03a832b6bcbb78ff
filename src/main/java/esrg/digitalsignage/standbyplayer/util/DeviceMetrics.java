/*
 * Reads device, network, memory, storage, CPU and process facts from Android system services,
 * Build constants and /proc/stat, and returns them as strings or numbers. It also draws an
 * activity's window into a bitmap, compresses a bitmap to JPEG bytes and writes bytes to a file.
 * Every method is static and the only shared value is the MB constant. Several lookups catch their
 * own failures and return null, -1 or 0 instead, while the package-info lookups throw.
 */
package esrg.digitalsignage.standbyplayer.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Facts about the device and this app, as sent to the server and shown in the settings info.
 * Memory and disk values are in megabytes.
 */
public class DeviceMetrics {

    /**
     * Byte counts are divided by this with integer division, so results round down, e.g.
     * 3,000,000,000 bytes gives 2861.
     */
    private static final long MB = 1024 * 1024;

    /** The dotted IPv4 address of the first interface that is up and not a loopback, else null. */
    public static String getLocalIpAddress() {
        try {
            // Any exception here, including a failure to list interfaces, is logged and the method
            // falls through to return null.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback())
                    continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress())
                        return address.getHostAddress();
                }
            }
        } catch (Exception e) {
            Log.e("DeviceMetrics", e.toString());
        }
        return null;
    }

    /** The Wi-Fi address, or the address of any other interface when Wi-Fi has none. */
    public static String getIpAddr(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WifiManager reports 0 when Wi-Fi has no address, which sends the lookup to the other
        // interfaces.
        int ip = wifiManager == null ? 0 : wifiManager.getConnectionInfo().getIpAddress();
        if (ip == 0)
            return getLocalIpAddress();
        return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
    }

    public static int getAppVersion(Context context) {
        return getPackageInfo(context).versionCode;
    }

    public static String getAppVersionName(Context context) {
        return getPackageInfo(context).versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing entry for the app's own package is turned into an unchecked exception, so
            // both version getters throw rather than return a default.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /** The hardware address of the first non-loopback interface that has one, e.g. "00:1A:2B:3C:4D:5E". */
    public static String getMacAddress(Context context) {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (ni.isLoopback() || mac == null || mac.length == 0)
                    continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac)
                    sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02X", b));
                return sb.toString();
            }
        } catch (Exception e) {
            Log.e("DeviceMetrics", "MAC address: " + e.toString());
        }
        return null;
    }

    /** The device serial number, or the Android ID where the serial is hidden. */
    @SuppressWarnings("deprecation")
    public static String getProductNumber(Context context) {
        // Build.UNKNOWN is the value Build uses when the serial cannot be read, so that case also
        // falls back to the Android ID.
        if (Build.SERIAL != null && !Build.SERIAL.equals(Build.UNKNOWN))
            return Build.SERIAL;
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceType(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            return "TV";
        // Only the size bits of screenLayout are kept; LARGE and XLARGE count as "Tablet", while
        // SMALL, NORMAL and an undefined size count as "Phone".
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "Tablet" : "Phone";
    }

    /** Battery charge in percent, or -1 when the device reports none. */
    public static int getBatteryLevel(Context context) {
        // Registering a null receiver for the sticky battery broadcast just returns its last
        // intent without keeping a receiver.
        Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null)
            return -1;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // A level of 45 on a scale of 50 gives 45 * 100 / 50 = 90; a missing level or a scale of 0
        // gives -1 rather than a division by zero.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    /** The full display size as "WIDTHXHEIGHT", e.g. "1920X1080". */
    public static String getScreenResolution(Context context) {
        // getRealMetrics gives the full display size, without subtracting system bars.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return metrics.widthPixels + "X" + metrics.heightPixels;
    }

    /** Null on devices without telephony or without the phone-state permission. */
    @SuppressWarnings("deprecation")
    public static String getIMEI(Context context) {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing phone-state permission throws SecurityException, which is turned into
            // null.
            return telephonyManager == null ? null : telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    public static long getFreeMemory(Context context) {
        // availMem and totalMem are bytes, turned into whole megabytes.
        return getMemoryInfo(context).availMem / MB;
    }

    public static long getMemorySize(Context context) {
        return getMemoryInfo(context).totalMem / MB;
    }

    /** Free space of the storage that holds the player's folder. */
    public static long getFreeDiskSpace(Context context) {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The result is in whole megabytes, rounded down.
        return stat.getAvailableBytes() / MB;
    }

    /** Wi-Fi signal in percent (0 when not connected). */
    public static int getWifiStrength(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        // With 101 levels calculateSignalLevel maps the RSSI onto 0 to 100.
        return info == null ? 0 : WifiManager.calculateSignalLevel(info.getRssi(), 101);
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /** Manufacturer in capitals and model, e.g. "ALLWINNER Octopus A83 F1". */
    public static String getDeviceName() {
        // Locale.US keeps the upper-casing independent of the device language.
        return Build.MANUFACTURER.toUpperCase(Locale.US) + " " + Build.MODEL;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The release as dotted text (e.g. "4.4.2"), as Utils.VersionCompare takes it. */
    public static String getAndroidAPIVersion() {
        return Build.VERSION.RELEASE;
    }

    /** Total CPU usage in percent over a short interval, from two reads of /proc/stat; -1 if unreadable. */
    public static float getCPUUsage() {
        try {
            long[] first = readCpuTimes();
            // The calling thread blocks for 360 ms between the two samples, so this should not run
            // on the UI thread.
            Thread.sleep(360);
            long[] second = readCpuTimes();
            long total = second[0] - first[0];
            long idle = second[1] - first[1];
            // Busy time is the change in total minus the change in idle: a total of 400 jiffies
            // with 300 idle gives (400 - 300) * 100 / 400 = 25.
            return total <= 0 ? 0 : (total - idle) * 100f / total;
        } catch (Exception e) {
            Log.e("DeviceMetrics", "CPU usage: " + e.toString());
            return -1;
        }
    }

    /** {total, idle} jiffies of the "cpu" line; idle includes iowait. */
    private static long[] readCpuTimes() throws IOException {
        RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
        try {
            // The first line is the summed "cpu" line; an empty file or a short line throws, which
            // getCPUUsage catches and reports as -1.
            String[] fields = reader.readLine().trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < fields.length; i++)
                total += Long.parseLong(fields[i]);
            // fields[0] is the "cpu" label, so the total adds every counter after it, and
            // fields[4] and fields[5] are the idle and iowait columns.
            return new long[]{total, Long.parseLong(fields[4]) + Long.parseLong(fields[5])};
        } finally {
            reader.close();
        }
    }

    public static boolean isAppRunning(Context context, String packageName) {
        // A match needs a process whose name equals packageName exactly, so a process named with a
        // suffix after the package name is not found.
        return getProcess(context, packageName) != null;
    }

    public static boolean isAppOnForeground(Context context, String packageName) {
        ActivityManager.RunningAppProcessInfo process = getProcess(context, packageName);
        // Only IMPORTANCE_FOREGROUND counts; a visible but not foreground process returns false.
        return process != null && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    private static ActivityManager.RunningAppProcessInfo getProcess(Context context, String packageName) {
        List<ActivityManager.RunningAppProcessInfo> processes =
                ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(packageName))
                    return process;
            }
        }
        return null;
    }

    /** Draws the activity's window (its decor view) into a new bitmap. */
    public static Bitmap screenShot(Activity activity) {
        View view = activity.getWindow().getDecorView();
        // At least 1 by 1 pixel, because createBitmap rejects a zero size, as a window that has
        // not been laid out yet would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static byte[] compresseBitmap(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 80 drops any alpha; the whole image is held in memory as the returned
        // array.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        return stream.toByteArray();
    }

    public static void saveImage(byte[] image, String path) {
        try {
            // An existing file at path is overwritten; the stream is closed even when the write
            // fails.
            FileOutputStream out = new FileOutputStream(path);
            try {
                out.write(image);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // The failure is only logged, so the caller cannot tell whether the file was written.
            Log.e("DeviceMetrics", "Saving image " + path + ": " + e.toString());
        }
    }
}
