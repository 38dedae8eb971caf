package cn.jiguang.verifysdk.api;

/** Stand-in for the Jiguang carrier one-click login SDK (not served): a callback of JVerificationInterface. */
public interface PreLoginListener {
    void onResult(int code, String message);
}
