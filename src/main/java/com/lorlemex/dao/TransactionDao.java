/*
 * Stores and reads the app's transactions, categories, user tags and spending totals in SQLite,
 * turning cursor rows into DTOs. Query methods build SQL, run it on the database from
 * MintDBAdaptor or getDb, and hand the cursor to fillTransactions or fillTransactionsLite, which
 * also close it; fillTransactions can run one extra tag query per row through
 * getTagsForTransaction. Writes use compiled SQLiteStatements between beginTransaction,
 * setTransactionSuccessful and endTransaction, so a thrown exception rolls the whole batch back.
 * bindTransaction fills the shared SQL_INSERT_TXN statement for both replaceTransactions and
 * updateTransaction. Several queries keep only rows whose datePostedString is at or after a date
 * string, compared as text.
 */
package com.lorlemex.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Log;

import com.lorlemex.db.MintDBAdaptor;
import com.lorlemex.dto.AggregateCategorySpendingDTO;
import com.lorlemex.dto.AggregateMerchantSpendingDTO;
import com.lorlemex.dto.CategoryDTO;
import com.lorlemex.dto.SpendingDTO;
import com.lorlemex.dto.TagDTO;
import com.lorlemex.dto.TransactionDTO;
import com.lorlemex.dto.TransactionTagDTO;
import com.lorlemex.util.MintFormatUtils;
import com.lorlemex.util.MintSharedPreferences;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Every member is static; each method takes a Context only to reach the database, so no state is
 * kept between calls.
 */
public class TransactionDao extends BaseDao {

    /**
     * The column order fixes the bind positions that bindTransaction fills from 1 to 18, as the
     * trailing numbers show. Adding a column means adding a placeholder and a bind call at the
     * same position, or every later value shifts into the wrong column.
     */
    private static final String SQL_INSERT_TXN = "insert into transaction_bankcc (" +
        "id, " + //1
        "accountId, " +//2
        "description, " + //3
        "amount, " +//4
        "categoryId, " +//5
        "datePosted, " +//6
        "status, " +//7
        "type, " +//8
        "pending, " +//9
        "duplicate, " +//10
        "isCategory, " +//11
        "isMerchant, " +//12
        "datePostedString, " +//13
        "originalDatePostedString, " +//14
        "userNote, " +//15
        "inferredCategoryId, " +//16
        "yodDesc, " +//17
        "version " +//18
        ") values  (?, ?, ?, ?, ?, ?, ?, ?," +
        "?, ? , ?, ?, ?, ?, ?, ?, ? ," +
        "?)";
    /**
     * getRecentTransactions uses this floor. If fewer than 5 rows fall in its date window, it
     * returns the 5 newest transactions overall instead.
     */
    private static final int MIN_NUM_RECENT_TXNS = 5;

    /**
     * getTransactionsByFilter compares the constant's column with "=?". NONE has no column and
     * switches on the earliest-contiguous-date bound instead. MERCHANT_NAME matches against
     * description.
     */
    public enum FilterType {
        NONE(null),
        ACCOUNT_ID("accountId"),
        CATEGORY_ID("categoryId"),
        MERCHANT_NAME("description");

        String _columnName;

        FilterType(String columnName) {
            _columnName = columnName;
        }

        public String getColumnName() {
            return _columnName;
        }
    };

    /**
     * Each constant carries the transaction_bankcc column it refers to, read back through
     * getColumnName.
     */
    public enum UpdateType {
        DESCRIPTION("description"),
        USER_NOTE("userNote"),
        DATE("datePosted");

        String _columnName;
        
        UpdateType(String columnName) {
            _columnName = columnName;
        }

