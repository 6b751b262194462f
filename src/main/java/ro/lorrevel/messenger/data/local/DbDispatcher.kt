package ro.lorrevel.messenger.data.local

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Dispatcher IO limité à un seul thread (`limitedParallelism(1)`), utilisé pour
 * l'initialisation des bases Room.
 */
val DbStartupDispatcher: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)

/** Le même dispatcher, sous le nom qu'emploient les appelants. */
@get:JvmName("dbStartupDispatcherAlias")
val dbStartupDispatcher: CoroutineDispatcher get() = DbStartupDispatcher
