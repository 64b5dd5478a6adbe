package com.renrivio.renrivio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.renrivio.renrivio.controllers.ProductController;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app tests: the backend stand-in runs on the port the app's strings name, from before
 * the application starts until the class ends (each test class runs in its own JVM).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // test runs of other checkouts on this machine may hold the port for a while: wait for it
        long end = System.currentTimeMillis() + 900000;
        while (backend == null) {
            try {
                backend = new BackendServer().start(18080);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper (and its clock, for animations) until the condition holds (network replies arrive on other threads). */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The photobook price in the stand-in's prices.json (the app's built-in default is 19.9). */
    public static final double SERVER_PHOTOBOOK_PRICE = 21.9;

    /**
     * Starts SplashActivity as the launcher does and follows it to the activity it opens, once the
     * prices that the application asked the server for at its start have arrived.
     */
    public static Activity startApp() throws Exception {
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor("the splash to go on and the server's prices", new Callable<Boolean>() {
            public Boolean call() {
                return (shadowOf(splash).peekNextStartedActivity() != null || splash.isFinishing())
                        && ProductController.getInstance().getPrices().getPhotobook().getUnit_price() == SERVER_PHOTOBOOK_PRICE;
            }
        });
        return next(splash);
    }

    /** Builds and shows the activity that the given one started last. */
    public static Activity next(Activity from) {
        return open(shadowOf(from).getNextStartedActivity());
    }

    /** Builds and shows the activity that the intent names, as the system starts it. */
    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of every visible TextView below the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** A button of the activity's action bar (its custom view). */
    public static View actionBarButton(Activity activity, int id) {
        return activity.getActionBar().getCustomView().findViewById(id);
    }

    /** The message of the latest alert dialog, or null when none was shown. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Waits until an alert dialog with this message is showing, and gives it. */
    public static AlertDialog dialogShowing(final String message) throws Exception {
        waitFor("the dialog " + message, new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && message.equals(dialogMessage());
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A field of a server record as text; null when the record or the field is missing or null. */
    public static String field(JsonObject record, String field) {
        return record == null || !record.has(field) || record.get(field).isJsonNull() ? null : record.get(field).getAsString();
    }

    /** The server's record once its field holds the given value. */
    public static JsonObject stored(final String collection, final String id, final String field, final String value) throws Exception {
        waitFor(collection + " " + field + "=" + value, new Callable<Boolean>() {
            public Boolean call() {
                return value.equals(field(backend.record(collection, id), field));
            }
        });
        return backend.record(collection, id);
    }
}