        public String getColumnName() {
            return _columnName;
        }
    };

    
  /**
   * Runs one delete per id with a single compiled statement inside one database transaction. If
   * any execute throws, endTransaction runs without setTransactionSuccessful, so every delete in
   * the batch rolls back. An empty set commits without changing anything.
   */
  public static void deleteTags(Set<Long> transactionIds, Context context) {
        SQLiteDatabase db = getDb(context);

        try {
            db.beginTransaction();
            SQLiteStatement delete = db.compileStatement("delete from transaction_usertag where transactionId =  ?");
            for (Long transactionId : transactionIds) {
                delete.bindLong(1, transactionId);
                delete.execute();
            }
            // The statement is closed before the transaction is marked successful. On an exception
            // it is left for the finally block's rollback path.
            delete.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

  /**
   * Uses the same single-transaction pattern as deleteTags, but on transaction_bankcc rows keyed
   * by id. Tag links are not touched here, so replaceTransactions calls deleteTags first.
   */
  public static void deleteTransactions(Set<Long> transactionIds, Context context) {
        SQLiteDatabase db = getDb(context);

        try {
            db.beginTransaction();
            SQLiteStatement delete = db.compileStatement("delete from transaction_bankcc where id=  ?");
            for (Long transactionId : transactionIds) {
                delete.bindLong(1, transactionId);
                delete.execute();
            }
            delete.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

  /**
   * Turns every row into a full TransactionDTO and always closes the cursor, so callers must not
   * use it afterwards. Column indexes are looked up once by name before the loop, so each query
   * must expose these exact names, for example "t.id as id". An empty cursor gives an empty list.
   */
  private static List<TransactionDTO> fillTransactions(Cursor cursor, boolean showTags, Context context) {
        List<TransactionDTO> result = new ArrayList<TransactionDTO>();
        if (cursor.moveToFirst()) {
            int idColumnIndex = cursor.getColumnIndex("id");
            int accountIdColumnIndex = cursor.getColumnIndex("accountId");
            int descColumnIndex = cursor.getColumnIndex("description");
            int amountColumnIndex = cursor.getColumnIndex("amount");
            int categoryIdColumnIndex = cursor.getColumnIndex("categoryId");
            int datePostedStringColumnIndex = cursor.getColumnIndex("datePostedString");
            int inferredCategoryIdColumnIndex = cursor.getColumnIndex("inferredCategoryId");
            int yodDescColumnIndex = cursor.getColumnIndex("yodDesc");
            int categoryNameIndex = cursor.getColumnIndex("categoryName");
            int userNoteIndex = cursor.getColumnIndex("userNote");
            int typeIndex = cursor.getColumnIndex("type");

            do {
                TransactionDTO transactionDTO = new TransactionDTO();
                transactionDTO.setId(cursor.getLong(idColumnIndex));
                transactionDTO.setAccountId(cursor.getLong(accountIdColumnIndex));
                transactionDTO.setDescription(cursor.getString(descColumnIndex));
                // BigDecimal.valueOf goes through the double's shortest decimal form, so a stored
                // 0.1 comes back as 0.1, not 0.1000000000000000055511151231257827...
                transactionDTO.setAmount(BigDecimal.valueOf(cursor.getDouble(amountColumnIndex)));
                transactionDTO.setCategoryId(cursor.getLong(categoryIdColumnIndex));;
                transactionDTO.setDatePostedString(cursor.getString(datePostedStringColumnIndex));
                // datePosted is parsed from the stored string rather than read from a column, so
                // both fields on the DTO agree.
                transactionDTO.setDatePosted(MintFormatUtils.parseDateFromString(transactionDTO.getDatePostedString()));
                transactionDTO.setInferredCategoryId(cursor.getLong(inferredCategoryIdColumnIndex));
                transactionDTO.setCpDescription(cursor.getString(yodDescColumnIndex));
                transactionDTO.setCategoryName(cursor.getString(categoryNameIndex));
                transactionDTO.setUserNote(cursor.getString(userNoteIndex));
                // bindTransaction writes 1 into type for a bank or credit card transaction and 0
                // otherwise. Any value other than 1 reads back as false.
                transactionDTO.setBankCc(cursor.getInt(typeIndex) == 1? true: false);
                // With showTags on, each row costs one more query. searchTransactions passes false
                // and skips it.
                if (showTags) {
                    transactionDTO.setTransactionTagDTO(getTagsForTransaction(context, transactionDTO.getId()));
                }

                result.add(transactionDTO);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return result;
    }

    /**
     * Reads only id, description, amount and the posted date. All other DTO fields keep their
     * defaults. The cursor is closed here as well.
     */
    private static List<TransactionDTO> fillTransactionsLite(Cursor cursor) {
        List<TransactionDTO> result = new ArrayList<TransactionDTO>();
        if (cursor.moveToFirst()) {
            int idColumnIndex = cursor.getColumnIndex("id");
            int descColumnIndex = cursor.getColumnIndex("description");
            int amountColumnIndex = cursor.getColumnIndex("amount");
            int datePostedStringColumnIndex = cursor.getColumnIndex("datePostedString");

            do {
                TransactionDTO transactionDTO = new TransactionDTO();
                transactionDTO.setId(cursor.getLong(idColumnIndex));
                transactionDTO.setDescription(cursor.getString(descColumnIndex));
                transactionDTO.setAmount(BigDecimal.valueOf(cursor.getDouble(amountColumnIndex)));
                transactionDTO.setDatePostedString(cursor.getString(datePostedStringColumnIndex));
                transactionDTO.setDatePosted(MintFormatUtils.parseDateFromString(transactionDTO.getDatePostedString()));
                result.add(transactionDTO);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return result;
    }

  /**
   * Returns the values view of a HashMap, so the order of categories is unspecified.
   */
  public static Collection<CategoryDTO> getCategories(Context context) {
        Map<Long,CategoryDTO> categoryDtos = getCategoriesMap(context);
        return categoryDtos.values();
    }

  /**
   * Loads the whole category table keyed by id. If two rows share an id, the later one read
   * replaces the earlier one in the map.
   */
  public static Map<Long,CategoryDTO> getCategoriesMap(Context context) {
        Map<Long,CategoryDTO> categoryDtos = new HashMap<Long, CategoryDTO>();
        SQLiteDatabase db = MintDBAdaptor.getDatabase(context);

        String query = "select id, categoryName, depth, parentId from category ";
        Cursor cursor = db.rawQuery(query, new String[]{});
        if (cursor.moveToFirst()) {
            do {
                CategoryDTO categoryDto = new CategoryDTO();
                int idIdx = cursor.getColumnIndex("id");
                int nameIdx = cursor.getColumnIndex("categoryName");
                int depthIdx = cursor.getColumnIndex("depth");
                int parentIdIdx = cursor.getColumnIndex("parentId");
                categoryDto.setId(cursor.getLong(idIdx));
                categoryDto.setCategoryName(cursor.getString(nameIdx));
                categoryDto.setParentId(cursor.getLong(parentIdIdx));
                categoryDto.setDepth(cursor.getInt(depthIdx));
                categoryDtos.put(new Long(categoryDto.getId()), categoryDto);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return categoryDtos;
    }

  /**
   * Never returns null. When no row matches, the result is a fresh CategoryDTO with default
   * fields, so callers must check its id to detect a miss.
   */
  public static CategoryDTO getCategoryById(Context context, long categoryId) {

        SQLiteDatabase db = MintDBAdaptor.getDatabase(context);

        String query = "select id, categoryName, depth, parentId from category where id = ?";
        // The long id is turned into a string because rawQuery binds its arguments as strings.
        Cursor cursor = db.rawQuery(query, new String[]{categoryId + ""});
        CategoryDTO categoryDto = new CategoryDTO();
        if (cursor.moveToFirst()) {
            do {

                int idIdx = cursor.getColumnIndex("id");
                int nameIdx = cursor.getColumnIndex("categoryName");
                int depthIdx = cursor.getColumnIndex("depth");
                int parentIdIdx = cursor.getColumnIndex("parentId");
                categoryDto.setId(cursor.getLong(idIdx));
                categoryDto.setCategoryName(cursor.getString(nameIdx));
                categoryDto.setParentId(cursor.getLong(parentIdIdx));
                categoryDto.setDepth(cursor.getInt(depthIdx));
            } while (cursor.moveToNext());
        }
        cursor.close();
        
        return categoryDto;
    }

  /**
   * Reads the per-account numTransactions value stored in the account table, not a count of local
   * transaction rows; getPhoneTransactionsCount gives that. A null, zero or negative accountId
   * sums the value over all accounts.
   */
  public static int getMintTransactionsCount(Context context, Long accountId) {
        SQLiteDatabase db = MintDBAdaptor.getDatabase(context);
        String query;
        if (accountId != null && accountId > 0) {
            query = "select numTransactions FROM account where id = " + accountId;
        } else {
            query = "select sum(numTransactions) FROM account ";
        }
        Cursor cursor = db.rawQuery(query, new String[]{});
        // The result of moveToFirst is ignored. The getCount check below is what keeps getInt from
        // reading an empty cursor, so an unknown account id yields 0.
        cursor.moveToFirst();
        int count;
        if (cursor.getCount() > 0) {
            count = cursor.getInt(0);
        } else {
            count = 0;
        }
        cursor.close();
        return count;
    }

  /**
   * Counts the transaction rows actually stored on the device. The same accountId rule applies:
   * positive ids filter, and anything else counts every row.
   */
  public static int getPhoneTransactionsCount(Context context, Long accountId) {
        SQLiteDatabase db = MintDBAdaptor.getDatabase(context);
        String query;
        if (accountId != null && accountId > 0) {
            query = "select count(*) FROM transaction_bankcc where accountId =" + accountId;
        } else {
            query = "select count(*) FROM transaction_bankcc t";
        }
        Cursor cursor = db.rawQuery(query, new String[]{});
        cursor.moveToFirst();
        int count;
        if (cursor.getCount() > 0) {
            count = cursor.getInt(0);
        } else {
            count = 0;
        }
        cursor.close();
        return count;
    }


  /**
   * Returns lightweight DTOs in two possible orders. Example: if 7 rows are newer than the cutoff,
   * they come back oldest first. If only 3 are, the fallback returns the 5 newest overall, newest
   * first.
   */
  public static List<TransactionDTO> getRecentTransactions(Context context) {
      
      Calendar cal = Calendar.getInstance();
      // go back a week (inclusive)
      cal.add(Calendar.DATE, -8); 
      Date aWeekAgo = cal.getTime();
      // The strict ">" compares strings, so formatDateForDB must produce text that sorts the same
      // way as the dates it encodes.
      String aWeekAgoString = MintFormatUtils.formatDateForDB(aWeekAgo);
      
      String query = "select t.id as id, description, amount, datePostedString, userNote, type from transaction_bankcc t " +
        " where datePostedString > '" +aWeekAgoString+("' order by datePostedString");

      Cursor cursor = MintDBAdaptor.
          getDatabase(context).
          rawQuery(query, new String[]{});

      List<TransactionDTO> result = fillTransactionsLite(cursor);
      
      // Five or more rows in the window are returned as is, with no cap.
      if (result.size() >= MIN_NUM_RECENT_TXNS) {
          return result;
      } else {
          // The fallback drops the date condition and takes the 5 latest by datePostedString. A
          // table with fewer than 5 rows returns all of them.
          query = "select t.id as id, description, amount, datePostedString, userNote, type from transaction_bankcc t" +
              " order by datePostedString desc limit " + MIN_NUM_RECENT_TXNS;
          cursor = MintDBAdaptor.
                  getDatabase(context).
                  rawQuery(query, new String[]{});
          return fillTransactionsLite(cursor);

      }

  }

  /**
   * Lists every user-defined tag in the order SQLite returns them, with no filtering by
   * transaction.
   */
  public static List<TagDTO> getTags(Context context) {

        SQLiteDatabase db = MintDBAdaptor.getDatabase(context);

        String query = "select id, name from user_tag ";
        Cursor cursor = db.rawQuery(query, new String[]{});
        List<TagDTO> result = new ArrayList<TagDTO>();
        if (cursor.moveToFirst()) {
            do {
                TagDTO dto = new TagDTO();
                int idIdx = cursor.getColumnIndex("id");
                int nameIdx = cursor.getColumnIndex("name");
                dto.setId(cursor.getLong(idIdx));
                dto.setName(cursor.getString(nameIdx));
                result.add(dto);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

  /**
   * Always returns a TransactionTagDTO carrying the given id. When no links exist, it simply holds
   * no tags.
   */
  public static TransactionTagDTO getTagsForTransaction(Context context, Long transactionId) {

    TransactionTagDTO dto = new TransactionTagDTO();
    dto.setTransactionId(transactionId);

    String[] selectionArgs = new String[]{transactionId + ""};

    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

    // Tags are reached through the transaction_usertag link table, so only tags linked to this
    // transaction id are returned.
    String tables = " user_tag ut join transaction_usertag tu on ut.id = tu.tagid";

    qb.setTables(tables);
    String query = qb.buildQuery(
        new String[]{"ut.id as id, ut.name as name"}
        , " tu.transactionId = ? " , selectionArgs, null, null, null, null);


        SQLiteDatabase db = getDb(context);
        // The "?" in the built SQL is bound here, when the same selectionArgs array is passed to
        // rawQuery.
        Cursor cursor =  db.rawQuery(query, selectionArgs);
        
        if (cursor.moveToFirst()) {
            int idIdx = cursor.getColumnIndex("id");
            int nameIdx = cursor.getColumnIndex("name");
            do {
                TagDTO tag = new TagDTO();
                tag.setId(cursor.getLong(idIdx));
                tag.setName(cursor.getString(nameIdx));
                dto.addTagDTO(tag);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return dto;
    }

  /**
   * Uses an inner join with category, so a transaction whose categoryId has no category row is
   * treated as not found. A found row comes back with its tags loaded. Otherwise a new empty
   * TransactionDTO is returned, and updateTransaction checks getId() > 0 to tell the cases apart.
   */
  public static TransactionDTO getTransaction(Context context, Long transactionId) {
        SQLiteDatabase db = getDb(context);

        String[] projection = new String[]{"t.id as id", "accountId", "description",
            "amount", "categoryId", "datePostedString", "inferredCategoryId", "yodDesc", "categoryName", "userNote", "type"
        };
        String[] selectionArgs = new String[]{transactionId + ""};

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String tables = "transaction_bankcc t join category c on t.categoryId = c.id";

        qb.setTables(tables);
        String query = qb.buildQuery(
                projection, // Which columns to return.
                " t.id = ? " ,       // Which rows to return
                selectionArgs,       // Selection arguments
                null,                // don't group the rows
                null,                // don't filter by row groups
                null,               // The sort order
                null);
        Cursor cursor =  db.rawQuery(query, selectionArgs);
        // When a row exists, fillTransactions closes the cursor. The explicit close below covers
        // only the empty case.
        if (cursor.getCount() > 0) {
            return fillTransactions(cursor, true, context).get(0);
        }
        TransactionDTO result = new TransactionDTO();
        cursor.close();
        return result;
    }

  /**
   * Reads every stored transaction id into a HashSet. replaceTransactions uses it as the starting
   * list of ids to delete.
   */
  public static Set<Long> getTransactionIds(Context context) {
        Set<Long> result = new HashSet<Long>();
        SQLiteDatabase db = getDb(context);
        Cursor cursor = db.rawQuery("select id from transaction_bankcc", new String[]{});
        if (cursor.moveToFirst()) {
            int idIdx = cursor.getColumnIndex("id");
            do {
                result.add(cursor.getLong(idIdx));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

  /**
   * Matches the category itself or any category whose parentId is that id, so only direct children
   * count. Example: for id 7 with child 12, rows in 7 and 12 are returned, but rows in a child of
   * 12 are not. Duplicates are excluded, results are newest first, and tags are loaded.
   */
  public static List<TransactionDTO> getTransactionsByCategory(Context context, Long categoryId) {
    SQLiteDatabase db = getDb(context);


        String query = "select t.id as id," +
                " t.accountId as accountId ," +
                " t.description as description, " +
                " t.yodDesc as yodDesc, " +
                " t.amount as amount, " +
                " t.categoryId as categoryId, " +
                " t.inferredCategoryId, " +
                " t.datePosted, t.status, " +
                " t.type, " +
                " c.categoryName categoryName," +
                " pending," +
                " datePostedString, userNote, originalDatePostedString " +
          " FROM transaction_bankcc t join category c on c.id = t.categoryId " +
                "where (c.parentId = ? or c.id = ?) " +
                " and datePostedString >= ? and duplicate = 0 " +
                "order by datePostedString desc";
        // categoryId is passed twice because it fills both placeholders of "c.parentId = ? or c.id
        // = ?".
        Cursor cursor = db.rawQuery(query, new String [] {categoryId + "", 
                categoryId + "", getThisMonthDateString()});

        return fillTransactions(cursor, true, context);
    }

  /**
   * Applies no calendar-month lower bound and no upper date bound.
   */
  public static List<TransactionDTO> getTransactionsByFilter(Context context, FilterType filterType, 
          String filterValue) {
      return getTransactionsByFilter(context, filterType, filterValue, false, null);
  }
  
  /**
   * Builds a WHERE clause from up to three parts joined by " and ", adding each bound value to
   * selectionArgs in the same order as its "?". Results are ordered by datePosted descending and
   * capped at 50 rows, with tags loaded per row.
   */
  public static List<TransactionDTO> getTransactionsByFilter(Context context, FilterType filterType, 
          String filterValue, boolean getThisCalMonthOnly, String todString) {
        String[] projection = new String[]{"t.id as id", "accountId", "description",
            "amount", "categoryId", "datePostedString", "inferredCategoryId", "yodDesc", "categoryName", "userNote", "type"
        };
        
        String selection = "";
        List<String> selectionArgs = new ArrayList<String>();
        // With a non-NONE filter and a null value, neither branch runs. No column filter and no
        // earliest-date bound is added, and only the later clauses can restrict the rows.
        if (filterType != FilterType.NONE && filterValue != null) {
         selection = filterType.getColumnName() + " =? ";
         selectionArgs.add(filterValue);
        } else if (filterType == FilterType.NONE) {
          // only return transactions since the earliest contiguous transaction date
          String earliestDate = MintSharedPreferences.getEarliestContiguousTransactionDate(context);
          // If no earliest contiguous date is stored, NONE adds no condition here.
          if (earliestDate != null) {
              selection += " datePostedString >= ? ";
              selectionArgs.add(earliestDate);
          }
        }
        
        // This may stack with the earliest-date bound. For example, "datePostedString >= ? and
        // datePostedString >= ?" keeps only rows at or after the later of the two dates.
        if (getThisCalMonthOnly) {
            if (!TextUtils.isEmpty(selection)) {
                selection += " and ";
            }
            selection += " datePostedString >= ? ";
            selectionArgs.add(getThisMonthDateString());
        }

        // todString is an exclusive upper bound: rows posted at exactly that string are left out.
        if (todString != null) {
            if (!TextUtils.isEmpty(selection)) {
                selection += " and ";
            }
            selection += " datePostedString < ? ";
            selectionArgs.add(todString);
        }

        // The array keeps the list order, which must match the order of "?" in selection.
        String[] selectionArgsArray = new String[selectionArgs.size()];
        selectionArgs.toArray(selectionArgsArray);
                
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        
        String tables = "transaction_bankcc t join category c on t.categoryId = c.id";

        qb.setTables(tables);
        // With an empty selection, nothing but the join and the 50-row limit restricts the result.
        String query = qb.buildQuery(
                projection, // Which columns to return.
                selection,     // Which rows to return
                selectionArgsArray,       // Selection arguments
                null,                // don't group the rows
                null,                // don't filter by row groups
                "datePosted desc",               // The sort order
                "50");
        SQLiteDatabase db = getDb(context);

        Cursor cursor =  db.rawQuery(query, selectionArgsArray);
        
        return fillTransactions(cursor, true, context);
    }

  /**
   * Example: stored ids {1,2,3} and new ids {2,3,4}. Each new transaction is inserted and its id
   * removed from the set, leaving {1}. Then id 1's tags and row are deleted. If any insert throws,
   * the insert batch rolls back and the exception leaves before anything is deleted.
   */
  public static void replaceTransactions(List<TransactionDTO> newTransactions, Context context) {
        // The existing ids are read before the insert transaction, so rows added by this call are
        // never among the deletion candidates.
        Set<Long> toBeDeleted = getTransactionIds(context);
        SQLiteDatabase db = getDb(context);

        try {
            db.beginTransaction();
            SQLiteStatement insert = db.compileStatement(SQL_INSERT_TXN);
            for (TransactionDTO transaction : newTransactions) {
                bindTransaction(insert, transaction);
                insert.executeInsert();
                toBeDeleted.remove(transaction.getId());
            }
            insert.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Tag links go first, so no link row is left pointing at a deleted transaction. Each
        // delete step runs in its own transaction after the inserts have committed.
        if (toBeDeleted.size() > 0) {
            deleteTags(toBeDeleted, context);
            Log.d("MintLog", " deleted tags");
            deleteTransactions(toBeDeleted, context);
        }
    }

  /**
   * Fills the 18 placeholders of SQL_INSERT_TXN in column order, with booleans stored as 1 or 0.
   * SQLiteStatement.bindString rejects null, so description, both date strings, userNote and
   * cpDescription must be non-null, and getAmount must not be null either.
   */
  private static void bindTransaction(SQLiteStatement insert, TransactionDTO transaction) {
        int counter = 1;
        insert.bindLong(counter ++, transaction.getId());
        insert.bindLong(counter ++, transaction.getAccountId());
        insert.bindString(counter ++, transaction.getDescription());
        insert.bindDouble(counter ++, transaction.getAmount().doubleValue());
        insert.bindLong(counter ++, transaction.getCategoryId());
        // The datePosted column (position 6) gets the same posted-date string as datePostedString
        // (position 13).
        insert.bindString(counter ++, transaction.getDatePostedString());
        insert.bindLong(counter ++, transaction.getStatus());
        // This 1/0 goes into the type column, which fillTransactions reads back as the
        // bank/credit-card flag.
        insert.bindLong(counter ++, (transaction.isBankCc()? 1: 0));
        insert.bindLong(counter ++, (transaction.isPending()? 1: 0));
        insert.bindLong(counter ++, (transaction.isDuplicate()? 1: 0));
        insert.bindLong(counter ++, (transaction.isCategory()? 1: 0));
        insert.bindLong(counter ++, (transaction.isMerchant()? 1: 0));
        insert.bindString(counter ++, transaction.getDatePostedString());
        insert.bindString(counter ++, transaction.getOriginalDatePostedString());
        insert.bindString(counter ++, transaction.getUserNote());
        insert.bindLong(counter ++, transaction.getInferredCategoryId());
        insert.bindString(counter ++, transaction.getCpDescription());
        insert.bindLong(counter ++, transaction.getVersion());
    }

  /**
   * Inserts every category in one transaction. softDeleted is stored as 1 or 0, and a failure on
   * any row rolls back all of them. A null category name makes bindString throw.
   */
  public static void saveCategories(List<CategoryDTO> categories, Context context) {
        String sql = "insert into category (id, categoryName, softDeleted, depth, parentId) values (?, ?, ?, ? ,?) ";
        SQLiteDatabase db = getDb(context);

        db.beginTransaction();
        try {
            SQLiteStatement insert = db.compileStatement(sql);
            for (CategoryDTO category : categories) {
                int counter = 1;
                insert.bindLong(counter++, category.getId());
                insert.bindString(counter++, category.getCategoryName());
                insert.bindLong(counter++, (category.isSoftDeleted()? 1: 0));
                insert.bindLong(counter++, category.getDepth());
                insert.bindLong(counter++, category.getParentId());
                insert.executeInsert();

            }
            insert.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

  /**
   * Always writes the row with id 1, with the debit figure going to expense and the credit figure
   * to income. getSpending reads them back into the same setters.
   */
  public static void saveSpending(Context context, SpendingDTO spending) {
        String sql = "insert into spending (id, expense, income) values (1, ?, ?) ";
        SQLiteDatabase db = getDb(context);

        try {
            db.beginTransaction();
            SQLiteStatement insert = db.compileStatement(sql);
            int counter = 1;
            insert.bindDouble(counter++, spending.getSpendingDebt());
            insert.bindDouble(counter++, spending.getSpendingCredit());
            insert.executeInsert();
            insert.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

  /**
   * Inserts every tag's id and name in one transaction, so a single failing row rolls back the
   * whole list.
   */
  public static void saveTags(Context context, List<TagDTO> tags) {
        SQLiteDatabase db = getDb(context);
        db.beginTransaction();

        try {
            SQLiteStatement insert = db.compileStatement("insert into user_tag (id, name) values(?,?)");
            for (TagDTO tag : tags) {
                int counter = 1;
                insert.bindLong(counter ++, tag.getId());
                insert.bindString(counter ++, tag.getName());
                insert.executeInsert();
            }
            insert.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }


    }

  /**
   * The search text is bound wrapped in "%", so it matches anywhere in description. Any "%" or "_"
   * typed by the user also act as LIKE wildcards. The inner join drops transactions without a
   * matching category, tags are not loaded, and no ordering or limit is applied.
   */
  public static List<TransactionDTO> searchTransactions(Context context, String textToSearch) {
        SQLiteDatabase db = MintDBAdaptor.getDatabase(context);
        String query = "select t.id as id, accountId, description, amount, categoryId, datePostedString, inferredCategoryId, yodDesc, categoryName, userNote, " +
                "type from transaction_bankcc t " +
                "join category c on t.categoryId = c.id " +
                "where description like ? ";
        Cursor cursor = db.rawQuery(query, new String[]{"%" + textToSearch + "%"});
        return fillTransactions(cursor, false, context);
    }
  
  public static void updateTags(Context context, TransactionTagDTO transactionTagDTO) {
      // for simplicity, delete all tags associated with this transaction and 
    // add them again
    SQLiteDatabase db = getDb(context);
    // Delete and re-insert share one transaction, so a failure during the inserts restores the
    // previous tags. An empty tag list leaves the transaction with no tags.
    db.beginTransaction();
    try {
      // first delete all tags associated with the transaction
        SQLiteStatement stmt = db.compileStatement(
            "delete from transaction_usertag where transactionId=?");
        stmt.bindLong(1, transactionTagDTO.getTransactionId());
        stmt.executeInsert();
        stmt.close();
    
        // now add new tags back
        stmt = db.compileStatement("insert into transaction_usertag " +
            "(transactionId, tagId) values " +
            " (?, ?)");
        // One link row is inserted per TagDTO, all reusing the same compiled statement.
        for (TagDTO tagDTO: transactionTagDTO.getTagDTOs()) {
          int counter = 1;
          stmt.bindLong(counter ++, transactionTagDTO.getTransactionId());
          stmt.bindLong(counter ++, tagDTO.getId());
          stmt.executeInsert();
        }
        stmt.close();
        db.setTransactionSuccessful();
    } finally {
          db.endTransaction();
    }
  }

  /**
   * Does nothing unless getTransaction finds the id locally through its category join. The row is
   * then written with SQL_INSERT_TXN, and the tags are replaced afterwards in a separate
   * transaction. If updateTags fails, the row change stays committed with the old tags.
   * getTransactionTagDTO must not be null, because updateTags reads its transaction id.
   */
  public static void updateTransaction(Context context, TransactionDTO transaction) {
      TransactionDTO originalTxn = getTransaction(context, transaction.getId());
      if (originalTxn.getId() > 0) {
          // only transactions already stored locally are rewritten
          SQLiteDatabase db = getDb(context);
          try {
              db.beginTransaction();
              SQLiteStatement insert = db.compileStatement(SQL_INSERT_TXN);
              bindTransaction(insert, transaction);
              insert.execute();
              insert.close();
              db.setTransactionSuccessful();
          } finally {
              db.endTransaction();
          }
          updateTags(context, transaction.getTransactionTagDTO());
      }
  }

  /**
   * Reads expense and income as floats. If several rows exist, the last one read wins. An empty
   * table returns a default SpendingDTO.
   */
  public static SpendingDTO getSpending(Context context) {
        String query = "select expense, income from spending ";
        SQLiteDatabase db = MintDBAdaptor.getDatabase(context);
        Cursor cursor = db.rawQuery(query, new String[]{});
        SpendingDTO spending = new SpendingDTO();
        
        if (cursor.moveToFirst()) {
            int expenseIdx = cursor.getColumnIndex("expense");
            int incomeIdx = cursor.getColumnIndex("income");
            do {
                spending.setSpendingDebt(cursor.getFloat(expenseIdx));
                spending.setSpendingCredit(cursor.getFloat(incomeIdx));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return spending;

    }

  /**
   * Sums amounts per category for non-duplicate rows with isMerchant = 1, on or after the date
   * string, and excludes categoryId 40. The left join keeps categories without a parent row, with
   * a null parent name. The SQL "order by" does not decide the result order: the TreeSet orders by
   * AggregateCategorySpendingDTO's compareTo and drops any element that compares equal to one
   * already added.
   */
  public static SortedSet<AggregateCategorySpendingDTO> getAggregateCategorySpending(Context context) {
        SQLiteDatabase db = getDb(context);
        
        String query = "select t.categoryId as catId, sum(amount)  as amt, " +
                "c.categoryName  as catName, c.parentId  as  cParentId, " +
                "c.depth  as cDepth,  cp.categoryName  as cpCatName " +
                "from transaction_bankcc t  join category c on c.id=t.categoryId  " +
                "left join category cp on c.parentId = cp.id " +
                " where datePostedString >= ? " +
                "and duplicate = 0 and isMerchant = 1 " +
                " and categoryId != 40 " +
                " group by t.categoryId order by abs(amt) asc";

        String thisDateString = getThisMonthDateString();
        
        Cursor cursor = db.rawQuery(query, new String[]{thisDateString});
        SortedSet<AggregateCategorySpendingDTO> categorySpending = new TreeSet<AggregateCategorySpendingDTO>();
        if (cursor.moveToFirst()) {
            int catIdx = cursor.getColumnIndex("catId");
            int amtIdx = cursor.getColumnIndex("amt");
            int catName = cursor.getColumnIndex("catName");
            int parentCatId = cursor.getColumnIndex("cParentId");
            int cDepth = cursor.getColumnIndex("cDepth");
            int cpCatName = cursor.getColumnIndex("cpCatName");
            do {
                AggregateCategorySpendingDTO dto = new AggregateCategorySpendingDTO();
                dto.setCategoryId(cursor.getInt(catIdx));
                // The sum is read as a float, so large or many-decimal totals lose precision
                // compared with the stored value.
                dto.setAmount(cursor.getFloat(amtIdx));
                dto.setCategoryName(cursor.getString(catName));
                dto.setParentCategoryId(cursor.getInt(parentCatId));
                dto.setDepth(cursor.getInt(cDepth));
                dto.setParentCategoryName(cursor.getString(cpCatName));
                categorySpending.add(dto);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return categorySpending;
    }

  /**
   * Groups the same filtered rows by description, counting and summing each merchant. As with
   * categories, the TreeSet's compareTo decides the final order and drops elements that compare
   * equal, so merchants can be lost if that comparison ties.
   */
  public static SortedSet<AggregateMerchantSpendingDTO> getAggregateMerchantSpending(Context context) {
        SQLiteDatabase db = getDb(context);
        
        String query = "select count(*) cnt, sum(amount) amt, " +
                "description  from transaction_bankcc t   " +
                "join category c on c.id=t.categoryId " +
                "where datePostedString >= ?  and duplicate = 0 " +
                "and isMerchant = 1 and categoryId != 40 " +
                " group by t.description  " +
                "order by cnt desc, abs(amt) desc";

        String thisDateString = getThisMonthDateString();
        
        Cursor cursor = db.rawQuery(query, new String[]{thisDateString});
        SortedSet<AggregateMerchantSpendingDTO> merchantSpending = new TreeSet<AggregateMerchantSpendingDTO>();
        if (cursor.moveToFirst()) {
            int amtIdx = cursor.getColumnIndex("amt");
            int merIdx = cursor.getColumnIndex("description");
            int cntIdx = cursor.getColumnIndex("cnt");
            do {
                AggregateMerchantSpendingDTO dto = new AggregateMerchantSpendingDTO();
                dto.setCount(cursor.getInt(cntIdx));
                dto.setAmount(cursor.getFloat(amtIdx));
                dto.setMerchantName(cursor.getString(merIdx));
                merchantSpending.add(dto);
            } while (cursor.moveToNext());
        }
        cursor.close();
        
        return merchantSpending;        
    }
  
}
