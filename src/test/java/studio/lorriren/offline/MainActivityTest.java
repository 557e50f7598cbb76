/*
 * Robolectric tests of MainActivity, each starting from a freshly created activity with its
 * WebView found and its Records bridge fetched in start(). They check that the page loads the
 * asset index over the appassets host and that the WebViewClient serves and admits only that
 * address. They also check that the bridge stores JSON, refreshes the page and runs the image
 * picker. The helpers chain: pick starts the picker, stored writes an image through the media
 * provider, and avatarFor feeds a picked address back and polls for the JavaScript result. Back
 * presses and lifecycle calls are checked as they reach the page.
 */
package studio.lorriren.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.json.JSONArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    /**
     * The one address the activity loads, and the only one its client serves with content or lets
     * the WebView navigate to.
     */
    private static final String INDEX = "https://appassets.androidplatform.net/index.html";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView page;
    private MainActivity.Records records;

    @Before
    public void start() {
        // setup() drives create, start and resume, so the WebView is already built and has loaded
        // its first page when each test begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = Start.page(activity);
        // The bridge is looked up by the name the page uses; the cast fails if the activity
        // registered a different type under that name.
        records = (MainActivity.Records) shadowOf(page).getJavascriptInterface("Records");
    }

    /**
     * Calls the client directly with a synthetic main-frame GET, so no network or real WebView is
     * involved.
     */
    private WebResourceResponse serve(String url) {
        return shadowOf(page).getWebViewClient().shouldInterceptRequest(page, Start.request(url));
    }

    @Test
    public void startLoadsIndexWithBridge() {
        assertEquals(INDEX, shadowOf(page).getLastLoadedUrl());
        assertNotNull(records);
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertFalse(page.getSettings().getAllowFileAccess());
    }

    @Test
    public void servesIndexFromAssets() throws Exception {
        WebResourceResponse index = serve(INDEX);
        assertEquals("text/html", index.getMimeType());
        assertEquals("UTF-8", index.getEncoding());
        // The served index calls Records.load(), which shows the page reads its stored data
        // through the bridge.
        assertTrue(new String(index.getData().readAllBytes(), "UTF-8").contains("Records.load()"));
    }

    @Test
    public void refusedRequestsGetEmpty404() throws Exception {
        // Foreign host, plain http, a path with "..", a non-html file and an absent asset: each
        // must get a 404 with an empty body rather than a null response.
        for (String url : new String[] {"https://example.com/index.html", "http://appassets.androidplatform.net/index.html",
                "https://appassets.androidplatform.net/../index.html", "https://appassets.androidplatform.net/index.txt",
                "https://appassets.androidplatform.net/missing.html"}) {
            WebResourceResponse refused = serve(url);
            assertEquals(url, 404, refused.getStatusCode());
            assertEquals(url, 0, refused.getData().readAllBytes().length);
        }
    }

    @Test
    public void onlyIndexMayLoad() {
        WebViewClient client = shadowOf(page).getWebViewClient();
        // false lets the WebView load the index itself; true blocks navigation to any other
        // address, even on the same host.
        assertFalse(client.shouldOverrideUrlLoading(page, Start.request(INDEX)));
        assertTrue(client.shouldOverrideUrlLoading(page, Start.request("https://appassets.androidplatform.net/other.html")));
        assertTrue(client.shouldOverrideUrlLoading(page, Start.request("https://example.com/")));
    }

    @Test
    public void recordsSaveAndLoad() {
        // An empty store reads back as "{}", and a saved string reads back unchanged.
        assertEquals("{}", records.load());
        assertTrue(records.save("{\"records\":[{\"name\":\"Ada\",\"avatar\":\"\"}]}"));
        assertEquals("{\"records\":[{\"name\":\"Ada\",\"avatar\":\"\"}]}", records.load());
    }

    /** Asks for a pick under the given id and returns the picker that it started. */
    private Intent pick(int id) {
        records.pickAvatar(id);
        // Taking the next started activity consumes it, so each pick asserts on its own intent.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.intent.getAction());
        return picker.intent;
    }

    /** Writes the image through the media provider, as a gallery app would hold it. */
    private Uri stored(Bitmap image) throws Exception {
        // Inserting with empty values still yields a content address that the resolver can write
        // to.
        Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        try (OutputStream output = activity.getContentResolver().openOutputStream(uri)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        return uri;
    }

    /** Returns the picked address to the picker's request and waits for the value that reaches avatarResult. */
    private String avatarFor(int id, Uri picked) throws Exception {
        // The result is delivered against the same intent that pick returned, so it reaches the
        // matching request.
        shadowOf(activity).receiveResult(pick(id), Activity.RESULT_OK, new Intent().setData(picked));
        String prefix = "window.avatarResult?.(" + id + ",";
        // Polls up to 200 times at 50 ms, about 10 seconds, idling the main looper each time so
        // work posted to it runs and evaluates the callback.
        for (int wait = 0; wait < 200 && !String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).startsWith(prefix); wait++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String call = shadowOf(page).getLastEvaluatedJavascript();
        // The value reaches the page as a JavaScript string literal, which JSON reads the same way.
        return new JSONArray("[" + call.substring(prefix.length(), call.length() - 1) + "]").getString(0);
    }

    @Test
    public void pickedAvatarReturnsCentreCroppedWebp() throws Exception {
        // Green with red side bands that the centre crop of a 1200x800 image cuts away.
        Bitmap image = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.RED);
        // Clipping to x 200..1000 paints an 800-wide green band, exactly the centred 800x800
        // square of a 1200x800 image, so any red in the result would mean the crop was off.
        canvas.clipRect(200, 0, 1000, 800);
        canvas.drawColor(Color.GREEN);
        String url = avatarFor(7, stored(image));
        String prefix = "data:image/webp;base64,";
        assertTrue(url.startsWith(prefix));
        byte[] webp = Base64.decode(url.substring(prefix.length()), Base64.DEFAULT);
        Bitmap thumbnail = BitmapFactory.decodeByteArray(webp, 0, webp.length);
        assertEquals(320, thumbnail.getWidth());
        assertEquals(320, thumbnail.getHeight());
        // Samples the left edge, middle and right edge of the middle row; thresholds rather than
        // exact colours allow for lossy WebP.
        for (int x : new int[] {0, 160, 319}) {
            int pixel = thumbnail.getPixel(x, 160);
            assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 200 && Color.red(pixel) < 60);
        }
    }

    @Test
    public void unusableImagesGiveError() throws Exception {
        // A 330 by 10 image stored through the provider also comes back as "error".
        assertEquals("error", avatarFor(3, stored(Bitmap.createBitmap(330, 10, Bitmap.Config.ARGB_8888))));
        // A readable image given by file address, not through a content provider.
        File file = activity.getFileStreamPath("image.png");
        // Copies the provider's PNG bytes into the app's private file, so the same readable image
        // is offered by a file address instead.
        Files.copy(activity.getContentResolver().openInputStream(stored(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888))), file.toPath());
        assertEquals("error", avatarFor(6, Uri.fromFile(file)));
    }

    @Test
    public void cancelledAndSecondPicks() {
        // Id 4 holds the pending pick, so a second request under id 5 fails at once, and
        // cancelling the first returns an empty string for id 4.
        Intent picker = pick(4);
        records.pickAvatar(5);
        assertEquals("window.avatarResult?.(5,\"error\")", shadowOf(page).getLastEvaluatedJavascript());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals("window.avatarResult?.(4,\"\")", shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void noPickerGivesErrorAndFreesSlot() {
        // With activity checking on, starting an intent that no activity resolves fails, so the
        // pick reports an error; pick(9) afterwards proves the slot was released.
        shadowOf(activity.getApplication()).checkActivities(true);
        records.pickAvatar(8);
        assertEquals("window.avatarResult?.(8,\"error\")", shadowOf(page).getLastEvaluatedJavascript());
        shadowOf(activity.getApplication()).checkActivities(false);
        pick(9);
    }

    @Test
    public void refreshLoadsIndexAgain() {
        // Loading a blank page first makes the reload by refresh() observable.
        page.loadUrl("about:blank");
        records.refresh();
        assertEquals(INDEX, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void backAsksPageThenMovesTaskBack() {
        activity.onBackPressed();
        // The page's back handler is coerced to a boolean; "true" means the page handled it, while
        // "false" moves the task to the back.
        assertEquals("!!window.back?.()", shadowOf(page).getLastEvaluatedJavascript());
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void lifecycleReachesWebView() {
        // Each lifecycle step of the activity must be forwarded to the WebView.
        controller.pause();
        assertTrue(shadowOf(page).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(page).wasOnResumeCalled());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(page).wasDestroyCalled());
    }
}
