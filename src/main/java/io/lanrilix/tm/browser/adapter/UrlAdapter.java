/*
 * Binds browser history entries to rows that show a title and a URL, plus a divider hidden on the
 * last row. When a search keyword is set, the first case-sensitive match of it in the title and in
 * the URL is colored red. setKeyword stores the keyword and redraws every row. Row taps go to the
 * listener with the tapped history item.
 */
package io.lanrilix.tm.browser.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.lanrilix.tm.browser.R;
import io.lanrilix.tm.browser.data.HistoryItem;

import java.util.ArrayList;

public class UrlAdapter extends ReSelectableAdapter<HistoryItem, UrlAdapter.UrlHolder> {

    private Context context;
    private ArrayList<HistoryItem> items = new ArrayList<>();
    /**
     * Starts empty so rows show plain text until setKeyword is called; a null keyword is also
     * treated as empty.
     */
    private String keyword = "";

    public UrlAdapter(Context context, int resource, ArrayList<HistoryItem> items, ReAdapter.ReOnItemClickListener listener) {
        super(resource, items, context);
        this.context = context;
        this.items = items;
        this.listener = listener;

        setSelectMode(CHOICE_SINGLE);
    }

    @Override
    public void onBindViewHolder(UrlHolder holder, int position) {
        HistoryItem item = items.get(position);

        if (TextUtils.isEmpty(keyword)) {
            holder.title.setText(item.getHistoryTitle());
            holder.url.setText(item.getHistoryUrl());
        } else {
            String title = item.getHistoryTitle();
            // indexOf is case-sensitive and finds only the first match, so later matches stay
            // uncolored.
            int index = title.indexOf(keyword);
            if (index < 0) {
                holder.title.setText(title);
            } else {
                SpannableStringBuilder sb = new SpannableStringBuilder(title);
                // The span covers the match exactly: keyword "map" in "sitemap" is found at 4 and
                // colors characters 4 to 7, end excluded.
                sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.red_a100)), index, index + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.title.setText(sb);
            }

            String url = item.getHistoryUrl();
            index = url.indexOf(keyword);
            if (index < 0) {
                holder.url.setText(url);
            } else {
                SpannableStringBuilder sb = new SpannableStringBuilder(url);
                sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.red_a100)), index, index + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.url.setText(sb);
            }
        }

        // Hides the divider only on the final row.
        holder.line.setVisibility(position == (items.size() - 1) ? View.GONE : View.VISIBLE);
    }

    @Override
    public UrlHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final UrlHolder holder = new UrlHolder(LayoutInflater.from(context).inflate(layoutId, viewGroup, false));
        holder.title = holder.fv(R.id.text_name);
        holder.url = holder.fv(R.id.text_url);
        holder.line = holder.fv(R.id.view_url_line);

        holder.setOnCellClickListener(new ReAbstractViewHolder.OnItemViewClickListener() {
            @Override
            public void onItemViewClick(int position, ReAbstractViewHolder holder) {
                // Ignores clicks whose position is at or past the current list size.
                if (listener != null && items.size() > position) {
                    listener.OnItemClick(position, items.get(position));
                }
            }

            @Override
            public boolean onItemViewLongClick(int position, ReAbstractViewHolder holder) {
                return false;
            }
        });

        return holder;
    }

    public void setKeyword(String keyword) {
        // Rebinds all rows so highlights match the new keyword.
        this.keyword = keyword;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Row position is used as the item id.
        return position;
    }

    public class UrlHolder extends ReAbstractViewHolder {

        TextView title;
        TextView url;
        View line;

        public UrlHolder(View view) {
            super(view);
        }
    }
}
