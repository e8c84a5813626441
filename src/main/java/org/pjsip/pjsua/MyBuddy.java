package org.pjsip.pjsua;

import org.pjsip.pjsua2.Buddy;

/** A presence buddy; its state changes go to the app's observer. */
class MyBuddy extends Buddy {
    @Override
    public void onBuddyState() {
        MyApp.observer.notifyBuddyState(this);
    }
}
