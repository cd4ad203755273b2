/*
 * Turns HTML strings into PDF files or system print jobs, and writes plain text, for calls from
 * the web layer. Each method checks its input on the calling thread, derives a file name and
 * PrintAttributes from the call, and then does its WebView work on the main looper. PDF export
 * runs through a PdfJob: it loads the HTML into an off-screen WebView, waits for onPageFinished
 * plus a settle delay, and hands the WebView's print adapter to SolrolixPdfWriter, while a timeout
 * races the write. Every output file goes into exportsDir(), which sweeps out day-old files each
 * time it is asked for.
 */
package com.solrolix.files;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.print.SolrolixPdfWriter;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Native HTML -> PDF, a native print sheet and plain-text export for Solrolix on Android.
 *
 * Methods (sheet geometry is read from widthMm, heightMm and marginMm on the call):
 *
 * - pdfFromHtml({ html, fileName, widthMm, heightMm, marginMm })
 *     -> { uri: "file://<app cache>/exports/<name>.pdf", bytes }
 * - printHtml({ html, jobName, widthMm, heightMm, marginMm })
 *     -> resolves once the system print dialog has been started
 * - saveText({ text, fileName }) -> { uri, bytes }
 *
 * Exported files live in cache/exports and are removed once they are older than a day.
 */
@CapacitorPlugin(name = "SolrolixFiles")
public class SolrolixFilesPlugin extends Plugin {

    /**
     * Upper bound for one PDF export: if neither ok() nor fail() has arrived after 60 s, the job
     * rejects with PDF_TIMEOUT.
     */
    private static final long TIMEOUT_MS = 60_000;
    // Let web fonts and images paint after onPageFinished before the PDF is written.
    private static final long SETTLE_MS = 400;

    // The WebViews of the running PDF and print jobs.
    private WebView rendering;
    private WebView printing;

    // ----- Lifecycle -----

    @Override
    protected void handleOnDestroy() {
        // This only drops the references; a job still in flight keeps its own WebView and call.
        rendering = null;
        printing = null;
        super.handleOnDestroy();
    }

    // ----- Methods -----

    @PluginMethod
    public void pdfFromHtml(PluginCall call) {
        String html = call.getString("html");
        if (html == null || html.isEmpty()) {
            call.reject("NO_HTML");
            return;
        }
        // The name is forced to end in .pdf, so "Bericht" becomes "Bericht.pdf" and "x.PDF" stays
        // as it is; asking for exportsDir() here also sweeps out old exports.
        File out = new File(exportsDir(), safeName(call.getString("fileName"), "pdf", true));
        PrintAttributes attrs = attributes(call);

        Handler main = new Handler(Looper.getMainLooper());
        // WebViews must be created and driven on the main thread, so the job is posted there; this
        // method returns at once, and the call is settled later by the job.
        main.post(() -> new PdfJob(call, out, attrs).start(html));
    }

    /**
     * Loads the HTML into an off-screen WebView and, once the page has finished
     * loading, hands its print adapter to the system print dialog.
     *
     * Resolves once the print flow has been started, not once the pages have
     * been printed.
     */
    @PluginMethod
    public void printHtml(PluginCall call) {
        String html = call.getString("html");
        if (html == null || html.isEmpty()) {
            call.reject("NO_HTML");
            return;
        }
        String job = jobName(call.getString("jobName"));
        PrintAttributes attrs = attributes(call);

        Handler main = new Handler(Looper.getMainLooper());
        // The print service is taken from the activity rather than the plugin context; with no
        // activity attached, the call rejects.
        main.post(() -> {
            Activity activity = getActivity();
            if (activity == null) {
                call.reject("NO_ACTIVITY");
                return;
            }

            final WebView wv;
            try {
                wv = new WebView(activity);
            } catch (Throwable t) {
                call.reject("PRINT_NO_WEBVIEW");
                return;
            }
            printing = wv;

            wv.setWebViewClient(new WebViewClient() {

                private boolean started;

                @Override
                public void onPageFinished(WebView view, String url) {
                    // onPageFinished can fire more than once for a single load; the flag makes
                    // sure only one print job starts and the call is settled once.
                    if (started) return;
                    started = true;
                    try {
                        PrintManager pm = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                        pm.print(job, view.createPrintDocumentAdapter(job), attrs);
                        // This resolves as soon as the system print UI has been handed the
                        // adapter, so the user can still cancel afterwards.
                        call.resolve();
                    } catch (Throwable t) {
                        call.reject("PRINT_UNAVAILABLE");
                    }
                }
            });

            // With a null base URL the page has no origin, so relative links to images or styles
            // cannot resolve; resources must be absolute or inline.
            wv.loadDataWithBaseURL(
                null,
                html,
                "text/html",
                "utf-8",
                null
            );
        });
    }

