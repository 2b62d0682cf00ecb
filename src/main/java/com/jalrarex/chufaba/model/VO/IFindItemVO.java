/*
 * A shared read-only contract for list items that can also be written to a Parcel.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcelable;

public interface IFindItemVO extends Parcelable {

    public String getTitle();
    public String getSubTitle();
    public String getImage();
    public String getUrl();
    public String getEvent();
    public boolean getHasMask();
    public int getType();

}
