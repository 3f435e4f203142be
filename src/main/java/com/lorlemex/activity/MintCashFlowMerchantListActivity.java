/*
 * Shows spending totals per merchant from TransactionsService as a two-column list and opens the
 * transactions for a tapped merchant. fillDataMerchant maps each aggregate to a row holding only
 * the merchant name and the formatted amount, in the iteration order of the returned SortedSet.
 * Create and refresh rebuild the rows, and onResume tracks a page view.
 */
package com.lorlemex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lorlemex.R;
import com.lorlemex.activity.base.MintBaseListActivity;
import com.lorlemex.dto.AggregateMerchantSpendingDTO;
import com.lorlemex.service.TransactionsService;
import com.lorlemex.util.MintConstants;
import com.lorlemex.util.MintFormatUtils;
import com.lorlemex.util.MintOmnitureTrackingUtility;
import com.omniture.android.AppMeasurement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * Screen displays cash flow activity.
 */
public class MintCashFlowMerchantListActivity extends MintBaseListActivity {

    private AppMeasurement measureView = null;

    private void fillDataMerchant() {
        // Kept local, unlike the category screen; nothing else here reads the aggregates.
        SortedSet<AggregateMerchantSpendingDTO> aggs = TransactionsService.getAggregateMerchantSpending( this );

        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        Iterator<AggregateMerchantSpendingDTO> it = aggs.iterator();
        while( it.hasNext() ){
            AggregateMerchantSpendingDTO rec = it.next();
            Map<String,Object> row = new HashMap<String, Object>();
            // The name is both shown and read back on click, because no merchant id is stored in
            // the row.
            row.put("merchantName", rec.getMerchantName());
            row.put("amount", MintFormatUtils.formatCurrency( rec.getAmount() ));
            rows.add(row);
        }
        SimpleAdapter adapter = new SimpleAdapter( this,
                                        rows,
                                        R.layout.cashflowrow,
                                        new String[] {"merchantName", "amount" },
                                        new int[] { R.id.cashFlowRowLeft, R.id.cashFlowRowAmount });
        setListAdapter( adapter );
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        measureView = MintOmnitureTrackingUtility.initializeAppMeasurement(this, 
                "cash flow/merchant");
        setContentView(R.layout.cashflowlist);
        fillDataMerchant();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // SimpleAdapter.getItem returns the row map built in fillDataMerchant.
        @SuppressWarnings("unchecked") Map<String, Object> data = (Map<String, Object>)getListAdapter().getItem(position);
        String merchantName = (String) data.get("merchantName");
        Intent i = new Intent();
        i.setClassName("com.lorlemex", MintConstants.ACTIVITY_TRANSACTION_LIST );
        // The name itself is the filter, so two merchants with the same name lead to the same
        // transaction list.
        i.putExtra( MintConstants.BUNDLE_TXN_LIST_MERCHANT_NAME, merchantName );
        i.putExtra(".breadcrumbs", merchantName );
        // Tells the transaction list which screen opened it.
        i.putExtra(".accountTypeSource", "cashflowmerchant" );
        startActivity(i);
    }

    @Override
    public void refreshActivity() {
        fillDataMerchant();
    }

    @Override
    protected void onResume() {
        super.onResume();        
        measureView.eVar4 = "cash flow |mint:android";
        measureView.prop4 = "cash flow |mint:android";
        measureView.eVar26 = "cash flow/merchant|mint:android";
        measureView.prop26 = "cash flow/merchant|mint:android";
        MintOmnitureTrackingUtility.track(measureView);
    }
    
    
}
