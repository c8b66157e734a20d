/*
 * View contract for the splash presenter, adding nothing to AttachableContext.
 */
package com.priravik.priravik.feature.splash

import com.priravik.priravik.feature.core.AttachableContext

interface SplashView2 : AttachableContext
