/*
 * Holds an eagerly built singleton and two public static slots, a Vibrator and a MediaPlayer, that
 * start null and that any code may set.
 */
package com.tornebex.kolonglimmer.util;

import android.media.MediaPlayer;
import android.os.Vibrator;

public class DisconnectAlarmManager {
    private static DisconnectAlarmManager ourInstance = new DisconnectAlarmManager();
    public static Vibrator vibe = null;
    public static MediaPlayer player = null;

    public static DisconnectAlarmManager getInstance() {
        return ourInstance;
    }

    private DisconnectAlarmManager() {
    }
}
