/*
 * Abstract Room database that provides the session, event, settings and impression DAOs through
 * abstract accessors.
 */
package io.tormera.sdk.internal.storage.room

import androidx.room.RoomDatabase
import core.EventDao
import core.ImpressionDao
import core.SessionDao
import core.SettingsDao

abstract class TormeraDatabase : RoomDatabase() {
  abstract fun sessionDao(): SessionDao
  abstract fun eventDao(): EventDao
  abstract fun settingsDao(): SettingsDao
  abstract fun impressionDao(): ImpressionDao
}
