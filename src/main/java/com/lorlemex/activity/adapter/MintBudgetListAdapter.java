/*
 * Fills budgetrow views from BudgetCategoryDTO items, showing each category's spent and budgeted
 * amounts without cents, plus the amount left or overspent. The performance status picks one
 * color, which is applied to the spent amount and the status dot, and also to the remaining amount
 * and its label unless the status is good. Each bind sets the arrow visibility, the texts and
 * these colors again, so a recycled row shows none of the previous item's values for them.
 */
package com.lorlemex.activity.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorlemex.R;
import com.lorlemex.dto.BudgetCategoryDTO;
import com.lorlemex.util.MintConstants;
import com.lorlemex.util.MintFormatUtils;

import java.util.List;

public class MintBudgetListAdapter extends BaseAdapter {
    List<BudgetCategoryDTO> _budgets;
    private LayoutInflater _inflater;
    public MintBudgetListAdapter(Context context,
                                 List<BudgetCategoryDTO> budgets) {
        _budgets = budgets;

        _inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return _budgets.size();
    }

    public Object getItem(int position) {
        return _budgets.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.budgetrow, null);

            holder = new ViewHolder();
            holder.budgetRowDot = (ImageView) convertView.findViewById(R.id.budgetRowDot);
            holder.budgetRowCatName = (TextView) convertView.findViewById(R.id.budgetRowCatName);
            holder.budgetRowAmountSpent = (TextView) convertView.findViewById(R.id.budgetRowAmountSpent);
            holder.budgetRowAmountBudgeted = (TextView) convertView.findViewById(R.id.budgetRowAmountBudgeted);
            holder.budgetRowAmountRemaining = (TextView) convertView.findViewById(R.id.budgetRowAmountRemaining);
            holder.budgetRowAmountRemainingText = (TextView) convertView.findViewById(R.id.budgetRowAmountRemainingText);
            holder.budgetRowArrow = (ImageView) convertView.findViewById(R.id.budgetRowArrow);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BudgetCategoryDTO dto = _budgets.get(position);
        // performance status: 1 = good, 2 = warning, otherwise bad
        int color;
        // Statuses other than 1 and 2, such as 0 or 3, all map to COLOR_BAD.
        if (dto.getPerformanceStatus() == 1) {
            color = MintConstants.COLOR_GOOD;
        } else if (dto.getPerformanceStatus() == 2) {
            color = MintConstants.COLOR_WARNING;
        } else {
            color = MintConstants.COLOR_BAD;
        }

        // A category id of 0 hides the arrow and any other id shows it; both branches set it
        // because the row may be recycled.
        if (dto.getCategoryId() == 0) {
            // hide the arrow
            holder.budgetRowArrow.setVisibility(View.INVISIBLE);
        } else {
            holder.budgetRowArrow.setVisibility(View.VISIBLE);
        }

        holder.budgetRowCatName.setText(dto.getCategoryName());
        holder.budgetRowAmountSpent.setText(MintFormatUtils.formatCurrencyNoCents(dto.getAmount()
                .floatValue()));
        holder.budgetRowAmountSpent.setTextColor(color);

        holder.budgetRowAmountBudgeted.setText(MintFormatUtils.formatCurrencyNoCents(dto
                .getBudgetAmount().floatValue()));

        // Remaining is budget minus spent, so overspending makes it negative: a budget of 100 with
        // 130 spent gives -30.
        double remaining = dto.getBudgetAmount().doubleValue() - dto.getAmount().doubleValue();

        String remainingText = "REMAINING";
        // With status 1 the remaining value is shown as computed, in black, and the label stays
        // REMAINING.
        if (dto.getPerformanceStatus() == 1) {
            holder.budgetRowAmountRemaining.setText(MintFormatUtils.formatCurrencyNoCents(remaining));
            holder.budgetRowAmountRemaining.setTextColor(Color.BLACK);
            holder.budgetRowAmountRemainingText.setTextColor(Color.BLACK);
        } else {
            // Only a remainder above one cent counts as left over; anything at or below that, 0
            // included, is shown as its absolute value and labelled OVER, so -30 becomes 30 OVER
            // in the status color.
            if (remaining > 0.01) {
                holder.budgetRowAmountRemaining.setText(MintFormatUtils.formatCurrencyNoCents(remaining));
            } else {
                holder.budgetRowAmountRemaining.setText(MintFormatUtils.formatCurrencyNoCents(Math.abs(remaining)));
                remainingText = "OVER";
            }

            holder.budgetRowAmountRemaining.setTextColor(color);
            holder.budgetRowAmountRemainingText.setTextColor(color);
        }

        // mutate gives this view its own drawable state, so recoloring one dot does not recolor
        // dots on other rows that share the same drawable; the cast requires the dot's drawable to
        // be a GradientDrawable.
        GradientDrawable drawable = (GradientDrawable) holder.budgetRowDot.getDrawable().mutate();
        drawable.setColor(color);

        holder.budgetRowAmountRemainingText.setText(remainingText);

        return convertView;
    }

    static class ViewHolder {
        public TextView budgetRowCatName;
        public TextView budgetRowAmountSpent;
        public TextView budgetRowAmountBudgeted;
        public TextView budgetRowAmountRemaining;
        public TextView budgetRowAmountRemainingText;
        public ImageView budgetRowDot;
        public ImageView budgetRowArrow;
    }
}
