/*
 * Holds one place of interest as a flat set of public fields that can be passed between Android
 * components as a Parcelable, shown as a favourite, and used as a location. Each display method
 * falls back from one field to another: the name to the English name, the image to a category
 * default, and city and country to their English forms. Equality links a PoiVO to another PoiVO or
 * to a Location by a positive poi_id or by custom_poi_uuid. writeToParcel and the Parcel
 * constructor must keep the same field order, because a Parcel is read back by position.
 */
package com.jalrarex.chufaba.model.VO;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrarex.chufaba.model.Location;
import com.jalrarex.chufaba.model.service.ILocation;
import com.jalrarex.chufaba.moudles.sync.FavoriteType;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;

public class PoiVO implements Parcelable, IFavouriteVO, ILocation {
    public int poi_id;
    public String name;
    public String name_en;
    public String name_py;
    public String country;
    public String country_en;
    public String country_py;
    public String province;
    public String province_en;
    public String custom_poi_uuid;
    public String uuid;
    public String province_py;
    public String city;
    public String city_en;
    public String city_py;
    public String query;
    public String query_ws;
    public String category;
    public String address;
    public String transport;
    public String opening;
    public String fee;
    public String duration;
    public String website;
    public String baike;
    public String dianping;
    public int rank;
    public int star;
    public int status;
    public List<String> images;
    public double lat;
    public double lon;

    public String tips;
    public String intro;
    public String img;
    public String arrival_time;
    public String note;
    public String headline;
    public String cfb_say;
    public String visit_guide;  //游览指南
    public String arrival_guide;    //到访指南
    public String image_index;
    public String visit_begin;  //游览开始时间
    public String visit_end;    //游览结束时间
    public int favs;
    public boolean faved;
    public int adds;

    /**
     * Section header id and text for grouped list display, set from outside. They are not written
     * to the Parcel, so a copy rebuilt from a Parcel has id 0 and null text.
     */
    private int mHeaderId;
    private String mHeaderText;

    public void setHeaderId(int headerId) {
        mHeaderId = headerId;
    }

    public int getHeaderId() {
        return mHeaderId;
    }

    public void setHeaderText(String text) {
        mHeaderText = text;
    }

    public String getHeaderText() {
        return mHeaderText;
    }

