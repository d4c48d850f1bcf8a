/*
 * Checks the spin wheel opened from the coins row of the account page. One test spins with a
 * working backend. It checks that the coins shown and stored drop to 90 and that the result dialog
 * agrees with whether a coupon now exists. The other test cuts the backend off. It checks that a
 * failed spin shows the no-connection dialog and that a wheel opened offline keeps its spin button
 * disabled. Both wait for the four prizes to be listed before doing anything else.
 */
package com.lanbevo.citypizza.CityPizza.SpinWheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ListView;

import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.MainActivity;
import com.lanbevo.citypizza.CityPizza.R;
import com.lanbevo.citypizza.CityPizza.UtenteTestCase;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The spin wheel, from the account page's coins row. */
public class SpinWheelActivityTest extends UtenteTestCase {

    @Test
    public void aSpinCostsCoinsAndItsResultIsRecorded() throws Exception {
        MainActivity ma = login("cliente@example.com", "cliente123");
        SpinWheelActivity wheel = apriRuota(ma);
        // Spinning is tested only once all four prizes have loaded into the wheel's list.
        waitFor(() -> wheel.premiVincentiList.size() == 4);
        assertTrue(listShows((ListView) wheel.findViewById(R.id.listPremiVincenti), "Bibita omaggio"));

        Dialog previous = ShadowDialog.getLatestDialog();
        wheel.findViewById(R.id.bttLanciaGiro).performClick();
        Dialog result = waitForDialog(previous);
        // The coin count is shown in the action bar title, so a title ending in "Coins: 90" means
        // the spin's cost was taken.
        waitFor(() -> wheel.getSupportActionBar().getTitle().toString().endsWith("Coins: 90"));

        // The stored values are read straight from the backend with the session token of the
        // logged-in user.
        String token = Utility.mem().u.token;
        assertEquals("90", call("getUser", "token", token).getJSONObject(0).getString("TotCoins"));
        JSONArray prize = call("getCoupon", "token", token, "IDLocation", "1", "Codice", "");
        // The prize is random, so the dialog is checked against what the backend recorded. No
        // coupon means the losing text; otherwise the dialog must show the win text and the
        // coupon's Testo.
        if (prize.length() == 0) {
            assertTrue(showsText(result.getWindow().getDecorView(), "Non hai vinto, riprova!"));
        } else {
            assertTrue(showsText(result.getWindow().getDecorView(), "Hai vinto!"));
            assertTrue(showsText(result.getWindow().getDecorView(), prize.getJSONObject(0).getString("Testo")));
        }
    }

    @Test
    public void aFailedRequestIsToldAndNoSpinRunsBeforeThePrizes() {
        MainActivity ma = login("cliente@example.com", "cliente123");
        SpinWheelActivity wheel = apriRuota(ma);
        waitFor(() -> wheel.premiVincentiList.size() == 4);

        // From here every backend call fails.
        backendDown();
        wheel.findViewById(R.id.bttLanciaGiro).performClick();
        waitFor(() -> "Nessuna connessione".equals(title(ShadowDialog.getLatestDialog())));

        Dialog previous = ShadowDialog.getLatestDialog();
        // A wheel opened offline shows the same no-connection dialog, and its spin button stays
        // disabled.
        SpinWheelActivity offline = apriRuota(ma);
        assertEquals("Nessuna connessione", title(waitForDialog(previous)));
        assertFalse(offline.findViewById(R.id.bttLanciaGiro).isEnabled());
    }

    /** Opens the wheel from the coins row of the account page. */
    private static SpinWheelActivity apriRuota(MainActivity ma) {
        // The account list fills asynchronously, so the coins row is awaited before it is tapped;
        // the wheel is the activity started by that tap.
        ListView details = ma.findViewById(R.id.listUserDetail);
        waitFor(() -> listShows(details, "Coins raccolti"));
        tapRow(details, "Coins raccolti");
        return next(ma, SpinWheelActivity.class);
    }
}
