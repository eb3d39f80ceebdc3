/*
 * Shows an About screen by reading a bundled HTML asset and loading it into a WebView with
 * JavaScript enabled. A bridge object is exposed to the page as "javaApi" and supplies HTML
 * snippets that depend on locale and build settings. The bridge also lets the page toggle debug
 * mode and close the screen. A progress dialog is shown just before loading, and the chrome client
 * advances it and dismisses it once the page reaches 100 percent. On teardown the WebView is
 * destroyed.
 */
package yo.host.ui.options;

import app.core.AppHost;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.activity.HostActivity;

import app.core2.Config;

import core.AppHolder;

import log.Logger;

import java.io.IOException;
import java.io.InputStream;

import app.util3.Utils;

import platform.Platform;

import i18n.Strings;

import ui.LayoutUtils;

import yo.app.R;
import yo.lib.mp.model.options.DebugOptions;
import yo.lib.mp.model.options.GeneralSettings;

@SuppressLint("SetJavaScriptEnabled")
public class AboutActivity extends HostActivity {
    private ProgressDialog progressDialog;
    private boolean destroyed;

    @Override
    protected void onHostCreate(Bundle savedInstanceState) {
        // If inflating the layout fails, the activity finishes at once instead of running on
        // without views. A link error is ignored silently, while any other exception is logged
        // first.
        try {
            setContentView(R.layout.about_activity);
        } catch (UnsatisfiedLinkError ignore) {
            finish();
            return;
        } catch (Exception e) {
            Logger.logException(e);
            finish();
            return;
        }
        View layout = findViewById(R.id.about_layout);
        LayoutUtils.apply(this, layout);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(Strings.get("About"));

        WebView webContentView = (WebView) findViewById(R.id.web_content);
        InputStream is = null;
        // An IOException only prints its trace here, so the stream stays null when it is handed to
        // readStreamAsString below.
        try {
            is = this.getAssets().open("about/about.html");
        } catch (IOException e) {
            e.printStackTrace();
        }
        String html = Utils.readStreamAsString(is);

        ProgressChromeClient progressChromeClient = new ProgressChromeClient();
        webContentView.setWebChromeClient(progressChromeClient);

        // Exposed to the page's scripts as "javaApi"
        JavaScriptBridge javaScriptBridge = new JavaScriptBridge(getApplicationContext());
        webContentView.getSettings().setJavaScriptEnabled(true);
        webContentView.addJavascriptInterface(javaScriptBridge, "javaApi");
        // setForceDarkAllowed exists only from API 29 (Q), so older devices skip the night-mode
        // darkening.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (getResources().getBoolean(R.bool.isNightMode)) {
                webContentView.setForceDarkAllowed(true);
            }
        }

        // The dialog is shown before loading starts; ProgressChromeClient is what updates it and
        // eventually closes it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(Strings.get("Please wait..."));
        progressDialog.setProgress(0);
        progressDialog.show();

        // The base URL is the asset's own path, so relative links and resources in the HTML
        // resolve inside the about asset folder.
        webContentView.loadDataWithBaseURL("file:///android_asset/about/about.html", html, "text/html", "utf-8", null);
    }

    @Override
    protected void onPreDestroy() {
        destroyed = true;

        WebView webContentView = (WebView) findViewById(R.id.web_content);
        if (webContentView != null) webContentView.destroy();
    }

    public AboutActivity() {
        super(AppHost.getInstance().taskRunner);
    }

    private final class JavaScriptBridge {
        public JavaScriptBridge(Context context) {

        }

        @JavascriptInterface
        public String getFacebookString() {
            // An empty string lets the page insert nothing when the social link is hidden.
            return Strings.isFacebookHidden() ? "" : "Follow the project: <a href=\"http://social.example/weatherapp\" target=\"_blank\">social.example/weatherapp</a><br/>\n";
        }

        @JavascriptInterface
        public String getMessageFromRussia() {
            return Strings.isRussian() ? "Сделано в России, с любовью." : "Made in Russia with Love.";
        }

        @JavascriptInterface
        public String getForPdaString() {
            return Strings.isRussian()
                    ? "Задайте нам вопрос или сообщите о проблеме.\n"
                    + "<a href=\"http://forum.example/index.php?showtopic=1\" target=\"_blank\">"
                    + "Погода на форуме</a><br/>\n<br/>\n"
                    : "";
        }

        @JavascriptInterface
        public String getBuildVersion() {
            // In debug mode the client id is appended after a line break, e.g.
            // "<version>\n<br/>cid=<id>".
            String out = Platform.FeatureFlags.getVersionName();
            if (Config.debugMode) {
                out += "\n<br/>cid=" + GeneralSettings.getClientId();
            }
            return out;
        }

        @JavascriptInterface
        public void enableDebug() {
            // The flag is flipped on the thread controller, so each call inverts it, and two calls
            // restore the original value. finish() runs immediately, without waiting for the
            // posted work.
            AppHolder.getInstance().getThreadController().post(() -> {
                DebugOptions options = DebugOptions.INSTANCE;
                options.setDebugMode(!options.isDebugMode());
                return null;
            });

            finish();
        }
    }

    private final class ProgressChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView webView, int percent) {
            // percent runs from 0 to 100; only the final 100 dismisses the dialog.
            progressDialog.setProgress(percent);
            if (percent == 100) {
                progressDialog.dismiss();
            }
            super.onProgressChanged(webView, percent);
        }
    }
}
