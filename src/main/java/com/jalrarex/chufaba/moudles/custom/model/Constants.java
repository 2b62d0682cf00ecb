/*
 * Groups lookup helpers for designers and packages. Each helper parses a string type code with
 * ConvertUtils.stringToInt and maps it to a drawable id, a display name, a text color or a flag
 * test. DesignerConstants covers designer badges and the free and group service bits,
 * PackageConstants maps package and designer-level codes to names, and EnterForm lists entry
 * modes. Unknown codes map to 0, null or an empty string depending on the helper, and the
 * canDefault overloads substitute a fallback.
 */
package com.jalrarex.chufaba.moudles.custom.model;

import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.common.utils.ConvertUtils;

public interface Constants {

    public static class DesignerConstants {

        public static final String DESIGNER_NAME_STUDIO = "品牌定制师";
        public static final String DESIGNER_NAME_AUTH = "认证定制师";
        public static final String DESIGNER_NAME_AWESOME = "超赞定制师";

        public static final int DESIGNER_TYPE_NONE = 0;
        public static final int DESIGNER_TYPE_AUTH = 1;
        public static final int DESIGNER_TYPE_AWESOME = 2;

        public static final int SERVICE_TYPE_FREE = 1;
        public static final int SERVICE_TYPE_GROUP = 0x02;
        /**
         * SERVICE_TYPE_ALL is the mask of both service bits (1 | 2).
         */
        public static final int SERVICE_TYPE_ALL = 3;


        /**
         * Keeps only the two low bits and requires exactly the free bit. For example, "5" gives 5
         * & 3 = 1, so it is true; "3" gives 3, which is false both here and in isBrandDesigner.
         */
        public static boolean isZnmDesigner(String designer_type) {
            return (ConvertUtils.stringToInt(designer_type) & SERVICE_TYPE_ALL) == SERVICE_TYPE_FREE;
        }

        /**
         * True when the two low bits equal only the group bit; for example, "6" gives 6 & 3 = 2.
         */
        public static boolean isBrandDesigner(String designer_type) {
            return (ConvertUtils.stringToInt(designer_type) & SERVICE_TYPE_ALL) == SERVICE_TYPE_GROUP;
        }

        /**
         * Returns 0 for any code other than 1 or 2, including DESIGNER_TYPE_NONE. 0 is not a valid
         * drawable id, so it means no badge.
         */
        public static int getDesignerIcon(String desigerType) {
            int typeIcon = 0;
            switch (ConvertUtils.stringToInt(desigerType)) {
                case DESIGNER_TYPE_AUTH:
                    //认证定制师
                    typeIcon = R.drawable.designer_authed_icon;
                    break;
                case DESIGNER_TYPE_AWESOME:
                    //超赞定制师
                    typeIcon = R.drawable.designer_awesome_icon;
                    break;
                default:
                    break;
            }
            return typeIcon;
        }

        /**
         * With canDefault set, a 0 result is replaced by the gray level icon, so codes such as 0
         * or 3 get that icon.
         */
        public static int getDesignerIcon(String desigerType, boolean canDefault) {
            int designerIcon = getDesignerIcon(desigerType);
            if (designerIcon == 0 && canDefault) {
                designerIcon = R.drawable.designer_level_gray_icon;
            }
            return designerIcon;
        }

        /**
         * Grey versions of getDesignerIcon for the same two codes; other codes still give 0, and
         * there is no default overload.
         */
        public static int getInvalidDesignerIcon(String desigerType) {
            int invalidIcon = 0;
            switch (ConvertUtils.stringToInt(desigerType)) {
                case DESIGNER_TYPE_AUTH:
                    //认证定制师
                    invalidIcon = R.drawable.designer_authed_grey_icon;
                    break;
                case DESIGNER_TYPE_AWESOME:
                    //超赞定制师
                    invalidIcon = R.drawable.designer_awesome_grey_icon;
                    break;
                default:
                    break;
            }
            return invalidIcon;
        }

