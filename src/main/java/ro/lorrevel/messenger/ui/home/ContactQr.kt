package ro.lorrevel.messenger.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import ro.lorrevel.messenger.R

val myQrCodeContent: @Composable () -> Unit = {
    Text(stringResource(R.string.my_qr_code))
}

/**
 * The RowScope receiver lets this fill a button's content slot. myQrCodeContent has no receiver.
 */
val qrScanSomeoneContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.qr_scan_someone))
}

val closeContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.close))
}
