/*
 * Serves transactions, categories and spending figures from the local database and sends
 * transaction edits to the web service. Transaction lookups read local rows first and hand them,
 * with the counts, to calculateTxnCount. That method may replace the rows with ones fetched from
 * the server before storing everything in a TransactionWrapperDTO. Each edit builds a parameter
 * map with a "task" name and sends it through updateTransaction, which writes a successful result
 * to the local database and then notifies the transaction observers. The category methods regroup
 * DAO results into parent-and-child order.
 */
package com.lorlemex.service;

import android.content.Context;
import android.util.Log;

import com.lorlemex.dao.TransactionDao;
import com.lorlemex.dto.AggregateCategorySpendingDTO;
import com.lorlemex.dto.AggregateMerchantSpendingDTO;
import com.lorlemex.dto.CategoryDTO;
import com.lorlemex.dto.ResponseDTO;
import com.lorlemex.dto.SpendingDTO;
import com.lorlemex.dto.TransactionDTO;
import com.lorlemex.dto.TransactionWrapperDTO;
import com.lorlemex.dto.type.MintResponseStatus;
import com.lorlemex.observable.TransactionObservable;
import com.lorlemex.util.MintFormatUtils;
import com.lorlemex.util.MintSharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class TransactionsService {

	/**
	 * Records the server and phone counts on the wrapper first, then sets the transaction list,
	 * whether fetched or local.
	 */
	private static void calculateTxnCount(Context context, TransactionWrapperDTO transactionWrapper, List<TransactionDTO> localTxns, Date mostRecentTxnDate, Long accountId) {
		int localTxnSize = localTxns.size();
		int mintTxnCount = TransactionDao.getMintTransactionsCount(context, accountId);
		transactionWrapper.setNumTransactionsInMint(mintTxnCount);
		//use local
		int phoneTxnCount = TransactionDao.getPhoneTransactionsCount(context, accountId);
		transactionWrapper.setNumTransactionsOnPhone(phoneTxnCount);

		// A fetch needs fewer than 25 local rows, a server count above both the phone count and
		// the local rows plus the phone count, and a date to start from. For example, 10 local
		// rows with 40 on the phone and 100 on the server trigger a fetch, while 30 local rows or
		// a null date do not.
		if (localTxnSize < 25 && mintTxnCount > phoneTxnCount && localTxnSize + phoneTxnCount < mintTxnCount && mostRecentTxnDate != null) {
			ResponseDTO webResponse =
				WebService.getMoreTransactions(context, mostRecentTxnDate, accountId, MintSharedPreferences.getUserId(context));
			// The status is recorded even when the fetch brings no rows.
			transactionWrapper.setResponseStatus(webResponse.getStatus());
			// Server rows, which hold the local ones' dates and older, replace the local list only
			// when the fetch brought some. A failed or empty fetch keeps the local rows.
			List<TransactionDTO> fetchedTxns = getTransactionList(webResponse);

			//transactions do not have category names, just category ids. look up.
			if (fetchedTxns != null && !fetchedTxns.isEmpty()) {
				localTxns = fetchedTxns;
				Map<Long,CategoryDTO> categories = TransactionDao.getCategoriesMap(context);

				// Server rows carry only category ids, and an id missing from the category map
				// leaves the name unset.
				for(TransactionDTO t: localTxns) {
					CategoryDTO category = categories.get(t.getCategoryId());
					if (category != null) {
						t.setCategoryName(category.getCategoryName());
					}
				}
			}
		}
		transactionWrapper.setTransactions(localTxns);
	}

	/**
	 * Folds child categories into their top-level parent, so each parent appears once with the
	 * combined amount.
	 */
	public static SortedSet<AggregateCategorySpendingDTO> getAggregateCategorySpending(Context context) {
		SortedSet<AggregateCategorySpendingDTO> categorySpending = TransactionDao.getAggregateCategorySpending(context);

		//determine top level categories
		Map<Integer,AggregateCategorySpendingDTO> topLevelCategoryTotals = new HashMap<Integer,AggregateCategorySpendingDTO>();
		for(AggregateCategorySpendingDTO category: categorySpending) {
			if (category.getDepth() == 1) {
				// Top-level rows are keyed by their own category id so that children can find them
				// by parent id.
				topLevelCategoryTotals.put(category.getCategoryId(), category);
			}
		}
		for(AggregateCategorySpendingDTO category: categorySpending) {
			if (category.getDepth() > 1) {
				AggregateCategorySpendingDTO totals = topLevelCategoryTotals.get(category.getParentCategoryId());
				// When the parent has no top-level row, the first child stands in for it under the
				// parent's id and name, and later siblings add to it. For example, Groceries 30
				// and Restaurants 20 under a Food with no row of its own give one Food entry of
				// 50, while a Food row of 50 gives 100.
				if (totals == null) {
					topLevelCategoryTotals.put(category.getParentCategoryId(), category);
					category.setCategoryName(category.getParentCategoryName());
					category.setCategoryId(category.getParentCategoryId());
				} else {
					// This changes the amount on the DTO the DAO returned.
					totals.setAmount(totals.getAmount() + category.getAmount());
				}
			}
		}

		// The result is ordered by the DTO's own comparison.
		return new TreeSet<AggregateCategorySpendingDTO>(topLevelCategoryTotals.values());
	}

	public static SortedSet<AggregateMerchantSpendingDTO> getAggregateMerchantSpending(Context context) {
		return TransactionDao.getAggregateMerchantSpending(context);
	}

	/*
	 * Retrieves the category hierarchy as a list; top level categories
	 * are expected to be followed by its children.
	 */
	public static List<CategoryDTO> getCategories(Context context) {
		List<CategoryDTO> allCategories = new ArrayList<CategoryDTO>(TransactionDao.getCategories(context));
		List<CategoryDTO> sortedCategoryList = new ArrayList<CategoryDTO>();

		// Children are held in a sorted set per parent id until their parent is placed.
		Map<Long, SortedSet<CategoryDTO>> orphanedChildCategories = new HashMap<Long, SortedSet<CategoryDTO>>();
		SortedSet<CategoryDTO> topLevelCategories = new TreeSet<CategoryDTO>();

		//separate top level categories and children
		for (CategoryDTO category: allCategories) {
			if (category.getDepth() == 1) {
				topLevelCategories.add(category);
			} else if (category.getDepth() == 2) {
				Long parentId = category.getParentId();
				if (!orphanedChildCategories.containsKey(parentId)) {
					orphanedChildCategories.put(parentId, new TreeSet<CategoryDTO>());
				}
				orphanedChildCategories.get(parentId).add(category);
			} else {
				// Categories of any depth other than 1 or 2 are logged and left out of the result.
				Log.e("MintLog", " Unknown category depth [" + category.getDepth() + "]" +
						" for categoryId " + category.getId());
			}
		}

		//append children after its parent
		for (CategoryDTO category: topLevelCategories) {
			sortedCategoryList.add(category);
			// Children whose parent id matches no top-level category are never appended.
			SortedSet<CategoryDTO> childCategories = orphanedChildCategories.get(category.getId());
			if (childCategories != null) {
				sortedCategoryList.addAll(childCategories);
			}
		}

		return sortedCategoryList;
	}

	public static SpendingDTO getSpending(Context context) {
		return TransactionDao.getSpending(context);
	}

	private static ArrayList<TransactionDTO> getTransactionList(ResponseDTO webResponse) {
		return (ArrayList<TransactionDTO>) webResponse.getData();
	}

	/**
	 * This overload passes no date, so calculateTxnCount never fetches from the server.
	 */
	public static TransactionWrapperDTO getTransactionsByAccountId(Context context, Long accountId, boolean showHiddenTxn) {
		return getTransactionsByAccountId(context, accountId, showHiddenTxn, null);
	}

	public static TransactionWrapperDTO getTransactionsByAccountId(Context context, Long accountId, boolean showHiddenTxn, Date mostRecentTxnDate) {
		TransactionWrapperDTO transactionWrapper = new TransactionWrapperDTO();
		List<TransactionDTO> localTxns;
		//use local
		if (accountId != null && accountId > 0) {
			// An account id that is null, zero or negative reads transactions with no account
			// filter.
			localTxns = TransactionDao.getTransactionsByFilter(context, TransactionDao.FilterType.ACCOUNT_ID, accountId + "", showHiddenTxn, MintFormatUtils.formatDateForDB(mostRecentTxnDate));
		} else {
			localTxns = TransactionDao.getTransactionsByFilter(context, TransactionDao.FilterType.NONE, null, showHiddenTxn, MintFormatUtils.formatDateForDB(mostRecentTxnDate));
		}

		calculateTxnCount(context, transactionWrapper, localTxns, mostRecentTxnDate, accountId);

		return transactionWrapper;
	}

	public static List<TransactionDTO> getTransactionsByCategory(Context context, Long categoryId) {
		return TransactionDao.getTransactionsByCategory(context, categoryId);
	}

	/*
	 * get transactions according to some filter
	 */
	public static TransactionWrapperDTO getTransactionsByFilter(Context context, TransactionDao.FilterType filterType, String filterValue) {
		TransactionWrapperDTO transactionWrapper = new TransactionWrapperDTO();

		//use local
		List<TransactionDTO> localTxns = TransactionDao.getTransactionsByFilter(context, filterType, filterValue, false, null);

		// The local read above passes false in the slot where getTransactionsByAccountId passes
		// showHiddenTxn, and it passes no date, so calculateTxnCount never fetches from the
		// server.
		calculateTxnCount(context, transactionWrapper, localTxns, null, null);

		return transactionWrapper;
	}

	public static List<TransactionDTO> getTransactionsByMerchant(Context context, String merchant) {
		// Passes true in the slot where getTransactionsByAccountId passes showHiddenTxn.
		return TransactionDao.getTransactionsByFilter(context, TransactionDao.FilterType.MERCHANT_NAME, merchant, true, null);
	}

	public static void markTransactionsViewed(Context context) {
	}

	private static ResponseDTO updateTransaction(final Context context,
			final Map<String, String> parameterMap, final Long txnId) {
		// Only a TXN_UPDATE_SUCCESS response changes local data, and any other status is returned
		// to the caller with nothing stored.
		ResponseDTO responseDTO = WebService.updateTransaction(parameterMap, context);
		if (responseDTO.getStatus() == MintResponseStatus.TXN_UPDATE_SUCCESS) {
			TransactionDTO updatedTxn = (TransactionDTO)responseDTO.getData();
			// The local row is written before observers are notified, so observers that reload see
			// the edited transaction.
			TransactionDao.updateTransaction(context, updatedTxn);
			TransactionObservable.getInstance().notifyObservers();
		}
		return responseDTO;
	}

	public static ResponseDTO updateTransactionCategory(final Long transactionId, final boolean isDebit, final long newCategoryId, final Context context) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("task", "category");
		// Each edit sends the debit flag as "true" or "false" and the transaction id as a decimal
		// string.
		parameters.put("txnType", isDebit ? "true" : "false");
		parameters.put("txnId", transactionId + "");
		parameters.put("catId", newCategoryId + "");

		return updateTransaction(context, parameters, transactionId);
	}

	public static ResponseDTO updateTransactionDate(final Long transactionId, final Date transactionDate, final boolean isDebit, final Context context) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("task", "date");
		parameters.put("txnType", isDebit ? "true" : "false");
		parameters.put("txnId", transactionId + "");
		parameters.put("date", MintFormatUtils.formatDateForDB(transactionDate));

		return updateTransaction(context, parameters, transactionId);
	}

	public static ResponseDTO updateTransactionDescription(final Long id,  final boolean isDebit, final String merchant, final Context context) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("task", "description");
		parameters.put("txnType", isDebit ? "true" : "false");
		parameters.put("txnId", id + "");
		parameters.put("merchant", merchant + "");

		return updateTransaction(context, parameters, id);
	}

	public static ResponseDTO updateTransactionNote(final Long transactionId, final boolean isDebit, final String note, final Context context) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("task", "note");
		parameters.put("txnType", isDebit ? "true" : "false");
		parameters.put("txnId", transactionId + "");
		parameters.put("note", note);

		return updateTransaction(context, parameters, transactionId);
	}

	public static ResponseDTO updateTransactionTags(final Long transactionId, List<Long> tagIds, final boolean isDebit, final Context context) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("task", "tag");
		parameters.put("txnType", isDebit ? "true" : "false");
		parameters.put("txnId", transactionId + "");

        // Each tag becomes its own "tag<id>" key set to "2". An empty list sends no tag keys, and
        // a repeated id is sent once.
        for (Long tagId : tagIds) {
    		parameters.put("tag" + tagId, "2");
        }

		return updateTransaction(context, parameters, transactionId);
	}
}
