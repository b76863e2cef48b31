/*
 * Prepares and clears what every Robolectric test of the app shares. Before each test it takes the
 * shared StubServer and grants the runtime permissions the screens check. After each test it
 * closes the engine, nulls the app's static singletons and finishes every collected activity, so
 * nothing built in one test is seen by the next in the same JVM. The helpers drive screens as
 * Android would. start and openMainScreen build activities, nextScreen and waitFor pump the main
 * looper until something happens, and logIn and agreeOnPage chain these into user steps.
 */
package cn.talvizo.psychology;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import cn.talvizo.psychology.db.DatabaseManager;
import cn.talvizo.psychology.mind.engine.Engine;
import cn.talvizo.psychology.mind.game.chess.AI;
import cn.talvizo.psychology.mind.thread.ConnectWorker;
import cn.talvizo.psychology.network.RequestManager;
import cn.talvizo.psychology.utils.ActivityCollector;

import stub.server.StubServer;

/** What the app's tests share: the server stand-in, the permissions a user grants, and following screens. */
public abstract class AppTestBase {

    /**
     * One server object serves every test, so its log and upload lists keep growing; tests note a
     * size first and look only past it.
     */
    protected StubServer server;
    protected Application app;

    @Before
    public void startHost() throws Exception {
        server = StubServer.shared();
        app = RuntimeEnvironment.getApplication();
        // With these granted up front, the screens' permission checks pass without any request
        // dialog that a test would have to answer.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    /** Each test is a new process: what the app keeps in static fields goes with the old one. */
    @After
    public void endProcess() {
        // The engine is closed while the field still holds it, before the reflection below drops
        // the reference.
        if (Engine.engine != null) {
            Engine.engine.close();
        }
        // setStaticField reaches private statics, so each singleton is cleared without the classes
        // needing a reset method.
        ReflectionHelpers.setStaticField(Engine.class, "engine", null);
        ReflectionHelpers.setStaticField(Engine.class, "dataPath", null);
        ReflectionHelpers.setStaticField(TalvizoContext.class, "instance", null);
        ReflectionHelpers.setStaticField(RequestManager.class, "instance", null);
        ReflectionHelpers.setStaticField(RequestManager.class, "requestQueue", null);
        ReflectionHelpers.setStaticField(DatabaseManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ConnectWorker.class, "sInstance", null);
        ReflectionHelpers.setStaticField(AI.class, "instance", null);
        ActivityCollector.finishAll();
    }

    /** Starts the screen an intent names, as Android does, and returns it resumed. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T start(Intent intent) {
        try {
            // The class is loaded by the name in the intent's component, so the intent must be
            // explicit, or getComponent() returns null and this throws; a missing class turns into
            // a test failure.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, resume and visible, so the caller
            // gets a screen that is ready for clicks.
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The engine's package as the main screen installs it on the app's first start. */
    protected void installMindPackage() {
        File mind = new File(app.getFilesDir(), "cioo/psy/ms/mind/mind.pk");
        // Files.copy does not create directories, so the parent folders are made first;
        // REPLACE_EXISTING lets a second call overwrite the file.
        mind.getParentFile().mkdirs();
        try (InputStream in = app.getAssets().open("mind.pk")) {
            Files.copy(in, mind.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Opens the main screen and runs it past its install of mind.pk, which on a first start recreates it (Android
     * ends the old screen before it creates the new one): the controller holds the screen that stays.
     */
    protected ActivityController<NewMainActivity> openMainScreen(Intent intent) {
        ActivityController<NewMainActivity> screen = Robolectric.buildActivity(NewMainActivity.class, intent).setup();
        // 600 ms of main-looper time lets the install and the recreation it triggers finish before
        // the caller uses the controller.
        idle(600);
        return screen;
    }

    /** The next screen the app asked to start, waiting for it while the main looper runs. */
    protected Intent nextScreen() {
        Intent[] next = new Intent[1];
        // A lambda cannot assign a local, so a one-element array carries the result out;
        // getNextStartedActivity removes the intent it returns, so each call yields a later start.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Types the user and password on the login screen, taps log in, and returns the screen it starts. */
    protected Intent logIn(LoginActivity login, String user, String password) {
        type(login.findViewById(R.id.user_name), user);
        type(login.findViewById(R.id.password), password);
        login.findViewById(R.id.login_btn).performClick();
        return nextScreen();
    }

    /** Hosts the app's Bluetooth service, as Android does when a screen binds it. */
    protected UartService hostUartService() {
        UartService uart = Robolectric.buildService(UartService.class).create().get();
        // onCreate has run, and the binder from onBind is registered under the service's
        // component, so a screen's bindService receives this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UartService.class), uart.onBind(null));
        return uart;
    }

    /** Opens an agreement page from the host's link, agrees on it, and hands its result back to the host. */
    protected void agreeOnPage(Activity host, int link) {
        host.findViewById(link).performClick();
        Intent page = nextScreen();
        Activity privacy = start(page);
        privacy.findViewById(R.id.btn_agree_privacy).performClick();
        // The page's intent identifies the request, and its result code and data reach the host's
        // onActivityResult as if the page had finished.
        shadowOf(host).receiveResult(page, shadowOf(privacy).getResultCode(), shadowOf(privacy).getResultIntent());
    }

    /** A pulse curve at 100 Hz: beats at about bpm with some beat-to-beat variation. */
    protected static int[] pulse(int seconds, double bpm) {
        int[] samples = new int[seconds * 100];
        // The generator is seeded with the length, so equal lengths always give the same curve; 30
        // seconds gives 3000 samples.
        java.util.Random random = new java.util.Random(seconds);
        double phase = 0;
        double beat = 60.0 / bpm;
        for (int i = 0; i < samples.length; i++) {
            // Phase moves one sample (0.01 s) over the beat length; at 75 bpm a beat lasts 0.8 s,
            // phase grows 0.0125 per sample and wraps every 80 samples.
            phase += 0.01 / beat;
            if (phase >= 1) {
                phase -= 1;
                // Each new beat's length varies by up to ±6% (0.12 × ±0.5); at 75 bpm it falls
                // between 0.752 and 0.848 s.
                beat = 60.0 / bpm * (1 + (random.nextDouble() - 0.5) * 0.12);
            }
            // A 2000 baseline, plus a peak of 400 centred at phase 0.2 with width 0.08, plus a
            // sine of amplitude 120. The top is about 2514 at phase 0.2, and the floor is about
            // 1880 near phase 0.75.
            samples[i] = (int) (2000 + 400 * Math.exp(-Math.pow((phase - 0.2) / 0.08, 2)) + 120 * Math.sin(2 * Math.PI * phase));
        }
        return samples;
    }

    protected static void type(android.widget.TextView field, String text) {
        field.setText(text);
    }

    /** Runs the main looper (and lets background threads work) until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // The 15 s limit is wall-clock time, since background threads work in real time rather
        // than looper time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Each round runs 50 ms of posted and delayed main-thread work, then sleeps 10 ms so
            // network and worker threads can progress.
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The first view under root whose class is type. */
    protected static <V extends View> V find(View root, Class<V> type) {
        // Depth-first with the root checked first; isInstance also matches subclasses of type, and
        // null comes back when no view matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
