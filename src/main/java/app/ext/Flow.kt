package app.ext

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Passes an item on only if at least [timeoutMillis] have passed since the last item
 * that was passed on; all other items are dropped.
 */
fun <T> Flow<T>.ignoreNextItemTimeout(timeoutMillis: Long): Flow<T> {
  return flow {
    // Starting at 0 lets the first item through, since current wall-clock millis far exceed any
    // usual timeout.
    var previousEmissionTime = 0L
    collect { value ->
      val currentTime = System.currentTimeMillis()
      if (currentTime - previousEmissionTime >= timeoutMillis) {
        previousEmissionTime = currentTime
        emit(value)
      }
    }
  }
}

/**
 * Emits each item paired with the item before it; the first item is only remembered.
 */
fun <T> Flow<T>.withPrevious(): Flow<Pair<T, T>> =
  flow {
    var prev: T? = null
    collect { value ->
      val previous = prev
      // Null marks "no previous item", so a null item is only remembered and never paired.
      if (previous == null) {
        prev = value
      } else {
        emit(previous to value)
        prev = value
      }
    }
  }
