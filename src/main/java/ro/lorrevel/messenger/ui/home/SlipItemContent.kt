/*
 * Draws the slip at a list index as a row followed by a divider, reading staff and phase as it
 * composes. The row's callback stores that slip in preview.
 */
package ro.lorrevel.messenger.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ro.lorrevel.messenger.data.School

private class SlipItemContent(private val items: List<SlipItem>, private val staff: MutableState<List<School.Member>>, private val phase: MutableState<String>, private val preview: MutableState<SlipItem?>) {
    /**
     * The row's third argument is true only while phase equals "review" exactly.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) { val r = items[i]; SlipRow(r, staff.value, phase.value == "review") { preview.value = r }; HorizontalDivider() }
}
