package cn.jiguang.verifysdk.api;

import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Jiguang carrier one-click login SDK (not served): the login page's settings. The page
 * itself is the SDK's and is not drawn here; only the custom views are kept, each clicking through to
 * its JVerifyUIClickCallback.
 */
public class JVerifyUIConfig {

    private final List<View> customViews;

    private JVerifyUIConfig(List<View> customViews) {
        this.customViews = customViews;
    }

    public List<View> getCustomViews() {
        return customViews;
    }

    public static class Builder {
        private final List<View> customViews = new ArrayList<>();

        /**
         * Each styling setter ignores its arguments and returns the builder, whereas the real SDK
         * applies them to the authorization page.
         */
        public Builder setAuthBGImgPath(String path) { return this; }
        public Builder setNumberColor(int color) { return this; }
        public Builder setLogBtnText(String text) { return this; }
        public Builder setLogBtnTextColor(int color) { return this; }
        public Builder setLogBtnImgPath(String path) { return this; }
        public Builder setAppPrivacyColor(int baseColor, int protocolColor) { return this; }
        public Builder setPrivacyTextCenterGravity(boolean center) { return this; }
        public Builder setPrivacyCheckboxSize(int size) { return this; }
        public Builder setPrivacyTextSize(int size) { return this; }
        public Builder setPrivacyState(boolean checked) { return this; }
        public Builder setPrivacyNavColor(int color) { return this; }
        public Builder setUncheckedImgPath(String path) { return this; }
        public Builder setCheckedImgPath(String path) { return this; }
        public Builder setSloganTextColor(int color) { return this; }
        public Builder setLogoOffsetY(int offset) { return this; }
        public Builder setLogoImgPath(String path) { return this; }
        public Builder setLogoWidth(int width) { return this; }
        public Builder setLogoHeight(int height) { return this; }
        public Builder setSloganOffsetY(int offset) { return this; }
        public Builder setLogBtnOffsetY(int offset) { return this; }
        public Builder setLogBtnWidth(int width) { return this; }
        public Builder setNumberSize(int size) { return this; }
        public Builder setNumberTextBold(boolean bold) { return this; }
        public Builder setNumFieldOffsetY(int offset) { return this; }
        public Builder setNavTransparent(boolean transparent) { return this; }
        public Builder setPrivacyOffsetY(int offset) { return this; }
        public Builder setNeedCloseAnim(boolean need) { return this; }
        public Builder setNeedStartAnim(boolean need) { return this; }
        public Builder overridePendingTransition(int enterAnim, int exitAnim) { return this; }
        public Builder setDialogTheme(int width, int height, int offsetX, int offsetY, boolean isBottom) { return this; }
        public Builder setLoadingView(View view, Animation animation) { return this; }
        public Builder enableHintToast(boolean enable, Toast toast) { return this; }

        /**
         * finishFlag is ignored, and the view only gets a click listener; in the real SDK the view
         * is placed on the authorization page, which closes after the click when finishFlag is
         * true.
         */
        public Builder addCustomView(View view, boolean finishFlag, final JVerifyUIClickCallback callback) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onClicked(v.getContext(), v);
                }
            });
            customViews.add(view);
            return this;
        }

        public JVerifyUIConfig build() {
            return new JVerifyUIConfig(customViews);
        }
    }
}
