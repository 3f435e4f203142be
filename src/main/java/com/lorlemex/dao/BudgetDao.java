/*
 * Stores per-category budgets and a single overall budget status in local tables and reads them
 * back. saveBudgets first takes every stored budget id from getBudgetIds, writes the new list and
 * deletes the ids not in it, so the list acts as the full new set. getBudgets joins each budget to
 * its category for the name. Amounts travel as doubles in the table and as BigDecimal in the DTOs.
 */
package com.lorlemex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorlemex.dto.BudgetCategoryDTO;
import com.lorlemex.dto.BudgetDTO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BudgetDao extends BaseDao
{    
    public static List<BudgetCategoryDTO> getBudgets(Context context)
    {
        List<BudgetCategoryDTO> budgets = new ArrayList<BudgetCategoryDTO>();

        SQLiteDatabase sdb = getDb(context);
        // The inner join returns only budgets whose categoryId matches a row in category; a budget
        // without one is left out of the result.
        String query = "select b.id as bid, amount, budgetAmount, b.status, b.type, b.categoryId as catId, performanceStatus,  date, dateString, type, c.categoryName as cName from budget b join category c on c.id = b.categoryId";
        Cursor cursor = sdb.rawQuery(query, new String[0]);
        
        if (cursor.moveToFirst())
        {
            int id = cursor.getColumnIndex("bid");
            int amount = cursor.getColumnIndex("amount");
            int budgetAmount = cursor.getColumnIndex("budgetAmount");
            int categoryName = cursor.getColumnIndex("cName");
            int categoryId = cursor.getColumnIndex("catId");
            int performanceStatus = cursor.getColumnIndex("performanceStatus");
            int type = cursor.getColumnIndex("type");
            
            do {
                BudgetCategoryDTO budgetCategory = new BudgetCategoryDTO();
                budgetCategory.setId(cursor.getLong(id));
                // BigDecimal.valueOf goes through the double's shortest decimal form, so a stored
                // 0.1 reads back as 0.1 rather than 0.1000000000000000055511151231257827...
                budgetCategory.setBudgetAmount(BigDecimal.valueOf(cursor.getDouble(budgetAmount)));
                budgetCategory.setAmount(BigDecimal.valueOf(cursor.getDouble(amount)));
                budgetCategory.setCategoryId(cursor.getInt(categoryId));
                
                //category id 0 is "Everything Else"; name it explicitly
                if (budgetCategory.getCategoryId() == 0) {
                    budgetCategory.setCategoryName("Everything Else");
                } else {
                    budgetCategory.setCategoryName(cursor.getString(categoryName));
                }
                budgetCategory.setPerformanceStatus(cursor.getInt(performanceStatus));
                budgetCategory.setType(cursor.getString(type));
                budgets.add(budgetCategory);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return budgets;
    }

    /**
     * Makes the stored budgets match budgets. For example, with stored ids 1, 2 and 3 and a list
     * holding 2 and 4, rows 2 and 4 are inserted and 1 and 3 are deleted; an empty list deletes
     * them all.
     */
    public static void saveBudgets(List<BudgetCategoryDTO> budgets, Context context)
    {        
        // One ContentValues is reused for every row; each pass puts the same nine keys, so every
        // value is overwritten and none carries over from the previous budget.
        ContentValues values = new ContentValues();
        
        // The existing ids are read before the transaction begins.
        Set<Long> idsToDelete = getBudgetIds(context);

        SQLiteDatabase sdb = getDb(context);
        try
        {
            sdb.beginTransaction();
            for (BudgetCategoryDTO budget : budgets)
            {
                values.put("id", budget.getId());
                values.put("amount", budget.getAmount().doubleValue());
                values.put("budgetAmount", budget.getBudgetAmount().doubleValue());
                values.put("status", budget.getStatus());
                values.put("categoryId", budget.getCategoryId());
                values.put("performanceStatus", budget.getPerformanceStatus());
                values.put("dateString", budget.getDateMonthString());
                values.put("type", budget.getType());
                values.put("paymentDateString", budget.getPaymentDateString());
                
                // Removing the id marks it as kept, leaving only stale ids for the delete loop.
                idsToDelete.remove(budget.getId());
                
                // insert does not throw on a constraint clash such as a duplicate id; it returns
                // -1, and the loop and the commit carry on.
                sdb.insert("budget", null, values);
            }
            
            //Delete any stored budget that is not in the new list.
            String query = "delete from budget where id = ?";
            if (idsToDelete.size() > 0) {
                for (Long id : idsToDelete) {
                    sdb.execSQL(query, new String[] {id.toString()});
                }
            }
        
            // Commits the inserts and deletions together; an exception skips this line and
            // endTransaction rolls both back before the exception propagates.
            sdb.setTransactionSuccessful();
        }
        finally
        {            
            sdb.endTransaction();
        }
    }
    
    /**
     * Writes the overall performance status as the row with id 1; every call uses that same id.
     */
    public static void saveBudgetOverall(int performanceStatus, Context context)
    {        
        ContentValues values = new ContentValues();

        SQLiteDatabase sdb = getDb(context);
        try
        {
            sdb.beginTransaction();
            
            values.put("id", 1);
            values.put("performanceStatus", performanceStatus);
            
            sdb.insert("budget_overall", null, values);
        
            sdb.setTransactionSuccessful();
        }
        finally
        {            
            sdb.endTransaction();
        }
    }
    
    /**
     * Returns a BudgetDTO filled from the first budget_overall row; with no row, the status is
     * left as the BudgetDTO constructor sets it.
     */
    public static BudgetDTO getBudgetOverall(Context context)
    {    
        BudgetDTO budgetOverall = new BudgetDTO();
        
        SQLiteDatabase sdb = getDb(context);
        String query = "select performanceStatus from budget_overall";
        Cursor cursor = sdb.rawQuery(query, new String[0]);

        if (cursor.moveToFirst())
        {
            int performanceStatus = cursor.getColumnIndex("performanceStatus");
            budgetOverall.setBudgetPerformanceStatus(BudgetDTO.BudgetPerformanceStatus.fromInt(cursor.getInt(performanceStatus)));
        }
        cursor.close();

        return budgetOverall;
    }
    
    /**
     * Collects every id in the budget table into a new HashSet, empty when the table is empty;
     * saveBudgets removes entries from it, so callers receive their own modifiable set.
     */
    public static Set<Long> getBudgetIds(Context context) {
        SQLiteDatabase sdb = getDb(context);
        Cursor cursor = sdb.rawQuery("select id from budget", new String[0]);
        
        Set<Long> ids = new HashSet<Long>();
        
        if (cursor.moveToFirst()) {
            int id = cursor.getColumnIndex("id"); 
            do {
                ids.add(cursor.getLong(id));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return ids;
    }
}
