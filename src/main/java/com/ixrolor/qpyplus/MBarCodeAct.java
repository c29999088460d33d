/*
 * Turns typed text into a QR code image shown on screen, and can also be driven by another caller
 * through intent extras. When the launch extra "act" is "onQRWrite", onCreate fills the text field
 * from "data" and calls onNext at once. onNext renders through createQRImage, then saves the
 * bitmap to the "saveFile" path, returns that path as the "result" extra with RESULT_OK, and
 * finishes. The image size comes from the optional "wh" extra, which is read again on every
 * render. In any other launch mode the image simply stays on screen.
 */
package com.ixrolor.qpyplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.taldeza.base.MyApp;
import com.taldeza.util.ImageUtil;
import com.taldeza.util.NAction;

public class MBarCodeAct extends _ABaseAct {

    /**
     * Passed both to the ad setup and to the base notify handler, so it identifies this screen in
     * both places.
     */
    protected static final String TAG = "mbarcode";

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarContentView(R.layout.m_barcode);
        setTitle(R.string.nav_createcode);
        initWidgetTabItem(2);
        initAD(TAG);
        Bundle data = this.getIntent().getExtras();
        if (data != null) {
            String act = data.getString("act");
            if (act != null && act.equals("onQRWrite")) {
                String content = data.getString("data");
                EditText editContent = (EditText) findViewById(R.id.barcode_content);
                editContent.setText(content);
                // Passing null is fine because onNext never reads its view argument; this renders
                // and returns immediately in caller mode.
                this.onNext(null);
            }
        }
        // ------------track---------------
        MNApp hyuuApplication = (MNApp) getApplication();

        // The name of the activity
        hyuuApplication.trackPageView("/" + NAction.getCode(getApplicationContext()) + "/mbarcode");
        // ----------------end--------------
        MyApp.getInstance().addActivity(this);
    }

    public void onNotify(View view) {
        super.onNotify(TAG);
    }

    public void onNext(View view) {
        EditText editContent = (EditText) findViewById(R.id.barcode_content);
        // Hide soft keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editContent.getWindowToken(), 0);
        editContent.clearFocus();
        String content = editContent.getText().toString();
        // Empty input shows a toast and returns before any image is made, so in caller mode an
        // empty "data" leaves the activity open without saving or returning a result.
        if (content == null || content.equals("")) {
            Toast toast = Toast.makeText(getApplicationContext(), R.string.input_barcode_content, Toast.LENGTH_SHORT);
            toast.show();
            return;
        }
        (findViewById(R.id.image_line)).setVisibility(View.VISIBLE);
        Bitmap b = this.createQRImage(content, "");
        ImageView imgView = (ImageView) findViewById(R.id.barcode_img);
        imgView.setImageBitmap(b);
        imgView.setVisibility(View.VISIBLE);
        // The launch extras are checked again here so the save-and-return path fires only for
        // onQRWrite callers; a render in normal mode keeps the activity open for further edits.
        Bundle data = this.getIntent().getExtras();
        if (data != null) {
            String act = data.getString("act");
            if (act != null && act.equals("onQRWrite")) {
                String qFile = data.getString("saveFile");
                ImageUtil.saveBitmap(qFile, b);
                Intent intent = new Intent();
                Bundle rData = new Bundle();
                rData.putString("result", qFile);
                intent.putExtras(rData);
                this.setResult(Activity.RESULT_OK, intent);
                this.finish();
                return;
            }
        }

    }

    /**
     * Encodes the text into a square BitMatrix and copies it into a bitmap pixel by pixel. The
     * side is 300 unless the "wh" extra gives another number, so "wh" = "500" requests a 500 by
     * 500 image. On WriterException the trace is printed and null is returned.
     */
    protected Bitmap createQRImage(String url, String file) {
        try {
            QRCodeWriter writer = new QRCodeWriter();
            int wh = 300;
            Bundle data = this.getIntent().getExtras();
            if (data != null) {
                String sWh = data.getString("wh");
                if (sWh != null) {
                    wh = Integer.parseInt(sWh);
                }
            }
            BitMatrix bitMatrix = writer.encode(url, BarcodeFormat.QR_CODE, wh, wh);
            // Width and height are read back from the matrix rather than taken as wh, because the
            // ZXing encoder can return a larger matrix than requested when wh is below the code's
            // minimum size.
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // The array is row-major with stride width, matching the setPixels call below. For
            // example, with width 300 the module at x=5, y=2 goes to index 2*300+5 = 605. Unset
            // modules keep the default 0, which is fully transparent in ARGB_8888 rather than
            // white.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = Color.BLACK;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * These base-class hooks need no work on this screen.
     */
    @Override
    protected void onAPIEnd() {

    }

    @Override
    protected void libUninstallReload() {

    }

    @Override
    protected Context getContext() {
        return null;
    }
}
