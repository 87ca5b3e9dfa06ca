package com.calronix.merchantmanagement.database;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The app's one Room database, holding the SMS upload queue.
 */
@Database(entities = {SmsLogEntity.class}, version = 1, exportSchema = false)
public abstract class RoomSmsDatabase extends RoomDatabase {
    private static RoomSmsDatabase instance;

    public abstract SmsDao smsDao();

    public static synchronized RoomSmsDatabase getDatabase(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), RoomSmsDatabase.class, "sms_gateway.db")
                    .build();
        }
        return instance;
    }
}
