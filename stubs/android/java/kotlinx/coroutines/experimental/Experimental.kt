// Stands in for the removed kotlinx.coroutines.experimental API (launch, withContext, CommonPool),
// handing on to kotlinx-coroutines 1.8.
package kotlinx.coroutines.experimental

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch as launchIn

/**
 * The old CommonPool was a ForkJoinPool-based dispatcher; here it is Dispatchers.Default instead.
 */
val CommonPool: CoroutineDispatcher = Dispatchers.Default

@OptIn(DelicateCoroutinesApi::class)
fun launch(context: CoroutineContext, block: suspend CoroutineScope.() -> Unit): Job =
    GlobalScope.launchIn(context, block = block)

suspend fun <T> withContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T =
    kotlinx.coroutines.withContext(context, block)
