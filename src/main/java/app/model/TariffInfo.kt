package app.model

/** A tariff as an order or a trip holds it: the server's Tariff (ClassID, Code, Carriers...). */
typealias TariffInfo = Tariff
