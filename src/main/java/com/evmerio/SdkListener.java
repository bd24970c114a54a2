package com.evmerio;

/**
 * Implemented by the game and handed in through MainActivity.SDKAddListener; SdkManager sends the
 * native side's results and events through it.
 */
public interface SdkListener {
    void SendDataToGame(String name, String msg);

    Object GetDataFromGame(String name, String param);
}
