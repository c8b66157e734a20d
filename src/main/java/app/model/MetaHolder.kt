/*
 * Abstract base that carries an optional map of extra values keyed by name.
 */
package app.model

abstract class MetaHolder {
    var extras : Map<String, Any>?= null
}
