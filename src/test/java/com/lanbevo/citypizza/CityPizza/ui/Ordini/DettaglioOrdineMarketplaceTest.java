/*
 * Checks that an admin's status change, made from an order's detail screen, reaches the backend.
 * The order is placed for the customer over HTTP first; the admin then logs in through the UI and
 * picks a new status in the dialogs of the floating button. Finally the order is read back over
 * HTTP and the last message the backend recorded is checked.
 */
package com.lanbevo.citypizza.CityPizza.ui.Ordini;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanbevo.citypizza.CityPizza.MainActivity;
import com.lanbevo.citypizza.CityPizza.R;
import com.lanbevo.citypizza.CityPizza.UtenteTestCase;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The order detail in the marketplace build, where it offers an admin the status change. */
public class DettaglioOrdineMarketplaceTest extends UtenteTestCase {

    @Test
    public void anAdminsStatusChangeIsHeldByTheBackend() throws Exception {
        String cliente = token("cliente@example.com", "cliente123");
        String id = ordina(cliente, 2);
        // A saved address with coordinates is written before login starts the app. commit() writes
        // synchronously, so the values are already stored when the app reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyAddress", Context.MODE_PRIVATE).edit()
                .putString("address", "Via Dante 10, 20121 Milano MI").putString("lat", "45.47").putString("lon", "9.19").commit();
        MainActivity ma = login("admin@example.com", "admin123");
        ma.cambiaFragment(R.id.navigation_ordini);
        waitFor(() -> ma.findViewById(R.id.listMessaggi) != null && ((ListView) ma.findViewById(R.id.listMessaggi)).getAdapter() != null);
        tapRow(ma.findViewById(R.id.listMessaggi), "Carla Conti");

        DettaglioOrdineActivity detail = next(ma, DettaglioOrdineActivity.class);
        detail.findViewById(R.id.floatingActionButton).performClick();
        MaterialDialog stati = (MaterialDialog) waitForDialog(null);
        button(stati.getWindow().getDecorView(), "Pronto").performClick();
        MaterialDialog conferma = (MaterialDialog) waitForDialog(stati);
        // The confirmation is accepted with its neutral button.
        conferma.getActionButton(DialogAction.NEUTRAL).performClick();

        // The wait expects the "Pronto" choice to reach the backend as status 8 for this order id.
        waitFor(() -> backend.ultimoMessaggio().contains("ordine " + id + " nello stato 8"));
        // The customer's own token lists the order, and the first entry returned must carry the
        // new status.
        JSONArray ordini = call("getOrdiniUser", "token", cliente, "IDLocation", "1");
        assertEquals("8", ordini.getJSONObject(0).getString("IDStato"));
        // An exact match, so no other message was recorded after the push to the customer's topic.
        assertEquals("[push] citypizza_1_3: ordine " + id + " nello stato 8", backend.ultimoMessaggio());
    }
}
