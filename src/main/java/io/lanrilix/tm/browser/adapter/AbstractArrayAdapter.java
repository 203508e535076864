/*
 * An ArrayAdapter base that inflates the given layout for new rows and stores the holder returned
 * by initView in the row's tag. It then calls setView with the position and item on every bind, so
 * subclasses only supply initView and setView. The first view bound at position 0 is remembered
 * until notifyDataSetChanged clears it.
 */
package io.lanrilix.tm.browser.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public abstract class AbstractArrayAdapter<T> extends ArrayAdapter<T> {

    private int layoutId = 0;
    /**
     * The row view that served position 0. A recycled view equal to this one is replaced by a
     * fresh inflation for other positions.
     */
    private View dummyView;

    public AbstractArrayAdapter(Context context, int layoutId, List<T> objects){
        super(context, layoutId, objects);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View view = convertView;
        // the view kept for position 0 is never recycled for another position
        if(view == null || (position != 0 && dummyView == view)){
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(layoutId, null);
            view.setTag(initView(view));
        }

        if(position == 0 && dummyView == null){
            dummyView = view;
        }

        AbstractViewHolder holder = (AbstractViewHolder) view.getTag();
        // Holders move between positions on reuse, so the position is refreshed on every bind.
        holder.position = position;

        setView(holder, position, getItem(position));

        return view;
    }

    @Override
    public void notifyDataSetChanged(){
        // Cleared so that the next bind of position 0 picks its view anew.
        dummyView = null;
        super.notifyDataSetChanged();

    }

    public abstract AbstractViewHolder initView(View view);
    public abstract void setView(AbstractViewHolder holder, int position, T item);

    public static abstract class AbstractViewHolder{
        int position;

    }

}
