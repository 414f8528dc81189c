/*
 * Checks the installed WebView provider two seconds after start-up, on the main thread. If the
 * provider is the WebView or Chrome package with a version code below a fixed limit, it shows a
 * blocking dialog that sends the user to that package's store page. Analytics events record when
 * the dialog is shown and when its button is pressed.
 */
package bini.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.webkit.WebViewCompat;

import com.mimelio.acad.drawing.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

public class WebViewChecker extends CordovaPlugin {

  private static final String TAG = "WebViewChecker";

  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    Log.i(TAG, "Initialize plugin");
    // Run the check two seconds after start-up
    new Handler(Looper.getMainLooper()).postDelayed(this::getCurrentWebViewPackageInfo, 2000);
  }

  public void getCurrentWebViewPackageInfo() {
    try {
      Context context = cordova.getContext();

      PackageInfo packageInfo = WebViewCompat.getCurrentWebViewPackage(context);
      // With no provider package there is nothing to compare, so the check ends silently.
      if ( packageInfo == null ) {
        return;
      }

      String packageName = packageInfo.packageName;
      String versionName = packageInfo.versionName;
      int versionCode = packageInfo.versionCode;

      // && binds tighter than ||, so each version limit applies only to its own package, and any
      // other provider package never triggers the dialog.
      if ((packageName.equals("com.google.android.webview") && versionCode < 349710065)
        || packageName.equals("com.android.chrome") && versionCode < 349710017) {
        // installed version is outdated
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // The dialog cannot be cancelled, so the button is the only way out, and pressing it also
        // closes the app.
        alertDialogBuilder
          .setMessage(R.string.webview_checker_text)
          .setTitle(R.string.webview_checker_title)
          .setCancelable(false)
          .setPositiveButton(R.string.webview_checker_button, (dialog, which) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The analytics call and the store launch each swallow their own failures, so
            // finishAffinity still runs when no app can open the market link.
            try {
              Bundle params = new Bundle();
              params.putString("action", "click");
              params.putString("package", packageName);
              params.putString("version", versionName );
              firebaseAnalytics.logEvent("app_sk_requestWebViewUpdate", params);
            } catch (Exception ignored) {}
            try {
              context.startActivity(intent);
            } catch (Exception ignored) {}
            cordova.getActivity().finishAffinity();
          });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        Bundle params = new Bundle();
        params.putString("action", "show");
        params.putString("package", packageName);
        params.putString("version", versionName );
        firebaseAnalytics.logEvent("app_sk_requestWebViewUpdate", params);
      }
    } catch (NullPointerException ex) {
      ex.printStackTrace();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
