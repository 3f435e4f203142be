/*
 * A plain holder for one response. It carries a MintResponseStatus, the list of transactions, the
 * time of the last refresh and two transaction counts. Nothing links these fields, and no default
 * is set for them. The transactions list is null until set, and the counts are 0 until set.
 */
package com.lorlemex.dto;

import com.lorlemex.dto.type.MintResponseStatus;

import java.util.Date;
import java.util.List;

public class TransactionWrapperDTO {

	private MintResponseStatus responseStatus;
	private List<TransactionDTO> transactions;

	private Date lastMintRefresh;
	/**
	 * Tallied separately from numTransactionsOnPhone; neither value is derived from the size of
	 * the transactions list.
	 */
	private int numTransactionsInMint;
	private int numTransactionsOnPhone;

	public Date getLastMintRefresh() {
		return lastMintRefresh;
	}

	public int getNumTransactionsInMint() {
		return numTransactionsInMint;
	}

	public int getNumTransactionsOnPhone() {
		return numTransactionsOnPhone;
	}

	public MintResponseStatus getResponseStatus() {
		return responseStatus;
	}

	public List<TransactionDTO> getTransactions() {
		return transactions;
	}

	public void setLastMintRefresh(Date lastMintRefresh) {
		this.lastMintRefresh = lastMintRefresh;
	}

	public void setNumTransactionsInMint(int numTransactionsInMint) {
		this.numTransactionsInMint = numTransactionsInMint;
	}

	public void setNumTransactionsOnPhone(int numTransactionsOnPhone) {
		this.numTransactionsOnPhone = numTransactionsOnPhone;
	}

	public void setResponseStatus(MintResponseStatus responseStatus) {
		this.responseStatus = responseStatus;
	}

	public void setTransactions(List<TransactionDTO> transactions) {
		this.transactions = transactions;
	}
}
