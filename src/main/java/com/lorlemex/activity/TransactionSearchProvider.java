/*
 * Feeds Android global search and a live folder of recent transactions, building rows in memory as
 * MatrixCursors from TransactionDao results. query branches on the URI's last path segment:
 * "recent_transactions" returns live-folder rows, and any other segment is searched as text. Only
 * queries are served; the write methods change nothing. The row helpers fill values by index, so
 * their order must follow the column arrays.
 */
package com.lorlemex.activity;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.LiveFolders;
import android.util.Log;

import com.lorlemex.R;
import com.lorlemex.dao.TransactionDao;
import com.lorlemex.dto.TransactionDTO;
import com.lorlemex.service.UserService;
import com.lorlemex.util.MintFormatUtils;
import com.lorlemex.util.MintSharedPreferences;

import java.util.Collections;
import java.util.List;

public class TransactionSearchProvider extends ContentProvider {

    public static String AUTHORITY = "com.lorlemex.transactionsearchprovider";
    public static final Uri CONTENT_SEARCH_URI=
      Uri.parse("content://com.lorlemex.transactionsearchprovider");

    public static final Uri LIVE_FOLDER_URI = 
      Uri.parse("content://com.lorlemex.transactionsearchprovider/recent_transactions");

    /**
     * Orders recent transactions for the live folder.
     */
    TransactionComparator transactionComparator = new TransactionComparator();

    /**
     * Suggestion columns; the intent data column holds the transaction id, which
     * SearchableTransactions receives as the data string of its view intent.
     */
    public static final String[] SEARCH_COLUMNS=
      new String[] { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA };
    
    /**
     * Five columns; the live-folder helper fills indices 0 to 4 in this same order.
     */
    public static final String[] LIVE_FOLDER_COLUMNS=
      new String[] { "_id", LiveFolders.NAME,
            LiveFolders.DESCRIPTION,
            LiveFolders.INTENT,
            LiveFolders.ICON_RESOURCE };

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Writes are not supported: delete and update report 0 rows, and insert and getType return
	 * null.
	 */
	@Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
    }
    
    @Override
    public String getType(Uri uri) {
      return null;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        final String lastSegment = uri.getLastPathSegment();
        // A URI with no path segment, such as the bare CONTENT_SEARCH_URI, yields no cursor.
        if (lastSegment == null) {
            Log.e("MintLog", " That's weird, lastSegment shouldn't be null!");
            return null;
        }
        if (lastSegment.equals("recent_transactions")) {
          // When the user is logged out, one row with id 0 points to the external filter screen
          // instead of listing transactions.
          if (!UserService.isLoggedIn(getContext())) {
            MatrixCursor matrixCursor= new MatrixCursor(LIVE_FOLDER_COLUMNS);
            matrixCursor.addRow(columnValuesLiveFolder(0, "Login to Mint", "", Uri.parse("lorlemex.com://externalFilterActivity/"), R.drawable.icon));
        	return matrixCursor;
          }
        	
          // When live folders are disabled, one explanatory row points to the settings screen.
          if (!MintSharedPreferences.isLiveFolderEnabled(getContext())) {
            MatrixCursor matrixCursor= new MatrixCursor(LIVE_FOLDER_COLUMNS);
            matrixCursor.addRow(columnValuesLiveFolder(0, "Live Folders disabled", "This can be enabled in Mint's settings", Uri.parse("lorlemex.com://settings/"), R.drawable.icon));
        	return matrixCursor;        	  
          }
        	
          List<TransactionDTO> transactions = TransactionDao.getRecentTransactions(getContext());        	
          Collections.sort(transactions, transactionComparator);
          MatrixCursor matrixCursor= new MatrixCursor(LIVE_FOLDER_COLUMNS);        

          int index = 0;
          for (TransactionDTO transaction : transactions) {

        	matrixCursor.addRow(columnValuesLiveFolder(index++,transaction)); 
          }
          return matrixCursor;
        } 

        // Any other segment is used as the search text, but only when global search is enabled;
        // otherwise the result is null.
        if (MintSharedPreferences.isGlobalSearchEnabled(getContext())) {
        	List<TransactionDTO> transactions = TransactionDao.searchTransactions(getContext(), uri.getLastPathSegment());

        	MatrixCursor matrixCursor= new MatrixCursor(SEARCH_COLUMNS);

        	int index = 0;
        	// Search rows get running _id values 0, 1, 2 and so on, in result order.
        	for (TransactionDTO transaction : transactions) {
        		matrixCursor.addRow(columnValuesOfSearch(index++, transaction));
        	}
        	return matrixCursor;
        }

        return null;
    }

	private Object[] columnValuesLiveFolder(long id, TransactionDTO txn) {
		// The row text is the posted date, then " for ", then the formatted amount; the intent URI
		// ends with the transaction id. The amount is converted to float for formatting.
		return columnValuesLiveFolder(txn.getId(), txn.getDescription(),
						MintFormatUtils.formatDateForTxnView(txn.getDatePosted()) + " for " + MintFormatUtils.formatCurrency(txn.getAmount().floatValue()), 
						Uri.parse("lorlemex.com://externalFilterActivity/" + txn.getId()), R.drawable.icon);
	}

    private Object[] columnValuesLiveFolder(long id, String title, String text, Uri uri, int icon) {
    	Object[] columnValues = new Object[LIVE_FOLDER_COLUMNS.length];
      	columnValues[0] = id;
      	columnValues[1] = title;
      	columnValues[2] = text;
      	columnValues[3] = uri;
      	columnValues[4] = icon;
      	    	
      	return columnValues;
    }
    
    private Object[] columnValuesOfSearch(long id, TransactionDTO txn) {
    	Object[] columnValues = new Object[SEARCH_COLUMNS.length];
      	columnValues[0] = id;
      	// Line one joins the description and the formatted amount with a space; line two is the
      	// posted date.
      	columnValues[1] = txn.getDescription() + " " + MintFormatUtils.formatCurrency(txn.getAmount().floatValue());
      	columnValues[2] = MintFormatUtils.formatDateForTxnView(txn.getDatePosted());
      	columnValues[3] = txn.getId();
      	    	
      	return columnValues;
    }

    
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
    }
}
