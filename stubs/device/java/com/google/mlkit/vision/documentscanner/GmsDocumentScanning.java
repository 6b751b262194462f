// Stand-in for ML Kit's GmsDocumentScanning (play-services-mlkit-document-scanner, not served).
package com.google.mlkit.vision.documentscanner;

import android.app.PendingIntent;
import android.content.Intent;
import com.google.android.gms.tasks.Tasks;

/**
 * The scan intent is an activity intent with {@link #ACTION_SCAN} that whoever plays the scanner answers with a result
 * intent (see GmsDocumentScanningResult).
 */
public final class GmsDocumentScanning {
    /** Action of the intent behind the scan IntentSender. */
    public static final String ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN";

    private GmsDocumentScanning() {}

    public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) {
        return activity -> {
            Intent scan = new Intent(ACTION_SCAN)
                    .setPackage(activity.getPackageName())
                    .putExtra("scanner_mode", options.scannerMode)
                    .putExtra("gallery_import_allowed", options.galleryImportAllowed)
                    .putExtra("page_limit", options.pageLimit)
                    .putExtra("result_formats", options.resultFormats);
            try {
                return Tasks.forResult(PendingIntent.getActivity(activity, 0, scan,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
            } catch (RuntimeException e) {
                return Tasks.forException(e);
            }
        };
    }
}
