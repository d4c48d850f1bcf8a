/*
 * Exercises the menu screen and the screens it opens: the section grid, search, dish detail,
 * ingredient editing, composed products and delivery slots. The checks cover prices and the cart
 * bar. Each test starts from the modules set in locationAsShipped, unless it calls setModuli
 * itself. It reaches the menu through apriMenu, which starts the app, presses the order button and
 * picks a service in the service dialog. Rows are located by their text through posizione and
 * riga. A child screen's changes are read only after the parent controller has been paused and
 * resumed.
 */
package com.lanbevo.citypizza.CityPizza.Order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbevo.citypizza.CityPizza.AppTestCase;
import com.lanbevo.citypizza.CityPizza.Core.Utility;
import com.lanbevo.citypizza.CityPizza.MainActivity;
import com.lanbevo.citypizza.CityPizza.Orario.OrarioActivity;
import com.lanbevo.citypizza.CityPizza.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Menu, search, dish detail, ingredients, composed product, delivery time. */
public class OrderActivityTest extends AppTestCase {

    @Before
    public void locationAsShipped() {
        backend.setModuli("1", "STORIES", "INFOMENU", "NOTECARRELLO", "CASHBACK", "COINPREMI", "COINSPINWHEEL", "COUPONSCONTO",
                "INVITAAMICOSMS", "PRENOTAZIONETAVOLI", "RICHIEDIFATTURA", "DRIVETAKEAWAY");
        backend.setOra(null);
    }

    @Test
    public void sectionGridOpensASectionWithItsDishesAndPrices() {
        // Replacing the modules with VISTASEZIONI alone makes the menu open on the section grid.
        backend.setModuli("1", "VISTASEZIONI");
        AdapterView<?> lista = apriMenu("RITIROALLOCALE").get().findViewById(R.id.listPietanze);
        // The adapter class tells the two views apart: SezioniListAdapter holds the 4 sections,
        // and PietanzeListAdapter takes over once a section is chosen.
        waitFor(() -> lista.getAdapter() instanceof SezioniListAdapter && lista.getCount() == 4);
        for (String sezione : new String[]{"Pizze", "Fritti", "Bevande", "Dolci"}) {
            assertTrue(sezione, posizione(lista, sezione) >= 0);
        }
        lista.performItemClick(null, posizione(lista, "Bevande"), 0);
        // Bevande holds three dishes. A dish from another section, such as Margherita, must not
        // appear.
        waitFor(() -> lista.getAdapter() instanceof PietanzeListAdapter && lista.getCount() == 3);
        assertTrue(showsText(riga(lista, "Coca-Cola"), "2.50 €"));
        assertTrue(showsText(riga(lista, "Birra alla spina"), "4.00 €"));
        assertEquals(-1, posizione(lista, "Margherita"));
    }

    @Test
    public void searchFindsADishByPartOfItsNameAndNothingForAnUnknownWord() {
        OrderActivity menu = apriMenu("RITIROALLOCALE").get();
        menu.findViewById(R.id.imgSearch).performClick();
        CercaPietanzaActivity cerca = next(menu, CercaPietanzaActivity.class);
        AdapterView<?> lista = cerca.findViewById(R.id.listPietanze);
        waitFor(() -> lista.getCount() > 1);
        ((EditText) cerca.findViewById(R.id.edtSearch)).setText("DIAV");
        cerca.findViewById(R.id.bttSearch).performClick();
        // The search text DIAV matches Diavola regardless of case and leaves a single row.
        waitFor(() -> lista.getCount() == 1);
        assertTrue(showsText(riga(lista, "Diavola"), "7.50 €"));
        lista.performItemClick(null, 0, 0);
        assertEquals("Diavola", ((TextView) next(cerca, PietanzaDetailActivity.class).findViewById(R.id.txtTitle)).getText().toString());
        ((EditText) cerca.findViewById(R.id.edtSearch)).setText("ananas");
        cerca.findViewById(R.id.bttSearch).performClick();
        // A word that matches nothing empties the result list.
        waitFor(() -> lista.getCount() == 0);
    }

