/*
 * Lazily builds one Preferences DataStore per delegate instance and serves it as a read-only
 * property on a Context. The first read creates the store under a lock from the stored name,
 * corruption handler, migrations and scope, and later reads return that same cached instance
 * without locking.
 */
package datastore

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.Volatile
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class DataStoreDelegate(
        private val name: String,
        private val corruptionHandler: ReplaceFileCorruptionHandler<Preferences>?,
        private val produceMigrations: (Context) -> List<DataMigration<Preferences>>,
        private val scope: CoroutineScope
) : ReadOnlyProperty<Context, DataStore<Preferences>> {

    /**
     * Volatile so that a store assigned inside the lock is seen by threads that take the unlocked
     * fast path.
     */
    @Volatile
    private var cachedStore: DataStore<Preferences>? = null
    private val lock = Any()


    override fun getValue(thisRef: Context, property: KProperty<*>): DataStore<Preferences> {
        // Double check: two threads can both see null outside the lock, but only the first one to
        // enter it creates the store.
        return cachedStore ?: synchronized(lock) {
            if (cachedStore == null) {
                // The application context is used for both the migrations and the file, so the
                // store is not tied to the Context that first read the property.
                val applicationContext = thisRef.applicationContext
                cachedStore = PreferenceDataStoreFactory.create(
                        corruptionHandler = corruptionHandler,
                        migrations = produceMigrations(applicationContext),
                        scope = scope,
                        produceFile = { applicationContext.preferencesFile(name) }
                )
            }
            // This return exits getValue directly because synchronized is inline.
            return cachedStore!!
        }
    }
}