        /**
         * Returns null, not an empty string, for codes other than 1 and 2, unlike
         * PackageConstants.getDesignerType.
         */
        public static String getDesignerType(String desigerType) {
            String typeName = null;
            switch (ConvertUtils.stringToInt(desigerType)) {
                case DESIGNER_TYPE_AUTH:
                    //认证定制师
                    typeName = DESIGNER_NAME_AUTH;
                    break;
                case DESIGNER_TYPE_AWESOME:
                    //超赞定制师
                    typeName = DESIGNER_NAME_AWESOME;
                    break;
                default:
                    break;
            }
            return typeName;
        }

        /**
         * With canDefault set, a null name becomes DESIGNER_NAME_STUDIO.
         */
        public static String getDesignerType(String desigerType, boolean canDefault) {
            String type = getDesignerType(desigerType);
            if (type == null && canDefault) {
                type = DESIGNER_NAME_STUDIO;
            }
            return type;
        }

        /**
         * Other codes leave the TextView's current color as it is, so a recycled view keeps
         * whatever color it had before.
         */
        public static void setTypeTextColor(TextView tv, String designer_type) {
            if (ConvertUtils.stringToInt(designer_type) == DESIGNER_TYPE_AWESOME) {
                tv.setTextColor(ContextCompat.getColor(tv.getContext(), R.color.t1));
            } else if (ConvertUtils.stringToInt(designer_type) == DESIGNER_TYPE_AUTH) {
                tv.setTextColor(ContextCompat.getColor(tv.getContext(), R.color.z1));
            }
        }
    }

    /**
     * Classes nested in an interface are implicitly public and static.
     */
    class PackageConstants {

        /**
         * 服务类型
         */
        public static final int SERVICE_TYPE_STATUS = 1;
        public static final int SERVICE_TYPE_DIGIT = 2;
        public static final int SERVICE_TYPE_TEXT = 3;
        public static final int SERVICE_TYPE_VOUCHER = 4;
        public static final int SERVICE_TYPE_BOOK = 5;
        public static final int SERVICE_TYPE_MODIFY = 6;//修改服务

        /**
         * 定制服务类型
         */
        public static final int PACKAGE_TYPE_FIND = 6; //探路版
        /**
         * PACKAGE_TYPE_FIND and SERVICE_TYPE_MODIFY both equal 6, so the two code sets must not be
         * mixed in one switch.
         */
        public static final int PACKAGE_TYPE_BASE = 7; //基础版
        public static final int PACKAGE_TYPE_STANDARD = 8; //标准版
        public static final int PACKAGE_TYPE_AWESOME = 9; //臻享版

        /**
         * 设计师级别
         */
        public static final int PACKAGE_DESIGNER_TYPE_1 = 1; //初级
        public static final int PACKAGE_DESIGNER_TYPE_2 = 2; //中级
        public static final int PACKAGE_DESIGNER_TYPE_3 = 3; //高级
        public static final int PACKAGE_DESIGNER_TYPE_4 = 4; //特级

        /**
         * 获取套餐类型
         */
        public static String getPackageType(String service_type_id) {
            String type_name = "";
            switch (ConvertUtils.stringToInt(service_type_id)) {
                case PACKAGE_TYPE_AWESOME:
                    type_name = "臻享版";
                    break;
                case PACKAGE_TYPE_STANDARD:
                    type_name = "标准版";
                    break;
                case PACKAGE_TYPE_BASE:
                    type_name = "基础版";
                    break;
                case PACKAGE_TYPE_FIND:
                    type_name = "探路版";
                    break;
            }
            return type_name;
        }

        /**
         * 获取设计师级别
         */
        public static String getDesignerType(String designer_type) {
            String name = "";
            switch (ConvertUtils.stringToInt(designer_type)) {
                case PACKAGE_DESIGNER_TYPE_1:
                    name = "初级定制师";
                    break;
                case PACKAGE_DESIGNER_TYPE_2:
                    name = "中级定制师";
                    break;
                case PACKAGE_DESIGNER_TYPE_3:
                    name = "高级定制师";
                    break;
                case PACKAGE_DESIGNER_TYPE_4:
                    name = "特级定制师";
                    break;
            }
            return name;
        }
    }

    enum EnterForm {
        STUDIO,
        DESIGNER,
        ALL,
        NOMAL,
    }
}
