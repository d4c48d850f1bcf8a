/*
 * UI tests of the orders tab and of an order's detail screen. Each test first sets up its data
 * over HTTP with session tokens taken from the backend's login, placing orders, changing their
 * status, registering a user or booking a table. It then logs in through the UI, opens the orders
 * tab and checks what it shows: list rows, dialogs, the intents the app starts, or the detail
 * activity. dettaglio chains login, the tab and the tap on a row. leggi fetches a page so that a
 * tracking link can be checked against the backend's current state.
 */
package com.lanbevo.citypizza.CityPizza.ui.Ordini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanbevo.citypizza.CityPizza.MainActivity;
import com.lanbevo.citypizza.CityPizza.R;
import com.lanbevo.citypizza.CityPizza.UtenteTestCase;

import java.net.URL;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The order history and an order's detail. */
public class OrdiniFragmentTest extends UtenteTestCase {

    @Test
    public void historyListsTheOrdersTheSwitchHidesDeliveredOnesAndTheTabButtonShowsThem() throws Exception {
        String cliente = token("cliente@example.com", "cliente123");
        ordina(cliente, 2);
        String consegnato = ordina(cliente, 3);
        // An admin token is needed to change a status. The second order becomes status "4", which
        // the list is expected to show as delivered.
        call("updateStatoOrdine", "token", token("admin@example.com", "admin123"), "IDLocation", "1", "IDOrdine", consegnato, "IDStato", "4");

        MainActivity ma = login("cliente@example.com", "cliente123");
        ma.cambiaFragment(R.id.navigation_ordini);
        waitFor(() -> ma.findViewById(R.id.listMessaggi) != null && ((ListView) ma.findViewById(R.id.listMessaggi)).getAdapter() != null);
        ListView list = ma.findViewById(R.id.listMessaggi);
        // Both orders of the customer are listed, one row each.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(listShows(list, "Ordine ricevuto"));
        assertTrue(listShows(list, "Consegnato"));

        ((Switch) ma.findViewById(R.id.switchOrdiniAperti)).setChecked(true);
        // With the switch on, only the non-delivered two-pizza order remains, and its row shows
        // its total.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(listShows(list, "12.00 €"));
        assertFalse(listShows(list, "Consegnato"));

        // This user has no bookings, so the bookings list empties. Returning to the orders gives
        // one row, not two, which shows the switch still filters.
        ma.findViewById(R.id.bttPrenotazioni).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        ma.findViewById(R.id.bttOrdini).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(listShows(list, "Ordine ricevuto"));
    }

    @Test
    public void anUnpaidPayPalOrderOffersItsPaymentPage() throws Exception {
        // A new user is registered over HTTP so that the unpaid order is the only one it has. The
        // order uses payment type "4", which this test treats as PayPal.
        call("registerUser", "IDLocation", "1", "name", "Gino", "surname", "Verdi", "email", "gino@example.com", "pwd", "gino1234", "phone", "3405556666");
        String id = call("newOrdine", "token", token("gino@example.com", "gino1234"), "IDLocation", "1", "IDTipoPagamento", "4",
                "Resources", "[{\"IDResource\":\"1\",\"Qta\":2}]").getJSONObject(0).getString("data");
        MainActivity ma = login("gino@example.com", "gino1234");
        // The dialog shown before the tab switch is kept, so waitForDialog is given the dialog
        // that the unpaid notice must follow.
        Dialog before = ShadowDialog.getLatestDialog();
        ma.cambiaFragment(R.id.navigation_ordini);
        MaterialDialog unpaid = (MaterialDialog) waitForDialog(before);
        assertEquals("Ordine non pagato", title(unpaid));
        assertTrue(listShows(ma.findViewById(R.id.listMessaggi), "NON PAGATO"));
        unpaid.getActionButton(DialogAction.POSITIVE).performClick();
        // Robolectric records the started activity instead of launching it, so the browser intent
        // can be read back here.
        Intent page = shadowOf(ma).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The payment page URL must end with the location and the order id that the order call
        // returned.
        assertTrue(page.getDataString().endsWith("admin/formPayPal.php?IDLocation=1&IDOrdine=" + id));
    }

