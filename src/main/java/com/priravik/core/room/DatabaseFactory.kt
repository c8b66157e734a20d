/*
 * Builds the Room database with the application context and a default file name.
 */
package com.priravik.core.room

import android.content.Context
import androidx.room.Room

object DatabaseFactory {
    fun create(context: Context, name: String = "priravik.db"): AppDatabase =
        Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, name).build()
}
