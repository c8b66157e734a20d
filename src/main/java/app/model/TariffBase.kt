/*
 * Empty open base class that TariffCategory extends; it adds no members.
 */
package app.model

open class TariffBase {
}
