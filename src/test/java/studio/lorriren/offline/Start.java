/*
 * The start: Robolectric stands in for the device and hosts the real MainActivity, then this prints
 * the page it opened and the index.html that the activity's own WebViewClient serves for it. Run it
 * with: mvn -q test -Dtest=Start
 */
package studio.lorriren.offline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class Start {
    /** The WebView that MainActivity puts inside its root layout. */
    static WebView page(Activity activity) {
        return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    /** A main-frame GET of the given address, as the WebView hands it to its client. */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void open() throws Exception {
        WebView page = page(Robolectric.buildActivity(MainActivity.class).setup().get());
        String url = shadowOf(page).getLastLoadedUrl();
        WebResourceResponse served = shadowOf(page).getWebViewClient().shouldInterceptRequest(page, request(url));
        System.out.println("Opened " + url + ": " + served.getMimeType() + ", " + served.getData().readAllBytes().length + " bytes");
    }
}
