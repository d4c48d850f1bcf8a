/*
 * Walks a contactless beach order from the menu to the sent order. With the LIDO module on, a
 * Supplì goes into the cart, and checkout leads to the QR screen, which asks for the camera before
 * it starts the scanner. A QR code built here is handed to the scanner as its decoded result. The
 * text "Lido Azzurro|Fila 3" yields the place and the row. The screen refuses to go on until the
 * extra field holds an umbrella number, and the sent order must carry all three values.
 */
package com.lanbevo.citypizza.CityPizza.QRCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanbevo.citypizza.CityPizza.Carrello.CarrelloTestCase;
import com.lanbevo.citypizza.CityPizza.Carrello.LastStepCartActivity;
import com.lanbevo.citypizza.CityPizza.Order.OrderActivity;
import com.lanbevo.citypizza.CityPizza.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Contactless order at the beach, by the QR code of the place. */
public class QRCodeActivityTest extends CarrelloTestCase {

    @Test
    public void aScannedCodeLeadsToCheckoutAndItsUmbrellaNumberIsSent() throws Exception {
        // Sets the modules to "1" and "LIDO", and the menu is then opened under its contactless
        // title.
        backend.setModuli("1", "LIDO");
        OrderActivity menu = apriMenu(startApp(), "TITLECONTACTLESS");
        aggiungi(menu, "Supplì");
        ActivityController<QRCodeActivity> qr = avanti(apriCarrello(menu), QRCodeActivity.class);
        qr.get().findViewById(R.id.bttRilevaQRcode).performClick();
        // The first click only requests the camera, and CAMERA must be the first permission asked
        // for.
        assertEquals(Manifest.permission.CAMERA, shadowOf(qr.get()).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric does not answer permission requests, so the grant is made on the application
        // shadow and the result callback is called by hand with request code 1.
        shadowOf(qr.get().getApplication()).grantPermissions(Manifest.permission.CAMERA);
        qr.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        SimpleScannerActivity scanner = next(qr.get(), SimpleScannerActivity.class);
        // The scanner gets a real zxing Result, the same type it would receive from the camera.
        scanner.handleResult(leggi("Lido Azzurro|Fila 3"));
        assertTrue(scanner.isFinishing());
        // Pausing and resuming the QR screen brings it back to the front, where it shows the
        // scanned state.
        qr.pause().resume();

        assertEquals("QR code letto", ((TextView) qr.get().findViewById(R.id.txtIstruzioniQrCode)).getText().toString());
        View vai = qr.get().findViewById(R.id.bttVaiAvantiQRCode);
        assertEquals(View.VISIBLE, vai.getVisibility());
        // The dialog seen before the tap is kept, so the wait takes the error that refuses to go
        // on without an umbrella number.
        Dialog prima = ShadowDialog.getLatestDialog();
        vai.performClick();
        assertEquals("Errore QR code", titolo(waitForDialog(prima)));
        ((EditText) qr.get().findViewById(R.id.edtExtraData)).setText("42");
        vai.performClick();
        LastStepCartActivity checkout = avvia(qr.get(), LastStepCartActivity.class).get();
        EditText indirizzo = checkout.findViewById(R.id.edtAddress);
        // The row read from the code becomes the delivery address, and the field is locked against
        // editing.
        assertEquals("Fila 3", indirizzo.getText().toString());
        assertFalse(indirizzo.isEnabled());
        paga(checkout, "Paga al tavolo");
        assertEquals("Ordine inviato", titolo(procedi(checkout)));

        // The sent order is read back: type QRCODE, the place and the row from the code in
        // ExtraData1 and ExtraData2, and the typed umbrella number in ExtraData3.
        JSONObject ordine = ultimoOrdine();
        assertEquals("QRCODE", ordine.getString("typeOrdine"));
        assertEquals("Lido Azzurro", ordine.getString("ExtraData1"));
        assertEquals("Fila 3", ordine.getString("ExtraData2"));
        assertEquals("42", ordine.getString("ExtraData3"));
    }

    /** What the scanner's decoder reads from a QR code holding the given text. */
    private static Result leggi(String testo) throws Exception {
        // Encodes the text as a QR symbol drawn on a 200 by 200 matrix.
        BitMatrix m = new QRCodeWriter().encode(testo, BarcodeFormat.QR_CODE, 200, 200);
        int[] pixel = new int[200 * 200];
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                // Each set cell becomes an opaque black ARGB pixel and each clear one opaque
                // white, stored row by row so that index y*200+x holds pixel (x, y).
                pixel[y * 200 + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        // Binarizing and decoding the picture gives the Result the camera decoder would produce
        // for a code holding this text.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, pixel))));
    }
}
