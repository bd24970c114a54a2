/*
 * Stand-in for the Unity engine's message entry (the engine is not on this machine): a message to
 * a game object is printed on standard output, where the game console shows it.
 */
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
