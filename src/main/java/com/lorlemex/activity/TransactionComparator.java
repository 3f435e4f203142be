/*
 * Comparator for sorting TransactionDTO lists by posting date.
 */
package com.lorlemex.activity;

import com.lorlemex.dto.TransactionDTO;

import java.util.Comparator;

/**
 * Orders transactions by date posted, newest first.
 */
class TransactionComparator implements Comparator<TransactionDTO> {
	@Override
	public int compare(TransactionDTO lhs, TransactionDTO rhs) {
		// The arguments are swapped to reverse the ascending order; a null date on the rhs side
		// throws NullPointerException.
		return rhs.getDatePosted().compareTo(lhs.getDatePosted());
	}
}
