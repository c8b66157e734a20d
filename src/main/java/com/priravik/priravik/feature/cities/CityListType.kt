/*
 * Names three list kinds: country info, countries and cities.
 */
package com.priravik.priravik.feature.cities

enum class CityListType {
    COUNTRY_INFO,
    COUNTRIES,
    CITIES
}
