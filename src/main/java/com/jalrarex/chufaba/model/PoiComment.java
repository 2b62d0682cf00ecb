/*
 * Holds a user's note on a point of interest: a rating, text, images kept as a JSON array string,
 * and topics kept as one space-separated string capped at five entries by addTopic. Both
 * constructors give the note a fresh random uuid and stamp it with the current time. Notes are
 * converted to and from PoiCommentVO, with dates as "yyyy-MM-dd HH:mm:ss" text, and passed between
 * components through a Parcel. Counters such as likes, liked and comments have no DatabaseField,
 * so they are never stored in the table and only travel through the Parcel or the VO.
 */
package com.jalrarex.chufaba.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.JSON;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.VO.PoiCommentVO;
import com.jalrarex.chufaba.model.service.IPoiComment;
import com.jalrarex.chufaba.util.CommonUtils;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

@DatabaseTable(tableName = "poi_comment")
public class PoiComment implements Parcelable, IPoiComment {
    @DatabaseField(id = true)
	public Integer id;
	
	@DatabaseField
	public String uuid; //资源ID
	
	@DatabaseField
	public String plan_uuid; // 计划 ID
	
	@DatabaseField
	public String location_uuid;
	
	@DatabaseField
	public String custom_poi_uuid; // 自定义景点的 uuid
	
	@DatabaseField
	public int user_id; // 用户 id
	
	@DatabaseField
	public int status; // 状态
	
	@DatabaseField
	public int rating; // 评分
	
	@DatabaseField
	public String desc; // 游记
	
	@DatabaseField
	public String images; // json 数组
	
	@DatabaseField(dataType = DataType.DATE, canBeNull = false, format="yyyy-MM-dd HH:mm:ss")
	public Date created_at;
	
	@DatabaseField(dataType = DataType.DATE, canBeNull = false, format="yyyy-MM-dd HH:mm:ss")
	public Date updated_at;
	
	@DatabaseField
	public int poi_id; // poi id
	
	@DatabaseField
	public String poi_name; // poi 名称
	
	@DatabaseField
	public String poi_category; // poi 类别
	
	@DatabaseField
	public int revision; // 版本号
	
	@DatabaseField
	public String topic;
	
	@DatabaseField
	public String topics; // 空格隔开的字符串
	
	@DatabaseField
	public boolean pintu;
	
	@DatabaseField
	public String travel_date;
	
	@DatabaseField
	public String extra_info;
	
	/**
	 * likes, liked, comments, latitude and longitude have no DatabaseField, so a note loaded from
	 * the database always has them at 0, false or null.
	 */
	public int likes;
	
	public boolean liked;
	
	public int comments;
	
	public String latitude;
	
	public String longitude;
	
	@DatabaseField
	public String city; // 所属城市
	
	@DatabaseField
	public String country; // 所属国家
	
	
	/**
	 * ORMLite builds loaded rows through this no-argument constructor and then overwrites these
	 * defaults with the stored values, so the random uuid only lasts for new notes.
	 */
	public PoiComment() {
		this.uuid = UUID.randomUUID().toString();
		this.created_at = new Date();
		this.updated_at = new Date();
	}
	
	public PoiComment(int user_id, String location_uuid, String custom_poi_uuid, String plan_uuid, int poi_id, String poi_name) {
		this.user_id = user_id;
		this.location_uuid = location_uuid;
		this.custom_poi_uuid = custom_poi_uuid;
		this.plan_uuid = plan_uuid;
		this.poi_id = poi_id;
		this.poi_name = poi_name;
		this.uuid = UUID.randomUUID().toString();
		this.created_at = new Date();
		this.updated_at = new Date();
	}
	
