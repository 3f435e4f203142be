/*
 * Base for the DAO classes: getDb gives each subclass the database returned by
 * MintDBAdaptor.getDatabase, and getThisMonthDateString builds a first-of-month key.
 */
package com.lorlemex.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lorlemex.db.MintDBAdaptor;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class BaseDao
{
    protected static SQLiteDatabase getDb(Context ctx)
    {
        return MintDBAdaptor.getDatabase(ctx);
    }
    
    // Format the date like this: yyyyMM01 for the current month.
    protected static String getThisMonthDateString() {
        // Uses the default time zone, so the month follows the device's local date.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
        String curMonth = format.format(new Date());
        return curMonth + "01";
    }
}
