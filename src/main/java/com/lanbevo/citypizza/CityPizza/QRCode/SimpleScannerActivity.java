package com.lanbevo.citypizza.CityPizza.QRCode;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.Result;
import com.lanbevo.citypizza.CityPizza.Core.Utility;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Reads the place's QR code with the camera. The code holds two values separated by "|" (e.g. the
 * beach and the row), which go to Utility.mem().extraData1 and extraData2; QRCodeActivity then lets
 * the user go on.
 */
public class SimpleScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        // Any other code leaves the data empty, so QRCodeActivity keeps asking for a scan.
        String[] dati = rawResult.getText().split("\\|");
        if (dati.length == 2) {
            Utility.mem().extraData1 = dati[0];
            Utility.mem().extraData2 = dati[1];
        }
        finish();
    }
}
