package net.garrimex.common;

/**
 * The settings of the customer-service screens: their colours, the invitation to rate, and the
 * address of the customer-service server.
 */
public class CustomConfig {
    /** The customer-service server. It must point at a reachable machine before a screen opens. */
    public static String serverAddress = "http://localhost:8080";

    public static class CommonSetting {
        public static String upperBackgroundColor = "#1F2A3C";
        public static float upperBackgroundAlpha = 0.92f;
        public static String textColor = "#FFFFFF";
        public static String interactElementTextColor = "#4FC3F7";
    }

    public static class InitSetting {
        public static String csInviteEvaluate = "How did our customer service do? Please rate it.";
    }
}
