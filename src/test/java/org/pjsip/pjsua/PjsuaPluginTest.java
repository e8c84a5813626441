/*
 * Tests the PjsuaPlugin Cordova actions and the SIP service behind them, with the remote side
 * played by MyApp.ep. start stores the account or clears it, starts the app and subscribes to
 * getStatus. Every status update lands in the status list, and lastStatus reads the newest one.
 * The tests cover registration and the reported TCP port, the service stopping without an account,
 * registering again after a connectivity change, and outgoing calls. They also cover the
 * full-screen intent permission, pushes that carry video URIs, choosing a video map by pattern,
 * checking the stored account, and registration event texts received over EventBus.
 */
package org.pjsip.pjsua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.gartevo.ProtegeMobile.AndroidHost;
import com.gartevo.ProtegeMobile.R;

import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.PluginResult;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.pjsip_status_code;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PjsuaPluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * CopyOnWriteArrayList lets updates be added from other threads while the test reads the list.
     */
    private final List<PluginResult> status = new CopyOnWriteArrayList<>();
    /**
     * Filled by onPjsuaEvent once a test registers with EventBus.
     */
    private final List<Object> regStates = new ArrayList<>();
    private AndroidHost host;

    /** MainActivity with a stored account (or none); the page asks for status updates first. */
    private void start(String account) {
        Sip.store(account);
        host = AndroidHost.start();
        host.call("PjsuaPlugin", "getStatus", "[]", status::add);
    }

    /**
     * Parses the newest status update, a JSON object with fields such as Status, ServiceStarted,
     * OnCall and Port.
     */
    private JSONObject lastStatus() throws Exception {
        return new JSONObject(status.get(status.size() - 1).getMessage());
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
        Sip.stop(host);
    }

    @Test
    public void registerAccountRegistersTheStoredAccountAndReportsTheTcpPort() throws Exception {
        start(Sip.ACCOUNT);
        List<PluginResult> answer = new ArrayList<>();
        host.call("PjsuaPlugin", "registerAccount", "[]", answer::add);

        assertEquals(PluginResult.Status.OK.ordinal(), answer.get(0).getStatus());
        JSONObject last = lastStatus();
        // Registered, service running and no call in progress.
        assertTrue(last.getBoolean("Status") && last.getBoolean("ServiceStarted") && !last.getBoolean("OnCall"));
        // Connecting and closing a socket proves something listens on the reported port. A refused
        // connection throws and fails the test.
        new Socket(InetAddress.getLoopbackAddress(), last.getInt("Port")).close(); // the TCP transport listens there
        // Every update keeps the callback open, so getStatus can go on reporting.
        for (PluginResult update : status) {
            assertTrue(update.getKeepCallback());
        }
    }

    @Test
    public void withoutAStoredAccountTheServiceStopsAndStatusIsFalse() throws Exception {
        start(null);
        host.call("PjsuaPlugin", "registerAccount", "[]", result -> { });
        // With no account, registerAccount leaves no service running.
        assertNull(host.service(PjsuaService.class));
        Sip.stop(host);

        start(Sip.ACCOUNT);
        // Clearing the account after start makes the next registerAccount report Status false. The
        // service then stops within 300 ms.
        Sip.store(null);
        host.call("PjsuaPlugin", "registerAccount", "[]", result -> { });
        assertFalse(lastStatus().getBoolean("Status"));
        host.waitFor(300);
        assertNull(host.service(PjsuaService.class));
    }

    @Test
    public void aConnectivityChangeRegistersAgainAndTheStatusFollows() throws Exception {
        start(Sip.ACCOUNT);
        int updates = status.size();
        // A null active network plus the connectivity broadcast makes the app register again.
        // There must be a new update, and it must still report registered.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run();
        assertTrue(status.size() > updates);
        assertTrue(lastStatus().getBoolean("Status"));
    }

    @Test
    public void makeCallOpensTheCallScreenAsOutgoingWithItsImage() throws Exception {
        start(Sip.ACCOUNT);
        // The second argument names the caller image. The screen shows it with a capital letter as
        // the caller id.
        host.call("PjsuaPlugin", "makeCall", "[\"sip:100@127.0.0.1\",\"concierge\"]", result -> { });
        CallScreen screen = host.activity(CallScreen.class);
        assertTrue(screen.getIntent().getBooleanExtra("outgoingCall", false));
        assertEquals("Concierge", ((TextView) screen.findViewById(R.id.caller_id)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.sipImage).getVisibility());
        // currentCall is the controller's shared call object, read here for its id and remote URI.
        int call = PjsuaController.currentCall.getId();
        assertEquals("sip:100@127.0.0.1", PjsuaController.currentCall.getInfo().getRemoteUri());

        // the remote party answers: the call's controls show; it hangs up: the screen closes
        MyApp.ep.remoteAnswer(call);
        host.run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_mic).getVisibility());
        // Once answered, audio moves to communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, app.getSystemService(AudioManager.class).getMode());
        MyApp.ep.remoteHangup(call);
        host.run();
        assertNull(host.activity(CallScreen.class));
    }

    @Test
    public void fullScreenIntentPermissionIsReportedAndItsSettingsOpen() {
        start(null);
        List<PluginResult> results = new ArrayList<>();
        host.call("PjsuaPlugin", "canUseFullScreenIntent", "[]", results::add);
        host.call("PjsuaPlugin", "showFullScreenIntentSettings", "[]", results::add);
        // canUseFullScreenIntent answers OK here.
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
        // host.outside records intents for activities outside the app. The settings intent names
        // this package through a package: URI.
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, host.outside.get(0).getAction());
        assertEquals("package:" + app.getPackageName(), host.outside.get(0).getDataString());
    }

    @Test
    public void aPushWithVideoStartsTheServiceAndHandsItTheUrisOnceBound() {
        Sip.store(Sip.ACCOUNT);
        host = AndroidHost.start();
        Bundle push = new Bundle();
        push.putString("internalVideoUri", "http://127.0.0.1/in");
        push.putString("externalVideoUri", "http://127.0.0.1/out");
        // handlePush only starts the service. The URIs reach the service once it is bound, which
        // happens when the looper runs.
        PjsuaPushClient.handlePush(app, push);
        assertNull(PjsuaService.internalVideoUri);
        host.run();
        assertNotNull(host.service(PjsuaService.class));
        assertEquals("http://127.0.0.1/in", PjsuaService.internalVideoUri);
        assertEquals("http://127.0.0.1/out", PjsuaService.externalVideoUri);
    }

    @Test
    public void theFirstVideoMapWhosePatternOccursInTheCallersUriGivesTheVideo() throws Exception {
        // There are three maps. The caller door1 matches both the second, which is a regular
        // expression, and the third; the earlier one in order wins.
        Sip.videoMaps("{\"sipVideoMaps\":["
                + "{\"pattern\":\"lobby\",\"internalUri\":\"rtsp://127.0.0.1/lobby\",\"externalUri\":\"\"},"
                + "{\"pattern\":\"door[0-9]\",\"internalUri\":\"rtsp://127.0.0.1/door\",\"externalUri\":\"\"},"
                + "{\"pattern\":\"door1\",\"internalUri\":\"rtsp://127.0.0.1/door1\",\"externalUri\":\"\"}]}");
        start(Sip.ACCOUNT);
        int call = MyApp.ep.remoteCall("\"Front door\" <sip:door1@127.0.0.1>");
        // The URI is chosen as the call arrives, before any looper run. It is /door and not
        // /door1, so list order beats a closer pattern.
        assertEquals("rtsp://127.0.0.1/door", PjsuaService.internalVideoUri);
        // rtsp goes to GStreamer, whose surface shows after 2 s
        host.waitFor(2100);
        CallScreen screen = host.activity(CallScreen.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.surfaceIncomingVideo).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressBar).getVisibility());
        MyApp.ep.remoteHangup(call);
        host.run();

        // no pattern matches: the URIs pushed before the call stay
        Bundle push = new Bundle();
        push.putString("internalVideoUri", "rtsp://127.0.0.1/pushed");
        // The URI is pushed before a call from garage, which matches no pattern.
        PjsuaPushClient.handlePush(app, push);
        MyApp.ep.remoteCall("<sip:garage@127.0.0.1>");
        host.run();
        assertEquals("rtsp://127.0.0.1/pushed", PjsuaService.internalVideoUri);
    }

    @Test
    public void aStoredAccountNeedsAllFiveFieldsAndAnAddress() {
        // null, unparsable JSON, a renamed realm field and an empty address must each count as no
        // account.
        for (String bad : new String[] {null, "{not json", Sip.ACCOUNT.replace("\"realm\"", "\"realms\""),
                Sip.ACCOUNT.replace("127.0.0.1", "")}) {
            Sip.store(bad);
            assertFalse(bad, StoredAccount.storedAccountExists(app));
        }
        Sip.store(Sip.ACCOUNT);
        StoredAccount account = StoredAccount.getStoredAccount(app);
        // The fields are read back as strings, exactly as stored.
        assertEquals("200 127.0.0.1 5060 secret asterisk",
                String.join(" ", account.account, account.sipIP, account.port, account.password, account.realm));
    }

    /**
     * Keeps only the info of registration events.
     */
    @Subscribe
    public void onPjsuaEvent(PjsuaEvent event) {
        if (event.type == PjsuaEvent.REG_STATE) {
            regStates.add(event.info);
        }
    }

    @Test
    public void registrationStatusTextTellsRegistrationUnregistrationAndFailure() {
        start(Sip.ACCOUNT);
        // Registers after start, so only the three notifications below are recorded.
        EventBus.getDefault().register(this);
        PjsuaController controller = Sip.service(host).pjsuaController;
        // Same code, different third argument: 300 gives Registration successful and 0 gives
        // Unregistration successful. A failure code reports its reason text.
        controller.notifyRegState(pjsip_status_code.PJSIP_SC_OK, "OK", 300);
        controller.notifyRegState(pjsip_status_code.PJSIP_SC_OK, "OK", 0);
        controller.notifyRegState(pjsip_status_code.PJSIP_SC_UNAUTHORIZED, "Unauthorized", 300);
        assertEquals(Arrays.asList("Registration successful", "Unregistration successful",
                "Registration failed: Unauthorized"), regStates);
    }
}
