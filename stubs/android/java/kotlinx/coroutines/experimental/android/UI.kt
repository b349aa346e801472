// Stands in for the removed kotlinx.coroutines.experimental.android.UI, handing on to Dispatchers.Main.
package kotlinx.coroutines.experimental.android

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

val UI: CoroutineDispatcher = Dispatchers.Main
