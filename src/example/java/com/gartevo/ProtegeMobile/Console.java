package com.gartevo.ProtegeMobile;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The start: runs MainActivity under Robolectric, with this console in place of the JavaScript
 * side. Each line of standard input is {@code <Service> <action> <JSON array of args>}, or
 * {@code wait <ms>} to let the main looper run that long; every result a plugin sends back is
 * printed with its status, message and keepCallback.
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
            } else if (words.length >= 2) {
                String call = words[0] + " " + words[1];
                host.call(words[0], words[1], words.length == 3 ? words[2] : "[]", result -> print(call, result));
            } else {
                System.out.println("? " + line + "  (expected: <Service> <action> <JSON array>, or wait <ms>)");
            }
        }
        host.run();
    }

    private static synchronized void print(String call, PluginResult result) {
        System.out.println(call + " -> " + PluginResult.Status.values()[result.getStatus()]
                + " " + result.getMessage() + " keepCallback=" + result.getKeepCallback());
        System.out.flush();
    }
}
