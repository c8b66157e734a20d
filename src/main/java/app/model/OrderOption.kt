package app.model

/** The order's options are the server's Option items (ID, Key, ShowingPlace...). */
typealias OrderOption = Option
