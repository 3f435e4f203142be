/*
 * Shows the stored alerts in a sorted list and clears their "new" state a few seconds after the
 * list is filled, when any alert is new. fillData loads the alerts from AlertDao, sorts them and
 * installs a fresh adapter. If any alert is flagged new, it posts a delayed message to handler.
 * handler unflags the adapter's items in memory and starts ClearAlertTask, which updates storage
 * and the service off the UI thread and then redraws the list. A context menu deletes one alert or
 * all stored alerts through MintAlertService and then reloads the list through fillData. onResume
 * tracks a page view with one AppMeasurement, and each delete choice is tracked with the second.
 */
package com.lorlemex.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlemex.R;
import com.lorlemex.activity.adapter.MintAlertListAdapter;
import com.lorlemex.activity.base.MintBaseListActivity;
import com.lorlemex.dao.AlertDao;
import com.lorlemex.dto.AlertDTO;
import com.lorlemex.service.MintAlertService;
import com.lorlemex.util.MintOmnitureTrackingUtility;
import com.omniture.android.AppMeasurement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Screen displays the list of alerts.
 */
public class MintAlertListActivity extends MintBaseListActivity {

    /**
     * Replaced on every fillData call; handler and ClearAlertTask read this field when they run,
     * so they act on whichever adapter is current then, not necessarily the one that scheduled
     * them.
     */
    private MintAlertListAdapter listAdapter;
    /**
     * Milliseconds passed to sendMessageDelayed before new flags are cleared.
     */
    static final int DELAY_INTERVAL = 5000;    //five second
    /**
     * One static comparator instance reused by every sort in fillData.
     */
    static AlertComparator alertComparator = new AlertComparator();
    private AppMeasurement measureView;
    private AppMeasurement measureViewEdit;


    /**
     * Created without a looper argument, so it is bound to the thread that builds the activity;
     * handleMessage runs there and may touch the adapter.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int contentSize = listAdapter.getCount();
            List<AlertDTO> newAlerts = new ArrayList<AlertDTO>();
            // Flags are cleared on the in-memory items first, so the rows show as read as soon as
            // onPostExecute notifies the adapter; newAlerts only records whether any item was new.
            for (int i = 0; i < contentSize; i++) {
                AlertDTO alert = (AlertDTO)listAdapter.getItem(i);
                if (alert.getNewAlert()) {
                    alert.setNewAlert(false);
                    newAlerts.add(alert);
                }
            }
            // The task starts only when at least one item was still new; with three alerts and
            // none new, nothing is written.
            if (newAlerts.size() > 0) {
                new ClearAlertTask().execute();
            }
        }
    };

    /**
     * Storage and service calls run on a background thread; onPostExecute runs back on the UI
     * thread, where notifyDataSetChanged may be called.
     */
    class ClearAlertTask extends AsyncTask<Void, Void, Void> {
        @Override protected Void doInBackground(Void... params) {
            // Clears the stored flag and then reports the alerts as viewed; both calls get the
            // activity as context.
            AlertDao.clearNewFlag(MintAlertListActivity.this);
            MintAlertService.markAlertsViewed(MintAlertListActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            listAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Reloads and re-sorts the alerts and swaps in a new adapter; called on create, after deletes
     * and on refresh.
     */
    private void fillData() {
        List<AlertDTO> alerts = AlertDao.getAlerts(this);
        Collections.sort(alerts, alertComparator);
        listAdapter = new MintAlertListAdapter(this, alerts);
        setListAdapter(listAdapter);

        //look for new alerts
        boolean newItems = false;
        Iterator<AlertDTO> iter = alerts.iterator();
        // Stops at the first alert whose flag is true; an empty list leaves newItems false, so no
        // message is posted.
        while(iter.hasNext() && !newItems) {
            AlertDTO alert = iter.next();
            newItems = alert.getNewAlert();
        }

        if (newItems) {
            // Earlier messages are not removed, so repeated fills within five seconds can queue
            // several; each one inspects the adapter as it stands when it runs.
            handler.sendMessageDelayed(handler.obtainMessage(), DELAY_INTERVAL);
        }
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // The plain measurement is tracked in onResume; the "edit" one is tracked for delete
        // choices.
        measureView = MintOmnitureTrackingUtility.initializeAppMeasurement(this,
                "alerts");
        measureViewEdit = MintOmnitureTrackingUtility.initializeAppMeasurement(this,
              "alerts/edit");
        setContentView(R.layout.alertlist);
        TextView titleText = (TextView)findViewById(R.id.titleBarText);
        titleText.setText(getResources().getString(R.string.alert_title));
        fillData();
        // Long-pressing a row then opens the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        listAdapter.selectItem(position);
    }

    /**
     * Ids start at Menu.FIRST and are compared against getItemId in onContextItemSelected.
     */
    private static final int DELETE_ONE = Menu.FIRST;
    private static final int DELETE_ALL = Menu.FIRST + 1;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("Options");
        menu.add(0, DELETE_ONE, 0, R.string.alert_delete_menu_title);
        menu.add(0, DELETE_ALL, 0, R.string.alert_delete_all_menu_title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Stays empty for any other item id, in which case nothing is deleted and the list is not
        // reloaded.
        List<Long> alertIds = new ArrayList<Long>();
        if (id == DELETE_ONE) {
            AdapterContextMenuInfo menuinfo = (AdapterContextMenuInfo)item.getMenuInfo();
            // The position indexes the current adapter, which holds the sorted list, so it matches
            // the row that was pressed.
            int pos = menuinfo.position;
            AlertDTO alert = (AlertDTO)getListAdapter().getItem(pos);
            alertIds.add(alert.getId());
            measureViewEdit.eVar4 = "alerts dismiss one|mint:android";
            measureViewEdit.prop4 = "alerts dismiss one|mint:android";
            measureViewEdit.eVar26 = "alerts dismiss one|mint:android";
            measureViewEdit.prop26 = "alerts dismiss one|mint:android";
            MintOmnitureTrackingUtility.track(measureViewEdit);
        }
        if (id == DELETE_ALL) {
            // Reads every stored alert from AlertDao rather than from the adapter, so the delete
            // covers alerts the list may not show yet.
            List<AlertDTO> alerts = AlertDao.getAlerts(this);
            for (AlertDTO alert : alerts) {
                alertIds.add(alert.getId());
            }
            measureViewEdit.eVar4 = "alerts dismiss all|mint:android";
            measureViewEdit.prop4 = "alerts dismiss all|mint:android";
            measureViewEdit.eVar26 = "alerts dismiss all|mint:android";
            measureViewEdit.prop26 = "alerts dismiss all|mint:android";
            MintOmnitureTrackingUtility.track(measureViewEdit);

        }
        if (!alertIds.isEmpty()) {
            // Deletion is followed by fillData, so the list is rebuilt from storage without the
            // removed alerts.
            MintAlertService.deleteAlerts(alertIds, this);
            fillData();
        }
        // Returns true, marking the selection handled, for every item id, including unmatched
        // ones.
        return true;
    }

    @Override
    public void refreshActivity() {
        fillData();
    }

    @Override
    protected void onResume() {
        super.onResume();        
        measureView.eVar4 = "alerts |mint:android";
        measureView.prop4 = "alerts |mint:android";
        measureView.eVar26 = "alerts |mint:android";
        measureView.prop26 = "alerts |mint:android";
        MintOmnitureTrackingUtility.track(measureView);
    }
}
