/*
 * Keeps the ArchivedOrder type as a Gson TypeToken for deserialization.
 */
package com.priravik.priravik.api

import com.google.gson.reflect.TypeToken
import app.model.ArchivedOrder

class SettingsTypeToken : TypeToken<ArchivedOrder>()
