package com.lanbevo.citypizza.CityPizza;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;

/** Helpers of the account, orders and booking tests: logging in through the account tab, and the backend's HTTP actions. */
public abstract class UtenteTestCase extends AppTestCase {

    /** Starts the app and opens the account tab as a user does, from the bottom bar. */
    protected static MainActivity accountTab() {
        MainActivity ma = startApp();
        ma.cambiaFragment(R.id.navigation_account);
        waitFor(() -> ma.findViewById(R.id.bttAccedi) != null);
        return ma;
    }

    /** Logs in through the account tab's dialog and returns when the account page lists the user's details. */
    protected static MainActivity login(String email, String pwd) {
        MainActivity ma = accountTab();
        Dialog done = loginDialog(ma, email, pwd);
        ((MaterialDialog) done).getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> ma.findViewById(R.id.listUserDetail) != null
                && ((ListView) ma.findViewById(R.id.listUserDetail)).getAdapter() != null);
        return ma;
    }

    /** Types the credentials into the login dialog of the account tab and returns the dialog that answers. */
    protected static Dialog loginDialog(MainActivity ma, String email, String pwd) {
        ma.findViewById(R.id.bttAccedi).performClick();
        MaterialDialog dialog = (MaterialDialog) waitForDialog(null);
        List<EditText> fields = fields(dialog);
        fields.get(0).setText(email);
        fields.get(1).setText(pwd);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return waitForDialog(dialog);
    }

    /** The edit fields of a dialog, in order. */
    protected static List<EditText> fields(Dialog dialog) {
        List<EditText> found = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<EditText> found) {
        if (view instanceof EditText) {
            found.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** The first text of a dialog: its title. */
    protected static String title(Dialog dialog) {
        return firstText(dialog.getWindow().getDecorView());
    }

    private static String firstText(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = firstText(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }

    /** The button under the view that shows the text. */
    protected static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row views of a list, as its adapter makes them. */
    private static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    /** Whether some row of the list shows the text. */
    protected static boolean listShows(ListView list, String text) {
        for (View row : rows(list)) {
            if (showsText(row, text)) {
                return true;
            }
        }
        return false;
    }

    /** Taps the first row of the list that shows the text. */
    protected static void tapRow(ListView list, String text) {
        List<View> rows = rows(list);
        for (int i = 0; i < rows.size(); i++) {
            if (showsText(rows.get(i), text)) {
                list.performItemClick(rows.get(i), i, i);
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Calls an action of the backend stand-in over HTTP, as the app does, and returns its JSON answer. */
    protected static JSONArray call(String action, String... params) throws Exception {
        StringBuilder body = new StringBuilder("action=" + action);
        for (int i = 0; i < params.length; i += 2) {
            body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + backend.port() + "/admin/phpService/AppServices.php").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            return new JSONArray(in.hasNext() ? in.next() : "[]");
        }
    }

    /** A session token of the user, from the backend's loginUser. */
    protected static String token(String email, String pwd) throws Exception {
        return call("loginUser", "username", email, "pwd", pwd).getJSONObject(0).getString("status").split("\\|")[1];
    }

    /** Places an order of Margheritas (cash, takeaway) at location 1 for the token's user; returns its id. */
    protected static String ordina(String token, int pizze) throws Exception {
        return ordina(token, pizze, "1", "");
    }

    /** Places an order of Margheritas at location 1 with the payment type and note given; returns its id. */
    protected static String ordina(String token, int pizze, String tipoPagamento, String note) throws Exception {
        return call("newOrdine", "token", token, "IDLocation", "1", "IDTipoPagamento", tipoPagamento, "noteOrdine", note,
                "Resources", "[{\"IDResource\":\"1\",\"Qta\":" + pizze + "}]").getJSONObject(0).getString("data");
    }
}
