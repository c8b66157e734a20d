package app.ext

import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException

class WeakHolder<T : Any>(obj: T) {

  private val reference = WeakReference(obj)

  /** The object, or null once it has been collected. */
  fun get(): T? = reference.get()

  // Returns reference or throws CancellationException if GC collected reference.
  suspend fun getOrCancel(): T {
    // Coroutines treat this exception type as cancellation once the object is collected.
    return reference.get() ?: throw CancellationException()
  }
}

fun <T : Any> weakHolderOf(obj: T): WeakHolder<T> = WeakHolder(obj)
