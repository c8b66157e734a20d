package app.trip.usecase

import android.location.Location

/**
 * How far a tracked trip has got: the number of progress reports sent so far (0 when none) and
 * the location of the last one.
 */
class GetRemainingTripInfoUseCase(
    private val source: suspend (Long) -> Pair<Int?, Location?>
) {
    suspend operator fun invoke(tripId: Long): Pair<Int, Location?> {
        val (cycles, location) = source(tripId)
        return Pair(cycles ?: 0, location)
    }
}
