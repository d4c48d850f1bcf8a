package com.lanbevo.citypizza.CityPizza.Carrello;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanbevo.citypizza.CityPizza.Order.OrderActivity;
import com.lanbevo.citypizza.CityPizza.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The kiosk build's menu, cart and checkout, each closed from its menu item. */
public class CartKioskTest extends CarrelloTestCase {

    @Test
    public void theKioskScreensShowTheirLayoutsAndCloseFromTheirMenuItem() {
        // Without STORIES the stories tab is removed, and the kiosk still starts.
        backend.setModuli("1", "COUPONSCONTO");
        backend.set("1", "ImportoMinimo", "0.00");
        backend.setOra("2030-01-07 11:00");
        OrderActivity menu = apriMenu(startApp(), "RITIROALLOCALE");
        assertEquals(2, ((GridView) menu.findViewById(R.id.listPietanze)).getNumColumns());
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.imgSearch).getVisibility());
        aggiungi(menu, "Supplì");
        ActivityController<CartActivity> cart = apriCarrello(menu);
        assertEquals(View.INVISIBLE, cart.get().findViewById(R.id.bttAddCoupon).getVisibility());
        // The kiosk asks no login: the cart goes straight to the last step.
        LastStepCartActivity checkout = avanti(cart, LastStepCartActivity.class).get();
        assertEquals(View.INVISIBLE, checkout.findViewById(R.id.edtAddress).getVisibility());

        for (AppCompatActivity schermo : new AppCompatActivity[]{checkout, cart.get(), menu}) {
            assertTrue(schermo.getSupportActionBar().isShowing());
            clicca(schermo.getWindow().getDecorView(), "Chiudi");
            assertTrue(schermo.isFinishing());
        }
    }
}
