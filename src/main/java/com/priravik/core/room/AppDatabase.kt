package com.priravik.core.room

import androidx.room.RoomDatabase

import dao.EighthDao
import dao.FifthDao
import dao.FirstDao
import dao.FourthDao
import dao.NinthDao
import dao.SecondDao
import dao.SeventhDao
import dao.SixthDao
import dao.ThirdDao

/**
 * Each abstract property exposes one DAO, and the concrete database implementation must supply all
 * nine.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract val firstDao: FirstDao
    abstract val secondDao: SecondDao
    abstract val thirdDao: ThirdDao
    abstract val fourthDao: FourthDao
    abstract val fifthDao: FifthDao
    abstract val sixthDao: SixthDao
    abstract val seventhDao: SeventhDao
    abstract val eighthDao: EighthDao
    abstract val ninthDao: NinthDao
}
