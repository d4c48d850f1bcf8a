package com.lanbevo.citypizza.CityPizza.Carrello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanbevo.citypizza.CityPizza.AppTestCase;
import com.lanbevo.citypizza.CityPizza.MainActivity;
import com.lanbevo.citypizza.CityPizza.Orario.OrarioActivity;
import com.lanbevo.citypizza.CityPizza.Order.OrderActivity;
import com.lanbevo.citypizza.CityPizza.R;
import com.lanbevo.citypizza.CityPizza.Utente.AccediActivity;
import com.lanbevo.citypizza.CityPizza.Core.Utility;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The steps a customer takes from the home to the cart and on, shared by the cart and checkout tests. */
public abstract class CarrelloTestCase extends AppTestCase {

    /** Home order button, the given service in the service dialog, then the menu, loaded. */
    protected static OrderActivity apriMenu(MainActivity ma, String servizio) {
        Dialog prima = ShadowDialog.getLatestDialog();
        ((Button) ma.findViewById(R.id.bttStartPizza)).performClick();
        clicca(waitForDialog(prima).getWindow().getDecorView(), Utility.mem().getLbl(servizio));
        OrderActivity menu = next(ma, OrderActivity.class);
        waitFor(() -> menu.pietanze.size() > 0);
        return menu;
    }

    /** Taps a dish in the menu list: the quick-add dishes go straight into the cart. */
    protected static void aggiungi(OrderActivity menu, String piatto) {
        for (int i = 0; i < menu.pietanze.size(); i++) {
            if (menu.pietanze.get(i).value.equals(piatto)) {
                ((GridView) menu.findViewById(R.id.listPietanze)).performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError(piatto + " is not in the menu");
    }

    /** Taps the cart bar and waits for the cart to be drawn. */
    protected static ActivityController<CartActivity> apriCarrello(OrderActivity menu) {
        menu.findViewById(R.id.viewCart).performClick();
        ActivityController<CartActivity> cart = avvia(menu, CartActivity.class);
        waitFor(() -> ((ListView) cart.get().findViewById(R.id.listCartItems)).getAdapter() != null);
        return cart;
    }

    /**
     * Taps the cart's next button until it opens the given screen, choosing the first delivery slot
     * and logging in as the customer when the app asks for them on the way.
     */
    protected static <T extends Activity> ActivityController<T> avanti(ActivityController<CartActivity> cart, Class<T> type) {
        for (int passo = 0; passo < 4; passo++) {
            cart.get().findViewById(R.id.bttFinisciTutto).performClick();
            waitFor(() -> shadowOf(cart.get()).peekNextStartedActivity() != null);
            String aperta = shadowOf(cart.get()).peekNextStartedActivity().getComponent().getClassName();
            if (aperta.equals(type.getName())) {
                return avvia(cart.get(), type);
            } else if (aperta.equals(OrarioActivity.class.getName())) {
                OrarioActivity orari = next(cart.get(), OrarioActivity.class);
                GridView gv = orari.findViewById(R.id.listFilter);
                waitFor(() -> gv.getAdapter() != null);
                gv.getAdapter().getView(0, null, gv).findViewById(R.id.chTxtOrario).performClick();
                orari.findViewById(R.id.bttCompletato).performClick();
            } else {
                AccediActivity accedi = next(cart.get(), AccediActivity.class);
                Dialog prima = ShadowDialog.getLatestDialog();
                accedi.findViewById(R.id.bttAccedi).performClick();
                accedi((MaterialDialog) waitForDialog(prima));
            }
            cart.pause().resume();
            waitFor(() -> true);
        }
        throw new AssertionError(type.getName() + " was not opened");
    }

    /** Fills the login dialog with the customer's account and waits until the app holds the user. */
    protected static void accedi(MaterialDialog login) {
        accedi(login, "cliente@example.com", "cliente123");
    }

    /** Fills the login dialog with the given account and waits until the app holds the user. */
    protected static void accedi(MaterialDialog login, String email, String pwd) {
        campi(login.getCustomView()).get(0).setText(email);
        campi(login.getCustomView()).get(1).setText(pwd);
        login.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> Utility.mem().getUserLogged(Utility.mem().ma) != null);
    }


    /** Clicks the button showing the given text, anywhere under the view. */
    protected static void clicca(View view, String testo) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(testo)) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clicca(((ViewGroup) view).getChildAt(i), testo);
            }
        }
    }

    /** The text fields under the view, in order. */
    protected static List<EditText> campi(View view) {
        List<EditText> campi = new ArrayList<>();
        if (view instanceof EditText) {
            campi.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                campi.addAll(campi(((ViewGroup) view).getChildAt(i)));
            }
        }
        return campi;
    }

    /** Taps the payment type with the given name in the checkout list. */
    protected static void paga(LastStepCartActivity checkout, String nome) {
        ListView lv = checkout.findViewById(R.id.listTipoPagamento);
        waitFor(() -> lv.getAdapter() != null);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View riga = lv.getAdapter().getView(i, null, lv);
            if (showsText(riga, nome)) {
                riga.findViewById(R.id.chTxtTipoPag).performClick();
                return;
            }
        }
        throw new AssertionError(nome + " is not offered");
    }

    /** Taps PROCEDI and returns the dialog that follows. */
    protected static MaterialDialog procedi(LastStepCartActivity checkout) {
        Dialog prima = ShadowDialog.getLatestDialog();
        checkout.findViewById(R.id.bttFinisciTutto).performClick();
        return (MaterialDialog) waitForDialog(prima);
    }

    /** Waits for the app's no-connection message, newer than the given dialog. */
    protected static Dialog senzaRete(Dialog prima) {
        Dialog d = waitForDialog(prima);
        assertTrue(showsText(d.getWindow().getDecorView(), Utility.mem().getLbl("TITLENOCONN")));
        return d;
    }

    /** The title of a dialog with an icon header, as the user reads it. */
    protected static String titolo(Dialog d) {
        return ((TextView) ((ViewGroup) ((MaterialDialog) d).getCustomView()).getChildAt(1)).getText().toString();
    }

    /** The newest order of location 1 that the stand-in holds, read as its admin reads it. */
    protected static JSONObject ultimoOrdine() throws Exception {
        String status = new JSONArray(post("action=loginUser&IDLocation=1&username=admin@example.com&pwd=admin123"))
                .getJSONObject(0).getString("status");
        JSONArray ordini = new JSONArray(post("action=getOrdiniUser&IDLocation=1&token=" + status.substring(3)));
        return ordini.length() == 0 ? null : ordini.getJSONObject(0);
    }

    protected static String post(String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.port() + "/admin/phpService/AppServices.php").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            return in.useDelimiter("\\A").next();
        }
    }
}
