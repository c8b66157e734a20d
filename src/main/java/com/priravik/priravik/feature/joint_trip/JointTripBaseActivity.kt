package com.priravik.priravik.feature.joint_trip

import com.priravik.priravik.feature.core.BaseActivity

abstract class JointTripBaseActivity : BaseActivity()
