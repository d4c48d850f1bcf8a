/*
 * Drives the checkout screen end to end under Robolectric. Each test builds the same two-item
 * delivery cart through the checkout helper, acts on the checkout and the screens it opens, and
 * then reads what the backend received through ultimoOrdine. After a child screen closes, the test
 * calls c.pause().resume() so the checkout's resume code runs before its views are read. The tests
 * that call backendDown check for the connection message instead of a sent order.
 */
package com.lanbevo.citypizza.CityPizza.Carrello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanbevo.citypizza.CityPizza.Aggregatore.SearchAddressActivity;
import com.lanbevo.citypizza.CityPizza.Citta.CittaActivity;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.Fattura.FatturaActivity;
import com.lanbevo.citypizza.CityPizza.Order.OrderActivity;
import com.lanbevo.citypizza.CityPizza.R;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Checkout, delivery point, zone check, cutlery, invoice data, sending the order, PayPal. */
public class LastStepCartActivityTest extends CarrelloTestCase {

    /** A delivery order of a supplì and a Coca-Cola (4.30 €) by the customer, at checkout. */
    private static ActivityController<LastStepCartActivity> checkout(String... moduli) {
        // The modules are set before startApp, so the app loads the list this test needs. A
        // minimum amount of 0.00 lets the 4.30 € cart go on to checkout. The fixed clock makes any
        // time-dependent behaviour the same on every run.
        backend.setModuli("1", moduli);
        backend.set("1", "ImportoMinimo", "0.00");
        backend.setOra("2030-01-07 11:00");
        OrderActivity menu = apriMenu(startApp(), "DELIVERY");
        aggiungi(menu, "Supplì");
        aggiungi(menu, "Coca-Cola");
        // Returns the controller rather than the activity, so tests can pause, resume or recreate
        // the checkout.
        return avanti(apriCarrello(menu), LastStepCartActivity.class);
    }

