/*
 * Shows one service package: it reads a PackageBean.DataBean from the fragment arguments, fills a
 * header with the provider's designer icon, type and description, then lists the package's service
 * groups. Each group becomes an inflated view whose rows come from its items. Each row's layout is
 * picked from the item's numeric type and enabled flag. initFragment must build the shared colour
 * state list and layout params before setServiceInfo runs, because every row is added with them.
 * Create the fragment through newInstance so the "packageInfo" argument read by initFragment is
 * present.
 */
package com.jalrarex.chufaba.moudles.custom.fragment

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.jalrarex.chufaba.R
import com.jalrarex.chufaba.moudles.custom.model.Constants
import com.jalrarex.chufaba.moudles.custom.model.PackageBean
import com.jalrarex.chufaba.moudles.custom.utils.ViewBgUtils
import com.jalrarex.chufaba.moudles.custom.view.NetworkImageView
import com.jalrarex.common.utils.AndroidPlatformUtil
import com.jalrarex.common.utils.ConvertUtils
import com.jalrarex.common.utils.ListUtils
import com.jalrarex.common.utils.SpannableStringUtils

/**
 * Rendering happens once in initFragment. setOnCheckListener only stores a callback for the check
 * event described by OnCheckListener.
 */
class ChoosePackageFragment : BaseFragment() {
    /**
     * Holds the package passed through the arguments. Every build step reads it, so nothing is
     * built while it is null.
     */
    private var packageInfo: PackageBean.DataBean? = null

    private var statusDrawable: Drawable? = null
    /**
     * Text colours chosen by enabled state. They are applied to status-row titles so that disabled
     * services show in a different colour.
     */
    private var textColor: ColorStateList? = null

    /**
     * Width MATCH_PARENT and height WRAP_CONTENT, used for each service group added to
     * service_container_layout.
     */
    private var itemParams: LinearLayout.LayoutParams? = null
    /**
     * Fixed 42dp row height, centred vertically, shared by every service row inside a group.
     */
    private var itemServiceParams: LinearLayout.LayoutParams? = null

    private var listener: OnCheckListener? = null

    override fun getLayoutResId(): Int {
        return R.layout.fragment_choose_package_layout
    }

