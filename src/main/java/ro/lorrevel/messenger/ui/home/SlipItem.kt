package ro.lorrevel.messenger.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import ro.lorrevel.messenger.data.Payslips

/**
 * Editable state for one payslip, seeded from its match.
 */
internal class SlipItem(val slip: Payslips.Slip, val match: Payslips.Match) {
  var to: String? by mutableStateOf(match.person?.userId)
  /**
   * Preselected only when the match status is SURE.
   */
  var checked: Boolean by mutableStateOf(match.status == Payslips.Status.SURE)
  var dup: Boolean by mutableStateOf(false)
  var state: String by mutableStateOf("")
}