    @Test
    public void checkoutWithDeliveryPointPaymentAndCutlerySendsTheOrderAndConfirmsIt() throws Exception {
        ActivityController<LastStepCartActivity> c = checkout("RICHIEDIPOSATE");
        LastStepCartActivity checkout = c.get();
        Button citta = checkout.findViewById(R.id.bttSelCitta);
        // The expected text uses the app's own price format, so the assertion follows whatever
        // format the app applies to the 3.50 surcharge.
        assertEquals("Milano periferia (+" + Utility.getPriceFormat(3.5) + ")", citta.getText().toString());
        citta.performClick();
        CittaActivity punti = next(checkout, CittaActivity.class);
        ((ListView) punti.findViewById(R.id.listCitta)).performItemClick(null, 0, 0);
        // Tapping row 0 closes the list of points. The checkout shows the choice only after it is
        // resumed.
        assertTrue(punti.isFinishing());
        c.pause().resume();
        // Row 0 is Milano centro at 2.00, which replaces the initial Milano periferia at 3.50.
        assertEquals("Milano centro (+" + Utility.getPriceFormat(2) + ")", citta.getText().toString());
        paga(checkout, "Contanti alla consegna");

        // procedi presses the proceed button and returns the dialog it opens. With RICHIEDIPOSATE
        // that dialog asks how many sets of cutlery are needed, and its first field takes the
        // count.
        MaterialDialog posate = procedi(checkout);
        EditText quante = campi(posate.getCustomView()).get(0);
        quante.setText("1");
        // A key-up event is sent after setText so that any key listener on the field also sees the
        // new value.
        quante.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1));
        // In this dialog the negative button is the one that goes on. The test then waits for the
        // dialog that replaces the cutlery dialog.
        posate.getActionButton(DialogAction.NEGATIVE).performClick();
        MaterialDialog fatto = (MaterialDialog) waitForDialog(posate);
        assertEquals("Ordine inviato", titolo(fatto));

        JSONObject ordine = ultimoOrdine();
        JSONArray righe = ordine.getJSONArray("Resources");
        assertEquals(2, righe.length());
        assertEquals("Supplì", righe.getJSONObject(0).getString("Title"));
        assertEquals("Coca-Cola", righe.getJSONObject(1).getString("Title"));
        // 6.30 is the 4.30 € of food plus the 2.00 € surcharge of Milano centro, so the surcharge
        // of the chosen point is part of the total.
        assertEquals("6.30", ordine.getString("PrezzoTotale"));
        assertEquals("1", ordine.getString("IDPuntoConsegna"));
        // The cutlery count is appended at the end of the order notes, after the RICHIESTAPOSATE
        // label.
        assertTrue(ordine.getString("Note").endsWith(Utility.mem().getLbl("RICHIESTAPOSATE") + ": 1"));

        fatto.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(checkout.isFinishing());
        // Confirming the sent-order dialog closes the checkout and empties the cart held in
        // Utility.mem().
        assertEquals(0, Utility.mem().ordine.pietanze.size());
    }

    @Test
    @Config(shadows = Indirizzi.class)
    public void anAddressOutsideEveryZoneIsRefused() throws Exception {
        // The Indirizzi shadow geocodes only the addresses registered with noto. Here that is a
        // Milan address inside a zone and a Bergamo address outside every zone.
        Indirizzi.noto("Via Verdi 7", "Via Verdi 7, 20121 Milano MI", 45.4690, 9.1890);
        Indirizzi.noto("Piazza Vecchia 1", "Piazza Vecchia 1, 24129 Bergamo BG", 45.7037, 9.6624);
        ActivityController<LastStepCartActivity> c = checkout("GEOFENCE");
        LastStepCartActivity checkout = c.get();
        // The zone lookup finishes later than the start of the screen, so the test waits until the
        // order has a zone before checking that it is Centro.
        waitFor(() -> Utility.mem().ordine.zona != null);
        assertEquals("Centro", Utility.mem().ordine.zona.nome);

        EditText indirizzo = checkout.findViewById(R.id.edtAddress);
        indirizzo.performClick();
        SearchAddressActivity cerca = next(checkout, SearchAddressActivity.class);
        ((EditText) cerca.findViewById(R.id.edtAddress)).setText("Piazza Vecchia 1, Bergamo");
        cerca.findViewById(R.id.bttCerca).performClick();
        assertTrue(cerca.isFinishing());
        c.pause().resume();
        // The field shows the geocoded form of the address, not the text typed into the search.
        assertEquals("Piazza Vecchia 1, 24129 Bergamo BG", indirizzo.getText().toString());
        // Bergamo lies in no zone, so the zone on the order is cleared.
        waitFor(() -> Utility.mem().ordine.zona == null);

        paga(checkout, "Contanti alla consegna");
        // The last order is captured as text so that the check after procedi can show that no new
        // order reached the backend.
        String prima = String.valueOf(ultimoOrdine());
        assertTrue(showsText(procedi(checkout).getWindow().getDecorView(), "Non consegniamo qui"));
        assertEquals(prima, String.valueOf(ultimoOrdine()));
    }

    @Test
    public void theInvoiceDataAreSavedAndSentWithTheOrder() throws Exception {
        ActivityController<LastStepCartActivity> c = checkout("RICHIEDIFATTURA");
        LastStepCartActivity checkout = c.get();
        Button fattura = checkout.findViewById(R.id.bttRichiediFattura);
        fattura.performClick();
        FatturaActivity dati = next(checkout, FatturaActivity.class);
        ((EditText) dati.findViewById(R.id.edtRagioneSociale)).setText("Rossi Srl");
        ((EditText) dati.findViewById(R.id.edtPartitaIva)).setText("01234567890");
        ((EditText) dati.findViewById(R.id.edtPec)).setText("rossi@pec.example");
        dati.findViewById(R.id.bttConfermaFattura).performClick();
        assertTrue(dati.isFinishing());
        c.pause().resume();
        // After the invoice data are confirmed, the button label changes to the FATTURARICHIESTA
        // label.
        assertEquals(Utility.mem().getLbl("FATTURARICHIESTA"), fattura.getText().toString());
        fattura.performClick();
        // Opening the form a second time shows the saved company name, so the data outlive the
        // form.
        assertEquals("Rossi Srl", ((EditText) next(checkout, FatturaActivity.class).findViewById(R.id.edtRagioneSociale)).getText().toString());

        paga(checkout, "Contanti alla consegna");
        assertEquals("Ordine inviato", titolo(procedi(checkout)));
        JSONObject ordine = ultimoOrdine();
        // The order carries the invoice flag as the string 1 together with each field typed into
        // the form.
        assertEquals("1", ordine.getString("richiediFattura"));
        assertEquals("Rossi Srl", ordine.getString("ragioneSociale"));
        assertEquals("01234567890", ordine.getString("partitaIva"));
        assertEquals("rossi@pec.example", ordine.getString("pec"));
    }

    @Test
    public void payPalOpensItsPageForTheNewOrder() throws Exception {
        // No modules are set, so payment is the only choice made before procedi.
        ActivityController<LastStepCartActivity> c = checkout();
        LastStepCartActivity checkout = c.get();
        paga(checkout, "PayPal");
        MaterialDialog paypal = procedi(checkout);
        // The PayPal dialog cannot be cancelled, so the user has to press one of its buttons.
        assertFalse(shadowOf(paypal).isCancelable());
        paypal.getActionButton(DialogAction.POSITIVE).performClick();
        Intent pagina = shadowOf(checkout).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pagina.getAction());
        // The page URL carries location id 1 and the id that the backend gave the new order.
        assertEquals(Utility.mem().baseURL + "admin/formPayPal.php?IDLocation=1&IDOrdine=" + ultimoOrdine().getString("IDOrdine"),
                pagina.getDataString());
        // Back from the browser, the checkout closes.
        c.pause().resume();
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void aPaymentTappedTwiceIsClearedAndWithoutTheBackendTheCheckoutTellsOfTheConnection() {
        ActivityController<LastStepCartActivity> c = checkout();
        LastStepCartActivity checkout = c.get();
        paga(checkout, "Contanti alla consegna");
        paga(checkout, "Contanti alla consegna");
        // A second tap on the chosen payment deselects it and leaves payType null. The third tap
        // selects it again so that procedi can go on.
        assertNull(Utility.mem().ordine.payType);
        paga(checkout, "Contanti alla consegna");

        backendDown();
        MaterialDialog invio = procedi(checkout);
        assertTrue(showsText(invio.getWindow().getDecorView(), Utility.mem().getLbl("TITLENOCONN")));
        // After the send fails, the checkout's own dialog is not left on screen.
        assertFalse(checkout.dialog.isShowing());
        // Turned, the screen loads its payment types again, and fails.
        c.recreate();
        senzaRete(invio);
    }

    @Test
    @Config(shadows = Indirizzi.class)
    public void aZoneCheckWithoutTheBackendTellsOfTheConnection() {
        Indirizzi.noto("Via Verdi 7", "Via Verdi 7, 20121 Milano MI", 45.4690, 9.1890);
        // The first zone check succeeds here. The backend is taken down only after the zone is
        // set.
        ActivityController<LastStepCartActivity> c = checkout("GEOFENCE");
        waitFor(() -> Utility.mem().ordine.zona != null);
        backendDown();
        // The dialog shown so far is kept so that senzaRete can tell the failure dialog apart from
        // it.
        Dialog prima = ShadowDialog.getLatestDialog();
        // Resuming the checkout makes it check the zone again, this time with the backend down.
        c.pause().resume();
        senzaRete(prima);
    }
}
