// Stand-in for pjsua2 (the pjsip SIP and media stack): only what this project calls.
package org.pjsip.pjsua2;

public class CallSetting {
    private long flag, videoCount, audioCount;

    public CallSetting(boolean useDefaultValues) {
        audioCount = videoCount = useDefaultValues ? 1 : 0;
    }

    /** A setting with nothing set, as new CallSetting(false) gives it. */
    boolean isEmpty() {
        return flag == 0 && audioCount == 0 && videoCount == 0;
    }

    public void setFlag(long flag) {
        this.flag = flag;
    }

    public void setVideoCount(long count) {
        videoCount = count;
    }

    public long getVideoCount() {
        return videoCount;
    }
}
