package com.lanbevo.citypizza.CityPizza.Carrello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.MainActivity;
import com.lanbevo.citypizza.CityPizza.Orario.OrarioActivity;
import com.lanbevo.citypizza.CityPizza.Order.OrderActivity;
import com.lanbevo.citypizza.CityPizza.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The cart, its minimums, coupon codes and cross-selling. */
public class CartActivityTest extends CarrelloTestCase {

    @Test
    public void theCartListsItsLinesAndTotalAndRemovingALineChangesBoth() {
        backend.setModuli("1");
        OrderActivity menu = apriMenu(startApp(), "RITIROALLOCALE");
        aggiungi(menu, "Supplì");
        aggiungi(menu, "Coca-Cola");
        CartActivity cart = apriCarrello(menu).get();
        ListView righe = cart.findViewById(R.id.listCartItems);
        TextView totale = cart.findViewById(R.id.txtPriceTotal);
        assertEquals(2, righe.getAdapter().getCount());
        TextView prima = righe.getAdapter().getView(0, null, righe).findViewById(R.id.txtItemTitle);
        assertTrue(prima.getText().toString().startsWith("1x Supplì"));
        Spanned quantita = (Spanned) prima.getText();
        // The "1x" prefix, the first two characters of the title, must carry its own colour span
        // with exactly this value.
        assertEquals(0xFF850002, quantita.getSpans(0, 2, ForegroundColorSpan.class)[0].getForegroundColor());
        assertTrue(showsText(righe.getAdapter().getView(1, null, righe), "Coca-Cola"));
        // Supplì and Coca-Cola together come to 4.30. After the Supplì is removed, the total is
        // the 2.50 of the Coca-Cola alone, so the Supplì accounts for 1.80.
        assertEquals(Utility.getPriceFormat(4.30), totale.getText().toString());

        Dialog d = ShadowDialog.getLatestDialog();
        // A tap on a line asks for confirmation. The positive button removes the line, and the
        // list and total change at once, with no waiting.
        righe.performItemClick(null, 0, 0);
        ((MaterialDialog) waitForDialog(d)).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(1, righe.getAdapter().getCount());
        assertTrue(showsText(righe.getAdapter().getView(0, null, righe), "Coca-Cola"));
        assertEquals(Utility.getPriceFormat(2.50), totale.getText().toString());
    }

    @Test
    public void belowTheMinimumsTheNextStepIsRefusedWithItsMessage() {
        backend.setModuli("1");
        backend.set("1", "NumMinPietanze", "1");
        backend.set("1", "ImportoMinimo", "10.00");
        OrderActivity menu = apriMenu(startApp(), "DELIVERY");
        aggiungi(menu, "Coca-Cola");
        // One Coca-Cola is refused on the dish count even with a minimum of one, so the drink does
        // not count as a dish.
        rifiuta(apriCarrello(menu).get(), "Aggiungi almeno 1 pietanze");
        aggiungi(menu, "Supplì");
        // With a Supplì added, the dish rule passes and the amount rule takes over: 4.30 is below
        // the 10.00 minimum.
        rifiuta(apriCarrello(menu).get(), "Ordine minimo " + Utility.getPriceFormat(10));
    }

    private static void rifiuta(CartActivity cart, String messaggio) {
        // The reason already shows in the info line as soon as the cart opens, before the button
        // is tapped.
        assertEquals(messaggio, ((TextView) cart.findViewById(R.id.txtInfoOrario)).getText().toString());
        Dialog prima = ShadowDialog.getLatestDialog();
        cart.findViewById(R.id.bttFinisciTutto).performClick();
        assertTrue(showsText(waitForDialog(prima).getWindow().getDecorView(), messaggio));
        // A refused step starts no activity.
        assertNull(shadowOf(cart).getNextStartedActivity());
    }

    @Test
    public void aValidCouponLowersTheTotalWhileUnknownAndUnderThresholdCodesShowTheirErrors() {
        backend.setModuli("1", "COUPONSCONTO");
        CartActivity cart = accediDalCoupon(apriMenu(startApp(), "RITIROALLOCALE"), "cliente@example.com", "cliente123");

        assertTrue(showsText(codice(cart, "NONESISTE").getWindow().getDecorView(), "Codice non valido"));
        // MENO5 exists but holds only from 30.0 €, which is above this 4.30 cart.
        assertTrue(showsText(codice(cart, "MENO5").getWindow().getDecorView(), "Codice valido da 30.0 €"));
        TextView totale = cart.findViewById(R.id.txtPriceTotal);
        assertEquals(Utility.getPriceFormat(4.30), totale.getText().toString());
        codice(cart, "SCONTO10");
        waitFor(() -> totale.getText().toString().equals(Utility.getPriceFormat(3.87)));
        ListView righe = cart.findViewById(R.id.listCartItems);
        // The applied code shows as a third line, after the two dishes.
        assertTrue(showsText(righe.getAdapter().getView(2, null, righe), "SCONTO10"));
    }

    /** Puts a Supplì and a Coca-Cola in the cart and logs in from its coupon button, which asks customers to log in first. */
    private static CartActivity accediDalCoupon(OrderActivity menu, String email, String pwd) {
        aggiungi(menu, "Supplì");
        aggiungi(menu, "Coca-Cola");
        CartActivity cart = apriCarrello(menu).get();
        Dialog prima = ShadowDialog.getLatestDialog();
        cart.findViewById(R.id.bttAddCoupon).performClick();
        accedi((MaterialDialog) waitForDialog(prima), email, pwd);
        return cart;
    }

