/*
 * Drives a table booking end to end through the running app. A logged-in customer picks the
 * booking service from the home screen, fills in date, party size and note, and confirms. The test
 * then checks the outgoing message and finds the booking in the orders tab with its note and
 * confirmed state. It cancels the booking through two dialogs and checks that a cancelled row no
 * longer opens any dialog. Each step waits on the view or dialog the step before it produced, so
 * the calls must run in the order a user would follow.
 */
package com.lanbevo.citypizza.CityPizza.PrenotaTavolo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanbevo.citypizza.CityPizza.MainActivity;
import com.lanbevo.citypizza.CityPizza.R;
import com.lanbevo.citypizza.CityPizza.UtenteTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A table booked from the service choice, listed in the orders tab and cancelled there. */
public class PrenotaTavoloTest extends UtenteTestCase {

    @Test
    public void aBookingIsMadeListedAndCancelled() throws Exception {
        MainActivity ma = login("cliente@example.com", "cliente123");
        ma.cambiaFragment(R.id.navigation_home);
        // The home fragment builds its views after the switch, so the start button is looked up
        // only once it exists.
        waitFor(() -> ma.findViewById(R.id.bttStartPizza) != null);
        ma.findViewById(R.id.bttStartPizza).performClick();
        Dialog services = waitForDialog(null);
        // The service choice is a dialog, and its booking option is found by its label in the
        // dialog's view tree.
        button(services.getWindow().getDecorView(), "Prenota un tavolo").performClick();

        // The booking form is the activity the main activity starts after the choice.
        PrenotaTavolo booking = next(ma, PrenotaTavolo.class);
        ((EditText) booking.findViewById(R.id.edtDataOra)).setText("24/12/2030 20:30");
        ((EditText) booking.findViewById(R.id.edtNumPersone)).setText("4");
        ((EditText) booking.findViewById(R.id.edtNote)).setText("Seggiolone");
        booking.findViewById(R.id.bttPrenota).performClick();
        // The confirmation is the newest dialog, and its positive button is what closes the form.
        MaterialDialog done = (MaterialDialog) waitForDialog(ShadowDialog.getLatestDialog());
        done.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(booking.isFinishing());
        // The sent message repeats party size and date as typed, so 4 people on 24/12/2030 20:30
        // give "per 4 il 24/12/2030 20:30".
        assertTrue(backend.ultimoMessaggio().contains("per 4 il 24/12/2030 20:30"));

        ma.cambiaFragment(R.id.navigation_ordini);
        // The tab builds both the bookings button and the list's adapter after the switch, so the
        // test waits for both before tapping.
        waitFor(() -> ma.findViewById(R.id.bttPrenotazioni) != null && ((ListView) ma.findViewById(R.id.listMessaggi)).getAdapter() != null);
        ma.findViewById(R.id.bttPrenotazioni).performClick();
        ListView list = ma.findViewById(R.id.listMessaggi);
        // The list refills asynchronously, so it is polled until the booked date shows; the note
        // and the CONFERMATA state are then read from the same rows.
        waitFor(() -> listShows(list, "24/12/2030 20:30"));
        assertTrue(listShows(list, "Seggiolone"));
        assertTrue(listShows(list, "CONFERMATA"));

        tapRow(list, "24/12/2030 20:30");
        // Each wait is given the dialog seen last, so a newer dialog is taken rather than a
        // leftover one.
        MaterialDialog ask = (MaterialDialog) waitForDialog(done);
        assertEquals("Annulla prenotazione", title(ask));
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        MaterialDialog cancelled = (MaterialDialog) waitForDialog(ask);
        assertEquals("Prenotazione annullata", title(cancelled));
        cancelled.getActionButton(DialogAction.POSITIVE).performClick();
        // After the cancel is confirmed, the row's state turns to ANNULLATA once the list reloads.
        waitFor(() -> listShows(list, "ANNULLATA"));

        // A cancelled booking must not be offered for cancelling again, so the latest dialog is
        // kept and compared after the tap.
        Dialog before = ShadowDialog.getLatestDialog();
        tapRow(list, "24/12/2030 20:30");
        // The condition is already met, so this only gives the tap's effects one waiting pass
        // before the comparison.
        waitFor(() -> true);
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }
}
