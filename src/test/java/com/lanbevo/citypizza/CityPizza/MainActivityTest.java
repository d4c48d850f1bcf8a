/*
 * Starts MainActivity against the backend and checks the home screen, the blocking update prompt,
 * the service dialog, and what happens when the backend is down. Before startApp, each test sets
 * the location-1 values it relies on, such as ServizioAttivo, BuildMinAndroid and TotStories.
 * waitForDialog is given the dialog seen before, or null, so that a newly shown dialog can be
 * picked out. clickText finds a service button in that dialog by its label.
 */
package com.lanbevo.citypizza.CityPizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.provider.AlarmClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Order.OrderActivity;
import com.lanbevo.citypizza.CityPizza.UrlExt.UrlExternalActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Start and home, the update prompt, the service choice. */
public class MainActivityTest extends AppTestCase {

    @Test
    public void homeShowsLocationAddressInfoAndOrderButton() {
        backend.set("1", "ServizioAttivo", "1");
        // An empty minimum build means no update prompt appears.
        backend.set("1", "BuildMinAndroid", "");
        backend.set("1", "TotStories", "3");
        MainActivity ma = startApp();
        assertEquals("Via Roma 1, Milano", ((TextView) ma.findViewById(R.id.txtAddress)).getText().toString());
        assertEquals("Pizza napoletana dal 1980", ((TextView) ma.findViewById(R.id.txtInfo)).getText().toString());
        assertEquals(" Ordina ora ", ((Button) ma.findViewById(R.id.bttStartPizza)).getText().toString());
        TextView badge = ma.findViewById(R.id.txtNotifBadge);
        // The badge shows the TotStories count as text.
        assertEquals("3", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals(View.VISIBLE, ma.findViewById(R.id.navigation_stories).getVisibility());
        // Home tapped again while shown: the order button still answers.
        ma.cambiaFragment(R.id.navigation_home);
        // waitFor with an always-true condition gives queued work, such as the fragment change, a
        // chance to run before the button is pressed.
        waitFor(() -> true);
        ((Button) ma.findViewById(R.id.bttStartPizza)).performClick();
        assertTrue(showsText(waitForDialog(null).getWindow().getDecorView(), Utility.mem().getLbl("DELIVERY")));
    }

    @Test
    public void serviceOffGreysTheButtonAndItOpensNothing() {
        backend.set("1", "ServizioAttivo", "0");
        backend.set("1", "BuildMinAndroid", "");
        backend.set("1", "TotStories", "0");
        MainActivity ma = startApp();
        // No stories: the badge hides, the stories tab stays.
        assertEquals(View.INVISIBLE, ma.findViewById(R.id.txtNotifBadge).getVisibility());
        assertEquals(View.VISIBLE, ma.findViewById(R.id.navigation_stories).getVisibility());
        Button order = ma.findViewById(R.id.bttStartPizza);
        assertEquals(" Servizio non attivo ", order.getText().toString());
        // With the service off, the pizza image is faded to 0.2 alpha, checked within 0.001.
        assertEquals(0.2f, ma.findViewById(R.id.imgPizza).getAlpha(), 0.001);
        // The latest dialog is kept so that the identity check proves the click opened no new
        // dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        order.performClick();
        waitFor(() -> true);
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    @Test
    public void buildBelowTheMinimumBringsTheBlockingUpdateDialog() {
        backend.set("1", "ServizioAttivo", "1");
        // A minimum build of 71 is above the build under test, so the prompt blocks the app.
        backend.set("1", "BuildMinAndroid", "71");
        MainActivity ma = startApp();
        MaterialDialog update = (MaterialDialog) waitForDialog(null);
        assertFalse(shadowOf(update).isCancelable());
        update.getActionButton(DialogAction.POSITIVE).performClick();
        UrlExternalActivity page = next(ma, UrlExternalActivity.class);
        // The update button opens UrlExternalActivity with the page URL in EXTRA_MESSAGE.
        assertEquals("https://www.pizzeria.example/app", page.getIntent().getStringExtra(AlarmClock.EXTRA_MESSAGE));
        // The prompt comes back, so the old build cannot get past it.
        assertTrue(waitForDialog(update).isShowing());
    }

    @Test
    public void orderButtonOffersTheServicesAndAChoiceOpensTheMenu() {
        backend.set("1", "ServizioAttivo", "1");
        backend.set("1", "BuildMinAndroid", "");
        MainActivity ma = startApp();
        ((Button) ma.findViewById(R.id.bttStartPizza)).performClick();
        Dialog services = waitForDialog(null);
        View content = services.getWindow().getDecorView();
        // Each service label is looked up through getLbl and must appear in the dialog. The code
        // is passed as the assertion message so a failure names the missing service.
        for (String code : new String[]{"RITIROALLOCALE", "DRIVETAKEAWAY", "DELIVERY", "TITLECONTACTLESS", "Convenzione", "PRENOTATAVOLO"}) {
            assertTrue(code, showsText(content, Utility.mem().getLbl(code)));
        }
        clickText(content, Utility.mem().getLbl("DELIVERY"));
        // The chosen service's code is stored in the shared state before the menu opens.
        assertEquals("DELIVERY", Utility.mem().currentOrderType);
        assertNotNull(next(ma, OrderActivity.class));
    }

    @Test
    public void aFailedServiceRequestHidesTheProgressAndSaysSo() {
        backend.set("1", "ServizioAttivo", "1");
        backend.set("1", "BuildMinAndroid", "");
        MainActivity ma = startApp();
        backendDown();
        ((Button) ma.findViewById(R.id.bttStartPizza)).performClick();
        assertTrue(showsText(waitForDialog(null).getWindow().getDecorView(), "Controlla la connessione"));
        // Every dialog shown is checked, so no progress dialog may remain visible after the failed
        // request.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        }
    }

    @Test
    public void aStartWithTheBackendDownSaysSo() {
        backendDown();
        // The activity is built directly rather than through startApp, so it starts with the
        // backend already down.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Utility.mem().getLbl("TITLENOCONN"), UtenteTestCase.title(waitForDialog(null)));
    }

    /**
     * Searches the whole view tree depth-first and presses every Button whose text equals the
     * label. It does not stop at the first match.
     */
    private static void clickText(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            view.performClick();
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                clickText(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
