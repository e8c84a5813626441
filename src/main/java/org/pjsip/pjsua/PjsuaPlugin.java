/*
 * Connects the app's JavaScript to a bound PjsuaService and to MJPEG camera streams, answering
 * Cordova actions through execute. The service is started and bound only when a stored account
 * exists, and onServiceConnected fills the static mService/mBound pair. The plugin instance, the
 * status listener and any video URIs that arrive before binding are also held statically, so calls
 * from a push in a fresh process still reach the service once it connects. Status is pushed to the
 * callback kept by getStatus, and camera frames to each stream's own callback.
 */
package org.pjsip.pjsua;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PjsuaPlugin extends CordovaPlugin {
	static final String TAG = "PjsuaPlugin";
	public static Activity activity;
	/**
	 * The listener saved by the getStatus action. It is static so that status pushes from the
	 * connection callback and ServiceHandler reach it, and onDestroy sets it to null to stop them.
	 */
	private static CallbackContext callBack;
	private static PjsuaService mService;
	private static boolean mBound = false;
	/**
	 * Video URIs requested while not yet bound, replayed by onServiceConnected; startVideo stores
	 * or clears both, together with startupContext.
	 */
	private static String externalVideoUri = null;
	private static String internalVideoUri = null;
	private static Context startupContext;
	private static boolean callScreenStarted;
	/**
	 * The most recently initialized plugin instance; it stays null when the process was started by
	 * a push before Cordova loaded the plugin.
	 */
	private static PjsuaPlugin pjsuaPlugin;

	private static ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			PjsuaService.LocalBinder binder = (PjsuaService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;

			// Anytime we connect, just ensure we are online
			mService.registerAccount();

			// Without a plugin instance there is no messenger to hand over, so the service runs
			// without status callbacks.
			if (pjsuaPlugin != null) {
				mService.setServiceHandler(pjsuaPlugin.serviceMessenger);
				pjsuaPlugin.getStatus();
			}

			// If we were started in a fresh process by a stored account, then we might not actually
			// be 'subscribed', need to check whether there was an stored uri waiting to start the video
			if (internalVideoUri != null || externalVideoUri != null) {
				// mBound is already true here, so startVideo forwards the URIs straight to the
				// service and clears the pending fields.
				startVideo(startupContext, internalVideoUri, externalVideoUri);
			}

			Log.d(TAG, "PjsuaService connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBound = false;
			Log.d(TAG, "PjsuaService disconnected");
		}
	};
	/**
	 * Running camera threads, keyed by the integer id the caller chooses; a duplicate id is
	 * rejected rather than replaced.
	 */
	HashMap<Integer, CordovaHttpCameraStream> cordovaHttpStreams = new HashMap<Integer, CordovaHttpCameraStream>();

	private Handler serviceHandler = new ServiceHandler();
	/**
	 * Handed to the service through setServiceHandler so that its messages reach ServiceHandler on
	 * this plugin.
	 */
	private Messenger serviceMessenger = new Messenger(serviceHandler);
	
	 @Override
     public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		pjsuaPlugin = this;   
		Log.d(TAG,"INITIALISING!");
		activity = cordova.getActivity();
	    startService(activity.getApplicationContext());
	 }
	 
	 /**
	  * Android O and later require startForegroundService for a start from the background; a
	  * failure there is logged and swallowed, so the later bind simply never connects.
	  */
	 private static void initService(Context context) {
	  Intent intent = buildServiceIntent(context);
	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

	   try {
		context.startForegroundService(intent);
	   } catch (Exception e) {
	    // We will log and give up if we fail to start
	    Log.e(TAG, "Could not start foreground service", e);
	   }
	  } else {
	   context.startService(intent);
	  }
	 }
	 
	 
	 
	 // Starts up a new service, registers and binds
	 public static void startService(Context context) {
		if (!mBound) {
			if (canStartService(context)) {
				Log.d(TAG, "STARTING PJSIP FOREGROUND SERVICE");
				initService(context);
				Intent intent = new Intent(context, PjsuaService.class);
				// With flags 0 (no auto-create) the bind does not create the service itself;
				// onServiceConnected fires only once the service started just above is running.
				context.bindService(intent, mConnection, 0);
			}
		}
	}

	 private void stopService(Context context) {
		 context.stopService(buildServiceIntent(context));
	 }
	 
	 private static Intent buildServiceIntent(Context context) {
		 return new Intent(context, PjsuaService.class);
	}
	 
	 
	 
	 

	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callBack) throws JSONException {

		PluginResult result = null;

		Log.v("Execute", "made it inside execute");
		Context context = activity.getApplicationContext();

		switch (action) {
		case "canUseFullScreenIntent":
			boolean canFsi = NotificationController.canUseFullScreenIntent(context);
			result = new PluginResult(PluginResult.Status.OK, canFsi);
			Log.d(TAG, "CanUseFullScreenIntent = " + canFsi);
			callBack.sendPluginResult(result);
			break;
		case "showFullScreenIntentSettings":
			NotificationController.requestFullScreenPermission(activity);
			callBack.success();
			break;
		case "makeCall":
			Log.d(TAG, "makeCall called");
			if (mBound) {
				mService.makeCall(args.getString(0), args.getString(1));
			}
			callBack.success();
			break;
		case "registerAccount":
			boolean hasAccount = StoredAccount.storedAccountExists(context);
			if (mBound) {
				mService.registerAccount();
				// Without a stored account the service is no longer needed, so stop it shortly after
				if (!hasAccount) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							stopService(context);
						}
					}, 250);

				}
			} else {
				// When unbound, an account that now exists starts the service; otherwise nothing
				// is running to update.
				if (hasAccount) {
					startService(context);				   
				}
			}
			
			getStatus();
			callBack.success();
			break;
		case "retrieveHttpCameraStream":
			// Args are the stream id, URL, username and password, in that order.
			int streamId = args.getInt(0);
			if (cordovaHttpStreams.containsKey(streamId)) {
				JSONObject json = new JSONObject();
				try {
					json.put("error", "stream id in use");
				} catch (Exception e) {
					e.printStackTrace();
				}
				callBack.error(json);
				return true;
			}
			CordovaHttpCameraStream http = new CordovaHttpCameraStream(args.getString(1), args.getString(2),
					args.getString(3), callBack);
			http.start();
			cordovaHttpStreams.put(args.getInt(0), http);
			// No success is sent here, so the callback stays open for the frames the thread posts.
			return true;
		case "stopHttpCameraStream":
			streamId = args.getInt(0);
			CordovaHttpCameraStream stream = cordovaHttpStreams.get(streamId);
			if (stream == null) {
				JSONObject json = new JSONObject();
				try {
					json.put("error", "No matching streamid");
				} catch (Exception e) {
					e.printStackTrace();
				}
				callBack.error(json);
				return true;
			}
			// cancel only sets a flag; the thread stops at its next chunk, after the entry is
			// already removed.
			stream.cancel();
			cordovaHttpStreams.remove(streamId);
			callBack.success();
			break;
		case "getStatus":
			// Replaces any earlier listener, so only the latest getStatus caller receives updates.
			PjsuaPlugin.callBack = callBack;

			// We only need to set the serviceMessenger if there already IS a service
			if (mBound) {
				mService.setServiceHandler(serviceMessenger);
			}

			Log.d(TAG, "getStatus called");
			getStatus();
			// When not yet bound nothing is sent now; onServiceConnected calls getStatus once the
			// service connects.
			return true;
		default:
			Log.v("Error", "action did not equal: pjsua");
			return false; // Return false to say error happened
		}

		return true; // Return true to say executed successfully
	}


	/**
	 * Does nothing without a stored account. Otherwise, if the service is not bound yet, the URIs
	 * and context are kept for onServiceConnected to replay.
	 */
	static void startVideo(Context context, String intUri, String extUri) {
		if (canStartService(context)) {
			startService(context);
			if (mBound) {
				mService.startVideo(intUri, extUri);
				internalVideoUri = null;
				externalVideoUri = null;
				startupContext = null;
			} else {
				internalVideoUri = intUri;
				externalVideoUri = extUri;
				startupContext = context;
			}

			Log.d(TAG, "Internal video uri: " + intUri + " External video uri: " + extUri + " Call screen started : "
					+ callScreenStarted);
		}
	}


	private void getStatus() {
		if (mBound) {
			SipStatus status = mService.getStatus();
			sendResponse(status.status, status.port, status.serviceStarted, status.onCall);
		}

	}
	
	
	private static boolean canStartService(Context context) {
		return StoredAccount.storedAccountExists(context);
	}
	
	
	



	/**
	 * Port is left out when null or empty, for example
	 * {"Status":true,"ServiceStarted":true,"OnCall":false}.
	 */
	private void sendResponse(boolean status, String port, boolean initialised, boolean onCall) {

		JSONObject obj = new JSONObject();

		try {
			obj.put("Status", status);
			if (port != null && !"".equals(port)) {
				obj.put("Port", port);
			}
			obj.put("ServiceStarted", initialised);
			obj.put("OnCall", onCall);
		} catch (JSONException e) {
			Log.e(TAG, "Failed to generate response", e);
		}

		PluginResult result = new PluginResult(PluginResult.Status.OK, obj);
		Log.d(TAG, "Sending result = " + status);
		sendResult(result);
	}

	private void sendResult(PluginResult result) {
		Log.d(TAG, "callback " + callBack);
		if (callBack == null) {
			// If they're no longer listening, don't send
			return;
		}
		// Keeping the callback lets the same JavaScript callback receive every later status push.
		result.setKeepCallback(true);
		Log.d(TAG, "send result " + result);
		callBack.sendPluginResult(result);
	}
	

	
	/**
	 * The listener is dropped first so that no status is sent during teardown; then the streams
	 * are cancelled, the service unbound and stopped, and the static state reset.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG,"Attempting to destroy");
		callBack=null;

		for (CordovaHttpCameraStream stream : cordovaHttpStreams.values()) {
			stream.cancel();
		}
		cordovaHttpStreams.clear();
		
		if (mBound) {		
			activity.getApplicationContext().unbindService(mConnection);
		}
		
		stopService(activity.getApplicationContext());		
		activity = null;
		mBound = false;
		
		Log.d(TAG,"Completed destroy");
	}

	class CordovaHttpCameraStream extends Thread {
		private CallbackContext cordovaCallback;
		private MjpegSource src;
		/**
		 * volatile because cancel is called from the Cordova thread while run reads the flag on
		 * the stream thread.
		 */
		private volatile boolean run = true;

		public CordovaHttpCameraStream(String url, String username, String password, CallbackContext callback) {
			src = new MjpegSource(url, username, password);
			cordovaCallback = callback;
		}

		public void cancel() {
			run = false;
		}
		
		public boolean isRunning() {
		  return run;
		}

		private Map<String, String> getFilteredHeaders() {
			// Multi-valued headers are joined with ", ", so Cache-Control values no-cache and
			// private become "no-cache, private".
			Map<String, List<String>> headers = src.response.headers().toMultimap();
			Map<String, String> newHeaders = new HashMap<String, String>();

			for (Map.Entry<String, List<String>> header : headers.entrySet()) {
				newHeaders.put(header.getKey(), TextUtils.join(", ", header.getValue()));
			}

			return newHeaders;
		}

		@Override
		public void run() {
			try {
				src.connect();
				for (byte[] chunk : src) {
					// The flag is checked only between chunks, so a stream blocked waiting for
					// data stops only after its next frame.
					if (isInterrupted() || !run) {
						break;
					}
					JSONObject json = new JSONObject();
					json.put("status", src.response.code());
					json.put("url", src.request.url().toString());
					json.put("headers", new JSONObject(getFilteredHeaders()));
					String base64Encoded = Base64.encodeToString(chunk, Base64.NO_WRAP);
					String rawJson = json.toString();
					// Append the frame data by hand, escaping slashes as JSONObject would
					String newJson = rawJson.substring(0, rawJson.length() - 1) + ",\"data\":\""
							+ base64Encoded.replace("/", "\\/") + "\"}";
					// For rawJson {"status":200} the result is {"status":200,"data":"..."}, sent
					// as a string and not as a JSON object.
					PluginResult result = new PluginResult(PluginResult.Status.OK, newJson);
					result.setKeepCallback(true);
										
					cordovaCallback.sendPluginResult(result);
				}
			} catch (Exception e) {
				// Any failure, connect included, ends the stream with a single error carrying the
				// exception message.
				JSONObject json = new JSONObject();
				try {
					json.put("error", e.getMessage());
				} catch (Exception e2) {
					e.printStackTrace();
				}
				cordovaCallback.error(json);
			} finally {
				if (src != null) {
					// Runs after a normal end, a cancel or an error, so the connection is always
					// released.
					src.disconnect();
				}
			}
		}
	}
	
	/**
	 * Created with the no-argument Handler constructor, so messages run on the looper of the
	 * thread that built the plugin.
	 */
	private class ServiceHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Only STATUS_UPDATE triggers a status refresh; any other message is ignored.
            if (msg.arg1 == PjsuaService.SERVICE_MSG.STATUS_UPDATE) {
                PjsuaPlugin.this.getStatus();
            }
        }
    }
}
