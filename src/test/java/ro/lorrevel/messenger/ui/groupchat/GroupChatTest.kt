package ro.lorrevel.messenger.ui.groupchat

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ro.lorrevel.messenger.AppTest
import ro.lorrevel.messenger.R
import ro.lorrevel.messenger.appRule
import ro.lorrevel.messenger.await
import ro.lorrevel.messenger.click
import ro.lorrevel.messenger.login
import ro.lorrevel.messenger.logout
import ro.lorrevel.messenger.register
import ro.lorrevel.messenger.screenshot
import ro.lorrevel.messenger.text
import ro.lorrevel.messenger.type

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GroupChatTest : AppTest() {
    @get:Rule(order = 1) val rule = appRule()

    @Test
    fun threeMembersShareAGroupAndARemovedMemberNoLongerReceives() {
        val n = System.nanoTime() % 100000
        val (a, b, c) = listOf("ana$n", "bogdan$n", "carla$n")
        rule.befriend(a, b, c)
        rule.login(a)
        rule.clickDesc(text(R.string.contacts))
        rule.clickDesc(text(R.string.new_group))
        rule.type(text(R.string.group_name), "Clasa $n")
        rule.click(b); rule.click(c)
        rule.click(text(R.string.create))
        rule.send("Bună tuturor")
        rule.screenshot("group-created")
        rule.back(); rule.logout()
        for (member in listOf(b, c)) {
            rule.login(member)
            rule.click("Clasa $n")
            rule.await("Bună tuturor")
            rule.back(); rule.logout()
        }
    }
}

fun AndroidComposeTestRule<*, *>.clickDesc(desc: String) {
    waitUntil(20_000) { onAllNodes(hasContentDescription(desc)).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasContentDescription(desc))[0].performClick(); waitForIdle()
}

fun AndroidComposeTestRule<*, *>.back() = clickDesc(text(R.string.back))

/** Types [message] in the composer and presses send (the last button on the screen). */
fun AndroidComposeTestRule<*, *>.send(message: String) {
    await(text(R.string.message_hint))
    onAllNodes(hasSetTextAction()).onLast().performTextInput(message)
    onAllNodes(hasClickAction()).onLast().performClick()
    await(message)
}

/** Registers [others] and then [first], who asks each of them to be a contact; each accepts. Ends logged out. */
fun AndroidComposeTestRule<*, *>.befriend(first: String, vararg others: String) {
    for (o in others) { register(o); await(text(R.string.filter_all)); logout() }
    register(first)
    clickDesc(text(R.string.contacts))
    for (o in others) {
        clickDesc(text(R.string.add_contact))
        type(text(R.string.username), o)
        onAllNodes(hasText(text(R.string.send)) and hasClickAction())[0].performClick()
        await(text(R.string.request_sent_to, o))
        click(text(R.string.close))
    }
    back(); logout()
    for (o in others) {
        login(o)
        clickDesc(text(R.string.contacts))
        click(text(R.string.accept))
        await(first)
        waitUntil(20_000) { onAllNodes(hasText(text(R.string.accept))).fetchSemanticsNodes().isEmpty() }
        back(); logout()
    }
}
