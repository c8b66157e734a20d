/*
 * Holds the optional current and target cities, and each setter returns this same instance so
 * calls can be chained.
 */
package app.hosts

import app.model.City

data class HostsOptions(
  @set:JvmName("setCurrentCity")
  var currentCity: City? = null,
  @set:JvmName("setTargetCity")
  var targetCity: City? = null
) {

  @JvmName("setCurrentCity")
  fun setCurrentCity(city: City?): HostsOptions = apply { currentCity = city }

  @JvmName("setTargetCity")
  fun setTargetCity(city: City?): HostsOptions = apply { targetCity = city }
}