    public String getAvailableName() {
        // Uses name unless StringUtils2 finds it blank, then name_en, which may itself be blank or
        // null.
        return !StringUtils2.isBlank(name) ? name : name_en;
    }


    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null) {
            if (o instanceof PoiVO) {
                PoiVO poi = (PoiVO) o;
                // Two PoiVOs match when the other's poi_id is positive and equal to this one, so
                // two places that both have poi_id 0 do not match here. They then match only when
                // this object's custom_poi_uuid is non-blank and equal.
                if (poi.poi_id > 0 && poi.poi_id == poi_id) {
                    result = true;
                } else if (!StringUtils2.isBlank(custom_poi_uuid) && custom_poi_uuid.equals(poi.custom_poi_uuid)) {
                    result = true;
                }
            } else if (o instanceof Location) {
                Location location = (Location) o;
                if (location.poi_id > 0 && poi_id == location.poi_id) {
                    result = true;
                } else if (!StringUtils2.isBlank(location.custom_poi_uuid) && location.custom_poi_uuid.equals(custom_poi_uuid)) {
                    result = true;
                }
            }
        }
        // Null and any other type give false.
        return result;
    }

    /**
     * equals matches on either poi_id or custom_poi_uuid, so no single field can feed the hash
     * without two equal places hashing differently.
     */
    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String getName() {
        return getAvailableName();
    }

    @Override
    public double rating() {
        return 0;
    }

    @Override
    public String getCategory() {
        return category;
    }

    /**
     * Builds "city country", each part preferring the local name and falling back to the English
     * one. With city "Paris" and both country fields blank the result is "Paris " with a trailing
     * space; with everything blank it is an empty string.
     */
    public String getCityCountry() {
        StringBuilder result = new StringBuilder();
        if (!StringUtils2.isBlank(city)) {
            result.append(city);
        } else if (!StringUtils2.isBlank(city_en)) {
            result.append(city_en);
        }
        // The space is added as soon as a city part exists, before it is known whether a country
        // follows.
        if (result.length() > 0) {
            result.append(" ");
        }
        if (!StringUtils2.isBlank(country)) {
            result.append(country);
        } else if (!StringUtils2.isBlank(country_en)) {
            result.append(country_en);
        }
        return result.toString();
    }

    public String getRemoteImage() {
        // The first entry of images wins; a null or empty list falls back to the category default
        // image.
        return images != null && images.size() > 0 ? images.get(0) : getRemoteCategoryImage();
    }

    public String getRemoteCategoryImage() {
        // Maps three exact category strings to packaged resource URIs and any other value,
        // including null, to a fourth. equals is called on the literal, so a null category does
        // not throw.
        String poiImage;
        if ("景点".equals(category)) {
            poiImage = "res://com.jalrarex.chufaba/2130838164";
        } else if ("住宿".equals(category)) {
            poiImage = "res://com.jalrarex.chufaba/2130838155";
        } else if ("美食".equals(category)) {
            poiImage = "res://com.jalrarex.chufaba/2130838151";
        } else {
            poiImage = "res://com.jalrarex.chufaba/2130838159";
        }
        return poiImage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(poi_id);
        dest.writeString(name);
        dest.writeString(name_en);
        dest.writeString(name_py);
        dest.writeString(country);
        dest.writeString(country_en);
        dest.writeString(country_py);
        dest.writeString(province);
        dest.writeString(province_en);
        dest.writeString(custom_poi_uuid);
        dest.writeString(uuid);
        dest.writeString(province_py);
        dest.writeString(city);
        dest.writeString(city_en);
        dest.writeString(city_py);
        dest.writeString(query);
        dest.writeString(query_ws);
        dest.writeString(category);
        dest.writeString(address);
        dest.writeString(transport);
        dest.writeString(opening);
        dest.writeString(fee);
        dest.writeString(duration);
        dest.writeString(website);
        dest.writeString(baike);
        dest.writeString(dianping);
        dest.writeInt(rank);
        dest.writeInt(star);
        dest.writeInt(status);
        dest.writeStringList(images);
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeString(tips);
        dest.writeString(intro);
        dest.writeString(img);
        dest.writeString(arrival_time);
        dest.writeString(note);
        dest.writeString(headline);
        dest.writeString(cfb_say);
        dest.writeString(visit_guide);
        dest.writeString(arrival_guide);
        dest.writeString(image_index);
        dest.writeString(visit_begin);
        dest.writeString(visit_end);
        dest.writeInt(favs);
        dest.writeByte(faved ? (byte) 1 : (byte) 0);
        dest.writeInt(adds);
    }

    /**
     * Leaves every field at its default for code that fills the public fields directly.
     */
    public PoiVO() {
    }

    private PoiVO(Parcel in) {
        poi_id = in.readInt();
        name = in.readString();
        name_en = in.readString();
        name_py = in.readString();
        country = in.readString();
        country_en = in.readString();
        country_py = in.readString();
        province = in.readString();
        province_en = in.readString();
        custom_poi_uuid = in.readString();
        uuid = in.readString();
        province_py = in.readString();
        city = in.readString();
        city_en = in.readString();
        city_py = in.readString();
        query = in.readString();
        query_ws = in.readString();
        category = in.readString();
        address = in.readString();
        transport = in.readString();
        opening = in.readString();
        fee = in.readString();
        duration = in.readString();
        website = in.readString();
        baike = in.readString();
        dianping = in.readString();
        rank = in.readInt();
        star = in.readInt();
        status = in.readInt();
        // readStringList fills the list it is given rather than returning one, so an empty
        // ArrayList is created first.
        images = new ArrayList<>();
        in.readStringList(images);
        lat = in.readDouble();
        lon = in.readDouble();
        tips = in.readString();
        intro = in.readString();
        img = in.readString();
        arrival_time = in.readString();
        note = in.readString();
        headline = in.readString();
        cfb_say = in.readString();
        visit_guide = in.readString();
        arrival_guide = in.readString();
        image_index = in.readString();
        visit_begin = in.readString();
        visit_end = in.readString();
        favs = in.readInt();
        // Any nonzero byte reads back as true.
        faved = in.readByte() != 0;
        adds = in.readInt();
    }

    /**
     * Used by Android to rebuild PoiVO instances and arrays from a Parcel.
     */
    public static final Creator<PoiVO> CREATOR = new Creator<PoiVO>() {
        public PoiVO createFromParcel(Parcel in) {
            return new PoiVO(in);
        }

        public PoiVO[] newArray(int size) {
            return new PoiVO[size];
        }
    };

    //region IFavouriteVO
    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public String getSubTitle() {
        // Joins city and country with ", " only when both are non-blank; for example, "Kyoto" and
        // "Japan" give "Kyoto, Japan". Unlike getCityCountry, it has no English fallback and never
        // leaves a trailing separator.
        String subTitle = "";
        if (!StringUtils2.isBlank(city)) {
            subTitle += city;
        }
        if (!StringUtils2.isBlank(country)) {
            if (!StringUtils2.isBlank(subTitle)) {
                subTitle += ", " + country;
            } else {
                subTitle += country;
            }
        }
        return subTitle;
    }

    @Override
    public String getImage() {
        return getRemoteImage();
    }

    @Override
    public String getUrl() {
        // The favourite URL is the numeric poi_id as text, so a custom place with poi_id 0 yields
        // "0".
        return poi_id + "";
    }

    @Override
    public String getEvent() {
        return "";
    }

    @Override
    public boolean getHasMask() {
        return false;
    }

    @Override
    public int getType() {
        // Tags this favourite as a location in the sync layer's FavoriteType.
        return FavoriteType.LOCATION.value();
    }

    @Override
    public String getCreatedAt() {
        return "";
    }
    //endregion
}
