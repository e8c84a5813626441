// Stand-in for pjsua2 (the pjsip SIP and media stack): only what this project calls.
package org.pjsip.pjsua2;

public class AudioMedia extends Media {
    private float rxLevel = 1, txLevel = 1;
    private final java.util.Set<AudioMedia> sinks = new java.util.HashSet<>();

    public static AudioMedia typecastFromMedia(Media media) {
        return (AudioMedia) media;
    }

    public void adjustRxLevel(float level) {
        rxLevel = level;
    }

    public void adjustTxLevel(float level) {
        txLevel = level;
    }

    public void startTransmit(AudioMedia sink) {
        sinks.add(sink);
    }
}