    override fun initFragment() {
        val args = arguments
        if (args != null) {
            // The key must match the one written by newInstance.
            packageInfo = args.getSerializable("packageInfo") as PackageBean.DataBean
        }

        // All setup lives under this check so the colours and params are ready before setBaseInfo
        // and setServiceInfo run.
        if (packageInfo != null) {
            // ColorStateList uses the first state set that matches. An enabled view gets b1, and a
            // view lacking state_enabled gets x1.
            val states = arrayOf(
                intArrayOf(android.R.attr.state_enabled),
                intArrayOf(-android.R.attr.state_enabled)
            )
            val colors = intArrayOf(
                ContextCompat.getColor(mContext, R.color.b1),
                ContextCompat.getColor(mContext, R.color.x1)
            )
            textColor = ColorStateList(states, colors)
            statusDrawable = ViewBgUtils.getSelectorBg(
                mContext,
                android.R.attr.state_selected,
                intArrayOf(R.drawable.package_service_unsupported_icon, R.drawable.package_service_supported_icon)
            )

            itemParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            itemServiceParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AndroidPlatformUtil.dpToPx(42))
            // Set on the shared params object, so every row added with itemServiceParams inherits
            // it.
            itemServiceParams?.gravity = Gravity.CENTER_VERTICAL

            // Both calls read the fragment's view, so they depend on initFragment being invoked
            // after the layout is inflated.
            setBaseInfo()
            setServiceInfo()
        }
    }

    override fun getViews() {

    }

    private fun setBaseInfo() {
        view!!.findViewById<ImageView>(R.id.designer_type_icon).setImageResource(
            Constants.DesignerConstants.getDesignerIcon(packageInfo?.provider?.auth_type))
        view!!.findViewById<TextView>(R.id.designer_type_text).text =
            Constants.DesignerConstants.getDesignerType(packageInfo?.provider?.auth_type)
        view!!.findViewById<TextView>(R.id.designer_type_desc_text).text = packageInfo?.provider?.desc

        // The package id string is parsed to an int and compared with the package type constants.
        // Only the AWESOME and FIND types change the header styling; other ids keep the layout
        // defaults.
        val designType = ConvertUtils.stringToInt(packageInfo?.id)
        if (designType == Constants.PackageConstants.PACKAGE_TYPE_AWESOME) {
            val color = ContextCompat.getColor(mContext, R.color.t1)
            view!!.findViewById<TextView>(R.id.designer_type_text).setTextColor(color)
            view!!.findViewById<TextView>(R.id.designer_type_desc_text).setTextColor(color)
        } else if (designType == Constants.PackageConstants.PACKAGE_TYPE_FIND) {
            view!!.findViewById<TextView>(R.id.designer_type_desc_text).setTextColor(
                Color.parseColor("#dd9e88"))
            val length = packageInfo?.provider?.desc?.length
            // With a description of eight characters, indexFlag is 5, so the bold style is given
            // the range 0 to 5. With four characters, indexFlag is 0 and the range 0 to 0 is
            // empty.
            val indexFlag = if (length!! > 5) 5 else 0
            SpannableStringUtils.setText(view!!.findViewById<TextView>(R.id.designer_type_desc_text),
                StringBuilder(packageInfo?.provider?.desc!!), SpannableStringUtils.TYPE_STYLE, Typeface.BOLD, 0, indexFlag)
        }
    }

    /**
     * A disabled package maps to b4 whatever its id. An enabled package maps to one colour per
     * known package type. An id matching no constant leaves the colour at 0.
     */
    private fun getBgColor(): Int {
        var color = 0
        if (!packageInfo?.enable!!) {
            color = ContextCompat.getColor(mContext, R.color.b4)
        } else {
            when (ConvertUtils.stringToInt(packageInfo?.id)) {
                Constants.PackageConstants.PACKAGE_TYPE_FIND -> color = Color.parseColor("#939ea3")
                Constants.PackageConstants.PACKAGE_TYPE_BASE -> color = Color.parseColor("#99cccc")
                Constants.PackageConstants.PACKAGE_TYPE_STANDARD -> color = ContextCompat.getColor(mContext, R.color.z1)
                Constants.PackageConstants.PACKAGE_TYPE_AWESOME -> color = ContextCompat.getColor(mContext, R.color.t1)
            }
        }
        return color
    }

    private fun setServiceInfo() {
        // Without service groups the container stays empty.
        if (ListUtils.isEmpty(packageInfo?.service_groups)) {
            return
        }

        for (itemGroup in packageInfo?.service_groups!!) {
            // Each group gets a fresh view. Its items are appended to that view's service_layout
            // before the group is attached to the container.
            val itemGroupView = View.inflate(mContext, R.layout.item_package_service_layout, null)
            val itemGroupIcon = itemGroupView.findViewById<NetworkImageView>(R.id.item_service_icon)
            itemGroupIcon.displayImage(itemGroup.icon)

            itemGroupView.findViewById<TextView>(R.id.service_title_text).text = itemGroup.name

            for (service in itemGroup.items) {
                addItemServiceLayout(
                    itemGroupView.findViewById<LinearLayout>(R.id.service_layout),
                    service)
            }
            view!!.findViewById<LinearLayout>(R.id.service_container_layout).addView(itemGroupView, itemParams)
        }
    }

    private fun addItemServiceLayout(layout: ViewGroup, item: PackageBean.ItemsBean) {
        var serviceView: View
        val type = ConvertUtils.stringToInt(item.type)
        val valueBuilder = StringBuilder()
        // A disabled item always takes the status layout, even when its type is digit, text or
        // count. It then shows a disabled title and an unselected icon, while an enabled status
        // item shows the selected icon.
        if (type == Constants.PackageConstants.SERVICE_TYPE_STATUS || !item.enable) {
            serviceView = View.inflate(mContext, R.layout.item_package_service_status_layout, null)
            val statusText = serviceView.findViewById<TextView>(R.id.status_title_text)
            statusText.text = item.name
            statusText.setTextColor(textColor)

            val statusIcon = serviceView.findViewById<ImageView>(R.id.item_service_status_icon)
            ViewBgUtils.setSelectorBg(mContext, statusIcon, android.R.attr.state_selected,
                intArrayOf(R.drawable.package_service_unsupported_icon, R.drawable.package_service_supported_icon))

            statusText.isEnabled = item.enable
            statusIcon.isSelected = item.enable
        } else if (type == Constants.PackageConstants.SERVICE_TYPE_DIGIT) {
            serviceView = View.inflate(mContext, R.layout.item_package_service_digest_layout, null)
            serviceView.findViewById<TextView>(R.id.digest_title_text).text = item.name

            // The parsed value is turned back into text, so its length is the digit count. A value
            // of "12" gives "12", which has length 2.
            val digestNum = "" + ConvertUtils.stringToInt(item.value)
            valueBuilder.setLength(0)
            valueBuilder.append("每天最多 ").append(digestNum).append(" 家")
            // The prefix before the number is five characters, so the number starts at index 5.
            // The digit count is passed with it so the green colour covers just the number.
            SpannableStringUtils.setText(
                serviceView.findViewById<TextView>(R.id.digest_desc_text),
                valueBuilder, SpannableStringUtils.TYPE_COLOR, Color.parseColor("#00ad00"), 5, digestNum.length
            )
        } else if (type == Constants.PackageConstants.SERVICE_TYPE_TEXT) {
            serviceView = View.inflate(mContext, R.layout.item_package_service_text_layout, null)
            serviceView.findViewById<TextView>(R.id.text_title_text).text = item.name
            serviceView.findViewById<TextView>(R.id.text_desc_text).text = item.value
        } else {
            // Every type not handled above, including voucher, book and modify, is drawn as a row
            // of repeated icons.
            serviceView = View.inflate(mContext, R.layout.item_package_service_count_layout, null)

            serviceView.findViewById<TextView>(R.id.item_service_name_text).text = item.name
            // An unrecognised type yields resource 0, so the icons added below get that id.
            val countIcon = when (type) {
                Constants.PackageConstants.SERVICE_TYPE_VOUCHER -> R.drawable.package_ticket_icon
                Constants.PackageConstants.SERVICE_TYPE_BOOK -> R.drawable.book_icon
                Constants.PackageConstants.SERVICE_TYPE_MODIFY -> R.drawable.modify_icon
                else -> 0
            }

            // one icon per counted unit
            val value = ConvertUtils.stringToInt(item.value)
            // An item value of 3 adds three icons. A value of 0 or less makes the range empty, so
            // no icon is added.
            for (i in 1..value) {
                val countIconView = ImageView(mContext)
                countIconView.setImageResource(countIcon)
                serviceView.findViewById<LinearLayout>(R.id.item_service_count_layout).addView(countIconView)
            }
        }
        // The row is attached with the shared 42dp params whichever layout was inflated.
        layout.addView(serviceView, itemServiceParams)
    }

    /**
     * Callback contract carrying the checked flag and the package it refers to.
     */
    interface OnCheckListener {
        fun onCheck(check:Boolean, packageInfo: PackageBean.DataBean)
    }

    fun setPackageCheck(check: Boolean) {

    }

    /**
     * Replaces any earlier listener, since only one is kept.
     */
    fun setOnCheckListener(checkListener: OnCheckListener) {
        listener = checkListener
    }

    companion object {
        @JvmStatic
        fun newInstance(packageInfo:PackageBean.DataBean): ChoosePackageFragment {
            val bean = ChoosePackageFragment()
            val args = Bundle()
            args.putSerializable("packageInfo", packageInfo)
            bean.arguments = args
            return bean
        }
    }
}
