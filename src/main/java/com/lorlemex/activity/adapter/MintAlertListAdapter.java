/*
 * Shows a list of AlertDTO items, with each row giving a type label and color chosen from the
 * alert's integer type, its details, a relative date, and markers for new and account-linked
 * alerts. The labels for today, yesterday and days ago are read from resources by the first
 * constructor call and kept in static fields that all instances share. getView finds the type
 * label by building a resource name at run time. selectItem opens the transaction list for an
 * alert whose account id is nonzero.
 */
package com.lorlemex.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlemex.R;
import com.lorlemex.dao.AccountDao;
import com.lorlemex.dto.AlertDTO;
import com.lorlemex.util.MintConstants;
import com.lorlemex.util.MintFormatUtils;

import java.text.MessageFormat;
import java.util.Date;
import java.util.List;

public class MintAlertListAdapter extends BaseAdapter {
    /**
     * Static and filled only while still null, so later adapters reuse the strings loaded by the
     * first one.
     */
    static String   YESTERDAY   = null;
    static String   TODAY       = null;
    static String   DAYS_AGO    = null;
    private List<AlertDTO> _alerts;
    private LayoutInflater _inflater;
    private Context _context;

    public MintAlertListAdapter(Context context, List<AlertDTO> alerts) {
        _alerts = alerts;
        _inflater = LayoutInflater.from(context);
        _context = context;

        if (YESTERDAY == null) {
            YESTERDAY = context.getString(R.string.yesterday);
            TODAY = context.getString(R.string.today);
            DAYS_AGO = context.getString(R.string.days_ago);
        }
    }

    private View createView() {
        View convertView = _inflater.inflate(R.layout.alertrow, null);
        ViewHolder holder = new ViewHolder();
        holder.alertType = (TextView) convertView.findViewById(R.id.alertType);
        holder.alertDetails = (TextView) convertView.findViewById(R.id.alertDetails);
        holder.alertDate = (TextView) convertView.findViewById(R.id.alertDate);
        holder.newImageView = (ImageView) convertView.findViewById(R.id.new_indicator);
        holder.arrowView = (ImageView) convertView.findViewById(R.id.to_account);

        convertView.setTag(holder);
        return convertView;
    }

    public int getCount() {
        return _alerts.size();
    }

    public Object getItem(int position) {
        return _alerts.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createView();
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        AlertDTO alert = _alerts.get(position);

        // This is a full resource name in "package:type/entry" form, resolved below with
        // getIdentifier. Alert type 3 becomes "com.lorlemex:string/alert.type.3".
        String alertStr = "com.lorlemex:string/alert.type." + alert.getIntAlertType();
        int alertColor = R.color.black;
        // Types 1, 2 and 4 to 8 use the warning color, 3 uses the good color, and 9 and 10 use the
        // bad color; any other value keeps black and falls back to the type 0 string, so type 12
        // shows the alert.type.0 label.
        switch (alert.getIntAlertType()) {
        case 1:
            alertColor = R.color.warning;
            break;

        case 2:
            alertColor = R.color.warning;
            break;

        case 3:
            alertColor = R.color.good;
            break;

        case 4:
            alertColor = R.color.warning;
            break;

        case 5:
            alertColor = R.color.warning;
            break;

        case 6:
        alertColor = R.color.warning;
        break;

        case 7:
        alertColor = R.color.warning;
        break;

        case 8:
        alertColor = R.color.warning;
        break;

        case 9:
        alertColor = R.color.bad;
        break;

        case 10:
        alertColor = R.color.bad;
        break;

        default:
            alertStr = "com.lorlemex:string/alert.type.0";
            break;
        }

        ImageView iv = holder.newImageView;
        // The null check lets the row bind even when the layout has no new_indicator view.
        if (iv != null) {
            if (alert.getNewAlert()) {
                iv.setVisibility(View.VISIBLE);
            } else {
                iv.setVisibility(View.INVISIBLE);
            }
        }

        // show the arrow only for alerts tied to an account
        Long accountId = alert.getAccountId();
        iv = holder.arrowView;
        if (accountId != null && accountId != 0) {
            iv.setVisibility(View.VISIBLE);
        } else {
            iv.setVisibility(View.INVISIBLE);
        }

        Resources resources = _context.getResources();
        // getIdentifier is given the fully qualified name, so the package and type arguments are
        // null; getString then throws if no string with that name exists.
        int resId = resources.getIdentifier(alertStr, null, null);

        holder.alertType.setText(resources.getString(resId));
        holder.alertType.setTextColor(resources.getColor(alertColor));
        holder.alertDetails.setText(alert.getDetails());

        Long now = new Date().getTime();
        Long then = now;
        if (alert.getDate() != null) {
            then = alert.getDate().getTime();
        }
        // Counts whole days elapsed by integer division of the millisecond difference by
        // 86,400,000. An alert from 36 hours ago gives 1 and shows YESTERDAY, one from 5 days ago
        // shows DAYS_AGO formatted with 5, and 8 or more days shows a formatted date. A missing
        // date leaves then equal to now, so it shows TODAY and never reaches formatDateForTxnView.
        long days = (now - then) / (1000 * 60 * 60 * 24);
        String date;
        if (days == 0) {
            date = TODAY;
        } else if (days == 1) {
            date = YESTERDAY;
        } else if (days < 8) {
            date = MessageFormat.format(DAYS_AGO, days);
        } else {
            date = MintFormatUtils.formatDateForTxnView(alert.getDate());
        }
        holder.alertDate.setText(date);

        return convertView;
    }

    static class ViewHolder {
        public TextView alertDate;
        public TextView alertType;
        public TextView alertDetails;
        private ImageView newImageView;
        private ImageView arrowView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public void selectItem(int position) {
        // Does nothing for alerts without an account; otherwise it looks up the account name and
        // starts the transaction list activity by class name, passing the account id and the name
        // as a breadcrumb extra.
        AlertDTO alert = _alerts.get(position);

        Long accountId = alert.getAccountId();
        if (accountId != null && accountId != 0) {
            String accountName = AccountDao.getAccountName(_context, accountId);
            Intent intent = new Intent();
            intent.setClassName("com.lorlemex", MintConstants.ACTIVITY_TRANSACTION_LIST);
            intent.putExtra(MintConstants.BUNDLE_TXN_ACCOUNTID, accountId);
            intent.putExtra(".breadcrumbs", accountName);
            _context.startActivity(intent);
        }
    }
}
