/*
 * Exercises the registration form under different backend modules. Plain registration refuses
 * empty fields, mismatched passwords and a malformed email before it succeeds and stores the
 * chosen delivery point. A failed send must give the button back. With REGISTRAZIONESMS, a code
 * sent by SMS must be typed in before the user is logged in. With GEOFENCE, the address is looked
 * up through the Indirizzi shadow named in @Config, whose known addresses are set with noto, and
 * its zone is checked. The helpers fill the form, pick a delivery point, run an address search and
 * read which refusal the form shows.
 */
package com.lanbevo.citypizza.CityPizza.Utente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanbevo.citypizza.CityPizza.Aggregatore.SearchAddressActivity;
import com.lanbevo.citypizza.CityPizza.Citta.CittaActivity;
import com.lanbevo.citypizza.CityPizza.AppTestCase;
import com.lanbevo.citypizza.CityPizza.MainActivity;
import com.lanbevo.citypizza.CityPizza.R;
import com.lanbevo.citypizza.CityPizza.UtenteTestCase;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Registration, and logging in after an SMS registration. */
@Config(shadows = AppTestCase.Indirizzi.class)
public class RegistratiActivityTest extends UtenteTestCase {

    @Test
    public void refusesAnEmptyFieldAnInvalidEmailAndDifferentPasswordsThenRegisters() throws Exception {
        backend.setModuli("1");
        MainActivity ma = accountTab();
        ma.findViewById(R.id.bttRegistrati).performClick();
        RegistratiActivity reg = next(ma, RegistratiActivity.class);

        // The form is sent before anything is typed, so the first refusal is for the empty fields.
        assertEquals("Compila tutti i campi", refusal(reg));
        compila(reg, "mario@example.com", "segreta1", "segreta2");
        // From here all fields and the delivery point are filled, so the only fault left is the
        // mismatched passwords.
        scegliPunto(reg);
        assertEquals("Le password non coincidono", refusal(reg));
        compila(reg, "mario@example", "segreta1", "segreta1");
        assertEquals("Email non valida", refusal(reg));

        compila(reg, "mario@example.com", "segreta1", "segreta1");
        reg.findViewById(R.id.bttDoRegistrati).performClick();
        Dialog done = waitForDialog(null);
        assertTrue(showsText(done.getWindow().getDecorView(), "Registrazione completata"));
        ((MaterialDialog) done).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(reg.isFinishing());
        // Logging in with the new credentials returns the stored user, whose delivery point is the
        // second list entry picked by scegliPunto.
        assertEquals("Milano periferia", call("loginUser", "username", "mario@example.com", "pwd", "segreta1")
                .getJSONObject(0).getJSONArray("user").getJSONObject(0).getString("PuntoConsegna"));
    }

    @Test
    public void aFailedRegistrationSaysSoAndGivesTheButtonBack() {
        backend.setModuli("1");
        MainActivity ma = accountTab();
        ma.findViewById(R.id.bttRegistrati).performClick();
        RegistratiActivity reg = next(ma, RegistratiActivity.class);
        compila(reg, "mario@example.com", "segreta1", "segreta1");
        scegliPunto(reg);
        // The form is filled and valid before the backend is cut off, so only the send itself
        // fails.
        backendDown();
        View send = reg.findViewById(R.id.bttDoRegistrati);
        send.performClick();
        assertTrue(showsText(waitForDialog(null).getWindow().getDecorView(), "Controlla la connessione"));
        // After the failure the button must be enabled and visible again so the user can retry.
        assertTrue(send.isEnabled() && send.getVisibility() == View.VISIBLE);
    }

