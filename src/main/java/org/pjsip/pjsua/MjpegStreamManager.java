/*
 * Downloads MJPEG from an internal and an external URL on separate threads, decodes each frame to
 * a Bitmap and hands it to a listener on the main thread. Once the internal (primary) stream
 * decodes a frame, it cancels and drops the external one. A watchdog posted on a Handler runs
 * every second and restarts both streams when a downloader is flagged running but no frame has
 * arrived for 10 s. setUrls must come before startStreams; startFrameCheck and stopFrameCheck
 * start and stop the watchdog.
 */
package org.pjsip.pjsua;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Iterator;

class MjpegStreamManager {
    private MjpegStreamListener streamListener;
    private MjpegDownloader externalDownloader;
    private MjpegDownloader internalDownloader;
    /**
     * Written by downloader threads and read by the watchdog on the handler's thread, hence
     * volatile.
     */
    private volatile long lastFrameTime;
    private String externalUrl;
    private String internalUrl;

    private final String tag = getClass().getSimpleName();
    /**
     * A no-argument Handler binds to the looper of the constructing thread, so the manager must be
     * built on a looper thread such as the main one.
     */
    private Handler restartDownloadHandler = new Handler();
    private Runnable restartDownloadTask = new Runnable() {
        @Override
        public void run() {
            MjpegDownloader external = externalDownloader;
            // Example: with the last frame at time t, a check at t+10.5 s restarts; lastFrameTime
            // is reset first, so the next restart comes no sooner than 10 s later.
            if (((internalDownloader != null && internalDownloader.isRunning()) || (external != null && external.isRunning()))
                    && (System.currentTimeMillis() - lastFrameTime) > 1000 * 10) {
                Log.d("MjpegView", "Restarting mjpeg download!!!");
                lastFrameTime = System.currentTimeMillis();
                stopStreams();
                startStreams();
            }
            // Reposts itself every time, so checks continue once a second until stopFrameCheck
            // removes the task.
            restartDownloadHandler.postDelayed(restartDownloadTask, 1000);
        }
    };

    interface MjpegStreamListener {
        public void onStart();
        public void onImage(Bitmap bm);
    }

    MjpegStreamManager(MjpegStreamListener listener){
        lastFrameTime = System.currentTimeMillis();
        streamListener = listener;
    }

    /**
     * Resets the clock so an old timestamp does not trigger an immediate restart, then runs the
     * first check synchronously.
     */
    void startFrameCheck(){
        lastFrameTime = System.currentTimeMillis();
        restartDownloadTask.run();
    }

    void stopFrameCheck(){
        restartDownloadHandler.removeCallbacks(restartDownloadTask);
    }

    void setUrls(String internalUrl, String externalUrl){
        this.internalUrl = internalUrl;
        this.externalUrl = externalUrl;
    }

    /**
     * isRunning reflects only the cancel flag, so right after stopStreams this starts new threads
     * even while the old ones are still ending their reads.
     */
    void startStreams(){
        if(internalDownloader != null && internalDownloader.isRunning()){
            Log.d(tag, "Already started, stop by calling stopStream() first.");
            return;
        }
        MjpegDownloader external = externalDownloader;
        if(external != null && external.isRunning()){
            Log.d(tag, "Already started, stop by calling stopStream() first.");
            return;
        }
        // A null URL leaves that stream unstarted.
        if(internalUrl != null) {
            internalDownloader = new MjpegDownloader(internalUrl, true);
            internalDownloader.start();
        }
        if(externalUrl != null) {
            externalDownloader = new MjpegDownloader(externalUrl, false);
            externalDownloader.start();
        }
    }

    /**
     * Only sets cancel flags; each thread ends after its current blocking next() returns or fails.
     */
    void stopStreams(){
        if(internalDownloader != null) {
            internalDownloader.cancel();
        }
        // Read once: the primary thread may clear the field between the check and the call.
        MjpegDownloader external = externalDownloader;
        if(external != null) {
            external.cancel();
        }
    }

    private class MjpegDownloader extends Thread {
        private volatile boolean run = true;
        private String url;
        private boolean isPrimary;

        MjpegDownloader(String urlStream, boolean isPrimary) {
            url = urlStream;
            this.isPrimary = isPrimary;
        }
        public void cancel() {
            run = false;
        }
        public boolean isRunning(){
            return run;
        }
        @Override
        public void run() {
            // Connects, then loops over frames: frames after cancellation end the loop,
            // undecodable ones are skipped, and the rest go to newFrame. Source cleanup happens in
            // finally whatever the outcome.
            MjpegSource source = null;
            try {
                try {
                    source = new MjpegSource(url);
                    source.connect();
                    try {
                        Iterator<byte[]> iterator = source.iterator();
                        boolean starting = true;
                        while(iterator.hasNext()){
                            byte img_data[] = iterator.next();
                            // Checked after next() returns, so a cancelled thread leaves only when
                            // a frame arrives or the read fails.
                            if(isInterrupted() || !isRunning()) break;
                            Bitmap bm = BitmapFactory.decodeByteArray(img_data, 0, img_data.length);
                            if (bm == null) {
                                Log.e(tag, "Read image error");
                                continue;
                            } else {
                                if (run) {
                                    // The primary stream takes over from the secondary one
                                    if(isPrimary && externalDownloader != null){
                                        Log.d(tag, "Cancel streaming from: "+externalDownloader.url);
                                            externalDownloader.cancel();
                                            // Clearing the field leaves the watchdog and
                                            // startStreams looking only at the internal stream
                                            // from now on.
                                            externalDownloader = null;
                                    }
                                    if(starting) {
                                        Log.d(tag, "Started streaming from: "+url);
                                    }
                                    // starting is true only for the first decoded frame, so the
                                    // listener gets onStart once, before that frame's image.
                                    newFrame(bm, starting);
                                    starting = false;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Failures caused by an interruption end the thread quietly; others reach
                        // the outer catch and are printed.
                        if (!(e.getCause() instanceof InterruptedException)) {
                            throw e;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }finally{
                if(source!=null) source.disconnect();
            }
        }

        /**
         * Posts to the main looper so listener callbacks run on the UI thread; lastFrameTime is
         * updated even without a listener, which keeps the watchdog from restarting.
         */
        private void newFrame(Bitmap bm, boolean isFirstFrame) {
            if (streamListener != null) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(()->{
                    if(isFirstFrame){
                        streamListener.onStart();
                    }
                    streamListener.onImage(bm);});


            }
            lastFrameTime = System.currentTimeMillis();
        }
    }

}
