package cn.jiguang.verifysdk.api;

import android.content.Context;

/**
 * Stand-in for the Jiguang carrier one-click login SDK, a sign-in service that is not served here.
 * No carrier answers: init succeeds (8000), pre-login fails (7001), verification is unavailable and
 * login fails (6001) — until a test hands it a token with {@link #setCarrierToken}, after which
 * pre-login answers 7000, verification is available and login answers 6000 with that token.
 */
public class JVerificationInterface {

    private static String carrierToken;
    private static JVerifyUIConfig customUIConfig;

    /** For tests only: the token the carrier would give, or null for no carrier. */
    public static void setCarrierToken(String token) {
        carrierToken = token;
    }

    /** The config last set with setCustomUIWithConfig, so its custom views can be pressed. */
    public static JVerifyUIConfig getCustomUIConfig() {
        return customUIConfig;
    }

    /**
     * Empty: unlike the real SDK, no debug logging is turned on.
     */
    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context, RequestCallback<String> callback) {
        callback.onResult(8000, "init success");
    }

    public static void preLogin(Context context, int timeout, PreLoginListener listener) {
        if (carrierToken != null) {
            listener.onResult(7000, "preLogin success");
        } else {
            listener.onResult(7001, "preLogin failed: no carrier");
        }
    }

    public static void clearPreLoginCache() {
    }

    public static boolean checkVerifyEnable(Context context) {
        return carrierToken != null;
    }

    public static void setCustomUIWithConfig(JVerifyUIConfig config) {
        customUIConfig = config;
    }

    /**
     * Context and settings are ignored and no authorization page opens, unlike the real SDK, which
     * shows its one-click login page first.
     */
    public static void loginAuth(Context context, Object settings, VerifyListener listener) {
        if (carrierToken != null) {
            listener.onResult(6000, carrierToken, "CM");
        } else {
            listener.onResult(6001, "fetch loginToken failed: no carrier", "");
        }
    }
}
