/*
 * Models one place in a travel plan, stored in the location table through ORMLite and passed
 * between components as a Parcelable. Its day number and its sequence number within that day order
 * it in a plan through compareTo. Several interfaces expose it as a favourite, a plan detail item
 * and a location, mostly by returning the same fields. Display values such as name, subtitle and
 * image fall back from one field to another when blank. equals matches places by uuid and poi id
 * or, when a uuid is missing, by name.
 */
package com.jalrarex.chufaba.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalrarex.chufaba.connection.callback.ApiUrls;
import com.jalrarex.chufaba.model.VO.IFavouriteVO;
import com.jalrarex.chufaba.model.VO.PoiVO;
import com.jalrarex.chufaba.model.base.IPlanDetailItem;
import com.jalrarex.chufaba.model.base.impl.BaseLocation;
import com.jalrarex.chufaba.model.enumType.PlanDetailItemType;
import com.jalrarex.chufaba.model.service.ILocation;
import com.jalrarex.chufaba.model.service.LocationService;
import com.jalrarex.chufaba.model.util.LocationUtil;
import com.jalrarex.chufaba.moudles.sync.FavoriteType;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The persistent class for the location database table.
 * <p>
 * 地点（Model）
 */
@DatabaseTable(tableName = "location")
public class Location extends BaseLocation implements IFavouriteVO, ILocation, Comparable<Location> {

