/*
 * Drives the app's BLE sessions end to end under Robolectric. Setup loads user u1's keys, card
 * blob and vendor salt and key from the JSON data file, points the app at a local credential
 * backend, and starts scanning through plugin calls on the host. Each test builds
 * SimulatedPeripheral instances, advertises them and waits until scanning resumes, which marks the
 * end of a session. It then checks what each peripheral received and what landed in secure
 * storage. The helpers read secure storage back as JSON, so assertions see the stored salts,
 * structures and events directly.
 */
package co.gartevo.credential.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.gartevo.ProtegeMobile.AndroidHost;
import com.gartevo.securestorage.ICTSecureStorage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.CredentialBackend;

/** BLE sessions as BLEService runs them once MainPlugin has started it for user u1. */
@RunWith(RobolectricTestRunner.class)
public class BLESessionTest {
    /**
     * Parsed here for the expected values and also handed to the backend, so both sides see the
     * same users and keys.
     */
    private static final String DATA = "stubs/standin/credential-backend.json";
    /**
     * Salt then key, in hex. It is served to protocol types 4 and 3 through siteKeys, and its salt
     * is what the app must store as c1sitevendor once an update point hands it over.
     */
    private static final String[] SITE = {"5151515151515151515151515151515A", "6162636465666768696A6B6C6D6E6F60"};

    private CredentialBackend backend;
    private AndroidHost host;
    private final Context context = RuntimeEnvironment.getApplication();
    // What the backend stand-in serves user u1, and the keys the peripherals hold
    private String key1, key2, cardBlob;
    private String[] vendor;
    /**
     * Maps protocol type to {salt, key}: 7 holds the vendor pair, and 4 and 3 hold the site pair.
     */
    private Map<Integer, String[]> siteKeys;

    @Before
    public void startWithUser() throws Exception {
        JsonObject data = new Gson().fromJson(Files.readString(Path.of(DATA)), JsonObject.class);
        JsonObject user = data.getAsJsonObject("users").getAsJsonObject("u1");
        key1 = user.getAsJsonObject("keys").get("1").getAsString();
        key2 = user.getAsJsonObject("keys").get("2").getAsString();
        cardBlob = user.getAsJsonArray("credentials").get(0).getAsJsonObject().get("cardBlob").getAsString();
        // vendor is {salt, key}; its salt is what setup waits to see stored under defaultvendor.
        vendor = new Gson().fromJson(data.getAsJsonObject("vendorKeys").get(ICTBLEConstants.ICTWirelessVendorId), String[].class);
        siteKeys = Map.of(7, vendor, 4, SITE, 3, SITE);
        // Started before the URL property is set, because the URL is only known from the running
        // backend.
        backend = CredentialBackend.start(DATA, 0);
        System.setProperty("credential.backend.url", backend.url());
        // Enables the adapter and registers an accelerometer, so the app can scan and receive
        // sensor events.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        host = AndroidHost.start();
        call("SecureStorage", "initialize", "[]");
        // The token is JSON inside a JSON string. Its inner quotes are escaped, and call only
        // swaps single quotes, so they survive unchanged.
        call("SecureStorage", "setItem", "['store', 'ICT_Token', '{\\\"userId\\\": \\\"u1\\\", \\\"mobileServiceAuthenticationToken\\\": \\\"token-u1\\\"}']");
        call("MainPlugin", "refreshCredentials", "[]");
        call("MainPlugin", "startScan", "[]");
        // Credentials load asynchronously; this waits for both the vendor salt and the first scan
        // before any test runs.
        await(() -> vendor[0].equals(salt("defaultvendor")) && scanning());
    }

    @After
    public void stop() {
        backend.stop();
        // Takes the host's main through pause, stop and destroy, in that order.
        host.main.pause().stop().destroy();
    }

