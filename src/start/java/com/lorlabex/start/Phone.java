package com.lorlabex.start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothHeadset;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.server.SocialServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The rest of the phone around the game: Android bringing up a screen that was started, the other
 * apps that answer the SDK's requests (camera, album or system photo picker, cropper), and the
 * system's network and headset broadcasts.
 */
public final class Phone {

    /** The album app's content authority. */
    public static final String ALBUM = "album.pictures";

    private static ActivityController<? extends Activity> front;
    private static ShadowActivity.PermissionsRequest answered;

    private Phone() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The screen in front, started by front(); null when none. */
    public static Activity frontActivity() {
        return front == null ? null : front.get();
    }

    /**
     * Android brings up the last started screen of this app (create, start, resume) and returns its
     * class name.
     */
    public static String front() throws ClassNotFoundException {
        Intent intent;
        String system = "";
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && app().getPackageManager().resolveActivity(intent, 0) != null) {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                front = Robolectric.buildActivity(cls, intent).setup();
                return cls.getName();
            }
            // the newest comes first
            if (intent.getComponent() == null && system.isEmpty()) {
                system = "; the system opened " + intent.getAction() + " " + intent.getData();
            }
        }
        return "no screen started" + system;
    }

    /**
     * The other app that the front screen started for a result does its job and answers
     * RESULT_OK: the camera writes a 640x480 picture to EXTRA_OUTPUT; the album (or the system
     * photo picker) hands out as many of its pictures as asked; the cropper scales the picture to
     * outputX x outputY into EXTRA_OUTPUT (and into the "data" extra when return-data is set).
     */
    public static String answer() throws Exception {
        Intent asked = nextRequest().intent;
        String action = String.valueOf(asked.getAction());
        Intent result = new Intent();
        String done;
        if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
            Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            writePicture(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888), Color.RED, out);
            done = "camera: 640x480 picture to " + out;
        } else if ("com.android.camera.action.CROP".equals(action)) {
            int width = asked.getIntExtra("outputX", 0);
            int height = asked.getIntExtra("outputY", 0);
            Bitmap source;
            try (InputStream in = app().getContentResolver().openInputStream(asked.getData())) {
                source = BitmapFactory.decodeStream(in);
            }
            Bitmap cropped = Bitmap.createScaledBitmap(source, width, height, true);
            Uri out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            writePicture(cropped, 0, out);
            if (asked.getBooleanExtra("return-data", false)) {
                result.putExtra("data", cropped);
            }
            done = "cropper: " + source.getWidth() + "x" + source.getHeight() + " to " + width + "x" + height + " into " + out;
        } else {
            // the album: ACTION_PICK, or the system photo picker's ACTION_PICK_IMAGES
            int count = asked.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 1);
            File dir = new File(app().getCacheDir().getParentFile(), "album-app");
            dir.mkdirs();
            AlbumProvider.dir = dir;
            Robolectric.setupContentProvider(AlbumProvider.class, ALBUM);
            ClipData clip = null;
            for (int i = 1; i <= count; i++) {
                Uri uri = Uri.parse("content://" + ALBUM + "/IMG_" + i + ".png");
                try (OutputStream out = new FileOutputStream(new File(dir, uri.getLastPathSegment()))) {
                    Bitmap picture = Bitmap.createBitmap(300 + i, 200, Bitmap.Config.ARGB_8888);
                    picture.eraseColor(Color.BLUE);
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                if (clip == null) {
                    result.setData(uri);
                    clip = ClipData.newRawUri(null, uri);
                } else {
                    clip.addItem(new ClipData.Item(uri));
                }
            }
            result.setClipData(clip);
            done = "album (" + action + "): " + count + " picture(s)";
        }
        shadowOf(front.get()).receiveResult(asked, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        return done;
    }

    /** The other app that the front screen started for a result is left with back: RESULT_CANCELED. */
    public static String cancel() {
        ShadowActivity.IntentForResult request = nextRequest();
        shadowOf(front.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        return "cancelled " + request.intent.getAction();
    }

    /**
     * The player taps the positive or negative button of the dialog shown last (AppCompat's or the
     * platform's AlertDialog); returns its message.
     */
    public static String tapDialog(String button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        int which = "positive".equals(button) ? DialogInterface.BUTTON_POSITIVE
                : DialogInterface.BUTTON_NEGATIVE;
        Button tapped = dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        TextView message = dialog.findViewById(android.R.id.message);
        String text = "\"" + (message == null ? "" : message.getText()) + "\"";
        if (tapped.getVisibility() != View.VISIBLE) {
            return "no " + button + " button on " + text;
        }
        tapped.performClick();
        ShadowLooper.idleMainLooper();
        return "tapped " + button + " on " + text + (dialog.isShowing() ? "" : ", dialog closed");
    }

    /**
     * The browser that the game opened on Twitter's authorize URL: the player signs in as user,
     * Twitter (stubs.server.SocialServer) hands out a code for that URL, and the page answers its
     * redirect URI with the code and the state read from the URL, which Android hands to the
     * game's activity as a new intent. The game is in the background meanwhile (the calls file's
     * @pause before, @resume after, as a return from the browser runs).
     */
    public static String browser(Activity game, String user) {
        return browser(game, user, null);
    }

    /** The same with another state (a stale or forged answer), which the code refuses. */
    public static String browser(Activity game, String user, String state) {
        Intent opened;
        while ((opened = shadowOf(app()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(opened.getAction()) && opened.getData() != null
                    && String.valueOf(opened.getData().getScheme()).startsWith("http")) {
                String code = SocialServer.twitterCode(opened.getDataString(), user);
                if (code == null) {
                    return "the page refused the request";
                }
                String answer = WebPage.answer(opened.getDataString(), code, state);
                Intent redirect = Start.link(answer);
                if (redirect == null) {
                    return "no app opens " + answer;
                }
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(game, redirect);
                return "browser answered " + answer;
            }
        }
        return "no browser opened";
    }

    /** The system's permission dialog for the front screen's last request: the player allows or denies. */
    public static String permissions(boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(front.get()).getLastRequestedPermission();
        // a screen may ask again after a delay; each request is answered once
        for (int i = 0; i < 100 && (request == null || request == answered); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            request = shadowOf(front.get()).getLastRequestedPermission();
        }
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED
                : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(app()).grantPermissions(request.requestedPermissions);
        }
        // the dialog answers through the screen's result path, which also ends the pending request
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(front.get()).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, answer);
        ShadowLooper.idleMainLooper();
        return (allow ? "allowed " : "denied ") + Arrays.toString(request.requestedPermissions);
    }

    /** The front screen's next request for a result, waiting up to 5 s for its background work. */
    private static ShadowActivity.IntentForResult nextRequest() {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            ShadowActivity.IntentForResult request = shadowOf(front.get()).getNextStartedActivityForResult();
            // plain starts (request code -1), such as the one that opened the screen, ask for nothing
            if (request != null && request.requestCode >= 0) {
                return request;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new IllegalStateException("the front screen asked no other app");
    }

    private static void writePicture(Bitmap picture, int color, Uri to) throws Exception {
        if (color != 0) {
            picture.eraseColor(color);
        }
        try (OutputStream out = app().getContentResolver().openOutputStream(to)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * The store has delivered the expansion files into the app's OBB folder: main.<mainVersion>
     * with data/level1.txt and data/shared.txt, and, for a patchVersion above 0,
     * patch.<patchVersion> with its own data/shared.txt.
     */
    public static String obb(int mainVersion, int patchVersion) throws Exception {
        File dir = app().getObbDir();
        if (dir == null) {
            dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app().getPackageName());
        }
        dir.mkdirs();
        String name = "." + app().getPackageName() + ".obb";
        File main = new File(dir, "main." + mainVersion + name);
        zip(main, "data/level1.txt", "level one\n", "data/shared.txt", "shared from main\n");
        if (patchVersion > 0) {
            zip(new File(dir, "patch." + patchVersion + name), "data/shared.txt", "shared from patch\n");
        }
        return dir.getPath();
    }

    private static void zip(File file, String... namesAndTexts) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }

    /** The file system at path has totalMb, of which freeMb are free to the app (4 KB blocks). */
    public static void storage(String path, long totalMb, long freeMb) {
        ShadowStatFs.registerStats(path, (int) (totalMb * 256), (int) (freeMb * 256), (int) (freeMb * 256));
    }

    /**
     * What the player sees over the game in that activity: each SDK view on its content (class,
     * place, size, and whether it turns).
     */
    public static String onScreen(Activity game) {
        ViewGroup content = game.findViewById(android.R.id.content);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < content.getChildCount(); i++) {
            View view = content.getChildAt(i);
            if (view instanceof UnityPlayer) {
                continue;
            }
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            ViewGroup.MarginLayoutParams mlp = lp instanceof ViewGroup.MarginLayoutParams
                    ? (ViewGroup.MarginLayoutParams) lp : new ViewGroup.MarginLayoutParams(lp);
            text.append(text.length() == 0 ? "" : "; ").append(view.getClass().getSimpleName())
                    .append(" at ").append(mlp.leftMargin).append(',').append(mlp.topMargin)
                    .append(' ').append(lp.width).append('x').append(lp.height)
                    .append(view.getAnimation() != null ? ", turning every " + view.getAnimation().getDuration() + " ms" : "");
        }
        return text.length() == 0 ? "nothing over the game" : text.toString();
    }

    /** The network in use becomes wifi, mobile or none, and the system broadcasts the change. */
    public static void network(String kind) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkInfo info = null;
        if (!"none".equals(kind)) {
            int type = "wifi".equals(kind) ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        }
        shadowOf(cm).setActiveNetworkInfo(info);
        app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // delivered before the next change, as receivers read the state when they get it
        ShadowLooper.idleMainLooper();
    }

    /** A wired headset is plugged in (1) or out (0). */
    public static void headset(int state) {
        app().sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", state));
        ShadowLooper.idleMainLooper();
    }

    /** A bluetooth headset changes its connection state (BluetoothHeadset.STATE_*: 0 off, 2 on). */
    public static void bluetoothHeadset(int state) {
        app().sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothHeadset.EXTRA_STATE, state));
        ShadowLooper.idleMainLooper();
    }

    /** The notification channel the app made under that id, as the system's settings show it. */
    public static String notificationChannel(String id) {
        NotificationChannel channel = app().getSystemService(NotificationManager.class).getNotificationChannel(id);
        return channel == null ? "no channel " + id : id + ": " + channel.getName() + ", importance " + channel.getImportance();
    }

    /**
     * The phone's media store (authority "media") comes up empty: pictures saved to the album and
     * screenshots land in it, with their files on the phone's storage.
     */
    public static String mediaStore() {
        MediaStoreProvider.rows.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        return "media store ready";
    }

    /**
     * The player takes a screenshot: the system writes a screen-sized PNG to
     * Pictures/Screenshots and adds it to the media store, which tells its observers.
     */
    public static String screenshot() throws Exception {
        Rect screen = app().getSystemService(WindowManager.class).getCurrentWindowMetrics().getBounds();
        long now = System.currentTimeMillis();
        File file = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots/Screenshot_" + now + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(screen.width(), screen.height(), Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.DATE_TAKEN, now);
        values.put(MediaStore.MediaColumns.WIDTH, screen.width());
        values.put(MediaStore.MediaColumns.HEIGHT, screen.height());
        app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        ShadowLooper.idleMainLooper();
        return "screenshot " + screen.width() + "x" + screen.height() + " at " + file;
    }

    /** The album as the gallery shows it, newest first: each picture's name, size and pending state. */
    public static String album() {
        StringBuilder text = new StringBuilder();
        for (ContentValues row : MediaStoreProvider.rows) {
            if (row == null) {
                continue;
            }
            File file = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            text.insert(0, file.getName() + ", " + file.length() + " bytes"
                    + (Integer.valueOf(1).equals(row.getAsInteger(MediaStore.MediaColumns.IS_PENDING)) ? ", pending" : "") + "\n");
        }
        return text.length() == 0 ? "the album is empty" : text.toString().trim();
    }

    /** The phone's media store: rows by id, each with its file under the phone's storage. */
    public static class MediaStoreProvider extends ContentProvider {
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        private static ContentValues row(Uri uri) {
            int id = Integer.parseInt(uri.getLastPathSegment());
            return id >= 1 && id <= rows.size() ? rows.get(id - 1) : null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            row.put(MediaStore.MediaColumns._ID, rows.size() + 1);
            row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
            if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
                File dir = new File(Environment.getExternalStorageDirectory(), String.valueOf(row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)));
                dir.mkdirs();
                row.put(MediaStore.MediaColumns.DATA, new File(dir, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
            }
            rows.add(row);
            Uri item = ContentUris.withAppendedId(uri, rows.size());
            getContext().getContentResolver().notifyChange(item, null);
            return item;
        }

        /** The rows of the collection (or the one row) asked, newest first. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = rows.size() - 1; i >= 0; i--) {
                ContentValues row = rows.get(i);
                if (row == null || uri.getLastPathSegment().matches("\\d+") && row(uri) != row) {
                    continue;
                }
                Object[] values = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    values[c] = row.get(projection[c]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            ContentValues row = row(uri);
            if (row == null) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            ContentValues row = row(uri);
            if (row == null) {
                return 0;
            }
            row.putAll(values);
            getContext().getContentResolver().notifyChange(uri, null);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            ContentValues row = row(uri);
            if (row == null) {
                return 0;
            }
            new File(row.getAsString(MediaStore.MediaColumns.DATA)).delete();
            rows.set(rows.indexOf(row), null);
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return "image/*";
        }
    }

    /** The album app's provider: its pictures by name, with their display name and size. */
    public static class AlbumProvider extends ContentProvider {
        static File dir;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            File file = new File(dir, uri.getLastPathSegment());
            String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? file.getName()
                        : OpenableColumns.SIZE.equals(columns[i]) ? file.length() : null;
            }
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
