/*
 * Reads a category id and a transaction id from the launching intent's extras, then lists every
 * category name returned by TransactionDao. Each row is a one-key map bound to a single text view.
 * The click handler only calls the superclass.
 */
package com.lorlemex.activity;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lorlemex.R;
import com.lorlemex.dao.TransactionDao;
import com.lorlemex.dto.CategoryDTO;
import com.lorlemex.util.MintConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen lists the categories to choose from.
 */
public class MintCategoryChooserList extends ListActivity {
    /**
     * Set in onCreate from the intent extras.
     */
    Long txnId = null;
    Long catId = null;
    
    /**
     * Fill the list with ONLY ONE column of category name.
     * @param list categories to be shown.
     */
    @SuppressWarnings("unchecked")
    private void fillData( Collection<CategoryDTO> list ) {
        // One map per category, in the collection's iteration order; an empty collection gives an
        // empty list.
        List<Map<String,Object>> items = new ArrayList<Map<String,Object>>(); 
        for( CategoryDTO cat : list ){
            Map<String,Object> row = new HashMap<String,Object>();
            row.put("categoryName", cat.getCategoryName());
            items.add( row );
        }
        setListAdapter(new SimpleAdapter(this,
                                         items,
                                         R.layout.categorychooser_row,
                                         new String[] {"categoryName"},
                                         new int[] {R.id.categoryName}));
    }

/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.categorychooser_list);
        Bundle bundle = getIntent().getExtras();
        // getLong returns 0 when a key is absent; the result is boxed into the Long field.
        catId = bundle.getLong( MintConstants.BUNDLE_CATEGORY_LIST_CATEGORY_ID );
        txnId = bundle.getLong( MintConstants.BUNDLE_CATEGORY_LIST_TXN_ID );
        fillData( TransactionDao.getCategories( this ));
    };

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    } // end onListItemClick
}