    @Test
    public void aSearchAnsweredByAPageThatIsNotAListEmptiesTheResultsAndSaysSo() {
        OrderActivity menu = apriMenu("RITIROALLOCALE").get();
        menu.findViewById(R.id.imgSearch).performClick();
        CercaPietanzaActivity cerca = next(menu, CercaPietanzaActivity.class);
        ListView lista = cerca.findViewById(R.id.listPietanze);
        // The test waits until rows are laid out as children, not only counted, so the later
        // scroll has real rows to act on.
        waitFor(() -> lista.getCount() > 1 && lista.getChildCount() > 1);
        // The server answers with an HTML page instead of the list.
        Utility.mem().urlService = "http://127.0.0.1:" + backend.port() + "/admin/formPayPal.php";
        // The latest dialog is kept so that waitForDialog can pick out the connection dialog shown
        // after the failure.
        Dialog prima = ShadowDialog.getLatestDialog();
        cerca.findViewById(R.id.bttSearch).performClick();
        waitFor(() -> cerca.pietanze.isEmpty());
        // Scrolling after the list has emptied makes the list lay out again, and the count must
        // still be 0.
        lista.scrollListBy(lista.getHeight());
        assertEquals(0, lista.getCount());
        assertTrue(showsText(waitForDialog(prima).getWindow().getDecorView(), Utility.mem().getLbl("TITLENOCONN")));
    }

    @Test
    public void dishesAddedFromTheDetailAndByQuickAddAreInTheCartBar() {
        ActivityController<OrderActivity> menu = apriMenu("RITIROALLOCALE");
        AdapterView<?> lista = menu.get().findViewById(R.id.listPietanze);
        lista.performItemClick(null, posizione(lista, "Diavola"), 0);
        PietanzaDetailActivity dettaglio = next(menu.get(), PietanzaDetailActivity.class);
        assertEquals("7.50 €", ((TextView) dettaglio.findViewById(R.id.txtPrice)).getText().toString());
        // Minus at quantity 1 leaves the quantity at 1. One plus then gives 2, and the price
        // becomes 2 × 7.50 = 15.00 €.
        dettaglio.findViewById(R.id.bttMeno).performClick();
        dettaglio.findViewById(R.id.bttPiu).performClick();
        assertEquals("2", ((TextView) dettaglio.findViewById(R.id.txtQuantita)).getText().toString());
        assertEquals("15.00 €", ((TextView) dettaglio.findViewById(R.id.txtPrice)).getText().toString());
        dettaglio.findViewById(R.id.bttCompletato).performClick();
        assertTrue(dettaglio.isFinishing());
        menu.pause().resume();
        lista.performItemClick(null, posizione(lista, "Supplì"), 0);
        // The cart now holds two Diavola from the detail and one Supplì added with a single tap.
        // That makes 3 items and 15.00 + 1.80 = 16.80 €.
        assertEquals("3", ((TextView) menu.get().findViewById(R.id.txtQuantCart)).getText().toString());
        assertEquals("16.80 €", ((TextView) menu.get().findViewById(R.id.txtPrice)).getText().toString());
        // The menu row of a dish that is in the cart shows its quantity.
        assertTrue(showsText(riga(lista, "Diavola"), "Diavola x 2"));
        // The same dish added again, one this time: the line added before keeps its two.
        lista.performItemClick(null, posizione(lista, "Diavola"), 0);
        next(menu.get(), PietanzaDetailActivity.class).findViewById(R.id.bttCompletato).performClick();
        menu.pause().resume();
        assertEquals("4", ((TextView) menu.get().findViewById(R.id.txtQuantCart)).getText().toString());
        // One more Diavola makes 4 items and 16.80 + 7.50 = 24.30 €. The earlier line keeps its
        // quantity of two.
        assertEquals("24.30 €", ((TextView) menu.get().findViewById(R.id.txtPrice)).getText().toString());
    }

