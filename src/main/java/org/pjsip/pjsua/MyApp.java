package org.pjsip.pjsua;

import android.util.Log;

import java.util.ArrayList;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.IpChangeParam;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_transport_type_e;

/**
 * The pjsua2 library of the process: one endpoint with a UDP and a TCP transport, and the accounts
 * added to it. Registration, call and buddy callbacks go to the observer given to init.
 */
class MyApp {
    private static final String TAG = "MyApp";

    static Endpoint ep;
    static MyAppObserver observer;
    ArrayList<MyAccount> accList = new ArrayList<MyAccount>();
    // Kept here so that the writer lives as long as the library that calls it.
    private MyLogWriter logWriter;

    void init(MyAppObserver obs) {
        observer = obs;
        ep = new Endpoint();
        try {
            ep.libCreate();
            EpConfig epConfig = new EpConfig();
            logWriter = new MyLogWriter();
            epConfig.getLogConfig().setWriter(logWriter);
            ep.libInit(epConfig);
            ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, new TransportConfig());
            ep.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP, new TransportConfig());
            ep.libStart();
        } catch (Exception e) {
            Log.e(TAG, "Failed to start the SIP library", e);
        }
    }

    /** Returns null when the account cannot be created. */
    MyAccount addAcc(AccountConfig cfg) {
        MyAccount acc = new MyAccount(cfg);
        try {
            acc.create(cfg);
        } catch (Exception e) {
            Log.e(TAG, "Failed to add account " + cfg.getIdUri(), e);
            return null;
        }
        accList.add(acc);
        return acc;
    }

    void delAcc(MyAccount acc) {
        accList.remove(acc);
    }

    void handleNetworkChange() {
        try {
            ep.handleIpChange(new IpChangeParam());
        } catch (Exception e) {
            Log.e(TAG, "Failed to handle the network change", e);
        }
    }

    void deinit() {
        accList.clear();
        try {
            ep.libDestroy();
        } catch (Exception e) {
            Log.e(TAG, "Failed to stop the SIP library", e);
        }
        ep.delete();
        ep = null;
    }
}
