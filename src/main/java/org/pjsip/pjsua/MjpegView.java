package org.pjsip.pjsua;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the MJPEG frames that MjpegStreamManager downloads from the internal and external URLs.
 * The listener is called when the first image arrives.
 */
public class MjpegView extends ImageView implements MjpegStreamManager.MjpegStreamListener {
    interface ImageViewListener {
        void onFirstImage();
    }

    private final MjpegStreamManager streamManager = new MjpegStreamManager(this);
    private ImageViewListener imageViewListener;

    public MjpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Only http URLs are streamed here; an empty or other URL is left out. */
    void setUrls(String internalUrl, String externalUrl) {
        streamManager.setUrls(httpOrNull(internalUrl), httpOrNull(externalUrl));
    }

    private static String httpOrNull(String url) {
        return url != null && url.startsWith("http") ? url : null;
    }

    void setImageViewListener(ImageViewListener listener) {
        imageViewListener = listener;
    }

    /** True fits the whole image in the view; false fills the view with it. */
    void setDisplayMode(boolean fit) {
        setScaleType(fit ? ScaleType.FIT_CENTER : ScaleType.FIT_XY);
    }

    void startStream() {
        streamManager.startStreams();
        streamManager.startFrameCheck();
    }

    void stopStream() {
        streamManager.stopFrameCheck();
        streamManager.stopStreams();
    }

    @Override
    public void onStart() {
        if (imageViewListener != null) {
            imageViewListener.onFirstImage();
        }
    }

    @Override
    public void onImage(Bitmap bm) {
        setImageBitmap(bm);
    }
}
