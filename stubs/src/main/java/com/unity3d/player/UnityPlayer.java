// Stand-in for Unity's player, the host engine that loads this library: it is not rebuilt here.
// Whoever plays the host sets currentActivity; each message to the game is logged under "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Only logs, whereas Unity delivers the message to the object.
        Log.i("Unity", gameObject + " " + methodName + " " + message);
    }
}
