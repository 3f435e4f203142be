/*
 * Lists categories using one row layout for depth 1 entries and another for all other depths, and
 * marks at most one row as selected with a check view. The selection is an index into the list.
 * The constructor and setSelectedId find it from a category id, and setSelected sets it directly.
 * setSelected calls notifyDataSetChanged, so the visible check marks are redrawn.
 */
package com.lorlemex.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlemex.R;
import com.lorlemex.dto.CategoryDTO;

import java.util.List;

public class MintCategoryListAdapter extends BaseAdapter {
    List<CategoryDTO> _categories;
    private LayoutInflater _inflater;
    /**
     * A value of -1 means no row is selected, since no position equals it.
     */
    private int _selectedIndex = -1;
    public MintCategoryListAdapter(Context context,
        List<CategoryDTO> categories, Long categoryId) {
        _categories = categories;
        // categoryId must not be null because equals is called on it; the loop does not stop at a
        // match, so with duplicate ids the last matching index is selected.
        for (int i = 0; i < categories.size(); i++) {
            if (categoryId.equals(categories.get(i).getId())) {
                _selectedIndex = i;
            }
        }

        _inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return _categories.size();
    }

    public Object getItem(int position) {
        return _categories.get(position);
    }

    /**
     * The row id here is the category's own id rather than its position.
     */
    public long getItemId(int position) {
        CategoryDTO cat = _categories.get(position);
        return cat.getId();
    }

    @Override
    public int getItemViewType(int position) {
        // Depth 1 is type 0 and depth 2 is type 1, which keeps recycled views on the layout for
        // their own depth.
        CategoryDTO cat = _categories.get(position);
        int depth = cat.getDepth();
        if (depth == 1) {
            return 0;
        } else if (depth == 2) {
            return 1;
        }
        return -1;
    }

    //0 = L1, 1 = L2
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        CategoryDTO cat = _categories.get(position);
        if (cat != null) {
            int res;
            if (cat.getDepth() == 1) {
                res = R.layout.category_l1_row;
            } else {
                res = R.layout.category_l2_row;
            }
            ViewHolder holder;
            if (convertView == null) {
                convertView = _inflater.inflate(res, null);

                holder = new ViewHolder();
                holder.categoryCheck = (TextView) convertView.findViewById(R.id.categoryCheck);
                holder.categoryRowTitle = (TextView) convertView.findViewById(R.id.categoryName);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            if (_selectedIndex == position) {
                holder.categoryCheck.setVisibility(View.VISIBLE);
            } else {
                holder.categoryCheck.setVisibility(View.INVISIBLE);
            }

            holder.categoryRowTitle.setText(cat.getCategoryName());

            convertView.setTag(holder);
            return convertView;
        }

        return null;
    }

    static class ViewHolder {
        public TextView categoryCheck;
        public TextView categoryRowTitle;
    }

    public int selectedIndex() {
        return _selectedIndex;
    }

    public void setSelected(int index) {
        _selectedIndex = index;
        notifyDataSetChanged();
    }

    public int setSelectedId(Long categoryId) {
        CategoryDTO dto = new CategoryDTO();
        dto.setId(categoryId);
        // indexOf finds the first element that CategoryDTO.equals matches against a new DTO
        // holding only the id, and a result of -1 clears the selection.
        int index = _categories.indexOf(dto);
        setSelected(index);
        return index;
    }

}
