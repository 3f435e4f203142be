/*
 * Shows a sorted list of transactions and lets the user open one, load more, or edit a
 * transaction's category or description from a long-press menu. Launch extras pick one filter:
 * account, category, merchant or none. Each onResume and each TransactionObservable notification
 * calls fillData, which rebuilds both the adapter and the matching transactionIds list. Loading
 * more fetches the next page on a background thread, then appends to both lists on the UI thread.
 * The context menu sets selectedTxn before calling showDialog, and the dialog builders,
 * onPrepareDialog and the Save/OK handlers all read that field. A successful edit replaces the row
 * in place at its adapter index.
 */
package com.lorlemex.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorlemex.R;
import com.lorlemex.activity.adapter.MintCategoryListAdapter;
import com.lorlemex.activity.adapter.MintTransactionListAdapter;
import com.lorlemex.activity.base.MintBaseListActivity;
import com.lorlemex.dao.TransactionDao;
import com.lorlemex.dto.CategoryDTO;
import com.lorlemex.dto.ResponseDTO;
import com.lorlemex.dto.TagDTO;
import com.lorlemex.dto.TransactionDTO;
import com.lorlemex.dto.TransactionWrapperDTO;
import com.lorlemex.dto.type.MintResponseStatus;
import com.lorlemex.observable.TransactionObservable;
import com.lorlemex.service.TransactionsService;
import com.lorlemex.util.MintConstants;
import com.lorlemex.util.MintOmnitureTrackingUtility;
import com.omniture.android.AppMeasurement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class MintTransactionListActivity extends MintBaseListActivity
		implements Observer {
	
	/**
	 * Title text from the launching intent; it is shown in the title bar and passed on unchanged
	 * to the detail screen.
	 */
	String breadCrumbs = null;
	Long _accountId = null;
	Long _categoryId = null;
	String _merchantName = null;
	/**
	 * Passed to every account query, both the first load and each later page, so paging keeps the
	 * same month filter.
	 */
	boolean _filterMonth = false;
	
	// When a txn item is clicked on, we find a txnId and txnIndex
	// from the list adapter. This txnIndex is passed to txnDetailActivity.
	// Noticed, this id list saved in this class won't be changed when
	// user edits of any txn.
	ArrayList<Long> transactionIds = null;
	/**
	 * Row chosen from the context menu; it must be set before any edit dialog is created or
	 * prepared, because all of them read it.
	 */
	TransactionDTO selectedTxn = null;
	
	/**
	 * Carried from the extras to the detail screen and into the analytics variables on resume; it
	 * stays null when no extras were given.
	 */
	String _accountTypeSource = null;

	/**
	 * Dialog ids for showDialog; onCreateDialog matches each one, and onPrepareDialog refreshes
	 * the category and description dialogs. Context menu items 1 and 2 map onto these in
	 * onContextItemSelected.
	 */
	private static final int DIALOG_CHOOSE_CATEGORY = 5;
	private static final int DIALOG_EDIT_TAG = 3;
	private static final int DIALOG_EDIT_DESC = 7;
	private static final int DIALOG_PROGRESS = 8;

	private AppMeasurement measureView = null;
	/**
	 * Stored when the progress dialog is built so the load-more callback can reach it from the UI
	 * thread.
	 */
	ProgressDialog progressDialog=null;

	/**
	 * Does nothing here; reloading happens in onResume and in update instead.
	 */
	@Override
	public void refreshActivity() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		
		setContentView(R.layout.transactionlist);
		
		// Tracking object created once here, then filled and sent on each onResume.
		measureView = MintOmnitureTrackingUtility.initializeAppMeasurement(this, "trans");

		TextView headerText = (TextView) findViewById(R.id.titleBarText);
		headerText.setText("Transactions");
		
		// Get all information about the transactions from the extras.
		_accountId = null;
		// Reset every filter first, so a launch with no extras falls through to the unfiltered
		// query in fillData.
		_categoryId = null;
		_merchantName = null;
		_filterMonth = false;
		if (extras != null) {
			// Bundle.getLong returns 0 for an absent key, so an intent that carries only a
			// category leaves _accountId at 0, not null; fillData treats 0 as unset for this
			// reason.
			_accountId = extras.getLong(MintConstants.BUNDLE_TXN_ACCOUNTID);
			_categoryId = extras.getLong(MintConstants.BUNDLE_TXN_LIST_CATEGORY_ID);
			_merchantName = extras.getString(MintConstants.BUNDLE_TXN_LIST_MERCHANT_NAME);
			_accountTypeSource = extras.getString(".accountTypeSource");

			// Absent keys read as false, so only an explicit true turns the month filter on.
			Boolean filterMonth = extras.getBoolean("com.lorlemex.MintTransactionListActivity.filterMonth");
			if (filterMonth != null && filterMonth.booleanValue()) {
				_filterMonth = true;
			}

			breadCrumbs = extras.getString(".breadcrumbs");
			// When extras are present, the breadcrumb text replaces the default title.
			headerText.setText(breadCrumbs);
		}
		
		// Long-pressing a row opens the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());   
		// Registers for transaction change notifications, which arrive in update; onDestroy
		// removes the registration so the shared observable stops calling this activity.
		TransactionObservable.getInstance().addObserver(this);
	}

	@Override
	protected void onDestroy() {
		TransactionObservable.getInstance().deleteObserver(this);
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The position indexes the list view's rows, which include dividers as well as
		// transactions; hence the type check below.
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		int position = info.position;
		
		Object o = getListView().getItemAtPosition(position);
		if (o instanceof TransactionDTO) // Don't show menu for divider items.
		{
			menu.setHeaderTitle("Options");
			// Item ids: 1 = category, 2 = description, 3 = tags
			menu.add(0, 1, 0, "Change Category");
			menu.add(0, 2, 0, "Change Description");
		}
		
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Object o = getListAdapter().getItem(position);

		if (o instanceof TransactionDTO) {
			TransactionDTO txn = (TransactionDTO)o;
			Long txnId = txn.getId();
			// Find id index
			int txnIndex = transactionIds.indexOf(txnId);
			
			Intent i = new Intent();
			i.setClassName("com.lorlemex", MintConstants.ACTIVITY_TXN_DETAIL);
			
			i.putExtra(MintConstants.BUNDLE_TXN_DETAIL_TXNID, txnId);
			i.putExtra(MintConstants.BUNDLE_TXN_DETAIL_TXN_OBJECT, txn);
			i.putExtra(MintConstants.BUNDLE_TXN_DETAIL_TXNID_LIST, transactionIds);
			i.putExtra(MintConstants.BUNDLE_TXN_DETAIL_TXNID_INDEX, txnIndex);
			i.putExtra(".breadcrumbs", breadCrumbs);
			i.putExtra(".accountTypeSource", _accountTypeSource);
			startActivity(i);
		}
		else if (o instanceof MintTransactionListAdapter.TransactionRowType) { // clicked on the last item, which loads more transactions
			
			//SPINNER ON
			// immediate visual feedback
			showDialog(DIALOG_PROGRESS);
	
			MintTransactionListAdapter txnListAdapter =
					(MintTransactionListAdapter) getListAdapter();
	      	
	      	// Walk backward from the last row, skipping the load-more row and dividers, to find
	      	// the oldest transaction shown; its posted date is the starting point for the next
	      	// fetch. For rows [divider, A, B, more], the loop checks "more" and then stops at B.
	      	int count = txnListAdapter.getCount();

	      	TransactionDTO lastTxnGroup = null;
	      	if (count > 0) {
	      		for (int i = count-1; i >= 0; i--) {
	      			Object o1 = getListAdapter().getItem(i);
	      			if (o1 instanceof TransactionDTO)
	      			{
	      				lastTxnGroup = (TransactionDTO) o1;
	      				break;
	      			}
	      		}
	      	}

			// The server is asked off the UI thread, so the spinner shows; the rows are added on it.
			final TransactionDTO lastTxn = lastTxnGroup;
			new Thread(new Runnable() {
				public void run() {
					// If no transaction row exists, nothing is fetched and txnList stays null, so
					// the UI callback only closes the spinner.
					final TransactionWrapperDTO txnList = (lastTxn == null) ? null
							: TransactionsService.getTransactionsByAccountId(MintTransactionListActivity.this,
									_accountId, _filterMonth, lastTxn.getDatePosted());
					runOnUiThread(new Runnable() {
						public void run() {
							if (txnList != null) {
								// A no-connection response shows a toast and adds nothing; any
								// other status goes on to append the page.
								if (txnList.getResponseStatus() == MintResponseStatus.NO_CONNECTION_DETECTED) { 
									Toast.makeText(getApplicationContext(), R.string.no_connection_detected, Toast.LENGTH_LONG).show();
								}
								else {
									List<TransactionDTO> transactions = txnList.getTransactions();
									if (transactions != null) {
										// Sort the page, then append its ids before its rows, so
										// transactionIds keeps the same order as the adapter.
										Collections.sort(transactions);
										addTransToIdList(transactions);
										((MintTransactionListAdapter)getListAdapter()).appendTransactions(transactions);
									}
								}
							}

							progressDialog.dismiss();

							//SPINNER OFF
							removeDialog(DIALOG_PROGRESS);
						}
					});
				}
			}).start();
		}
    }

	/**
	 * showDialog calls this only the first time each id is shown and reuses the returned dialog
	 * afterwards. Anything that depends on the current transaction therefore goes through
	 * onPrepareDialog, or is read from selectedTxn inside the handlers.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_CHOOSE_CATEGORY:
			// The category list is loaded once, when the dialog is first built.
			List<CategoryDTO> categories =
				TransactionsService.getCategories(this);
			
			final MintCategoryListAdapter catAdapter =
				new MintCategoryListAdapter(this, categories, selectedTxn.getCategoryId());
			final List<CategoryDTO> categories2 = categories;
			
			AlertDialog categoryDialog = new AlertDialog.Builder(this)
				.setTitle("Category")
				.setSingleChoiceItems(catAdapter, 0,
					new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// A click only records the choice in the adapter; nothing is saved
								// until Save.
								catAdapter.setSelected(whichButton);
							}
				})
				.setPositiveButton("Save",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							MintTransactionListAdapter txnListAdapter =
								(MintTransactionListAdapter) getListAdapter();
							// Find the row index before the update call, so the transaction the
							// server returns can replace the row at that position.
							int txnIndex = txnListAdapter.getIndexOfItem(selectedTxn);
							
							Long newCatId =
								categories2.get(catAdapter.selectedIndex()).getId();
							ResponseDTO response =
								TransactionsService.updateTransactionCategory(
										selectedTxn.getId(), true, newCatId, MintTransactionListActivity.this);
							// Only TXN_UPDATE_SUCCESS changes the list; any other status leaves
							// the row as it was, with no message.
							if (response.getStatus() == MintResponseStatus.NO_CONNECTION_DETECTED) { 
								Toast.makeText(getApplicationContext(), R.string.no_connection_detected, Toast.LENGTH_LONG).show(); 								
							}
							else if (response.getStatus() == MintResponseStatus.TXN_UPDATE_SUCCESS) {
								txnListAdapter.replaceItem(txnIndex, (TransactionDTO) response.getData());
							}
						}
				})
				.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
								
							/* User clicked cancel. */
						}
				})
				.create();
			return categoryDialog;
			
		case DIALOG_EDIT_TAG:
			
			// Get list of all tags
			List<TagDTO> tagList = TransactionDao.getTags(this);
			// Three arrays indexed by position in tagList: names to show, checked state, and ids
			// to send.
			CharSequence[] tagArray = new CharSequence[tagList.size()];
			final boolean[] selectedItems = new boolean[tagList.size()];
			final long[] tagIds = new long[tagList.size()];
			
			// Get list of transaction tags
			List<TagDTO> txnTagList = selectedTxn.getTransactionTagDTO().getTagDTOs();
			// The transaction's current tag ids go into a set, so each tag in the full list can be
			// marked checked with a single lookup.
			Set<Long> idSet = new HashSet<Long>();
			for (TagDTO tag : txnTagList) {
				idSet.add(tag.getId());
			}
			
			for (int i=0; i < tagList.size(); i++) {
				tagArray[i] = tagList.get(i).getName();
				selectedItems[i] = idSet.contains(tagList.get(i).getId());
				tagIds[i] = tagList.get(i).getId();
			}
			
			// Display dialog
			AlertDialog tagDialog = new AlertDialog.Builder(this)
				.setTitle("Tags")
				.setMultiChoiceItems(tagArray, selectedItems,
					new DialogInterface.OnMultiChoiceClickListener() {
					// The dialog writes check changes into the selectedItems array passed to it,
					// so this listener does nothing and OK reads that array.
					public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
					}
				})
				.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Get which ones are selected
							List<Long> tagIdList = new ArrayList<Long>();
							// Collect the ids of checked tags; if none are checked, an empty list
							// is sent.
							for (int i=0; i < selectedItems.length; i++) {
								if (selectedItems[i] == true) {
									tagIdList.add(tagIds[i]);
								}
							}
							
							MintTransactionListAdapter txnListAdapter =
								(MintTransactionListAdapter) getListAdapter();
							int txnIndex = txnListAdapter.getIndexOfItem(selectedTxn);
							
							ResponseDTO response =
								TransactionsService.updateTransactionTags(
										selectedTxn.getId(), tagIdList, true, MintTransactionListActivity.this);
							if (response.getStatus() == MintResponseStatus.NO_CONNECTION_DETECTED) { 
								Toast.makeText(getApplicationContext(), R.string.no_connection_detected, Toast.LENGTH_LONG).show(); 				
							}
							else if (response.getStatus() == MintResponseStatus.TXN_UPDATE_SUCCESS) {
								txnListAdapter.replaceItem(txnIndex, (TransactionDTO) response.getData());
							}
						}
				})
				.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
								
								/* User clicked cancel. */
						}
					})
					.create();

			return tagDialog;

		case DIALOG_EDIT_DESC:{
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in a final variable so the OK handler can read the edited
			// text from it.
			final View textEntryView = inflater.inflate(R.layout.txn_edit_dialog_edit_description, null);
			AlertDialog descEditDialog = new AlertDialog.Builder(this)
			.setTitle("Edit description")
			.setView(textEntryView)
			.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						MintTransactionListAdapter txnListAdapter =
							(MintTransactionListAdapter) getListAdapter();
						int txnIndex = txnListAdapter.getIndexOfItem(selectedTxn);
						// The text is read at click time; onPrepareDialog fills the field with the
						// current description before each showing.
						TextView descEdit = (TextView) textEntryView.findViewById(R.id.txnEditDescription);
						ResponseDTO response =
							TransactionsService.updateTransactionDescription(selectedTxn.getId(), true, descEdit.getText().toString(), MintTransactionListActivity.this);
						if (response.getStatus() == MintResponseStatus.NO_CONNECTION_DETECTED) { 
							Toast.makeText(getApplicationContext(), R.string.no_connection_detected, Toast.LENGTH_LONG).show(); 				
						}
						else if (response.getStatus() == MintResponseStatus.TXN_UPDATE_SUCCESS) {
							txnListAdapter.replaceItem(txnIndex, (TransactionDTO) response.getData());
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
							/* User clicked cancel. */
					}
				})
				.create();
			return descEditDialog;
		}
		
		case DIALOG_PROGRESS:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			progress.setMessage("Retrieving more transactions...");
			// Cancelable lets the back key hide the spinner; the background fetch still finishes
			// and appends its rows.
			progress.setCancelable(true);
			progressDialog = progress;
			return progress;

		default:
			break;
		}
		return null;
	}


	/**
	 * Runs before every showing of a cached dialog, bringing the category and description dialogs
	 * in line with the current selectedTxn.
	 */
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		AlertDialog epdialog = null;
		switch (dialogId) {
		case DIALOG_CHOOSE_CATEGORY:
			epdialog = (AlertDialog) dialog;
			
			Long selectedCategoryId = selectedTxn.getCategoryId();
			MintCategoryListAdapter mcla =
				(MintCategoryListAdapter) epdialog.getListView().getAdapter();
			// setSelectedId marks the transaction's category in the adapter and returns its list
			// position.
			int selectedPosition = mcla.setSelectedId(selectedCategoryId);
			
			// Scroll so the selected item is visible
			epdialog.getListView().setSelectionFromTop(selectedPosition, 100);
			break;
		case DIALOG_EDIT_DESC:
			epdialog = (AlertDialog) dialog;
			TextView descEdit = (TextView)epdialog.findViewById(R.id.txnEditDescription);
			descEdit.setText(selectedTxn.getDescription());
			break;
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Page variables for analytics; the account type source is placed before the page name in
		// variable 26.
		measureView.eVar4 = "trans |mint:android";
		measureView.prop4 = "trans |mint:android";
		measureView.eVar26 = _accountTypeSource + "/trans |mint:android";
		measureView.prop26 = _accountTypeSource + "/trans |mint:android";
		MintOmnitureTrackingUtility.track(measureView);
		// Reload on every resume so changes made on the detail screen show up on return.
		fillData();
	}
	
	/**
	 * Runs exactly one query, checking account, then category, then merchant, then all; ids of 0
	 * count as unset. Category and merchant results come back as bare lists and are wrapped, so
	 * the adapter always receives a TransactionWrapperDTO. For example, account 0 with category 12
	 * loads category 12.
	 */
	private void fillData() {
		TransactionWrapperDTO txnList = null;

		if (_accountId != null && _accountId != 0) {
			txnList = TransactionsService.getTransactionsByAccountId(this, _accountId, _filterMonth);	
		} 
		else if (_categoryId != null && _categoryId != 0) {
			List<TransactionDTO> transactions = 
				TransactionsService.getTransactionsByCategory(this, _categoryId);
			txnList = new TransactionWrapperDTO();
			txnList.setTransactions(transactions);
		} 
		else if (_merchantName != null) {
			List<TransactionDTO> transactions = 
				TransactionsService.getTransactionsByMerchant(this, _merchantName);
			txnList = new TransactionWrapperDTO();
			txnList.setTransactions(transactions);
		} 
		else
		{
			txnList = 
				TransactionsService.getTransactionsByFilter(this, TransactionDao.FilterType.NONE, null);
		}

		List<TransactionDTO> transactions = txnList.getTransactions();
		// Sorted in TransactionDTO's natural order, the same order applied to each loaded page.
		Collections.sort(transactions);

		// Store the list of ids of transactions
		transactionIds = null;
		addTransToIdList(transactions);
		
		setListAdapter(new MintTransactionListAdapter(this, txnList));
	}
	
	/**
	 * Creates the list on first use, then appends ids in the given order; it receives the full set
	 * on reload and each page when loading more.
	 */
	public void addTransToIdList(List<TransactionDTO> transactions) {
		if (transactionIds == null) {
			transactionIds = new ArrayList<Long>();	
		}
		
		for (TransactionDTO entry: transactions) {
			transactionIds.add(entry.getId());
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		AdapterContextMenuInfo info;
		info = (AdapterContextMenuInfo) item.getMenuInfo();
		int position = info.position;
		// The menu is built only for transaction rows, so this cast holds; the row is stored
		// before showDialog because the dialog code reads selectedTxn.
		selectedTxn = (TransactionDTO) getListView().getItemAtPosition(position);
		
		if (id == 1) {
			showDialog(DIALOG_CHOOSE_CATEGORY);
		}
		
		if (id == 2) {
			showDialog(DIALOG_EDIT_DESC);
		}
		
		if (id == 3) {
			showDialog(DIALOG_EDIT_TAG);
		}

		// Returning true marks the selection as handled for every item id.
		return true;
	}

	@Override
	public void update(Observable arg0, Object arg1) {
	    runOnUiThread(new Runnable() {                 
            public void run() {
        		fillData();
            }
        });   
	}
}
