package models

import app.model.ObjectWithType
import app.model.Option

/** The options a screen shows for an order or trip, with the ones already chosen and the order itself. */
class OptionsDataset(
    val options: List<Option>?,
    val selectedOptions: List<Option>?,
    val trip: ObjectWithType?
)
