// Stand-in for pjsua2 (the pjsip SIP and media stack): only what this project calls.
package org.pjsip.pjsua2;

public class AudDevManager {
    private final AudioMedia capture = new AudioMedia(), playback = new AudioMedia();

    public AudioMedia getCaptureDevMedia() {
        return capture;
    }

    public AudioMedia getPlaybackDevMedia() {
        return playback;
    }
}
