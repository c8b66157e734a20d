package com.priravik.priravik.feature.template

import app.model.MetaHolder
import app.model.Template

/** What is sent to save the favourite: its order parameters. */
internal fun Template.getExtras(): MetaHolder = extras
