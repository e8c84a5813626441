package com.gartevo.ProtegeMobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.service.notification.StatusBarNotification;
import android.view.SurfaceView;
import android.view.View;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.pjsip.pjsua2.Endpoint;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The start: runs MainActivity under Robolectric, with this console in place of the JavaScript
 * side. Each line of standard input is {@code <Service> <action> <JSON array of args>}, or
 * {@code wait <ms>} to let the main looper run that long; every result a plugin sends back is
 * printed with its status, message and keepCallback. The phone's side: {@code background} and
 * {@code front} move the app, {@code notifications} lists what the notification shade holds,
 * {@code tap <id> <action>} taps a notification's action, {@code screen} shows the views of the
 * activity in front; {@code remote call <uri>} and {@code remote videocall <uri>} play a remote
 * SIP party that calls in (audio only, or offering video too).
 */
@RunWith(RobolectricTestRunner.class)
public class Console {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Console.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        AndroidHost host = AndroidHost.start();
        System.out.println("MainActivity started; plugins: " + host.pluginManager().getPluginEntries().size());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+", 3);
            if (words[0].equals("wait") && words.length == 2) {
                host.waitFor(Long.parseLong(words[1]));
            } else if (words[0].equals("pref") && words.length == 3) {
                // pref <preferences file> <key> <value>: what the JavaScript side stores (e.g. with NativeStorage)
                String[] entry = words[2].split("\\s+", 2);
                host.main.get().getSharedPreferences(words[1], 0).edit().putString(entry[0], entry.length == 2 ? entry[1] : null).commit();
            } else if (words[0].equals("background") || words[0].equals("front")) {
                host.background(words[0].equals("background"));
            } else if (words[0].equals("notifications")) {
                notifications(host);
            } else if (words[0].equals("tap") && words.length == 3) {
                tap(host, Integer.parseInt(words[1]), words[2]);
            } else if (words[0].equals("screen")) {
                screen(host);
            } else if (words[0].equals("remote") && words.length == 3 && Endpoint.instance() != null) {
                Endpoint.instance().remoteCall(words[2], words[1].equals("videocall"));
                host.run();
            } else if (words.length >= 2) {
                String call = words[0] + " " + words[1];
                host.call(words[0], words[1], words.length == 3 ? words[2] : "[]", result -> print(call, result));
            } else {
                System.out.println("? " + line + "  (expected: <Service> <action> <JSON array>, or wait <ms>)");
            }
        }
        host.run();
    }

    private static void notifications(AndroidHost host) {
        NotificationManager manager = host.main.get().getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            StringBuilder line = new StringBuilder("notification " + posted.getId() + ": "
                    + posted.getNotification().extras.getString(Notification.EXTRA_TEXT));
            for (Notification.Action action : posted.getNotification().actions == null
                    ? new Notification.Action[0] : posted.getNotification().actions) {
                line.append(" [").append(action.title).append("]");
            }
            System.out.println(line);
        }
    }

    private static void tap(AndroidHost host, int id, String title) throws PendingIntent.CanceledException {
        Notification notification = shadowOf(host.main.get().getSystemService(NotificationManager.class)).getNotification(id);
        for (Notification.Action action : notification == null || notification.actions == null
                ? new Notification.Action[0] : notification.actions) {
            if (action.title.toString().equals(title)) {
                action.actionIntent.send();
                host.run();
                return;
            }
        }
        System.out.println("? no notification " + id + " with " + title);
    }

    /** The activity in front and its shown views that have ids (a SurfaceView with its surface). */
    private static void screen(AndroidHost host) {
        Activity front = host.main.get();
        for (ActivityController<? extends Activity> controller : host.activities) {
            if (!controller.get().isDestroyed()) {
                front = controller.get();
            }
        }
        StringBuilder line = new StringBuilder(front.getClass().getSimpleName() + ":");
        for (View view : AndroidHost.views(front.getWindow().getDecorView())) {
            if (view.isShown() && view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
                line.append(" ").append(view.getResources().getResourceEntryName(view.getId()));
                if (view instanceof SurfaceView) {
                    line.append("=").append(((SurfaceView) view).getHolder().getSurface());
                }
            }
        }
        System.out.println(line);
    }

    private static synchronized void print(String call, PluginResult result) {
        System.out.println(call + " -> " + PluginResult.Status.values()[result.getStatus()]
                + " " + result.getMessage() + " keepCallback=" + result.getKeepCallback());
        System.out.flush();
    }
}