    @PluginMethod
    public void saveText(PluginCall call) {
        String text = call.getString("text");
        // An empty string is accepted and yields a zero-byte file; only a missing text rejects.
        if (text == null) {
            call.reject("NO_TEXT");
            return;
        }
        // Without forcing, a name that already has an extension keeps it: "notes.md" stays as it
        // is, while ".txt" (dot at index 0) becomes ".txt.txt".
        File out = new File(exportsDir(), safeName(call.getString("fileName"), "txt", false));
        // FileOutputStream truncates an existing file of the same name, so repeated exports under
        // one name replace each other.
        try (OutputStream os = new FileOutputStream(out)) {
            os.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            call.reject("WRITE_FAILED");
            return;
        }
        JSObject r = new JSObject();
        r.put("uri", Uri.fromFile(out).toString());
        // bytes is the length on disk, which is the UTF-8 byte count and not the number of
        // characters.
        r.put("bytes", out.length());
        call.resolve(r);
    }

    // ----- Helpers -----

    /** cache/exports, created lazily, swept of anything older than a day. */
    private File exportsDir() {
        File dir = new File(getContext().getCacheDir(), "exports");
        // If the folder cannot be created, exports fall back to the bare cache directory, and that
        // directory is never swept.
        if (!dir.exists() && !dir.mkdirs()) return getContext().getCacheDir();
        File[] old = dir.listFiles();
        long now = System.currentTimeMillis();
        if (old != null) {
            // The sweep runs only when an export asks for the directory, so stale files linger
            // until the next export; failed deletes are ignored.
            for (File f : old) if (now - f.lastModified() > KEEP_MS) f.delete();
        }
        return dir;
    }

    private static final long KEEP_MS = 86_400_000L;

    /** Strip path and control characters, cap the length and add the extension where needed. */
    private static String safeName(String raw, String ext, boolean forceExt) {
        // Drops both slashes, colon, the other characters in the set and control characters, then
        // trims: " a/b:c " becomes "abc".
        String n = raw == null ? "" : raw.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").trim();
        if (n.isEmpty()) n = "dokument";
        // The cap is applied before the extension is added, so a forced name can reach 84
        // characters.
        if (n.length() > 80) n = n.substring(0, 80);
        boolean has = n.lastIndexOf('.') > 0;
        // Forced mode compares case-insensitively with Locale.ROOT, so "X.PDF" is kept; otherwise
        // any dot after the first character counts as an extension.
        if (forceExt ? !n.toLowerCase(Locale.ROOT).endsWith("." + ext) : !has) {
            n = n + "." + ext;
        }
        return n;
    }

    /** The print job name; "solrolix" when none is given. */
    private static String jobName(String raw) {
        String n = raw == null ? "" : raw.trim();
        return n.isEmpty() ? "solrolix" : n;
    }

    /**
     * Page geometry from millimetres, A4 portrait by default. A4, A5 and A6 in
     * either orientation map to the ISO media sizes; anything else becomes a
     * custom size with the id "solrolix_WxH" (in mils). The margin is clamped to
     * 0–40 mm.
     */
    private static PrintAttributes attributes(PluginCall call) {
        double widthMm = call.getDouble("widthMm", 210.0);
        double heightMm = call.getDouble("heightMm", 297.0);
        // For example, a requested 50 mm becomes 40 mm, which is 1575 mils.
        double marginMm = Math.max(0, Math.min(call.getDouble("marginMm", 12.0), 40));

        // The default of 12 mm gives 472 mils, and the same value is used for all four sides.
        int marginMils = mils(marginMm);

        // Resolution is fixed at 300 dpi and colour mode at colour, whatever the call asks for.
        return new PrintAttributes.Builder()
                .setMediaSize(mediaSize(widthMm, heightMm))
                .setResolution(new PrintAttributes.Resolution("solrolix", "solrolix", 300, 300))
                .setMinMargins(new PrintAttributes.Margins(marginMils, marginMils, marginMils, marginMils))
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build();
    }

