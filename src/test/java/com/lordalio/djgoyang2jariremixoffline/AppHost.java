package com.lordalio.djgoyang2jariremixoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the tests: runs each service intent that the app started
 * (Robolectric only records them) through the real service, as Android would.
 */
final class AppHost
{
    /**
     * One controller per service class, so a later start of the same service reaches the instance
     * already running instead of creating another.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Kept across tests so every start gets a new id; the IntentService wait below matches
     * stopSelf against it.
     */
    private static int startId;

    /** Starts a test as a new process would: no running services, no broadcast receivers left from another test. */
    static void reset() throws Exception
    {
        running.clear();
        // Nulling the singleton drops receivers registered by earlier tests; the next getInstance
        // builds a new manager.
        Field instance = LocalBroadcastManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs every recorded service intent, and those they start in turn. */
    static void runStartedServices() throws Exception
    {
        idle();
        // Idles after each start so intents posted on the main looper are recorded before the next
        // one is taken.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle())
            start(intent);
    }

    /** Starts the service an intent names: an IntentService runs it on its worker thread to the end; any other service stays running. */
    @SuppressWarnings("unchecked")
    static <S extends Service> S start(Intent intent) throws Exception
    {
        Class<S> type = (Class<S>) Class.forName(intent.getComponent().getClassName());
        int id = ++startId;
        if (IntentService.class.isAssignableFrom(type))
        {
            IntentServiceController<IntentService> controller = Robolectric.buildIntentService((Class<IntentService>) type, intent).create();
            controller.get().onStartCommand(intent, 0, id);
            // Polls up to ten seconds until the service stops itself with this start's id, meaning
            // its worker finished this intent.
            for (long end = System.currentTimeMillis() + 10000; shadowOf(controller.get()).getStopSelfId() != id; Thread.sleep(2))
                if (System.currentTimeMillis() > end)
                    throw new AssertionError(type.getSimpleName() + " did not finish " + intent);
            // Delivers main-looper work the worker posted before the service is destroyed.
            idle();
            controller.destroy();
            return (S) controller.get();
        }
        ServiceController<S> controller = (ServiceController<S>) running.get(type);
        if (controller == null)
        {
            controller = Robolectric.buildService(type, intent).create();
            running.put(type, controller);
        }
        // A running service only gets another start command, not a second onCreate.
        controller.withIntent(intent).startCommand(0, id);
        idle();
        return controller.get();
    }

    /** Destroys the running services, as when the app's process ends. */
    static void stopAll()
    {
        for (ServiceController<? extends Service> controller : running.values())
            controller.destroy();
        running.clear();
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
