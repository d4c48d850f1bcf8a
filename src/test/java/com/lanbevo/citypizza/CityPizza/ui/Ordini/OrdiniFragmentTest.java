package com.lanbevo.citypizza.CityPizza.ui.Ordini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanbevo.citypizza.CityPizza.MainActivity;
import com.lanbevo.citypizza.CityPizza.R;
import com.lanbevo.citypizza.CityPizza.UtenteTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 23 and 24: the order history and an order's detail. */
public class OrdiniFragmentTest extends UtenteTestCase {

    @Test
    public void historyListsTheOrdersTheSwitchHidesDeliveredOnesAndTheTabButtonShowsThem() throws Exception {
        String cliente = token("cliente@example.com", "cliente123");
        ordina(cliente, 2);
        String consegnato = ordina(cliente, 3);
        call("updateStatoOrdine", "token", token("admin@example.com", "admin123"), "IDLocation", "1", "IDOrdine", consegnato, "IDStato", "4");

        MainActivity ma = login("cliente@example.com", "cliente123");
        ma.cambiaFragment(R.id.navigation_ordini);
        waitFor(() -> ma.findViewById(R.id.listMessaggi) != null && ((ListView) ma.findViewById(R.id.listMessaggi)).getAdapter() != null);
        ListView list = ma.findViewById(R.id.listMessaggi);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(listShows(list, "Ordine ricevuto"));
        assertTrue(listShows(list, "Consegnato"));

        ((Switch) ma.findViewById(R.id.switchOrdiniAperti)).setChecked(true);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(listShows(list, "12.00 €"));
        assertFalse(listShows(list, "Consegnato"));

        ma.findViewById(R.id.bttPrenotazioni).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        ma.findViewById(R.id.bttOrdini).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(listShows(list, "Ordine ricevuto"));
    }

    @Test
    public void anUnpaidPayPalOrderOffersItsPaymentPage() throws Exception {
        call("registerUser", "IDLocation", "1", "name", "Gino", "surname", "Verdi", "email", "gino@example.com", "pwd", "gino1234", "phone", "3405556666");
        String id = call("newOrdine", "token", token("gino@example.com", "gino1234"), "IDLocation", "1", "IDTipoPagamento", "4",
                "Resources", "[{\"IDResource\":\"1\",\"Qta\":2}]").getJSONObject(0).getString("data");
        MainActivity ma = login("gino@example.com", "gino1234");
        Dialog before = ShadowDialog.getLatestDialog();
        ma.cambiaFragment(R.id.navigation_ordini);
        MaterialDialog unpaid = (MaterialDialog) waitForDialog(before);
        assertEquals("Ordine non pagato", title(unpaid));
        assertTrue(listShows(ma.findViewById(R.id.listMessaggi), "NON PAGATO"));
        unpaid.getActionButton(DialogAction.POSITIVE).performClick();
        Intent page = shadowOf(ma).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().endsWith("admin/formPayPal.php?IDLocation=1&IDOrdine=" + id));
    }

    @Test
    public void detailShowsTheOrdersLinesAndTotal() throws Exception {
        ordina(token("business@example.com", "business123"), 2);
        MainActivity ma = login("business@example.com", "business123");
        ma.cambiaFragment(R.id.navigation_ordini);
        waitFor(() -> ma.findViewById(R.id.listMessaggi) != null && ((ListView) ma.findViewById(R.id.listMessaggi)).getAdapter() != null);
        tapRow(ma.findViewById(R.id.listMessaggi), "12.00 €");

        DettaglioOrdineActivity detail = next(ma, DettaglioOrdineActivity.class);
        assertTrue(listShows(detail.findViewById(R.id.listContenutoOrdine), "Margherita"));
        assertEquals("12.00 €", ((TextView) detail.findViewById(R.id.txtTotalprice)).getText().toString());
        assertTrue(showsText(detail.findViewById(R.id.txtAddress), "Bruno Bianchi") || showsText(detail.findViewById(R.id.txtDataOra), "Bruno Bianchi"));
    }
}
