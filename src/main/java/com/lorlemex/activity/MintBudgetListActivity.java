/*
 * Lists budget categories from BudgetDao in their natural order and, on a tap, opens the
 * transaction list filtered to that category and to the month. fillData builds a new adapter on
 * create and on every refresh. onResume tracks a page view with the measurement created in
 * onCreate.
 */
package com.lorlemex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlemex.R;
import com.lorlemex.activity.adapter.MintBudgetListAdapter;
import com.lorlemex.activity.base.MintBaseListActivity;
import com.lorlemex.dao.BudgetDao;
import com.lorlemex.dto.BudgetCategoryDTO;
import com.lorlemex.util.MintConstants;
import com.lorlemex.util.MintOmnitureTrackingUtility;
import com.omniture.android.AppMeasurement;

import java.util.Collections;
import java.util.List;

/**
 * Budget list activity.
 */
public class MintBudgetListActivity extends MintBaseListActivity {
    private AppMeasurement measureView;

    private void fillData() {
        List<BudgetCategoryDTO> budgets = BudgetDao.getBudgets(this);
        // Sorts with BudgetCategoryDTO's own compareTo, since no comparator is given.
        Collections.sort(budgets);
        setListAdapter(new MintBudgetListAdapter(this, budgets));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        measureView = MintOmnitureTrackingUtility.initializeAppMeasurement(this,
                "budgets");
        setContentView(R.layout.budgetlist);
        TextView titleText = (TextView) findViewById(R.id.titleBarText);
        titleText.setText("Budgets");
        fillData();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        BudgetCategoryDTO budget = (BudgetCategoryDTO) getListAdapter().getItem(position);
        int categoryId = budget.getCategoryId();
        // Rows whose category id is zero or below open nothing.
        if( categoryId > 0) {
            Intent intent = new Intent();
            intent.setClassName("com.lorlemex", MintConstants.ACTIVITY_TRANSACTION_LIST );
            // Boxed to Long, so the receiver can read it as a long extra; an int extra would not
            // be returned by getLongExtra.
            intent.putExtra( MintConstants.BUNDLE_TXN_LIST_CATEGORY_ID, new Long( categoryId ));
            // Asks the transaction list to limit itself to the month as well as the category.
            intent.putExtra("com.lorlemex.MintTransactionListActivity.filterMonth", true );
            // The category name goes under the breadcrumbs key.
            intent.putExtra(".breadcrumbs", budget.getCategoryName());
            startActivity(intent);
        }   
    }

    @Override
    public void refreshActivity() {
        fillData();
    }

    @Override
    protected void onResume() {
        super.onResume();        
        measureView.eVar4 = "budgets |mint:android";
        measureView.prop4 = "budgets |mint:android";
        measureView.eVar26 = "budgets |mint:android";
        measureView.prop26 = "budgets |mint:android";
        MintOmnitureTrackingUtility.track(measureView);
    }

}
