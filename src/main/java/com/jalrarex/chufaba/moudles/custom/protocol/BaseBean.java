/*
 * Base for serializable protocol beans that convert to and from JSON through Serializer. toString
 * returns the JSON from toJson(). The static toJson forms return null for a null bean. fromJson
 * casts the parsed object, unchecked, to whatever bean type the caller expects.
 */
package com.jalrarex.chufaba.moudles.custom.protocol;

import java.io.Serializable;

public abstract class BaseBean implements Serializable {
    public BaseBean() {
    }

    public String toJson() {
        return toJson(this);
    }

    public String toJson(boolean pretty) {
        return toJson(this, pretty);
    }

    public static String toJson(BaseBean obj){
        if (obj != null) {
            return Serializer.obj2Json(obj);
        }else return null;
    }

    public static String toJson(BaseBean obj, boolean pretty) {
        if (obj != null) {
            return Serializer.obj2Json(obj, pretty);
        }else return null;
    }

    public static <T extends BaseBean> T fromJson(String str, Class<? extends BaseBean> cls) {
        return (T)Serializer.json2Obj(str, cls);
    }

    @Override
    public String toString() {
        return toJson();
    }
}
