/*
 * Lists the user's advice from a shared AdviceCollection, which the detail screen also reads.
 * fillData takes the collection's cached list, reloads from the database when that list is empty
 * or flagged as changed, and wraps it in an adapter. The activity registers as a change listener
 * so the collection can redraw it, and it unregisters on destroy. A click stores the row position
 * as the collection's current index before opening the detail screen. Each resume reports the
 * shown advice to the advice service and to Omniture.
 */
package com.lorlemex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlemex.R;
import com.lorlemex.activity.adapter.MintAdviceListAdapter;
import com.lorlemex.activity.base.MintBaseListActivity;
import com.lorlemex.dao.AdviceDao;
import com.lorlemex.dto.AdviceDTO;
import com.lorlemex.service.MintAdviceService;
import com.lorlemex.util.AdviceCollection;
import com.lorlemex.util.MintOmnitureTrackingUtility;
import com.omniture.android.AppMeasurement;

import java.util.List;

/**
 * Lists the advice for this user. Clicking an advice opens its details.
 */

public class MintAdviceListActivity extends MintBaseListActivity implements
		AdviceCollection.CollectionChangedListener {

	/**
	 * Singleton shared with the detail activity, which reads the current index and list set here.
	 */
	private AdviceCollection mCollectionMgr;
	private AppMeasurement measureView;

	private void fillData() {

		List<AdviceDTO> adviceDTOList = mCollectionMgr.getAdviceList();
		// If the list is empty, then let's query the db to see if we have any
		// advices.
		if (adviceDTOList.size() == 0 || mCollectionMgr.getAdviceChanged()) { 
			// A reload replaces the collection's list and clears the changed flag, so the next
			// refresh uses the cache until the flag is set again.
			adviceDTOList = AdviceDao.getAdvice(this);
			mCollectionMgr.onAdviceChanged(adviceDTOList);
			mCollectionMgr.setAdvicesChanged(false);
		}
		setListAdapter(new MintAdviceListAdapter(this, adviceDTOList));
	}

	public void onCollectionChanged() {
		// The adapter is null until fillData has set one; the check skips the redraw in that case.
		BaseAdapter adp = (BaseAdapter) this.getListAdapter();
		if (adp != null) {
			adp.notifyDataSetChanged();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCollectionMgr = AdviceCollection.getInstance(this);
		// Paired with the removal in onDestroy, so the collection stops calling back this activity
		// once it is destroyed.
		mCollectionMgr.addCollectionChangeListener(this);
		measureView = MintOmnitureTrackingUtility.initializeAppMeasurement(
				this, "advice");
		setContentView(R.layout.advicelist);
		
	    TextView title = (TextView) findViewById(R.id.titleBarText);
	    title.setText("Advice");
		fillData();
		registerForContextMenu(getListView());
	}

	@Override
	protected void onDestroy() {
		mCollectionMgr.removeCollectionChangeListener(this);
		super.onDestroy();
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Object item = getListAdapter().getItem(position);
		if (item instanceof AdviceDTO) {
			// The position goes in as the index unchanged, so adapter rows must line up one to one
			// with the collection's list.
			mCollectionMgr.setCurrentIndex(position);
			Intent intent = new Intent();
			intent.setClassName("com.lorlemex", MintAdviceDetailActivity.class.getName());
			
			startActivity(intent);
		}
	}

	protected void onResume() {
		super.onResume();
		// Track location in Omniture
		List<AdviceDTO> arlAdvices = mCollectionMgr.getAdviceList();
		MintAdviceService.trackAdvice(this, arlAdvices,
				MintAdviceService.kAdviceListViewedEventType);
		// products structure: ;adv_headline1,;adv_headline2,...
		StringBuilder s = new StringBuilder(";");
		boolean first = true;
		// Headlines "A" and "B" give ";adv_A,;adv_B"; an empty list leaves just ";".
		for (AdviceDTO thisAdvice : arlAdvices) {
			if (first) {
				s.append("adv_");
				s.append(thisAdvice.getHeadline());
				first = false;
			} else {
				s.append(",;adv_");
				s.append(thisAdvice.getHeadline());
			}
		}
		String products = s.toString();
		measureView.events = "prodview,event42";
		measureView.products = products;
		MintOmnitureTrackingUtility.track(measureView);
	}

	@Override
	public void refreshActivity() {
		// Same path as creation, so the database is queried again only when the list is empty or
		// flagged as changed.
		fillData();
	}
	

}
