/*
 * Flattens transactions into one row list of Date headers, TransactionDTO rows and an optional
 * trailing LOAD_MORE_TRANSACTIONS marker, and draws each row with one of three layouts. The
 * constructor and appendTransactions both feed rows through processTransactions, which also counts
 * transactions in _txnCount. The marker is added while that count is below the wrapper's total,
 * and appendTransactions removes it before adding a batch so it stays last. For example, dates A,
 * A, B on an empty list give rows [A, t1, t2, B, t3] with a count of 3, and a total of 5 adds the
 * marker.
 */
package com.lorlemex.activity.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlemex.R;
import com.lorlemex.dto.TransactionDTO;
import com.lorlemex.dto.TransactionWrapperDTO;
import com.lorlemex.util.MintConstants;
import com.lorlemex.util.MintFormatUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MintTransactionListAdapter extends BaseAdapter {

	/**
	 * Holds Date, TransactionDTO and TransactionRowType objects in display order;
	 * processTransactions creates the list on first use.
	 */
	List<Object> _transactionRows = null;
	private LayoutInflater _inflater;
	/**
	 * Counts transaction rows only, not headers or the marker, across every batch; it is compared
	 * with the wrapper's total.
	 */
	int _txnCount = 0;
	TransactionWrapperDTO _wrapper;

	public enum TransactionRowType {
		LOAD_MORE_TRANSACTIONS
	};

	public MintTransactionListAdapter(Context context, TransactionWrapperDTO txnWrapper) {
		_wrapper = txnWrapper;
		// Must run before the add below, because processTransactions creates the list.
		processTransactions(_wrapper.getTransactions());
		if (_txnCount < _wrapper.getNumTransactionsInMint()) {
			_transactionRows.add(TransactionRowType.LOAD_MORE_TRANSACTIONS);
		}
		this._inflater = LayoutInflater.from(context);
	}

	public void appendTransactions(List<TransactionDTO> transactions) {
		// Only the last row is checked because the marker, when present, is always added at the
		// end.
		int lastIndex = getCount() - 1;
		Object lastItem = _transactionRows.get(lastIndex);
		if (lastItem instanceof TransactionRowType) {
			switch ((TransactionRowType) lastItem) {
			case LOAD_MORE_TRANSACTIONS:
				// remove(Object) drops the first equal element, and the marker only ever sits at
				// the end.
				_transactionRows.remove(lastItem);
				break;
			default:
				break;
			}
		}
		// The first appended transaction gets a date header only when its date differs from the
		// previous batch's last row.
		processTransactions(transactions);
		// Uses the count that now includes this batch, so the marker is added again only while
		// rows are still left to load.
		if (_txnCount < _wrapper.getNumTransactionsInMint()) {
			_transactionRows.add(TransactionRowType.LOAD_MORE_TRANSACTIONS);
		}
		notifyDataSetChanged();
	}
	
	public int getCount() {
		return _transactionRows.size();
	}

	/**
	 * Returns a row position that counts headers, found with equals, or -1 when absent.
	 */
	public int getIndexOfItem(TransactionDTO transactionDTO) {
		return _transactionRows.indexOf(transactionDTO);
	}

	public Object getItem(int position) {
		return _transactionRows.get(position);
	}

	public long getItemId(int position) {
		// Ids are positions, so they shift when rows are inserted before them.
		return position;
	}
	
	/**
	 * Returns 0 for date headers, 1 for the marker and 2 for transactions; each code picks a
	 * layout in getView and must stay below getViewTypeCount.
	 */
	public int getItemViewType(int position) {
		Object obj = _transactionRows.get(position);
		if (obj instanceof Date) {
			return 0;
		}
		if (obj instanceof TransactionRowType) {
			switch ((TransactionRowType) obj) {
			case LOAD_MORE_TRANSACTIONS:
				return 1;
			default:
				return -1;
			}
		}
		return 2;
	}

	/**
	 * A recycled convertView comes from the same view type, so its tag holds the ViewHolder fields
	 * set for that layout.
	 */
	public View getView(int position, View convertView, ViewGroup group) {
		Object obj = _transactionRows.get(position);
		ViewHolder holder;
		
		if (obj instanceof Date) {
			if (convertView == null) {
				convertView = _inflater.inflate(R.layout.transactionrowdate, null);
				holder = new ViewHolder();
				holder.txnRowDate = (TextView) convertView.findViewById(R.id.txnDate);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.txnRowDate.setText(MintFormatUtils.formatDateForTxnView((Date) _transactionRows.get(position)));
			return convertView;
		}
		
		if (obj instanceof TransactionRowType) {
			switch ((TransactionRowType) obj) {
			case LOAD_MORE_TRANSACTIONS: {
				if (convertView == null) {
					convertView = _inflater.inflate(R.layout.transactionrowloadmore, null);
					holder = new ViewHolder();
					holder.getMoreTxnsDetails = (TextView) convertView.findViewById(R.id.numTxnsDetails);
					convertView.setTag(holder);
				}
				else {
					holder = (ViewHolder) convertView.getTag();
				}
				// Shows the total from every batch, for example "3 out of 5 loaded".
				holder.getMoreTxnsDetails.setText(_txnCount + " out of " + _wrapper.getNumTransactionsInMint() + " loaded");
				return convertView;
			}
			default:
				return convertView;
			}
		}
		
		if (convertView == null) {
			convertView = _inflater.inflate(R.layout.transactionrow, null);
			holder = new ViewHolder();
			holder.txnRowDesc = (TextView) convertView.findViewById(R.id.txnDesc);
			holder.txnRowCategory = (TextView) convertView.findViewById(R.id.txnCategory);
			holder.txnRowAmount = (TextView) convertView.findViewById(R.id.txnAmount);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		TransactionDTO transaction = (TransactionDTO) _transactionRows.get(position);
		holder.txnRowDesc.setText(transaction.getDescription());
		// A null category name is shown as "Unknown".
		holder.txnRowCategory.setText(transaction.getCategoryName() == null ? "Unknown" : transaction.getCategoryName());
		holder.txnRowAmount.setText(MintFormatUtils.formatCurrency(transaction.getAmount().floatValue()));
		// Positive amounts get COLOR_GOOD and zero or negative amounts get black; both branches
		// set a color so a recycled row does not keep the old one.
		if(transaction.getAmount().floatValue() > 0.0F)
			holder.txnRowAmount.setTextColor(MintConstants.COLOR_GOOD);
		else
			holder.txnRowAmount.setTextColor(Color.BLACK);
		
		return convertView;
	}

	public int getViewTypeCount() {
		return 3;
	}

	/**
	 * Adds rows only; it neither adds nor removes the marker nor calls notifyDataSetChanged, which
	 * its callers handle.
	 */
	public void processTransactions(List<TransactionDTO> transactions) {
		if (_transactionRows == null) {
			_transactionRows = new ArrayList<Object>();
		}
		Date lastDate = null;
		// Seeds lastDate from the last row when that row is a transaction, so a continuing batch
		// does not repeat that date's header.
		if (!_transactionRows.isEmpty() && _transactionRows.get(_transactionRows.size() - 1) instanceof TransactionDTO) {
			lastDate = ((TransactionDTO) _transactionRows.get(_transactionRows.size() - 1)).getDatePosted();
		}
		for (TransactionDTO txn : transactions) {
			Date date = txn.getDatePosted();
			// a date header row precedes each run of transactions posted on the same date
			if (lastDate == null || !lastDate.equals(date)) {
				_transactionRows.add(date);
			}
			_txnCount++;
			_transactionRows.add(txn);
			lastDate = date;
		}
	}

	/**
	 * The index is a row position that counts headers, and _txnCount and the headers stay as they
	 * were, so a replacement with another date keeps the old header.
	 */
	public void replaceItem(int index, TransactionDTO txn) {
		_transactionRows.remove(index);
		_transactionRows.add(index, txn);
		notifyDataSetChanged();
	}

	/**
	 * Only the fields for the inflated layout are set; the rest stay null.
	 */
	static class ViewHolder {
		public TextView txnRowCategory;
		public TextView txnRowDate;
		public TextView txnRowDesc;
		public TextView txnRowAmount;
		public TextView getMoreTxnsDetails;
	}
}