    /**
     * Rebuilds instances through the private Parcel constructor, which must read the fields in the
     * order writeToParcel writes them.
     */
    public final static Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel source) {
            return new Location(source);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    /**
     * Boxed so it can stay null until the database assigns it; getId reports null as 0.
     */
    @DatabaseField(generatedId = true)
    public Integer id;

    @DatabaseField
    public int plan_id;

    /**
     * The plan day this place falls on; compareTo sorts by it first.
     */
    @DatabaseField
    public int whichday;
    /**
     * Position within its day; compareTo uses it to break ties between places on the same day.
     */
    @DatabaseField
    public int seqofday;
    @DatabaseField
    public String name;
    @DatabaseField
    public String address;
    @DatabaseField
    public String transportation;
    @DatabaseField
    public Double cost;
    @DatabaseField
    public String currency;
    @DatabaseField
    public String visit_begin;
    @DatabaseField
    public String visit_end;
    @DatabaseField
    public String detail;
    @DatabaseField
    public String category;
    @DatabaseField
    public double latitude;
    @DatabaseField
    public double longitude;
    @DatabaseField
    public String name_en;
    @DatabaseField
    public String country = "";
    @DatabaseField
    public String city = "";
    /**
     * 是否为用户自定义景点
     * is user add
     */
    @DatabaseField
    public int useradd;
    /**
     * getUrl returns it as the identifier when it is positive. equals branches on it, and
     * getCustomPoiUUID only acts when it is 0.
     */
    @DatabaseField
    public int poi_id;
    @DatabaseField
    public String opening;
    @DatabaseField
    public String fee;
    @DatabaseField
    public String website;
    @DatabaseField
    public String baike;
    /**
     * Not a database column, so it survives parceling but is not stored in the table.
     */
    public String duration;
    @DatabaseField
    public String dianping;
    @DatabaseField
    public String province = "";
    @DatabaseField
    public String intro;
    @DatabaseField
    public String tips;
    @DatabaseField
    public int revision;
    /**
     * equals compares it when both sides have one, and getUrl returns it when poi_id is not
     * positive.
     */
    @DatabaseField
    public String uuid;
    /**
     * Lets equals match two places, or a place and a PoiVO, even when poi_id or uuid differ;
     * getCustomPoiUUID asks LocationService to fill it when it is blank.
     */
    @DatabaseField
    public String custom_poi_uuid;
    /**
     * 图片地址
     */
    @DatabaseField
    public String images;
    /**
     * 闹钟时间
     */
    @DatabaseField
    public String alarm_time;
    /**
     * This field, the hotel fields and created_at below are not database columns; they exist only
     * in memory and in parcels.
     */
    public double rating;

    public int hotel_class = 0;
    public String review_score = "";
    public double min_price = 0;
    public String hotel_vendor = "";
    /**
     * getCreatedAt exposes it through the favourite interface.
     */
    public String created_at;
    /**
     * 节点类型
     */
    @DatabaseField
    public int node_type;

    public Location() {
    }

    /**
     * Reads every field in the exact order writeToParcel writes it. id and cost go through
     * readValue, so a null boxed value comes back as null.
     */
    private Location(Parcel parcel) {
        this.id = (Integer) parcel.readValue(Integer.class.getClassLoader());
        this.plan_id = parcel.readInt();
        this.whichday = parcel.readInt();
        this.seqofday = parcel.readInt();
        this.name = parcel.readString();
        this.address = parcel.readString();
        this.transportation = parcel.readString();
        this.cost = (Double) parcel.readValue(Double.class.getClassLoader());
        this.currency = parcel.readString();
        this.visit_begin = parcel.readString();
        this.visit_end = parcel.readString();
        this.detail = parcel.readString();
        this.category = parcel.readString();
        this.latitude = parcel.readDouble();
        this.longitude = parcel.readDouble();
        this.name_en = parcel.readString();
        this.country = parcel.readString();
        this.city = parcel.readString();
        this.useradd = parcel.readInt();
        this.poi_id = parcel.readInt();
        this.opening = parcel.readString();
        this.fee = parcel.readString();
        this.website = parcel.readString();
        this.baike = parcel.readString();
        this.duration = parcel.readString();
        this.dianping = parcel.readString();
        this.province = parcel.readString();
        this.intro = parcel.readString();
        this.tips = parcel.readString();
        this.revision = parcel.readInt();
        this.uuid = parcel.readString();
        this.custom_poi_uuid = parcel.readString();
        this.images = parcel.readString();
        this.alarm_time = parcel.readString();
        this.rating = parcel.readDouble();
        this.created_at = parcel.readString();
        this.node_type = parcel.readInt();
        // isReadOnly is inherited from BaseLocation and carried as one byte, 1 for true.
        this.isReadOnly = parcel.readByte() != 0;
        this.hotel_class = parcel.readInt();
        this.min_price = parcel.readDouble();
        this.review_score = parcel.readString();
        this.hotel_vendor = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue is used for the boxed id and cost so that null can be written, which writeInt
        // and writeDouble cannot take.
        dest.writeValue(this.id);
        dest.writeInt(this.plan_id);
        dest.writeInt(this.whichday);
        dest.writeInt(this.seqofday);
        dest.writeString(this.name);
        dest.writeString(this.address);
        dest.writeString(this.transportation);
        dest.writeValue(this.cost);
        dest.writeString(this.currency);
        dest.writeString(this.visit_begin);
        dest.writeString(this.visit_end);
        dest.writeString(this.detail);
        dest.writeString(this.category);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.name_en);
        dest.writeString(this.country);
        dest.writeString(this.city);
        dest.writeInt(this.useradd);
        dest.writeInt(this.poi_id);
        dest.writeString(this.opening);
        dest.writeString(this.fee);
        dest.writeString(this.website);
        dest.writeString(this.baike);
        dest.writeString(this.duration);
        dest.writeString(this.dianping);
        dest.writeString(this.province);
        dest.writeString(this.intro);
        dest.writeString(this.tips);
        dest.writeInt(this.revision);
        dest.writeString(this.uuid);
        dest.writeString(this.custom_poi_uuid);
        dest.writeString(this.images);
        dest.writeString(this.alarm_time);
        dest.writeDouble(this.rating);
        dest.writeString(this.created_at);
        dest.writeInt(this.node_type);
        dest.writeByte(isReadOnly ? (byte) 1 : (byte) 0);
        dest.writeInt(this.hotel_class);
        dest.writeDouble(this.min_price);
        dest.writeString(this.review_score);
        dest.writeString(this.hotel_vendor);
    }

    /**
     * 图片地址列表，没有图片时返回 null
     */
    public List<String> getImages() {
        // A blank images field gives null. Otherwise the field is parsed as a JSON array, and a
        // failed parse leaves an empty list rather than null, because the list is created before
        // parsing. optString converts non-string entries to text. For example, ["a.jpg","b.jpg"]
        // yields both strings in order.
        List<String> images = null;

        if (!StringUtils2.isBlank(this.images)) {
            images = new ArrayList<String>();
            JSONArray jsonArr;
            try {
                jsonArr = new JSONArray(this.images);
                for (int i = 0; i < jsonArr.length(); i++) {
                    images.add(jsonArr.optString(i));
                }
            } catch (JSONException e) {
            }
        }

        return images;
    }

    /**
     * 默认以中文名称显示
     */
    @Override
    public String getName() {
        // Prefers name, falls back to name_en, and returns an empty string when both are blank, so
        // callers never get null.
        if (!StringUtils2.isBlank(name)) {
            return name;
        }
        if (!StringUtils2.isBlank(name_en)) {
            return name_en;
        }
        return "";
    }

    /**
     * 默认以中文名称显示
     */
    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public String getSubTitle() {
        // Adds the comma only when both city and country are non-blank: city Kyoto and country
        // Japan give "Kyoto, Japan", and a blank city gives just "Japan".
        String str = "";
        if (!StringUtils2.isBlank(city)) {
            str += city;
        }
        if (!StringUtils2.isBlank(country)) {
            if (!StringUtils2.isBlank(str)) {
                str += ", " + country;
            } else {
                str += country;
            }
        }
        return str;
    }

    @Override
    public String getImage() {
        // Returns the first image, or the raw category string when there are no images;
        // getRemoteImage instead falls back to a default image URL.
        List<String> images = getImages();
        if (images != null && images.size() > 0) {
            return images.get(0);
        }
        return this.category;
    }

    /**
     * 拿远程的图片URL，如果为空，会拿分类图片
     */
    public String getRemoteImage() {
        List<String> images = getImages();
        if (images != null && images.size() > 0) {
            return images.get(0);
        } else {
            return getRemoteCategoryImage();
        }
    }

    /**
     * 分类图片地址
     */
    public String getRemoteCategoryImage() {
        // Picks a default image path by the exact category text (sight, lodging or food). Any
        // other category, or null, gets the generic image, and the path is appended to
        // ApiUrls.imageHost.
        String imagename = null;
        if ("景点".equals(this.category)) {
            imagename = "location/default_sight.png";
        } else if ("住宿".equals(this.category)) {
            imagename = "location/default_hotel.png";
        } else if ("美食".equals(this.category)) {
            imagename = "location/default_food.png";
        } else {
            imagename = "location/default_more.png";
        }
        return ApiUrls.imageHost + imagename;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public String getUrl() {
        // A poi_id of 42 returns "42"; with 0 or a negative value the uuid is returned instead,
        // and it may be null.
        if (poi_id > 0) {
            return String.valueOf(poi_id);
        }
        return uuid;
    }

    @Override
    public String getEvent() {
        return null;
    }

    @Override
    public boolean getHasMask() {
        return false;
    }

    @Override
    public int getId() {
        // An object whose id is still null reports 0.
        if (id != null) {
            return id.intValue();
        }
        return 0;
    }

    @Override
    public int getType() {
        return FavoriteType.LOCATION.value();
    }

    @Override
    public String getCreatedAt() {
        return created_at;
    }

    @Override
    public double rating() {
        return 0;
    }

    /**
     * 默认以中文名称比较
     */
    @Override
    public boolean equals(Object o) {
        // Two Location objects match when both have uuids and either poi_id and uuid both agree,
        // or this object's custom_poi_uuid is non-blank and equals the other's. If either uuid is
        // blank, they match when both are user-added with equal names, or when poi_id and name
        // agree. When both uuids are set but neither uuid test passes, the name branch is skipped
        // and the result is false. A PoiVO matches on an equal positive poi_id or an equal
        // non-blank custom_poi_uuid.
        boolean result = false;
        if (o != null) {
            if (o instanceof Location) {
                Location l = (Location) o;
                if (l != null) {
                    // 都不为uuid为空时就比较uuid
                    if (!StringUtils2.isBlank(l.uuid) && !StringUtils2.isBlank(this.uuid)) {
                        if (this.poi_id == l.poi_id && this.uuid.equals(l.uuid)) {
                            return true;
                        } else if (!StringUtils2.isBlank(this.custom_poi_uuid) && this.custom_poi_uuid.equals
                                (l.custom_poi_uuid)) {
                            return true;
                        }
                    }

                    // 任意一个为空 就比较名字
                    if (StringUtils2.isBlank(l.uuid) || StringUtils2.isBlank(this.uuid)) {
                        if (this.useradd > 0 && l.useradd > 0 && getName().equals(l.getName())) {
                            result = true;
                        } else if (this.poi_id == l.poi_id && getName().equals(l.getName())) {
                            result = true;
                        }
                    }
                }
            } else if (o instanceof PoiVO) {
                PoiVO d = (PoiVO) o;
                if (d != null) {
                    if (this.poi_id > 0 && this.poi_id == d.poi_id) {
                        return true;
                    } else if (!StringUtils2.isBlank(this.custom_poi_uuid) && this.custom_poi_uuid.equals(d
                            .custom_poi_uuid)) {
                        return true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String getItemDesc() {
        return getName();
    }

    @Override
    public int getItemType() {
        return PlanDetailItemType.LOCATION.value();
    }

    @Override
    public boolean isReadOnly() {
        return isReadOnly;
    }

    @Override
    public String getUUID() {
        return uuid;
    }

    @Override
    public int getRevision() {
        return revision;
    }

    @Override
    public String getDetail() {
        return detail;
    }

    @Override
    public int getPlanId() {
        return this.plan_id;
    }

    @Override
    public void setPlanId(int planId) {
        this.plan_id = planId;
    }

    @Override
    public int getSeqofDay() {
        return this.seqofday;
    }

    @Override
    public int getWhichDay() {
        return this.whichday;
    }

    @Override
    public void setWhichDay(int day) {
        this.whichday = day;
    }

    @Override
    public void setSeqOfDay(int seqOfDay) {
        this.seqofday = seqOfDay;
    }

    public IPlanDetailItem toPlanDetailItem() {
        return LocationUtil.toPlanDetailItem(this);
    }

    // 自定义地点缺少 custom_poi_uuid 时，先让 LocationService 补全
    public String getCustomPoiUUID() {
        // Only custom places (poi_id 0) with a blank custom_poi_uuid trigger the service call. The
        // field is read after that call, so any value the service sets on this object is returned.
        if (StringUtils2.isBlank(custom_poi_uuid) && this.poi_id == 0) {
            new LocationService().checkLocationCustomPoiUUID(Location.this);
        }
        return custom_poi_uuid;
    }

    /**
     * 小于时，return -1；等于时，return 0；大于时，return 1。
     * 规则：
     * 1、首先看天数
     * 2、其次看一天内的活动顺序
     */
    @Override
    public int compareTo(Location another) {
        // Orders by whichday, then by seqofday: day 1 seq 3 against day 2 seq 1 gives -1, and
        // equal day and seq give 0. Every other case, including a later day, falls through to 1.
        if (this.whichday < another.whichday) {
            return -1;
        } else if (this.whichday == another.whichday) {
            if (this.seqofday < another.seqofday) {
                return -1;
            } else if (this.seqofday == another.seqofday) {
                return 0;
            }
        }
        return 1;
    }

    /**
     * 该地点的位置，是否合法
     */
    public boolean isLegalLocation() {
        // Treats the point (0, 0) as unset, while any non-zero coordinate counts as legal, so a
        // point on the equator or the prime meridian still passes.
        return (longitude != 0 || latitude != 0);
    }

    public String getCountry() {
        // A blank or null country becomes an empty string; getCity below does the same for city.
        return (!StringUtils2.isBlank(country)) ? country : "";
    }

    public String getCity() {
        return (!StringUtils2.isBlank(city)) ? city : "";
    }

}
