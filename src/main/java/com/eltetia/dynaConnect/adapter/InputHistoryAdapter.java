/*
 * Shows a list of input-history strings in a RecyclerView as a chat-like column. The first entry
 * sits on the left with a head icon, and every later entry sits on the right with the "my" icon.
 * The adapter keeps the caller's list by reference, so the caller's changes appear once the
 * adapter is told to refresh.
 */
package com.eltetia.dynaConnect.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.util.Logs;

import java.util.ArrayList;

public class InputHistoryAdapter extends RecyclerView.Adapter {

    /**
     * The same list object the caller passed in, not a copy; getItemCount reads its size directly.
     */
    private ArrayList<String> mInputHistoryList;

    public InputHistoryAdapter(ArrayList<String> inputHistoryList) {
        this.mInputHistoryList = inputHistoryList;
    }

    /**
     * Caches the row's child views once per inflated row, so binding does no repeated view
     * lookups.
     */
    public class ItemView extends RecyclerView.ViewHolder {
        RelativeLayout itemRelativeLayout;
        ImageView item_input_history_iv_head;
        TextView item_input_history_tv_left;
        TextView item_input_history_tv_right;
        ImageView item_input_history_iv_my;


        ItemView(View itemView) {
            super(itemView);
            itemRelativeLayout = itemView.findViewById(R.id.item_input_history_rl);
            item_input_history_iv_head = itemView.findViewById(R.id.item_input_history_iv_head);
            item_input_history_tv_left = itemView.findViewById(R.id.item_input_history_tv_left);
            item_input_history_tv_right = itemView.findViewById(R.id.item_input_history_tv_right);
            item_input_history_iv_my = itemView.findViewById(R.id.item_input_history_iv_my);

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_input_history, parent, false);
        return new ItemView(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns ItemView.
        ItemView item = (ItemView) holder;
        // Leaves the row unchanged when there is no data or the position is past the end.
        if (mInputHistoryList == null || mInputHistoryList.isEmpty() || position >= mInputHistoryList.size()) {
            Logs.d("onBindViewHolder: \u6ca1\u6709\u83b7\u53d6\u5230list\u6570\u636e");
            return;
        }


        // 默认
        if (position == 0) {
            // Both branches set all four visibilities because a recycled row may still show the
            // other layout's views; for example a row first bound at position 0 and later reused
            // for position 3 must hide the head icon and left text.
            item.item_input_history_iv_head.setVisibility(View.VISIBLE);
            item.item_input_history_iv_my.setVisibility(View.GONE);

            item.item_input_history_tv_left.setVisibility(View.VISIBLE);
            item.item_input_history_tv_left.setText(mInputHistoryList.get(position));
            item.item_input_history_tv_right.setVisibility(View.GONE);

        } else {
            item.item_input_history_iv_head.setVisibility(View.GONE);
            item.item_input_history_iv_my.setVisibility(View.VISIBLE);

            item.item_input_history_tv_left.setVisibility(View.GONE);
            item.item_input_history_tv_right.setVisibility(View.VISIBLE);
            item.item_input_history_tv_right.setText(mInputHistoryList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        // The row count is the list size, so an empty list shows no rows.
        return mInputHistoryList.size();
    }

}
