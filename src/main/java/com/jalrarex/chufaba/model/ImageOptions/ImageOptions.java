package com.jalrarex.chufaba.model.ImageOptions;

/**
 * The size (in pixels, null when unknown) and description of one image of a place comment; url is
 * the image's address.
 */
public class ImageOptions {

    private Integer width;
    private Integer height;
    private String desc;
    private String url;

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
