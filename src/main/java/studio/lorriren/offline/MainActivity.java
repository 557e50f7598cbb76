/*
 * Hosts one web page in a WebView and serves each of its requests from the app's bundled assets
 * under a fixed https host, so the page reaches neither the network nor local files. The page
 * calls into Java through the Records bridge to read and write one JSON text file, reload itself,
 * or ask for an avatar image. An avatar request opens a system picker and returns through
 * onActivityResult. The image is then shrunk to a square WebP data URL on a worker thread and
 * passed to the page's avatarResult function. pendingAvatar links these steps and allows one pick
 * at a time.
 */
package studio.lorriren.offline;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.AtomicFile;
import android.util.Base64;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * resource() refuses any other host, and the navigation filter allows only this host's
     * index.html.
     */
    private static final String HOST = "appassets.androidplatform.net";
    /**
     * Lets onActivityResult recognise the avatar picker's result among other results.
     */
    private static final int PICK_AVATAR = 12;

    private WebView page;
    /**
     * Id the page gave for the pick in progress, or 0 when none waits; it is read and written only
     * on the UI thread.
     */
    private int pendingAvatar;

    /**
     * Accepts only content URIs and returns a centre-cropped square of at most 320 pixels a side
     * as a base64 WebP data URL.
     */
    private String thumbnail(Uri image) throws IOException {
        if (!ContentResolver.SCHEME_CONTENT.equals(image.getScheme())) throw new IOException("Image required");
        Bitmap source = ImageDecoder.decodeBitmap(ImageDecoder.createSource(getContentResolver(), image), (decoder, info, ignored) -> {
            int width = info.getSize().getWidth();
            int height = info.getSize().getHeight();
            int shortEdge = Math.min(width, height);
            // Rejects empty images and images whose long edge is more than 32 times the short
            // edge; this IllegalArgumentException reaches the caller's RuntimeException handler.
            if (shortEdge <= 0 || Math.max(width, height) > 32L * shortEdge) throw new IllegalArgumentException();
            int output = Math.min(320, shortEdge);
            // Scales so the short edge equals output; for example, 1200x800 gives output 320,
            // scaled 480x320, left 80, top 0, so the middle 320x320 is kept.
            int scaledWidth = (int) ((long) output * width / shortEdge);
            int scaledHeight = (int) ((long) output * height / shortEdge);
            int left = (scaledWidth - output) / 2;
            int top = (scaledHeight - output) / 2;
            // These settings apply before decoding, so the image is decoded at the scaled size and
            // cropped, and the full-size bitmap is never built.
            decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            decoder.setTargetSize(scaledWidth, scaledHeight);
            decoder.setCrop(new Rect(left, top, left + output, top + output));
        });
        try {
            ByteArrayOutputStream encoded = new ByteArrayOutputStream();
            // The finally block recycles the bitmap even when encoding fails or throws.
            if (!source.compress(Bitmap.CompressFormat.WEBP, 90, encoded)) throw new IOException("Encoding failed");
            return "data:image/webp;base64," + Base64.encodeToString(encoded.toByteArray(), Base64.NO_WRAP);
        } finally {
            source.recycle();
        }
    }

    private void deliverAvatar(int requestId, String value) {
        // WebView must be called on the UI thread, and results that arrive while the activity is
        // closing are dropped.
        runOnUiThread(() -> {
            if (!isDestroyed() && !isFinishing()) {
                // Quoting turns any value into a JavaScript string literal, and the optional call
                // does nothing if the page defines no avatarResult.
                page.evaluateJavascript("window.avatarResult?.(" + requestId + "," + JSONObject.quote(value) + ")", null);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Ignores other requests and results with no pick waiting; pendingAvatar is cleared before
        // the slow work so a new pick can start.
        if (requestCode != PICK_AVATAR || pendingAvatar == 0) return;
        int requestId = pendingAvatar;
        pendingAvatar = 0;
        Uri image = result == null ? null : result.getData();
        if (resultCode != RESULT_OK || image == null) {
            // An empty string tells the page the pick was cancelled or returned no image; "error"
            // means decoding or encoding failed.
            deliverAvatar(requestId, "");
            return;
        }
        new Thread(() -> {
            try {
                deliverAvatar(requestId, thumbnail(image));
            } catch (IOException | RuntimeException failure) {
                deliverAvatar(requestId, "error");
            }
        }, "avatar-thumbnail").start();
    }

    /**
     * Empty 404 used for every refused request, so a refused request gets no content.
     */
    private WebResourceResponse error() {
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    private WebResourceResponse resource(Uri request) {
        if (!"https".equals(request.getScheme()) || !HOST.equals(request.getAuthority())) return error();
        String path = request.getPath();
        // Only a leading slash followed by letters, digits, dot, underscore, slash or hyphen
        // passes, with no "..". For example, "/css/app.css" opens asset "css/app.css".
        if (path == null || path.contains("..") || !path.matches("/[0-9A-Za-z._/-]+")) return error();
        String name = path.substring(1);
        // The extension is the text after the last dot; a name without a dot is used whole and
        // matches no case.
        String mime = switch (name.substring(name.lastIndexOf('.') + 1)) {
            case "html" -> "text/html";
            case "css" -> "text/css";
            case "js" -> "application/javascript";
            case "webp" -> "image/webp";
            case "svg" -> "image/svg+xml";
            case "png" -> "image/png";
            case "jpg" -> "image/jpeg";
            default -> null;
        };
        if (mime == null) return error();
        try {
            InputStream asset = getAssets().open(name);
            // Text types are declared UTF-8 and images get no charset; the response takes the open
            // asset stream.
            return new WebResourceResponse(mime, mime.startsWith("image/") ? null : "UTF-8", asset);
        } catch (IOException failure) {
            return error();
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(15, 16, 32));
        // On Android 11 and later the window draws edge to edge and the root is padded by system
        // bars, cutout and keyboard, so the page stays in the visible area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            });
        }
        page = new WebView(this);
        page.setBackgroundColor(Color.rgb(15, 16, 32));
        root.addView(page, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        WebSettings settings = page.getSettings();
        // No file or content URLs and no network loads; JavaScript and DOM storage are on for the
        // page's own script.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSaveFormData(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        page.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return resource(request.getUrl());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true blocks every navigation except the app's index page.
                return !("https://" + HOST + "/index.html").equals(request.getUrl().toString());
            }
        });
        // Visible to the page as window.Records; its methods run off the UI thread, so they hand
        // UI work to runOnUiThread.
        page.addJavascriptInterface(new Records(), "Records");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later back arrives through the dispatcher; older versions use
            // onBackPressed below.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
        page.loadUrl("https://" + HOST + "/index.html");
    }

    private void back() {
        // The page's back() handles the press; unless it returns true, the task moves to the
        // background rather than finishing.
        if (page != null) page.evaluateJavascript("!!window.back?.()", result -> {
            if (!"true".equals(result)) moveTaskToBack(true);
        });
    }

    @Override
    @Deprecated
    public void onBackPressed() { back(); }

    @Override
    protected void onPause() { page.onPause(); super.onPause(); }

    @Override
    protected void onResume() { super.onResume(); page.onResume(); }

    /**
     * Later WebView calls check isDestroyed first, because the view is unusable after this.
     */
    @Override
    protected void onDestroy() { page.destroy(); super.onDestroy(); }

    public final class Records {
        /**
         * Stored in the no-backup directory through AtomicFile, so a read sees either the old or
         * the new contents in full.
         */
        private final AtomicFile data = new AtomicFile(new File(getNoBackupFilesDir(), "local-v1.json"));

        @JavascriptInterface
        public synchronized String load() {
            if (!data.getBaseFile().exists()) return "{}";
            try {
                return new String(data.readFully(), StandardCharsets.UTF_8);
            } catch (IOException failure) {
                return "";
            }
        }

        @JavascriptInterface
        public synchronized boolean save(String records) {
            FileOutputStream output = null;
            try {
                byte[] bytes = records.getBytes(StandardCharsets.UTF_8);
                output = data.startWrite();
                output.write(bytes);
                data.finishWrite(output);
                return Arrays.equals(bytes, data.readFully());
            } catch (IOException failure) {
                if (output != null) data.failWrite(output);
                return false;
            }
        }

        @JavascriptInterface
        public void pickAvatar(int requestId) {
            runOnUiThread(() -> {
                // Ids must be positive because 0 marks no pick pending.
                if (isDestroyed() || requestId <= 0) return;
                if (pendingAvatar != 0) {
                    // A second request while one waits gets "error" at once, and the first pick is
                    // left alone.
                    deliverAvatar(requestId, "error");
                    return;
                }
                pendingAvatar = requestId;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    try {
                        // The system photo picker is tried first, then the document picker below.
                        startActivityForResult(new Intent(MediaStore.ACTION_PICK_IMAGES).setType("image/*"), PICK_AVATAR);
                        return;
                    } catch (ActivityNotFoundException expected) {
                        // Fall through to the storage access framework on devices without photo picker support.
                    }
                }
                try {
                    Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("image/*")
                            .putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    startActivityForResult(picker, PICK_AVATAR);
                } catch (ActivityNotFoundException missing) {
                    // With no picker available, the slot is freed and the page gets "error".
                    pendingAvatar = 0;
                    deliverAvatar(requestId, "error");
                }
            });
        }

        @JavascriptInterface
        public void refresh() {
            runOnUiThread(() -> {
                // Reloads the index page on the UI thread unless the activity is destroyed.
                if (!isDestroyed()) page.loadUrl("https://" + HOST + "/index.html");
            });
        }
    }
}
