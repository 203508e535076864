/*
 * Adds selection on top of ReAdapter for items that carry their own selected flag. selectedList
 * holds the chosen items, and each item's flag mirrors whether it is in that list. select applies
 * the current mode, clearSelection and setAllSelection empty or fill the list, and
 * updateSelectedItems rebuilds the list from flags changed elsewhere. Each of these notifies the
 * adapter so that bound rows redraw.
 */
package io.lanrilix.tm.browser.adapter;

import android.content.Context;

import io.lanrilix.tm.browser.data.Selectable;

import java.util.ArrayList;
import java.util.List;

public abstract class ReSelectableAdapter<T extends Selectable, VH extends ReAbstractViewHolder>
        extends ReAdapter<T, VH> {

    public static final int CHOICE_SINGLE = 0;
    public static final int CHOICE_SINGLE_ENABLE_OFF = 1;
    public static final int CHOICE_MULTIPLE = 2;

    /**
     *
     * 1. 단일선택   ||  || CHOICE_SINGLE
     *  - 이미 선택된 아이템을 다시 선택하면 아무동작 안함.
     *
     * 2. 단일선택 Off  || || CHOICE_SINGLE_ENABLE_OFF
     *  - 이미 선택된 아이템을 다시 선택하면 선택제거
     *
     * 3. 멀티선택 || CHOICE_MULTIPLE
     *  - 선택된 아이템을 다시 선택하면 선택제거
     */
    private int selectMode;
    protected boolean checkMode = false;

    private List<T> selectedList = new ArrayList<>();

    public ReSelectableAdapter(int resource, List<T> data, Context context) {
        super(resource, data, context);
    }

    public void setSelectMode(int selectMode) { this.selectMode = selectMode; }

    public List<T> getSelectedList() { return selectedList; }

    /**
     * Returns the most recently added item: after selecting positions 1 then 4 in multiple mode,
     * it returns the item at 4. Returns null when nothing is selected.
     */
    public T getFirstSelectedItem() {
        synchronized (selectedList) {
            if (selectedList.size() > 0) return selectedList.get(selectedList.size() - 1);
        }
        return null;
    }

    public void clearSelection() {
        synchronized (selectedList) {
            for (T item : selectedList) {
                // 선택 해제
                item.setSelected(false);
                notifyItemChanged(items.indexOf(item));
            }
            selectedList.clear();
        }
    }

    public void setAllSelection() {
        selectedList.clear();
        for (T item : items) {
            item.setSelected(true);
            selectedList.add(item);
        }
        notifyDataSetChanged();
    }

    /**
     * Toggles the selection of the item at the given position according to the select mode.
     * */
    public void select(int position) {
        // A position outside the list makes get throw, and the call returns unchanged. Example in
        // CHOICE_SINGLE_ENABLE_OFF with A selected: select(A) leaves nothing selected, while
        // select(B) clears A and selects B. Only enabled items are redrawn, although the flag
        // changes either way.
        T item = null;
        try { item = items.get(position); } catch (Exception e) { return; }

        synchronized (selectedList) {
            if (selectedList.contains(item)) {
                if (selectMode == CHOICE_SINGLE) return;
                // 선택해제
                item.setSelected(false);
                selectedList.remove(item);
            } else {
                // 새로 선택
                if (selectMode != CHOICE_MULTIPLE) {
                    // clearSelection locks the same list again; Java monitors are reentrant, so
                    // this nested lock does not block.
                    clearSelection();
                }

                item.setSelected(true);
                selectedList.add(item);
            }
        }

        if (item != null && item.isEnabled()) {
            notifyItemChanged(position);
        }
    }

    /**
     * Rebuilds the selected list from the items' selected flags.
     */
    public void updateSelectedItems() {
        // Items flagged true that are missing from the list are appended in item order, and items
        // flagged false are removed.
        for (T item : items) {
            updateSelectedItem(item);
        }
        notifyDataSetChanged();
    }

    // Keeps the selected list in step with the item's selected flag.
    private void updateSelectedItem(T item) {
        synchronized (selectedList) {
            boolean isSelected = selectedList.contains(item);

            if (item.isSelected() && !isSelected) {
                selectedList.add(item);
            } else if (!item.isSelected() && isSelected) {
                selectedList.remove(item);
            }
        }
    }

    public boolean isCheckMode() {
        return checkMode;
    }

    public void setCheckMode(boolean checkMode) {
        this.checkMode = checkMode;
        notifyDataSetChanged();
    }

    /**
     * An empty list counts as all selected and returns true.
     */
    public boolean isSelectedAll() {
        for (T t : items) {
            if (!t.isSelected()) return false;
        }
        return true;
    }
}