	/**
	 * 判断是否有文字或图片
	 * @return true, 有文字或图片
	 */
	public boolean hasComment() {
		// Any non-blank images string counts, because the JSON is not parsed here.
		if (!StringUtils2.isBlank(this.desc) || !StringUtils2.isBlank(this.images)) {			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Replaces the whole images value. A null list produces an empty JSON array string, not null.
	 */
	public void setImages(List<String> imgs) {

        JSONArray images = new JSONArray();
        if (imgs != null) {
            for (String img : imgs) {
                images.put(img);
            }
        }

		this.images = images.toString();
	}

    /**
     * 添加图片
     */
    public void appendImages(List<String> imgs) {

        // A null or empty list leaves images as it is. Otherwise the current value is parsed and
        // the new paths are appended without removing duplicates, so '["a"]' plus [b] gives
        // '["a","b"]'. If the stored string is not a valid JSON array, the exception is swallowed
        // and images stays unchanged.
        if(imgs != null && imgs.size() >= 1) {
            try {
                JSONArray array = StringUtils2.isBlank(images) ? new JSONArray() : new JSONArray(images);
                for (String img : imgs) {
                    array.put(img);
                }
                images = array.toString();
            } catch (JSONException e) {
            }
        }
    }
	
	@Override
	public int getCommentCount() {
		return this.comments;
	}

	@Override
	public boolean isLiked() {
		return this.liked;
	}

	@Override
	public String getDesc() {
		return this.desc;
	}

	@Override
	public String getTopic() {
        return this.topic;
	}

    @Override
    public int getLikesCount() {
        return this.likes;
    }

	@Override
	public int getRating() {
		return this.rating;
	}

	@Override
	public String getUUID() {
		return this.uuid;
	}

	@Override
	public int getUserId() {
		return this.user_id;
	}

	@Override
	public String getUserName() {
		// A name is only available for the signed-in user's own notes, matched by main_account
		// against user_id. Every other author gets "".
		if (ChufabaApplication.getCurrentUser() != null && ChufabaApplication.getCurrentUser().main_account == this.user_id) {
			return ChufabaApplication.getCurrentUser().name;
		}
		
		return "";
	}
	
	@Override
	public String getPoiName() {
		return this.poi_name;
	}

	@Override
	public String getUrl() {
		// The path is relative and built only from uuid, so changing uuid changes the link.
		return "/notes/" + this.uuid;
	}

	@Override
	public List<String> getImages() {

        // Returns null, not an empty list, when images is blank or fastjson cannot parse it, so
        // callers must check for null.
        if (!StringUtils2.isBlank(this.images)) {
            try {
                return JSON.parseArray(this.images, String.class);
            } catch (Exception e) {
                // do nothing
            }
        }

        return null;
    }
	
	/**
	 * The first element of a JSON array in value wins over category. For example, value
	 * '["museum","park"]' gives "museum", while a blank value, an empty array or text that is not
	 * JSON, such as "abc", falls back to category.
	 */
	public void setPoiCategory(String category, String value) {
		if (!StringUtils2.isBlank(value)) {
            List<String> list = null;
            try {
                list = JSON.parseArray(value,String.class);
            } catch (Exception e) {
                // do nothing
            }

			if (list != null && list.size() > 0) {
				this.poi_category = list.get(0);
			} else {
                this.poi_category = category;
			}
		} else {
            this.poi_category = category;
		}
	}
	
	/**
	 * All spaces and '#' are stripped first, so "#beach trip" becomes "beachtrip", because a space
	 * would split the stored list. It returns false for a blank result, for a duplicate, or when
	 * five topics are already present. For example, "a b c d e" rejects a sixth entry. topic must
	 * not be null, since replace is called on it.
	 */
	public boolean addTopic(String topic) {
		topic = topic.replace(" ", "");
		topic = topic.replace("#", "");
		topic = topic.trim();
		boolean isSuccess = false;
		if (!StringUtils2.isBlank(topic)) {
			if (!StringUtils2.isBlank(this.topics)) {
				String[] topicsArr = this.topics.split(" ");
				for (int i = 0; i < topicsArr.length; i++) {
					if (topicsArr[i].equals(topic)) {
						return false;
					}
				}
				
				if (topicsArr.length < 5) {
					this.topics = this.topics + " " + topic;
					isSuccess = true;
				}
			} else {
				this.topics = topic;
				isSuccess = true;
			}
		}
		
		return isSuccess;
	}
	
	/**
	 * Discards the existing topics and joins the comma-separated input with spaces, so "a,b"
	 * becomes "a b". Unlike addTopic, it does not trim, deduplicate, strip '#' or apply the limit
	 * of five, and it always returns true. Leading empty segments vanish because a blank result is
	 * replaced by the next segment.
	 */
	public boolean addTopics(String topics) {
		this.topics = "";
		
		String[] topicsArr = topics.split(",");
		if(topicsArr.length > 0) {
			for (String singleTopic : topicsArr) {
				if(StringUtils2.isBlank(this.topics)) {
					this.topics = singleTopic;
				} else {
					this.topics = this.topics + " " + singleTopic;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Removes the space-separated entry equal to topic. Removing the only entry leaves an empty
	 * string.
	 */
	public boolean removeTopic(String topic) {
		// Every entry equal to topic is dropped, not just the first, so "a b c" minus "b" becomes
		// "a c". topics is only rewritten when something matched.
		boolean isSuccess = false;
		if (!StringUtils2.isBlank(topic)) {
			if (!StringUtils2.isBlank(this.topics)) {
				String[] topicsArr = this.topics.split(" ");
				StringBuilder remaining = new StringBuilder();
				for (String t : topicsArr) {
					if (t.equals(topic)) {
						isSuccess = true;
						continue;
					}
					if (remaining.length() > 0) {
						remaining.append(" ");
					}
					remaining.append(t);
				}
				if (isSuccess) {
					this.topics = remaining.toString();
				}
			}
		}
		
		return isSuccess;
	}

    /**
     * Copies the stored fields plus likes. liked, comments, latitude, longitude, revision and id
     * are not carried over. username and avatar come from the given user and stay unset when user
     * is null.
     */
    public PoiCommentVO toPoiCommentVO(User user) {
        PoiCommentVO poiCommentVO = new PoiCommentVO();
        poiCommentVO.uuid = this.uuid;
        poiCommentVO.user_id = this.user_id;
        poiCommentVO.poi_id = this.poi_id;
        poiCommentVO.likes = this.likes;
        poiCommentVO.rating = this.rating;
        poiCommentVO.status = this.status;
        if (this.created_at != null) {
            poiCommentVO.created_at = CommonUtils.formatDate(this.created_at, "yyyy-MM-dd HH:mm:ss");
        }
        if (this.updated_at != null) {
            poiCommentVO.updated_at = CommonUtils.formatDate(this.updated_at, "yyyy-MM-dd HH:mm:ss");
        }
        poiCommentVO.location_uuid = this.location_uuid;
        poiCommentVO.custom_poi_uuid = this.custom_poi_uuid;
        poiCommentVO.plan_uuid  = this.plan_uuid;

        poiCommentVO.poi_category = this.poi_category;

        poiCommentVO.poi_name = this.poi_name;
        poiCommentVO.images = this.images;
        poiCommentVO.desc = this.desc;
        poiCommentVO.topic = this.topic;
        poiCommentVO.topics = this.topics;
        poiCommentVO.extra_info = this.extra_info;
        poiCommentVO.pintu = this.pintu;
        poiCommentVO.travel_date = this.travel_date;
        poiCommentVO.city = this.city;
        poiCommentVO.country = this.country;
        if (user != null) {
            poiCommentVO.username = user.name;
            poiCommentVO.avatar = user.avatar;
        }

        return poiCommentVO;
    }

    /**
     * Overwrites this note with the VO's values, including uuid. Dates are only replaced when the
     * VO's strings are non-null, so the existing timestamps are otherwise kept. Returns this so
     * the call can be chained.
     */
    public PoiComment setValueByVO(PoiCommentVO vo) {
        this.uuid = vo.uuid;
        this.user_id = vo.user_id;
        this.poi_id = vo.poi_id;
        this.likes = vo.likes;
        this.rating = vo.rating;
        this.status = vo.status;
        if (vo.created_at != null) {
            this.created_at = CommonUtils.parseDate(vo.created_at, "yyyy-MM-dd HH:mm:ss");
        }
        if (vo.updated_at != null) {
            this.updated_at = CommonUtils.parseDate(vo.updated_at, "yyyy-MM-dd HH:mm:ss");
        }
        this.location_uuid = vo.location_uuid;
        this.custom_poi_uuid = vo.custom_poi_uuid;
        this.plan_uuid  = vo.plan_uuid;

        this.poi_category = vo.poi_category;
        this.poi_name = vo.poi_name;
        this.images = vo.images;
        this.desc = vo.desc;
        this.topic = vo.topic;
        this.topics = vo.topics;
        this.extra_info = vo.extra_info;
        this.pintu = vo.pintu;
        this.travel_date = vo.travel_date;
        this.city = vo.city;
        this.country = vo.country;

        return this;
    }

    /**
     * @see Parcelable
     */
    @Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Dates are written as epoch milliseconds, with -1 standing for null, and booleans are written
	 * as single bytes. Every write must line up one-to-one with the reads in the Parcel
	 * constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.id);
        dest.writeInt(this.user_id);
        dest.writeString(this.uuid);
        dest.writeString(this.plan_uuid);
        dest.writeString(this.location_uuid);
        dest.writeInt(this.status);
        dest.writeInt(this.rating);
        dest.writeString(this.desc);
        dest.writeString(this.images);
        dest.writeLong(this.created_at != null ? this.created_at.getTime() : -1);
        dest.writeLong(this.updated_at != null ? this.updated_at.getTime() : -1);
        dest.writeInt(this.poi_id);
        dest.writeString(this.poi_name);
        dest.writeString(this.custom_poi_uuid);
        dest.writeString(this.poi_category);
        dest.writeInt(this.revision);
        dest.writeString(this.topic);
        dest.writeString(this.topics);
        dest.writeByte(this.pintu ? (byte) 1 : (byte) 0);
        dest.writeString(this.travel_date);
        dest.writeString(this.extra_info);
        dest.writeInt(this.likes);
        dest.writeByte(this.liked ? (byte) 1 : (byte) 0);
        dest.writeInt(this.comments);
        dest.writeString(this.latitude);
        dest.writeString(this.longitude);
        dest.writeString(this.city);
        dest.writeString(this.country);
	}


    /**
     * This constructor bypasses the no-argument constructor, so uuid and the dates come only from
     * the parcel. A stored -1 turns back into a null date.
     */
    protected PoiComment(Parcel in) {
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.user_id = in.readInt();
        this.uuid = in.readString();
        this.plan_uuid = in.readString();
        this.location_uuid = in.readString();
        this.status = in.readInt();
        this.rating = in.readInt();
        this.desc = in.readString();
        this.images = in.readString();
        long tmpCreated_at = in.readLong();
        this.created_at = tmpCreated_at == -1 ? null : new Date(tmpCreated_at);
        long tmpUpdated_at = in.readLong();
        this.updated_at = tmpUpdated_at == -1 ? null : new Date(tmpUpdated_at);
        this.poi_id = in.readInt();
        this.poi_name = in.readString();
        this.custom_poi_uuid = in.readString();
        this.poi_category = in.readString();
        this.revision = in.readInt();
        this.topic = in.readString();
        this.topics = in.readString();
        this.pintu = in.readByte() != 0;
        this.travel_date = in.readString();
        this.extra_info = in.readString();
        this.likes = in.readInt();
        this.liked = in.readByte() != 0;
        this.comments = in.readInt();
        this.latitude = in.readString();
        this.longitude = in.readString();
        this.city = in.readString();
        this.country = in.readString();
    }

	/**
	 * Android uses this CREATOR to rebuild notes from a Parcel and to size arrays of them.
	 */
	public static final Creator<PoiComment> CREATOR = new Creator<PoiComment>() {
		public PoiComment createFromParcel(Parcel source) {
            return new PoiComment(source);
        }

		public PoiComment[] newArray(int size) {
			return new PoiComment[size];
		}
	};
}
