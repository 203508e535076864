package io.lanrilix.tm.browser.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable base carrying the list selection flags. Subclasses write their own fields after
 * these and supply the CREATOR.
 */
public class Selectable implements Parcelable {
    private boolean selected;
    private boolean enabled = true;

    public Selectable() {
    }

    public Selectable(Parcel in) {
        selected = in.readByte() != 0;
        enabled = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (enabled ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
