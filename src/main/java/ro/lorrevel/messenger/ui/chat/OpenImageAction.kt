/*
 * Opens the given local image path through onOpenImage when invoked.
 */
package ro.lorrevel.messenger.ui.chat

internal class OpenImageAction(
    private val onOpenImage: (String) -> Unit,
    private val local: String,
) : () -> Unit {
    override fun invoke() {
        onOpenImage(local)
    }
}
