package com.dorlalia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.ServerSwitch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Iterator;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Test helper: the live Parse Server through its REST API with the master key, and MainActivity started for a new user. */
public class Backend {

    /**
     * Sends one REST request with the master key, which bypasses ACLs and class permissions. The
     * body may be null. A failing status throws from getInputStream.
     */
    static JSONObject call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:1337/parse" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "dorlalia");
        connection.setRequestProperty("X-Parse-Master-Key", "dorlalia-master");
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // The "\A" delimiter reads the whole response as one token. An empty response throws.
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(in.next());
        }
    }

    /** Replaces the server's Config rows with server/config.json, changed by the given key/value pairs. */
    static void setConfig(Object... changes) throws Exception {
        // Only the first 1000 rows are fetched, so any rows beyond that are not deleted.
        JSONArray rows = call("GET", "/classes/Config?limit=1000", null).getJSONArray("results");
        for (int i = 0; i < rows.length(); i++) {
            call("DELETE", "/classes/Config/" + rows.getJSONObject(i).getString("objectId"), null);
        }
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("server/config.json")), StandardCharsets.UTF_8));
        // The changes come as key, value pairs, and an odd count throws. For example,
        // ("checkin_payout", 40) overrides that one key of the file.
        for (int i = 0; i < changes.length; i += 2) {
            config.put((String) changes[i], changes[i + 1]);
        }
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each key becomes its own Config row of the form {key, value}.
            call("POST", "/classes/Config", new JSONObject().put("key", key).put("value", config.get(key)));
        }
    }

    static void addPayment(String userId, int value) throws Exception {
        call("POST", "/classes/Payment", new JSONObject().put("userId", userId).put("value", value));
    }

    /** Starts MainActivity for a new user: the one logged in before is logged out, and MainActivity logs a new one in and shows the home screen. */
    static ActivityController<MainActivity> startMain() throws Exception {
        // The screens of earlier tests save for the user that is current when their work ends: let it end first.
        final int[] quietChecks = {0};
        // Three checks in a row must find nothing busy. A single busy check resets the count to 0.
        waitFor(() -> (quietChecks[0] = ServerSwitch.busy() ? 0 : quietChecks[0] + 1) >= 3);
        try {
            ParseUser.logOut();
        } catch (RuntimeException e) {
            // Parse is not set up yet: there is no user, and MainActivity sets Parse up.
        }
        // setup() runs create through resume. For a new user, balanceText appears only after the
        // async login shows HomeFragment.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> controller.get().findViewById(R.id.balanceText) != null);
        return controller;
    }

    /** Starts MainActivity for a new user and waits until the home screen shows the balance loaded from the server, and its total is saved. */
    static ActivityController<MainActivity> startMainLoaded() throws Exception {
        final ActivityController<MainActivity> controller = startMain();
        waitFor(() -> ParseUser.getCurrentUser().has("total_balance")
                && HomeScreenTest.text(controller.get(), R.id.balanceText).equals("Current Balance: 0 Satoshi"));
        // Loads the saved fields into the local user, so tests see the values stored on the
        // server.
        ParseUser.getCurrentUser().fetch();
        return controller;
    }

    /** Waits until the user has the given number of Balance rows on the server, and lists them in order as "source:value ". */
    static String credited(int rows) throws Exception {
        // Ordering by createdAt gives the rows in the order they were credited.
        ParseQuery<ParseObject> query = ParseUser.getCurrentUser().getRelation("Balance").getQuery().orderByAscending("createdAt");
        waitFor(() -> query.count() == rows);
        StringBuilder credited = new StringBuilder();
        for (ParseObject balance : query.find()) {
            credited.append(balance.getString("source")).append(':').append(balance.getInt("value")).append(' ');
        }
        return credited.toString();
    }

    /** Runs the main looper, its clock moving with the wait, until the condition holds, for at most 20 seconds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idleFor advances the looper clock so delayed posts such as timers and retries run.
            // The sleep gives background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
