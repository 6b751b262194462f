package ro.lorrevel.messenger.ui.theme

/** Available Fir theme variants. */
enum class FirThemeVariant {
    /**
     * Declaration order fixes each ordinal, so reordering changes ordinal-based values.
     */
    BLUE, GREEN, VIOLET, CLASSIC, AMOLED
}
