package com.google.zxing.activity;

/**
 * Milk analysis: scans the milk strip like CaptureActivity and always continues to the reagent
 * screen, forwarding its extras (testingParam, test_type).
 */
public class BreastCaptureActivity extends CaptureActivity {

    @Override
    protected boolean isGoNext() {
        return true;
    }
}
