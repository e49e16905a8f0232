/*
 * Loads three short sounds into one SoundPool shared through static fields, and plays each one
 * through a static method. The constructor must run before any play call; Principal does this in
 * onCreate, and a new instance replaces the pool and the sample IDs. Each play method reloads its
 * sample when play returns 0, and ignores any exception.
 */
package com.torvalio.lightsosmorse;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class Sonido {

    /**
     * Read by callers before the beeps. The play methods themselves ignore it, and playClick is
     * called without checking it.
     */
    public static boolean mute = false;
    private static SoundPool soundPool = null;
    private static Context miContext;
    private static int idBeepCorto;
    private static int idBeepLargo;
    private static int idClick;
    private static int beepCorto;
    private static int beepLargo;
    private static int click;

    public Sonido(Context context) {
        miContext = context;
        // Up to 15 streams can play at once on the music stream.
        soundPool = new SoundPool(15, AudioManager.STREAM_MUSIC, 0);
        // load returns sample IDs, kept in beepLargo, beepCorto and click. The idBeep fields hold
        // the stream IDs that play returns.
        beepLargo = soundPool.load(context, R.raw.beeplargo, 0);
        beepCorto = soundPool.load(context, R.raw.beepcorto, 0);
        click = soundPool.load(context, R.raw.click, 0);
    }

    /**
     * Any exception is ignored, including a NullPointerException when no Sonido was built yet, and
     * the beep is then skipped.
     */
    public static void playBeepLargo(){
        try {
            // play returns 0 when the sound could not play, for example while it is still loading.
            // The sample is then unloaded and loaded again under a new ID, and this beep stays silent.
            idBeepLargo = soundPool.play(beepLargo, 0.99f, 0.99f, 0, 0, 1f);
            if (idBeepLargo == 0) {
                soundPool.unload(beepLargo);
                beepLargo = soundPool.load(miContext, R.raw.beeplargo, 1);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Same handling as playBeepLargo, for the short sample.
     */
    public static void playBeepCorto(){
        try {
            idBeepCorto = soundPool.play(beepCorto, 0.99f, 0.99f, 0, 0, 1f);
            if (idBeepCorto == 0) {
                soundPool.unload(beepCorto);
                beepCorto = soundPool.load(miContext, R.raw.beepcorto, 1);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Same handling as playBeepLargo, for the click sample.
     */
    public static void playClick(){
        try {
            idClick = soundPool.play(click, 0.99f, 0.99f, 0, 0, 1f);
            if (idClick == 0) {
                soundPool.unload(click);
                click = soundPool.load(miContext, R.raw.click, 1);
            }
        } catch (Exception e) {

        }
    }
}
