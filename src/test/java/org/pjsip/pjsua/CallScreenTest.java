/*
 * Runs the SIP call flows end to end under Robolectric: a remote party played by MyApp.ep calls
 * the app, and the tests check the audio mode, the CallScreen activity, notifications and video.
 * start stores the account from Sip, starts the app and registers it. ring lets a remote call
 * arrive and then drains the main looper. Sip cameras serve MJPEG over HTTP on loopback. The After
 * method tears down the activities and then closes any cameras. One background case starts a local
 * credential backend to check that the BLE notification lasts through a call.
 */
package org.pjsip.pjsua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.view.SurfaceView;
import android.view.View;

import co.gartevo.credential.MainPluginTest;

import com.gartevo.ProtegeMobile.AndroidHost;
import com.gartevo.ProtegeMobile.R;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.CredentialBackend;

/** The incoming call path, the call screen's controls and the camera streams, with a remote party and HTTP cameras. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {
    /**
     * System services read by the assertions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    private AndroidHost host;
    /**
     * Created only by tests that need camera URLs; stop closes whichever exist.
     */
    private Sip.Camera inside, outside;

    /**
     * The account is stored before AndroidHost.start so the app finds it when it comes up. The
     * registerAccount answer is ignored.
     */
    private void start() {
        Sip.store(Sip.ACCOUNT);
        host = AndroidHost.start();
        host.call("PjsuaPlugin", "registerAccount", "[]", result -> { });
    }

    private int ring(String from) {
        return ring(from, false);
    }

    /**
     * remoteCall returns the remote side's call id, used later for hangups and digit checks.
     * Running the looper afterwards delivers the incoming-call events to the app.
     */
    private int ring(String from, boolean video) {
        int call = MyApp.ep.remoteCall(from, video);
        host.run();
        return call;
    }

    @After
    public void stop() throws Exception {
        Sip.stop(host);
        for (Sip.Camera camera : new Sip.Camera[] {inside, outside}) {
            if (camera != null) {
                camera.close();
            }
        }
    }

    @Test
    public void anIncomingCallInFrontRingsOpensTheScreenAndShowsTheInternalCamera() throws Exception {
        // Frames 4 and 8 pixels wide let the width check below tell which camera the screen is
        // showing.
        inside = new Sip.Camera(4, null);
        outside = new Sip.Camera(8, null);
        // The map's pattern door1 occurs in the caller URI used below, so this call gets these two
        // camera URLs.
        Sip.videoMaps("{\"sipVideoMaps\":[{\"pattern\":\"door1\",\"internalUri\":\"" + inside.url()
                + "\",\"externalUri\":\"" + outside.url() + "\"}]}");
        start();
        ring("\"Front door\" <sip:door1@127.0.0.1>");

        // The call is not answered yet, so audio stays in ringtone mode.
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        CallScreen screen = host.activity(CallScreen.class);
        MjpegView video = screen.findViewById(R.id.mjpegview);
        // Frames come from a network thread, so Sip.await polls the looper for up to 5 s.
        assertTrue(Sip.await(host, () -> video.getDrawable() != null));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressBar).getVisibility());
        assertEquals(1f, video.getAlpha(), 0);
        // Width 4 is the inside camera, so the internal URI is shown first.
        assertTrue(Sip.await(host, () -> ((BitmapDrawable) video.getDrawable()).getBitmap().getWidth() == 4));
    }

    @Test
    public void aCallThatOffersVideoIsAnsweredAndShownOnTheSurfaceWhileAudioOnlyWaits() throws Exception {
        start();
        int call = ring("\"Front door\" <sip:door1@127.0.0.1>");
        // An audio-only call is still incoming after 600 ms, so it is not answered on its own.
        host.waitFor(600);
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_INCOMING, PjsuaController.currentCall.getInfo().getState());
        // The remote hangs up to clear this call before the video case.
        MyApp.ep.remoteHangup(call);
        host.run();

        // With video offered, the same caller is answered at once and reaches the confirmed state.
        ring("\"Front door\" <sip:door1@127.0.0.1>", true);
        CallScreen screen = host.activity(CallScreen.class);
        assertEquals(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, PjsuaController.currentCall.getInfo().getState());
        host.waitFor(2100); // the surface shows 2 s after the video window comes
        SurfaceView surface = screen.findViewById(R.id.surfaceIncomingVideo);
        assertEquals(View.VISIBLE, surface.getVisibility());
        // The call's video window is given the surface view's own Surface.
        assertSame(surface.getHolder().getSurface(), PjsuaController.currentCall.vidWin.getWindow());
    }

    @Test
    public void inTheBackgroundAFullScreenNotificationComesAndDeclineHangsUp() throws Exception {
        start();
        // With the app in the background, a ring raises a notification instead of the call screen.
        host.background(true);
        ring("<sip:door1@127.0.0.1>");

        assertNull(host.activity(CallScreen.class));
        // Notification 1 carries the incoming call, with a full-screen intent and the actions
        // Decline and then View.
        Notification incoming = shadowOf(notifications).getNotification(1);
        assertNotNull(incoming.fullScreenIntent);
        assertEquals("Decline", incoming.actions[0].title.toString());
        assertEquals("View", incoming.actions[1].title.toString());
        // Sending Decline's PendingIntent hangs up. The looper run lets the hangup and the
        // notification removal take effect.
        incoming.actions[0].actionIntent.send();
        host.run();
        assertNull(PjsuaController.currentCall);
        assertNull(shadowOf(notifications).getNotification(1));
        assertFalse(audio.isMicrophoneMute()); // muted while it rang
    }

    @Test
    public void aCallInTheBackgroundLeavesTheCredentialServicesNotification() throws Exception {
        // A local backend serving MainPluginTest.DATA lets refreshCredentials succeed, and the
        // system property points the mobile service client at it. The finally block stops the
        // backend even when an assertion fails.
        CredentialBackend backend = CredentialBackend.start(MainPluginTest.DATA, 0);
        System.setProperty(MobileServiceClient.BACKEND_URL_PROPERTY, backend.url());
        try {
            start();
            host.call("SecureStorage", "initialize", "[]", result -> { });
            host.call("SecureStorage", "setItem", MainPluginTest.TOKEN, result -> { });
            // startScan runs from refreshCredentials's callback, so it always follows the refresh.
            host.call("MainPlugin", "refreshCredentials", "[]", result -> host.call("MainPlugin", "startScan", "[]", started -> { }));
            assertTrue(Sip.await(host, () -> texts().contains("BLE service active")));
            host.background(true);
            ring("<sip:door1@127.0.0.1>");
            // Both notifications are present while the call rings.
            assertTrue(texts().containsAll(Arrays.asList("BLE service active", "Incoming call")));

            // Declining the call removes only the call notification; the BLE one stays.
            shadowOf(notifications).getNotification(1).actions[0].actionIntent.send();
            host.run();
            assertTrue(texts().contains("BLE service active"));
        } finally {
            backend.stop();
        }
    }

    /**
     * Collects each posted notification's main text. A notification without EXTRA_TEXT adds null.
     */
    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (Notification notification : shadowOf(notifications).getAllNotifications()) {
            texts.add(notification.extras.getString(Notification.EXTRA_TEXT));
        }
        return texts;
    }

    @Test
    public void theScreensControlsAnswerUnlockRouteMuteAndHangUp() throws Exception {
        start();
        int call = ring("<sip:door1@127.0.0.1>");
        CallScreen screen = host.activity(CallScreen.class);
        host.waitFor(600); // the screen sets the ringtone mode again 500 ms after it opens

        // Answering switches audio to communication mode and shows the in-call controls.
        screen.findViewById(R.id.button_answer).performClick();
        host.run();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.button_mic).getVisibility());
        screen.findViewById(R.id.button_unlock_door).performClick();
        // Unlock sends the DTMF digit *, which the remote side records.
        assertEquals("*", MyApp.ep.remoteDigits(call));
        // The speaker and mic buttons toggle AudioManager state and confirm each change with a
        // toast.
        screen.findViewById(R.id.button_loud_speaker).performClick();
        assertTrue(audio.isSpeakerphoneOn());
        assertEquals("Speaker on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.button_mic).performClick();
        assertTrue(audio.isMicrophoneMute());
        assertEquals("Microphone off", ShadowToast.getTextOfLatestToast());

        // Hanging up closes the screen, and the service's notification 9564 shows its idle text
        // again.
        screen.findViewById(R.id.button_endcall).performClick();
        host.run();
        assertNull(host.activity(CallScreen.class));
        assertEquals("Intercom service active",
                shadowOf(notifications).getNotification(9564).extras.getString(Notification.EXTRA_TEXT));

        // Pressing Back on a ringing screen also ends the call.
        ring("<sip:door1@127.0.0.1>");
        host.activity(CallScreen.class).onBackPressed();
        host.run();
        assertNull(PjsuaController.currentCall);
    }

    @Test
    public void anHttpCameraStreamSendsFramesUntilStopped() throws Exception {
        // With Digest, the client must answer the camera's challenge with user and pass.
        inside = new Sip.Camera(4, "Digest");
        host = AndroidHost.start();
        List<PluginResult> frames = new CopyOnWriteArrayList<>();
        List<PluginResult> answers = new CopyOnWriteArrayList<>();
        // Stream 1 answers repeatedly on the same callback, one result per frame, from the
        // stream's own thread.
        host.call("PjsuaPlugin", "retrieveHttpCameraStream", "[1,\"" + inside.url() + "\",\"user\",\"pass\"]", frames::add);
        assertTrue(Sip.await(host, () -> frames.size() >= 2));
        // The message is a JSON string that holds JSON, so it is tokenized once to unquote it and
        // then parsed.
        JSONObject frame = new JSONObject((String) new JSONTokener(frames.get(0).getMessage()).nextValue());
        assertEquals(200, frame.getInt("status"));
        assertEquals(inside.url(), frame.getString("url"));
        assertTrue(frame.getJSONObject("headers").getString("content-type").startsWith("multipart/x-mixed-replace"));
        // data holds the frame's JPEG bytes in standard Base64.
        assertTrue(Arrays.equals(inside.frame, Base64.getDecoder().decode(frame.getString("data"))));
        // keepCallback leaves the Cordova callback open for more frames.
        assertTrue(frames.get(1).getKeepCallback());

        // Reusing the live id 1 is refused. The first stop ends the stream, and the second finds
        // nothing to stop.
        host.call("PjsuaPlugin", "retrieveHttpCameraStream", "[1,\"" + inside.url() + "\",\"user\",\"pass\"]", answers::add);
        host.call("PjsuaPlugin", "stopHttpCameraStream", "[1]", answers::add);
        host.call("PjsuaPlugin", "stopHttpCameraStream", "[1]", answers::add);
        assertEquals("{\"error\":\"stream id in use\"}", answers.get(0).getMessage());
        assertEquals(PluginResult.Status.OK.ordinal(), answers.get(1).getStatus());
        assertEquals("{\"error\":\"No matching streamid\"}", answers.get(2).getMessage());

        // a camera whose parts carry no Content-Length; then the page goes away, and the stream ends with it
        outside = new Sip.Camera(4, null);
        // Without Content-Length, the client has to find where each frame ends from the boundary
        // alone.
        outside.lengths = false;
        List<PluginResult> more = new CopyOnWriteArrayList<>();
        host.call("PjsuaPlugin", "retrieveHttpCameraStream", "[2,\"" + outside.url() + "\",\"\",\"\"]", more::add);
        assertTrue(Sip.await(host, () -> more.size() >= 2));
        // The second result still carries a whole frame when parts have no length.
        frame = new JSONObject((String) new JSONTokener(more.get(1).getMessage()).nextValue());
        assertTrue(Arrays.equals(outside.frame, Base64.getDecoder().decode(frame.getString("data"))));
        // Destroying MainActivity must end the stream. After 300 ms to settle, no frame may arrive
        // during the next 500 ms, even though the camera keeps sending every 100 ms.
        Sip.stop(host);
        // Set to null so the After method skips the host that is already stopped.
        host = null;
        Thread.sleep(300);
        int sent = more.size();
        Thread.sleep(500);
        assertEquals(sent, more.size());
    }
}
