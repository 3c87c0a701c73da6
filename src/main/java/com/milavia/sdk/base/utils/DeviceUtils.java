/*
 * Collects facts about the device, the app and the runtime into one shared FPDeviceInfo record and
 * a set of cached static strings, for an SDK to report. init runs getDeviceInfo on a ThreadUtil
 * worker. getDeviceInfo fills the record from system properties, /proc and /sys files, the package
 * manager, the current activity's display and the connectivity service. It then sets isInitDevice
 * and, under the class lock, replays any overrideDeviceInfo calls queued before that point. Many
 * getters store their result in the record or a static field and return the stored value once it
 * is non-empty, so later calls skip the probe. getDeviceInfos turns a subset of the record, plus
 * extension entries, into a JSON string, while helpers such as the persisted UUIDs, CPU load,
 * battery and disk figures work on their own.
 */
package com.milavia.sdk.base.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;

import com.milavia.sdk.base.FunSdk;
import com.milavia.sdk.base.log.FunLog;
import com.milavia.sdk.base.utils.thread.ThreadUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONObject;

/**
 * Utility holder with only static methods and fields, so all state here is shared by the whole
 * process.
 */
public final class DeviceUtils {

    /**
     * Callback for results that arrive later or on another thread; the value type depends on the
     * caller: a String from getGaid and initGPUType, a boxed Integer from getDeviceLevel.
     */
    public interface OnCompleteListener {
        void onComplete(Object value);
    }

    /**
     * Mutable record of device facts; the single instance mDeviceData is handed out by reference,
     * and its public fields are written from the init worker, the advertising-ID worker and the GL
     * thread.
     */
    public final static class FPDeviceInfo {
        public String androidId;
        /**
         * IMEI number
         */
        public String imei;//IMEI
        /**
         * Built by getDeviceTimeZone from the zone's raw offset, so daylight saving time is not
         * reflected.
         */
        public String timeZone;// +08:00
        public String deviceLang;//zh
        public String deviceType;// Build.MODEL
        public String deviceModelCode;// Build.DEVICE
        /**
         * getDeviceInfo stores the Android ID here, not the persisted hash from getDeviceId.
         */
        public String deviceId;
        public String deviceUUID;
        public String os;//android
        /**
         * Holds Build.VERSION.SDK_INT as a decimal string.
         */
        public String osVersion;//29,请使用编号
        public String ramGB; //内存大小，单位GB
        /**
         * getTotalMemorySize reads this back with Long.parseLong, so it must stay a plain integer
         * string or that call throws.
         */
        public String romGB;// 磁盘大小, 单位GB
        /**
         * Raw text from cpu0's max-frequency file, trimmed, or "N/A" when the read fails; it is
         * not parsed to a number.
         */
        public String cpuMaxFreqKHz;// CPU最大主频,单位kHz
        public String cpuType;// CPU型号
        public String gpuType;// GPU类型 Adreno (TM) 420
        public boolean isEmulate;// device is emulate
        public boolean isRoot;//device is rooted
        public String graphicsAPI;// 图形渲染API
        /**
         * Set to "" first by getDeviceInfo, then replaced by initSimpleNetworkType.
         */
        public String networkInfo; //2g,3g,4g,5g,wifi,none,unknown
        /**
         * Written either from getDeviceLevel's measurement or by overrideDeviceInfo when the
         * override value is an Integer.
         */
        public int deviceLevel_int;// [-1:unknown, 0:低端机, 1:中端机, 2:高端机]

        public String density; //屏幕密度
        /**
         * getDeviceInfo fills this from getScreenResolution, so it holds "height*width" and not
         * the diagonal that getDisplaySize returns.
         */
        public String displaySize; //屏幕分辨率 高*宽
        public String batteryInfo; //电池信息 Li-ion 38%
        public String gaid; //谷歌广告ID
        public String oaid;//OAID
        /**
         * String form of the same level as deviceLevel_int; overrideDeviceInfo can change this one
         * on its own when its value is not an Integer.
         */
        public String deviceLevel;//[-1:unknown, 0:低端机, 1:中端机, 2:高端机]
        public String resolutionInfo; //分辨率信息  640*480 (~320 ppi density)
        /**
         * Written by initSimpleNetworkType: the Wi-Fi address, the last non-loopback IPv4 address
         * found, or "" on failure or with no network.
         */
        public String clientIP;//本机IP
        public String outClientIP = "0.0.0.0";//the client ip on server
        /**
         * Time in milliseconds of the last successful battery read; with a non-zero voltage it
         * makes a 60-second cache in getBatteryInfo.
         */
        public long lastTime = 0;
        /**
         * When non-zero, getFPCurrentTimeMillis returns this plus SystemClock.elapsedRealtime(),
         * so it must hold the offset between UTC milliseconds and elapsed realtime.
         */
        public long timeCalibration = 0;
        /**
         * Holds the battery capacity percentage from BatteryManager, not a voltage; zero means no
         * reading yet and turns off the cache.
         */
        public int voltage = 0;
    }

    /**
     * Extra key/value pairs that getDeviceInfos writes after its fixed keys.
     */
    private static final Map<String, Object> sApiDeviceInfoExt = new HashMap<>();
    /**
     * The one shared record; getDeviceInfo returns this same instance every time, so callers see
     * later writes to it.
     */
    private static final FPDeviceInfo mDeviceData = new FPDeviceInfo();
    /**
     * The four display strings below are filled together by initDisplayInfo, and a non-empty
     * RESOLUTION_INFO marks that work as done.
     */
    private static String RESOLUTION_INFO;
    private static String DISPLAY_SIZE;
    private static String SCREEN_RESOLUTION;
    private static String SCREEN_DENSITY;
    /**
     * Overrides that arrive before init ends; guarded by the class lock, replayed once by
     * getDeviceInfo and then cleared.
     */
    private static final List<Runnable> initRun = new ArrayList<>();
    /**
     * Written by the background init. overrideDeviceInfo reads it, and queues, under the class lock,
     * which the replay of the queue holds too.
     */
    private static boolean isInitDevice = false;
    /**
     * Shared-preference keys; each keeps its value across launches until the preferences are
     * cleared.
     */
    private static final String KEY_DEVICE_ID = "FPX_DEVICE_ID";
    private static final String KEY_DEVICE_UUID = "FPX_DEVICE_UUID";
    private static final String KEY_PLAYER_UUID = "FPX_PLAYER_UUID";

    public static void init() {
        // Runs the full probe off the calling thread; the Throwable catch keeps any probe failure
        // from reaching the worker.
        ThreadUtil.exec(() -> {
            try {
                getDeviceInfo();// preset FPDeviceInfo
            } catch (Throwable e) {
                FunLog.e("getDeviceInfo error: {0}", e);
            }
        });

    }

