// Stand-in for ML Kit's GmsDocumentScannerOptions (play-services-mlkit-document-scanner, not served).
package com.google.mlkit.vision.documentscanner;

/**
 * Holds the scanner settings that the Builder collects (full mode, JPEG output, no gallery import
 * and a page limit of 0 unless set), which GmsDocumentScanning copies into the scan intent's
 * extras.
 */
public class GmsDocumentScannerOptions {
    public static final int SCANNER_MODE_FULL = 1;
    public static final int SCANNER_MODE_BASE_WITH_FILTER = 2;
    public static final int SCANNER_MODE_BASE = 3;
    public static final int RESULT_FORMAT_JPEG = 101;
    public static final int RESULT_FORMAT_PDF = 102;

    final int scannerMode;
    final boolean galleryImportAllowed;
    final int pageLimit;
    final int[] resultFormats;

    private GmsDocumentScannerOptions(Builder b) {
        scannerMode = b.scannerMode;
        galleryImportAllowed = b.galleryImportAllowed;
        pageLimit = b.pageLimit;
        resultFormats = b.resultFormats;
    }

    public static class Builder {
        private int scannerMode = SCANNER_MODE_FULL;
        private boolean galleryImportAllowed;
        private int pageLimit;
        private int[] resultFormats = {RESULT_FORMAT_JPEG};

        public Builder setScannerMode(int scannerMode) { this.scannerMode = scannerMode; return this; }
        public Builder setGalleryImportAllowed(boolean allowed) { this.galleryImportAllowed = allowed; return this; }
        public Builder setPageLimit(int pageLimit) { this.pageLimit = pageLimit; return this; }

        public Builder setResultFormats(int format, int... moreFormats) {
            int[] all = new int[moreFormats.length + 1];
            all[0] = format;
            System.arraycopy(moreFormats, 0, all, 1, moreFormats.length);
            resultFormats = all;
            return this;
        }

        public GmsDocumentScannerOptions build() { return new GmsDocumentScannerOptions(this); }
    }
}
