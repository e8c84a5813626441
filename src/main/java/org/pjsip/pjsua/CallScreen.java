/*
 * Runs the full-screen call screen for a SIP call, shown over the lock screen and kept awake. Call
 * state arrives as PjsuaEvent through EventBus on the main thread, and user actions go back out as
 * CallScreenEvent codes posted by sendAction. Audio goes through PjsuaService's audioController
 * and the system AudioManager. Video has three possible sources: an MJPEG stream over http in
 * MjpegView, an RTSP stream played by the native GStreamer pipeline, or the PJSIP call video drawn
 * on the SurfaceView. UrlPoll watches PjsuaService's static video URIs to choose between the first
 * two. onCreate registers with EventBus and onDestroy unregisters, stops all video and posts
 * CALL_SCREEN_CLOSED.
 */
package org.pjsip.pjsua;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gartevo.NativeCJni;
import com.gartevo.ProtegeMobile.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.VideoWindowHandle;
import org.pjsip.pjsua2.pjmedia_orient;
import org.pjsip.pjsua2.pjsip_inv_state;

public class CallScreen
  extends Activity
  implements SurfaceHolder.Callback
{
  private static final String        TAG            = "CallScreen";
  private static final String DEFAULT_CALLER = "";
  /**
   * Duration in milliseconds shared by every slide and fade run when an incoming call is answered
   * in portrait.
   */
  static final int animationTime = 500;

  RelativeLayout     layout_2;
  LinearLayout declineLayout;
  LinearLayout answerLayout;
  LinearLayout unlockLayout;
  LinearLayout loudSpeakerLayout;
  LinearLayout micLayout;
  Button       answerButton;
  Button       endCallButton;
  Button       unlockDoorButton;
  Button       loudSpeaker;
  Button       muteMicrophone;
  TextView     declineText;
  TextView     answerText;
  TextView     unlockText;
  TextView     endText;
  TextView     callerIdText;
  ProgressBar  progressBar;
  AudioManager audioManager;
  ImageView sipImageView;

  /**
   * Plays the http video and, after VideoAllStop, stays visible with a black background behind the
   * SIP video surface.
   */
  MjpegView mjpegView;
  /**
   * The surface callbacks branch on this: nonzero sends the surface to native GStreamer, zero
   * attaches it to the PJSIP call video window.
   */
  private long gstreamerCustomData;
  /**
   * Read once in onCreate. UNKNOWN selects the portrait handset behaviour (isPortrait, loudspeaker
   * button, playbin pipeline); any other value gets the explicit hardware H264 pipeline.
   */
  private int hardwareType;

  /**
   * Started in onStart and stopped in onDestroy, so polling never outlives the activity.
   */
  UrlPoll urlPoll = new UrlPoll();
  /**
   * Set from the "outgoingCall" extra. It decides whether CONFIRMED shows the in-call controls and
   * whether SIP video replaces the URL video.
   */
  boolean isOutgoingCall = false;

  /**
   * Runs on the main thread, so it can change views directly. CALL_STATE carries a CallInfo; any
   * other type ignores info.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onPjsuaEvent(PjsuaEvent pjsuaEvent)
  {
    switch (pjsuaEvent.type)
    {
      case PjsuaEvent.CALL_STATE:
        CallInfo info = (CallInfo)pjsuaEvent.info;
        Log.d(TAG, "id:" + info.getId() + " state:" + info.getStateText());
        // Closing the task here is what ends the screen, and onDestroy then does the audio and
        // video teardown.
        if (info.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED){
          finishAndRemoveTask();
        } else if(info.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED && isOutgoingCall){
          PjsuaService.getInstance().audioController.answerCall();
          setVolumeControlStream( AudioManager.USE_DEFAULT_STREAM_TYPE);
          answerLayout.setVisibility(View.GONE);
          // The loudspeaker control is only offered on UNKNOWN hardware, here and in the answer
          // handler.
          if (hardwareType == NativeCJni.HardwareType.UNKNOWN.getValue()) {
            loudSpeakerLayout.setVisibility(View.VISIBLE);
            loudSpeaker.setVisibility(View.VISIBLE);
          }
          micLayout.setVisibility(View.VISIBLE);
          muteMicrophone.setVisibility(View.VISIBLE);
          sendAction(CallScreenEvent.UNMUTE);
        }
        break;
      case PjsuaEvent.CHANGE_NETWORK:
        // Restarting the stream makes the MJPEG view reconnect over the new network.
        mjpegView.stopStream();
        mjpegView.startStream();
        break;
      case PjsuaEvent.CALL_MEDIA_STATE:
        // Once the call has a video window, the capture orientation is reapplied. For incoming
        // calls the SIP video then replaces the URL video: all other video stops, the surface
        // appears 2 s later, and MUTE is posted.
        if(PjsuaController.currentCall.vidWin != null){
          onConfigurationChanged(getResources().getConfiguration());
          if(!isOutgoingCall){
            VideoAllStop();
            VideoSurfaceShow();
            sendAction(CallScreenEvent.MUTE);

          }
        }
        break;
    }
  }

  public void sendAction(int action) {
    // Each action is only posted to EventBus. This activity subscribes to PjsuaEvent alone, so
    // other subscribers do the work.
    EventBus.getDefault().post(new CallScreenEvent(action));
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    Log.d(TAG, "=== Activity::onCreate() ===");
    // Paired with audioFM1288_sleep(true) at the end of onDestroy.
    NativeCJni.audioFM1288_sleep(false);

    hardwareType = NativeCJni.hardware_get_type();
    Log.d(TAG, "Hardware Type: " + hardwareType);

    // Must be matched by the unregister in onDestroy, or the bus keeps a reference to the finished
    // activity.
    EventBus.getDefault().register(this);

    // These flags let the screen show over the keyguard, wake the display and stay on for the
    // whole call.
    getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | // show even if keyguard is on
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | // “wake” screen from standby
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    );

    // Window features have to be requested before setContentView adds the content.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    Intent thisIntent = getIntent();
    Bundle bundleData = thisIntent.getExtras();
    String callerName = bundleData.getString("callerName");
    String sipImageName = bundleData.getString("imgResource");
    if (callerName == null)
      callerName = DEFAULT_CALLER;

    // The same flag locks the orientation and chooses between the landscape and portrait layouts.
    boolean useLandscape = thisIntent.getBooleanExtra("useLandscape", false);
    thisIntent.getBooleanExtra("storeSnapshot", false);
    isOutgoingCall = thisIntent.getBooleanExtra("outgoingCall", false);
    // Lock orientation according to the intent setting
    this.setRequestedOrientation(useLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    super.onCreate(savedInstanceState);

    setContentView(useLandscape ? R.layout.activity_land : R.layout.activity_main);

    SurfaceView   sv = findViewById(R.id.surfaceIncomingVideo);
    mjpegView = findViewById(R.id.mjpegview);

    // With no call video yet, the SIP surface is removed and the MJPEG view is transparent. It
    // turns opaque in UrlPoll's first-image listener.
    if (PjsuaController.currentCall == null || PjsuaController.currentCall.vidWin == null) {
      sv.setVisibility(View.GONE);
      mjpegView.setAlpha(0f);
    }

    // Surface lifecycle callbacks come back to this activity, which routes the surface to
    // GStreamer or PJSIP.
    sv.getHolder().addCallback(this);

    //close notifications/alerts when call screen started
    PjsuaService.getInstance().notificationController.cancelCurrentCallNotification();
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    callerIdText   = findViewById(R.id.caller_id);
    answerButton    = findViewById(R.id.button_answer);
    endCallButton = findViewById(R.id.button_endcall);
    unlockDoorButton    = findViewById(R.id.button_unlock_door);
    loudSpeaker    = findViewById(R.id.button_loud_speaker);
    muteMicrophone    = findViewById(R.id.button_mic);

    declineText = findViewById(R.id.text_decline);
    answerText = findViewById(R.id.text_accept);
    unlockText = findViewById(R.id.text_unlock);
    endText = findViewById(R.id.text_end);
    layout_2 = findViewById(R.id.layout2);

    progressBar = findViewById(R.id.progressBar);
    declineLayout = findViewById(R.id.button_endcall_layout);
    answerLayout = findViewById(R.id.button_answer_layout);
    unlockLayout = findViewById(R.id.button_unlock_door_layout);
    loudSpeakerLayout = findViewById(R.id.button_loud_speaker_layout);
    micLayout = findViewById(R.id.button_mic_layout);
    sipImageView = findViewById(R.id.sipImage);

    //hide buttons in starting , its displayed when call accepted
    loudSpeaker.setVisibility(View.INVISIBLE);
    muteMicrophone.setVisibility(View.INVISIBLE);

    if (loudSpeakerLayout != null) {
      loudSpeakerLayout.setVisibility(View.GONE);
    }

    if (micLayout != null) {
      micLayout.setVisibility(View.GONE);
    }

    // Only an outgoing call with an image name shows a picture: "concierge" gives the concierge
    // image and name, and any other name gives the emergency one. Otherwise the image view is
    // removed.
    if (sipImageView != null) {
      if (isOutgoingCall && (sipImageName != null && sipImageView != null)) {
        if ("concierge".equals(sipImageName)) {
          sipImageView.setImageDrawable(getResources().getDrawable(R.drawable.concierge));
          callerName = "Concierge";
        } else {
          sipImageView.setImageDrawable(getResources().getDrawable(R.drawable.emergency));
          callerName = "Emergency";
        }
      }
      else {
        sipImageView.setVisibility(View.GONE);
      }
    }

    callerIdText.setText(callerName);
    // The caller name is filled in but never shown.
    callerIdText.setVisibility(View.GONE); // hide caller name in ui

    //hide buttons for outgoing call, its displayed when call is answered
    if (isOutgoingCall) {
      declineText.setVisibility(View.GONE);
      unlockLayout.setVisibility(View.GONE);
      answerLayout.setVisibility(View.GONE);

      sv.setVisibility(View.GONE);
      mjpegView.setVisibility(View.GONE);

    } else {
      endText.setAlpha(0f);
      endText.setVisibility(View.VISIBLE);
    }

    // AUTO_ANSWER is posted for every call, incoming and outgoing, and ringing starts right after.
    sendAction(CallScreenEvent.AUTO_ANSWER);
    PjsuaService.getInstance().audioController.startRinging();

    // The foreground service is started on the main looper 3000 ms after the screen opens.
    new Handler(Looper.getMainLooper()).postDelayed(
            () -> PjsuaService.getInstance().startForegroundService(true), 3000);

    // Volume keys adjust the ring stream until an answer switches them to the default stream.
    setVolumeControlStream(AudioManager.STREAM_RING);

    // The spinner shows when no image name was passed. It is hidden by the first MJPEG image or by
    // VideoSurfaceShow.
    if((sipImageName == null || sipImageView == null)){
      progressBar.setVisibility(View.VISIBLE);
    }

    // 500 ms later the audio mode is set to ringtone and the ring stream is set again for the
    // volume keys.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run()
      {
        audioManager.setMode(AudioManager.MODE_RINGTONE);
        setVolumeControlStream(AudioManager.STREAM_RING);
      }
    }, 500);

    // Set the accept button action
    answerButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        sendAction(CallScreenEvent.ANSWER);
        PjsuaService.getInstance().audioController.answerCall();
        setVolumeControlStream( AudioManager.USE_DEFAULT_STREAM_TYPE);
          WindowManager w = getWindowManager();
          Display d = w.getDefaultDisplay();
          int width = d.getWidth();
          Log.d(TAG, "Display width: " + width);
          // width/9 is integer division before the conversion to float, so a 1080-pixel display
          // gives 120.0 and a 1000-pixel display gives 111.0.
          float translationX = width/9;
        if(isPortrait()){

          answerButton.setBackgroundResource(R.drawable.accept_t_240);
          loudSpeaker.setVisibility(View.VISIBLE);
          muteMicrophone.setVisibility(View.VISIBLE);

          //left shift animation
          Animation anim = new TranslateAnimation( 0,  translationX,  0,  0);
          anim.setDuration(animationTime);
          anim.setFillAfter(true);
          anim.setFillEnabled(true);
          anim.setFillBefore(false);
          declineText.startAnimation(anim);
          endText.startAnimation(anim);

          // The end-call button slides right by translationX, toward the centre left by the
          // removed answer button.
          ObjectAnimator moveX = ObjectAnimator.ofFloat(endCallButton, "translationX", 0 , translationX);
          moveX.setDuration(animationTime);
          moveX.start();

          //right shift animation
          anim = new TranslateAnimation( 0,  -translationX,  0,  0);
          anim.setDuration(animationTime);
          anim.setFillAfter(true);
          anim.setFillEnabled(true);
          anim.setFillBefore(false);
          unlockText.startAnimation(anim);

          // The unlock button slides left by the same distance, mirroring the end-call button.
          moveX = ObjectAnimator.ofFloat(unlockDoorButton, "translationX", 0 , -translationX);
          moveX.setDuration(animationTime);
          moveX.start();

          // endText fades from the 0 alpha set in onCreate to 1. setListener(null) clears any
          // listener the view's animator held from an earlier run.
          endText.animate().
                  alpha(1.0f)
                  .setDuration(animationTime)
                  .setListener(null);

          declineText.animate().
                  alpha(0.0f)
                  .setDuration(animationTime)
                  .setListener(new AnimatorListenerAdapter() {
                    // GONE is set only after the fade ends, so the text disappears visibly before
                    // it stops taking layout space.
                    public void onAnimationEnd(Animator animation) {
                      declineText.setVisibility(View.GONE);
                    }
                  });

          answerButton.animate().
                  alpha(0f)
                  .setDuration(animationTime)
                  .setListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                      answerButton.setVisibility(View.GONE);
                    }
                  });

          answerText.animate().
                  alpha(0f)
                  .setDuration(animationTime)
                  .setListener(new AnimatorListenerAdapter() {
                    public void onAnimationEnd(Animator animation) {
                      answerText.setVisibility(View.GONE);
                    }
                  });
        } else {
          // Without portrait hardware the same swap happens at once, with no animation.
          answerLayout.setVisibility(View.GONE);

          declineText.setVisibility(View.GONE);
          endText.setAlpha(1.0f);
          endText.setVisibility(View.VISIBLE);

          if (hardwareType == NativeCJni.HardwareType.UNKNOWN.getValue()) {
            loudSpeakerLayout.setVisibility(View.VISIBLE);
            loudSpeaker.setVisibility(View.VISIBLE);
          }
          micLayout.setVisibility(View.VISIBLE);
          muteMicrophone.setVisibility(View.VISIBLE);
        }
      }
    });

    // Set the reject button action
    endCallButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The handler only releases local audio and posts HANGUP. The screen itself closes when a
        // DISCONNECTED call state arrives.
        audioManager.setSpeakerphoneOn(false);
        PjsuaService.getInstance().audioController.cleanup();
        endCallButton.setBackgroundResource(R.drawable.decline_t_240);
        sendAction(CallScreenEvent.HANGUP);
      }
    });

    loudSpeaker.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The toggle state lives in the view tag, which must already be set because getTag() is
        // dereferenced. "tag_loud_speaker" means the speaker is on, so a click switches to the
        // earpiece.
        String viewType = loudSpeaker.getTag().toString();
        if( viewType.equalsIgnoreCase("tag_loud_speaker") ) {
          loudSpeaker.setBackgroundResource(R.drawable.earpiece_240);
          loudSpeaker.setTag("tag_ear_speaker");
          Toast.makeText(CallScreen.this,R.string.UIText_NATIVE_Sip_SpeakerOff, Toast.LENGTH_SHORT).show();
          audioManager.setSpeakerphoneOn(false);
        } else {
          loudSpeaker.setBackgroundResource(R.drawable.speaker_240);
          loudSpeaker.setTag("tag_loud_speaker");
          Toast.makeText(CallScreen.this,R.string.UIText_NATIVE_Sip_SpeakerOn, Toast.LENGTH_SHORT).show();
          audioManager.setSpeakerphoneOn(true);
        }
      }
    });

    muteMicrophone.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String viewType = muteMicrophone.getTag().toString();
        // "tag_mute_off" means the microphone is live, so a click mutes it. Any other tag unmutes
        // it.
        if( viewType.equalsIgnoreCase("tag_mute_off") ) {
          muteMicrophone.setBackgroundResource(R.drawable.mic_off_240);
          muteMicrophone.setTag("tag_mute_on");
          Toast.makeText(CallScreen.this,R.string.UIText_NATIVE_Sip_MicrophoneOff, Toast.LENGTH_SHORT).show();
          audioManager.setMicrophoneMute(true);
        } else {
          muteMicrophone.setBackgroundResource(R.drawable.mic_on_240);
          muteMicrophone.setTag("tag_mute_off");
          Toast.makeText(CallScreen.this,R.string.UIText_NATIVE_Sip_MicrophoneOn, Toast.LENGTH_SHORT).show();
          audioManager.setMicrophoneMute(false);
        }
      }
    });

      // Set the unlock door button action
      unlockDoorButton.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
              // OPENDOOR is posted and the pressed image is shown for 500 ms before the normal
              // image comes back.
              sendAction(CallScreenEvent.OPENDOOR);
              unlockDoorButton.setBackgroundResource(R.drawable.unlock_door_t_240);
              new Handler().postDelayed(
                      new Runnable() {
                          @Override
                          public void run() {
                              unlockDoorButton.setBackgroundResource(R.drawable.unlock_door_240);
                          }
                      },
                      500
              );
          }
      });
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    WindowManager window = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display windowDisplay = window.getDefaultDisplay();

    // Display rotation maps to the PJSIP capture orientation. For example, ROTATION_0 gives
    // ROTATE_270DEG and ROTATION_90 gives NATURAL, and an unlisted value gives UNKNOWN.
    int rotation = windowDisplay.getRotation();
    System.out.println("Device orientation changed: " + rotation);

    pjmedia_orient orientation;
    switch (rotation) {
      case Surface.ROTATION_0:
        orientation = pjmedia_orient.PJMEDIA_ORIENT_ROTATE_270DEG;
        break;
      case Surface.ROTATION_90:
        orientation = pjmedia_orient.PJMEDIA_ORIENT_NATURAL;
        break;
      case Surface.ROTATION_180:
        orientation = pjmedia_orient.PJMEDIA_ORIENT_ROTATE_90DEG;
        break;
      case Surface.ROTATION_270:
        orientation = pjmedia_orient.PJMEDIA_ORIENT_ROTATE_180DEG;
        break;
      default:
        orientation = pjmedia_orient.PJMEDIA_ORIENT_UNKNOWN;
        break;
    }

    // Orientation is applied to the account's default capture device only when both the endpoint
    // and the account exist. Errors are printed and otherwise ignored.
    if ((MyApp.ep != null) && (PjsuaController.account != null)) {
      try {
        int captureDevice = PjsuaController.account.cfg.getVideoConfig().getDefaultCaptureDevice();
        MyApp.ep.vidDevManager().setCaptureOrient(captureDevice, orientation, true);
      } catch (Exception e) { System.out.println(e); }
    }
  }

  // PJSIP surface updater
  private void PJSIPUpdateVideoWindow(boolean set) {
    // Passing true hands the SurfaceView's surface to the current call's video window, and false
    // hands it null to detach it. Nothing happens without a call that has a video window.
    if ((PjsuaController.currentCall != null) && (PjsuaController.currentCall.vidWin != null)) {
      SurfaceView sv = findViewById(R.id.surfaceIncomingVideo);
      VideoWindowHandle vidHandle = new VideoWindowHandle();
      vidHandle.getHandle().setWindow((set == true) ? sv.getHolder().getSurface() : null);
      try {
        PjsuaController.currentCall.vidWin.setWindow(vidHandle);
      } catch (Exception e) { System.out.println(e); }
    }
  }

  // Called when GStreamer is finished being initialized
  private void onGStreamerInitialized() {
    Log.i("GStreamer", "Gst video is playing");
  }

  // Called when surface changes
  public void surfaceChanged(android.view.SurfaceHolder holder,
                             int format, int width, int height) {
    Log.d("GStreamer", "Surface changed to format " + format + " width " + width + " height " + height);
    // Every size or format change reinitialises the target: the GStreamer surface, or the PJSIP
    // window with the current surface.
    if (gstreamerCustomData != 0) {
      NativeCJni.gstreamerSurfaceInit(this, holder.getSurface());
    } else {
      PJSIPUpdateVideoWindow(true);
    }
  }

  // Called when surface is created
  public void surfaceCreated(android.view.SurfaceHolder holder) {
    Log.d("GStreamer", "Surface created: " + holder.getSurface());
  }

  // Called when surface is destroyed
  public void surfaceDestroyed(android.view.SurfaceHolder holder) {
    Log.d("GStreamer", "Surface destroyed");
    // The surface is released from GStreamer or detached from PJSIP while it still exists.
    if (gstreamerCustomData != 0) {
      NativeCJni.gstreamerSurfaceFinalize(this);
    } else {
      PJSIPUpdateVideoWindow(false);
    }
  }

  /* Static class initializer: initialise the native GStreamer class */
  static {
    // Runs once when the class loads, before any instance exists, so the native class is set up
    // before pipeline or surface calls.
    NativeCJni.gstreamerClassInit();
  }

  // Shows the incoming video surface after a short delay
  private void VideoSurfaceShow() {
    // Waits 2000 ms, then hides the spinner and shows the incoming video surface. Used both for
    // RTSP video and for the SIP video takeover.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        progressBar.setVisibility(View.INVISIBLE);
        SurfaceView sv = findViewById(R.id.surfaceIncomingVideo);
        sv.setVisibility(View.VISIBLE);
      }
    }, 2000);
  }

  private void VideoAllStop() {
    Log.d(TAG, "Stopping url based video in favour of H264 SIP video");
    // mjpeg and pjsip video
    mjpegView.stopStream();
    SurfaceView sv = findViewById(R.id.surfaceIncomingVideo);
    sv.setVisibility(View.INVISIBLE);


    // gstreamer video
    NativeCJni.gstreamerSurfaceFinalize(this);
    NativeCJni.gstreamerPipelineFinalize(this);
    mjpegView.setBackgroundColor(Color.BLACK);
    mjpegView.setVisibility(View.VISIBLE);
  }


  private boolean isPortrait()
  {
    // Decided by hardware type alone, not by the current display rotation.
    return (hardwareType == NativeCJni.HardwareType.UNKNOWN.getValue());
  }

  @Override
  protected void onStart()
  {
    Log.d(TAG, "=== Activity::onStart() ===");
    super.onStart();
    // Polling starts here but stops only in onDestroy or when a URI is found. Once a URI was
    // found, a later onStart leaves the running video as it is.
    urlPoll.urlStartPolling();
  }

  @Override
  protected void onRestart()
  {
    Log.d(TAG, "=== Activity::onRestart() ===");
    super.onRestart();
  }

  @Override
  protected void onResume()
  {
    Log.d(TAG, "=== Activity::onResume() ===");
    super.onResume();
  }

  @Override
  protected void onPause()
  {
    Log.d(TAG, "=== Activity::onPause() ===");
    super.onPause();
  }

  @Override
  protected void onStop()
  {
    Log.d(TAG, "=== Activity::onStop() ===");
    super.onStop();
  }

  @Override
  protected void onDestroy()
  {
    Log.d(TAG, "=== Activity::onDestroy() ===");
    Log.d(TAG, "IsFinishing: " + isFinishing());
    // Polling stops first so no pending poll starts video during teardown. Video then stops before
    // the task is sent back and the audio is cleaned up.
    urlPoll.urlStopPolling();

    EventBus.getDefault().unregister(this);
    VideoAllStop();

    // If the call did not start the foreground service, the task is moved to the back.
    if (PjsuaService.callStartedForeground == false)
      moveTaskToBack(true);

    sendAction(CallScreenEvent.CALL_SCREEN_CLOSED);
    PjsuaService.getInstance().audioController.cleanup();
    NativeCJni.audioFM1288_sleep(true);
    Log.d(TAG, "Call started foreground: " + PjsuaService.callStartedForeground);

    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onBackPressed()
  {
    // HANGUP is posted before the default back handling finishes the activity.
    sendAction(CallScreenEvent.HANGUP);
    super.onBackPressed();
  }

  @Override
  protected void onNewIntent(Intent intent) {
  }

  /**
   * Checks PjsuaService's video URIs every 500 ms until one is non-empty, then starts that video
   * once. An http URI goes to MJPEG; otherwise an rtsp URI goes to GStreamer, with the internal
   * URI preferred.
   */
  class UrlPoll {
    /**
     * Created when the activity is constructed, so the poll runnable runs on that thread's looper.
     */
    private Handler urlPollTimeoutHandler = new Handler();
    /**
     * Once true, urlStartPolling does nothing, so a restart of the activity does not restart
     * running video.
     */
    private boolean videoStarted;
    private Runnable urlPollTask = new Runnable() {
      @Override
      public void run() {
        // A null URI is treated as empty, so polling continues until at least one is set.
        String internal = (PjsuaService.internalVideoUri == null) ? "" : PjsuaService.internalVideoUri;
        String external = (PjsuaService.externalVideoUri == null) ? "" : PjsuaService.externalVideoUri;

        if(internal.isEmpty() && external.isEmpty()){
          urlPollTimeoutHandler.postDelayed(urlPollTask,500);
        } else {
          urlStopPolling();
          videoStarted = true;
          // Either URI starting with http selects MJPEG, even if the other is rtsp. Both URIs go
          // to the view.
          if (internal.startsWith("http") || external.startsWith("http")) {
            runOnUiThread( () -> {

              Log.d(TAG, "Starting video!");
              mjpegView.setUrls(internal, external);
              mjpegView.setImageViewListener(() -> {
                Log.i(TAG, "hiding progress bar");
                progressBar.setVisibility(View.INVISIBLE);
                Log.i(TAG, "making real");
                mjpegView.setAlpha(1f);

              });
              mjpegView.setDisplayMode(isPortrait());
              mjpegView.startStream();
            });
          } else if (internal.startsWith("rtsp") || external.startsWith("rtsp")){
            String rtspUri;
            if (internal.startsWith("rtsp"))
              rtspUri = internal;
            else
              rtspUri = external;
            String pipeline = "playbin uri=" + rtspUri;

            // On non-UNKNOWN hardware the generic playbin is replaced by an explicit RTP H264
            // pipeline with a fixed decoder element and sync=false.
            if(hardwareType != NativeCJni.HardwareType.UNKNOWN.getValue()) {
              String decoder = "amcviddec-omxallwinnervideodecoderavc";
              pipeline = String.format("rtspsrc location=%s ! application/x-rtp, media=(string)video, " +
                              "clock-rate=(int)90000, encoding-name=(string)H264 ! rtph264depay ! " +
                              "h264parse ! %s ! videoconvert ! autovideosink sync=false",
                      rtspUri, decoder);
            }
            // The pipeline is built first, and the surface is shown 2 s later through
            // VideoSurfaceShow.
            NativeCJni.gstreamerPipelineInit(CallScreen.this, pipeline);
            VideoSurfaceShow();
          }
          else if (internal.isEmpty() && external.isEmpty()) {
          }
          else {
            Log.e(TAG, "invalid uri, internal=" + internal + " external=" + external);
          }
        }
      }
    };

    /**
     * Start runs the task at once on the calling thread, and the task reschedules itself. Stop
     * removes only the pending run.
     */
    public void urlStartPolling() { if (!videoStarted) urlPollTask.run();  }
    public void urlStopPolling() { urlPollTimeoutHandler.removeCallbacks(urlPollTask);  }
  }
}
