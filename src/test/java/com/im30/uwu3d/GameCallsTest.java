package com.im30.uwu3d;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameCallsTest extends LaunchedApp {

    @Test
    public void sdkInitAnswersThroughTheGivenListener() {
        activity.SDKInit();
        assertEquals("OnSDKInit {\"platform\":\"1\"}", toGame.get(toGame.size() - 1));
    }
}
