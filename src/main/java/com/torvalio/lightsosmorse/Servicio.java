package com.torvalio.lightsosmorse;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by Principal.onPause while the light is on or playback runs. Being started keeps the
 * process, and with it the torch and the playback thread, alive in the background.
 */
public class Servicio extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
