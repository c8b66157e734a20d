package app.session

import android.content.Context
import app.analytics.BrariTixAnalytics
import app.di.SessionInfoFactory
import app.interactor.SessionRepository

/** The session objects a plain class (an adapter) reads, taken from the app's graph. */
class SessionInfo private constructor(
    val sessionRepository: SessionRepository,
    val brariTixAnalytics: BrariTixAnalytics
) {
    companion object {
        @JvmStatic
        fun create(context: Context): SessionInfo {
            val entryPoint = SessionInfoFactory.get(context)
            return SessionInfo(entryPoint.sessionRepository(), entryPoint.brariTixAnalytics())
        }
    }
}
