/*
 * Shows stored accounts as one flat list of section headers and accounts, either all account types
 * or investments only. onCreate reads the list type from the intent, sets the title, then calls
 * refreshActivity. refreshActivity groups accounts by type through the balances service and
 * appends a header plus sorted accounts for each wanted type. On a click, onListItemClick acts on
 * the row's object type: headers do nothing, certain account types do nothing, and other rows open
 * the transaction list.
 */
package com.lorlemex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlemex.R;
import com.lorlemex.activity.adapter.MintAccountListAdapter;
import com.lorlemex.activity.base.MintBaseListActivity;
import com.lorlemex.dto.AccountDTO;
import com.lorlemex.dto.AccountDTO.AccountType;
import com.lorlemex.service.MintBalancesService;
import com.lorlemex.util.MintConstants;
import com.lorlemex.util.MintOmnitureTrackingUtility;
import com.omniture.android.AppMeasurement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The accounts list view, also used to show only the investment accounts.
 */

public class MintAccountListActivity extends MintBaseListActivity {
	/**
	 * Built once in onCreate; onResume sets its page variables and sends it again on each return
	 * to the screen.
	 */
	private AppMeasurement measureView;
	/** The list's type from the intent; refreshActivity builds the list for it. */
	private String type;

	@Override
	protected void onResume() {
		super.onResume();
		measureView.eVar4 = "accounts |mint:android";
		measureView.prop4 = "accounts |mint:android";
		measureView.eVar26 = "accounts |mint:android";
		measureView.prop26 = "accounts |mint:android";
		MintOmnitureTrackingUtility.track(measureView);
	}

	/**
	 * Types with no key in the map add nothing, so a section never shows a header without
	 * accounts. Collections.sort uses AccountDTO's natural order and sorts the map's own list in
	 * place.
	 */
	private void addToList(AccountDTO.AccountType name, Map<AccountDTO.AccountType, List<AccountDTO>> groupedAccounts, List<Object> listObjects) {
		if (groupedAccounts.containsKey(name)) {
			listObjects.add(name);
			List<AccountDTO> list = groupedAccounts.get(name);
			Collections.sort(list);
			for (AccountDTO item : list) {
				listObjects.add(item);
			}
		}
	}
	
	private void fillData(List<Object> listObjects) {
		setListAdapter(new MintAccountListAdapter(this, listObjects));
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		measureView = MintOmnitureTrackingUtility.initializeAppMeasurement(this, "accounts");
		setContentView(R.layout.accountlist);
		// The launching intent must carry extras holding this key; a missing bundle or value fails
		// here or at the equalsIgnoreCase below.
		type = getIntent().getExtras().getString("com.lorlemex.activity.MintAccountXListActivity.type");
		
		// Any value other than "all", in any case, gives the investments view.
		boolean showAllAccounts = type.equalsIgnoreCase("all") ? true: false;
		
		// Set the title for the listView
		((TextView) findViewById(R.id.titleBarText)).setText(showAllAccounts ? "Accounts" : "Investments");
		refreshActivity();
	}

	/** Builds the list from the stored accounts, on creation and after each refresh. */
	@Override
	public void refreshActivity() {
		// The map is fetched again on each call, so a refresh shows whatever the service returns
		// at that time.
		Map<AccountDTO.AccountType, List<AccountDTO>> groupedAccounts = MintBalancesService.getAccountsGroupedByType(this);

		List<Object> listObjects = new ArrayList<Object>();

		// We want to show all the accounts
		if (type.equalsIgnoreCase("all")) {
			
			// A plain String row heads the list; onListItemClick sends it to the final branch,
			// which opens all transactions.
			listObjects.add("All Accounts");
			
			// The call order fixes the section order on screen, from bank and credit down to
			// unclassified last.
			addToList(AccountType.BANK, groupedAccounts, listObjects);
			addToList(AccountType.CREDIT, groupedAccounts, listObjects);
			addToList(AccountType.INVESTMENT, groupedAccounts, listObjects);
			
			addToList(AccountType.LOAN, groupedAccounts, listObjects);
			addToList(AccountType.MORTGAGE, groupedAccounts, listObjects);
			addToList(AccountType.REAL_ESTATE, groupedAccounts, listObjects);
			addToList(AccountType.OTHER_PROPERTY, groupedAccounts, listObjects);
			addToList(AccountType.VEHICLE, groupedAccounts, listObjects);
			
			addToList(AccountType.UNCLASSIFIED, groupedAccounts, listObjects);
			
			fillData(listObjects);
		} 
		// We just want the investments
		else {
			
			// The investments view has no "All Accounts" row and at most one section.
			addToList(AccountType.INVESTMENT, groupedAccounts, listObjects);

			fillData(listObjects);
		}
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Positions count header rows and the String row too, because they sit in the same flat
		// list as the accounts.
		Object item = getListAdapter().getItem(position);
		if (item instanceof AccountType) {
			return;
		} else if (item instanceof AccountDTO) {
			AccountDTO theAccountDTO = (AccountDTO) item;					
			// Clicks on these five types are ignored, so they open no transaction list.
			if (theAccountDTO.getAccountType() == AccountType.MORTGAGE
					||  theAccountDTO.getAccountType() == AccountType.LOAN
					||  theAccountDTO.getAccountType() == AccountType.VEHICLE
					||  theAccountDTO.getAccountType() == AccountType.OTHER_PROPERTY
					||  theAccountDTO.getAccountType() == AccountType.REAL_ESTATE) {
				return;
			}	
			Long accountId = theAccountDTO.getId();
			Intent intent = new Intent();
			intent.setClassName("com.lorlemex",
					MintConstants.ACTIVITY_TRANSACTION_LIST);
			intent.putExtra(MintConstants.BUNDLE_TXN_ACCOUNTID, accountId);
			intent.putExtra(".accountTypeSource",
					((AccountDTO) item).getAccountType().getDisplayName());
			intent.putExtra(".breadcrumbs", ((AccountDTO) item).getAccountName());
			startActivity(intent);
		}
		else {
			Intent intent = new Intent();
			intent.setClassName("com.lorlemex",
					MintConstants.ACTIVITY_TRANSACTION_LIST);
			// Only the "All Accounts" String reaches this branch; it passes account id 0 with the
			// ALL_ACCOUNTS source.
			intent.putExtra(MintConstants.BUNDLE_TXN_ACCOUNTID, 0L);
			intent.putExtra(".breadcrumbs", "All Accounts");
			intent.putExtra(".accountTypeSource",
					"ALL_ACCOUNTS");
			startActivity(intent);
		}
	}
	
}