    /**
     * On the first call, fills the record on the calling thread; once isInitDevice is true it
     * returns at once. Callers that see the flag set may still find the level, network, GPU and
     * display fields not yet filled, because the flag is set before those steps run.
     */
    public static FPDeviceInfo getDeviceInfo() {
        if (isInitDevice) {
            return mDeviceData;
        }
        // getGaid returns at once and writes gaid later from a worker thread, so gaid can still be
        // null when getDeviceInfos reads it.
        try {
            // Device Info
            getGaid(value -> mDeviceData.gaid = FunStrUtil.toString(value));
            mDeviceData.imei = getIMEI();
            mDeviceData.androidId = getAndroidId();
            mDeviceData.deviceType = getDeviceType();
            mDeviceData.deviceModelCode = getDeviceName();
            mDeviceData.os = getOS();
            mDeviceData.osVersion = getOsVersion();
            mDeviceData.timeZone = getDeviceTimeZone();
            mDeviceData.deviceLang = getDeviceLang();
            // Same value as androidId; getAndroidId returns the cached copy here.
            mDeviceData.deviceId = getAndroidId();
            mDeviceData.isEmulate = isDeviceEmulate();
            mDeviceData.isRoot = isDeviceRooted();
            mDeviceData.networkInfo = "";
            // Needs the current activity through initDisplayInfo; if that fails, SCREEN_RESOLUTION
            // stays null and so does displaySize.
            mDeviceData.displaySize = getScreenResolution();
            mDeviceData.density = getScreenDensity();// 密度
            mDeviceData.deviceUUID = getDeviceUUID();
            mDeviceData.cpuMaxFreqKHz = getMaxCpuFreq();
            mDeviceData.cpuType = getCpuName();
            // Cast to Long inside String.valueOf, giving whole gigabytes such as "59".
            mDeviceData.romGB = String.valueOf(getTotalMemorySize()); // 磁盘大小,单位GB
            // Set before the queue replay: the replayed overrideDeviceInfo calls then take the
            // apply branch instead of adding to initRun while it is being iterated, which would
            // throw ConcurrentModificationException.
            isInitDevice = true;
            // getDeviceLevel calls the listener before it returns; the boxed Integer is unboxed
            // for the int field.
            getDeviceLevel(value -> {
                mDeviceData.deviceLevel = String.valueOf(value);
                mDeviceData.deviceLevel_int = (int) value;
            });

            initSimpleNetworkType();
            initGPUType(value -> mDeviceData.gpuType = FunStrUtil.toString(value));
            initDisplayInfo();

            // Same monitor as the static synchronized overrideDeviceInfo, so no new override can
            // be queued during the replay. Running after getDeviceLevel lets a queued device_level
            // override replace the measured level.
            synchronized (DeviceUtils.class) {
                if (!initRun.isEmpty()) {
                    for (Runnable runnable : initRun) {
                        runnable.run();
                    }
                }
                // Cleared after the replay so each queued override runs only once.
                initRun.clear();
            }
        } catch (Throwable throwable) {
            FunLog.e("getDeviceInfo error: {0}", throwable);
        }
        return mDeviceData;
    }

    public static String getDeviceInfos() {
        // Fills the record synchronously on the caller's thread when background init has not
        // finished.
        if (!isInitDevice) {
            getDeviceInfo();
        }
        JSONObject deviceJo = new JSONObject();
        FunJson.put(deviceJo, "gaid", mDeviceData.gaid);
        FunJson.put(deviceJo, "imei", mDeviceData.imei);
        FunJson.put(deviceJo, "android_id", mDeviceData.androidId);
        FunJson.put(deviceJo, "device_type", mDeviceData.deviceType);
        FunJson.put(deviceJo, "os", mDeviceData.os);
        FunJson.put(deviceJo, "os_version", mDeviceData.osVersion);
        FunJson.put(deviceJo, "time_zone", mDeviceData.timeZone);
        FunJson.put(deviceJo, "device_lang", mDeviceData.deviceLang);
        // Version and install time are looked up on each call, not taken from the record.
        FunJson.put(deviceJo, "app_version", getVersionName());
        FunJson.put(deviceJo, "app_install_ts", getAppInstallTs());
        // device_id is written from androidId, the same value as android_id.
        FunJson.put(deviceJo, "device_id", mDeviceData.androidId);
        FunJson.put(deviceJo, "device_uuid", mDeviceData.deviceUUID);

        if (!sApiDeviceInfoExt.isEmpty()) {
            for (Map.Entry<String, Object> kv : sApiDeviceInfoExt.entrySet()) {
                FunJson.put(deviceJo, kv.getKey(), kv.getValue());
            }
        }
        return deviceJo.toString();
    }

    /**
     * Static synchronized, so it shares the class lock with the replay in getDeviceInfo. Null or
     * empty maps are ignored. Before init, the call is queued with the same map reference, so
     * changes the caller makes to that map before the replay are seen. After init, only the
     * "device_level" key has an effect.
     */
    public static synchronized void overrideDeviceInfo(final Map<String, Object> params) {
        if (params == null || params.size() == 0) {
            return;
        }
        if (!isInitDevice) {
            // When getDeviceInfo replays this task, isInitDevice is already true, so the inner
            // call applies the values instead of queueing again.
            initRun.add(new ThreadUtil.CatchRunnable() {
                @Override
                public void catchRun() {
                    overrideDeviceInfo(params);
                }
            });
        } else {
            for (Map.Entry<String, Object> kv : params.entrySet()) {
                String key = kv.getKey();
                Object value = kv.getValue();
                // Empty keys and null values are skipped, not treated as clearing a field.
                if (TextUtils.isEmpty(key) || value == null) {
                    continue;
                }
                if ("device_level".equals(key)) {
                    // Any value type is accepted here through String.valueOf.
                    getDeviceInfo().deviceLevel = String.valueOf(value);
                    try {
                        // The cast unboxes only an Integer. A Long or a String such as "2" throws
                        // ClassCastException, which is logged, so deviceLevel becomes "2" while
                        // deviceLevel_int keeps its old value.
                        getDeviceInfo().deviceLevel_int = (int) value;
                    } catch (Exception e) {
                        FunLog.w("overrideDeviceInfo" + e);
                    }
                }
            }
        }
    }

    public static long getAppInstallTs() {
        // A stored value of zero or less counts as missing, so the first call records the current
        // time and later calls return that time.
        long installTs = FunSPref.getLong(FunSdk.getAppContext(), "game_install_ts");
        if (installTs > 0) {
            return installTs;
        }
        // This is the first time this method ran, not the package manager's install time;
        // getFirstInstallTime gives that one.
        installTs = new Date().getTime();
        FunSPref.putLong(FunSdk.getAppContext(), "game_install_ts", installTs);
        return installTs;
    }

    public static String getVersionName() {
        // "0.0.0" is returned when the package lookup throws.
        String versionName = "0.0.0";
        try {
            Context context = FunSdk.getAppContext();
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return versionName;
    }

    public static int getVersionCode(Context context) {
        // Returns 0 when the package lookup throws.
        int versioncode = 0;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versioncode = pi.versionCode;
        } catch (Exception e) {
        }
        return versioncode;
    }

    public static long getFirstInstallTime() {
        try {
            Context context = FunSdk.getAppContext();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Install time in milliseconds from the package manager; 0 on any Throwable.
            return packageInfo.firstInstallTime;
        } catch (Throwable e) {
        }
        return 0;
    }

