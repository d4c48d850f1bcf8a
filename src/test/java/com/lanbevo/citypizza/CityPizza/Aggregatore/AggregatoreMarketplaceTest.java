package com.lanbevo.citypizza.CityPizza.Aggregatore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanbevo.citypizza.CityPizza.AppTestCase;
import com.lanbevo.citypizza.CityPizza.MainActivity;
import com.lanbevo.citypizza.CityPizza.R;
import com.lanbevo.citypizza.CityPizza.Aggregatore.Lista.FilterAggActivity;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Model.UserDetail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The marketplace build: welcome and address, restaurant list, admin switch. */
@Config(shadows = AppTestCase.Indirizzi.class)
public class AggregatoreMarketplaceTest extends AppTestCase {

    /** The admin test switches Pizzeria Vesuvio off in the stand-in, which lives as long as the class. */
    @Before
    public void vesuvioAttivo() {
        backend.set("1", "ServizioAttivo", "1");
    }

    /** Starts the app with the address saved at an earlier start (the position of Via Dante 10). */
    private static ActivityController<MainActivity> avviaConIndirizzo() {
        // commit() writes synchronously, so the address is stored before MainActivity reads it
        // during setup. With it present the app goes straight to the list instead of the welcome
        // screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyAddress", Context.MODE_PRIVATE).edit()
                .putString("address", "Via Dante 10, 20121 Milano MI").putString("lat", "45.47").putString("lon", "9.19").commit();
        return avvia();
    }

