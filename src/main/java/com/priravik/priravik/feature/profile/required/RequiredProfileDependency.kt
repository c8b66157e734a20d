package com.priravik.priravik.feature.profile.required

import app.interactor.ProfileEditor
import javax.inject.Inject

/** What the required-profile screen's view model is built from. */
class RequiredProfileDependency @Inject constructor(
    val profileEditor: ProfileEditor,
)
