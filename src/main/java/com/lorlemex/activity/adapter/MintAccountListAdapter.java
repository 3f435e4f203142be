/*
 * Builds the rows of an account list from one mixed list: AccountDTO items become account rows,
 * AccountType items become section headers, and any other object becomes an all-accounts summary
 * row. getItemViewType sorts each item into one of these three kinds so the list hands getView a
 * recycled view of the matching layout, and getView picks its branch by the item's runtime class.
 * Account rows and the summary row share the account_xlist_child layout and ViewHolder fields.
 * setHolderDefaults clears the layout and visibility changes one row can leave on a view before
 * that view is filled again.
 */
package com.lorlemex.activity.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorlemex.R;
import com.lorlemex.dto.AccountDTO;
import com.lorlemex.dto.AccountDTO.AccountType;
import com.lorlemex.util.MintConstants;
import com.lorlemex.util.MintFormatUtils;

import java.util.ArrayList;
import java.util.List;

public class MintAccountListAdapter extends BaseAdapter {
    private final LayoutInflater _inflater;
    /**
     * Holds the caller's list itself, not a copy, so the initial empty ArrayList is replaced in
     * the constructor and later edits to the caller's list appear after notifyDataSetChanged.
     */
    private List<Object> _fullList = new ArrayList<Object>();

    public MintAccountListAdapter(Context context, List<Object> accountList) {
        _inflater = LayoutInflater.from(context);
        this._fullList = accountList;
    }

    // reset row state that a recycled view may carry over
    private void setHolderDefaults(ViewHolder holder) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.amount
                .getLayoutParams();
        // Passing 0 to addRule removes the CENTER_VERTICAL rule from the amount view, and
        // setLayoutParams applies the changed params.
        params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
        holder.amount.setLayoutParams(params);
        // Visibility is restored here because account rows can hide the arrow and the summary row
        // hides the update time.
        holder.amount.setVisibility(View.VISIBLE);
        holder.lastUpdateTime.setVisibility(View.VISIBLE);
        holder.accountRowArrow.setVisibility(View.VISIBLE);
    }

    public int getCount() {
        return _fullList.size();
    }

    public Object getItem(int position) {
        return _fullList.get(position);
    }

    /**
     * Row ids are just positions, so an item's id changes whenever items before it are inserted or
     * removed.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the runtime class decides the type, so anything that is neither an AccountDTO nor
        // an AccountType, null included, is treated as the summary row.
        Object o = _fullList.get(position);
        if (o instanceof AccountDTO) {
            return 0; // account
        } else if (o instanceof AccountType) {
            return 1; // header
        } else {
            return 2; // summary
        }
    }

    // 0=account row, 1=header, 2=summary
    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns, 0 to 2, so each kind of row keeps its
        // own pool of recycled views.
        return 3;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        Object o = _fullList.get(position);

        if (o instanceof AccountDTO) {
            // A new view is inflated and its children looked up once; a recycled view already
            // carries its ViewHolder in the tag, which avoids repeated findViewById calls.
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.account_xlist_child, null);

                holder = new ViewHolder();
                holder.accountName = (TextView) convertView.findViewById(R.id.rowText1);
                holder.accountDesc = (TextView) convertView.findViewById(R.id.AccountListDescription);
                holder.amount = (TextView) convertView.findViewById(R.id.AccountListAmount);
                holder.lastUpdateTime = (TextView) convertView.findViewById(R.id.AccountListUpdateTime);
                holder.accountRowArrow = (ImageView) convertView.findViewById(R.id.accountRowArrow);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Defaults are applied before filling, so the arrow hide further down always starts
            // from a visible arrow.
            setHolderDefaults(holder);

            view = convertView;

            AccountDTO dto = (AccountDTO) o;
            holder.accountName.setText(dto.getAccountName());
            holder.accountDesc.setText(dto.getFiName());
            holder.amount.setText(MintFormatUtils.formatCurrency(dto.getBalance()
                    .floatValue()));
            // Positive balances get COLOR_GOOD, while zero and negative ones are black, so a
            // balance of -20 shows in black.
            if (dto.getBalance().floatValue() > 0) {
                holder.amount.setTextColor(MintConstants.COLOR_GOOD);
            } else {
                holder.amount.setTextColor(Color.BLACK);
            }

            // An error message, when present, replaces the last-updated text entirely; otherwise
            // the text is the last-updated value followed by " ago", with a Zestimate prefix when
            // isZillow is true.
            if (dto.getErrorMessage() != null) {
                holder.lastUpdateTime.setText(dto.getErrorMessage());
            } else {
                // zillow?
                if (dto.isZillow()) {
                    holder.lastUpdateTime.setText("Zestimate from "
                            + dto.getLastUpdated() + " ago");
                } else {
                    holder.lastUpdateTime.setText(dto.getLastUpdated() + " ago");
                }
            }

            // hide arrow for some account types
            if (dto.getAccountType() == AccountType.LOAN || dto.getAccountType() == AccountType.MORTGAGE
                    || dto.getAccountType() == AccountType.VEHICLE || dto.getAccountType() == AccountType.OTHER_PROPERTY
                    || dto.getAccountType() == AccountType.REAL_ESTATE || dto.getAccountType() == AccountType.UNKNOWN) {
                // Nothing in this block makes the arrow visible again; that depends on
                // setHolderDefaults having run above.
                holder.accountRowArrow.setVisibility(View.INVISIBLE);
            }
        } else if (o instanceof AccountType) {
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.account_xlist_parent, null);

                holder = new ViewHolder();
                holder.accountName = (TextView) convertView.findViewById(R.id.rowText1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            view = convertView;

            // Header rows use only the accountName field of their holder; the other holder fields
            // stay null for this layout.
            AccountType accountType = (AccountType) _fullList.get(position);
            holder.accountName.setText(accountType.getDisplayName());
        } else {
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.account_xlist_child, null);

                holder = new ViewHolder();
                holder.accountName = (TextView) convertView.findViewById(R.id.rowText1);
                holder.accountDesc = (TextView) convertView.findViewById(R.id.AccountListDescription);
                holder.amount = (TextView) convertView.findViewById(R.id.AccountListAmount);
                holder.lastUpdateTime = (TextView) convertView.findViewById(R.id.AccountListUpdateTime);
                holder.accountRowArrow = (ImageView) convertView.findViewById(R.id.accountRowArrow);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            setHolderDefaults(holder);

            view = convertView;

            holder.accountName.setText("All Accounts");
            holder.accountDesc.setText("All transactions");
            // The total is recomputed on every bind by walking the whole list and adding the
            // balance of each AccountDTO, skipping headers and the summary item; balances of 100
            // and -40 give 60, shown in COLOR_GOOD.
            float sum = 0;
            for (Object obj : _fullList) {
                if (obj instanceof AccountDTO) {
                    sum += ((AccountDTO) obj).getBalance().doubleValue();
                }
            }

            holder.amount.setText(MintFormatUtils.formatCurrency(sum));
            holder.amount.setTextSize(18);
            holder.amount.setPadding(0, 5, 0, 0);

            if (sum > 0) {
                holder.amount.setTextColor(MintConstants.COLOR_GOOD);
            } else {
                holder.amount.setTextColor(Color.BLACK);
            }

            // The summary row shows no update time, while its arrow stays visible from
            // setHolderDefaults.
            holder.lastUpdateTime.setVisibility(View.GONE);
        }

        return view;
    }

    private class ViewHolder {
        public TextView accountName;
        public TextView accountDesc;
        public ImageView accountRowArrow;
        public TextView amount;
        public TextView lastUpdateTime;
    }
}
