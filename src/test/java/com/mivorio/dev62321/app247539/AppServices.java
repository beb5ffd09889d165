package com.mivorio.dev62321.app247539;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowIntentService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test host for the start and the screen tests (use it with
 * {@code @Config(shadows = {AppServices.class, AppServices.ManagedDialogs.class, AppServices.SelfStop.class})}):
 * routes the services the app starts and binds to real instances of them, one per service, the way
 * Android does (created once, onStartCommand for each start, onBind once per intent, the binder handed
 * to each connection on the main thread; a service that is only bound goes when its last connection
 * does, a started one on stopSelf() with no connection left or at {@link #shutdown()}). Also serves the
 * screens' remote and live tracks, and waits for the app's worker threads.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class AppServices extends ShadowContextImpl
{
    /** The status page of the live streams' server (SHOUTcast v1). */
    static final String STATUS_PAGE = "<html><body>3,1,9,100,2,128,Local live - Song</body></html>";

    /**
     * One per service component. connections holds every bound connection with the intent it bound
     * with. connected holds those already handed a binder. binders caches onBind per distinct
     * intent. startId counts starts from 1.
     */
    private static final class Record
    {
        Service service;
        final Map<ServiceConnection, Intent> connections = new HashMap<>();
        final Set<ServiceConnection> connected = new HashSet<>();
        final Map<Intent.FilterComparison, IBinder> binders = new HashMap<>();
        boolean started;
        int startId;
    }

    private static Application application;
    /**
     * Insertion order, so idle and shutdown visit services in the order they were first started or
     * bound.
     */
    private static final Map<ComponentName, Record> records = new LinkedHashMap<>();
    /**
     * Lets unbindService find the hosted record; connections missing from it go to the default
     * shadow.
     */
    private static final Map<ServiceConnection, ComponentName> bound = new HashMap<>();
    /**
     * A cached pool gives each AsyncTask its own thread at once, so tasks never queue behind one
     * another.
     */
    private static final ThreadPoolExecutor workers = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    /** Tasks handed to the workers and not done yet: a worker counts as active only once it has picked its task up. */
    private static final AtomicInteger tasks = new AtomicInteger();

    /**
     * Host set-up: players know each track's length, the storage is mounted, AsyncTasks run on workers
     * that idle() waits for, and the screens' remote and live tracks and the status page are served on
     * localhost.
     */
    public static LocalHttpServer setUpHost() throws IOException, PackageManager.NameNotFoundException
    {
        // Every track reports 3000 ms and prepares without delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before execute, so idleFor sees a task before any worker picks it up. The
            // finally block decrements even if the task throws, so idle cannot wait forever.
            tasks.incrementAndGet();
            workers.execute(() -> {
                try
                {
                    task.run();
                }
                finally
                {
                    tasks.decrementAndGet();
                }
            });
        });
        Application app = RuntimeEnvironment.getApplication();
        LocalHttpServer server = new LocalHttpServer();
        byte[] tone;
        // One bundled tone is served for every remote track.
        try (InputStream in = app.getAssets().open("Audio25657/playlist_247539_62321_25657/tone_low.wav"))
        {
            tone = in.readAllBytes();
        }
        // Each screen's tracks come from an array named after the activity's simple name, e.g.
        // "MainActivity_track_files". An id of 0 means that screen has none.
        for (ActivityInfo screen : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities)
        {
            int files = app.getResources().getIdentifier(screen.name.substring(screen.name.lastIndexOf('.') + 1) + "_track_files",
                "array", app.getPackageName());
            for (String file : files != 0 ? app.getResources().getStringArray(files) : new String[0])
            {
                // Only tracks pointing at the local server are served, at the part after its base
                // address.
                if (file.startsWith(LocalHttpServer.url("/")))
                {
                    server.serve(file.substring(LocalHttpServer.url("").length()), "audio/wav", tone);
                }
            }
        }
        // /7.html is where a SHOUTcast v1 server gives its status line.
        return server.serve("/7.html", "text/html", STATUS_PAGE.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper and waits for the services' and tasks' worker threads until all is quiet. */
    public static void idle()
    {
        idleFor(0);
    }

    /** As {@link #idle()}, with the clock moved on by the given time first. */
    public static void idleFor(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // Stops after three rounds in a row that find the main looper idle. The 1000-round cap,
        // with at least 5 ms per round, keeps repeating work from hanging the test.
        for (int quiet = 0, round = 0; quiet < 3 && round < 1000; round++)
        {
            for (Record record : new ArrayList<>(records().values()))
            {
                // An IntentService handles its intents on its own looper, which has to be run here
                // as well.
                if (record.service instanceof IntentService)
                {
                    shadowOf(serviceLooper((IntentService) record.service)).idle();
                }
            }
            // Waits for AsyncTask bodies; the results they post to the main looper are run just
            // below.
            while (tasks.get() > 0)
            {
                pause();
            }
            // Checked before idling, so work posted during this round resets the quiet count.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy ? 0 : quiet + 1;
            pause();
        }
    }

    private static void pause()
    {
        try
        {
            Thread.sleep(5);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    private static Looper serviceLooper(IntentService service)
    {
        try
        {
            // Reads a private framework field, so this breaks if IntentService renames it.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** The running instance of a service, or null. */
    public static <T extends Service> T get(Class<T> type)
    {
        Record record = records().get(new ComponentName(RuntimeEnvironment.getApplication(), type));
        return record != null ? type.cast(record.service) : null;
    }

    /** Destroys every running service. */
    public static void shutdown()
    {
        // Iterates a copy so onDestroy can start, bind or unbind without disturbing the loop.
        for (Record record : new ArrayList<>(records().values()))
        {
            if (record.service != null)
            {
                record.service.onDestroy();
            }
        }
        records.clear();
        bound.clear();
        // A new process holds no cache index in memory.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    /** The services of the running application (a new test starts with none). */
    private static Map<ComponentName, Record> records()
    {
        // Each test gets a new Application, so records left from an earlier test are dropped here
        // without a teardown call.
        if (application != RuntimeEnvironment.getApplication())
        {
            application = RuntimeEnvironment.getApplication();
            records.clear();
            bound.clear();
        }
        return records;
    }

    private static boolean isAppService(Intent intent)
    {
        ComponentName component = intent.getComponent();
        // Implicit intents and other packages' services go to the default shadow.
        return component != null && component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
    }

    private static void onMainThread(Runnable runnable)
    {
        // Posted rather than run, so start and bind callbacks arrive after the caller returns.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static Record create(ComponentName component, Intent intent)
    {
        // A record may already exist from a bind made without BIND_AUTO_CREATE.
        Record record = records().computeIfAbsent(component, name -> new Record());
        if (record.service == null)
        {
            try
            {
                // Called directly, as Android does: the controller's own steps would run the main looper.
                record.service = Robolectric.buildService(Class.forName(component.getClassName()).asSubclass(Service.class), intent).get();
                record.service.onCreate();
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException(e);
            }
            // Connections that bound before the service existed get their binder now. A copy is
            // used because their callbacks may bind or unbind.
            for (Map.Entry<ServiceConnection, Intent> connection : new ArrayList<>(record.connections.entrySet()))
            {
                connect(record, connection.getKey(), component, connection.getValue());
            }
        }
        return record;
    }

    private static void connect(Record record, ServiceConnection connection, ComponentName component, Intent intent)
    {
        // Each connection is connected at most once per service instance.
        if (!record.connected.add(connection))
        {
            return;
        }
        // onBind runs once per distinct intent. FilterComparison ignores extras, so intents
        // differing only in extras share one binder.
        IBinder binder = record.binders.computeIfAbsent(new Intent.FilterComparison(intent),
            key -> record.service.onBind(intent));
        if (binder != null)
        {
            connection.onServiceConnected(component, binder);
        }
        else
        {
            // A null binder is reported through onNullBinding.
            connection.onNullBinding(component);
        }
    }

    private static void destroy(ComponentName component)
    {
        // Removed before onDestroy, so a start or bind made from onDestroy gets a fresh record.
        Record record = records().remove(component);
        if (record != null && record.service != null)
        {
            record.service.onDestroy();
        }
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent)
    {
        ComponentName name = super.startService(intent);
        if (isAppService(intent))
        {
            // Copied so changes the caller makes after startService do not reach the delivered
            // intent.
            Intent copy = new Intent(intent);
            onMainThread(() -> {
                Record record = create(copy.getComponent(), copy);
                record.started = true;
                // Start ids go 1, 2, 3… for each start of this instance's record.
                record.service.onStartCommand(copy, 0, ++record.startId);
            });
        }
        return name;
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent intent)
    {
        // Handled as a plain start; no foreground call is required.
        return startService(intent);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags)
    {
        if (!isAppService(intent))
        {
            return super.bindService(intent, connection, flags);
        }
        ComponentName component = intent.getComponent();
        Intent copy = new Intent(intent);
        // The record exists before the post runs, so an unbind in between can find and remove the
        // connection.
        Record record = records().computeIfAbsent(component, name -> new Record());
        record.connections.put(connection, copy);
        bound.put(connection, component);
        onMainThread(() -> {
            // The connection was unbound before this ran, so it gets no callback.
            if (!record.connections.containsKey(connection))
            {
                return;
            }
            // Without BIND_AUTO_CREATE, the connection waits in the record until a start creates
            // the service.
            if (record.service == null && (flags & Context.BIND_AUTO_CREATE) != 0)
            {
                create(component, copy);
            }
            else if (record.service != null)
            {
                connect(record, connection, component, copy);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection)
    {
        // Not one of the hosted connections: handled by the default shadow.
        ComponentName component = bound.remove(connection);
        if (component == null)
        {
            super.unbindService(connection);
            return;
        }
        Record record = records().get(component);
        if (record != null)
        {
            record.connections.remove(connection);
            record.connected.remove(connection);
            // A started service outlives its last connection until stopSelf or shutdown.
            if (record.connections.isEmpty() && !record.started)
            {
                destroy(component);
            }
        }
    }

    /**
     * As on Android, stopSelf() without a start id destroys the service once no connection is bound to
     * it (the app's services that call it are all IntentServices).
     */
    @Implements(IntentService.class)
    public static class SelfStop extends ShadowIntentService
    {
        @RealObject
        private Service service;

        @Implementation
        @Override
        protected void stopSelf()
        {
            super.stopSelf();
            ComponentName component = new ComponentName(service, service.getClass());
            // Posted to the main thread, where every other lifecycle call of the hosted services
            // runs.
            onMainThread(() -> {
                Record record = records().get(component);
                // Leaves alone a service that is still bound or has already been replaced by a
                // newer instance.
                if (record != null && record.service == service && record.connections.isEmpty())
                {
                    destroy(component);
                }
            });
        }
    }

    /**
     * Robolectric's activity shadow keeps dialogs of its own; this one leaves them to Activity, as on
     * Android: prepared on each show, saved and shown again when the activity is recreated.
     */
    @Implements(Activity.class)
    public static class ManagedDialogs extends ShadowActivity
    {
        @RealObject
        private Activity activity;

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args)
        {
            // @Direct calls Activity's own method and bypasses the shadow, so the framework's
            // managed dialog handling runs.
            return reflector(Dialogs.class, activity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void showDialog(int id)
        {
            reflector(Dialogs.class, activity).showDialog(id);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id)
        {
            reflector(Dialogs.class, activity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id)
        {
            reflector(Dialogs.class, activity).removeDialog(id);
        }

        @ForType(Activity.class)
        interface Dialogs
        {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void showDialog(int id);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }
    }
}
