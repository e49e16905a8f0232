/*
 * An Activity that runs a torch screen and sends touches to three stacked bands at screen center:
 * on/off, SOS, and playing the typed text as Morse code. SOS and text playback share the static
 * frase and play with a thread in hiloCaptura. That thread pulses Camara and sends codes 0 to 5 to
 * refrescoPantalla, so that all view changes happen on the UI thread. onPause starts Servicio and
 * posts an ongoing notification while the torch or playback is active, and otherwise calls
 * Camara.cerrarCamara. onDestroy closes the camera and puts back the brightness mode that onCreate
 * changed.
 */
package com.torvalio.lightsosmorse;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

public class Principal extends Activity {


    /**
     * Static so that refrescoPantalla can reach it. It is set in onCreate, before any message can
     * be sent.
     */
    public static ImageView linterna;
    /**
     * One-character strings, replaced by each SOS or text tap. A running thread keeps its own
     * reference to the array it started with.
     */
    public static String[] frase;
    /**
     * True only while a typed text plays. It blocks the on/off and SOS bands, and the current
     * thread clears it when it ends.
     */
    private boolean morse = false;
    /**
     * Set true by a tap just before a thread starts. It is cleared by a second tap or by the
     * current thread when it ends, and the thread checks it before each character and each symbol.
     */
    public static boolean play = false;
    private int actionTouch;
    private int x;
    private int y;
    private int ancho;
    private int alto;
    /**
     * Written by the playback thread and read on the UI thread when message 4 arrives. It counts
     * characters of the trimmed text.
     */
    private int cursor = 0;
    private EditText textoMorse;
    private NotificationManager notificationManager;
    private Notification.Builder notificacion;
    /**
     * Set by the first back press and reset only in onResume, so it never expires by time.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private Sonido sonido;
    // Brightness mode that the device had at start, put back in onDestroy; -1 when it was not changed.
    private int modoBrillo = -1;
    /**
     * The newest playback thread. An older one that is still finishing stops and leaves play, the
     * mode and the views to it.
     */
    private static Thread hilo;
    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs there. 1
     * and 0 flash the view white or grey. 2 and 3 set the off or on image. 4 moves the text cursor
     * and 5 enables the text field. Other codes are ignored.
     */
    public Handler refrescoPantalla = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 1) {
                linterna.setBackgroundColor(Color.WHITE);

            } else if (msg.what == 0) {
                linterna.setBackgroundColor(Color.rgb(54, 54, 54));
            } else if (msg.what == 2) {
                linterna.setImageResource(R.drawable.todooff);
                linterna.setBackgroundColor(Color.rgb(54, 54, 54));
            } else if (msg.what == 3) {
                linterna.setImageResource(R.drawable.luzon);
                linterna.setBackgroundColor(Color.WHITE);
            } else if (msg.what == 4) {
                // Reads cursor when the message is handled, not when it was sent, so a later value
                // may already be in place.
                textoMorse.setSelection(cursor);
            } else if (msg.what == 5) {
                textoMorse.setEnabled(true);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window win = getWindow();
        win.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Placed before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        WindowManager.LayoutParams lp = win.getAttributes();
        // 1F sets full brightness for this window only. The putInt call below switches the
        // device-wide brightness mode to manual until onDestroy.
        lp.screenBrightness = 1F;
        getWindow().setAttributes(lp);
        try {
            // Saves the current mode, or manual if none is set, so that onDestroy can put it back.
            modoBrillo = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        } catch (SecurityException e) {
            // Without the settings permission only this window's brightness is raised.
            modoBrillo = -1;
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_principal);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        @SuppressWarnings("deprecation")
        Display display = wm.getDefaultDisplay();

        // Screen size in pixels, used only to work out the touch bands in onTouchEvent.
        ancho = display.getWidth();
        alto = display.getHeight();

        // Para saber cuantas veces abres
        AppRater.onStart(this);

        // Mostramos la ventana cuando procede
        AppRater.showRateDialogIfNeeded(this);

        // Instancia para sonido
        sonido = new Sonido(this);

        linterna = findViewById(R.id.linterna);
        linterna.setBackgroundColor(Color.rgb(54, 54, 54));

        textoMorse = findViewById(R.id.textomorse);
        textoMorse.setLines(1);
        textoMorse.setMaxLines(1);
        textoMorse.setSingleLine();

        // Cargamos los códigos en un array [36][6] (26 letras del diccionario y 10 números)
        Morse.cargarCodigos();

        // Cargamos los carecteres en el array.
        Morse.cargarCaracteres();

        // The action opens the intent that launched this activity, so tapping it returns here.
        Intent intent = getIntent();
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificacion = new Notification.Builder(this)
                .setContentText(getString(R.string.titulo_noti))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(Notification.PRIORITY_MAX)
                .addAction(0, getString(R.string.descrip_noti), pIntent)
                .setWhen(0)
                .setAutoCancel(true);
        // An ongoing notification cannot be swiped away, so it stays until cancelAll runs in
        // onResume's next onPause or in onDestroy.
        notificacion.setOngoing(true);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes any earlier notification first, so at most one is shown.
        notificationManager.cancelAll();
        // The camera stays open in the background only while the torch is on or playback runs.
        if (Camara.encendido || play) {
            startService(new Intent(this, Servicio.class));
            notificationManager.notify(0, notificacion.build());
        } else {
            Camara.cerrarCamara();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        doubleBackToExitPressedOnce = false;
        // Rebuilds both tables. A running thread picks up the new arrays at its next lookup.
        Morse.cargarCodigos();
        Morse.cargarCaracteres();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Camara.cerrarCamara();
        notificationManager.cancelAll();
        if (modoBrillo != -1) {
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, modoBrillo);
        }
    }


    @Override
    public void onBackPressed() {
        // The first press only shows a toast, and the second press leaves.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
        } else {
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getString(R.string.exit), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Example: "Hola " becomes ["H", "o", "l", "a"]. Empty or all-space text gives an empty array,
     * so a thread started with it plays nothing.
     */
    private void obtenerTexto() {


        char[] texto = eliminarCaracteresRaros(this.textoMorse.getText().toString()).trim().toCharArray();

        int tamano = texto.length;
        frase = new String[0];

        if (tamano > 0) {

            frase = new String[tamano];

            for (int t = 0; t < tamano; t++) {// contenido del texto
                frase[t] = String.valueOf(texto[t]);
            }
        }

    }

    /**
     * Each character of original is replaced by the character at the same index in ascii, so both
     * strings must keep equal lengths. Any other character passes through unchanged and is later
     * skipped during playback.
     */
    private String eliminarCaracteresRaros(String s)
    {
        String original = "áàäéèëíìïóòöúùüñÁÀÄÉÈËÍÌÏÓÒÖÚÙÜÑçÇ";
        String ascii = "aaaeeeiiiooouuunAAAEEEIIIOOOUUUNcC";
        String output = s;
        for (int i=0; i<original.length(); i++) {
            output = output.replace(original.charAt(i), ascii.charAt(i));
        }
        return output;
    }

    @Override
    public boolean onTouchEvent(MotionEvent evento) {

        actionTouch = evento.getAction();
        x = (int) evento.getX();
        y = (int) evento.getY();


        // Only ACTION_DOWN counts, inside a column within ancho/10 of the center. For example,
        // with ancho 1080 the column is 432 < x < 648.
        if (actionTouch == MotionEvent.ACTION_DOWN && (x > ancho / 2 - ancho / 10 && x < ancho / 2 + ancho / 10)) {


            // With alto 1920 this band is 960 < y < 1134, since alto/11 = 174. The other bands
            // start at alto/1.65 and alto/1.45 and use the same height.
            if (y > alto / 2 && y < alto / 2 + alto / 11) { // On/Off
                // The torch turns off only when it is on and no text plays, and turns on only when
                // nothing plays.
                if (Camara.encendido && !morse) {
                    Sonido.playClick();
                    linterna.setBackgroundColor(Color.rgb(54, 54, 54));
                    linterna.setImageResource(R.drawable.todooff);
                    Camara.linterna(false);
                    Camara.encendido = false;
                } else if (!play && !morse) {
                    Sonido.playClick();
                    linterna.setBackgroundColor(Color.WHITE);
                    linterna.setImageResource(R.drawable.luzon);
                    Camara.linterna(true);
                    Camara.encendido = true;
                }

            } else if (y > alto / 1.65 && y < alto / 1.65 + alto / 11) { // Sos

                // Ignored during text playback. The tap toggles: it stops a running playback or
                // starts a new one.
                if (!morse) {
                    // Replaced even when the tap stops playback. The running thread keeps using
                    // the array it already holds.
                    frase = new String[3];
                    frase[0] = "s";
                    frase[1] = "o";
                    frase[2] = "s";
                    if (play) {
                        play = false;
                    } else {
                        play = true;
                        hiloCaptura();
                    }
                    // Set even when stopping. The thread's final message 2 or 3 then replaces the
                    // image.
                    linterna.setImageResource(R.drawable.soson);
                }


            } else if (y > alto / 1.45 && y < alto / 1.45 + alto / 11) { // Texto
                // Runs even when this tap only stops playback, which overwrites frase.
                obtenerTexto();
                if (play) {
                    play = false;
                } else if (this.textoMorse.getText().length() > 0) {
                    // Stays disabled until the thread sends message 5.
                    textoMorse.setEnabled(false);
                    play = true;
                    morse = true;
                    cursor = 0;
                    textoMorse.setSelection(cursor);
                    hiloCaptura();
                    linterna.setImageResource(R.drawable.morseon);
                }
            }

        }

        return true;
    }


    /**
     * Works like Morse.hiloCaptura, but also flashes the screen and moves the text cursor through
     * refrescoPantalla, and resets the mode at the end.
     */
    public void hiloCaptura() {
        Thread hiloFrase = new Thread() {


            public void run() {
                // Its own reference, as a later tap puts a new, maybe shorter, array in frase.
                String[] frase = Principal.frase;
                for (int t = 0; t < frase.length && play && hilo == this; t++) { // Array del contenido de las letras

                    for (int d = 0; d < 36; d++) {

                        if (frase[t].compareToIgnoreCase(Morse.caracteres[d]) == 0) {

                            for (int x = 0; x < 6; x++) { // crea el flash del array que contiene el codigo

                                if (Morse.codigos[d][x] < 2 && play && hilo == this) {

                                    if (Morse.codigos[d][x] == 1) {
                                        if (!Sonido.mute) {
                                            Sonido.playBeepLargo();
                                        }
                                        // Message 1 is sent before the torch goes on and message 0
                                        // after it goes off, so the screen flash follows the
                                        // pulse.
                                        refrescoPantalla.sendEmptyMessage(1);
                                        Camara.linterna(true);
                                        try {
                                            sleep(Morse.duracionLargo);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        refrescoPantalla.sendEmptyMessage(0);
                                        Camara.linterna(false);
                                        try {
                                            sleep(300);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                    } else if (Morse.codigos[d][x] == 0) {
                                        if (!Sonido.mute) {
                                            Sonido.playBeepCorto();
                                        }
                                        refrescoPantalla.sendEmptyMessage(1);
                                        Camara.linterna(true);
                                        try {
                                            sleep(Morse.duracionCorto);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        refrescoPantalla.sendEmptyMessage(0);
                                        Camara.linterna(false);
                                        try {
                                            sleep(300);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                } else {
                                    break;
                                }


                            }
                            // After each matched character the cursor moves past it. Unmatched
                            // characters are passed over at the next match, since t + 1 counts
                            // them too.
                            if (morse) {
                                cursor = t + 1;
                                refrescoPantalla.sendEmptyMessage(4);
                            }

                            try {
                                sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }

                // A newer playback has taken over play, the mode and the views.
                if (hilo != this) {
                    return;
                }
                // play and morse are cleared from this thread, and the views are reset only
                // through messages.
                play = false;
                if (morse) {
                    morse = false;
                }
                // The final image matches the torch state: 3 for the on image, 2 for the off
                // image.
                if (Camara.encendido) {
                    refrescoPantalla.sendEmptyMessage(3);
                } else {
                    refrescoPantalla.sendEmptyMessage(2);
                }
                refrescoPantalla.sendEmptyMessage(5);
            }
        };
        hilo = hiloFrase;
        hiloFrase.start();
    }

}
