/*
 * Drives the app by hand from standard input. AppHarness.start launches MainActivity against the
 * local ApiServer. Each non-empty line is either passed to the WebView's request interceptor
 * (lines starting "GET ") or split into a bridge method and its JSON arguments and sent through
 * AppHarness.call. After every line the loop prints only the scripts recorded since that line
 * began, then drains the activities the app started. It approves any browser sign-in flow on the
 * server so a later poll can find it approved. A successful smsRequest whose phone has a message
 * waiting on the server is followed by delivering that SMS through the consent path.
 */
package com.meltenia.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command (README): starts the app, prints the URL the WebView loaded, then takes typed
 * lines, each a bridge call ("method {json}") or a page request ("GET /path"), and prints the
 * reply, the scripts posted to the page and any activity started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class AppConsole {
    @Test
    public void run() throws Exception {
        AppHarness app = AppHarness.start();
        System.out.println("loaded " + app.loadedUrl());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            // Counting the recorded scripts before the line runs lets the loop at the end print
            // only what this line caused.
            int seen = scripts().size();
            try {
                if (line.startsWith("GET ")) {
                    // The typed path is appended to https and the activity's own host, so "GET
                    // /viewer/res/localize.js" reaches the same interceptor the WebView would
                    // call.
                    WebResourceResponse response = app.get("https://" + app.activity.host.host + line.substring(4).trim());
                    System.out.println(response.getStatusCode() + " " + response.getMimeType() + " " + response.getResponseHeaders());
                    String body = AppHarness.text(response);
                    // Bodies longer than 2000 characters are cut to their first 2000 followed by
                    // "...", so large viewer pages stay readable.
                    System.out.println(body.length() > 2000 ? body.substring(0, 2000) + "..." : body);
                } else {
                    // A line with no space is a method with the arguments "{}". Otherwise
                    // everything after the first space is the argument text, so "catalog
                    // {\"force\":true}" calls catalog with {"force":true}.
                    int space = line.indexOf(' ');
                    String method = space < 0 ? line : line.substring(0, space);
                    String args = space < 0 ? "{}" : line.substring(space + 1);
                    JSONObject reply = app.call(method, args);
                    System.out.println(reply.toString(2));
                    // Argument text that is not a JSON object throws here, after the reply was
                    // already printed, and is reported by the catch below.
                    String sms = AppHarness.server.smsMessage(new JSONObject(args).optString("phone"));
                    if (method.equals("smsRequest") && reply.optBoolean("ok") && sms != null) {
                        // The phone gets the SMS; the person allows the consent screen.
                        shadowOf(Looper.getMainLooper()).idle();
                        // deliverSms sends the SMS_RETRIEVED broadcast and answers the consent
                        // screen; the idle just above lets work the app posted to the main looper
                        // finish first.
                        app.deliverSms(sms);
                        System.out.println("sms: \"" + sms + "\" arrived and was shared with the app");
                    }
                }
            } catch (Exception e) {
                // Exceptions are printed and the loop reads the next line. The AssertionError that
                // call throws after 30 seconds without a reply is an Error, not an Exception, so
                // it ends the run.
                System.out.println("error: " + e);
            }
            List<String> now = scripts();
            for (String script : now.subList(seen, now.size())) {
                // Reply scripts are skipped because the reply was already printed above as
                // indented JSON.
                if (!script.startsWith("window.__ictoDone(")) {
                    System.out.println("script: " + script);
                }
            }
            Intent started;
            // getNextStartedActivity removes each intent it returns, so this loop drains every
            // activity the line started, such as the browser page opened for sign-in.
            while ((started = shadowOf(app.activity).getNextStartedActivity()) != null) {
                System.out.println("started: " + started);
                String flow = AppHarness.browserFlow(started);
                // Approving the flow on the server right away lets a following browserLoginPoll
                // line find it approved.
                if (flow != null) {
                    // The person signs in on the opened page as the first user of stubs/data/users.json.
                    AppHarness.server.approveBrowserFlow(flow, "sara@meltenia.example");
                    System.out.println("browser: signed in as sara@meltenia.example");
                }
            }
        }
    }

    /**
     * Copies the shared list while holding the same lock the harness uses, so callers can index
     * and slice the copy without holding the lock.
     */
    private static List<String> scripts() {
        synchronized (RecordingWebView.SCRIPTS) {
            return new ArrayList<>(RecordingWebView.SCRIPTS);
        }
    }
}
