/*
 * Describes a named destination list with a level, a tree of categories, countries and cities
 * under items, and a list of hot names, and carries it through a Parcel in the order name, level,
 * items, hotList. getDestinationIndex walks the same tree to give a flat position in which every
 * country and every city takes one slot.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.model.PlanDestination;

import java.util.ArrayList;
import java.util.List;

public class DestinationListVO implements Parcelable {
    private static final long serialVersionUID = 1L;
    public int level;
    public String name;
    public List<DestinationCategoryVO> items;
    public List<String> hotList = new ArrayList<String>();

    public DestinationListVO() {
    }

    private DestinationListVO(Parcel in) {
        this.name = in.readString();
        this.level = in.readInt();

        // items has no initializer, so it is created here before readTypedList fills it in place.
        if (items == null) {
            items = new ArrayList<DestinationCategoryVO>();
        }
        in.readTypedList(items, DestinationCategoryVO.CREATOR);

        if (hotList == null) {
            hotList = new ArrayList<String>();
        }
        in.readList(hotList, String.class.getClassLoader());
    }

    // Position in the flattened list of countries and their cities, or -1 if not found
    public int getDestinationIndex(PlanDestination dest) {
        int indexer = -1;
        for (int i = 0; i < items.size(); i++) {
            DestinationCategoryVO category = items.get(i);
            for (int j = 0; j < category.items.size(); j++) {
                DestinationCountryVO country = category.items.get(j);
                // Each country takes a slot before its cities, but country names are never
                // matched; for one category holding country A with cities X and Y, then country B
                // with city Z, the slots run A=0, X=1, Y=2, B=3, Z=4, so a dest named Z gives 4.
                indexer++;
                for (DestinationVO city : country.items) {
                    indexer++;
                    if (dest.name.equals(city.name)) {
                        return indexer;
                    }
                }
            }
        }
        return -1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(level);
        if (items == null) {
            items = new ArrayList<DestinationCategoryVO>();
        }
        dest.writeTypedList(items);
        dest.writeList(hotList);
    }

    public static final Creator<DestinationListVO> CREATOR = new Creator<DestinationListVO>() {
        @Override
        public DestinationListVO createFromParcel(Parcel in) {
            return new DestinationListVO(in);
        }

        @Override
        public DestinationListVO[] newArray(int size) {
            return new DestinationListVO[size];
        }
    };
}
