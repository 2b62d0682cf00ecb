/*
 * Pairs a total count with a list of LocationVO items and passes both through a Parcel.
 * writeToParcel writes the total and then the typed list. The protected constructor reads them
 * back in that order and rebuilds each item through LocationVO.CREATOR.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class CreatePoiHeaderVO implements Parcelable {
    /**
     * total is stored on its own and is not derived from the list size, so the two can differ.
     */
    private int total;
    private List<LocationVO> locationVOs;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public List<LocationVO> getLocationVOs() {
        return locationVOs;
    }

    public void setLocationVOs(List<LocationVO> locationVOs) {
        this.locationVOs = locationVOs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.total);
        // writeTypedList writes each element through its own writeToParcel, so LocationVO's
        // CREATOR must read back exactly what it writes.
        dest.writeTypedList(locationVOs);
    }

    public CreatePoiHeaderVO() {
    }

    protected CreatePoiHeaderVO(Parcel in) {
        this.total = in.readInt();
        this.locationVOs = in.createTypedArrayList(LocationVO.CREATOR);
    }

    public static final Creator<CreatePoiHeaderVO> CREATOR = new Creator<CreatePoiHeaderVO>() {
        @Override
        public CreatePoiHeaderVO createFromParcel(Parcel source) {
            return new CreatePoiHeaderVO(source);
        }

        @Override
        public CreatePoiHeaderVO[] newArray(int size) {
            return new CreatePoiHeaderVO[size];
        }
    };


}
