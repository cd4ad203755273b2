/*
 * Stand-in for Android's WebView under Robolectric, which renders nothing: a Robolectric shadow
 * that reports an installed WebView package new enough for Capacitor, keeps every script that is
 * evaluated (the bridge's answers), finishes each page of HTML that is loaded, and gives a print
 * document adapter that writes that HTML as a PDF through openhtmltopdf.
 */
package com.solrolix.host;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;
import com.openhtmltopdf.util.XRLog;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Document;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowRenderingWebView extends ShadowWebView {

    /** Every script evaluated in any WebView, oldest first; it outlives a test. */
    public static final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

    /**
     * Always reports this fixed package and version, whereas Android reports the WebView package
     * actually installed on the device.
     */
    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.webview";
        info.versionName = "120.0.0.0";
        return info;
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        WebView view = (WebView) realView;
        // Android raises onPageFinished once a page has really loaded; this stub loads nothing and
        // only posts the call to the main looper, so it fires when that looper next runs.
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null) client.onPageFinished(view, baseUrl == null ? "about:blank" : baseUrl);
        });
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        // Android's adapter prints what the WebView rendered; this one lays out the HTML last
        // passed to loadDataWithBaseURL, or an empty document if there was none, through
        // openhtmltopdf.
        LoadDataWithBaseURL page = getLastLoadDataWithBaseURL();
        return new PdfAdapter(documentName, page == null ? "" : page.data);
    }

    /** Lays the page out at the attributes' size and margins and writes it as a PDF. */
    private static final class PdfAdapter extends PrintDocumentAdapter {
        // The renderer's own log of fonts and timings stays out of the start command's output.
        private static final Logger PDFBOX = Logger.getLogger("org.apache.pdfbox");

        static {
            PDFBOX.setLevel(Level.SEVERE);
            XRLog.setLoggingEnabled(false);
        }

        private final String name;
        private final String html;
        private PrintAttributes attributes;

        PdfAdapter(String name, String html) {
            this.name = name;
            this.html = html;
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
            attributes = newAttributes;
            callback.onLayoutFinished(new PrintDocumentInfo.Builder(name)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel,
                WriteResultCallback callback) {
            PrintAttributes.MediaSize size = attributes.getMediaSize();
            PrintAttributes.Margins margins = attributes.getMinMargins();
            Document doc = Jsoup.parse(html);
            doc.head().prependElement("style").text(String.format(Locale.ROOT,
                    "@page { size: %.2fmm %.2fmm; margin: %.2fmm %.2fmm %.2fmm %.2fmm }",
                    mm(size.getWidthMils()), mm(size.getHeightMils()), mm(margins.getTopMils()),
                    mm(margins.getRightMils()), mm(margins.getBottomMils()), mm(margins.getLeftMils())));
            try {
                FileOutputStream out = new FileOutputStream(destination.getFileDescriptor());
                PdfRendererBuilder builder = new PdfRendererBuilder();
                builder.withW3cDocument(new W3CDom().fromJsoup(doc), null);
                builder.toStream(out);
                builder.run();
                out.flush();
                callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
            } catch (Exception e) {
                callback.onWriteFailed(e.getMessage());
            }
        }

        private static double mm(int mils) {
            return mils * 25.4 / 1000.0;
        }
    }
}
