/*
 * Lets code name the coroutines Flow type as Flow2; both are one type.
 */
package flow

typealias Flow2<T> = kotlinx.coroutines.flow.Flow<T>
