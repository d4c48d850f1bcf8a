/*
 * Opens the invite screen from the account page, checks that its list starts empty and adds an
 * invite through the dialog with a name and a phone number. The new invite must then appear in the
 * list. The SMS the backend sends must start with that phone number, the friend's name and the
 * inviting customer's first name.
 */
package com.lanbevo.citypizza.CityPizza.Utente;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanbevo.citypizza.CityPizza.MainActivity;
import com.lanbevo.citypizza.CityPizza.R;
import com.lanbevo.citypizza.CityPizza.UtenteTestCase;

import org.junit.Test;

/** Invite a friend, from the account page. */
public class InvitaAmicoActivityTest extends UtenteTestCase {

    @Test
    public void aNewInviteAppearsInTheList() {
        MainActivity ma = login("cliente@example.com", "cliente123");
        ListView details = ma.findViewById(R.id.listUserDetail);
        waitFor(() -> listShows(details, "Invita un amico"));
        tapRow(details, "Invita un amico");
        InvitaAmicoActivity inviti = next(ma, InvitaAmicoActivity.class);
        ListView list = inviti.findViewById(R.id.listFilter);
        // The empty label is checked only once the list has an adapter, so it is the loaded empty
        // state and not the initial one.
        waitFor(() -> list.getAdapter() != null);
        assertTrue(showsText(inviti.findViewById(R.id.empty), "Nessun invito"));

        inviti.findViewById(R.id.bttNuovoInvito).performClick();
        MaterialDialog dialog = (MaterialDialog) waitForDialog(null);
        // The dialog's first field takes the friend's name and the second the phone number.
        fields(dialog).get(0).setText("Luca");
        fields(dialog).get(1).setText("3471112222");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> listShows(list, "Luca"));
        // In the SMS text, the logged-in customer's own first name follows the friend's name.
        assertTrue(backend.ultimoMessaggio().startsWith("[sms] a 3471112222: Luca, Carla ti invita"));
    }
}
