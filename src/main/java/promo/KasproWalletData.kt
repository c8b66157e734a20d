package promo

import app.model.PushMessage

/** The promo card over the menu: the notification it shows and the link a tap on it opens. */
data class KasproWalletData(
    val notification: PushMessage?,
    val link: String?
)
