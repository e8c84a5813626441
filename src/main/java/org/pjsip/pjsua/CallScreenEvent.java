/*
 * Carries one action code from the call screen to EventBus subscribers; the codes are the
 * constants below.
 */
package org.pjsip.pjsua;

public class CallScreenEvent{

  static final int ANSWER = 0;
  static final  int HANGUP = 1;
  static final  int OPENDOOR = 2;
  static final  int CALL_SCREEN_CLOSED = 3;
  static final  int UNMUTE = 4;
  static final  int AUTO_ANSWER = 5;
  static final  int MUTE = 6;

  public int action ;

  CallScreenEvent(int action) {
    this.action = action;
  }
}
