/*
 * Caches the child views of one RecyclerView item by id in a SparseArray, so each id is looked up
 * in the view hierarchy once. The typed getters and the setters all go through getView, which
 * fills the cache on first use.
 */
package com.eltetia.dynaConnect.adapter.base;

import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class BaseViewHolder extends RecyclerView.ViewHolder {
    private SparseArray<View> mViews;
    private View mConvertView;

    public BaseViewHolder(View itemView) {
        super(itemView);
        mViews = new SparseArray<>();
        mConvertView = itemView;
        // The cache is also stored as the item view's tag, so code holding only the View can reach
        // the same SparseArray.
        mConvertView.setTag(mViews);
    }


    /**
     * A found view is cached for later calls. An id with no matching child returns null, and since
     * a stored null reads as absent, the lookup repeats on every call. The cast to T is unchecked,
     * so a wrong type fails where the caller uses the result.
     */
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (T) view;
    }

    public ImageView getImageView(int viewId){
        return (ImageView) getView(viewId);
    }

    public TextView getTextView(int viewId){
        return (TextView) getView(viewId);
    }

    public Button getButton(int viewId){
        return (Button)getView(viewId);
    }

    public void setImageResource(int viewId, int resId) {
        ImageView view = getImageView(viewId);
        view.setImageResource(resId);
    }

    public void setImageResource(int viewId, Bitmap bitmap) {
        ImageView view = getImageView(viewId);
        view.setImageBitmap(bitmap);
    }

    public void setTextView(int viewId, CharSequence text){
        TextView textView = getTextView(viewId);
        textView.setText(text);
    }

    public void setVisibility(int viewId, boolean status){
        View view = getView(viewId);
        // false uses GONE rather than INVISIBLE, so the hidden view also gives up its layout
        // space.
        view.setVisibility(status?View.VISIBLE:View.GONE);
    }

    public void setCheckStats(int viewId,boolean isChecked){
        // A view that is neither a CheckBox nor a RadioButton is left untouched, with no error.
        if(getView(viewId) instanceof CheckBox){
            ((CheckBox)getView(viewId)).setChecked(isChecked);
        } else if(getView(viewId) instanceof RadioButton){
            ((RadioButton)getView(viewId)).setChecked(isChecked);
        }

    }


}