    private static ActivityController<MainActivity> avvia() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> app.get().findViewById(R.id.nav_view).getVisibility() == View.VISIBLE);
        return app;
    }

    private static ListView lista(MainActivity ma, int righe) {
        ListView lv = ma.findViewById(R.id.listAggregatore);
        // Waits for an exact count, so that a call made after a filter or a status change sees the
        // new list rather than the one shown before it.
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == righe);
        return lv;
    }

    private static String testo(ListView lv, int riga, int id) {
        // Builds a new row through the adapter instead of reading the ListView's children, which
        // need not exist until layout; the text is what the adapter draws for that position.
        return ((TextView) lv.getAdapter().getView(riga, null, lv).findViewById(id)).getText().toString();
    }

    private static void tocca(ListView lv, int riga) {
        // Passes a newly built row as the clicked view, and the position as both position and id,
        // which is what the list's click listener receives.
        lv.performItemClick(lv.getAdapter().getView(riga, null, lv), riga, riga);
    }

    private static void tutti(View v, Class<? extends View> tipo, List<View> trovati) {
        if (tipo.isInstance(v)) {
            trovati.add(v);
        }
        // Depth-first and pre-order: a view is added before its children, so fields come out in
        // layout order, and the login step relies on that (email first, password second).
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            tutti(((ViewGroup) v).getChildAt(i), tipo, trovati);
        }
    }

    @Test
    public void firstStartAsksTheAddressThenListsTheRestaurantsWithTheirDistances() {
        // The shadow matches any known key contained in the text, ignoring case, so the typed "via
        // dante 10 milano" finds this address.
        Indirizzi.noto("via dante 10", "Via Dante 10, 20121 Milano MI", 45.47, 9.19);
        ActivityController<MainActivity> app = avvia();
        MainActivity ma = app.get();
        // With no saved address, the first start opens the welcome screen instead of the list.
        WelcomeAggFullscreenActivity welcome = next(ma, WelcomeAggFullscreenActivity.class);
        welcome.findViewById(R.id.bttIndirizzo).performClick();
        MyAddressActivity indirizzo = next(welcome, MyAddressActivity.class);
        ((EditText) indirizzo.findViewById(R.id.edtAddress)).setText("via dante 10 milano");
        indirizzo.findViewById(R.id.bttSalva).performClick();
        assertTrue(indirizzo.isFinishing());
        // Pausing and resuming brings MainActivity back to the front, as it returns after the
        // address screen finishes; the list then loads with the new position.
        app.pause().resume();

        ListView lv = lista(ma, 3);
        // Rows in the order the list shows them: one distance in metres, one in kilometres, and
        // "Non disponibile" for Burger Lab, the row that shows no distance.
        String[][] atteso = {{"Pizzeria Vesuvio", "645 mt"}, {"Sushi Sakura", "1.47 km"}, {"Burger Lab", "Non disponibile"}};
        for (int i = 0; i < atteso.length; i++) {
            assertEquals(atteso[i][0], testo(lv, i, R.id.txtNome));
            assertEquals(atteso[i][1], testo(lv, i, R.id.txtDistance));
        }
        assertEquals("Via Dante 10, 20121 Milano MI", Utility.mem().getAddressUtente(ma));
    }

    @Test
    public void aFilterNarrowsTheListAndItsBadgeCountsIt() {
        ActivityController<MainActivity> app = avviaConIndirizzo();
        MainActivity ma = app.get();
        lista(ma, 3);
        ma.findViewById(R.id.imgFilter).performClick();
        FilterAggActivity filtri = next(ma, FilterAggActivity.class);
        List<View> tags = new ArrayList<>();
        tutti(filtri.findViewById(R.id.layoutTags), CheckBox.class, tags);
        // The filter screen offers four tags. Ticking only Vegano and applying it leaves two
        // restaurants and a badge that counts one active filter.
        assertEquals(4, tags.size());
        for (View tag : tags) {
            if (((CheckBox) tag).getText().toString().equals("Vegano")) {
                tag.performClick();
            }
        }
        filtri.findViewById(R.id.bttApplica).performClick();
        app.pause().resume();

        ListView lv = lista(ma, 2);
        assertEquals("Pizzeria Vesuvio", testo(lv, 0, R.id.txtNome));
        assertEquals("Burger Lab", testo(lv, 1, R.id.txtNome));
        TextView badge = ma.findViewById(R.id.badgeFilter);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void anActiveRestaurantOpensItsServiceDialogWithItsOwnModulesAndAnInactiveOneNothing() {
        MainActivity ma = avviaConIndirizzo().get();
        ListView lv = lista(ma, 3);
        // Taken before any tap, so the wait below accepts only a dialog opened by these taps.
        Dialog prima = ShadowDialog.getLatestDialog();
        // Tapping Burger Lab, the row shown as unavailable, still makes 10 the current location.
        tocca(lv, 2);
        assertEquals("10", Utility.mem().location);

        tocca(lv, 0);
        View vesuvio = waitForDialog(prima).getWindow().getDecorView();
        assertTrue(showsText(vesuvio, "Ritiro in auto"));
        assertTrue(showsText(vesuvio, "Ordina al tavolo"));
        // Dismissed so that a newer dialog can be told apart: waiting on this one below accepts
        // only the Sushi dialog.
        ShadowDialog.getLatestDialog().dismiss();

        tocca(lv, 1);
        View sushi = waitForDialog(ShadowDialog.getLatestDialog()).getWindow().getDecorView();
        assertEquals("2", Utility.mem().location);
        // Each dialog lists only its own restaurant's modules: Sushi offers delivery but not car
        // pickup.
        assertTrue(showsText(sushi, "Consegna a domicilio"));
        assertFalse(showsText(sushi, "Ritiro in auto"));
    }

    @Test
    public void aTabTappedWhileTheListReloadsShowsAndHomeShowsTheListAgain() {
        ActivityController<MainActivity> app = avviaConIndirizzo();
        MainActivity ma = app.get();
        lista(ma, 3);
        // Count of list replies logged so far, so that the wait below notices the reply to the
        // reload started under the lock.
        long risposte = risposteLista();
        // The stand-in answers under its own lock: held here, the list's reply comes after the tap.
        synchronized (backend) {
            app.pause().resume();
            ma.findViewById(R.id.navigation_ordini).performClick();
        }
        // Once the late reply is in, the orders tab must still be showing; the reply does not put
        // the list back over it.
        waitFor(() -> risposteLista() > risposte);
        assertTrue(ma.findViewById(R.id.listMessaggi) != null);

        ma.findViewById(R.id.navigation_home).performClick();
        waitFor(() -> {
            ListView lv = ma.findViewById(R.id.listAggregatore);
            return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() == 3;
        });
    }

    /** How many replies of the restaurant list the app has logged. */
    private static long risposteLista() {
        return ShadowLog.getLogsForTag("GINGU").stream().filter(l -> l.msg.startsWith("RESULT AGG:")).count();
    }

    @Test
    public void anAdminSwitchesARestaurantOffAndTheListShowsIt() {
        MainActivity ma = avviaConIndirizzo().get();
        lista(ma, 3);
        ma.findViewById(R.id.navigation_account).performClick();
        // The account tab fills asynchronously, so the login button may not exist right after the
        // tap.
        waitFor(() -> ma.findViewById(R.id.bttAccedi) != null);
        ma.findViewById(R.id.bttAccedi).performClick();
        MaterialDialog login = (MaterialDialog) waitForDialog(null);
        List<View> campi = new ArrayList<>();
        tutti(login.getWindow().getDecorView(), EditText.class, campi);
        ((EditText) campi.get(0)).setText("admin@example.com");
        ((EditText) campi.get(1)).setText("admin123");
        login.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog entrato = (MaterialDialog) waitForDialog(login);
        entrato.getActionButton(DialogAction.POSITIVE).performClick();

        waitFor(() -> riga(ma, "Pizzeria Vesuvio") >= 0);
        ListView righe = ma.findViewById(R.id.listUserDetail);
        tocca(righe, riga(ma, "Pizzeria Vesuvio"));
        ((MaterialDialog) waitForDialog(entrato)).getActionButton(DialogAction.POSITIVE).performClick();
        // Polls until Vesuvio's admin row shows value 0. The row is looked up again each time,
        // because its position is found anew rather than kept from before the update.
        waitFor(() -> riga(ma, "Pizzeria Vesuvio") >= 0
                && ((UserDetail) ((ListView) ma.findViewById(R.id.listUserDetail)).getAdapter().getItem(riga(ma, "Pizzeria Vesuvio"))).value.equals("0"));

        ma.findViewById(R.id.navigation_home).performClick();
        // Once off, Vesuvio comes second, after the active Sushi Sakura, and shows "Non
        // disponibile" in place of a distance.
        waitFor(() -> {
            ListView lv = ma.findViewById(R.id.listAggregatore);
            return lv != null && lv.getAdapter() != null && lv.getAdapter().getCount() == 3
                    && testo(lv, 1, R.id.txtNome).equals("Pizzeria Vesuvio");
        });
        ListView lv = ma.findViewById(R.id.listAggregatore);
        assertEquals("Sushi Sakura", testo(lv, 0, R.id.txtNome));
        assertEquals("Non disponibile", testo(lv, 1, R.id.txtDistance));
    }

    /** Position of the admin row of the named restaurant in the account list, or -1. */
    private static int riga(MainActivity ma, String nome) {
        ListView lv = ma.findViewById(R.id.listUserDetail);
        // The null checks make it return -1 while the account screen is still loading, so it can
        // be polled from the first tap.
        for (int i = 0; lv != null && lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            UserDetail d = (UserDetail) lv.getAdapter().getItem(i);
            if (d.type.equals("LOCALEADMIN") && d.nome.equals(nome)) {
                return i;
            }
        }
        return -1;
    }
}