    @Test
    public void detailShowsTheOrdersLinesTotalAndBothNotes() throws Exception {
        // The note holds two parts split by "###". The detail is expected to join them with " - "
        // after "Note: ".
        ordina(token("business@example.com", "business123"), 2, "1", "Passo alle 12:15###Tiramisù senza cacao");
        DettaglioOrdineActivity detail = dettaglio("business@example.com", "business123", "12.00 €");
        assertTrue(listShows(detail.findViewById(R.id.listContenutoOrdine), "Margherita"));
        assertEquals("12.00 €", ((TextView) detail.findViewById(R.id.txtTotalprice)).getText().toString());
        // For this order, the date-and-time field is expected to show the user's full name.
        assertTrue(showsText(detail.findViewById(R.id.txtDataOra), "Bruno Bianchi"));
        assertTrue(showsText(detail.findViewById(R.id.txtPagamento), "Note: Passo alle 12:15 - Tiramisù senza cacao"));
    }

    @Test
    public void aDeliveryOrdersTrackingLinkShowsItsCurrentStatus() throws Exception {
        // Payment type "2" is used here for a delivery order. Both note parts around "###" are
        // empty, so the detail must show no note at all.
        String id = ordina(token("cliente@example.com", "cliente123"), 2, "2", "###");
        DettaglioOrdineActivity detail = dettaglio("cliente@example.com", "cliente123", "12.00 €");
        assertFalse(showsText(detail.findViewById(R.id.txtPagamento), "Note"));
        TextView segui = detail.findViewById(R.id.txtDataOra);
        // For a delivery order, the same field shows the tracking link instead.
        assertTrue(showsText(segui, "Segui il tuo ordine"));
        segui.performClick();
        Intent page = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The same URL is read twice. The page must reflect status 3 after the admin's change, so
        // it is built on each request and not taken when the order is placed.
        assertTrue(leggi(page.getDataString()).contains("Stato: Ordine ricevuto"));
        call("updateStatoOrdine", "token", token("admin@example.com", "admin123"), "IDLocation", "1", "IDOrdine", id, "IDStato", "3");
        assertTrue(leggi(page.getDataString()).contains("Stato: In arrivo"));
    }

    @Test
    public void failedLoadsAndCancellationShowTheConnectionMessageAndDropTheSpinner() throws Exception {
        // A future booking is created over HTTP so that the bookings list has one row to tap.
        call("newPrenotazione", "token", token("business@example.com", "business123"), "IDLocation", "1",
                "DataOra", "24/12/2030 20:30", "NumPersone", "2");
        MainActivity ma = login("business@example.com", "business123");
        ma.cambiaFragment(R.id.navigation_ordini);
        waitFor(() -> ma.findViewById(R.id.listMessaggi) != null && ((ListView) ma.findViewById(R.id.listMessaggi)).getAdapter() != null);
        ListView list = ma.findViewById(R.id.listMessaggi);
        ma.findViewById(R.id.bttPrenotazioni).performClick();
        waitFor(() -> listShows(list, "24/12/2030 20:30"));

        // The backend goes down after the bookings are loaded. The last dialog is kept so that
        // each wait below looks for a newer one.
        backendDown();
        Dialog shown = ShadowDialog.getLatestDialog();
        tapRow(list, "24/12/2030 20:30");
        // Tapping the booking asks for confirmation of its cancellation. Accepting it sends a
        // request that must fail.
        MaterialDialog ask = (MaterialDialog) waitForDialog(shown);
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        shown = ask;
        // Value 0 means no click: the first round checks the failed cancellation, and the next two
        // reload the orders and the bookings tabs. Each round must end in the connection message
        // with no progress dialog still showing. Moving shown forward makes the next round wait
        // for a newer message.
        for (int tab : new int[]{0, R.id.bttOrdini, R.id.bttPrenotazioni}) {
            if (tab != 0) {
                ma.findViewById(tab).performClick();
            }
            Dialog message = waitForDialog(shown);
            assertEquals("Nessuna connessione", title(message));
            // getShownDialogs lists the dialogs shown during the test, so a progress dialog left
            // open by any failed load would make this fail.
            assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
            shown = message;
        }
    }

    /** Logs in, opens the orders tab and the detail of the row that shows the text. */
    private static DettaglioOrdineActivity dettaglio(String email, String pwd, String riga) {
        MainActivity ma = login(email, pwd);
        ma.cambiaFragment(R.id.navigation_ordini);
        waitFor(() -> ma.findViewById(R.id.listMessaggi) != null && ((ListView) ma.findViewById(R.id.listMessaggi)).getAdapter() != null);
        tapRow(ma.findViewById(R.id.listMessaggi), riga);
        return next(ma, DettaglioOrdineActivity.class);
    }

    private static String leggi(String url) throws Exception {
        // The "\A" delimiter makes the whole stream a single token. An empty body makes next()
        // throw NoSuchElementException instead of returning an empty string. Closing the Scanner
        // also closes the stream.
        try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A")) {
            return in.next();
        }
    }
}
