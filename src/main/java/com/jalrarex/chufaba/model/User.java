/*
 * Stores an account: third-party uid and token pairs, an auth token and profile details, as a row
 * of the user table. main_account is the id exposed through getId and is turned into a chat id by
 * ChatAccountIds. uid is the database's own generated key. writeToParcel and the Parcel
 * constructor carry every stored field in the same order. setValuesByVO merges profile data from a
 * UserVO into an existing record.
 */
package com.jalrarex.chufaba.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalrarex.chufaba.model.VO.UserVO;
import com.jalrarex.chufaba.model.service.IUser;
import com.jalrarex.chufaba.moudles.chat.helper.ChatAccountIds;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.List;

@DatabaseTable(tableName = "user")
public class User extends BaseEntity implements Parcelable, IUser {
	private static final long serialVersionUID = 1L;
	
	@DatabaseField
	public int main_account = 0; // 主账号

	/**
	 * With generatedId, ORMLite assigns uid on insert, so it is null on a user that has not been
	 * saved.
	 */
	@DatabaseField(generatedId = true)
	private Integer uid;
	
	@DatabaseField
	public String weibo_uid;
	
	@DatabaseField
	public String weibo_token;
	
	@DatabaseField
	public String qq_uid;
	
	@DatabaseField
	public String qq_token;
	
	@DatabaseField
	public String douban_uid;
	
	@DatabaseField
	public String douban_token;
	
	@DatabaseField
	public String register_time;
	
	@DatabaseField
	public String auth_token;
	
	@DatabaseField
	public String name; // 用户名
	
	@DatabaseField
	public String avatar;
	
	@DatabaseField
	public int gender;
	
	@DatabaseField
	public String intro; // 说明
	
	@DatabaseField
	public String email; // 邮箱
	
	@DatabaseField
	public boolean vip; // 是否是 vip
	
	@DatabaseField
	public String vip_intro; // vip 说明
	
	@DatabaseField
	public String bind_phone; // 绑定手机号
	
	public User () {}
	
	private User(Parcel in) {
		this.uid = (Integer) in.readValue(Integer.class.getClassLoader());
		this.weibo_uid = in.readString();
		this.weibo_token = in.readString();
		this.qq_uid = in.readString();
		this.qq_token = in.readString();
		this.douban_uid = in.readString();
		this.douban_token = in.readString();
		this.register_time = in.readString();
		// main_account was written with writeValue as a boxed Integer, so it is read back the same
		// way and then unboxed.
		this.main_account = (Integer) in.readValue(Integer.class.getClassLoader());
		this.auth_token = in.readString();
		this.name = in.readString();
		this.avatar = in.readString();
		this.gender = in.readInt();
		this.intro = in.readString();
		this.email = in.readString();
		this.vip = in.readByte() != 0;
		this.vip_intro = in.readString();
		this.bind_phone = in.readString();
	}
	
	/**
	 * A null VO is ignored. Profile fields are overwritten, but bind_phone is only filled in when
	 * it is blank, so a phone already bound locally is kept. Tokens, email and main_account are
	 * never touched here.
	 */
	public void setValuesByVO(UserVO userVO) {
		if (userVO != null) {
			this.name = userVO.name;
			this.avatar = userVO.avatar;
			this.gender = userVO.gender;
			this.intro = userVO.intro;
			this.vip_intro = userVO.vipIntro;
			this.vip = userVO.vip;
			if (StringUtils2.isBlank(this.bind_phone)) {
				this.bind_phone = userVO.phone;
			}
		}
	}
	
	/**
     * @see Parcelable
     */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must mirror the Parcel constructor field for field. vip travels as one
		// byte.
		dest.writeValue(this.uid);
		dest.writeString(this.weibo_uid);
		dest.writeString(this.weibo_token);
		dest.writeString(this.qq_uid);
		dest.writeString(this.qq_token);
		dest.writeString(this.douban_uid);
		dest.writeString(this.douban_token);
		dest.writeString(this.register_time);
		dest.writeValue(this.main_account);
		dest.writeString(this.auth_token);
		dest.writeString(this.name);
		dest.writeString(this.avatar);
		dest.writeInt(this.gender);
		dest.writeString(this.intro);
		dest.writeString(this.email);
		dest.writeByte(this.vip ? (byte) 1 : (byte) 0);
		dest.writeString(this.vip_intro);
		dest.writeString(this.bind_phone);
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getAvatar() {
		return this.avatar;
	}

    @Override
    public List<String> getAvatarList() {
        // Always returns null for a single user.
        return null;
    }

    /**
     * Returns main_account, not the database uid. It stays 0 until main_account is set.
     */
    @Override
	public int getId() {
		return this.main_account;
	}

    @Override
    public String getHxId() {
        // The chat id is derived from main_account, so it follows any change to that field.
        return ChatAccountIds.getHxUserIdFromAccount(this.main_account);
    }

    @Override
	public boolean isGroup() {
		// Always returns false, marking this as a single user rather than a group.
		return false;
	}

    /**
     * Android uses this CREATOR to rebuild users from a Parcel through the private constructor.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
		public User createFromParcel(Parcel source) {
            return new User(source);
        }

		public User[] newArray(int size) {
			return new User[size];
		}
	};
}
