/* Stand-in for libgstreamer_android.so, the GStreamer library that PjsuaService loads before
 * "nativec". It holds nothing: the video calls are the nativec stand-in's (nativec.c). */
