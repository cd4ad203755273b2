/*
 * Drives a PrintDocumentAdapter through start, layout and write to render every page into a file,
 * then reports the outcome through Done. The output file is opened only after layout succeeds,
 * inside the layout callback. Every ending path calls onFinish before notifying Done, so the
 * adapter's lifecycle is always closed. Each failure code names the stage that failed.
 */
package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;

public final class SolrolixPdfWriter {

  /**
   * Receives exactly one call per write: ok, or fail with a stage-specific code such as
   * PDF_OPEN_FAILED.
   */
  public interface Done {
    void ok();
    void fail(String code);
  }

  private SolrolixPdfWriter() {}

  public static void write(
      PrintDocumentAdapter adapter,
      PrintAttributes attrs,
      File out,
      Done done) {
    adapter.onStart();
    adapter.onLayout(
        null,
        attrs,
        new CancellationSignal(),
        new PrintDocumentAdapter.LayoutResultCallback() {
          @Override
          public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
            ParcelFileDescriptor fd;
            try {
              // Truncate plus create overwrites an existing file from empty, so bytes from a
              // longer earlier PDF cannot remain.
              fd = ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
            } catch (Exception e) {
              adapter.onFinish();
              done.fail("PDF_OPEN_FAILED");
              return;
            }
            adapter.onWrite(
                new PageRange[] { PageRange.ALL_PAGES },
                fd,
                new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                  @Override
                  public void onWriteFinished(PageRange[] pages) {
                    // The descriptor is closed before onFinish and done.ok, so the caller is
                    // notified only after the file is closed.
                    close(fd);
                    adapter.onFinish();
                    done.ok();
                  }

                  @Override
                  public void onWriteFailed(CharSequence error) {
                    close(fd);
                    adapter.onFinish();
                    done.fail("PDF_WRITE_FAILED");
                  }

                  @Override
                  public void onWriteCancelled() {
                    close(fd);
                    adapter.onFinish();
                    done.fail("PDF_WRITE_CANCELLED");
                  }
                });
          }

          @Override
          public void onLayoutFailed(CharSequence error) {
            adapter.onFinish();
            done.fail("PDF_LAYOUT_FAILED");
          }

          @Override
          public void onLayoutCancelled() {
            adapter.onFinish();
            done.fail("PDF_LAYOUT_CANCELLED");
          }
        },
        null);
  }

  /**
   * Close errors are swallowed so that a failing close cannot stop onFinish and the Done callback
   * from running.
   */
  private static void close(ParcelFileDescriptor fd) {
    try {
      fd.close();
    } catch (Exception ignored) {}
  }
}
