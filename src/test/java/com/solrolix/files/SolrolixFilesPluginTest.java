package com.solrolix.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.SolrolixPdfWriter;
import android.webkit.WebView;

import com.solrolix.host.ShadowPrintSystem;
import com.solrolix.host.ShadowRenderingWebView;
import com.solrolix.host.WebLayer;
import com.solrolix.pro.MainActivity;

import java.io.File;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class SolrolixFilesPluginTest {

    private MainActivity activity;
    private WebLayer web;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = new WebLayer(activity);
        ShadowPrintSystem.jobs.clear();
    }

    private JSONObject call(String method, Object... options) throws Exception {
        JSONObject o = new JSONObject();
        for (int i = 0; i < options.length; i += 2) o.put((String) options[i], options[i + 1]);
        return web.call("SolrolixFiles", method, o);
    }

    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private static File file(JSONObject answer) throws Exception {
        return new File(Uri.parse(answer.getJSONObject("data").getString("uri")).getPath());
    }

    private PrintAttributes printed(Object... options) throws Exception {
        int before = ShadowPrintSystem.jobs.size();
        assertTrue(call("printHtml", options).getBoolean("success"));
        assertEquals(before + 1, ShadowPrintSystem.jobs.size());
        return ShadowPrintSystem.jobs.get(before).attributes();
    }

    @Test
    public void pdfFromHtmlWritesAnA4PdfIntoTheExports() throws Exception {
        JSONObject answer = call("pdfFromHtml", "html", "<h1>Bon 17</h1>", "fileName", "Bon");
        File pdf = file(answer);
        assertEquals(new File(activity.getCacheDir(), "exports/Bon.pdf"), pdf);
        assertEquals(pdf.length(), answer.getJSONObject("data").getLong("bytes"));
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            PDRectangle page = doc.getPage(0).getMediaBox();
            assertEquals(210 / 25.4 * 72, page.getWidth(), 1);
            assertEquals(297 / 25.4 * 72, page.getHeight(), 1);
        }
    }

    @Test
    public void printHtmlHandsTheJobToThePrintSystem() throws Exception {
        printed("html", "<p>Tisch 4</p>");
        ShadowPrintSystem.Job job = ShadowPrintSystem.jobs.get(0);
        assertEquals("solrolix", job.name());
        printed("html", "<p>Tisch 4</p>", "jobName", " Bon 17 ");
        assertEquals("Bon 17", ShadowPrintSystem.jobs.get(1).name());
    }

    @Test
    public void htmlIsRequired() throws Exception {
        assertEquals("NO_HTML", error(call("pdfFromHtml", "fileName", "x")));
        assertEquals("NO_HTML", error(call("printHtml", "html", "")));
        assertTrue(ShadowPrintSystem.jobs.isEmpty());
    }

    @Test
    public void fileNames() throws Exception {
        assertEquals("Bericht.pdf", file(call("pdfFromHtml", "html", "<p/>", "fileName", "Bericht")).getName());
        assertEquals("x.PDF", file(call("pdfFromHtml", "html", "<p/>", "fileName", "x.PDF")).getName());
        assertEquals("a.txt.pdf", file(call("pdfFromHtml", "html", "<p/>", "fileName", "a.txt")).getName());
        assertEquals("dokument.pdf", file(call("pdfFromHtml", "html", "<p/>")).getName());
        assertEquals("notes.md", file(call("saveText", "text", "", "fileName", "notes.md")).getName());
        assertEquals(".txt.txt", file(call("saveText", "text", "", "fileName", ".txt")).getName());
        assertEquals("abc.txt", file(call("saveText", "text", "", "fileName", " a/b:c*?\"<>|\\\u0007 ")).getName());
        assertEquals("dokument.txt", file(call("saveText", "text", "", "fileName", " / ")).getName());
        String longName = "x".repeat(90);
        assertEquals("x".repeat(80) + ".txt", file(call("saveText", "text", "", "fileName", longName)).getName());
    }

    @Test
    public void pageSizes() throws Exception {
        PrintAttributes a4 = printed("html", "<p/>");
        assertEquals(PrintAttributes.MediaSize.ISO_A4, a4.getMediaSize());
        assertEquals(472, a4.getMinMargins().getLeftMils());
        PrintAttributes.MediaSize a4Landscape = printed("html", "<p/>", "widthMm", 297, "heightMm", 210).getMediaSize();
        assertEquals(PrintAttributes.MediaSize.ISO_A4.asLandscape(), a4Landscape);
        assertEquals(PrintAttributes.MediaSize.ISO_A5, printed("html", "<p/>", "widthMm", 148.4, "heightMm", 210).getMediaSize());
        assertEquals(PrintAttributes.MediaSize.ISO_A5.asLandscape(), printed("html", "<p/>", "widthMm", 210, "heightMm", 148).getMediaSize());
        assertEquals(PrintAttributes.MediaSize.ISO_A6, printed("html", "<p/>", "widthMm", 105, "heightMm", 148).getMediaSize());
        assertEquals(PrintAttributes.MediaSize.ISO_A6.asLandscape(), printed("html", "<p/>", "widthMm", 148, "heightMm", 105).getMediaSize());
        PrintAttributes custom = printed("html", "<p/>", "widthMm", 300, "heightMm", 200, "marginMm", 50);
        assertEquals("solrolix_11811x7874", custom.getMediaSize().getId());
        assertEquals(11811, custom.getMediaSize().getWidthMils());
        assertEquals(1575, custom.getMinMargins().getTopMils());
        assertEquals(0, printed("html", "<p/>", "marginMm", -3).getMinMargins().getBottomMils());
        assertEquals("solrolix_787x787", printed("html", "<p/>", "widthMm", 5, "heightMm", 10).getMediaSize().getId());
    }

    @Test
    public void exportsOlderThanADayAreSwept() throws Exception {
        File exports = new File(activity.getCacheDir(), "exports");
        exports.mkdirs();
        File old = new File(exports, "old.txt");
        File recent = new File(exports, "recent.txt");
        assertTrue(old.createNewFile() && recent.createNewFile());
        long now = System.currentTimeMillis();
        old.setLastModified(now - 86_400_000L - 60_000L);
        recent.setLastModified(now - 86_400_000L + 60_000L);
        call("saveText", "text", "x");
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    /** Each ending path of the writer gives its code, and the adapter's onFinish always runs. */
    @Test
    public void writerEndingPaths() {
        File out = new File(activity.getCacheDir(), "w.pdf");
        File unopenable = new File(activity.getCacheDir(), "missing/w.pdf");
        assertEquals("ok", write(new Scripted("ok", "ok"), out));
        assertEquals("PDF_LAYOUT_FAILED", write(new Scripted("fail", "ok"), out));
        assertEquals("PDF_LAYOUT_CANCELLED", write(new Scripted("cancel", "ok"), out));
        assertEquals("PDF_OPEN_FAILED", write(new Scripted("ok", "ok"), unopenable));
        assertEquals("PDF_WRITE_FAILED", write(new Scripted("ok", "fail"), out));
        assertEquals("PDF_WRITE_CANCELLED", write(new Scripted("ok", "cancel"), out));
    }

    @Test
    @Config(shadows = EmptyPdfWebView.class)
    public void anEmptyPdfIsRejected() throws Exception {
        assertEquals("PDF_EMPTY", error(call("pdfFromHtml", "html", "<p/>")));
    }

    private static String write(Scripted adapter, File out) {
        String[] outcome = new String[1];
        PrintAttributes attrs = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build();
        SolrolixPdfWriter.write(adapter, attrs, out, new SolrolixPdfWriter.Done() {
            @Override public void ok() {
                outcome[0] = "ok";
            }

            @Override public void fail(String code) {
                outcome[0] = code;
            }
        });
        assertTrue(adapter.finished);
        return outcome[0];
    }

    /** An adapter whose layout and write end as told: "ok", "fail" or "cancel"; it writes nothing. */
    static final class Scripted extends PrintDocumentAdapter {
        final String layout;
        final String write;
        boolean finished;

        Scripted(String layout, String write) {
            this.layout = layout;
            this.write = write;
        }

        @Override
        public void onLayout(PrintAttributes old, PrintAttributes attrs, CancellationSignal cancel,
                LayoutResultCallback callback, Bundle extras) {
            if (layout.equals("fail")) callback.onLayoutFailed("layout");
            else if (layout.equals("cancel")) callback.onLayoutCancelled();
            else callback.onLayoutFinished(new PrintDocumentInfo.Builder("t").build(), true);
        }

        @Override
        public void onWrite(PageRange[] pages, ParcelFileDescriptor fd, CancellationSignal cancel,
                WriteResultCallback callback) {
            if (write.equals("fail")) callback.onWriteFailed("write");
            else if (write.equals("cancel")) callback.onWriteCancelled();
            else callback.onWriteFinished(pages);
        }

        @Override
        public void onFinish() {
            finished = true;
        }
    }

    /** A WebView whose print adapter reports success without writing a byte. */
    @Implements(WebView.class)
    public static class EmptyPdfWebView extends ShadowRenderingWebView {
        @Implementation
        @Override
        protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
            return new Scripted("ok", "ok");
        }
    }
}
