/*
 * Shared base for joint-trip screens built on BaseMapActivity, adding nothing to it.
 */
package com.priravik.priravik.feature.joint_trip

import com.priravik.priravik.feature.core.BaseMapActivity

abstract class JointTripBaseActivity : BaseMapActivity()
