/*
 * Shows the info layout; volver, shaped as a layout click handler, only finishes the activity.
 */
package com.dordemex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Informacion de la aplicacion y como usarla.
 */
public class Info extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
    }

    public void volver(View v) {
        finish();
    }
}
