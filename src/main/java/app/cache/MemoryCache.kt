/*
 * Lets code in app.cache name cache.MemoryCache as MemoryCache, the same type.
 */
package app.cache

typealias MemoryCache = cache.MemoryCache
