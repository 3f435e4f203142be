/*
 * Reads every stored account through the account DAO and either groups the accounts by type or
 * folds their balances into one BalancesDTO. Both methods query the DAO again on each call and
 * keep no state between calls.
 */
package com.lorlemex.service;

import android.content.Context;
import android.util.Log;

import com.lorlemex.dao.AccountDao;
import com.lorlemex.dto.AccountDTO;
import com.lorlemex.dto.BalancesDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MintBalancesService {
	private static final String TAG = "MintBalancesService";

	/**
	 * A type with no accounts gets no key in the map, and each list keeps the order in which the
	 * DAO returned the accounts.
	 */
	public static Map<AccountDTO.AccountType, List<AccountDTO>> getAccountsGroupedByType(Context ctx) {
		Map<AccountDTO.AccountType, List<AccountDTO>> accountMap = new HashMap<AccountDTO.AccountType, List<AccountDTO>>();
		for (AccountDTO account: AccountDao.getAccounts(ctx)) {
			if (!accountMap.containsKey(account.getAccountType())) {
				accountMap.put(account.getAccountType(), new ArrayList<AccountDTO>());								
			}
			accountMap.get(account.getAccountType()).add(account);
		}
		return accountMap;
	}
	
	public static BalancesDTO getBalances(Context ctx) {
		BalancesDTO balances = new BalancesDTO();
		for (AccountDTO account: AccountDao.getAccounts(ctx)) {
			// Only bank, credit and investment balances are summed. For example, bank accounts of
			// 100 and 50 add 150 to the cash total, while loan, mortgage and cash accounts change
			// nothing.
			switch (account.getAccountType()) {
				case BANK:
					balances.setCashBalance(balances.getCashBalance().add(account.getBalance()));
					break;
				case CREDIT:
					balances.setCreditBalance(balances.getCreditBalance().add(account.getBalance()));
					break;
				case INVESTMENT:
					balances.setInvestmentBalance(balances.getInvestmentBalance().add(account.getBalance()));
					break;
				case LOAN:
					break;
				case MORTGAGE:
					break;
				case CASH:
					break;
				default:
					Log.w(TAG, "Unknown account type: " + account.getAccountType());
					break;				
			}
		}
		
		return balances;
	}
}
