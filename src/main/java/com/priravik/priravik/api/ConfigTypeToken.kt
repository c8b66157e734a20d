/*
 * Keeps the TariffCategoryDeliveryTimeResponse type as a Gson TypeToken for deserialization.
 */
package com.priravik.priravik.api

import com.google.gson.reflect.TypeToken
import app.model.TariffCategoryDeliveryTimeResponse

class ConfigTypeToken : TypeToken<TariffCategoryDeliveryTimeResponse>()
