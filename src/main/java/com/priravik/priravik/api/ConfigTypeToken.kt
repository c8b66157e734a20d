package com.priravik.priravik.api

import V3.a_2
import app.model.TariffCategoryDeliveryTimeResponse

/**
 * Concrete subclass keeps TariffCategoryDeliveryTimeResponse as a type argument readable at
 * runtime.
 */
class ConfigTypeToken : a_2<TariffCategoryDeliveryTimeResponse>()
