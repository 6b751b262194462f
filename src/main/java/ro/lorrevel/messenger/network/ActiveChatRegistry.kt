package ro.lorrevel.messenger.network

import java.util.concurrent.atomic.AtomicInteger

object ActiveChatRegistry {
    @Volatile private var activeContactUserId: String? = null
    @Volatile private var activeGroupId: String? = null
    // Fereastra aplicației e în prim-plan? Comutat prin setAppInForeground.
    @Volatile private var appInForeground: Boolean = false

    // Numărul de instanțe MainActivity care declară că gestionează apelurile live;
    // contor, ca să suporte mai multe instanțe simultan.
    private val mainActivitiesHandlingCalls = AtomicInteger(0)

    fun setAppInForeground(foreground: Boolean) { appInForeground = foreground }
    fun isAppInForeground(): Boolean = appInForeground

    /**
     * Null clears the active chat, so isActive returns false for every contact until the next
     * call.
     */
    fun setActive(contactUserId: String?) {
        activeContactUserId = contactUserId
    }

    // Adevărat doar dacă aplicaţia e în prim-plan şi chat-ul respectiv e cel activ.
    fun isActive(contactUserId: String): Boolean =
        appInForeground && activeContactUserId == contactUserId

    fun setActiveGroup(groupId: String?) {
        activeGroupId = groupId
    }

    // Ecranul grupului e deschis, indiferent dacă fereastra e în prim-plan sau pe fundal.
    fun isGroupScreenOpen(groupId: String): Boolean = activeGroupId == groupId

    // La fel ca isActive(), rămâne false dacă fereastra e pe fundal.
    fun isActiveGroup(groupId: String): Boolean =
        appInForeground && activeGroupId == groupId

    // Incrementează la activare; la dezactivare decrementează fără să coboare sub 0.
    fun setMainActivityHandlesCallsLive(active: Boolean) {
        // Each true should be matched by one false; an unmatched false stays at zero instead of
        // going negative, e.g. 1 → 0 → 0.
        if (active) mainActivitiesHandlingCalls.incrementAndGet()
        else mainActivitiesHandlingCalls.updateAndGet { value -> maxOf(0, value - 1) }
    }

    // Aplicaţia trebuie să fie în prim-plan ŞI cel puţin o instanţă să fi semnalat.
    fun isMainActivityHandlingCallsLive(): Boolean =
        appInForeground && mainActivitiesHandlingCalls.get() > 0
}
