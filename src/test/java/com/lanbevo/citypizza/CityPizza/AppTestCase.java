package com.lanbevo.citypizza.CityPizza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.squareup.picasso.PicassoProvider;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app as its users do: the backend stand-in on a free loopback port, the app's base path
 * pointed at it, MainActivity started from the launcher, and the main looper run while the app's
 * requests come back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static BackendStub backend;

    @BeforeClass
    public static void startBackend() {
        backend = BackendStub.start(0);
        System.setProperty("citypizza.basePath", "http://127.0.0.1:" + backend.port() + "/");
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /**
     * Each test starts from a new app state, as after a fresh launch, with the content providers of
     * the manifest installed as the system does at launch (Robolectric leaves that to the test).
     */
    @Before
    public void resetAppState() throws Exception {
        Field instance = Utility.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Robolectric.setupContentProvider(PicassoProvider.class);
        Robolectric.setupContentProvider(FacebookInitProvider.class);
    }

    /**
     * Runs the main looper until the condition holds, for at most 15 seconds, letting the app's clock
     * go on with the real one (libraries such as Picasso deliver their results after a delay).
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Points the app's service calls at an address of the stand-in that answers 404, so that they fail at once as with the service down. */
    public static void backendDown() {
        Utility.mem().urlService = "http://127.0.0.1:" + backend.port() + "/admin/phpService/spento";
    }

    /** Starts the launcher activity and waits until the home is filled and the tabs are shown. */
    public static MainActivity startApp() {
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ma.findViewById(R.id.nav_view).getVisibility() == View.VISIBLE);
        return ma;
    }

    /** Starts, as the system would, the activity that the given one asked for last. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        return avvia(from, type).get();
    }

    /**
     * Like next(), but keeps the controller, so the test can bring the screen back to the front. As
     * the system does, the new screen gets its own copy of the intent, read back from a parcel.
     */
    public static <T extends Activity> ActivityController<T> avvia(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getName() + " to be started, got " + intent);
        }
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copia = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return Robolectric.buildActivity(type, copia).setup();
    }

    /** Waits for a dialog newer than the given one to show, progress dialogs aside. */
    public static Dialog waitForDialog(Dialog previous) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous
                && ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The platform geocoder as the tests' world knows it. On SDK 35 the synchronous lookup that
     * CityGram's helpers call goes to the system service, which Robolectric leaves unanswered (its
     * ShadowGeocoder answers only the listener form, per instance): this answers a text with the
     * addresses made known under a part of it, in any case.
     */
    @Implements(Geocoder.class)
    public static class Indirizzi {
        public static final Map<String, Address> noti = new HashMap<>();

        @Implementation
        protected List<Address> getFromLocationName(String testo, int max) {
            List<Address> trovati = new ArrayList<>();
            for (Map.Entry<String, Address> noto : noti.entrySet()) {
                if (testo.toLowerCase().contains(noto.getKey().toLowerCase())) {
                    trovati.add(noto.getValue());
                }
            }
            return trovati;
        }

        /** Makes the address known under a part of its text, at the given position. */
        public static void noto(String parte, String riga, double lat, double lon) {
            Address a = new Address(Locale.ITALY);
            a.setAddressLine(0, riga);
            a.setLatitude(lat);
            a.setLongitude(lon);
            noti.put(parte, a);
        }
    }

    /** Whether some TextView under the view shows a text containing the given one. */
    public static boolean showsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
