/*
 * Represents a message sent to a user, with sender details, content, category and a link. It is
 * stored in the notification table through ORMLite and passed between components as a Parcelable.
 * Writing and reading the parcel both cover all thirteen fields in one shared order, which differs
 * from the order the fields are declared in.
 */
package com.jalrarex.chufaba.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The persistent class for the notification database table.
 *
 */
@DatabaseTable(tableName = "notification")
public class Notification extends BaseEntity implements Parcelable {

    /**
     * 用户ID
     */
    @DatabaseField
    public int user_id;
    /**
     * 消息ID
     */
    @DatabaseField(id = true)
    public Integer id;
    /**
     * 消息内容
     */
    @DatabaseField
    public String message;
    /**
     * 消息状态
     */
    @DatabaseField
    public Integer hasread = 0;
    /**
     * 消息分类
     */
    @DatabaseField
    public int category;
    /**
     * 发送人头像
     */
    @DatabaseField
    public String avatar;

    /**
     * 发送时间
     */
    @DatabaseField
    public String time;

    /**
     * 消息子类别
     */
    @DatabaseField
    public int sub_category;

    /**
     * 跳转URL
     */
    @DatabaseField
    public String link;

    /**
     * 备用参数
     */
    @DatabaseField
    public String reference;

    /**
     * 封面图URL
     */
    @DatabaseField
    public String image;
    /**
     * 发送人ID
     */
    @DatabaseField
    public int from_user_id;

    /**
     * 发送人姓名
     */
    @DatabaseField
    public String from_user_name;

    /**
     * ORMLite builds rows through this no-argument constructor; the fields keep their defaults, so
     * hasread starts at 0.
     */
    public Notification() {

    }

    /**
     * Every Notification built from a Parcel goes through the private constructor, which replaces
     * the default hasread of 0 with the parceled value.
     */
    public static final Parcelable.Creator<Notification> CREATOR = new Parcelable.Creator<Notification>() {
        @Override
        public Notification createFromParcel(Parcel in) {
            return new Notification(in);
        }

        @Override
        public Notification[] newArray(int size) {
            return new Notification[size];
        }
    };

    /**
     * Reads in the order writeToParcel writes: id, user_id, from_user_id, from_user_name, message,
     * hasread, then the rest. id and hasread use readValue so that a null Integer survives.
     */
    private Notification(Parcel in) {
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.user_id = in.readInt();
        this.from_user_id = in.readInt();
        this.from_user_name = in.readString();
        this.message = in.readString();
        this.hasread = (Integer) in.readValue(Integer.class.getClassLoader());
        this.category = in.readInt();
        this.avatar = in.readString();
        this.time = in.readString();
        this.sub_category = in.readInt();
        this.link = in.readString();
        this.reference = in.readString();
        this.image = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id is supplied rather than generated (id = true), and writeValue keeps it nullable
        // across the parcel. Any change of order here must be matched in the Parcel constructor.
        dest.writeValue(this.id);
        dest.writeInt(this.user_id);
        dest.writeInt(this.from_user_id);
        dest.writeString(this.from_user_name);
        dest.writeString(this.message);
        dest.writeValue(this.hasread);
        dest.writeInt(this.category);
        dest.writeString(this.avatar);
        dest.writeString(this.time);
        dest.writeInt(this.sub_category);
        dest.writeString(this.link);
        dest.writeString(this.reference);
        dest.writeString(this.image);
    }
}
