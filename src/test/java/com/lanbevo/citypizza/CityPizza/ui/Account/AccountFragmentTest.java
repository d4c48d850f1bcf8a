/*
 * UI tests of the account tab: logging in, recovering a password, the page of the user's details
 * with its edits, and logging out. Each test opens the tab through the helpers of UtenteTestCase.
 * It then drives the app's dialogs by filling their fields and pressing their buttons, and polls
 * with waitFor until the screen changes. Outcomes are checked three ways: on the views, on the
 * user that Utility.mem() holds as logged in, and on the backend, either through a direct HTTP
 * call or through the last message the backend recorded. The @Before method fixes the modules of
 * location "1" before every test, and a test may narrow them again before it logs in.
 */
package com.lanbevo.citypizza.CityPizza.ui.Account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.FirebaseApp;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.MainActivity;
import com.lanbevo.citypizza.CityPizza.R;
import com.lanbevo.citypizza.CityPizza.UtenteTestCase;

import org.junit.Before;
import org.junit.Test;

/** Log in, password recovery, the account page and log out. */
public class AccountFragmentTest extends UtenteTestCase {

    /**
     * Runs before each test, so every test starts from the same module list of location "1"
     * however an earlier test left it.
     */
    @Before
    public void locationAsShipped() {
        // Several tests depend on this list: the details test expects the coin and credit rows,
        // and the test that narrows the list to one module expects the coin row to be gone.
        backend.setModuli("1", "STORIES", "INFOMENU", "NOTECARRELLO", "CASHBACK", "COINPREMI", "COINSPINWHEEL", "COUPONSCONTO",
                "INVITAAMICOSMS", "PRENOTAZIONETAVOLI", "RICHIEDIFATTURA", "DRIVETAKEAWAY");
    }

