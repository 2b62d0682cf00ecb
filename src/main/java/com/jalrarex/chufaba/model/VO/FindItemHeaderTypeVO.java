/*
 * Base for list header items that keep an id and optional text; writeToParcel writes those two and
 * then lets the subclass append its own fields through inheritedWriteToParcel, and the Parcel
 * constructor reads the two back first.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;

public abstract class FindItemHeaderTypeVO implements IFindItemVO {

    public abstract void inheritedWriteToParcel(Parcel in, int flags);

    public static final int HEADER_ID_JOURNAL = 1;
    public static final int HEADER_ID_THEME = 2;

    private int mHeaderId;
    private String mHeaderText;

    public FindItemHeaderTypeVO(Parcel in) {
        // A null parcel leaves the id at 0 and the text null.
        if (in != null) {
            this.mHeaderId = in.readInt();
            this.mHeaderText = in.readString();
        }
    }

    public void setHeaderId(int headerId) {
        mHeaderId = headerId;
    }

    public int getHeaderId() {
        return mHeaderId;
    }

    public void setHeaderText(String headerText) {
        mHeaderText = headerText;
    }

    public String getHeaderText() {
        // With no text set, id 1 and id 2 each get a fixed Chinese label; any other id returns
        // null.
        if(mHeaderText == null) {
            if(getHeaderId() == HEADER_ID_JOURNAL) {
                return "行程";
            }else if(getHeaderId() == HEADER_ID_THEME) {
                return "去处";
            }
        }
        return mHeaderText;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mHeaderId);
        dest.writeString(mHeaderText);
        inheritedWriteToParcel(dest, flags);
    }
}
