package ro.lorrevel.messenger.ui.home

/**
 * Returns null for every item, so all items share a single content type.
 */
internal val SchoolDirectoryDefaultItemKey =
    object : Function1<Any, Any?> {
      override fun invoke(p1: Any): Any? {
        return null // No content type by default
      }
    }