    @Test
    public void withSmsAWrongCodeIsRefusedAndTheRightOneLogsTheUserIn() {
        backend.setModuli("1", "REGISTRAZIONESMS");
        // Starts the app without logging in; the wait covers both the start button being enabled
        // and the navigation bar showing.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity ma = app.get();
        waitFor(() -> ma.findViewById(R.id.bttStartPizza).isEnabled() && ma.findViewById(R.id.nav_view).isShown());
        ma.cambiaFragment(R.id.navigation_account);
        waitFor(() -> ma.findViewById(R.id.bttRegistrati) != null);
        ma.findViewById(R.id.bttRegistrati).performClick();
        RegistratiActivity reg = next(ma, RegistratiActivity.class);
        // The main activity stays paused while the form is in front and is resumed only after the
        // form finishes, as the system would do.
        app.pause();
        compila(reg, "sara@example.com", "segreta1", "segreta1");
        scegliPunto(reg);
        reg.findViewById(R.id.bttDoRegistrati).performClick();

        MaterialDialog otp = (MaterialDialog) waitForDialog(null);
        // The SMS text ends with the code after "è ", and the regex removes everything up to and
        // including that.
        String code = backend.ultimoMessaggio().replaceAll(".*è ", "");
        // Any value unlike the sent code is wrong: 1001 when the code is 1000, otherwise 1000.
        fields(otp).get(0).setText(code.equals("1000") ? "1001" : "1000");
        // The code is confirmed with the neutral button, and a wrong one brings up a new dialog
        // asking again for the SMS code.
        otp.getActionButton(DialogAction.NEUTRAL).performClick();
        MaterialDialog again = (MaterialDialog) waitForDialog(otp);
        assertTrue(showsText(again.getWindow().getDecorView(), "Codice SMS"));

        fields(again).get(0).setText(code);
        again.getActionButton(DialogAction.NEUTRAL).performClick();
        waitFor(reg::isFinishing);
        app.resume();
        // Back in the main activity, the welcome dialog leads to the account page, which must show
        // the new user's name and email.
        Dialog welcome = waitForDialog(again);
        assertTrue(showsText(welcome.getWindow().getDecorView(), "Benvenuto!"));
        ((MaterialDialog) welcome).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> ma.findViewById(R.id.listUserDetail) != null);
        assertEquals("Sara Neri", ((TextView) ma.findViewById(R.id.txtTitle)).getText().toString());
        assertTrue(listShows((ListView) ma.findViewById(R.id.listUserDetail), "sara@example.com"));
    }

    @Test
    public void withGeofenceAnAddressOutOfEveryZoneAsksFirstAndAnotherCanBeTried() throws Exception {
        backend.setModuli("1", "GEOFENCE");
        // Each entry gives a query, the full address it resolves to and its coordinates; the test
        // expects the Monza point outside every zone and the Milan one inside.
        Indirizzi.noto("via lontana 1", "Via Lontana 1, Monza", 45.58, 9.27);
        Indirizzi.noto("via po 2", "Via Po 2, Milano", 45.4650, 9.1950);
        MainActivity ma = accountTab();
        ma.findViewById(R.id.bttRegistrati).performClick();
        // The form is built through a controller from the started intent, so cercaIndirizzo can
        // pause and resume it.
        ActivityController<RegistratiActivity> form = Robolectric.buildActivity(RegistratiActivity.class, shadowOf(ma).getNextStartedActivity()).setup();
        RegistratiActivity reg = form.get();
        compila(reg, "luca@example.com", "segreta1", "segreta1");
        cercaIndirizzo(form, "via lontana 1 monza");
        assertEquals("Via Lontana 1, Monza", ((EditText) reg.findViewById(R.id.edtAddress)).getText().toString());

        reg.findViewById(R.id.bttDoRegistrati).performClick();
        MaterialDialog zona = (MaterialDialog) waitForDialog(null);
        assertEquals("Zona non servita", title(zona));
        // The negative button declines registering outside the zones and leaves the form open, so
        // another address can be tried.
        zona.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(View.VISIBLE, reg.findViewById(R.id.bttDoRegistrati).getVisibility());

        cercaIndirizzo(form, "via po 2");
        reg.findViewById(R.id.bttDoRegistrati).performClick();
        // The zone dialog is passed to the wait, so the newer completion dialog is taken.
        assertTrue(showsText(waitForDialog(zona).getWindow().getDecorView(), "Registrazione completata"));
        assertEquals("Via Po 2, Milano", call("loginUser", "username", "luca@example.com", "pwd", "segreta1")
                .getJSONObject(0).getJSONArray("user").getJSONObject(0).getString("Address"));
    }

    @Test
    public void withGeofenceAfterALogoutTheOfferedAddressIsLocatedBeforeItsZoneCheck() throws Exception {
        backend.setModuli("1", "GEOFENCE");
        // Clearing the known addresses leaves the logged-out customer's own address unknown to the
        // geocoder.
        Indirizzi.noti.clear();
        Indirizzi.noto("via lontana 1", "Via Lontana 1, Monza", 45.58, 9.27);
        MainActivity ma = login("cliente@example.com", "cliente123");
        ma.findViewById(R.id.bttEsci).performClick();
        ((MaterialDialog) waitForDialog(null)).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> ma.findViewById(R.id.imgLogo) != null);
        ma.cambiaFragment(R.id.navigation_account);
        waitFor(() -> ma.findViewById(R.id.bttRegistrati) != null);
        ma.findViewById(R.id.bttRegistrati).performClick();
        ActivityController<RegistratiActivity> form = Robolectric.buildActivity(RegistratiActivity.class, shadowOf(ma).getNextStartedActivity()).setup();
        RegistratiActivity reg = form.get();
        compila(reg, "anna@example.com", "segreta1", "segreta1");
        // After the logout, the form offers the address of the customer who was logged in.
        assertEquals("Via Verdi 7, Milano", ((EditText) reg.findViewById(R.id.edtAddress)).getText().toString());

        // The geocoder does not know the offered address.
        Dialog before = ShadowDialog.getLatestDialog();
        reg.findViewById(R.id.bttDoRegistrati).performClick();
        // The send must stop at the lookup, before any zone check, and keep the button visible.
        assertEquals("Indirizzo non trovato", title(waitForDialog(before)));
        assertEquals(View.VISIBLE, reg.findViewById(R.id.bttDoRegistrati).getVisibility());

        cercaIndirizzo(form, "via lontana 1");
        reg.findViewById(R.id.bttDoRegistrati).performClick();
        MaterialDialog zona = (MaterialDialog) waitForDialog(ShadowDialog.getLatestDialog());
        assertEquals("Zona non servita", title(zona));
        // Here the positive button accepts the unserved zone, and registration goes on with the
        // located address.
        zona.getActionButton(DialogAction.POSITIVE).performClick();
        // Waits for the dialog that follows the zone dialog before reading the stored address.
        waitForDialog(zona);
        assertEquals("Via Lontana 1, Monza", call("loginUser", "username", "anna@example.com", "pwd", "segreta1")
                .getJSONObject(0).getJSONArray("user").getJSONObject(0).getString("Address"));
    }

    /** Taps the address field and looks the text up in the address search, back to the form. */
    private static void cercaIndirizzo(ActivityController<RegistratiActivity> form, String testo) {
        // The search screen is opened by tapping the form's address field, not the search button.
        form.get().findViewById(R.id.edtAddress).performClick();
        SearchAddressActivity cerca = next(form.get(), SearchAddressActivity.class);
        ((EditText) cerca.findViewById(R.id.edtAddress)).setText(testo);
        cerca.findViewById(R.id.bttCerca).performClick();
        // Pausing and resuming the form lets it take in the search result before the caller reads
        // or sends it.
        form.pause().resume();
    }

    /** Sends the form and returns which refusal it shows. */
    private static String refusal(RegistratiActivity reg) {
        reg.findViewById(R.id.bttDoRegistrati).performClick();
        Dialog error = waitForDialog(null);
        // The dialog is dismissed at once so the next send starts clear, but its view is still
        // searched for the known messages.
        error.dismiss();
        for (String text : new String[]{"Compila tutti i campi", "Le password non coincidono", "Email non valida"}) {
            if (showsText(error.getWindow().getDecorView(), text)) {
                return text;
            }
        }
        // "none" means none of the three known refusals was shown, which makes the caller's
        // assertion fail.
        return "none";
    }

    /** Fills the form as a user does. */
    private static void compila(RegistratiActivity reg, String email, String pwd, String conf) {
        ((EditText) reg.findViewById(R.id.edtNome)).setText(email.startsWith("sara") ? "Sara" : "Mario");
        ((EditText) reg.findViewById(R.id.edtCognome)).setText(email.startsWith("sara") ? "Neri" : "Rossi");
        ((EditText) reg.findViewById(R.id.edtEmail)).setText(email);
        ((EditText) reg.findViewById(R.id.edtPhone)).setText("3401234567");
        // The names set above depend on the email: addresses starting with "sara" give Sara Neri,
        // whom the SMS test expects on the account page, and all others give Mario Rossi.
        EditText address = reg.findViewById(R.id.edtAddress);
        // An address already there, from a search or offered after a logout, is kept, and only an
        // empty field gets the default Milan address.
        if (address.getText().length() == 0) {
            address.setText("Via Po 2, Milano");
        }
        ((EditText) reg.findViewById(R.id.edtPassword)).setText(pwd);
        ((EditText) reg.findViewById(R.id.edtConfPassword)).setText(conf);
        ((CheckBox) reg.findViewById(R.id.chbPrivacy)).setChecked(true);
    }

    /** Picks the second delivery point from its list. */
    private static void scegliPunto(RegistratiActivity reg) {
        reg.findViewById(R.id.bttSeleCitta).performClick();
        CittaActivity citta = next(reg, CittaActivity.class);
        ListView list = citta.findViewById(R.id.listCitta);
        // performItemClick needs a row view, so the adapter's view for position 1 is built and
        // passed with position and id 1, which is the second entry.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
    }
}