    public static String getAndroidId() {
        // Only a non-empty ID is reused, so a null or empty result is queried again on the next
        // call.
        if (!TextUtils.isEmpty(mDeviceData.androidId)) {
            return mDeviceData.androidId;
        }
        try {
            mDeviceData.androidId = Settings.Secure.getString(FunSdk.getAppContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            FunLog.w("[FPDevice|getAndroidId] get android id failed", e);
            // On failure, returns "" without touching the cached field.
            return "";
        }
        return mDeviceData.androidId;
    }

    public static String getOsVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    @Deprecated
    public static String getDeviceId() {
        // A random UUID, hashed by FunEncrypt.md5 and then persisted; it is not tied to hardware
        // and stays the same until the preferences are cleared.
        String deviceId = FunSPref.getStr(FunSdk.getAppContext(), DeviceUtils.KEY_DEVICE_ID);
        if (TextUtils.isEmpty(deviceId)) {
            String uuid = UUID.randomUUID().toString();
            deviceId = FunEncrypt.md5(uuid);
            FunSPref.putStr(FunSdk.getAppContext(), DeviceUtils.KEY_DEVICE_ID, deviceId);
        }

        return deviceId;
    }

    public static String getDeviceUUID() {
        // Created and persisted on first use, then read back on later calls.
        String deviceUUID = FunSPref.getStr(FunSdk.getAppContext(), DeviceUtils.KEY_DEVICE_UUID);
        if (TextUtils.isEmpty(deviceUUID)) {
            deviceUUID = UUID.randomUUID().toString();
            FunSPref.putStr(FunSdk.getAppContext(), DeviceUtils.KEY_DEVICE_UUID, deviceUUID);
        }
        return deviceUUID;
    }

    public static String refreshDeviceUUID() {
        // Replaces the persisted value only; mDeviceData.deviceUUID keeps the value read at init,
        // and getDeviceInfos keeps reporting that one.
        String deviceUUID = UUID.randomUUID().toString();
        FunSPref.putStr(FunSdk.getAppContext(), DeviceUtils.KEY_DEVICE_UUID, deviceUUID);
        return deviceUUID;
    }

    public static String getPlayerUUID() {
        // Kept under its own key, so it is separate from the device UUID and refreshing one leaves
        // the other as it is.
        String uuid = FunSPref.getStr(FunSdk.getAppContext(), DeviceUtils.KEY_PLAYER_UUID);
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            FunSPref.putStr(FunSdk.getAppContext(), DeviceUtils.KEY_PLAYER_UUID, uuid);
        }
        return uuid;
    }

    public static void refreshPlayerUUID() {
        String uuid = UUID.randomUUID().toString();
        FunSPref.putStr(FunSdk.getAppContext(), DeviceUtils.KEY_PLAYER_UUID, uuid);
    }

    public static String getDeviceLang() {
        // Returns only the language code, without the region.
        return Locale.getDefault().getLanguage(); //zh
    }

