/*
 * Drives a Robolectric app the way Android does around a Cordova activity. Construction first
 * prepares a controller for each manifest service, then sets up MainActivity. run() is the loop
 * every other entry point ends with. It starts and stops services, idles the main looper, answers
 * permission requests, launches activities, returns results and updates surfaces, repeating until
 * a pass changes nothing. call() routes one action to a plugin, then keeps looping while Cordova's
 * pool works. A service's controller moves from unstarted to services when first started, and
 * after it stops a fresh unstarted controller takes its place.
 */
package com.gartevo.ProtegeMobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.IBinder;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidkeystore.AndroidKeyStoreProvider;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Plays Android's part under Robolectric for the start and the tests: launches MainActivity, hands
 * each call to the plugin that Cordova's own PluginManager holds, and starts what the app starts:
 * services started or bound are created, started and connected with their own binder, activities
 * are launched (and their results handed back), permission requests are answered as a user who
 * allows them, and a SurfaceView that is shown gets its surface.
 */
public final class AndroidHost {
    public final ActivityController<MainActivity> main;
    public final ShadowApplication application;
    /**
     * Both maps are keyed by fully qualified class name: services holds started instances, and
     * unstarted holds built ones whose binder is already registered.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> unstarted = new HashMap<>();
    /**
     * Launched activities in launch order; returnResults removes those that finish.
     */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Activities of other apps (e.g. system settings) that the app started. */
    public final List<Intent> outside = new ArrayList<>();
    /**
     * Gives each CallbackContext its own id, the service name plus a count, such as "Camera1".
     */
    private int callbacks;

    private AndroidHost() {
        application = shadowOf(RuntimeEnvironment.getApplication());
        // Services are prepared before MainActivity is set up, so binds made during its creation
        // find a binder. The run() that follows handles what setup queued.
        prepareServices();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        run();
    }

    /** Launches MainActivity, as the launcher does. */
    public static AndroidHost start() {
        AndroidKeyStoreProvider.install();
        return new AndroidHost();
    }

    public PluginManager pluginManager() {
        return webView().getPluginManager();
    }

    public CordovaWebView webView() {
        try {
            // Reads CordovaActivity's appView field from the main activity by reflection; a
            // missing field becomes an IllegalStateException.
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            return (CordovaWebView) field.get(main.get());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the plugin's execute as the JavaScript bridge does; every result goes to results. */
    public CallbackContext call(String service, String action, String rawArgs, Consumer<PluginResult> results) {
        AtomicBoolean answered = new AtomicBoolean();
        CallbackContext context = new CallbackContext(service + ++callbacks, webView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // Checked before the super call, because that call may mark the context finished
                // when the result does not keep the callback. Results sent after the context has
                // finished are not forwarded.
                boolean delivered = !isFinished();
                super.sendPluginResult(result);
                if (delivered) {
                    answered.set(true);
                    results.accept(result);
                }
            }
        };
        // A missing plugin, an action execute does not handle, and malformed arguments are
        // answered with CLASS_NOT_FOUND_EXCEPTION, INVALID_ACTION and JSON_EXCEPTION respectively.
        CordovaPlugin plugin = pluginManager().getPlugin(service);
        try {
            if (plugin == null) {
                context.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION));
            } else if (!plugin.execute(action, rawArgs, context)) {
                context.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            context.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
        }
        // Runs main-thread work first, then waits only when the plugin's pool is a
        // ThreadPoolExecutor whose active count can be read.
        run();
        if (plugin != null && plugin.cordova.getThreadPool() instanceof ThreadPoolExecutor) {
            awaitAnswer((ThreadPoolExecutor) plugin.cordova.getThreadPool(), answered);
        }
        return context;
    }

