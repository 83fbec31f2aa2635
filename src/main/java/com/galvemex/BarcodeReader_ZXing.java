/*
 * Shows a full-screen camera barcode scanner and hands the first decoded text to whichever
 * listener started it. Intent extras are kept in a field so the scanner's viewfinder factory can
 * draw the "BarCodeTitle" extra as a caption, with "Syrinx App" as the default. The camera runs
 * only between onResume and onPause. The result handler is registered on every resume, before the
 * camera starts. A decoded result goes either to the app context set through Sx.setContext or to
 * SxSession.currentFragment, and then the activity finishes.
 */
package com.galvemex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.google.zxing.Result;
import com.galvemex.interfaces.SxScanListener;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarcodeReader_ZXing extends ActionBarActivity implements ZXingScannerView.ResultHandler {

    private ZXingScannerView mScannerView;
    private Bundle extras;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Intent intent = getIntent();
        // Kept in a field because createViewFinderView reads it later, inside the anonymous
        // scanner subclass; getExtras can return null when the intent carried none.
        extras = intent.getExtras();
        mScannerView = new ZXingScannerView(this) {

            @Override
            protected IViewFinder createViewFinderView(Context context) {

                // The title falls back to "Syrinx App" when there are no extras or when the
                // "BarCodeTitle" key is absent.
                String title = null;
                if (extras != null) {
                    title = extras.getString("BarCodeTitle");
                }
                if (title == null) {
                    title = "Syrinx App";
                }

                return new CustomViewFinderView(context, title);
            }

        };   // Programmatically initialize the scanner view
        setContentView(mScannerView);                // Set the scanner view as the content view
    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera on resume
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(Result rawResult) {
        // With "FromDialog" true, the context from Sx.getContext() must implement SxScanListener
        // or the cast throws. Otherwise the text goes to the current fragment only if it
        // implements the listener, and is silently dropped if it doesn't.
        if (extras != null && extras.getBoolean("FromDialog", false) == true) {
            ((SxScanListener) Sx.getContext()).BarcodeScanned(rawResult.getText());
        } else if (SxSession.currentFragment instanceof SxScanListener) {
            ((SxScanListener) SxSession.currentFragment).BarcodeScanned(rawResult.getText());
        }

        // Closing after one result means each launch delivers at most one scan.
        finish();
    }

    /*
     * This subclass of {@link ViewFinderView} draws a title text next to the
     * scanner framing rectangle.
     *
     */
    private static class CustomViewFinderView extends ViewFinderView {
        /**
         * Static, so every constructor overwrites it and all instances draw whichever title was
         * set last.
         */
        public static String TRADE_MARK_TEXT = null;
        public static final int TRADE_MARK_TEXT_SIZE_SP = 30;
        public final Paint PAINT = new Paint();

        public CustomViewFinderView(Context context, AttributeSet attrs) {
            super(context, attrs);
            TRADE_MARK_TEXT = "Syrinx";
            init();
        }

        public CustomViewFinderView(Context context, String title) {
            super(context);
            TRADE_MARK_TEXT = title;
            init();
        }

        private void init() {
            PAINT.setColor(Color.WHITE);
            PAINT.setAntiAlias(true);
            // 30 sp is converted to pixels with the display metrics, so the caption scales with
            // density and the user's font size.
            float textPixelSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                    TRADE_MARK_TEXT_SIZE_SP, getResources().getDisplayMetrics());
            PAINT.setTextSize(textPixelSize);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            drawTradeMark(canvas);
        }

        private void drawTradeMark(Canvas canvas) {
            float topPadding = 10;
            float bottomPadding = 10;
            float leftPadding = 0;

            Rect framingRect = getFramingRect();
            float textBottom;
            if (framingRect != null) {
                leftPadding = framingRect.left;
                // The text starts at the framing rectangle's left edge, with its baseline one text
                // height plus 10 px below the rectangle. For example, bottom 800 and text size 90
                // give a baseline at 900.
                textBottom = framingRect.bottom + PAINT.getTextSize() + bottomPadding;
            } else {
                leftPadding = canvas.getHeight() - PAINT.getTextSize() - bottomPadding;
                textBottom = topPadding;

            }

            canvas.drawText(TRADE_MARK_TEXT, leftPadding, textBottom,
                    PAINT);
        }
    }

}
