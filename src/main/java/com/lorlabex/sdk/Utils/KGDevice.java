/*
 * Gathers descriptions of the app, device and environment for an SDK: package and version data,
 * build fields, screen layout classes, identifiers (Android ID, IMEI, MAC, a stored device UUID,
 * advertising ID, OAID), memory, storage, CPU, GPU, battery, display and network details.
 * initDeviceInfo fills the public static strings, ROM_GB and the CPU frequency cache, and starts
 * the asynchronous OAID and GPU lookups. Most of these steps skip work once their field holds a
 * value, so later calls reuse the first result. Many methods reach the activity through
 * KGSDK.getInstance().getContext() or KGTools.getActivity(), so they need one to be available.
 * judgeDeviceLevel turns total memory and peak CPU frequency into a coarse performance level.
 */
package com.lorlabex.sdk.Utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.lorlabex.sdk.KGSDK;
import com.lorlabex.tools.KGLog;
import com.lorlabex.tools.KGTools;
import com.lorlabex.tools.SPUtil;
import com.lorlabex.tools.oaid.OaidHelper;
import com.lorlabex.tools.oaid.internal.OaidCallback;
import com.lorlabex.tools.unity.KGUnityHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class KGDevice {
    private static final String LOG_TAG = KGDevice.class.getSimpleName();
    private static final String OS_ANDROID = "android";
    private static final String RESOLUTION_LOW = "low";
    private static final String RESOLUTION_MEDIUM = "medium";
    private static final String RESOLUTION_HIGH = "high";
    private static final String DEVICE_PHONE = "phone";
    private static final String DEVICE_TABLET = "tablet";
    private static final String SCREEN_SMALL = "small";
    private static final String SCREEN_NORMAL = "normal";
    private static final String SCREEN_LARGE = "large";
    private static final String SCREEN_XLARGE = "xlarge";
    private static final String SCREEN_LONG = "long";
    private static final String UNKNOWN = "unknown";
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'Z";
    /**
     * Written by the worker thread in initializeGooglePlayAdId. It stays null until a lookup
     * finishes, or after a lookup fails, and becomes "unknow" when the lookup returns a null ID.
     */
    private static String googlePlayAdId;
    private static boolean isInitGooglePlayAdId;
    /**
     * SPUtil key under which the last OAID reported by OaidHelper is stored, so the next launch
     * has a value before the callback arrives.
     */
    public static final String KG_SDK_OAID = "kg_sdk_oaid";
    /**
     * In-memory OAID: first loaded from SPUtil, then replaced when the OaidHelper callback reports
     * a different non-empty value.
     */
    private static String oaid;

    /**
     * Accepts directory names made of "cpu" followed only by digits. "cpu0" and "cpu12" pass,
     * "cpufreq" fails at 'f', and a bare "cpu" passes because the digit loop never runs.
     * getNumberOfCPUCores counts these entries as a last resort.
     */
    private static final FileFilter CPU_FILTER = new FileFilter() {
        public boolean accept(File pathname) {
            String path = pathname.getName();
            if (path.startsWith("cpu")) {
                for (int i = 3; i < path.length(); i++) {
                    if (!Character.isDigit(path.charAt(i))) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    };

    /**
     * Empty means /proc/cpuinfo has not yet been read successfully; getCpuType fills it once and
     * then reuses it.
     */
    private static String CPU_TYPE = "";
    /**
     * Integer.MIN_VALUE marks "not computed yet". After getCPUMaxFreqKHz runs, it holds the
     * highest frequency found in kHz, or -1 when none could be read.
     */
    private static int CPU_MAX_FREQ_KHZ = Integer.MIN_VALUE;
    /**
     * -1 until getRomGB runs; afterwards a power of two that is at least 1.
     */
    public static int ROM_GB = -1;
    /**
     * These strings are filled by the init methods called from initDeviceInfo; an empty value
     * means that step has not run yet. CLIENT_IP is only set on Wi-Fi or mobile networks.
     */
    public static String BATTERY_INFO = "";
    public static String NETWORK_INFO = "";
    public static String RESOLUTION_INFO = "";
    public static String DISPLAY_SIZE = "";
    public static String CLIENT_IP = "";

    public KGDevice() {
    }

    /**
     * A null context is logged and yields null instead of throwing.
     */
    public static String getPackageName(Context context) {
        if (null != context) {
            return context.getPackageName();
        } else {
            Log.e(LOG_TAG, "Unable to get the package name of this application.");
            return null;
        }
    }

    /**
     * Any failure, including a null context, is caught and reported as "unknown".
     */
    public static String getGameVersionName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return UNKNOWN;
        }
    }

    /**
     * Integer.MIN_VALUE on failure, so callers can tell "no version" apart from any real code.
     */
    public static int getGameVersionCode(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Returns the model string. The int overload below instead classifies the screen as phone or
     * tablet.
     */
    public static String getDeviceType() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    public static String getOsName() {
        return OS_ANDROID;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getLanguage(Locale locale) {
        return locale.getLanguage();
    }

    public static String getCountryCode(Locale locale) {
        return locale.getCountry();
    }

    /**
     * Masks the size bits of Configuration.screenLayout. Small and normal map to "phone", large
     * and xlarge to "tablet", and an undefined size to "unknown".
     */
    public static String getDeviceType(int screenLayout) {
        int device = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (device) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return DEVICE_PHONE;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return DEVICE_TABLET;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Returns null when the settings lookup throws, for example on a null context.
     */
    public static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stays "unknown" unless READ_PHONE_STATE is granted. A SecurityException from getDeviceId is
     * caught, and the "unknown" value is returned.
     */
    public static String getAndroidIMEI(Context context) {
        String imei = UNKNOWN;

        try {
            if (checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                imei = tm.getDeviceId();
            }

            return imei;
        } catch (SecurityException e) {
            e.printStackTrace();
            return imei;
        }
    }

    /**
     * Only SecurityException is caught here; other exceptions, such as those from a null context
     * or a missing Wi-Fi service, reach the caller.
     */
    public static String getMacAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            return info.getMacAddress();
        } catch (SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same size mask as getDeviceType(int), but returns the size name itself, e.g.
     * SCREENLAYOUT_SIZE_LARGE gives "large".
     */
    public static String getScreenSize(int screenLayout) {
        int size = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (size) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return SCREEN_SMALL;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return SCREEN_NORMAL;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return SCREEN_LARGE;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return SCREEN_XLARGE;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Reads the long-screen bits: LONG_NO gives "normal", LONG_YES gives "long", undefined gives
     * "unknown".
     */
    public static String getScreenOrientation(int screenLayout) {
        int orientation = screenLayout & Configuration.SCREENLAYOUT_LONG_MASK;
        switch (orientation) {
            case Configuration.SCREENLAYOUT_LONG_NO:
                return SCREEN_NORMAL;
            case Configuration.SCREENLAYOUT_LONG_YES:
                return SCREEN_LONG;
            default:
                return UNKNOWN;
        }
    }

    /**
     * Buckets densityDpi: 0 is "unknown", below 140 is "low", 140 to 200 is "medium", above 200 is
     * "high". For example, 120 gives low, 160 medium and 240 high.
     */
    public static String getScreenDensity(DisplayMetrics dm) {
        int dpi = dm.densityDpi;
        if (dpi == 0) {
            return UNKNOWN;
        } else if (dpi < 140) {
            return RESOLUTION_LOW;
        } else {
            return dpi > 200 ? RESOLUTION_HIGH : RESOLUTION_MEDIUM;
        }
    }

    /**
     * The pixel count as text, or null with a log entry when no metrics are given.
     */
    public static String getDisplayWidth(DisplayMetrics dm) {
        if (null != dm) {
            return dm.widthPixels + "";
        } else {
            Log.e(LOG_TAG, "Unable to get the display width.");
            return null;
        }
    }

    public static String getDisplayHeight(DisplayMetrics dm) {
        if (null != dm) {
            return dm.heightPixels + "";
        } else {
            Log.e(LOG_TAG, "Unable to get the display height.");
            return null;
        }
    }

    /**
     * The pattern prints a literal 'T', a literal 'Z' and then the numeric zone offset, so the
     * text ends like "Z+0800". The default locale is used, so digits follow the device locale.
     */
    public static String dateFormat(long mills) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        return simpleDateFormat.format(mills);
    }

    /**
     * Formats the currently available RAM with the platform's size formatter. Any failure returns
     * null.
     */
    public static String getAvailableMemory(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            return Formatter.formatFileSize(context, memoryInfo.availMem);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same figure as getAvailableMemory, but taken through the SDK's activity and without a catch,
     * so failures reach the caller.
     */
    public static String getSystemAvailableMemorySize() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) KGSDK.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        return formatFileSize(memoryInfo.availMem);
    }

    /**
     * Unit style and locale come from the SDK activity passed to Formatter.
     */
    public static String formatFileSize(long size) {
        return Formatter.formatFileSize(KGSDK.getInstance().getContext(), size);
    }

    /**
     * The first UUID built is saved and returned on every later call, and across launches, until
     * the preferences are cleared.
     */
    public static String getDeviceUUID(Context ctx) {
        String uuid = loadDeviceUUID(ctx);
        if (TextUtils.isEmpty(uuid)) {
            uuid = buildDeviceUUID(ctx);
            saveDeviceUUID(ctx, uuid);
        }

        return uuid;
    }

    /**
     * Hashes the Android ID with KGUtils.md5. When the ID equals the fixed literal, a freshly
     * created random UUID is hashed instead, so on such devices only the saved copy keeps the
     * value stable.
     */
    private static String buildDeviceUUID(Context context) {
        String androidId = getAndroidId(context);
        return "9774d56d682e549c".equals(androidId) ? KGUtils.md5(KGUtils.createUuid()) : KGUtils.md5(androidId);
    }

    /**
     * apply() writes to disk asynchronously; the in-memory preferences see the value at once.
     */
    private static void saveDeviceUUID(Context context, String uuid) {
        context.getSharedPreferences("com.lorlabex.sdk", Context.MODE_PRIVATE).edit().putString("kg_device_uuid", uuid).apply();
    }

    private static String loadDeviceUUID(Context context) {
        return context.getSharedPreferences("com.lorlabex.sdk", Context.MODE_PRIVATE).getString("kg_device_uuid", null);
    }

    /**
     * Returns the cached ID first. Otherwise it returns the stored ID and refreshes it in the
     * background. With nothing stored it returns "unknow" without starting a lookup, so the first
     * fetch has to come from a direct initializeGooglePlayAdId call.
     */
    public static String getGooglePlayAdId(final Context context) {
        try {
            if (googlePlayAdId != null) {
                return googlePlayAdId;
            } else {
                String adId = context.getSharedPreferences("com.lorlabex.sdk", Context.MODE_PRIVATE).getString("kg_googleplay_adid", null);
                if (adId != null) {
                    initializeGooglePlayAdId(context);
                    return adId;
                } else {
                    return "unknow";
                }
            }
        } catch (Exception e) {
            return "unknow";
        }
    }

    /**
     * Calls AdvertisingIdClient through reflection on a new thread, because getAdvertisingIdInfo
     * blocks. A non-null ID is cached and stored in preferences. A null ID becomes "unknow" and is
     * not stored. An exception leaves the field null, so a later call tries again. Each call made
     * while the field is still null starts another thread.
     */
    public static void initializeGooglePlayAdId(final Context context) {
        if (googlePlayAdId != null) {
            return;
        }

        (new Thread(new Runnable() {
            public void run() {
                try {
                    Object adIdInfo = ReflectionUtils.invokeStaticMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient", "getAdvertisingIdInfo", new Class[]{Context.class}, context);
                    KGDevice.googlePlayAdId = (String)ReflectionUtils.invokeInstanceMethod(adIdInfo, "getId", null, new Object[0]);
                    if (KGDevice.googlePlayAdId != null) {
                        context.getSharedPreferences("com.lorlabex.sdk", Context.MODE_PRIVATE).edit().putString("kg_googleplay_adid", KGDevice.googlePlayAdId).apply();
                    } else {
                        KGDevice.googlePlayAdId = "unknow";
                    }
                } catch (Exception e) {
                    Log.w(KGDevice.LOG_TAG, "[KGDevice|initializeGooglePlayAdId|run]", e);
                }

            }
        })).start();
    }

    public static boolean checkPlayServices(Context context) {
        try {
            // Any other status, or an exception, gives false.
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            Log.w(LOG_TAG, "[checkPlayServices]==> failed", e);
            return false;
        }
    }

    /**
     * Uses the raw offset, which ignores daylight saving; a zone eight hours ahead gives "+08:00".
     */
    public static String getCurrentTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        return createGmtOffsetString(false, true, tz.getRawOffset());
    }

    /**
     * Converts milliseconds to whole minutes, then splits them into hours and minutes. For
     * example, -12600000 ms is -210 min: the sign becomes '-', 210/60 = 3 and 210%60 = 30, giving
     * "-03:30", or "GMT-03:30" with includeGmt. A capacity of 9 fits "GMT+hh:mm".
     */
    private static String createGmtOffsetString(boolean includeGmt, boolean includeMinuteSeparator, int offsetMillis) {
        int offsetMinutes = offsetMillis / 60000;
        char sign = '+';
        if (offsetMinutes < 0) {
            sign = '-';
            offsetMinutes = -offsetMinutes;
        }

        StringBuilder builder = new StringBuilder(9);
        if (includeGmt) {
            builder.append("GMT");
        }

        builder.append(sign);
        appendNumber(builder, 2, offsetMinutes / 60);
        if (includeMinuteSeparator) {
            builder.append(':');
        }

        appendNumber(builder, 2, offsetMinutes % 60);
        return builder.toString();
    }

    /**
     * Left-pads with zeros to count digits, so 5 becomes "05". Longer values are appended whole,
     * not cut.
     */
    private static void appendNumber(StringBuilder builder, int count, int value) {
        String string = Integer.toString(value);

        for(int i = 0; i < count - string.length(); ++i) {
            builder.append('0');
        }

        builder.append(string);
    }

    /**
     * A null permission is reported as not granted.
     */
    public static boolean checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            return false;
        } else {
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * The grant result comes back to the activity's onRequestPermissionsResult with this request
     * code.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 1;

    /**
     * A null permission is ignored. The request is asynchronous, so this returns before the user
     * answers.
     */
    public static void requestPermissions(Activity activity, String permission) {
        if (null != permission) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{ permission },
                    REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * On Android 9+ it reads the APK signers from SigningInfo. If that fails, or on older
     * releases, it falls back to the GET_SIGNATURES list. Only the first signature is hashed with
     * MD5 and printed as colon-separated uppercase hex pairs. Any failure returns "error".
     */
    public static String getAndroidKeyStoreMD5() {
        try {
            Context context = KGSDK.getInstance().getContext().getApplicationContext();
            Signature[] signatures = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    PackageInfo packageInfo = context
                            .getPackageManager()
                            .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                    SigningInfo signingInfo = packageInfo.signingInfo;
                    signatures = signingInfo.getApkContentsSigners();
                } catch (Exception e) {
                    Log.w(LOG_TAG, "[KGDevice|getAndroidKeyStoreMD5]==> not found PackageManager.signingInfo", e);
                }
            }

            if (signatures == null) {
                PackageInfo packageInfo = context
                        .getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                signatures = packageInfo.signatures;
            }

            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(signatures[0].toByteArray());
            byte[] bytes = digest.digest();
            StringBuilder builder = new StringBuilder(bytes.length * 2 + 16);
            int i = 0;

            for (int length = bytes.length; i < length; ++i) {
                // The "& 15" drops sign extension. For byte 0xFF (-1), ">> 4" gives -1, and
                // masking gives 15, i.e. 'F'.
                builder.append("0123456789ABCDEF".charAt(bytes[i] >> 4 & 15));
                builder.append("0123456789ABCDEF".charAt(bytes[i] & 15));
                builder.append(':');
            }

            // Removes the trailing colon, so a 16-byte digest becomes 47 characters such as
            // "0A:FF:...".
            if (builder.length() > 0) {
                builder.setLength(builder.length() - 1);
            }

            String result = builder.toString();
            return result;
        } catch (Exception e) {
            Log.w(LOG_TAG, "[KGDevice|getAndroidKeyStoreMD5]==> get keystore md5 failed", e);
            return "error";
        }
    }

    /**
     * 检测设备的性能等级
     * @return 返回的设备性能等级, 0: 低, 1: 中, 2: 高, -1: 未知
     */
    public static int judgeDeviceLevel() {
        // Stays -1 only when the memory or CPU check throws.
        int deviceLevel = -1;
        try {
            int ramLevel = judgeMemory();
            int cpuLevel = judgeCPU();
            // RAM level 0 or 1 (up to 3000 MB) or CPU level 0 (up to 1600 MHz) gives 0. With RAM
            // level 2, CPU level 0 is already caught above, so the result is always 1. For more
            // RAM, CPU level 2 or 3 gives 2, otherwise 1. An unknown frequency of -1 kHz becomes 0
            // MHz, so it counts as CPU level 0.
            if (ramLevel == 0 || ramLevel == 1 || cpuLevel == 0) {
                deviceLevel = 0;
            } else if (ramLevel == 2 && cpuLevel >= 1) {
                deviceLevel = 1;
            } else if (ramLevel > 2) {
                if (cpuLevel > 1) {
                    deviceLevel = 2;
                } else {
                    deviceLevel = 1;
                }
            }

            KGLog.i("[sdk-log]", "[KGDevice|judgeDeviceLevel]==> device level: ", deviceLevel);
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[KGDevice|judgeDeviceLevel]==> Unable to obtain device level", e);
        }

        return deviceLevel;
    }

    private static int judgeCPU() {
        // Integer division converts kHz to MHz, then buckets it: up to 1600 is 0, up to 2000 is 1,
        // up to 2500 is 2, otherwise 3. For example, 2841600 kHz is 2841 MHz, which gives 3.
        int cpuFrequency = getCPUMaxFreqKHz();
        int frequencyMHz = cpuFrequency / 1000;
        if (frequencyMHz <= 1600) {
            return 0;
        } else if (frequencyMHz <= 2000) {
            return 1;
        } else {
            return frequencyMHz <= 2500 ? 2 : 3;
        }
    }

    /**
     * Keeps only the last line of /proc/cpuinfo and uses its value when it mentions "Hardware";
     * otherwise, or on an I/O error, it falls back to Build.HARDWARE.
     */
    public static String getHardWare() {
        String line = null;
        String result = "";

        try {
            FileReader fileReader = new FileReader("/proc/cpuinfo");
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            // the last line of /proc/cpuinfo usually holds the "Hardware" entry
            while ((line = bufferedReader.readLine()) != null) {
                result = line;
            }
            bufferedReader.close();

            if (!TextUtils.isEmpty(result) && result.contains("Hardware")) {
                // The limit of 2 splits only at the first colon-plus-whitespace, so "Hardware :
                // A:B" yields "A:B".
                String[] parts = result.split(":\\s+", 2);
                result = parts[1];
            } else {
                result = Build.HARDWARE;
            }
        } catch (IOException e) {
            result = Build.HARDWARE;
            KGLog.w("[sdk-log]", "[KGDevice|getHardWare]==> get hardware info failed", e);
        }

        return result;
    }

    /**
     * Takes the value after the first ":" plus whitespace on the first line of /proc/cpuinfo and
     * caches it. An I/O error returns "" and leaves the cache empty, so the next call reads the
     * file again.
     */
    public static String getCpuType() {
        try {
            if (TextUtils.isEmpty(CPU_TYPE)) {
                FileReader fileReader = new FileReader("/proc/cpuinfo");
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                String line = bufferedReader.readLine();
                bufferedReader.close();
                String[] parts = line.split(":\\s+", 2);

                CPU_TYPE = parts[1];
            }

            return CPU_TYPE;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Empty until initGPUType restores a value from SPUtil or reads the GL renderer string.
     */
    private static String GPU_TYPE = "";
    public static final String SP_GPU_TYPE = "GPU_TYPE_SP";

    /**
     * The GL lookup is asynchronous, so without a stored value the first call returns "". A later
     * call sees the renderer once the surface has been created.
     */
    public static String getGPUType() {
        if (TextUtils.isEmpty(GPU_TYPE)) {
            initGPUType();
        }

        return GPU_TYPE;
    }

    /**
     * A stored value is used right away, but a fresh lookup always follows. A 1x1 GL surface view
     * is added to the current activity's content view, reads GL_RENDERER when its surface is
     * created, stores the result, and is then removed. It needs an activity with a content view;
     * failures are only logged.
     */
    private static void initGPUType() {
        if (!TextUtils.isEmpty(GPU_TYPE)) {
            return;
        }

        final Activity activity = KGTools.getActivity();
        String cached = SPUtil.getStr(activity, SP_GPU_TYPE, "");
        if (!TextUtils.isEmpty(cached)) {
            GPU_TYPE = cached;
        }

        try {
            final ViewGroup viewGroup = activity.findViewById(android.R.id.content);
            // Posting runs addView on the view's UI thread and after any pending layout work.
            viewGroup.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Inserted at index 0 with 1x1 layout params, so the probe surface stays
                        // small. The listener runs on the GL render thread.
                        viewGroup.addView(new DemoGLSurfaceView(activity, new DemoGLSurfaceView.OnCompleteListener() {
                            public void complete(final GLSurfaceView view, GL10 gl) {
                                try {
                                    GPU_TYPE = gl.glGetString(GL10.GL_RENDERER);
                                    SPUtil.putSync(activity, SP_GPU_TYPE, GPU_TYPE);
                                } catch (Throwable throwable) {
                                    KGLog.w("[sdk-log]", "[DeviceUtils|initGPUType]==> gl.glGetString(GL10.GL_RENDERER) failed ", throwable);
                                }

                                // complete() runs on the GL thread, and view-hierarchy changes
                                // must happen on the UI thread, so the removal is posted back.
                                viewGroup.post(new Runnable() {
                                    public void run() {
                                        try {
                                            viewGroup.removeView(view);
                                        } catch (Throwable throwable) {
                                            KGLog.w("[sdk-log]", "[DeviceUtils|initGPUType]==> removeView failed ", throwable);
                                        }

                                    }
                                });
                            }
                        }), 0, new ViewGroup.LayoutParams(1, 1));
                    } catch (Throwable throwable) {
                        KGLog.w("[sdk-log]", "[DeviceUtils|initGPUType]==> create DemoGLSurfaceView failed ", throwable);
                    }

                }
            });
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[DeviceUtils|initGPUType]==> get gpu type failed ", e);
        }

    }

    /**
     * Reads cpuinfo_max_freq for each core and keeps the largest value. For example, files holding
     * "1804800" and "2841600" give 2841600 kHz. If no core file gives a value, it falls back to
     * the "cpu MHz" line of /proc/cpuinfo times 1000. The result, including -1 after an
     * IOException, is cached for later calls.
     */
    public static int getCPUMaxFreqKHz() {
        if (CPU_MAX_FREQ_KHZ != Integer.MIN_VALUE) {
            return CPU_MAX_FREQ_KHZ;
        } else {
            int maxFreq = -1;

            try {
                for(int i = 0; i < getNumberOfCPUCores(); ++i) {
                    String path = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq";
                    File file = new File(path);
                    if (file.exists() && file.canRead()) {
                        byte[] buffer = new byte[128];
                        FileInputStream stream = new FileInputStream(file);

                        try {
                            stream.read(buffer);

                            int end;
                            // Collects the leading digits so the trailing newline is not passed to
                            // parseInt.
                            for (end = 0; Character.isDigit(buffer[end]) && end < 128; ++end) {
                            }

                            String text = new String(buffer, 0, end);
                            int freq = Integer.parseInt(text);
                            if (freq > maxFreq) {
                                maxFreq = freq;
                            }
                        } catch (NumberFormatException e) {
                            KGLog.w("[sdk-log]", "[KGDevice|getCPUMaxFreqKHz]==> Fall through and use /proc/cpuinfo.");
                        } finally {
                            stream.close();
                        }
                    }
                }

                // If getNumberOfCPUCores returned -1, the loop never ran, so this fallback is the
                // only source.
                if (maxFreq == -1) {
                    FileInputStream cpuInfoStream = new FileInputStream("/proc/cpuinfo");

                    try {
                        // A missing key makes parseFileForValue return -1, so this gives -1000
                        // kHz. That is not greater than -1, so maxFreq stays -1.
                        int mhz = parseFileForValue("cpu MHz", cpuInfoStream);
                        int freqKHz = mhz * 1000;
                        if (freqKHz > maxFreq) {
                            maxFreq = freqKHz;
                        }
                    } catch (Exception e) {
                        KGLog.w("[sdk-log]", "[KGDevice|getCPUMaxFreqKHz]==> read cpu info failed from /proc/cpuinfo", e);
                    } finally {
                        cpuInfoStream.close();
                    }
                }
            } catch (IOException e) {
                KGLog.w("[sdk-log]", "[KGDevice|getCPUMaxFreqKHz]==> calculate cpu freq failed", e);
                CPU_MAX_FREQ_KHZ = -1;
                return CPU_MAX_FREQ_KHZ;
            } catch (Throwable e) {
                CPU_MAX_FREQ_KHZ = maxFreq;
                throw e;
            }

             CPU_MAX_FREQ_KHZ = maxFreq;
             return CPU_MAX_FREQ_KHZ;
        }
    }

    /**
     * Tries the "possible" range file, then "present", then counts cpuN directories. A null
     * listFiles result raises a NullPointerException, which, like a SecurityException, gives -1.
     */
    public static int getNumberOfCPUCores() {
        try {
            int cores = getCoresFromFileInfo("/sys/devices/system/cpu/possible");
            if (cores == -1) {
                cores = getCoresFromFileInfo("/sys/devices/system/cpu/present");
            }

            if (cores == -1) {
                cores = (new File("/sys/devices/system/cpu/")).listFiles(CPU_FILTER).length;
            }

            return cores;
        } catch (SecurityException e) {
            return -1;
        } catch (NullPointerException e) {
            return -1;
        }
    }

    /**
     * Parses only the first line. Any I/O error gives -1, and the stream is closed in every case.
     */
    private static int getCoresFromFileInfo(String fileLocation) {
        FileInputStream is = null;

        try {
            is = new FileInputStream(fileLocation);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line = reader.readLine();
            reader.close();
            return getCoresFromFileString(line);
        } catch (IOException e) {
            return -1;
        } finally {
            KGTools.closeIO(is);
        }
    }

    /**
     * Accepts only a whole line of the form "0-N" and returns N+1, so "0-7" gives 8. A single-core
     * "0" or a list like "0-3,5" gives -1, and the caller moves on to the next source.
     */
    private static int getCoresFromFileString(String str) {
        if (str == null || !str.matches("0-[\\d]+$")) {
            return -1;
        } else {
            return Integer.parseInt(str.substring(2)) + 1;
        }
    }

    /**
     * Converts total bytes to MiB and buckets them: up to 2000 is 0, 3000 is 1, 4000 is 2, 6000 is
     * 3, otherwise 4. For example, 5905580032 bytes is 5632 MiB, which gives 3.
     */
    private static int judgeMemory() {
        long memory = getTotalMemory() / 1048576L;
        if (memory <= 2000L) {
            return 0;
        } else if (memory <= 3000L) {
            return 1;
        } else if (memory <= 4000L) {
            return 2;
        } else {
            return memory <= 6000L ? 3 : 4;
        }
    }

    /**
     * No catch here; judgeDeviceLevel's handler covers failures such as a missing SDK activity.
     */
    public static long getTotalMemory() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager)KGSDK.getInstance().getContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    /**
     * Sums free space across KGSDCardHelper entries in MiB, truncating each entry separately. If
     * anything throws, the sum gathered so far is returned, or 0 if nothing was gathered.
     */
    public static long getRemainingStorageMB() {
        long remainingMB = 0L;

        try {
            List<KGSDCardHelper.SDCardInfo> sdCardInfos = KGSDCardHelper.getSDCardInfo();
            if (!sdCardInfos.isEmpty()) {
                for (KGSDCardHelper.SDCardInfo info : sdCardInfos) {
                    remainingMB += info.getAvailableSize() / 1024L / 1024L;
                }
            }
        } catch (Throwable e) {
            KGLog.w("[sdk-log]", "getRemainingStorageMB " + e.getMessage());
        }

        return remainingMB;
    }

    // Finds textToMatch at the start of a line and parses the number that follows it
    private static int parseFileForValue(String textToMatch, FileInputStream stream) {
        // Only a single read of up to 1024 bytes is searched, so keys past the first chunk are
        // never found. The result is -1 when the key is absent or on an I/O or number error.
        byte[] buffer = new byte[1024];

        try {
            int numRead = stream.read(buffer);

            for (int i = 0; i < numRead; ++i) {
                // A match may start at the first byte or right after a newline (10); the index
                // then moves past the newline. Once every character of textToMatch matches, the
                // value is parsed starting from the last matched byte.
                if (buffer[i] == 10 || i == 0) {
                    if (buffer[i] == 10) {
                        ++i;
                    }

                    for (int j = i; j < numRead; ++j) {
                        int textIndex = j - i;
                        if (buffer[j] != textToMatch.charAt(textIndex)) {
                            break;
                        }

                        if (textIndex == textToMatch.length() - 1) {
                            return extractValue(buffer, j);
                        }
                    }
                }
            }
        } catch (IOException e) {
        } catch (NumberFormatException e) {
        }

        return -1;
    }

    /**
     * Scans from pos to the end of the line for the first digit and parses the run of digits that
     * follows. For "cpu MHz : 1800.000" it stops at '.' and returns 1800. The 0 argument is the
     * high byte, so each byte becomes one char.
     */
    private static int extractValue(byte[] array, int pos) {
        int valueStart;
        for (valueStart = pos; valueStart < array.length && array[valueStart] != 10; ++valueStart) {
            if (Character.isDigit(array[valueStart])) {
                int valueEnd;
                for (valueEnd = valueStart + 1; valueEnd < array.length && Character.isDigit(array[valueEnd]); ++valueEnd) {
                }

                String str = new String(array, 0, valueStart, valueEnd - valueStart);
                return Integer.parseInt(str);
            }
        }

        return -1;
    }

    /**
     * The battery, display and network steps need KGSDK's activity, and the OAID and GPU steps
     * need KGTools' activity. The OAID and GPU values arrive later through callbacks, so they may
     * still be missing when this returns.
     */
    public static void initDeviceInfo() {
        getRomGB();
        initBatteryInfo();
        initDisplayInfo();
        getCPUMaxFreqKHz();
        getSimpleNetworkType();
        obtainOaid();
        initGPUType();
    }

    /**
     * Adds the total sizes of mounted external storage and the system partition, each truncated to
     * whole GiB, then rounds up to a power of two. For example, 110 + 4 = 114 GiB gives 128, and a
     * total of 0 gives 1. A failing step just adds nothing.
     */
    @SuppressLint("MissingPermission")
    private static int getRomGB() {
        if (ROM_GB < 0) {
            int gb = 0;
            try {
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    File externalDir = Environment.getExternalStorageDirectory();
                    StatFs statFs = new StatFs(externalDir.getPath());
                    gb += (long) statFs.getBlockSize() * statFs.getBlockCount() / 1024 / 1024 / 1024;
                }
            } catch (Exception e) {
                KGLog.e(LOG_TAG, "[KGDevice|getRomGB]==> failed-1", e);
            }

            try {
                File rootFile = Environment.getRootDirectory();
                StatFs sf = new StatFs(rootFile.getPath());
                gb += (long) sf.getBlockSize() * sf.getBlockCount() / 1024 / 1024 / 1024;
            } catch (Exception e) {
                KGLog.e(LOG_TAG, "[KGDevice|getRomGB]==> failed-2", e);
            }

            // round up to the next power of two
            ROM_GB = 1;
            while (ROM_GB < gb) {
                ROM_GB *= 2;
            }
            KGLog.i(LOG_TAG, "[KGDevice|getRomGB]==> init rom_gb: ", ROM_GB);
        }

        return ROM_GB;
    }

    /**
     * Registers a no-op receiver for the sticky battery broadcast. The call returns the last
     * broadcast at once; technology and voltage are read from it, and then the receiver is
     * unregistered. The result looks like "Li-ion 4200 mAh", and a missing technology extra prints
     * as "null".
     */
    private static void initBatteryInfo() {
        if (!TextUtils.isEmpty(BATTERY_INFO)) {
            return;
        }

        Activity context = KGSDK.getInstance().getContext();
        String technology = UNKNOWN;
        int voltage = 0;
        try {
            BroadcastReceiver myBatteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                }
            };
            Intent batteryIntent = null;
            // Android 13 added the overload that takes an export flag; older releases only have
            // the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                batteryIntent = context.getApplicationContext().registerReceiver(myBatteryReceiver,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED), Context.RECEIVER_EXPORTED);
            } else {
                batteryIntent = context.getApplicationContext().registerReceiver(myBatteryReceiver,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
            technology = batteryIntent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
            context.getApplicationContext().unregisterReceiver(myBatteryReceiver);
        } catch (Exception e) {
            // The voltage keeps whatever value it had reached before the failure.
            technology = UNKNOWN;
        }

        BATTERY_INFO = technology + " " + voltage + " mAh";
        KGLog.i(LOG_TAG, "[KGDevice|initBatteryInfo]==> init battery: ", BATTERY_INFO);
    }

    /**
     * Uses the real size, including system bars, and stores height before width. At 1080x2400 with
     * 400 dpi on both axes, the text is "2400*1080 (~400 ppi density)", and the diagonal is
     * sqrt(2.7² + 6.0²) ≈ 6.58, shown as "6.6 inches".
     */
    private static void initDisplayInfo() {
        if (!TextUtils.isEmpty(RESOLUTION_INFO)) {
            return;
        }

        try {
            Display display = KGSDK.getInstance().getContext().getWindowManager().getDefaultDisplay();

            Point outPoint = new Point();
            display.getRealSize(outPoint);
            DisplayMetrics outDm = new DisplayMetrics();
            display.getRealMetrics(outDm);

            RESOLUTION_INFO = outPoint.y + "*" + outPoint.x + " (~" + Math.round(outDm.xdpi) + " ppi density)";
            double size = Math.sqrt(Math.pow(outPoint.x / outDm.xdpi, 2) + Math.pow(outPoint.y / outDm.ydpi, 2));
            // "#.0" always prints one decimal and no leading zero below 1, so 0.8 becomes ".8
            // inches".
            DecimalFormat decimalFormat = new DecimalFormat("#.0 inches");
            DISPLAY_SIZE = decimalFormat.format(size);
        } catch (Exception e) {
            // A value set before the failure is kept; only fields still empty become "unknown".
            if (TextUtils.isEmpty(RESOLUTION_INFO)) {
                RESOLUTION_INFO = UNKNOWN;
            }
            if (TextUtils.isEmpty(DISPLAY_SIZE)) {
                DISPLAY_SIZE = UNKNOWN;
            }
        }

        KGLog.i_F(LOG_TAG, "[KGDevice|initDisplayInfo]==> resolution:{0}, display:{1}", RESOLUTION_INFO, DISPLAY_SIZE);
    }

    @SuppressLint("MissingPermission")
    private static void getSimpleNetworkType() {
        if (!TextUtils.isEmpty(NETWORK_INFO)) {
            return;
        }

        try {
            Activity context = KGSDK.getInstance().getContext();
            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo == null) {
                NETWORK_INFO = "no network";
            } else {
                int networkTypeId = networkInfo.getType();
                if (networkTypeId == ConnectivityManager.TYPE_WIFI) {
                    NETWORK_INFO = "wifi";
                    try {
                        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        // WifiInfo packs the address as an int with the first octet in the lowest
                        // byte; intIP2StringIP unpacks it.
                        int ipAddress = wifiInfo.getIpAddress();
                        CLIENT_IP = intIP2StringIP(ipAddress);
                    } catch (Exception e) {
                        KGLog.w("[sdk-log]", "[KGDevice|getSimpleNetworkType]==> get wifi ip failed", e);
                    }
                } else if (networkTypeId == ConnectivityManager.TYPE_MOBILE) {
                    int mobileTypeId = networkInfo.getSubtype();
                    String mobileTypeName = networkInfo.getSubtypeName();
                    if (mobileTypeId == TelephonyManager.NETWORK_TYPE_NR) {
                        NETWORK_INFO = "5G/" + mobileTypeName + "/" + mobileTypeId;
                    } else if (mobileTypeId == TelephonyManager.NETWORK_TYPE_LTE) {
                        NETWORK_INFO = "4G/" + mobileTypeName + "/" + mobileTypeId;
                    } else if (mobileTypeId == TelephonyManager.NETWORK_TYPE_UMTS
                            || mobileTypeId == TelephonyManager.NETWORK_TYPE_HSDPA
                            || mobileTypeId == TelephonyManager.NETWORK_TYPE_HSPA
                            || mobileTypeId == TelephonyManager.NETWORK_TYPE_HSPAP
                            || mobileTypeId == TelephonyManager.NETWORK_TYPE_TD_SCDMA
                            || mobileTypeId == TelephonyManager.NETWORK_TYPE_EVDO_0
                            || mobileTypeId == TelephonyManager.NETWORK_TYPE_EVDO_A
                            || mobileTypeId == TelephonyManager.NETWORK_TYPE_EVDO_B
                            || mobileTypeId == TelephonyManager.NETWORK_TYPE_EHRPD
                            || mobileTypeId == TelephonyManager.NETWORK_TYPE_HSUPA) {
                        NETWORK_INFO = "3G/" + mobileTypeName + "/" + mobileTypeId;
                    } else if (mobileTypeId == TelephonyManager.NETWORK_TYPE_GPRS
                            || mobileTypeId == TelephonyManager.NETWORK_TYPE_IDEN
                            || mobileTypeId == TelephonyManager.NETWORK_TYPE_EDGE
                            || mobileTypeId == TelephonyManager.NETWORK_TYPE_CDMA
                            || mobileTypeId == TelephonyManager.NETWORK_TYPE_1xRTT
                            || mobileTypeId == TelephonyManager.NETWORK_TYPE_GSM) {
                        NETWORK_INFO = "2G/" + mobileTypeName + "/" + mobileTypeId;
                    } else {
                        NETWORK_INFO = "unknown/" + mobileTypeName + "/" + mobileTypeId;
                    }
                    try {
                        // Every non-loopback IPv4 address found overwrites CLIENT_IP, so with
                        // several interfaces the last one enumerated wins.
                        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
                        while (interfaces.hasMoreElements()) {
                            NetworkInterface next = interfaces.nextElement();
                            Enumeration<InetAddress> inetAddresses = next.getInetAddresses();
                            while (inetAddresses.hasMoreElements()) {
                                InetAddress inetAddress = inetAddresses.nextElement();
                                if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                    CLIENT_IP = inetAddress.getHostAddress();
                                }
                            }
                        }
                    } catch (SocketException e) {
                        KGLog.w("[sdk-log]", "[KGDevice|getSimpleNetworkType]==> get mobile ip failed", e);
                    }
                } else {
                    // Other transports, such as Ethernet, get this fixed text and leave CLIENT_IP
                    // unchanged.
                    NETWORK_INFO = "unknown/-1/unknown";
                }
            }
        } catch (Exception e) {
            // Any failure here, including a missing SDK activity, gives "unknown".
            NETWORK_INFO = UNKNOWN;
        }

        KGLog.i(LOG_TAG, "[KGDevice|getSimpleNetworkType]==> network: ", NETWORK_INFO);
    }

    private static String intIP2StringIP(int ip) {
        return (ip & 255) + "." +
                ((ip >> 8) & 255) + "." +
                ((ip >> 16) & 255) + "." +
                (ip >> 24 & 255);
    }

    /**
     * Publishes the stored OAID to KGUnityHelper right away, then always asks OaidHelper for a
     * fresh one. A non-empty result is stored, and it is published again only when it differs from
     * the current value. Failures are ignored, so the stored value remains.
     */
    private static void obtainOaid() {
        final Activity activity = KGTools.getActivity();
        if (TextUtils.isEmpty(oaid)) {
            oaid = SPUtil.getStr(activity, KG_SDK_OAID);
        }
        if (!TextUtils.isEmpty(oaid)) {
            KGUnityHelper.updateData("oaid", oaid);
        }
        OaidHelper.getOaid(new OaidCallback() {
            @Override
            public void onSuccess(String value) {
                if (!TextUtils.isEmpty(value)) {
                    SPUtil.putSync(activity, KG_SDK_OAID, value);
                    if (!value.equals(oaid)) {
                        oaid = value;
                        KGUnityHelper.updateData("oaid", value);
                    }
                }
            }

            @Override
            public void onFail(String error) {

            }
        });
    }

    /**
     * A GLSurfaceView whose renderer does no drawing. It exists only to hand its GL context to the
     * listener each time its surface is created.
     */
    static class DemoGLSurfaceView extends GLSurfaceView {

        DemoGLSurfaceView(Context context, final OnCompleteListener listener) {
            super(context);

            try {
                // Requests an RGBA 8888 config with no depth or stencil buffer. GLSurfaceView only
                // accepts a config chooser before setRenderer, so this call must come first.
                this.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
            } catch (Throwable throwable) {
                KGLog.w("[sdk-log]", "[DeviceUtils|DemoGLSurfaceView]==> setEGLConfigChooser failed", throwable);
            }

            try {
                this.setRenderer(new GLSurfaceView.Renderer() {

                    @Override
                    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                        if (null != listener) {
                            listener.complete(DemoGLSurfaceView.this, gl);
                        }
                    }

                    @Override
                    public void onSurfaceChanged(GL10 gl, int width, int height) {

                    }

                    @Override
                    public void onDrawFrame(GL10 gl) {

                    }
                });
            } catch (Throwable throwable) {
                KGLog.w("[sdk-log]", "[DeviceUtils|DemoGLSurfaceView]==> setRenderer failed", throwable);
            }
        }

        /**
         * Receives the view so the caller can detach it, and the GL handle on the render thread
         * while the context is current.
         */
        public interface OnCompleteListener {
            void complete(GLSurfaceView view, GL10 gl);
        }
    }

}