    /**
     * Both attempts run on the same activity. The rejected one must show the error text and leave
     * no logged user. Only then does the right password get through.
     */
    @Test
    public void rightPasswordShowsTheAccountPageAndAWrongOneTheServersMessage() {
        MainActivity ma = accountTab();
        // loginDialog presses the submit button itself and returns the dialog that answers it, so
        // this dialog is the error answer and not the form.
        Dialog error = loginDialog(ma, "cliente@example.com", "sbagliata");
        assertTrue(showsText(error.getWindow().getDecorView(), "Email o password errati"));
        assertNull(Utility.mem().getUserLogged(ma));
        // The error answer is closed so that the second attempt can press the login button again.
        error.dismiss();

        Dialog done = loginDialog(ma, "cliente@example.com", "cliente123");
        // A successful submit first shows a welcome answer. The account page with the details list
        // is built only after its positive button is pressed, which is why the test waits for the
        // list.
        assertTrue(showsText(done.getWindow().getDecorView(), "Benvenuto!"));
        ((MaterialDialog) done).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> ma.findViewById(R.id.listUserDetail) != null);
        // The page title must show the user's name and surname joined by one space.
        assertEquals("Carla Conti", ((TextView) ma.findViewById(R.id.txtTitle)).getText().toString());
    }

    @Test
    public void passwordRecoveryAnswersForAKnownAndAnUnknownEmail() {
        // The same activity serves both rounds. Each answer is dismissed before the next round
        // presses the forgotten-password button.
        MainActivity ma = accountTab();
        for (String email : new String[]{"business@example.com", "nessuno@example.com"}) {
            ma.findViewById(R.id.bttPasswordDimenticata).performClick();
            MaterialDialog ask = (MaterialDialog) waitForDialog(null);
            fields(ask).get(0).setText(email);
            ask.getActionButton(DialogAction.POSITIVE).performClick();
            Dialog answer = waitForDialog(ask);
            // Only the first email of the array has this prefix. The first round therefore expects
            // the sent-mail answer and the second the not-found one.
            boolean known = email.startsWith("business");
            assertTrue(showsText(answer.getWindow().getDecorView(), known ? "Mail inviata" : "Email non trovata"));
            answer.dismiss();
        }
        // The check runs after both rounds, so it also proves that the unknown email recorded no
        // newer message over the mail sent for the known one.
        assertTrue(backend.ultimoMessaggio().startsWith("[mail] a business@example.com"));
    }

    @Test
    public void accountPageShowsDetailsCoinsAndCreditAndSavesAChangedPhone() throws Exception {
        MainActivity ma = login("cliente@example.com", "cliente123");
        ListView details = ma.findViewById(R.id.listUserDetail);
        // The test waits until the coin row is listed before checking the rest. Each assertTrue
        // carries the expected text as its message, so a failure names the missing row.
        waitFor(() -> listShows(details, "Coins raccolti"));
        for (String text : new String[]{"cliente@example.com", "3330000003", "Via Verdi 7, Milano", "Milano periferia",
                "Coins raccolti \ud83d\udc49 100", "Credito residuo \ud83d\udc49 12.00 €", "Invita un amico"}) {
            assertTrue(text, listShows(details, text));
        }

        // Tapping the row that shows the phone opens an edit dialog whose first field takes the
        // new value.
        tapRow(details, "3330000003");
        MaterialDialog edit = (MaterialDialog) waitForDialog(null);
        fields(edit).get(0).setText("3339999999");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        // The list is looked up by id on each poll, so the wait finds whichever details list is on
        // screen after the save.
        waitFor(() -> listShows((ListView) ma.findViewById(R.id.listUserDetail), "3339999999"));
        // A fresh HTTP login reads the phone from the backend's user row. This proves the change
        // was stored on the backend and not only shown.
        assertEquals("3339999999", call("loginUser", "username", "cliente@example.com", "pwd", "cliente123")
                .getJSONObject(0).getJSONArray("user").getJSONObject(0).getString("Phone"));
    }

    @Test
    public void savingAPhoneKeepsThePickupPointAndWithoutCoinModuleAddsNoCoins() {
        // Only one module stays active here and it is none of the coin ones, so the page must end
        // up with no coin row.
        backend.setModuli("1", "INVITAAMICOSMS");
        MainActivity ma = login("admin@example.com", "admin123");
        ListView details = ma.findViewById(R.id.listUserDetail);
        assertTrue(listShows(details, "Milano centro"));
        // The current adapter is kept so that the wait below ends only when the list gets a new
        // adapter, which means the page was rebuilt after the save.
        Object before = details.getAdapter();
        tapRow(details, "3330000001");
        MaterialDialog edit = (MaterialDialog) waitForDialog(null);
        fields(edit).get(0).setText("3338888888");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> details.getAdapter() != before);
        assertTrue(listShows(details, "3338888888"));
        // The pickup point row must survive the rebuilt page, together with the new phone.
        assertTrue(listShows(details, "Milano centro"));
        assertFalse(listShows(details, "Coins raccolti"));
    }

    @Test
    public void failedRequestsShowTheConnectionMessageAndTheDetailsStay() {
        MainActivity ma = accountTab();
        // Login succeeds while the backend is up. The backend is taken down only after the welcome
        // answer, so just the requests made after confirming it fail.
        Dialog welcome = loginDialog(ma, "admin@example.com", "admin123");
        backendDown();
        ((MaterialDialog) welcome).getActionButton(DialogAction.POSITIVE).performClick();
        // title() takes the first non-empty text found in the dialog's views, which here is
        // expected to be the title of the connection message.
        Dialog message = waitForDialog(welcome);
        assertEquals("Nessuna connessione", title(message));
        // Even with the backend down, the details list must appear and show the user's email.
        waitFor(() -> ma.findViewById(R.id.listUserDetail) != null && ((ListView) ma.findViewById(R.id.listUserDetail)).getAdapter() != null);
        ListView details = ma.findViewById(R.id.listUserDetail);
        assertTrue(listShows(details, "admin@example.com"));

        // Editing the address while the backend is down must end in the same connection message,
        // not in a changed row.
        tapRow(details, "Via Roma 1, Milano");
        MaterialDialog edit = (MaterialDialog) waitForDialog(message);
        fields(edit).get(0).setText("Via Roma 2, Milano");
        edit.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Nessuna connessione", title(waitForDialog(edit)));
    }

    @Test
    public void logoutEmptiesTheAccountPage() {
        // The push topics are queued in this launch's own store (the SDK keeps one app per process).
        FirebaseApp.clearInstancesForTest();
        MainActivity ma = login("admin@example.com", "admin123");
        // Logging out asks for confirmation first. The positive button of that dialog performs the
        // logout, and the logo view appearing marks its end.
        ma.findViewById(R.id.bttEsci).performClick();
        ((MaterialDialog) waitForDialog(null)).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> ma.findViewById(R.id.imgLogo) != null);
        assertNull(Utility.mem().getUserLogged(ma));

        // Back on the account tab, the page must show the login and registration buttons and no
        // trace of the previous user: no details list and no email anywhere under the navigation
        // host.
        ma.cambiaFragment(R.id.navigation_account);
        waitFor(() -> ma.findViewById(R.id.bttAccedi) != null);
        assertNull(ma.findViewById(R.id.listUserDetail));
        assertFalse(showsText(ma.findViewById(R.id.nav_host_fragment), "admin@example.com"));
        assertEquals(View.VISIBLE, ma.findViewById(R.id.bttRegistrati).getVisibility());

        // Another user logs in: the admin's own topic (user 1) was dropped after its subscription,
        // the new user's (3) is subscribed and not dropped.
        ((MaterialDialog) loginDialog(ma, "cliente@example.com", "cliente123")).getActionButton(DialogAction.POSITIVE).performClick();
        // The queued topic operations are read from the Firebase SDK's own preferences, with an
        // empty string when nothing is queued.
        String topics = ma.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).getString("topic_operation_queue", "");
        // A drop must come after a subscribe. If the drop entry is missing, lastIndexOf gives -1,
        // which never beats an indexOf of 0 or more, so the test fails. The same holds if both
        // entries are missing, since -1 > -1 is false. The topic string is passed as the assertion
        // message so that a failure shows the whole queue.
        assertTrue(topics, topics.lastIndexOf("U!citypizza_1_1") > topics.indexOf("S!citypizza_1_1") && topics.contains("S!citypizza_1_3"));
        assertFalse(topics, topics.contains("U!citypizza_1_3"));
    }
}
