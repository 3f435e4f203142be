/*
 * Binds a list of AdviceDTO items to advicerow views, one row per item, showing the headline as
 * given and the body with its HTML removed. Jsoup parses the body into a document, and text()
 * returns the document's combined visible text, so tags such as paragraphs or bold do not appear
 * in the row.
 */
package com.lorlemex.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlemex.R;
import com.lorlemex.dto.AdviceDTO;

import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class MintAdviceListAdapter extends BaseAdapter {
    List<AdviceDTO> _advice;
    private LayoutInflater _inflater;

    public MintAdviceListAdapter(Context context, List<AdviceDTO> advice) {
        _advice = advice;
        _inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return _advice.size();
    }

    public Object getItem(int position) {
        return _advice.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Inflating only when no recycled view is passed in means each view builds its ViewHolder
        // once and reuses it for later rows.
        if (convertView == null) {
            convertView = _inflater.inflate(R.layout.advicerow, null);
            holder = new ViewHolder();
            holder.adviceHeading = (TextView) convertView.findViewById(R.id.adviceHeading);
            holder.adviceDetails = (TextView) convertView.findViewById(R.id.adviceDetails);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AdviceDTO advice = _advice.get(position);
        holder.adviceHeading.setText(advice.getHeadline());
        // The body is parsed again on every bind, including each time a row scrolls back into
        // view.
        Document doc = Jsoup.parse(advice.getBody());
        holder.adviceDetails.setText(doc.text());

        return convertView;
    }

    static class ViewHolder {
        public TextView adviceHeading;
        public TextView adviceDetails;
    }
}
