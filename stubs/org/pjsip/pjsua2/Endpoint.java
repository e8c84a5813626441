// Stand-in for pjsua2 (the pjsip SIP and media stack): only what this project calls.
package org.pjsip.pjsua2;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The library of the stand-in stack: it keeps the accounts, transports and calls the project makes
 * and calls back their overrides as pjsua2 would. Transports bind real sockets on this machine; no
 * SIP is spoken. The remote party of a run (an intercom, a door station) is played through the
 * remote methods: it calls in, answers, hangs up and receives DTMF digits.
 */
public class Endpoint {
    private static Endpoint instance;
    final List<Account> accounts = new ArrayList<>();
    private final List<Closeable> sockets = new ArrayList<>();
    private final List<TransportInfo> transports = new ArrayList<>();
    private final Map<Integer, Call> calls = new HashMap<>();
    private final Map<Integer, String> incoming = new HashMap<>();
    private final Set<Integer> videoOffers = new HashSet<>();
    private final AudDevManager audDevManager = new AudDevManager();
    private final VidDevManager vidDevManager = new VidDevManager();
    private int nextCallId, nextWindowId;
    private LogWriter writer;

    public Endpoint() {
        instance = this;
    }

    public static Endpoint instance() {
        return instance;
    }

    public void libCreate() throws Exception {
    }

    public void libInit(EpConfig config) throws Exception {
        writer = config.getLogConfig().getWriter();
    }

    public int transportCreate(pjsip_transport_type_e type, TransportConfig config) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        int port;
        if (type == pjsip_transport_type_e.PJSIP_TRANSPORT_TCP) {
            ServerSocket socket = new ServerSocket();
            socket.bind(address);
            sockets.add(socket);
            port = socket.getLocalPort();
        } else {
            DatagramSocket socket = new DatagramSocket(address);
            sockets.add(socket);
            port = socket.getLocalPort();
        }
        transports.add(new TransportInfo(type, "127.0.0.1:" + port));
        return transports.size() - 1;
    }

    public void libStart() throws Exception {
        log("library started");
    }

    public void libRegisterThread(String name) throws Exception {
    }

    public IntVector transportEnum() throws Exception {
        IntVector ids = new IntVector();
        for (int i = 0; i < transports.size(); i++) {
            ids.add(i);
        }
        return ids;
    }

    public TransportInfo transportGetInfo(int id) throws Exception {
        return transports.get(id);
    }

    public VidDevManager vidDevManager() {
        return vidDevManager;
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    /** A new IP address: every registered account registers again. */
    public void handleIpChange(IpChangeParam param) throws Exception {
        log("IP change");
        for (Account account : new ArrayList<>(accounts)) {
            if (account.isRegistered()) {
                account.setRegistration(true);
            }
        }
    }

    public void libDestroy() throws Exception {
        for (Call call : new ArrayList<>(calls.values())) {
            if (call.isActive()) {
                call.hangup(new CallOpParam());
            }
        }
        for (Closeable socket : sockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        sockets.clear();
        accounts.clear();
        log("library destroyed");
    }

    public void delete() {
        if (instance == this) {
            instance = null;
        }
    }

    void log(String message) {
        if (writer != null) {
            writer.write(new LogEntry("pjsua2 stand-in: " + message));
        }
    }

    int place(Call call) {
        calls.put(nextCallId, call);
        return nextCallId++;
    }

    void accept(Call call) {
        calls.put(call.getId(), call);
        String uri = incoming.remove(call.getId());
        if (uri != null) {
            call.remoteUri = uri;
        }
        call.remoteVideo = videoOffers.remove(call.getId());
    }

    /** A video stream that is set up gets a window of its own. */
    int openWindow() {
        return nextWindowId++;
    }

    /**
     * The remote party calls in with its URI (e.g. "\"Door\" <sip:door1@127.0.0.1>"): the call
     * reaches the registered account (else the first one) through onIncomingCall and then rings
     * (state INCOMING). Returns the call id, or -1 when there is no account. The offer is audio only.
     */
    public int remoteCall(String fromUri) {
        return remoteCall(fromUri, false);
    }

    /** As remoteCall(fromUri); with video the offer holds a video stream too. */
    public int remoteCall(String fromUri, boolean video) {
        Account target = accounts.isEmpty() ? null : accounts.get(0);
        for (Account account : accounts) {
            if (account.isRegistered()) {
                target = account;
            }
        }
        if (target == null) {
            return -1;
        }
        int id = nextCallId++;
        incoming.put(id, fromUri);
        if (video) {
            videoOffers.add(id);
        }
        target.onIncomingCall(new OnIncomingCallParam(id));
        Call call = calls.get(id);
        if (call != null) {
            call.setState(pjsip_inv_state.PJSIP_INV_STATE_INCOMING);
        }
        return id;
    }

    /** The remote party answers a call the project placed. */
    public void remoteAnswer(int callId) {
        Call call = calls.get(callId);
        if (call != null && call.isActive()) {
            call.connect();
        }
    }

    /** The remote party hangs up. */
    public void remoteHangup(int callId) {
        Call call = calls.get(callId);
        if (call != null && call.isActive()) {
            call.setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
        }
    }

    /** The DTMF digits the remote party has received on a call. */
    public String remoteDigits(int callId) {
        Call call = calls.get(callId);
        return call == null ? "" : call.receivedDigits.toString();
    }
}
