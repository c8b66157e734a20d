/*
 * Declares the Room database with nine abstract properties, each exposing one DAO or store type.
 * The ordinal names do not reveal the type behind them, so check them here: for example, fourthDao
 * is the TripDao and ninthDao is the KeyValueDao.
 */
package com.priravik.core.room

import androidx.room.RoomDatabase

import app.trip.data.CountryDao
import app.trip.data.FavoriteDao
import app.trip.data.HelloStore
import app.trip.data.IdentityStore
import app.trip.data.KeyValueDao
import app.trip.data.MenuClickDao
import app.trip.data.PushMessageDao
import app.trip.data.TariffDao
import app.trip.data.TripDao

abstract class AppDatabase : RoomDatabase() {
    abstract val firstDao: FavoriteDao
    abstract val secondDao: CountryDao
    abstract val thirdDao: TariffDao
    abstract val fourthDao: TripDao
    abstract val fifthDao: HelloStore
    abstract val sixthDao: IdentityStore
    abstract val seventhDao: PushMessageDao
    abstract val eighthDao: MenuClickDao
    abstract val ninthDao: KeyValueDao
}
