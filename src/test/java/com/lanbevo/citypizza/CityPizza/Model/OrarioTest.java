/*
 * Checks that Orario.loadData reads the slot at the given index of a JSON array, filling the
 * discount and coupon when they are present and leaving 0 and an empty coupon when they are
 * absent.
 */
package com.lanbevo.citypizza.CityPizza.Model;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrarioTest {

    @Test
    public void parsesSlotWithAndWithoutDiscount() throws Exception {
        // The second slot has no Sconto, CouponSconto or typeSconto keys, which exercises the
        // defaults.
        JSONArray data = new JSONArray("[{\"IDTempoConsegna\":\"3\",\"Tempo\":\"20:30\","
                + "\"Sconto\":\"10\",\"CouponSconto\":\"SERA10\",\"typeSconto\":\"PERC\"},"
                + "{\"IDTempoConsegna\":\"4\",\"Tempo\":\"21:00\"}]");
        Orario withDiscount = new Orario();
        withDiscount.loadData(data, 0);
        assertEquals("20:30", withDiscount.value);
        // A delta of 0 makes this an exact comparison of the double.
        assertEquals(10, withDiscount.sconto, 0);
        assertEquals("SERA10", withDiscount.couponSconto);

        Orario plain = new Orario();
        plain.loadData(data, 1);
        assertEquals("4", plain.id);
        assertEquals(0, plain.sconto, 0);
        assertEquals("", plain.couponSconto);
    }
}