    @Test
    public void readerGetsTheCardBlobUnderItsKeyNumber() throws Exception {
        SimulatedPeripheral reader = new SimulatedPeripheral("TSEC01", 1, Map.of(0, new String[]{"", key1}));
        session(reader, -50);
        // A reader message is one 16-byte block, so the blob arrives as its first 32 hex digits
        // followed by the rest.
        assertEquals(Arrays.asList(cardBlob.substring(0, 32), cardBlob.substring(32)), reader.received);

        // Shake takes the strongest reader seen lately, whatever its signal; key 2 comes from the backend first
        SimulatedPeripheral near = new SimulatedPeripheral("_R02", 2, Map.of(0, new String[]{"", key2}));
        SimulatedPeripheral far = new SimulatedPeripheral("_O03", 1, Map.of(0, new String[]{"", key1}));
        near.advertise(-80);
        far.advertise(-90);
        // At -80 and -90, neither peripheral is strong enough to be connected by advertising
        // alone.
        assertEquals(0, near.connections() + far.connections());
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                        .setValues(new float[]{30, 5, 9.8f}).setTimestamp(1).build());
        await(this::scanning);
        assertFalse(near.scannedWhileConnecting);
        // Joined, the parts must equal the blob: near announces key number 2, which the app had to
        // resolve to key2.
        assertEquals(cardBlob, String.join("", near.received));
        assertEquals(0, far.connections());
    }

    @Test
    public void aConnectionFailingWith133IsRetriedOnANewClientAndAReaderWithoutTheKeyGetsNothing() throws Exception {
        SimulatedPeripheral reader = new SimulatedPeripheral("TSEC01", 1, Map.of(0, new String[]{"", key1}));
        // The first connection is refused with status 133, so the blob can only arrive if the app
        // reconnects.
        reader.failures = 1;
        session(reader, -50);
        assertEquals(cardBlob, String.join("", reader.received));
        // Every GATT client opened for the reader, the failed one included, must be closed.
        for (BluetoothGatt gatt : shadowOf(reader.device).getBluetoothGatts()) {
            assertTrue(shadowOf(gatt).isClosed());
        }

        // Holding another key, it cannot answer the app's challenge
        SimulatedPeripheral stranger = new SimulatedPeripheral("TSEC02", 1, Map.of(0, new String[]{"", key2}));
        session(stranger, -50);
        assertEquals(2, stranger.writes); // the salt and the challenge: no answer, no card
    }

    @Test
    public void updatePointAndWirelessLockExchangeSiteKeyStructuresAndEvents() throws Exception {
        SimulatedPeripheral updatePoint = new SimulatedPeripheral("_U01", 0, siteKeys);
        SimulatedPeripheral lock = new SimulatedPeripheral("_W00001", 0, siteKeys);
        session(lock, -50);
        // The lock is ignored because the app has no wireless credential for c1 yet.
        assertEquals(0, lock.connections()); // no wireless credential yet

        session(updatePoint, -50);
        assertEquals(2, updatePoint.connections()); // default vendor session, then again with the site key
        // The first session handed over the site key, and its salt is now stored under
        // c1sitevendor.
        assertEquals(SITE[0], salt("c1sitevendor"));
        assertEquals(updatePoint.wirelessCredential, stored("wirelessCredentials"));
        assertEquals(updatePoint.blockList, stored("blockLists"));
        assertEquals(cardBlob, String.join("", updatePoint.received));

        session(lock, -50);
        // The lock asks for two structures: it gets the block list first, then the wireless
        // credential.
        assertEquals(Arrays.asList(updatePoint.blockList, updatePoint.wirelessCredential), lock.received);
        // Stored events for c1 are 16 zero bytes, the little-endian payload length, then the
        // events. Here 0x20 is 32 bytes, or two 16-byte events. sendEvents gives one event for a
        // new partial and adds one on an append, so two events mean the app asked for a partial
        // and then appended to it.
        assertEquals(Arrays.asList("00".repeat(16) + "20000000" + lock.events.repeat(2)), events());
        session(lock, -50); // the stored partial is not full: the next visit adds to it
        String events = lock.events.repeat(3);
        // 0x30 is 48 bytes, or three events: the stored partial was sent back and one event was
        // appended.
        assertEquals(Arrays.asList("00".repeat(16) + "30000000" + events), events());

        // Forwarded by the update point: kept while it fails, gone once delivered
        updatePoint.received.clear();
        // This reply leaves the forwarded events stored; the default reply, restored below, clears
        // them.
        updatePoint.eventReply = "A55AD303010000000000000000000000";
        session(updatePoint, -50);
        // The forwarded structure comes after the two card blob parts and equals the stored
        // events.
        assertEquals(Arrays.asList(cardBlob.substring(0, 32), cardBlob.substring(32), events), updatePoint.received);
        assertEquals(1, events().size());
        updatePoint.eventReply = "A55AD303000000000000000000000000";
        session(updatePoint, -50);
        assertEquals(0, events().size());

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The site key's alias is the store name joined to the salt reference, and logout must
        // delete it.
        assertTrue(keyStore.containsAlias("store_c1sitevendor"));
        call("MainPlugin", "logout", "[]");
        assertFalse(keyStore.containsAlias("store_c1sitevendor"));
    }

    @Test
    public void weakUnknownAndBadSaltPeripheralsGetNothing() throws Exception {
        SimulatedPeripheral reader = new SimulatedPeripheral("TSEC01", 1, Map.of(0, new String[]{"", key1}));
        SimulatedPeripheral stranger = new SimulatedPeripheral("Lamp01", 1, Map.of(0, new String[]{"", key1}));
        // At the default sensitivity, -70 is too weak. At -40 the signal is strong, but the name
        // is not one the app connects to.
        session(reader, -70);
        session(stranger, -40);
        assertEquals(0, reader.connections() + stranger.connections());
        // Raising the sensitivity to 75 lets the same -70 advertisement through.
        call("MainPlugin", "setScanSensitivity", "[75]");
        session(reader, -70);
        assertEquals(1, reader.connections());

        // Stores a wrong default vendor salt, so the update point answers the salt check with
        // failure.
        ICTCredentialStoreManager.getInstance(context).storeSalt("defaultvendor", SITE[0]);
        SimulatedPeripheral updatePoint = new SimulatedPeripheral("_U01", 0, siteKeys);
        session(updatePoint, -50);
        // Only one connection is made: the salt check fails, so no site key is exchanged.
        assertEquals(1, updatePoint.connections());
        await(() -> vendor[0].equals(salt("defaultvendor"))); // reloaded from the backend
        assertEquals(null, salt("c1sitevendor"));
        // With the salt reloaded, this second visit runs the full exchange.
        session(updatePoint, -50);
        assertEquals(SITE[0], salt("c1sitevendor"));
    }

    /** Advertises and lets the session run until scanning resumes; it pauses while connecting. */
    private void session(SimulatedPeripheral peripheral, int rssi) throws InterruptedException {
        // The advertisement starts a connection; the session is over once the app's scan callbacks
        // are registered again.
        peripheral.advertise(rssi);
        await(this::scanning);
        assertFalse(peripheral.scannedWhileConnecting);
    }

    private boolean scanning() {
        // Any registered scan callback counts as scanning.
        return !SimulatedPeripheral.scans().isEmpty();
    }

    private void call(String service, String action, String args) throws InterruptedException {
        List<PluginResult> results = new ArrayList<>();
        // Single quotes let args be written inside Java strings; they become JSON's double quotes
        // here.
        host.call(service, action, args.replace('\'', '"'), results::add);
        await(() -> !results.isEmpty());
        // Only the first result is checked, and it must have status OK.
        assertEquals(PluginResult.Status.OK.ordinal(), results.get(0).getStatus());
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 100 rounds of host.waitFor(50), stopping early once the condition holds; the
        // final assert fails the test on timeout.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            host.waitFor(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private JsonObject store() {
        // Parses the whole credentials record in secure storage as JSON. The helpers below re-read
        // it on every call, so they see the latest write.
        return new Gson().fromJson(ICTSecureStorage.getInstance().loadSecret("store", "credentials", context), JsonObject.class);
    }

    private String salt(String reference) {
        // Returns null when no salt is stored under the reference, as after a failed salt check.
        return store().getAsJsonObject("salts").has(reference) ? store().getAsJsonObject("salts").get(reference).getAsString() : null;
    }

    private String stored(String map) {
        // Structures are kept per site; these tests only use c1.
        return store().getAsJsonObject(map).get("c1").getAsString();
    }

    private List<?> events() {
        JsonObject events = new Gson().fromJson(ICTSecureStorage.getInstance().loadSecret("store", "events", context), JsonObject.class);
        // Returns the c1 entry as a list, whose size the tests use as the count of pending event
        // records.
        return new Gson().fromJson(events.get("c1"), List.class);
    }
}
