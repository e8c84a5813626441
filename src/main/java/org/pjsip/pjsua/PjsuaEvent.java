/*
 * Carries an integer event type and an optional payload, such as CallInfo or a registration status
 * string, posted to EventBus listeners.
 */
package org.pjsip.pjsua;

public class PjsuaEvent {

    static final int INCOMING_CALL = 1;
    static final int CALL_STATE = 2;
    static final int REG_STATE = 3;
    static final int BUDDY_STATE = 4;
    static final int CALL_MEDIA_STATE = 5;
    static final int CHANGE_NETWORK = 6;

    public int type;
    public Object info;

    PjsuaEvent(int type) {
        this.type = type;
    }

    PjsuaEvent(int type, Object info) {
        this(type);
        this.info = info;
    }
}
