/*
 * Computes the app-info stamp once, through the lazy data of OneTimeComputedStamp, from the
 * component's application info helper, combining its version code with the details object plus two
 * fixed string literals.
 */
package ir.metrix.messaging.stamp

import ir.metrix.di.MetrixComponent
import ir.metrix.internal.MetrixException
import ir.metrix.internal.MetrixInternals

object AppInfoStamp : OneTimeComputedStamp() {
    override val type = ParcelStampType.APP_INFO_STAMP
    private lateinit var metrix: MetrixComponent

    override fun collectStampData(): Map<String, Any?> {
        metrix = MetrixInternals.getComponent(MetrixComponent::class.java)
                ?: throw MetrixException("Error trying to retrieve Metrix instance in stamp data provider")
        val applicationInfoHelper = metrix.applicationInfoHelper()
        // Details may be null; then versionName, packageName, fit, lut and installer are written
        // as null while versionCode and the literal values stay set.
        val applicationDetails = applicationInfoHelper.getApplicationDetails()
        return mapOf(
                "versionCode" to applicationInfoHelper.getApplicationVersionCode(),
                "versionName" to applicationDetails?.appVersion,
                "packageName" to applicationDetails?.packageName,
                "sdkVersion" to "1.6.0",
                "fit" to applicationDetails?.installationTime,
                "lut" to applicationDetails?.lastUpdateTime,
                "engineName" to "android",
                "installer" to applicationDetails?.installer)
    }
}