    @Test
    public void addOnRemovalAndExclusiveChoiceChangeThePriceWithinTheAddOnLimit() {
        // With RIMUOVICOSTOSETOGLI, removing an ingredient lowers the price.
        backend.setModuli("1", "RIMUOVICOSTOSETOGLI");
        ActivityController<OrderActivity> menu = apriMenu("RITIROALLOCALE");
        AdapterView<?> piatti = menu.get().findViewById(R.id.listPietanze);
        piatti.performItemClick(null, posizione(piatti, "Margherita"), 0);
        // avvia returns the detail's controller, so the detail can be resumed after each change to
        // its ingredients.
        ActivityController<PietanzaDetailActivity> dettaglio = avvia(menu.get(), PietanzaDetailActivity.class);
        dettaglio.get().findViewById(R.id.bttModifica).performClick();
        ModificaIngredientiActivity ingredienti = next(dettaglio.get(), ModificaIngredientiActivity.class);
        AdapterView<?> lista = ingredienti.findViewById(R.id.listFilter);
        // The Margherita offers 9 rows of ingredients and options.
        waitFor(() -> lista.getCount() == 9);
        TextView prezzo = dettaglio.get().findViewById(R.id.txtPrice);
        riga(lista, "Funghi").performClick();
        dettaglio.pause().resume();
        // Adding Funghi brings the price to 7.00 €.
        assertEquals("7.00 €", prezzo.getText().toString());
        riga(lista, "Pomodoro").performClick();
        dettaglio.pause().resume();
        // Removing Pomodoro takes 0.50 off, from 7.00 to 6.50.
        assertEquals("6.50 €", prezzo.getText().toString());
        riga(lista, "Impasto integrale").performClick();
        // Integrale and then kamut are tapped from the same exclusive group, so only kamut stays
        // chosen. The price rises by 1.50, from 6.50 to 8.00.
        riga(lista, "Impasto kamut").performClick();
        dettaglio.pause().resume();
        assertEquals("8.00 €", prezzo.getText().toString());
        // A second tap on the exclusive choice clears it, a third one takes it again.
        riga(lista, "Impasto kamut").performClick();
        dettaglio.pause().resume();
        assertEquals("6.50 €", prezzo.getText().toString());
        riga(lista, "Impasto kamut").performClick();
        dettaglio.pause().resume();
        assertEquals("8.00 €", prezzo.getText().toString());
        riga(lista, "Prosciutto cotto").performClick();
        riga(lista, "Salame piccante").performClick();
        riga(lista, "Olive").performClick();
        // The tap on Olive goes past the limit and brings the message about a maximum of three
        // add-ons.
        assertTrue(showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Massimo 3 aggiunte"));
        ingredienti.findViewById(R.id.bttCompletato).performClick();
        assertTrue(ingredienti.isFinishing());
        dettaglio.pause().resume();
        // 11.00 is 3.00 above the 8.00 shown before the last three taps.
        assertEquals("11.00 €", prezzo.getText().toString());
    }

    @Test
    public void aDishOfOpenTypeVIsAddedFromItsIngredientsAndItsDetailThenCloses() {
        ActivityController<OrderActivity> menu = apriMenu("RITIROALLOCALE");
        AdapterView<?> piatti = menu.get().findViewById(R.id.listPietanze);
        piatti.performItemClick(null, posizione(piatti, "Patatine fritte"), 0);
        ActivityController<PietanzaDetailActivity> dettaglio = avvia(menu.get(), PietanzaDetailActivity.class);
        dettaglio.get().findViewById(R.id.bttModifica).performClick();
        ModificaIngredientiActivity ingredienti = next(dettaglio.get(), ModificaIngredientiActivity.class);
        AdapterView<?> lista = ingredienti.findViewById(R.id.listFilter);
        // This dish offers two ingredient rows.
        waitFor(() -> lista.getCount() == 2);
        riga(lista, "Ketchup").performClick();
        // Pressed twice, the dish is still added once.
        ingredienti.findViewById(R.id.bttCompletato).performClick();
        // The second press must not add a second line. The cart count checked below stays at 1.
        ingredienti.findViewById(R.id.bttCompletato).performClick();
        ingredienti.onBackPressed();
        dettaglio.pause().resume();
        // Finishing the ingredient screen also closes the detail without a further tap.
        assertTrue(dettaglio.get().isFinishing());
        menu.pause().resume();
        assertEquals("1", ((TextView) menu.get().findViewById(R.id.txtQuantCart)).getText().toString());
        // One line is in the cart, for a total of 3.50 €.
        assertEquals("3.50 €", ((TextView) menu.get().findViewById(R.id.txtPrice)).getText().toString());
    }

    @Test
    public void aDishIsNotAddedBeforeItsMandatoryChoices() {
        ActivityController<OrderActivity> menu = apriMenu("RITIROALLOCALE");
        AdapterView<?> piatti = menu.get().findViewById(R.id.listPietanze);
        piatti.performItemClick(null, posizione(piatti, "Pizza del giorno"), 0);
        ActivityController<PietanzaDetailActivity> dettaglio = avvia(menu.get(), PietanzaDetailActivity.class);
        dettaglio.get().findViewById(R.id.bttCompletato).performClick();
        // Pizza del giorno requires at least two ingredients, so pressing add without them shows
        // the message and keeps the detail open.
        assertTrue(showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Scegli almeno 2 ingredienti"));
        assertFalse(dettaglio.get().isFinishing());
        dettaglio.get().findViewById(R.id.bttModifica).performClick();
        ModificaIngredientiActivity ingredienti = next(dettaglio.get(), ModificaIngredientiActivity.class);
        AdapterView<?> lista = ingredienti.findViewById(R.id.listFilter);
        // The Pizza del giorno offers 8 ingredient rows.
        waitFor(() -> lista.getCount() == 8);
        riga(lista, "Funghi").performClick();
        riga(lista, "Olive").performClick();
        ingredienti.findViewById(R.id.bttCompletato).performClick();
        dettaglio.pause().resume();
        dettaglio.get().findViewById(R.id.bttCompletato).performClick();
        assertTrue(dettaglio.get().isFinishing());
        menu.pause().resume();
        // With Funghi and Olive chosen, the dish is added and the cart total is 9.00 €.
        assertEquals("9.00 €", ((TextView) menu.get().findViewById(R.id.txtPrice)).getText().toString());
    }

    @Test
    public void composedProductAddsAValidQuantityAndRefusesABadOne() {
        ActivityController<OrderActivity> menu = apriMenu("RITIROALLOCALE");
        AdapterView<?> piatti = menu.get().findViewById(R.id.listPietanze);
        piatti.performItemClick(null, posizione(piatti, "Pizza al taglio"), 0);
        // A composed product opens ProdottiSempliceiActivity directly, not the dish detail.
        ProdottiSempliceiActivity composto = next(menu.get(), ProdottiSempliceiActivity.class);
        AdapterView<?> lista = composto.findViewById(R.id.listFilter);
        waitFor(() -> lista.getCount() == 2);
        View trancio = riga(lista, "Trancio diavola").findViewById(R.id.chTxtOrario);
        trancio.performClick();
        // A second tap on the chosen product clears the choice and hides the add button.
        trancio.performClick();
        assertNull(Utility.mem().crtSemplice);
        assertEquals(View.GONE, composto.findViewById(R.id.bttCompletato).getVisibility());
        trancio.performClick();
        EditText quantita = composto.findViewById(R.id.txtQuant);
        // 1.5 is refused as a quantity, and the cart stays empty.
        quantita.setText("1.5");
        composto.findViewById(R.id.bttCompletato).performClick();
        assertTrue(showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Quantità non valida"));
        assertTrue(Utility.mem().ordine.pietanze.isEmpty());
        quantita.setText("3");
        composto.findViewById(R.id.bttCompletato).performClick();
        // The confirmation dialog names the chosen product.
        assertTrue(showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Trancio diavola"));
        menu.pause().resume();
        assertEquals("3", ((TextView) menu.get().findViewById(R.id.txtQuantCart)).getText().toString());
        // Three pieces at 3.00 € each make 9.00 €.
        assertEquals("9.00 €", ((TextView) menu.get().findViewById(R.id.txtPrice)).getText().toString());
        // The same product added again with another quantity: the first line keeps its three.
        quantita.setText("2");
        composto.findViewById(R.id.bttCompletato).performClick();
        menu.pause().resume();
        assertEquals("5", ((TextView) menu.get().findViewById(R.id.txtQuantCart)).getText().toString());
        // Two more pieces make 5 and 9.00 + 2 × 3.00 = 15.00 €.
        assertEquals("15.00 €", ((TextView) menu.get().findViewById(R.id.txtPrice)).getText().toString());
    }

    @Test
    public void aChosenDeliverySlotIsShownAndItsCouponApplied() {
        // The backend time is fixed at 18:00, so the 19:00 - 19:30 slot is on offer.
        backend.setOra("2030-01-07 18:00");
        ActivityController<OrderActivity> menu = apriMenu("DELIVERY");
        AdapterView<?> piatti = menu.get().findViewById(R.id.listPietanze);
        piatti.performItemClick(null, posizione(piatti, "Supplì"), 0);
        menu.get().findViewById(R.id.bttCambiaOra).performClick();
        OrarioActivity orario = next(menu.get(), OrarioActivity.class);
        AdapterView<?> lista = orario.findViewById(R.id.listFilter);
        waitFor(() -> lista.getCount() > 0);
        View fascia = riga(lista, "19:00 - 19:30");
        // The slot's row shows Omaggio next to its time.
        assertTrue(showsText(fascia, "Omaggio"));
        fascia.findViewById(R.id.chTxtOrario).performClick();
        orario.findViewById(R.id.bttCompletato).performClick();
        menu.pause().resume();
        assertEquals("Consegna 19:00 - 19:30", ((TextView) menu.get().findViewById(R.id.txtConsegna)).getText().toString());
        // The slot's coupon arrives after the menu resumes, so the test waits for it.
        waitFor(() -> Utility.mem().ordine.coupon != null);
        assertEquals("BIBITA", Utility.mem().ordine.coupon.code);
        assertTrue(Utility.mem().ordine.coupon.isAuto);
        // The total goes to the cart bar, and the dish rows shown keep their own prices.
        assertEquals("1.80 €", ((TextView) menu.get().findViewById(R.id.viewCart).findViewById(R.id.txtPrice)).getText().toString());
        // 1.80 € is the cart total for the single Supplì, shown in the cart bar. 6.00 € is the
        // price on the first dish row, which the coupon leaves unchanged.
        assertEquals("6.00 €", ((TextView) piatti.getChildAt(0).findViewById(R.id.txtPrice)).getText().toString());
    }

    /** Home, order button, the service with the given label in the service dialog, the menu loaded. */
    private static ActivityController<OrderActivity> apriMenu(String servizio) {
        // Starts the app, opens the service dialog and taps the view whose text is the service's
        // label.
        MainActivity ma = startApp();
        ((Button) ma.findViewById(R.id.bttStartPizza)).performClick();
        trova(waitForDialog(null).getWindow().getDecorView(), Utility.mem().getLbl(servizio)).performClick();
        ActivityController<OrderActivity> menu = avvia(ma, OrderActivity.class);
        // Returns only once the sections and the dish rows have loaded, so callers can search the
        // list straight away.
        waitFor(() -> menu.get().sezioni.size() > 0 && ((AdapterView<?>) menu.get().findViewById(R.id.listPietanze)).getCount() > 0);
        return menu;
    }


    /**
     * Searches depth-first and returns the first TextView whose whole text equals testo, or null
     * if none does.
     */
    private static View trova(View v, String testo) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(testo)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View t = trova(((ViewGroup) v).getChildAt(i), testo);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** Position of the first row of the list that shows the text, -1 if none. */
    private static int posizione(AdapterView<?> lista, String testo) {
        for (int i = 0; i < lista.getCount(); i++) {
            if (showsText(riga(lista, i), testo)) {
                return i;
            }
        }
        return -1;
    }

    private static View riga(AdapterView<?> lista, int i) {
        // Builds a fresh row view from the adapter instead of reading on-screen children, so rows
        // outside the visible area can be checked too. A click on this view reaches the listeners
        // that the adapter set on it.
        return lista.getAdapter().getView(i, null, lista);
    }

    private static View riga(AdapterView<?> lista, String testo) {
        // The text must be present in the list, because a -1 from posizione goes straight to
        // getView.
        return riga(lista, posizione(lista, testo));
    }
}
