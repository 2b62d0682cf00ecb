/*
 * Links a user to a plan with a membership status, stored in the partner table and passed around
 * as a Parcelable. Equality depends only on the plan and user pair, so status and id play no part
 * when partners are compared.
 */
package com.jalrarex.chufaba.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The persistent class for the partner database table.
 *
 */
@DatabaseTable(tableName = "partner")
public class Partner extends BaseEntity implements Parcelable {
    // 等待审查
    public final static int SUBSCRIBED_STATUS_WAITING = 1;
    // 已加入
    public final static int SUBSCRIBED_STATUS_JOINED = 2;
    // 被拒绝
    public final static int SUBSCRIBED_STATUS_REFUSED = 3;
    // 被拒绝
    public final static int SUBSCRIBED_STATUS_REJECTED = 4;
    // 已离开
    public final static int SUBSCRIBED_STATUS_LEAVE = 5;
    // 未申请
    public final static int SUBSCRIBED_STATUS_NONE = 0;
    // 行程被删除
    public final static int SUBSCRIBED_STATUS_PLAN_DELETED = 6;

    public final static Parcelable.Creator<Partner> CREATOR = new Parcelable.Creator<Partner>() {
        public Partner createFromParcel(Parcel p) {
            return new Partner(p);
        }

        public Partner[] newArray(int size) {
            return new Partner[size];
        }
    };

    /**
     * Supplied rather than generated by the database, and boxed so it can be null, which is why
     * parceling uses writeValue and readValue for it.
     */
    @DatabaseField(id = true)
    public Integer id;

    /**
     * 关联行程
     */
    @DatabaseField
    public int plan_id;

    /**
     * 关联用户
     */
    @DatabaseField
    public int user_id;

    /**
     * 伙伴状态
     */
    @DatabaseField
    public int subscribed_status;

    public Partner() {
    }

    /**
     * Reads id, plan_id, user_id and subscribed_status in the order writeToParcel writes them.
     */
    public Partner(Parcel p) {
        this.id = (Integer) p.readValue(Integer.class.getClassLoader());
        this.plan_id = p.readInt();
        this.user_id = p.readInt();
        this.subscribed_status = p.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.id);
        dest.writeInt(this.plan_id);
        dest.writeInt(this.user_id);
        dest.writeInt(this.subscribed_status);
    }

    @Override
    public boolean equals(Object o) {
        // A Partner with plan 5, user 9 and status WAITING equals one with plan 5, user 9 and
        // status JOINED, because only plan_id and user_id are compared.
        return o != null && o instanceof Partner && this.plan_id == ((Partner) o).plan_id && this.user_id == ((Partner)
                o).user_id;
    }
}