    public static String getDeviceType() {
        return Build.MODEL;
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    public static String getDeviceTimeZone() {
        // Computed once and then served from the record. Example: a raw offset of 19,800,000 ms
        // gives 330 minutes, 330/60=5 and 330%60=30, so "+05:30"; -12,600,000 ms gives -210, sign
        // '-', 210 minutes, so "-03:30".
        if (!TextUtils.isEmpty(mDeviceData.timeZone)) {
            return mDeviceData.timeZone;
        }
        final TimeZone defTz = TimeZone.getDefault();
        final int gmtOffset = defTz.getRawOffset() / 60000;
        final int offsetSign;
        final int offsetMins;
        // The offset is split into a sign and a positive minute count, so that division and
        // remainder give positive hours and minutes.
        if (gmtOffset < 0) {
            offsetSign = '-';
            offsetMins = -gmtOffset;
        } else {
            offsetSign = '+';
            offsetMins = gmtOffset;
        }
        // Nine characters is enough for the sign, two hour digits, the colon and two minute
        // digits.
        StringBuilder builder = new StringBuilder(9)
                .append((char) offsetSign);
        appendNumber(builder, offsetMins / 60);
        builder.append(':');
        appendNumber(builder, offsetMins % 60);
        mDeviceData.timeZone = builder.toString();
        return mDeviceData.timeZone;
    }

    public static boolean isDeviceEmulate() {
        // Runs three checks in order and returns at the first one that hits; any exception along
        // the way makes the result false.
        try {
            FunSdk.getActivity();
            boolean notHasBlueTooth = notHasBlueTooth();
            if (notHasBlueTooth) {
                FunLog.d("isDeviceEmulate notHasBlueTooth:" + notHasBlueTooth);
            }
            if (notHasBlueTooth) {
                return true;
            }
            boolean isFeatures = isFeatures();
            if (isFeatures) {
                FunLog.d("isDeviceEmulate isFeatures:" + isFeatures);
            }
            if (isFeatures) {
                return true;
            }
            boolean checkIsNotRealPhone = checkIsNotRealPhone();
            if (checkIsNotRealPhone) {
                FunLog.d("isDeviceEmulate checkIsNotRealPhone:" + checkIsNotRealPhone);
            }
            if (checkIsNotRealPhone) {
                return true;
            }

        } catch (Exception ignored) {
        }
        return false;

    }

    private static boolean isEmulator() {
        // Scores signs of an emulator: each missing or suspicious system property, a board and
        // platform that differ, or empty /proc/self/cgroup output adds one, and a score above 2
        // means emulator. Example: empty baseband (1), board not equal to platform (1), empty
        // cgroup (1) gives 3, so true.
        int code = 0;
        String marker = "gsm.version.baseband";
        String property = CommandUtil.getSingleInstance().getProperty(marker);
        if (TextUtils.isEmpty(property)) {
            code++;
        }
        marker = "ro.build.flavor";
        property = CommandUtil.getSingleInstance().getProperty(marker);
        if (TextUtils.isEmpty(property) | (property != null && property.contains("vbox"))) {
            code++;
        }
        marker = "ro.product.board";
        String property2 = CommandUtil.getSingleInstance().getProperty(marker);
        if (TextUtils.isEmpty(property2) | (property2 != null && property2.contains("android"))) {
            code++;
        }
        marker = "ro.board.platform";
        String property3 = CommandUtil.getSingleInstance().getProperty(marker);
        if (TextUtils.isEmpty(property3) | (property3 != null && property3.contains("android"))) {
            code++;
        }
        // Adds a point only when both properties are present and differ.
        if (!TextUtils.isEmpty(property2) && !TextUtils.isEmpty(property3))
            if (!property2.equals(property3))
                code++;
        String cgroup = CommandUtil.getSingleInstance().exec("cat /proc/self/cgroup");
        if (cgroup == null || cgroup.length() == 0)
            code++;
        if (code > 2) {
            return true;
        }
        return false;
    }


    private static Boolean notHasLightSensorManager(Context context) {
        // True when the device has no default light sensor.
        SensorManager sensorManager = (SensorManager) context.getSystemService(
                Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (null == sensor) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean notHasBlueTooth() {
        // A null adapter or an adapter with an empty name counts as no Bluetooth.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return true;
        } else {
            if (TextUtils.isEmpty(bluetoothAdapter.getName())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isFeatures() {
        // Matches Build fingerprint, model, manufacturer, brand, device and product against fixed
        // markers; any single match makes the result true. Only the fingerprint is lowercased for
        // the "vbox" and "test-keys" tests; the other tests are case-sensitive.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.toLowerCase().contains("vbox")
                || Build.FINGERPRINT.toLowerCase().contains("test-keys")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Andy")
                || Build.MANUFACTURER.contains("nox")
                || Build.MANUFACTURER.contains("Genymotion")
                || Build.MANUFACTURER.contains("TiantianVM")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT);
    }

    //通过cpu信息判断
    private static boolean checkIsNotRealPhone() {
        // readCpuInfo returns lowercased text, or "" on IOException, which gives false. The test
        // is a plain substring match anywhere in /proc/cpuinfo.
        String cpuInfo = readCpuInfo();
        if ((cpuInfo.contains("intel") || cpuInfo.contains("amd"))) {
            return true;
        }
        return false;
    }

    //读取cpu信息
    private static String readCpuInfo() {
        // Runs cat on /proc/cpuinfo and joins the lines with no separator, then lowercases the
        // result; returns "" when starting the process or reading fails.
        String result = "";
        try {

            String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
            ProcessBuilder cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            StringBuffer sb = new StringBuffer();
            String readLine = "";
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(process.getInputStream(), "utf-8"));
            while ((readLine = responseReader.readLine()) != null) {
                sb.append(readLine);
            }
            responseReader.close();
            result = sb.toString().toLowerCase();

        } catch (IOException ex) {
        }
        return result;
    }


    public static boolean isDeviceRooted() {
        // Looks for a su binary or Superuser package in fixed locations, then asks `which su`; the
        // first hit returns true.
        final String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        Process process = null;
        BufferedReader in = null;
        try {
            // Any output line from which means su was found; an exception, for example when the
            // which binary is absent, gives false.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) return true;
            else return false;
        } catch (Exception e) {
            return false;
        } finally {
            // The finally block stops the child process and closes the reader on every path.
            if (process != null) process.destroy();
            FunIOUtil.close(in);
        }
    }

    private static void appendNumber(StringBuilder builder, int value) {
        // Pads to at least two digits: 5 gives "05", 12 gives "12", and 123 stays "123" because
        // the loop runs zero times.
        String string = Integer.toString(value);
        for (int i = 0; i < 2 - string.length(); i++) {
            builder.append('0');
        }
        builder.append(string);
    }

    public static String getAndroidKeyStoreMD5() {
        // MD5 of the first signing certificate, in hex. API 28 and later try signingInfo first,
        // and any failure there falls back to the older signatures field. Any other failure,
        // including an empty signature array, returns "".
        try {
            Context context = FunSdk.getAppContext();
            Signature[] signatures = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    PackageInfo packageInfo = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(),
                                    PackageManager.GET_SIGNING_CERTIFICATES);
                    signatures = packageInfo.signingInfo.getApkContentsSigners();
                } catch (Exception e) {
                    FunLog.w("[FPDevice|getAndroidKeyStoreMD5] not found PackageManager.signingInfo", e);
                }
            }
            if (signatures == null) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                signatures = packageInfo.signatures;
            }
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(signatures[0].toByteArray());
            byte[] md5Bytes = md5.digest();
            return FunEncrypt.bytes2HexStr(md5Bytes);
        } catch (Exception e) {
            FunLog.w("[FPDevice|getAndroidKeyStoreMD5] get keystore md5 failed", e);
            return "";
        }
    }


    /**
     * 获取谷歌广告id
     */
    public static void getGaid(OnCompleteListener listener) {
        // Uses reflection so the app builds and runs without the ads-identifier library. The
        // lookup is a blocking call, so it runs on a worker. The listener is called on that worker
        // and only with a non-empty ID; on failure only a warning is logged and the listener is
        // never called.
        ThreadUtil.exec(() -> {
            try {
                Class<?> advertisingIdClient = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                Method getAdvertisingIdInfo = advertisingIdClient.getMethod("getAdvertisingIdInfo", Context.class);
                Object adInfo = getAdvertisingIdInfo.invoke(null, FunSdk.getAppContext());
                if (adInfo == null) {
                    return;
                }
                Method getId = adInfo.getClass().getMethod("getId");
                String gaid = (String) getId.invoke(adInfo);
                if (listener != null && !TextUtils.isEmpty(gaid)) {
                    listener.onComplete(gaid);
                }
                FunLog.i("[FPDevice|getGaid] get gaid success, [{0}]", gaid);
            } catch (Throwable e) {
                FunLog.w("[FPDeviceInfo|getGaid] get gaid failed", e);
            }
        });
    }


    public static void getDeviceLevel(final OnCompleteListener listener) {
        // Combines the memory tier (0–4) and CPU tier (0–3). Memory 0 or 1, or CPU 0, gives level
        // 0. Memory 2 with any higher CPU gives 1. Memory 3 or 4 gives 2 when the CPU tier is
        // above 1, else 1. Example: 3,700 MB and 2.4 GHz give memory 2 and CPU 2, so level 1. The
        // listener is always called synchronously, and it gets -1 only when a tier lookup throws.
        int deviceLevel = -1;  //[-1:unknown, 0:低端机, 1:中端机, 2:高端机]
        try {
            int memory = judgeMemory();
            int cpu = judgeCPU();
            if (memory == 0 || memory == 1 || cpu == 0) {
                deviceLevel = 0;
            } else if (memory == 2 && cpu >= 1) {
                deviceLevel = 1;
            } else if (memory > 2) {
                if (cpu > 1) {
                    deviceLevel = 2;
                } else {
                    deviceLevel = 1;
                }
            } else {
                deviceLevel = -1;
            }
            FunLog.i("[FPDevice|judgeDeviceLevel] device level: {0}", deviceLevel);

        } catch (Exception ex) {
            FunLog.w("[FPDevice|judgeDeviceLevel] Unable to obtain device level", ex);
        }
        if (listener != null) {
            listener.onComplete(deviceLevel);
        }
    }

    /*
     * 判断CPU 0:低端cpu, 1:中端cpu, 2:高端cpu， 3:超高端
     */
    private static int judgeCPU() {
        // Integer division from kHz to MHz: 2,000,000 kHz gives 2000 (tier 1) and 2,400,000 gives
        // 2400 (tier 2). An unreadable frequency of -1 gives 0 MHz, tier 0, which makes
        // getDeviceLevel report level 0.
        int cpuFreqMHz = getCPUMaxFreqKHz() / 1000;
        if (cpuFreqMHz <= 1600) return 0;
        if (cpuFreqMHz <= 2000) return 1;
        if (cpuFreqMHz <= 2500) return 2;
        return 3;
    }

    /*
     * 判断内存 0:低端内存 1:中端内存 2:高端内存  3:超高端内存 4：超高端内存以上
     */
    private static int judgeMemory() {
        // Bytes to MiB: 3,900,000,000 bytes gives 3719, tier 2; a total of -1 on failure gives 0,
        // tier 0.
        long ramMB = getTotalMemory() / (1024 * 1024);
        if (ramMB <= 2000) return 0;
        if (ramMB <= 3000) return 1;
        if (ramMB <= 4000) return 2;
        if (ramMB <= 6000) return 3;
        return 4;
    }

    public static int getCPUMaxFreqKHz() {
        // Takes the largest value across the cores' cpuinfo_max_freq files. If none gives a
        // number, it reads "cpu MHz" from /proc/cpuinfo and multiplies by 1000. If that also
        // fails, parseFileForValue's -1 becomes -1000, which is not above -1, so the result stays
        // -1.
        int maxFreq = -1;
        try {
            for (int i = 0; i < getNumberOfCPUCores(); i++) {
                String filename =
                        "/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq";
                File cpuInfoMaxFreqFile = new File(filename);
                if (cpuInfoMaxFreqFile.exists() && cpuInfoMaxFreqFile.canRead()) {
                    byte[] buffer = new byte[128];
                    FileInputStream stream = new FileInputStream(cpuInfoMaxFreqFile);
                    try {
                        stream.read(buffer);
                        // Keeps only the leading digits, so "1800000\n" gives "1800000". A file
                        // with no leading digit gives "", whose NumberFormatException is caught,
                        // and that core is skipped.
                        int endIndex = 0;
                        //Trim the first number out of the byte buffer.
                        while (Character.isDigit(buffer[endIndex]) && endIndex < buffer.length) {
                            endIndex++;
                        }
                        String str = new String(buffer, 0, endIndex);
                        Integer freqBound = Integer.parseInt(str);
                        if (freqBound > maxFreq) maxFreq = freqBound;
                    } catch (NumberFormatException e) {
                        FunLog.w("[FPDevice|getCPUMaxFreqKHz] Fall through and use /proc/cpuinfo.", e);
                    } finally {
                        FunIOUtil.close(stream);
                    }
                }
            }
            if (maxFreq == -1) {
                FileInputStream stream = new FileInputStream("/proc/cpuinfo");
                try {
                    int freqBound = parseFileForValue("cpu MHz", stream) * 1000;
                    if (freqBound > maxFreq) maxFreq = freqBound;
                } catch (Exception e) {
                    FunLog.w("[FPDevice|getCPUMaxFreqKHz] read cpu info failed from /proc/cpuinfo", e);
                } finally {
                    FunIOUtil.close(stream);
                }
            }
        } catch (IOException e) {
            FunLog.w("[FPDevice|getCPUMaxFreqKHz] calculate cpu freq failed", e);
        }
        return maxFreq;
    }

    public static int getNumberOfCPUCores() {
        // Tries the range in "possible", then in "present", then counts entries under
        // /sys/devices/system/cpu named "cpu" followed only by digits ("cpu7" passes, "cpufreq"
        // does not). Returns -1 when all three fail.
        int cores = -1;
        try {
            String cpuPath = "/sys/devices/system/cpu/possible";
            int cpuCount = getCoresFromFileInfo(cpuPath);
            if (cpuCount == -1) {
                cpuPath = "/sys/devices/system/cpu/present";
                cpuCount = getCoresFromFileInfo(cpuPath);
            }
            if (cpuCount == -1) {
                File cpuDir = new File("/sys/devices/system/cpu/");
                File[] cpuChildren = cpuDir.listFiles(file -> {
                    String cpuFileName = file.getName();
                    if (cpuFileName.startsWith("cpu")) {
                        // Starts after the "cpu" prefix; a name that is exactly "cpu" has no
                        // characters left to check and is accepted.
                        for (int i = 3; i < cpuFileName.length(); i++) {
                            if (!Character.isDigit(cpuFileName.charAt(i))) {
                                return false;
                            }
                        }
                        return true;
                    }
                    return false;
                });
                if (cpuChildren != null) {
                    return cpuChildren.length;
                }
            }
            cores = cpuCount;
        } catch (Exception ignored) {
        }
        return cores;
    }

    /**
     * Reads only the first line; -1 when the file cannot be opened or read.
     */
    private static int getCoresFromFileInfo(String filePath) {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(filePath);
            InputStreamReader input = new InputStreamReader(stream);
            BufferedReader buf = new BufferedReader(input);
            String line = buf.readLine();
            buf.close();
            return getCoresFromFileString(line);
        } catch (IOException e) {
            return -1;
        } finally {
            FunIOUtil.close(stream);
        }
    }

    private static int getCoresFromFileString(String coreString) {
        // Accepts only a whole line of the form "0-N": "0-7" gives 7+1=8 cores, while "0", "0-3,5"
        // or null give -1.
        if (coreString != null && coreString.matches("0-[\\d]+$")) {
            return Integer.parseInt(coreString.substring(2)) + 1;
        }
        return -1;
    }

    public static long getTotalMemory() {
        // API 16 and later read the total from ActivityManager in bytes. Older versions parse
        // MemTotal (kB) from /proc/meminfo and multiply by 1024, returning -1 when the file cannot
        // be read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) FunSdk.getAppContext()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            return mi.totalMem;
        } else {
            long totalMemory = -1;
            try {
                FileInputStream stream = new FileInputStream("/proc/meminfo");
                try {
                    int ram = parseFileForValue("MemTotal", stream);
                    totalMemory = ram * 1024L;
                } finally {
                    FunIOUtil.close(stream);
                }
            } catch (IOException e) {
                FunLog.w("[FPDevice|getTotalMemory]", e);
            }
            return totalMemory;
        }
    }

    private static int parseFileForValue(String textToMatch, FileInputStream stream) {
        // Searches only what one read returns, at most 1024 bytes, for a line that starts with
        // textToMatch, and hands the match to extractValue. A key beyond that window, a short read
        // or any exception gives -1.
        byte[] buffer = new byte[1024];
        try {
            int length = stream.read(buffer);
            for (int i = 0; i < length; i++) {
                if (buffer[i] == '\n' || i == 0) {
                    // Skips the newline so the comparison starts at the first character of the
                    // next line; this also moves the outer index forward.
                    if (buffer[i] == '\n') i++;
                    for (int j = i; j < length; j++) {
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
        } catch (Exception ignored) {
        }
        return -1;
    }

    private static int extractValue(byte[] buffer, int index) {
        // Returns the first run of digits between index and the end of the line. "cpu MHz\t:
        // 1804.000" gives 1804, because the run stops at the '.'. The String constructor with a
        // zero high byte maps each ASCII byte straight to a char.
        while (index < buffer.length && buffer[index] != '\n') {
            if (Character.isDigit(buffer[index])) {
                int start = index;
                index++;
                while (index < buffer.length && Character.isDigit(buffer[index])) {
                    index++;
                }
                String str = new String(buffer, 0, start, index - start);
                return Integer.parseInt(str);
            }
            index++;
        }
        return -1;
    }

    /**
     * 分辨率信息
     */
    public static String getResolution() {
        // Formatted as "height*width (~xdpi ppi density)", for example "2400*1080 (~409 ppi
        // density)", or "unknown" when the display could not be read.
        if (TextUtils.isEmpty(RESOLUTION_INFO)) {
            initDisplayInfo();
        }
        return RESOLUTION_INFO;
    }

    /**
     * 屏幕对角线
     */
    public static String getDisplaySize() {
        // Diagonal in inches from initDisplayInfo, or "unknown" when the display could not be
        // read.
        if (TextUtils.isEmpty(DISPLAY_SIZE)) {
            initDisplayInfo();
        }
        return DISPLAY_SIZE;
    }

    /**
     * 手机分辨率
     */
    public static String getScreenResolution() {
        // "height*width" with no density part; it stays null when initDisplayInfo failed, because
        // the early return then stops a retry.
        if (TextUtils.isEmpty(SCREEN_RESOLUTION)) {
            initDisplayInfo();
        }
        return SCREEN_RESOLUTION;
    }

    /**
     * 手机密度
     */
    public static String getScreenDensity() {
        // The density scale factor as text, such as "2.75"; null under the same failure as the
        // screen resolution.
        if (TextUtils.isEmpty(SCREEN_DENSITY)) {
            initDisplayInfo();
        }
        return SCREEN_DENSITY;
    }

    private static void initDisplayInfo() {
        // Runs at most once: a non-empty RESOLUTION_INFO, including "unknown" after a failure,
        // stops any later attempt.
        if (!TextUtils.isEmpty(RESOLUTION_INFO)) {
            return;
        }
        try {
            Display display;
            // Needs FunSdk.getActivity() to return an activity; a null activity throws here, and
            // the catch below handles it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                display = FunSdk.getActivity().getDisplay();
            } else {
                WindowManager wm = FunSdk.getActivity().getWindowManager();
                display = wm.getDefaultDisplay();
            }
            Point size = new Point();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // The real size includes the system bars, unlike getSize.
                display.getRealSize(size);
            } else {
                display.getSize(size);
            }
            DisplayMetrics displayMetrics = new DisplayMetrics();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealMetrics(displayMetrics);
            } else {
                display.getMetrics(displayMetrics);
            }
            RESOLUTION_INFO = String.valueOf(size.y)
                    + "*"
                    + size.x
                    + " (~"
                    + Math.round(displayMetrics.xdpi)
                    + " ppi density)";
            SCREEN_RESOLUTION = String.valueOf(size.y)
                    + "*"
                    + size.x;
            SCREEN_DENSITY = displayMetrics.density + "";
            // Width and height in inches from the per-axis dpi, then Pythagoras. Example:
            // 1080/409≈2.64 and 2400/409≈5.87 give √(6.97+34.43)≈6.43, shown as "6.4 inches".
            double diag = Math.sqrt(
                    Math.pow((double) size.x / displayMetrics.xdpi, 2) +
                            Math.pow((double) size.y / displayMetrics.ydpi, 2)
            );
            DISPLAY_SIZE = new DecimalFormat("#.0 inches").format(diag);
        } catch (Throwable e) {
            e.printStackTrace();
            // Only these two strings get the "unknown" fallback; the other two keep their earlier
            // value.
            if (TextUtils.isEmpty(RESOLUTION_INFO)) {
                RESOLUTION_INFO = "unknown";
            }
            if (TextUtils.isEmpty(DISPLAY_SIZE)) {
                DISPLAY_SIZE = "unknown";
            }
        }
        FunLog.i("[FPDevice|initDisplayInfo] resolution:{0}, display:{1}", RESOLUTION_INFO, DISPLAY_SIZE);
    }

    public static boolean checkPlayServices() {
        // Uses reflection so no compile-time dependency on Play services is needed. A result code
        // of 0 counts as available, and any failure, including a missing library, gives false.
        try {
            Class<?> googleApiAvailability = Class.forName("com.google.android.gms.common.GoogleApiAvailability");
            Method getInstanceMethod = googleApiAvailability.getMethod("getInstance");
            Object googleProviderInstance = getInstanceMethod.invoke(null);
            if (googleProviderInstance == null) {
                return false;
            }
            Method isGooglePlayServicesAvailableMethod = googleApiAvailability.getMethod(
                    "isGooglePlayServicesAvailable",
                    Context.class);
            Object value = isGooglePlayServicesAvailableMethod.invoke(googleProviderInstance,
                    FunSdk.getAppContext());
            boolean available = false;
            if (value instanceof Integer) {
                available = ((Integer) value).intValue() == 0;
            }
            return available;
        } catch (Throwable e) {
            FunLog.w("[FPDevice|checkPlayServices] failed", e);
        }
        return false;
    }

    /**
     * 将获取到的int型ip转成字符串
     */
    private static String intIP2StringIP(int i) {
        return (i & 0xFF) + "."
                + ((i >> 8) & 0xFF) + "."
                + ((i >> 16) & 0xFF) + "."
                + (i >> 24 & 0xFF);
    }

    public static int diskSpace() {
        // Adds the mounted external storage and the system root partition in whole GB (each
        // truncated), then rounds up to a power of two. Example: 50+3=53 becomes 64; 64 stays 64;
        // 0 becomes 1.
        int diskSpace = 0;
        int externalSpace = 0;
        int internalSpace = 0;
        try {
            boolean isExternalSpace = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            if (isExternalSpace) {
                File pathFile = Environment.getExternalStorageDirectory();
                StatFs statFs = new StatFs(pathFile.getPath());
                // The block size is widened to long before multiplying, so partitions over 2 GB do
                // not overflow int.
                externalSpace = (int) ((long) statFs.getBlockSize() * statFs.getBlockCount() / 1024 / 1024 / 1024);
            }
        } catch (Exception e) {
            FunLog.e("[FPDevice|diskSpace]==> get external storage space failed", e);
        }
        try {
            File pathFileRom = Environment.getRootDirectory();
            StatFs statFsRom = new StatFs(pathFileRom.getPath());
            internalSpace = (int) ((long) statFsRom.getBlockSize() * statFsRom.getBlockCount() / 1024 / 1024 / 1024);
        } catch (Exception e) {
            FunLog.e("[FPDevice|diskSpace]==> get internal space failed", e);
        }
        diskSpace = externalSpace + internalSpace;
        int exp = 1;
        while (diskSpace > exp) {
            exp = exp << 1;
        }
        return exp;
    }

    public static String getBatteryInfo() {
        // Returns the cached percentage when it was read less than 60 seconds ago and is non-zero.
        // Only API levels above 21 read BatteryManager; otherwise the type stays "unknown" and the
        // old or zero percentage is shown, as in "unknown 0 %".
        long currentTime = System.currentTimeMillis();
        if ((currentTime - mDeviceData.lastTime < 1000 * 60) && mDeviceData.voltage != 0) {
            return "Li-ion " + mDeviceData.voltage + " %";
        }
        Context appContext = FunSdk.getAppContext();
        String batteryType = "unknown";
        try {
            if (null != appContext) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                    BatteryManager manager = (BatteryManager) appContext.getSystemService(Context.BATTERY_SERVICE);
                    mDeviceData.voltage = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                    mDeviceData.lastTime = currentTime;
                    batteryType = "Li-ion";
                }
            }
        } catch (Exception e) {
        }
        final String batteryInfo = batteryType + " " + mDeviceData.voltage + " %";
        FunLog.i("[FPDevice|initBatteryInfo]==> init battery: {0}", batteryInfo);
        return batteryInfo;
    }

    public static String getAvailableMemory(Context context) {
        // Available memory in MiB as text; "0" when the lookup throws, and also when the manager
        // is null, because availMem stays 0.
        String result = "0";
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            if (manager != null) {
                manager.getMemoryInfo(info);
            }
            result = info.availMem / 1024 / 1024 + "";
        } catch (Exception e) {
            FunLog.e("[FPDevice|getAvailableMemory]==> get available memory failed", e);
        }
        return result;
    }

    public static String getCpuRate() {
        // Returns "0" on the UI thread because the sampling below sleeps.
        if (ThreadUtil.isUIThread()) {
            return "0";
        }
        // Reads /proc/stat twice and compares the two samples. Each "cpu" line adds all its
        // numbers to the total and its fourth number (idle) to idle. The pattern needs a leading
        // space, so the digits in "cpu0" are not counted.
        long[] totalCpu = {0l, 0l};
        long[] idleCpu = {0l, 0l};
        try {
            Pattern pattern = Pattern.compile(" [0-9]+");
            int cpuIndex = 0;
            for (int index = 0; index < 2; index++) {
                totalCpu[index] = 0l;
                idleCpu[index] = 0l;
                try (BufferedReader bufferedReader = new BufferedReader(new FileReader("/proc/stat"), 8192)) {
                    String load;
                    int currentLine = 0;
                    while ((load = bufferedReader.readLine()) != null) {
                        // The second pass stops after the same number of cpu lines that the first
                        // pass counted.
                        if (index != 0 && (currentLine >= cpuIndex)) {
                            break;
                        }
                        if (load.toLowerCase().startsWith("cpu")) {
                            currentLine++;
                            int currentState = 0;
                            Matcher matcher = pattern.matcher(load);
                            while (matcher.find()) {
                                String key = matcher.group(0).trim();
                                long value = Long.parseLong(key);
                                totalCpu[index] = totalCpu[index] + value;
                                if (currentState == 3) {  // 第4列
                                    idleCpu[index] += value;  // CPU idle
                                }
                                currentState++;
                            }
                        }
                        // During the first pass the 50 ms pause runs after every line, cpu line or
                        // not, which spaces the two samples apart.
                        if (index == 0) {
                            try {
                                Thread.sleep(50);
                            } catch (Exception e) {
                            }
                            cpuIndex = currentLine;
                        }
                    }
                }
            }
            double ratio;
            // CPU使用率
            if (totalCpu[0] <= 0 || totalCpu[1] <= 0 || totalCpu[0] == totalCpu[1]) {
                // Used when either sample is empty or nothing changed, which also keeps the
                // division below from dividing by zero.
                ratio = -1l;
            } else {
                // Busy share of the elapsed ticks. Example: a total delta of 1000 with an idle
                // delta of 600 gives 400/1000, formatted with the default locale as "0.40".
                ratio = ((double) (totalCpu[1] - idleCpu[1] - (totalCpu[0] - idleCpu[0])))
                        / ((double) (totalCpu[1] - totalCpu[0]));
            }
            if (ratio != -1l) {
                return String.format("%.2f", ratio);
            }
        } catch (Exception e) {
            return "0";
        }
        return "0";
    }

    /**
     * init
     * get system network type : wifi,2g,3g,4g,5g,none
     */
    public static void initSimpleNetworkType() {
        // Writes networkInfo and clientIP into the record; this method never returns a value.
        // Types other than Wi-Fi and mobile are reported as "unknown" with an empty IP.
        String networkType = "unknown"; //wifi,2g,3g,4g,5g,none
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    FunSdk.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                networkType = "none";
                mDeviceData.clientIP = "";
            } else {
                int nType = networkInfo.getType();
                if (nType == ConnectivityManager.TYPE_WIFI) {
                    try {
                        WifiManager wifiManager = (WifiManager) FunSdk.getAppContext().getApplicationContext()
                                .getSystemService(Context.WIFI_SERVICE);
                        //wifi
                        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                        // WifiInfo gives the IPv4 address as an int in byte order low byte first,
                        // which intIP2StringIP expects.
                        mDeviceData.clientIP = intIP2StringIP(wifiInfo.getIpAddress());
                    } catch (Exception e) {
                        FunLog.w("[FPDevice|getSimpleNetworkType]==> get wifi ip failed", e);
                        mDeviceData.clientIP = "";
                    }

                    networkType = "wifi";
                } else if (nType == ConnectivityManager.TYPE_MOBILE) {
                    //mobile
                    int networkTypeId = networkInfo.getSubtype();
                    networkInfo.getSubtypeName();
                    String mobileType;
                    // Maps the radio subtype to a generation label; any subtype not listed,
                    // including UNKNOWN, gives "unknown".
                    switch (networkTypeId) {
                        case 20://TelephonyManager.NETWORK_TYPE_NR
                            mobileType = "5g";
                            break;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                            mobileType = "4g";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            mobileType = "3g";
                            break;
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                        case TelephonyManager.NETWORK_TYPE_GSM:
                            mobileType = "2g";
                            break;
                        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        default:
                            mobileType = "unknown";
                            break;
                    }
                    try {
                        // Every interface is scanned, so the last non-loopback IPv4 address found
                        // wins; if none is found, clientIP keeps its earlier value.
                        Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                        for (; en.hasMoreElements(); ) {
                            NetworkInterface intf = en.nextElement();
                            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                                 enumIpAddr.hasMoreElements(); ) {
                                InetAddress inetAddress = enumIpAddr.nextElement();
                                if (!inetAddress.isLoopbackAddress()
                                        && inetAddress instanceof Inet4Address) {
                                    mDeviceData.clientIP = inetAddress.getHostAddress();
                                }
                            }
                        }
                    } catch (SocketException e) {
                        FunLog.w("[FPDevice|getSimpleNetworkType]==> get mobile ip failed", e);
                        mDeviceData.clientIP = "";
                    }
                    networkType = mobileType;

                } else {
                    mDeviceData.clientIP = "";
                }
            }
        } catch (Exception e) {
            mDeviceData.clientIP = "";
        }
        FunLog.i("[FPDevice|getSimpleNetworkType] network: {0}", networkType);
        mDeviceData.networkInfo = networkType;
    }

    public static String getUserAgent() {
        String userAgent;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                userAgent = WebSettings.getDefaultUserAgent(FunSdk.getAppContext());
            } else {
                userAgent = System.getProperty("http.agent");
            }
        } catch (Exception e) {
            userAgent = System.getProperty("http.agent");
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0, length = userAgent.length(); i < length; i++) {
            char c = userAgent.charAt(i);
            if (c <= '\u001f' || c >= '\u007f') {
                sb.append(String.format("\\u%04x", Integer.valueOf(c)));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String getAppName(Context context) {
        // Returns "" when the label is not a string resource; with labelRes 0, getString throws
        // and the catch keeps the empty name.
        String appName = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            appName = context.getResources().getString(labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appName;
    }

    public static String getPackageName(Context context) {
        // Returns the package name from the package manager, or "" when that lookup throws.
        String pkgName = "";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            pkgName = info.packageName;
        } catch (Exception e) {
        }
        return pkgName;
    }

    /**
     * cpu型号, 取自 /proc/cpuinfo 的 Hardware 字段
     */
    public static String getCpuName() {

        // An empty result is never reused, so the file is read again on the next call.
        if (!TextUtils.isEmpty(mDeviceData.cpuType)) {
            return mDeviceData.cpuType;
        }
        String cpuName = "";
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr);
            String text;
            while ((text = br.readLine()) != null) {
                if (TextUtils.isEmpty(text)) {
                    continue;
                }
                // Splits on the first colon followed by whitespace, so "Hardware\t: ABC123" gives
                // the key "Hardware" and the value "ABC123"; lines without such a colon give one
                // element and never match.
                String[] array = text.split(":\\s+", 2);
                if (TextUtils.equals(array[0].trim(), "Hardware")) {
                    cpuName = array[1];
                    break;
                }
            }
            br.close();
            fr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mDeviceData.cpuType = cpuName;
        return mDeviceData.cpuType;
    }

    /**
     * cpu最大主频,单位kHz
     * return String
     */
    public static String getMaxCpuFreq() {
        // Reads only cpu0's maximum frequency through a cat process. The result, including "N/A"
        // after an IOException, is stored in the record and served on later calls.
        if (!TextUtils.isEmpty(mDeviceData.cpuMaxFreqKHz)) {
            return mDeviceData.cpuMaxFreqKHz;
        }
        String freq = "";
        try {
            // 读取到CPU最大频率
            String filePath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
            String[] cmd = {"/system/bin/cat", filePath};
            ProcessBuilder pb = new ProcessBuilder(cmd);
            Process process = pb.start();
            InputStream in = process.getInputStream();
            byte[] buf = new byte[24];
            // The text is gathered in 24-byte reads; trimming at the end drops the trailing
            // newline.
            while (in.read(buf) != -1) {
                freq += new String(buf);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            freq = "N/A";
        }
        mDeviceData.cpuMaxFreqKHz = freq.trim();
        return mDeviceData.cpuMaxFreqKHz;
    }

    /**
     * cpu最小主频,单位kHz
     * return String
     */
    public static String getMinCpuFreq() {
        // Same read as getMaxCpuFreq but for the minimum frequency, and never cached.
        String freq = "";
        try {
            // 读取到CPU最小频率
            String filePath = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq";
            String[] cmd = {"/system/bin/cat", filePath};
            ProcessBuilder pb = new ProcessBuilder(cmd);
            Process process = pb.start();
            InputStream in = process.getInputStream();
            byte[] buf = new byte[24];
            while (in.read(buf) != -1) {
                freq += new String(buf);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            freq = "N/A";
        }
        return freq.trim();
    }

    private static void initGPUType(OnCompleteListener listener) {
        // The GPU name is read by adding a 1x1 GL view to the activity's content root on the UI
        // thread and reading GL_RENDERER once its surface exists. The listener is called on the GL
        // thread, and the view is removed again through a post to the UI thread. Only setup
        // failures, such as a missing activity, reach the catch and report "unknown".
        try {
            Activity activity = FunSdk.getActivity();
            ViewGroup rootView = activity.findViewById(android.R.id.content);
            rootView.post(() -> {
                DemoGLSurfaceView glSurfaceView = new DemoGLSurfaceView(activity, (glv, gl) -> {
                    String renderer = gl.glGetString(GL10.GL_RENDERER);
                    if (TextUtils.isEmpty(renderer)) {
                        renderer = "unknown";
                    }
                    if (listener != null) {
                        listener.onComplete(renderer);
                    }
                    rootView.post(() -> rootView.removeView(glv));
                });
                glSurfaceView.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
                // Index 0 places the view behind the existing content.
                rootView.addView(glSurfaceView, 0);
            });
        } catch (Exception ex) {
            FunLog.w("[DeviceUtils|initGPUType]==> get gpu type failed ", ex);
            if (listener != null) {
                listener.onComplete("unknown");
            }
        }
    }

    public static long getROMFreeSpace() {
        // Free space on external storage, falling back to the data directory when that reports 0.
        // Below API 24 the unit is MiB (1024²); from 24 on it is MB (1000²). Example:
        // 5,000,000,000 bytes gives 5000 on 24+ and 4768 before. Returns 0 on failure.
        long romFreeSpace = 0;
        try {
            File pathFile = Environment.getExternalStorageDirectory();
            romFreeSpace = pathFile.getFreeSpace();
            if (romFreeSpace == 0) {
                pathFile = Environment.getDataDirectory();
                romFreeSpace = pathFile.getFreeSpace();
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                romFreeSpace = romFreeSpace / 1024 / 1024;
            } else {
                romFreeSpace = romFreeSpace / 1000 / 1000;
            }
        } catch (Exception ex) {
            FunLog.w("[DeviceUtils|getROMFreeSpace]==> get rom free space failed ", ex);
        }
        return romFreeSpace;
    }

    private static long getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // The int block size is stored in a long before multiplying, so large partitions do not
        // overflow.
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * 判断外部存储是否可用
     */
    private static boolean isSDCardEnable() {
        // True only when the external storage state is MEDIA_MOUNTED.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * 获取外部存储空间大小
     */
    private static long getTotalExternalMemorySize() {
        // Returns 0 when external storage is not mounted, which getTotalMemorySize takes as the
        // sign to use the data partition.
        if (isSDCardEnable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return totalBlocks * blockSize;
        }
        return 0;
    }

    /**
     * 获取磁盘空间大小
     *
     * @return 单位GB
     */
    public static long getTotalMemorySize() {
        // Prefers the cached romGB. Otherwise uses total external storage, or the data partition
        // when that is 0, in whole GiB: 64,000,000,000 bytes gives 59.
        if (!TextUtils.isEmpty(mDeviceData.romGB)) {
            return Long.parseLong(mDeviceData.romGB);
        }
        long container = getTotalExternalMemorySize();
        if (container == 0) {
            container = getTotalInternalMemorySize();
        }
        return container / 1024 / 1024 / 1024;
    }

    /**
     * 获取标准的当前UTC毫秒数.
     */
    public static long getFPCurrentTimeMillis() {
        // Without calibration it falls back to the wall clock. With calibration it uses elapsed
        // realtime, which changes to the system clock setting do not affect.
        if (mDeviceData.timeCalibration == 0) {
            return System.currentTimeMillis();
        }
        return mDeviceData.timeCalibration + SystemClock.elapsedRealtime();
    }

    public static String getIMEI() {
        // Always returns "", so the imei field and JSON key are always empty.
        return "";
    }

    public static String getOS() {
        return "android";
    }

    public static String sdkVersion() {
        // Fixed version string returned to callers.
        return "1.4.0";
    }

    /**
     * GL view whose only job is to run a callback with a live GL context; it asks for 8-bit RGBA
     * with no depth or stencil buffer.
     */
    static class DemoGLSurfaceView extends GLSurfaceView {
        DemoGLSurfaceView(Context context, OnCompleteListener listener) {
            super(context);
            setEGLConfigChooser(8, 8, 8, 8, 0, 0);
            setRenderer(new Renderer() {
                @Override
                public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                    // Runs on the GL thread. It runs again whenever the surface is created anew,
                    // for example after the context is lost, so the listener can fire more than
                    // once.
                    if (listener != null) {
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
        }

        /**
         * Receives the view itself so the caller can remove it after reading from the GL context.
         */
        public interface OnCompleteListener {
            void complete(GLSurfaceView view, GL10 gl);
        }
    }
}