    /**
     * As a caller awaiting the answer: while the call has no answer and Cordova's thread pool is
     * working (the plugin's background work), runs the main looper (at most 10 s).
     */
    private void awaitAnswer(ThreadPoolExecutor pool, AtomicBoolean answered) {
        long end = System.currentTimeMillis() + 10_000;
        // Stops when the call is answered, after four polls in a row with no active pool thread,
        // or at the deadline. A busy poll resets the idle count to 0.
        for (int idle = 0; !answered.get() && idle < 4 && System.currentTimeMillis() < end; ) {
            idle = pool.getActiveCount() > 0 ? 0 : idle + 1;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
                return;
            }
            run();
        }
    }

    /** Runs the main looper for ms milliseconds of its clock, letting background work go on. */
    public void waitFor(long ms) throws InterruptedException {
        // Advances the looper clock in steps of at most 50 ms; for ms = 120 that is 50, 50 and 20.
        // A short real sleep per step lets background threads make progress.
        for (long done = 0; done < ms; done += 50) {
            run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms - done)));
            Thread.sleep(5);
        }
        run();
    }

    /** Runs what is due on the main looper and starts what the app asked Android to start. */
    public void run() {
        // Repeats until a full pass finds nothing started, stopped, answered, launched, returned
        // or changed.
        boolean more = true;
        while (more) {
            // As on Android, a service started before a bind to it is created and started before the bind connects.
            more = startAndStopServices();
            shadowOf(Looper.getMainLooper()).idle();
            // Picks up starts and stops posted while the looper was idling.
            more |= startAndStopServices();
            more |= answerPermissionRequest();
            more |= launchActivities();
            more |= returnResults();
            for (ActivityController<? extends Activity> controller : activities) {
                // Destroyed activities are skipped. A surface change counts as more, since its
                // callbacks may post work.
                more |= !controller.get().isDestroyed() && updateSurfaces(controller.get().getWindow().getDecorView());
            }
        }
    }

    /** The app goes to the background (another app in front), or comes to the front again. */
    public void background(boolean background) {
        String name = RuntimeEnvironment.getApplication().getPackageName();
        // Makes this app the only listed process, with pid 1, and its importance says whether it
        // is cached or in front.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(name, 1, new String[] {name});
        process.importance = background ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
                .setProcesses(Collections.singletonList(process));
    }

    private static boolean updateSurfaces(View root) {
        boolean changed = false;
        for (View view : views(root)) {
            // The cast holds only because the shadow named for SurfaceView is this class.
            changed |= view instanceof SurfaceView && ((WindowSurfaceView) Shadow.extract(view)).update();
        }
        return changed;
    }

    /** The view and all views below it. */
    public static List<View> views(View view) {
        // Pre-order walk: a parent comes before its children, which are taken in child order.
        List<View> views = new ArrayList<>(Collections.singletonList(view));
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            views.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    /**
     * As Android's window manager: a SurfaceView has its surface while it is shown, and its holder's
     * callbacks hear when the surface comes and goes (Robolectric's own holder has no surface).
     * robolectric.properties names this shadow.
     */
    @Implements(SurfaceView.class)
    public static class WindowSurfaceView extends ShadowSurfaceView {
        /**
         * The surface is made on the first getSurface and then kept for the life of the shadow.
         */
        private Surface surface;
        private boolean created;
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                if (surface == null) {
                    surface = new Surface(new SurfaceTexture(false));
                }
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        boolean update() {
            // Nothing happens while shown and created already agree; returning false there lets
            // run() end.
            if (realView.isShown() == created) {
                return false;
            }
            created = !created;
            // Iterates over a copy, so a callback may add or remove callbacks meanwhile.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                if (created) {
                    callback.surfaceCreated(holder);
                    // Right after creation, each callback hears the size, using RGBA_8888 and the
                    // view's current width and height.
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, realView.getWidth(), realView.getHeight());
                } else {
                    callback.surfaceDestroyed(holder);
                }
            }
            return true;
        }
    }

    private boolean startAndStopServices() {
        boolean more = false;
        Intent intent;
        while ((intent = application.getNextStoppedService()) != null) {
            // A stop for a running service destroys it. prepareServices then builds a fresh
            // unstarted controller for that class, so a later start creates a new instance. A stop
            // for a service that is not running is consumed and only counted.
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
                prepareServices();
            }
            more = true;
        }
        while ((intent = application.getNextStartedService()) != null) {
            startService(intent);
            more = true;
        }
        return more;
    }

    public Service service(Class<? extends Service> type) {
        // null for a service that was prepared but never started.
        ServiceController<? extends Service> controller = services.get(type.getName());
        return controller == null ? null : controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T activity(Class<T> type) {
        for (ActivityController<? extends Activity> controller : activities) {
            // The first matching activity in launch order that is not destroyed.
            if (type.isInstance(controller.get()) && !controller.get().isDestroyed()) {
                return (T) controller.get();
            }
        }
        return null;
    }

    /**
     * Android hands a bound connection the binder of the running service: each service of the
     * manifest gets its instance ready, and Robolectric connects binds to that instance's binder.
     */
    private void prepareServices() {
        try {
            PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
            for (ServiceInfo info : pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
                    PackageManager.GET_SERVICES).services) {
                // Existing entries are kept, so only classes with no controller get a new one.
                if (services.containsKey(info.name) || unstarted.containsKey(info.name)) {
                    continue;
                }
                Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
                ServiceController<? extends Service> controller = Robolectric.buildService(type, intent);
                unstarted.put(info.name, controller);
                // onBind runs on the built instance before onCreate. This same instance later gets
                // onCreate in startService.
                IBinder binder = controller.get().onBind(intent);
                application.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void startService(Intent intent) {
        ComponentName component = intent.getComponent();
        // Intents with no component or for another package start nothing.
        if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return;
        }
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            controller = unstarted.remove(component.getClassName());
            // not controller.create(), which runs the looper (and so a pending bind) before onStartCommand
            controller.get().onCreate();
            services.put(component.getClassName(), controller);
        }
        // Every start uses flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private boolean answerPermissionRequest() {
        ShadowActivity activity = shadowOf(main.get());
        ShadowActivity.PermissionsRequest request = activity.getLastRequestedPermission();
        // Compared by identity, so each request object is answered once.
        if (request == null || request == answered) {
            return false;
        }
        answered = request;
        application.grantPermissions(request.requestedPermissions);
        // The array is all zeros, which is PERMISSION_GRANTED, so every permission is reported as
        // granted.
        int[] results = new int[request.requestedPermissions.length];
        main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    private ShadowActivity.PermissionsRequest answered;
    /**
     * Maps activities started for a result from MainActivity to their request; entries are removed
     * when the result is returned.
     */
    private final Map<Activity, ShadowActivity.IntentForResult> forResult = new HashMap<>();

    private boolean launchActivities() {
        boolean launched = false;
        ShadowActivity.IntentForResult request;
        // Robolectric lists an activity started from MainActivity here and among the application's too
        Set<Intent> fromMain = Collections.newSetFromMap(new IdentityHashMap<>());
        while ((request = shadowOf(main.get()).getNextStartedActivityForResult()) != null) {
            fromMain.add(request.intent);
            Activity activity = launch(request.intent);
            // Only a non-negative request code gets its result returned later.
            if (activity != null && request.requestCode >= 0) {
                forResult.put(activity, request);
            }
            launched = true;
        }
        Intent intent;
        while ((intent = application.getNextStartedActivity()) != null) {
            // The identity set stops an intent that was already launched from the first queue
            // being launched again.
            if (!fromMain.contains(intent)) {
                launch(intent);
            }
            launched = true;
        }
        return launched;
    }

    private Activity launch(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            // Implicit intents and intents for other packages are only recorded, and no activity
            // is built for them.
            outside.add(intent);
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            // setup takes the new activity through create, start and resume.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            activities.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean returnResults() {
        boolean returned = false;
        // Iterates over a copy because finished controllers are removed inside the loop.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            Activity activity = controller.get();
            if (activity.isFinishing() && !activity.isDestroyed()) {
                ShadowActivity.IntentForResult request = forResult.remove(activity);
                // The activity is finished and destroyed first. Then, if it was started for a
                // result, MainActivity receives its result code and data under the original
                // request.
                controller.pause().stop().destroy();
                activities.remove(controller);
                if (request != null) {
                    ShadowActivity shadow = shadowOf(activity);
                    shadowOf(main.get()).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
                returned = true;
            }
        }
        return returned;
    }
}
