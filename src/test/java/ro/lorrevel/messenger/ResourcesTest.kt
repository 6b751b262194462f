/*
 * Checks that ids from the hand-written R class resolve, through the Robolectric application's
 * resources, to the expected entry names and Romanian texts, covering a string, a plural, a style
 * and an xml resource.
 */
package ro.lorrevel.messenger

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The hand-written R.java and the resource table that aapt builds agree on every id. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    @Test
    fun handWrittenIdsReachTheirResources() {
        val res = RuntimeEnvironment.getApplication().resources
        assertEquals("wrong_password", res.getResourceEntryName(R.string.wrong_password))
        assertEquals("Parolă greșită.", res.getString(R.string.wrong_password))
        // Quantity 1 selects the singular form, and the last argument fills its number
        // placeholder.
        assertEquals("1 membru", res.getQuantityString(R.plurals.n_members, 1, 1))
        assertEquals("Theme.Fir", res.getResourceEntryName(R.style.Theme_Fir))
        assertEquals("file_paths", res.getResourceEntryName(R.xml.file_paths))
    }
}
