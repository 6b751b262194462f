// Stand-in for ML Kit's GmsDocumentScanningResult (play-services-mlkit-document-scanner, not served).
package com.google.mlkit.vision.documentscanner;

import android.content.Intent;
import android.net.Uri;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the result intent's data URI as the PDF, its "page_count" extra as the page count and its clip data as the
 * page images.
 */
public abstract class GmsDocumentScanningResult {
    public abstract static class Pdf {
        public abstract Uri getUri();
        public abstract int getPageCount();
    }

    public abstract static class Page {
        public abstract Uri getImageUri();
    }

    public abstract List<Page> getPages();

    public abstract Pdf getPdf();

    public static GmsDocumentScanningResult fromActivityResultIntent(Intent intent) {
        if (intent == null) return null;
        Uri pdfUri = intent.getData();
        List<Page> pages = new ArrayList<>();
        if (intent.getClipData() != null) {
            for (int i = 0; i < intent.getClipData().getItemCount(); i++) {
                Uri u = intent.getClipData().getItemAt(i).getUri();
                pages.add(new Page() { @Override public Uri getImageUri() { return u; } });
            }
        }
        if (pdfUri == null && pages.isEmpty()) return null;
        // Without a page_count extra, the count is the number of page images, or 1 when there are
        // none, so a PDF-only intent reports 1.
        int count = intent.getIntExtra("page_count", pages.isEmpty() ? 1 : pages.size());
        Pdf pdf = pdfUri == null ? null : new Pdf() {
            @Override public Uri getUri() { return pdfUri; }
            @Override public int getPageCount() { return count; }
        };
        return new GmsDocumentScanningResult() {
            @Override public List<Page> getPages() { return pages; }
            @Override public Pdf getPdf() { return pdf; }
        };
    }
}
