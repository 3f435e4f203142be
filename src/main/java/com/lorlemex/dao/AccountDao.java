/*
 * Reads and writes account and fi_login rows in the SQLite database from getDb. Reads either
 * return account names, or build DTOs for active accounts (status 1) joined with their login's
 * name, error and update time. saveAccounts inserts the given accounts and, in the same
 * transaction, sets status 0 on every previously active account missing from the list, which is
 * why it reads the active ids first. saveFiLogins inserts login rows and saveFiLoginStatuses
 * updates only their status; all three writes commit all or nothing.
 */
package com.lorlemex.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorlemex.dto.AccountDTO;
import com.lorlemex.dto.FiLoginDTO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AccountDao extends BaseDao {

  // @formatter:off
  static final String GET_ACCOUNT_NAME_BY_ACCOUNTID = 
    "select accountName from account where id = ?";

  // @formatter:on

  public static String getAccountName(Context context, Long accountId) {
    SQLiteDatabase db = getDb(context);
    Cursor cursor = db.rawQuery(GET_ACCOUNT_NAME_BY_ACCOUNTID, new String[] { String.valueOf(accountId) });
    String result = null;
    // Returns null when no row has this id.
    if (cursor.moveToFirst()) {
      result = cursor.getString(cursor.getColumnIndex("accountName"));
    }
    cursor.close();
    return result;
  }

  public static List<AccountDTO> getAccounts(Context context) {
    SQLiteDatabase db = getDb(context);
    // The inner join leaves out accounts whose fiLoginId has no fi_login row.
    String query = "select a.id, fiLoginId, accountName, accountType, balance, "
        + " numTransactions, f.fiName as fiName, subAccountType, f.errorMessage, "
        + "f.lastUpdated, a.status, a.isZillow " 
        + " from account a join fi_login f on a.fiLoginId = f.id where a.status=1";
    Cursor cursor = db.rawQuery(query, new String[] {});
    List<AccountDTO> accounts = new ArrayList<AccountDTO>();
    if (cursor.moveToFirst()) {
      // Column positions are looked up once, before the row loop.
      int idIdx = cursor.getColumnIndex("id");
      int fiLoginIdIdx = cursor.getColumnIndex("fiLoginId");
      int nameIdx = cursor.getColumnIndex("accountName");
      int acctTypeIdx = cursor.getColumnIndex("accountType");
      int balIdx = cursor.getColumnIndex("balance");
      int txnsIdx = cursor.getColumnIndex("numTransactions");
      int fiNameIdx = cursor.getColumnIndex("fiName");
      int subTypeIdx = cursor.getColumnIndex("subAccountType");
      int fiErrorIdx = cursor.getColumnIndex("errorMessage");
      int fiDateIdx = cursor.getColumnIndex("lastUpdated");
      int statusIdx = cursor.getColumnIndex("status");
      int isZillowIdx = cursor.getColumnIndex("isZillow");
      do {
        AccountDTO account = new AccountDTO();
        account.setId(cursor.getLong(idIdx));
        account.setFiLoginId(cursor.getLong(fiLoginIdIdx));
        account.setAccountName(cursor.getString(nameIdx));
        account.setAccountType(AccountDTO.AccountType.fromInt(cursor.getInt(acctTypeIdx)));
        // BigDecimal.valueOf uses the double's shortest string form, so a stored 12.5 becomes 12.5
        // rather than the exact binary expansion.
        account.setBalance(BigDecimal.valueOf(cursor.getDouble(balIdx)));
        account.setNumTransactions(cursor.getInt(txnsIdx));
        account.setFiName(cursor.getString(fiNameIdx));
        account.setSubAccountType(cursor.getString(subTypeIdx));
        account.setErrorMessage(cursor.getString(fiErrorIdx));
        account.setLastUpdated(cursor.getString(fiDateIdx));
        account.setStatus(cursor.getInt(statusIdx));
        // Stored as an integer; any value above 0 reads as true.
        boolean isZillow = cursor.getInt(isZillowIdx) > 0;
        account.setZillow(isZillow);
        accounts.add(account);
      } while (cursor.moveToNext());
    }
    cursor.close();
    // An empty table or no active rows gives an empty list, never null.
    return accounts;
  }
  
  public static Set<Long> getActiveAccountIds(Context context) {
    SQLiteDatabase db = getDb(context);
    Cursor curs = db.rawQuery("select id from account where status = 1", new String[] {});
    Set<Long> accountIds = new HashSet<Long>();
    if (curs.moveToFirst()) {
      int idIdx = curs.getColumnIndex("id");
      do {
        accountIds.add(curs.getLong(idIdx));
      } while (curs.moveToNext());
    }
    curs.close();
    return accountIds;
  }

  public static void saveAccounts(List<AccountDTO> accounts, Context context) {
    // One ContentValues is reused; each row rewrites every key, so no value carries over from the
    // previous account.
    ContentValues vals = new ContentValues();
    // Read before the transaction, giving the set of accounts active before this save.
    Set<Long> activeAccountIds = getActiveAccountIds(context);
    SQLiteDatabase db = getDb(context);
    try {
      db.beginTransaction();
  
      for (AccountDTO account : accounts) {
        vals.put("id", account.getId());
        vals.put("fiLoginId", account.getFiLoginId());
        vals.put("accountName", account.getAccountName());
        vals.put("accountType", account.getAccountType().toInt());
        vals.put("balance", account.getBalance().doubleValue());
        vals.put("numTransactions", account.getNumTransactions());
        vals.put("subAccountType", account.getSubAccountType());
        vals.put("isZillow", account.isZillow());
        vals.put("status", account.getStatus());
        // Removing saved ids leaves only the active accounts absent from the list; active {1, 2,
        // 3} and list {1, 3} leave {2}, which the update below sets to status 0.
        activeAccountIds.remove(account.getId());
  
        //now store that to db.
        db.insert("account", null, vals);
      }
  
      if (activeAccountIds.size() > 0) {
        // now set those accounts that are not in the passed in list to be inactive
        for (Long accountId : activeAccountIds) {
          db.execSQL("update account set status = 0 where id = ?", new String[] {
              accountId.toString() });
        }
      }
  
      // Without this, endTransaction rolls back; an exception anywhere skips it, so no insert or
      // status change is kept.
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  public static void saveFiLoginStatuses(List<FiLoginDTO> fiLogins, Context context) {
    SQLiteDatabase db = getDb(context);
    try {
      db.beginTransaction();
      for (FiLoginDTO fiLogin : fiLogins) {
        final String query = "update fi_login set status = ? where id = ?";
        // Both values are bound as strings built by concatenation; SQLite compares them under the
        // columns' affinity.
        db.execSQL(query, new String[] { fiLogin.getStatus()+"", fiLogin.getId()+"" });
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  public static void saveFiLogins(List<FiLoginDTO> fiLogins, Context context) {
    ContentValues vals = new ContentValues();
    SQLiteDatabase db = getDb(context);
    try {
      db.beginTransaction();
      for (FiLoginDTO fiLoginDTO : fiLogins) {
        vals.put("id", fiLoginDTO.getId());
        vals.put("status", fiLoginDTO.getStatus());
        vals.put("fiName", fiLoginDTO.getFiName());
        vals.put("lastUpdated", fiLoginDTO.getLastUpdated());
        // mintStatus receives the same status value as the status column.
        vals.put("mintStatus", fiLoginDTO.getStatus());
        vals.put("errorMessage", fiLoginDTO.getErrorMessage());
        db.insert("fi_login", null, vals);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

}
