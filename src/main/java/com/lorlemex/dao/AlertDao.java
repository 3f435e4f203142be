/*
 * Stores a list of alerts as the full contents of the alert table, reads them back, deletes chosen
 * ids and clears the new flag. saveAlerts wipes the table before inserting, so on success it
 * leaves just the given alerts. Unlike AdviceDao, failures here are not caught: endTransaction
 * rolls back and the exception reaches the caller.
 */
package com.lorlemex.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.lorlemex.dto.AlertDTO;
import com.lorlemex.util.MintFormatUtils;

import java.util.ArrayList;
import java.util.List;

public class AlertDao extends BaseDao
{
    /**
     * Used by clearNewFlag to mark every new alert as seen in one statement; the new column holds
     * 1 or 0.
     */
    final static String CLEAR_NEW_ALERTS = "update alert set new=0 where new=1";
    final static String DELETE_ALL_ALERTS = "delete from alert";
    
    
    /**
     * The delete and the inserts share one transaction, so if any insert throws, the old alerts
     * are restored and the exception propagates.
     */
    public static void saveAlerts(List<AlertDTO> alerts, Context context)
    {
        SQLiteDatabase sdb = getDb(context);
        sdb.beginTransaction();
        try
        {   
            sdb.execSQL(DELETE_ALL_ALERTS);

            String query = "insert into alert (id, accountId, details, categoryId, transactionId, new, alertType, alertTypeString, date) " +
                " \tvalues (?, ?, ?, ? ,?, ?, ?, ?, ?) ";
            
            SQLiteStatement stm = sdb.compileStatement(query);

            for (AlertDTO alert : alerts)
            { 
                int sqlFieldCounter = 1;
                
                // regular fields
                stm.bindLong(sqlFieldCounter++, alert.getId());
                // Null account, category and transaction ids are stored as 0, and getAlerts reads
                // them back as 0, not null, so 0 means none after a round trip.
                stm.bindLong(sqlFieldCounter++, alert.getAccountId() != null ? alert.getAccountId() : 0);
                // bindString throws on null, so details, the type string and the formatted date
                // must be non-null.
                stm.bindString(sqlFieldCounter++, alert.getDetails());
                stm.bindLong(sqlFieldCounter++, alert.getCategoryId() != null ? alert.getCategoryId() : 0);
                stm.bindLong(sqlFieldCounter++, alert.getTransactionId() != null ? alert.getTransactionId() : 0);
                stm.bindLong(sqlFieldCounter++, alert.getNewAlert() ? 1 : 0);
                stm.bindLong(sqlFieldCounter++, alert.getIntAlertType());
                stm.bindString(sqlFieldCounter++, alert.getStringAlertType());
                stm.bindString(sqlFieldCounter++, MintFormatUtils.formatDateForDB(alert.getDate()));
                
                stm.executeInsert();
            }
            stm.close();
            sdb.setTransactionSuccessful();
        }
        finally
        {
            sdb.endTransaction();
        }
    }
    
    /**
     * Deletes the alerts with the given ids in one transaction; unknown ids change nothing, and a
     * null entry fails on unboxing, which rolls back and rethrows.
     */
    public static void deleteAlerts(List<Long> alertIds, Context context)
    {
        SQLiteDatabase sdb = getDb(context);
        sdb.beginTransaction();
        try
        {   
            String query = "delete from alert where id = ?";
            
            SQLiteStatement stm = sdb.compileStatement(query);

            for (Long id : alertIds)
            { 
                stm.bindLong(1, id);
                stm.executeInsert();
            }
            stm.close();
            sdb.setTransactionSuccessful();
        }
        finally
        {
            sdb.endTransaction();
        }
    }
    
    /**
     * Returns every stored alert in the order SQLite yields them, since the query has no ORDER BY;
     * an empty table gives an empty list.
     */
    public static List<AlertDTO> getAlerts(Context context) {
        
        List<AlertDTO> alerts = new ArrayList<AlertDTO>();
        
        SQLiteDatabase sdb = getDb(context);
        
        // The argument list is empty, so the query is built with no WHERE clause and binds
        // nothing.
        List<String> argParams = new ArrayList<String>();
        String[] selectionArgs = new String[argParams.size()];
        argParams.toArray(selectionArgs);
        
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("alert");
        
        Cursor cursor = sdb.rawQuery(qb.buildQuery(new String[] {"id", "accountId", "details", 
                "categoryId", "transactionId", "new", "alertType", "alertTypeString", "date"}, null, selectionArgs, null, null, null, null),
                selectionArgs);
        
        if (cursor.moveToFirst()) {
            // Column indexes are looked up once, before the loop, and reused for every row.
            int id = cursor.getColumnIndex("id");
            int accountId = cursor.getColumnIndex("accountId");
            int details = cursor.getColumnIndex("details");
            int categoryId = cursor.getColumnIndex("categoryId");
            int transactionId = cursor.getColumnIndex("transactionId");
            int _new = cursor.getColumnIndex("new");
            int alertType = cursor.getColumnIndex("alertType");
            int alertTypeString = cursor.getColumnIndex("alertTypeString");
            int date = cursor.getColumnIndex("date");
            
            do {
                AlertDTO curAlert = new AlertDTO();
                curAlert.setId(cursor.getLong(id));
                curAlert.setAccountId(cursor.getLong(accountId));
                curAlert.setCategoryId(cursor.getLong(categoryId));
                curAlert.setTransactionId(cursor.getLong(transactionId));
                curAlert.setDetails(cursor.getString(details));
                curAlert.setIntAlertType((int) cursor.getLong(alertType));
                curAlert.setStringAlertType(cursor.getString(alertTypeString));
                curAlert.setDate(MintFormatUtils.parseDateFromString(cursor.getString(date)));  
                // Only the value 1 counts as new; any other stored value reads as not new.
                curAlert.setNewAlert(cursor.getInt(_new) == 1 ? true : false);
                alerts.add(curAlert);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return alerts;
    }
    
    /**
     * Rows already at 0 are left alone by the WHERE clause of the update.
     */
    public static void clearNewFlag(Context context) {
        SQLiteDatabase sdb = getDb(context); 
        sdb.beginTransaction();
        
        try {
            sdb.execSQL(CLEAR_NEW_ALERTS);
            sdb.setTransactionSuccessful();
        } finally {
            sdb.endTransaction();
        }
    }
}
