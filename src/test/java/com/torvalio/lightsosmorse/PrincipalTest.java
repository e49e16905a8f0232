/*
 * Drives Principal under Robolectric by touching fixed heights of the screen, then inspects static
 * state in Camara, Sonido, Morse and Principal, partly through reflection: the flash mode, the
 * sounds played, the image's resource and the background colour. Playback runs on a separate
 * thread, so tests that start it poll in esperarFin, idling the main looper so work posted there
 * can run. The static state outlives each test, so limpiar stops playback and releases the camera
 * afterwards.
 */
package com.torvalio.lightsosmorse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.SoundPool;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.EditText;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrincipalTest {

    // Centres of the buttons' bands, as fractions of the screen's height.
    private static final double ON_OFF = 0.55, SOS = 0.65, TEXTO = 0.74;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Principal> controlador;
    private Principal principal;
    /**
     * These flags are only ever OR'd in while waiting, so they also keep sightings from earlier
     * waits in the same test. JUnit builds a new instance per test, so they start false.
     */
    private boolean vioLuz, vioBlanco;

    private void abrir() {
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Resolving the launcher intent proves Principal is the activity the launcher opens.
        assertEquals(Principal.class.getName(), lanzador.getComponent().getClassName());
        controlador = Robolectric.buildActivity(Principal.class, lanzador).setup();
        principal = controlador.get();
    }

    /**
     * Touches the middle of the width at a fraction of the height. For example, on an
     * 800-pixel-tall display SOS (0.65) gives y = 520. Only ACTION_DOWN is sent, so the bands are
     * expected to react to the down event alone.
     */
    private void tocar(double alto) {
        int ancho = principal.getWindowManager().getDefaultDisplay().getWidth();
        int y = (int) (principal.getWindowManager().getDefaultDisplay().getHeight() * alto);
        principal.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, ancho / 2, y, 0));
    }

    private static String flash() {
        // Reads the private camera; null means it was never opened or cerrarCamara released it.
        Camera camara = ReflectionHelpers.getStaticField(Camara.class, "camara");
        return camara == null ? null : camara.getParameters().getFlashMode();
    }

    private static ShadowSoundPool sonidos() {
        return shadowOf((SoundPool) ReflectionHelpers.getStaticField(Sonido.class, "soundPool"));
    }

    private static int fondo() {
        // This cast fails if the view's background is not a plain colour.
        return ((ColorDrawable) Principal.linterna.getBackground()).getColor();
    }

    private int imagen() {
        // Returns the resource id the current image was loaded from, which is compared with
        // R.drawable ids.
        return shadowOf(Principal.linterna.getDrawable()).getCreatedFromResId();
    }

    /** Playback runs until its thread has put back the picture and the text field. */
    private boolean reproduciendo() {
        // The play flag can clear before the thread restores the image and the field, so either
        // state still counts as playing. With no activity (principal null), only the flag is
        // checked.
        return Principal.play || principal != null && (imagen() == R.drawable.soson
                || imagen() == R.drawable.morseon || !principal.findViewById(R.id.textomorse).isEnabled());
    }

    /** Idles the main looper until playback ends, noting whether the torch and the white screen showed. */
    private void esperarFin(long maximoMs) throws InterruptedException {
        // Deadline; for example, 12000 ms is enough for a whole SOS.
        long fin = System.currentTimeMillis() + maximoMs;
        while (reproduciendo()) {
            // Fails the test instead of looping forever if playback never ends.
            assertTrue("playback did not end in time", System.currentTimeMillis() < fin);
            shadowOf(Looper.getMainLooper()).idle();
            // flash() returns null when the camera is closed; the constant is the receiver of
            // equals, so null compares as false.
            vioLuz |= Camera.Parameters.FLASH_MODE_TORCH.equals(flash());
            vioBlanco |= principal != null && fondo() == Color.WHITE;
            Thread.sleep(5);
        }
    }

    @After
    public void limpiar() throws InterruptedException {
        // Clearing the flag stops any running playback; the wait then lets its thread finish
        // before the next test.
        Principal.play = false;
        esperarFin(3000);
        Camara.encendido = false;
        // Releasing the camera leaves flash() null, so the next test starts with no open camera.
        Camara.cerrarCamara();
    }

    @Test
    public void arranque() {
        // Clearing the table makes the length check below prove that launching loads it again: 36
        // is 26 letters plus 10 digits.
        Morse.caracteres = null;
        abrir();
        assertTrue((principal.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(R.drawable.todooff, imagen());
        assertTrue(principal.findViewById(R.id.textomorse).isShown());
        assertEquals(36, Morse.caracteres.length);
        // Robolectric gives each test a fresh application, so this one launch leaves the counter
        // at 1.
        assertEquals(1, app.getSharedPreferences("apprater", 0).getInt("lanzamientos", 0));
    }

    @Test
    public void salirConDosPulsaciones() {
        abrir();
        principal.onBackPressed();
        assertEquals(app.getString(R.string.exit), ShadowToast.getTextOfLatestToast());
        assertFalse(principal.isFinishing());
        // The first press only shows the exit toast; the second one finishes the activity.
        principal.onBackPressed();
        assertTrue(principal.isFinishing());
    }

    @Test
    public void luzSeEnciendeYApaga() {
        abrir();
        tocar(ON_OFF);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash());
        assertEquals(R.drawable.luzon, imagen());
        assertEquals(Color.WHITE, fondo());
        assertTrue(sonidos().wasResourcePlayed(R.raw.click));
        tocar(ON_OFF);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash());
        assertEquals(R.drawable.todooff, imagen());
        assertFalse(Camara.encendido);
    }

    @Test
    public void sosSuenaYSePuedeParar() throws InterruptedException {
        abrir();
        tocar(SOS);
        assertEquals(R.drawable.soson, imagen());
        tocar(ON_OFF); // switching the light on is refused while SOS plays
        assertFalse(Camara.encendido);
        // A full SOS must end within 12 s, showing both the torch and the white screen along the
        // way.
        esperarFin(12000);
        assertTrue(vioLuz && vioBlanco);
        assertTrue(sonidos().wasResourcePlayed(R.raw.beepcorto) && sonidos().wasResourcePlayed(R.raw.beeplargo));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash());
        assertEquals(R.drawable.todooff, imagen());

        // A second SOS tap toggles the same flag back off.
        tocar(SOS);
        assertTrue(Principal.play);
        tocar(SOS);
        assertFalse(Principal.play);
        // Ending within 4 s proves the stop cut the SOS short.
        esperarFin(4000); // far less than a whole SOS
        assertEquals(R.drawable.todooff, imagen());

        tocar(SOS);
        tocar(TEXTO); // the text band stops SOS too, here with the field empty
        esperarFin(4000);
        assertEquals(R.drawable.todooff, imagen());
    }

    @Test
    public void textoSeTransmiteEnMorse() throws InterruptedException {
        abrir();
        EditText campo = principal.findViewById(R.id.textomorse);
        tocar(TEXTO); // an empty field starts nothing
        assertFalse(Principal.play);
        assertTrue(campo.isEnabled());

        // Three characters; the later assertion expects the cursor at 3, the end of this text.
        campo.setText("é 5");
        tocar(TEXTO);
        assertFalse(campo.isEnabled());
        assertEquals(R.drawable.morseon, imagen());
        tocar(ON_OFF); // ignored during text playback
        assertFalse(Camara.encendido);
        esperarFin(6000);
        assertTrue(vioLuz);
        // é plays as E, one dot; the space is skipped; 5 is five dots.
        assertEquals(6, sonidos().getResourcePlaybacks(R.raw.beepcorto).size());
        assertEquals(3, campo.getSelectionStart());
        assertTrue(campo.isEnabled());
        assertEquals(R.drawable.todooff, imagen());

        // Trace: 6 earlier dots, plus 1 from the first thread before it gives way, plus 2 from the
        // restarted thread, gives 9.
        campo.setText("ee"); // stopped and started again at once: the first thread gives way
        tocar(TEXTO);
        Thread.sleep(200);
        tocar(TEXTO);
        tocar(TEXTO);
        esperarFin(4000);
        assertEquals(6 + 1 + 2, sonidos().getResourcePlaybacks(R.raw.beepcorto).size());

        // Eight dots would take longer, but the field must be enabled again within 2 s of the
        // stop.
        campo.setText("eeeeeeee"); // a stop skips the rest of the text
        tocar(TEXTO);
        tocar(TEXTO);
        esperarFin(2000);
        assertTrue(campo.isEnabled());
    }

    @Test
    public void segundoPlano() {
        // Automatic brightness is set first, so the switch to manual on launch and its restoring
        // on destroy can both be observed.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        abrir();
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
        NotificationManager notificaciones = app.getSystemService(NotificationManager.class);
        // The light is switched on and then off, so pausing must start no service, post no
        // notification and leave the camera closed.
        tocar(ON_OFF);
        tocar(ON_OFF);
        controlador.pause();
        assertNull(shadowOf(principal).getNextStartedService());
        assertEquals(0, shadowOf(notificaciones).size());
        assertNull(flash());

        controlador.resume();
        // With the light left on, pausing starts Servicio and posts one notification whose action
        // reopens Principal, while the torch stays lit.
        tocar(ON_OFF);
        controlador.pause();
        assertEquals(Servicio.class.getName(), shadowOf(principal).getNextStartedService().getComponent().getClassName());
        assertEquals(1, shadowOf(notificaciones).size());
        Notification notificacion = shadowOf(notificaciones).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.titulo_noti), notificacion.extras.getCharSequence(Notification.EXTRA_TEXT));
        Intent vuelta = shadowOf(notificacion.actions[0].actionIntent).getSavedIntent();
        assertEquals(Principal.class.getName(), vuelta.getComponent().getClassName());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, flash());

        // Destroying the activity removes the notification, releases the camera and restores
        // automatic brightness.
        controlador.stop().destroy();
        assertEquals(0, shadowOf(notificaciones).size());
        assertNull(flash());
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1));
    }

    @Test
    public void hiloCapturaSinPantalla() throws InterruptedException {
        // Builds what the playback thread needs without any activity, so reproduciendo watches
        // only the play flag here.
        new Sonido(app);
        Morse.cargarCodigos();
        Morse.cargarCaracteres();
        // One string per character: t is a single dash and e a single dot.
        Principal.frase = new String[] {"t", "e"};
        Principal.play = true;
        Morse.hiloCaptura();
        esperarFin(5000);
        assertTrue(vioLuz);
        assertTrue(sonidos().wasResourcePlayed(R.raw.beeplargo) && sonidos().wasResourcePlayed(R.raw.beepcorto));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, flash());

        // Expected dots: 1 from the first phrase, 1 before the restart and 2 from the new thread,
        // so 4 in total.
        Principal.frase = new String[] {"e", "e"}; // stopped and started again at once
        Principal.play = true;
        Morse.hiloCaptura();
        Thread.sleep(200);
        // The flag is cleared and set back at once, yet the count expects the old thread to play
        // nothing more.
        Principal.play = false;
        Principal.play = true;
        Morse.hiloCaptura();
        esperarFin(4000);
        assertEquals(1 + 1 + 2, sonidos().getResourcePlaybacks(R.raw.beepcorto).size());
    }

    @Test
    public void tablasDeMorse() {
        // Expected codes in table order: A to Z, then 0 to 9.
        String[] codigos = {".-", "-...", "-.-.", "-..", ".", "..-.", "--.", "....", "..", ".---", "-.-", ".-..",
            "--", "-.", "---", ".--.", "--.-", ".-.", "...", "-", "..-", "...-", ".--", "-..-", "-.--", "--..",
            "-----", ".----", "..---", "...--", "....-", ".....", "-....", "--...", "---..", "----."};
        Morse.cargarCodigos();
        Morse.cargarCaracteres();
        for (int d = 0; d < 36; d++) {
            StringBuilder codigo = new StringBuilder();
            // Each row holds 0 for a dot and any other value for a dash, ended by 2. For example,
            // row 0 holds 0, 1, 2, giving ".-".
            for (int x = 0; Morse.codigos[d][x] != 2; x++) {
                codigo.append(Morse.codigos[d][x] == 0 ? '.' : '-');
            }
            // Index d follows letters then digits, so d = 26 gives '0'.
            String caracter = String.valueOf("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(d));
            assertEquals(caracter, Morse.caracteres[d]);
            // The character is the failure message, naming which entry is wrong.
            assertEquals(caracter, codigos[d], codigo.toString());
        }
    }
}
