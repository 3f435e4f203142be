/*
 * Shows spending totals per category from TransactionsService as a two-column list and opens the
 * transactions of a tapped category. fillDataCategory turns each aggregate into a map holding the
 * name, the formatted amount and the category id. SimpleAdapter binds only the name and the amount
 * to the row layout. The id stays in the map so onListItemClick can read it back. Rows follow the
 * iteration order of the returned SortedSet. Create and refresh rebuild the rows, and onResume
 * tracks a page view.
 */
package com.lorlemex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lorlemex.R;
import com.lorlemex.activity.base.MintBaseListActivity;
import com.lorlemex.dto.AggregateCategorySpendingDTO;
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
public class MintCashFlowCategoryListActivity extends MintBaseListActivity {

    /**
     * Holds the aggregates from the latest fill; each call replaces it.
     */
    private SortedSet<AggregateCategorySpendingDTO> aggs;
    private AppMeasurement measureView = null;

    private void fillDataCategory() {
        aggs = TransactionsService.getAggregateCategorySpending( this );

        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        Iterator<AggregateCategorySpendingDTO> it = aggs.iterator();
        while( it.hasNext() ){
            AggregateCategorySpendingDTO rec = it.next();
            Map<String,Object> row = new HashMap<String, Object>();
            // These keys must match the from array below and the keys read in onListItemClick.
            row.put("categoryName", rec.getCategoryName());            
            // The amount is formatted here once, so the list shows and stores it only as text.
            row.put("amount", MintFormatUtils.formatCurrency( rec.getAmount() ));
            // Stored as a Long so the cast in onListItemClick succeeds.
            row.put("categoryId", new Long( rec.getCategoryId() ));
            rows.add(row);
        }
        // The from and to arrays pair by index: categoryName fills cashFlowRowLeft and amount
        // fills cashFlowRowAmount.
        SimpleAdapter adapter = new SimpleAdapter( this,
                                        rows,
                                        R.layout.cashflowrow,
                                        new String[] {"categoryName", "amount" },
                                        new int[] { R.id.cashFlowRowLeft, R.id.cashFlowRowAmount });
        setListAdapter( adapter );
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        measureView = MintOmnitureTrackingUtility.initializeAppMeasurement( this,
                "cash flow/category" );
        setContentView(R.layout.cashflowlist);
        fillDataCategory();    
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // SimpleAdapter.getItem returns the map at that position, so the unchecked cast holds for
        // rows built in fillDataCategory.
        @SuppressWarnings("unchecked") Map<String, Object> data = (Map<String, Object>)getListAdapter().getItem(position);
        Long categoryId = (Long)data.get("categoryId");
        String categoryName = (String)data.get("categoryName");
        Intent i = new Intent();
        i.setClassName("com.lorlemex", MintConstants.ACTIVITY_TRANSACTION_LIST );
        // Passed as the Long stored in the row.
        i.putExtra( MintConstants.BUNDLE_TXN_LIST_CATEGORY_ID, categoryId );
        i.putExtra(".breadcrumbs", categoryName );
        // Tells the transaction list which screen opened it.
        i.putExtra(".accountTypeSource", "cashflowcategory" );
        startActivity(i);
    }

    @Override
    public void refreshActivity() {
        fillDataCategory();
    }

    @Override
    protected void onResume() {
        super.onResume();        
        measureView.eVar4 = "cash flow |mint:android";
        measureView.prop4 = "cash flow |mint:android";
        measureView.eVar26 = "cash flow/category|mint:android";
        measureView.prop26 = "cash flow/category|mint:android";
        MintOmnitureTrackingUtility.track(measureView);
    }
}
