/*
 * Checks the rating prompt through real Principal launches under Robolectric. The first four
 * launches show no dialog, a cancelled dialog returns, the positive button opens the store, and
 * after that answer no prompt appears. Preferences persist across the launches within the test, so
 * the counter keeps growing.
 */
package com.torvalio.lightsosmorse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    private Principal lanzar() {
        // Clearing the recorded dialogs means the latest dialog can only come from this launch, so
        // the null checks are meaningful.
        ShadowAlertDialog.reset();
        return Robolectric.buildActivity(Principal.class).setup().get();
    }

    @Test
    public void pideValorarAlQuintoLanzamiento() {
        for (int i = 1; i < 5; i++) {
            lanzar();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        lanzar();
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // closed without an answer: it comes again

        Principal principal = lanzar();
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialogo);
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the click's pending work before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent tienda = shadowOf(principal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tienda.getAction());
        assertEquals("market://details?id=com.torvalio.lightsosmorse", tienda.getDataString());

        // This is the seventh launch: the counter is past 5, but the answer was recorded.
        lanzar();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
