package com.torvalio.lightsosmorse;

import android.hardware.Camera;

/**
 * The torch, through the flash of the back camera. Static and synchronized, because the main
 * thread and the playback threads both call it.
 */
public class Camara {

    // Steady-light state: Principal sets and reads it, the playback threads leave it alone.
    public static boolean encendido = false;
    private static Camera camara = null;

    public static synchronized void linterna(boolean encender) {
        if (camara == null) {
            if (!encender) {
                return;
            }
            camara = Camera.open();
            // Many phones light the torch only while the preview runs.
            camara.startPreview();
        }
        Camera.Parameters parametros = camara.getParameters();
        parametros.setFlashMode(encender ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camara.setParameters(parametros);
    }

    public static synchronized void cerrarCamara() {
        if (camara != null) {
            camara.stopPreview();
            camara.release();
            camara = null;
        }
    }
}