    private static PrintAttributes.MediaSize mediaSize(double widthMm, double heightMm) {
        // Orientation is normalised first, so the size match ignores it: 297 x 210 matches A4 and
        // is then turned to landscape.
        double w = Math.min(widthMm, heightMm);
        double h = Math.max(widthMm, heightMm);
        boolean landscape = widthMm > heightMm;
        PrintAttributes.MediaSize base = null;
        // near() allows just under 1.5 mm either way, so 209 x 298 still counts as A4.
        if (near(w, 210) && near(h, 297)) base = PrintAttributes.MediaSize.ISO_A4;
        else if (near(w, 148) && near(h, 210)) base = PrintAttributes.MediaSize.ISO_A5;
        else if (near(w, 105) && near(h, 148)) base = PrintAttributes.MediaSize.ISO_A6;
        if (base != null) return landscape ? base.asLandscape() : base.asPortrait();
        // Custom sizes keep the caller's orientation and have a 20 mm floor per side; 300 x 200 mm
        // gives "solrolix_11811x7874".
        int wm = mils(Math.max(20, widthMm));
        int hm = mils(Math.max(20, heightMm));
        return new PrintAttributes.MediaSize("solrolix_" + wm + "x" + hm, "solrolix", wm, hm);
    }

    private static boolean near(double a, double b) {
        return Math.abs(a - b) < 1.5;
    }

    /** Millimetres to PrintAttributes' thousandths-of-an-inch grid. */
    private static int mils(double mm) {
        // Rounded to the nearest mil: 210 mm is 8267.7, which is stored as 8268.
        return (int) Math.round(mm / 25.4 * 1000.0);
    }

    // ----- The render job -----

    /**
     * One pdfFromHtml call from load to resolution. The settle delay, the write
     * and the timeout all end in finish(), which settles the call exactly once.
     */
    private final class PdfJob {

        private final PluginCall call;
        private final File out;
        private final PrintAttributes attrs;
        private final Handler main = new Handler(Looper.getMainLooper());
        /**
         * started is set by the first onPageFinished so that the write is scheduled once; finished
         * is set by finish() so that nothing runs after the call is settled.
         */
        private boolean started;
        private boolean finished;
        private WebView wv;

        PdfJob(PluginCall call, File out, PrintAttributes attrs) {
            this.call = call;
            this.out = out;
            this.attrs = attrs;
        }

        void start(String html) {
            try {
                wv = new WebView(getContext());
            } catch (Throwable t) {
                // An old or broken WebView provider: fail this one export.
                call.reject("PDF_NO_WEBVIEW");
                return;
            }
            rendering = wv;
            // The timeout is armed before loading, so a page that never finishes loading still
            // ends the call.
            main.postDelayed(timeout, TIMEOUT_MS);
            wv.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageFinished(WebView view, String url) {
                    if (started) return;
                    started = true;
                    // The write runs SETTLE_MS after the first page finish, on the main looper.
                    main.postDelayed(() -> write(), SETTLE_MS);
                }
            });
            wv.loadDataWithBaseURL(
                null,
                html,
                "text/html",
                "utf-8",
                null
            );
        }

        private void write() {
            // If the timeout has already settled the call, writing is skipped entirely.
            if (finished) return;
            try {
                // The adapter is named after the output file; the writer gets the adapter, the
                // attributes and the target, and reports back through ok() or fail().
                PrintDocumentAdapter adapter = wv.createPrintDocumentAdapter(out.getName());
                SolrolixPdfWriter.write(adapter, attrs, out, new SolrolixPdfWriter.Done() {
                        @Override public void ok() {
                            finish(true, null);
                        }

                        @Override
                        public void fail(String reason) {
                            finish(false, reason);
                        }
                    });
            } catch (Throwable t) {
                // The adapter could not be created or the writer threw. Fail now
                // instead of leaving JS to wait for the timeout.
                finish(false, "PDF_UNSUPPORTED");
            }
        }

        private void finish(boolean ok, String reason) {
            if (finished) return; // the timeout and a late write can race; only one may resolve
            finished = true;
            // The pending timeout is removed because the call is already being settled here.
            main.removeCallbacks(timeout);
            // The plugin field is cleared only if no newer job has replaced it with its own
            // WebView.
            if (rendering == wv) rendering = null;
            // The WebView is destroyed on the main thread, after a timeout too.
            final WebView dead = wv;
            // Destruction is posted to the main looper, so it runs there even if finish() was
            // reached from another thread.
            main.post(() -> { try { dead.destroy(); } catch (Throwable ignored) {} });
            // Success also needs a non-empty file: ok() with a zero-byte output rejects with
            // PDF_EMPTY.
            if (ok && out.length() > 0) {
                JSObject r = new JSObject();
                r.put("uri", Uri.fromFile(out).toString());
                r.put("bytes", out.length());
                call.resolve(r);
            } else {
                call.reject(reason != null ? reason : "PDF_EMPTY");
            }
        }

        private final Runnable timeout = () -> finish(false, "PDF_TIMEOUT");
    }
}
