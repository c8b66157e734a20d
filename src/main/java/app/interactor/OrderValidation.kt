package app.interactor

/** The step an order is priced for: a preview while it is edited, or the final check before it is created. */
object OrderValidation {
    enum class Stage {
        Preview,
        Create
    }
}
