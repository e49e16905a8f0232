/*
 * Counts launches in a private preferences file and, from the fifth launch on, shows a dialog
 * asking for a rating until the user presses one of its two buttons. onStart adds to the counter
 * and showRateDialogIfNeeded reads that counter and an answered flag from the same file. The
 * counter must be raised before the check, or the prompt would first appear on the sixth launch.
 * Either button records the answer, and only the positive one opens the store page.
 */
package com.torvalio.lightsosmorse;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts the launches and, once there are enough, asks the user to rate the app until an answer
 * is given.
 */
public class AppRater {

    /**
     * The counter starts at 0 and rises by one per onStart, so the check at the fifth call sees 5
     * and passes.
     */
    private static final int LANZAMIENTOS_PARA_PEDIR = 5;
    private static final String PREFERENCIAS = "apprater";
    private static final String LANZAMIENTOS = "lanzamientos";
    private static final String RESPONDIDO = "respondido";

    public static void onStart(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
        // A missing key reads as 0, so the first launch stores 1.
        prefs.edit().putInt(LANZAMIENTOS, prefs.getInt(LANZAMIENTOS, 0) + 1).apply();
    }

    public static void showRateDialogIfNeeded(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE);
        // With 4 launches this returns. Cancelling the dialog calls no listener, so RESPONDIDO
        // stays false and the dialog comes back on the next launch.
        if (prefs.getBoolean(RESPONDIDO, false) || prefs.getInt(LANZAMIENTOS, 0) < LANZAMIENTOS_PARA_PEDIR) {
            return;
        }
        DialogInterface.OnClickListener respuesta = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int boton) {
                // The flag is written before the button is checked, so both answers end the
                // prompting for good.
                prefs.edit().putBoolean(RESPONDIDO, true).apply();
                if (boton == DialogInterface.BUTTON_POSITIVE) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + context.getPackageName())));
                }
            }
        };
        new AlertDialog.Builder(context)
                .setTitle(R.string.valorar_titulo)
                .setMessage(R.string.valorar_mensaje)
                .setPositiveButton(R.string.valorar_ahora, respuesta)
                .setNegativeButton(R.string.valorar_no, respuesta)
                .show();
    }
}
