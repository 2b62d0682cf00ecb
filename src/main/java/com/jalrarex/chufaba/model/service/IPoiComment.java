/*
 * Parcelable read-only view of one comment on a place, exposing its author, text, images, rating,
 * like state and counts, so it can be passed between Android components.
 */
package com.jalrarex.chufaba.model.service;

import android.os.Parcelable;

import java.util.List;

public interface IPoiComment extends Parcelable {
    public String getUUID();

    public int getUserId();

    public String getUserName();

    public String getPoiName();

    public String getTopic();

    public String getDesc();

    public List<String> getImages();

    public int getRating();

    public boolean isLiked();

    public int getLikesCount();

    public int getCommentCount();

    public String getUrl();

}
