package cn.jiguang.verifysdk.api;

import android.content.Context;
import android.view.View;

/** Stand-in for the Jiguang carrier one-click login SDK (not served): a callback of JVerificationInterface. */
public interface JVerifyUIClickCallback {
    void onClicked(Context context, View view);
}
