/*
 * Stores one named entry of a plan, with its destinations kept as a single string, as a row of the
 * plan_destination table. encodeJson exports only the name and the destinations. writeToParcel and
 * the private Parcel constructor carry all four fields, so their order must stay the same. equals
 * decides identity by plan_id and name alone.
 */
package com.jalrarex.chufaba.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalrarex.chufaba.util.StringUtils2;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "plan_destination")
public class PlanDestination extends BaseEntity implements Parcelable {
    @DatabaseField(id=true)
    public Integer id;
    @DatabaseField
    public Integer plan_id;
    @DatabaseField
    public String name;
    @DatabaseField
    public String destinations;


    /**
     * Only name and destinations go into the JSON; id and plan_id are left out. If put throws, the
     * trace is printed and the partly filled object is still returned.
     */
    public JSONObject encodeJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", name);
            json.put("destinations", destinations);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }



    /**
     * An entry is equal only when its own name is not blank, its plan_id is non-null and matches,
     * and the names match. For example, two entries with plan_id 3 and name "A" are equal whatever
     * their id or destinations. An entry with a blank name is not even equal to itself.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        if (o instanceof PlanDestination) {
            PlanDestination other = (PlanDestination)o;
            if (!StringUtils2.isBlank(this.name)) {
                if (this.plan_id != null && this.plan_id.equals(other.plan_id)) {
                    if (this.name.equals(other.name)) {
                        isEqual = true;
                    }
                }
            }
        }

        return isEqual;
    }

    /**
     * @see Parcelable
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeValue is used for the Integer fields so that a null id or plan_id survives the round
     * trip. The write order must match the reads in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.id);
        dest.writeValue(this.plan_id);
        dest.writeString(this.name);
        dest.writeString(this.destinations);
    }

    public PlanDestination() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; reordering either side
     * shifts every later field.
     */
    private PlanDestination(Parcel in) {
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.plan_id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.name = in.readString();
        this.destinations = in.readString();
    }

    /**
     * Android requires this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<PlanDestination> CREATOR =
            new Parcelable.Creator<PlanDestination>() {
                public PlanDestination createFromParcel(Parcel source) {
                    return new PlanDestination(source);
                }

                public PlanDestination[] newArray(int size) {
                    return new PlanDestination[size];
                }
    };
}
