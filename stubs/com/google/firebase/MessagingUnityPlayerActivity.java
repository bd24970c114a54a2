/*
 * Stand-in for Firebase Messaging's Unity activity (not on this machine): the Unity activity and
 * nothing more.
 */
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
