package com.priravik.priravik.struct

/** The trip screen's feedback data is the trip preview the server returns. */
typealias Feedback = OrderPreview
