package com.lorlabex.start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;

import com.lorlabex.ww2.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the game's part under Robolectric. It builds the launcher activity through
 * create, start and resume (with the launch URI of -Duri, if any), then performs each line of the
 * calls file (-Dcalls) the way Unity's AndroidJavaClass.CallStatic does, settles the main looper
 * and background work, and prints each return value and each message sent to Unity.
 *
 * Calls file, one call a line: {@code <class> <static method> [arg1 | arg2 | ...]}; the arguments
 * are converted to the method's parameter types, and {@code @activity} stands for the game's
 * activity. Lines starting with # are comments. Host events: {@code @newIntent <uri or extras>},
 * {@code @pause} (to the background), {@code @resume} (back from it), {@code @back}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private ActivityController<UnityPlayerActivity> controller;
    private int printed;

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("log")) {
            ShadowLog.stream = System.out;
        }
        String uri = System.getProperty("uri", "");
        Intent launch = uri.isEmpty() ? null : link(uri);
        if (launch == null) {
            if (!uri.isEmpty()) {
                System.out.println("no app opens " + uri);
            }
            // from the launcher icon
            launch = new Intent(Intent.ACTION_MAIN)
                    .setClassName("com.lorlabex.ww2", UnityPlayerActivity.class.getName());
            uri = "";
        }
        installIcon();
        controller = Robolectric.buildActivity(UnityPlayerActivity.class, launch).setup();
        System.out.println("started " + controller.get().getClass().getName() + (uri.isEmpty() ? "" : " with " + uri));
        settle();

        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                Object result = perform(line);
                if (result != Void.TYPE) {
                    System.out.println("-> " + result);
                }
            } catch (Throwable e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.out.println("!! " + cause);
            }
            settle();
        }
    }

    /**
     * The app as the phone installed it: the package manager answers the manifest's launcher icon,
     * which Robolectric's answers only once it is set.
     */
    public static void installIcon() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(app.getApplicationInfo().icon));
    }

    /**
     * A link handed over as Android does: a browser's VIEW intent for it, sent to the activity
     * that the package manager resolves it to; null where no app opens it.
     */
    public static Intent link(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return info == null ? null : intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    private Object perform(String line) throws Exception {
        String[] head = line.split("\\s+", 3);
        switch (head[0]) {
            case "@newIntent":
                Intent intent = new Intent(Intent.ACTION_VIEW);
                String arg = head.length > 1 ? line.substring(line.indexOf(' ') + 1).trim() : "";
                if (arg.startsWith("{")) {
                    JSONObject extras = new JSONObject(arg);
                    for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
                        String key = it.next();
                        intent.putExtra(key, extras.getString(key));
                    }
                } else if (!arg.isEmpty() && (intent = link(arg)) == null) {
                    return "no app opens " + arg;
                }
                controller.newIntent(intent);
                return Void.TYPE;
            case "@pause":
                // the game goes to the background: paused, then stopped
                controller.pause().stop();
                return Void.TYPE;
            case "@resume":
                // back from the background: restart() runs onRestart and onStart once, then onResume
                controller.restart().resume();
                return Void.TYPE;
            case "@back":
                controller.get().onKeyDown(KeyEvent.KEYCODE_BACK,
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                return Void.TYPE;
            default:
        }
        Class<?> cls = Class.forName(head[0]);
        List<String> args = new ArrayList<>();
        if (head.length > 2) {
            for (String a : head[2].split(" \\| ", -1)) {
                args.add(a.trim());
            }
        }
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(head[1]) || !Modifier.isStatic(m.getModifiers())
                    || m.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = new Object[args.size()];
            boolean fits = true;
            for (int i = 0; i < values.length && fits; i++) {
                try {
                    values[i] = convert(args.get(i), m.getParameterTypes()[i]);
                } catch (IllegalArgumentException e) {
                    fits = false;
                }
            }
            if (fits) {
                Object result = m.invoke(null, values);
                return m.getReturnType() == void.class ? Void.TYPE : result;
            }
        }
        throw new NoSuchMethodException(head[0] + "." + head[1] + " with " + args.size() + " arguments");
    }

    private Object convert(String value, Class<?> type) {
        if (value.equals("@activity") && type.isAssignableFrom(Activity.class)) {
            return controller.get();
        }
        if (value.equals("null") && !type.isPrimitive()) {
            return null;
        }
        if (type == String.class) return value;
        if (type == int.class || type == Integer.class) return Integer.parseInt(value);
        if (type == long.class || type == Long.class) return Long.parseLong(value);
        if (type == float.class || type == Float.class) return Float.parseFloat(value);
        if (type == double.class || type == Double.class) return Double.parseDouble(value);
        if (type == boolean.class || type == Boolean.class) {
            if (!value.equals("true") && !value.equals("false")) throw new IllegalArgumentException(value);
            return Boolean.parseBoolean(value);
        }
        throw new IllegalArgumentException(type.getName());
    }

    /**
     * Runs the main looper until no new message reached Unity for a quiet spell, so that
     * background work (HTTP, threads) has finished and its UI-thread answers have run.
     */
    private void settle() throws InterruptedException {
        long quietMs = Long.getLong("settle.quiet", 600);
        long deadline = System.currentTimeMillis() + Long.getLong("settle.max", 8000);
        long lastChange = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            // the clock moves with real time, so delayed posts and time checks behave as on a device
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            List<String[]> sent = UnityPlayer.sentMessages();
            if (sent.size() > printed) {
                for (String[] m : sent.subList(printed, sent.size())) {
                    System.out.println("UnitySendMessage " + m[0] + "." + m[1] + ": " + m[2]);
                }
                printed = sent.size();
                lastChange = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - lastChange > quietMs) {
                return;
            }
            Thread.sleep(20);
        }
    }
}
