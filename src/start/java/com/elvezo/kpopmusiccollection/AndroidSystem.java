package com.elvezo.kpopmusiccollection;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the Android system's part for the app under Robolectric, which records the services the app
 * starts or binds but runs none: creates each service once, hands it each started intent, gives
 * bindService the service's binder, and waits for IntentService workers and AsyncTasks.
 */
public class AndroidSystem {
    /**
     * A cap, so work that keeps queuing more work fails the test instead of looping forever.
     */
    private static final int MAX_ROUNDS = 100;
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Class<?>, Integer> startIds = new HashMap<>();
    /**
     * FilterComparison compares action, data, type, component and categories, not object identity.
     */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    /**
     * By identity: the same started intent object is listed again once it is bound with.
     */
    private final Set<Intent> delivered = Collections.newSetFromMap(new IdentityHashMap<>());
    private final PausedExecutorService background = new PausedExecutorService();

    /** Call inside the test, before the screens start: AsyncTasks now queue until {@link #pump()}. */
    public AndroidSystem() {
        // Replaces the executor for every AsyncTask in the process, so it must run before any task
        // is executed.
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    /**
     * Gives bindService the binder of cls (created now) for intents to cls with bindAction, which
     * the app only binds with (Robolectric lists bound intents among the started ones; these are
     * not started), and with each of alsoBoundWith (actions the app starts and may bind with).
     */
    public AndroidSystem bindable(Class<? extends Service> cls, String bindAction, String... alsoBoundWith) {
        // register creates the service and asks it for its binder right away.
        bindOnly.add(new Intent.FilterComparison(register(cls, bindAction)));
        for (String action : alsoBoundWith) {
            register(cls, action);
        }
        return this;
    }

    private Intent register(Class<? extends Service> cls, String action) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), cls);
        app.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(cls).onBind(intent));
        return intent;
    }

    /** The one instance of cls, created (onCreate) the first time it is asked for. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        // computeIfAbsent creates each class and calls its onCreate once.
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService(cls).create().get());
    }

    /**
     * Runs what the app set going until nothing is left: started intents to their services'
     * onStartCommand, queued AsyncTasks, IntentService workers, and the main looper's due tasks.
     */
    public void pump() {
        ShadowLooper main = ShadowLooper.shadowMainLooper();
        for (int round = 0; round < MAX_ROUNDS; round++) {
            // Delivering can start further services, so started intents are drained in every
            // round.
            for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
                deliver(intent);
            }
            // Runs queued AsyncTask background work. Their results are posted to the main looper,
            // which is idled below.
            background.runAll();
            List<Looper> workers = workers();
            // Each IntentService handles its intents on its own looper, so onHandleIntent runs
            // here.
            workers.forEach(looper -> shadowOf(looper).idle());
            main.idle();
            // Each step can queue work for another, so a round ends the loop only when every
            // source is idle afterwards.
            if (app.peekNextStartedService() == null && !background.hasQueuedTasks() && main.isIdle()
                    && workers.stream().allMatch(looper -> shadowOf(looper).isIdle())) {
                return;
            }
        }
        throw new IllegalStateException("still busy after " + MAX_ROUNDS + " rounds");
    }

    private void deliver(Intent intent) {
        // An intent started and then bound with is listed twice: it is started once.
        if (intent.getComponent() == null || !delivered.add(intent)
                || bindOnly.contains(new Intent.FilterComparison(intent))) {
            return;
        }
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Start ids count from 1 for each service class, as on a device.
            service(cls).onStartCommand(intent, 0, startIds.merge(cls, 1, Integer::sum));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("no service " + intent.getComponent(), e);
        }
    }

    private List<Looper> workers() {
        List<Looper> loopers = new ArrayList<>();
        for (Service service : services.values()) {
            if (service instanceof IntentService) {
                // IntentService keeps its worker looper in this private field, so it is read by
                // reflection.
                loopers.add(ReflectionHelpers.getField(service, "mServiceLooper"));
            }
        }
        return loopers;
    }
}