    /** Types a code in the coupon dialog and applies it; returns the dialog that shows next, if any. */
    private static Dialog codice(CartActivity cart, String codice) {
        Dialog prima = ShadowDialog.getLatestDialog();
        cart.findViewById(R.id.bttAddCoupon).performClick();
        MaterialDialog d = (MaterialDialog) waitForDialog(prima);
        campi(d.getCustomView()).get(0).setText(codice);
        d.getActionButton(DialogAction.POSITIVE).performClick();
        // An invalid code ends with a new dialog, and a valid one with a coupon on the order;
        // either ends the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != d || Utility.mem().ordine.coupon != null);
        // After a valid code, this can still be the coupon dialog itself.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void crossSellingShowsItsSectionsBeforeCheckout() {
        backend.setModuli("1", "CROSSSELLING");
        backend.setOra("2030-01-07 11:00");
        OrderActivity menu = apriMenu(startApp(), "RITIROALLOCALE");
        aggiungi(menu, "Supplì");
        // With cross-selling on, the cart's next step opens a menu screen of suggestions instead
        // of checkout.
        OrderActivity bevande = avanti(apriCarrello(menu), OrderActivity.class).get();
        waitFor(() -> bevande.pietanze.size() > 0);
        assertTrue(showsText(bevande.findViewById(R.id.txtTitle), "Potresti aver bisogno anche di..."));
        assertEquals("Bevande", bevande.pietanze.get(0).serviceName);
        aggiungi(bevande, "Acqua naturale");
        // From the first suggestion section, the cart bar opens the next section, Dolci, instead
        // of the cart.
        bevande.findViewById(R.id.viewCart).performClick();
        OrderActivity dolci = avvia(bevande, OrderActivity.class).get();
        waitFor(() -> dolci.pietanze.size() > 0);
        assertEquals("Dolci", dolci.pietanze.get(0).serviceName);
        dolci.findViewById(R.id.viewCart).performClick();
        ActivityController<CartActivity> cart = avvia(dolci, CartActivity.class);
        ListView righe = cart.get().findViewById(R.id.listCartItems);
        waitFor(() -> righe.getAdapter() != null);
        // Two lines: the Supplì and the added water.
        assertEquals(2, righe.getAdapter().getCount());
        // This time the next button reaches checkout, so the suggestions are not shown a second
        // time.
        avanti(cart, LastStepCartActivity.class);
    }

    @Test
    public void aPrizeCouponUnderItsMinimumLeavesTheCartUsableAndAboveItDiscountsIt() throws Exception {
        backend.setModuli("1", "COUPONSCONTO");
        backend.set("1", "CoinSpin", "0");
        OrderActivity menu = apriMenu(startApp(), "RITIROALLOCALE");
        CartActivity cart = accediDalCoupon(menu, "business@example.com", "business123");
        // The wheel's "5 € di sconto" prize holds from 10 €; the cart looks it up by itself.
        post("action=updateCoins&IDLocation=1&idpremio=3&token=" + Utility.mem().getUserLogged(cart).token);

        cart = apriCarrello(menu).get();
        ListView righe = cart.findViewById(R.id.listCartItems);
        assertEquals(2, righe.getAdapter().getCount());
        // Still two lines and 4.30: the 5 € prize holds from 10 €, so below that no discount line
        // is added.
        assertEquals(Utility.getPriceFormat(4.30), ((TextView) cart.findViewById(R.id.txtPriceTotal)).getText().toString());

        aggiungi(menu, "Coca-Cola");
        aggiungi(menu, "Coca-Cola");
        aggiungi(menu, "Coca-Cola");
        cart = apriCarrello(menu).get();
        // 4.30 plus three Coca-Cola at 2.50 each is 11.80, above the prize's threshold; less 5 €
        // that gives 6.80.
        assertEquals(Utility.getPriceFormat(6.80), ((TextView) cart.findViewById(R.id.txtPriceTotal)).getText().toString());
        // The next step asks for a delivery slot; a second tap on the chosen slot clears it.
        cart.findViewById(R.id.bttFinisciTutto).performClick();
        OrarioActivity orari = next(cart, OrarioActivity.class);
        GridView gv = orari.findViewById(R.id.listFilter);
        waitFor(() -> gv.getAdapter() != null);
        View fascia = gv.getAdapter().getView(0, null, gv).findViewById(R.id.chTxtOrario);
        fascia.performClick();
        assertNotNull(Utility.mem().ordine.orario);
        fascia.performClick();
        assertNull(Utility.mem().ordine.orario);
    }

    @Test
    public void withoutTheBackendTheCartIsStillDrawnAndItsStepsTellOfTheConnection() {
        backend.setModuli("1", "CROSSSELLING");
        backend.setOra("2030-01-07 11:00");
        OrderActivity menu = apriMenu(startApp(), "RITIROALLOCALE");
        aggiungi(menu, "Supplì");
        // On the way the customer logs in and picks a slot.
        avanti(apriCarrello(menu), OrderActivity.class);

        backendDown();
        Dialog prima = ShadowDialog.getLatestDialog();
        // The cart still opens, and it shows the no-connection message.
        CartActivity cart = apriCarrello(menu).get();
        // Each senzaRete call returns the dialog it found, so the next wait accepts only a newer
        // message.
        prima = senzaRete(prima);
        cart.findViewById(R.id.bttFinisciTutto).performClick();
        prima = senzaRete(prima);
        // The next button shows the message again and starts no screen.
        assertNull(shadowOf(cart).getNextStartedActivity());
        // Changing the slot still opens the slot screen, which then reports the missing
        // connection.
        cart.findViewById(R.id.bttCambiaOra).performClick();
        next(cart, OrarioActivity.class);
        senzaRete(prima);
    }
}
