package com.lorlabex.start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.ObdeVio.ListenUnity;
import com.lorlabex.tools.photo_picker.PhotoHelper;
import com.obterex.sdk.tool.unity.FPToolUnityBridge;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;

/**
 * The game's part that a calls file cannot write as one plain static call: the Intent its C#
 * builds to open an SDK screen, its AndroidJavaProxy listeners and callbacks (each prints what it
 * gets as "game ..."), and calls it makes on an SDK object.
 */
public final class Game {

    private Game() {
    }

    private static void say(String what) {
        System.out.println("game " + what);
    }

    /**
     * The game starts an SDK screen with its extras (JSON numbers become int extras, true/false
     * boolean ones, the rest strings); Android then brings it to the front.
     */
    public static String startActivity(Activity game, String className, String extrasJson) throws Exception {
        Intent intent = new Intent().setClassName(game, className);
        JSONObject extras = new JSONObject(extrasJson);
        for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = extras.get(key);
            if (value instanceof Integer) {
                intent.putExtra(key, (int) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (boolean) value);
            } else {
                intent.putExtra(key, String.valueOf(value));
            }
        }
        game.startActivity(intent);
        return Phone.front();
    }

    /** ListenUnity.getInstance().registerNetChange / registerHeadsetChange with the game's listeners. */
    public static void listen(Activity game) {
        ListenUnity.getInstance().registerNetChange(game, state -> say("INetChange.netChangeNotify: " + state));
        ListenUnity.getInstance().registerHeadsetChange(game, state -> say("IHeadsetChange.headsetChange: " + state));
    }

    public static int isNetWorkConnected() {
        return ListenUnity.getInstance().isNetWorkConnected();
    }

    public static void unregister() {
        ListenUnity.getInstance().unregister();
    }

    public static void unregisterNetchange() {
        ListenUnity.getInstance().unregisterNetchange();
    }

    /**
     * new PhotoHelper.Config().of...(count).crop(w, h).cropOutFormat(format).openAlbum(game, callback);
     * mediaType is image, video, all or a MIME type.
     */
    public static void openAlbum(Activity game, String mediaType, int count, int cropWidth, int cropHeight, String format) {
        PhotoHelper.Config config = new PhotoHelper.Config();
        switch (mediaType) {
            case PhotoHelper.MEDIA_IMAGE: config.ofImage(count); break;
            case PhotoHelper.MEDIA_VIDEO: config.ofVideo(count); break;
            case PhotoHelper.MEDIA_ALL: config.ofAll(count); break;
            default: config.ofCustom(mediaType, count);
        }
        config.crop(cropWidth, cropHeight).cropOutFormat(format).openAlbum(game, list -> {
            StringBuilder text = new StringBuilder("PhotoHelper.ICallback.onResult: " + list.size() + " file(s)");
            for (PhotoHelper.MediaInfo info : list) {
                text.append("\n  ").append(info.fileName).append(", ").append(info.file.length())
                        .append(" bytes, ").append(info.fileValid() ? "valid" : "missing");
            }
            say(text.toString());
        });
    }

    public static void checkPicMime(String path) {
        PhotoHelper.checkPicMime(path, mime -> say("checkPicMime " + path + ": '" + mime + "'"));
    }

    /** The game reads a file that the SDK wrote: its size and first line. */
    public static String readFile(String path) throws IOException {
        File file = new File(path);
        if (!file.isFile()) {
            return "no file " + path;
        }
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1);
        return file.length() + " bytes, first line: " + (lines.isEmpty() ? "" : lines.get(0));
    }

    /**
     * The game encodes a width x height picture as PNG (as Texture2D.EncodeToPNG does) and hands
     * its bytes to FPToolUnityBridge.savePicture(null, bytes, quality).
     */
    public static void savePicture(int width, int height, int quality) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        FPToolUnityBridge.savePicture(null, png.toByteArray(), quality);
    }

    /**
     * The game reads a file of the app's files folder (such as firebase-messages.jsonl, which
     * Firebase's C++ side reads): its whole text.
     */
    public static String appFile(String name) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        if (!file.isFile()) {
            return "no file " + file.getName() + " in the app's files folder";
        }
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
    }

    /** Android has closed the game's activity behind an SDK screen (UnityPlayer has none). */
    public static void playerGone() {
        UnityPlayer.currentActivity = null;
    }
}
