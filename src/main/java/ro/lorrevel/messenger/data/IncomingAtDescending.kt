/*
 * Orders incoming contact requests by their at value, largest first.
 */
package ro.lorrevel.messenger.data

internal class IncomingAtDescending : Comparator<ContactBook.Incoming> {
    /**
     * Comparing b to a reverses natural order, so at 5 precedes 3.
     */
    override fun compare(a: ContactBook.Incoming, b: ContactBook.Incoming) = b.at.compareTo(a.at)
}
