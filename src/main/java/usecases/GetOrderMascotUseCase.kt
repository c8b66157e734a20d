package usecases

import app.model.BitmapOrResource
import com.priravik.base.R
import javax.inject.Inject

/** The picture shown beside the status of a just created order. */
class GetOrderMascotUseCase @Inject constructor() {
    operator fun invoke(): BitmapOrResource = BitmapOrResource(null, R.drawable.order_mascot)
}
