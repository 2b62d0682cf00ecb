/*
 * A bottom-sheet style confirmation dialog that shows a summary of a custom travel request held in
 * a DestinationBean. onCreate inflates the layout and calls each set…Data method, and each of
 * those reveals its row only when the matching fields carry data. The caller registers a click
 * listener with setSubmitTextListener, which fires when the user taps submit or taps the error
 * text to retry. The caller then ends the flow with either setErrorTips or startAnimation.
 * startAnimation morphs the card into a white circle, reveals a check image and dismisses the
 * dialog a second later. Several branches compare the bean's type fields against its
 * ITEM_CUSTOMIZE_PACK_BUS value to choose between the pack-bus UI and the regular one.
 */
package com.jalrarex.chufaba.moudles.custom.dialog

import android.app.AlertDialog
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.handmark.pulltorefresh.library.internal.ViewCompat
import com.jalrarex.chufaba.R
import com.jalrarex.chufaba.moudles.custom.model.Constants
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean
import com.jalrarex.chufaba.moudles.custom.utils.DateUtilsl
import com.jalrarex.chufaba.moudles.custom.utils.ViewBgUtils
import com.jalrarex.chufaba.moudles.custom.view.NetworkImageView
import com.jalrarex.chufaba.moudles.custom.view.ShadowDrawable
import com.jalrarex.common.utils.AndroidPlatformUtil
import com.jalrarex.common.utils.ConvertUtils
import com.jalrarex.common.utils.ListUtils
import com.jalrarex.common.utils.SpannableStringUtils

/**
 * 提交定制需求确认对话框
 */
class SubmitRequirementDialog(context: Context, private var requirementInfo: DestinationBean?) : AlertDialog(context, R.style.NewCommonDialog) {
    private var customizeForOwner = false
    private var listener: View.OnClickListener? = null
    /**
     * Duration in milliseconds for the four animators in startAnimation that run together; the
     * check-icon reveal runs its own 100 ms afterwards.
     */
    private val ANIMATOR_DURATION = 300

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_submit_requirement_layout)
        // Everything after setContentView sits inside this block, so with a null bean the layout
        // is inflated but no rows are filled and no click handlers are attached.
        requirementInfo?.let {
            val shadowColor = ContextCompat.getColor(context, R.color.z1)
            val endColor = ContextCompat.getColor(context, R.color.z4_30)
            ViewBgUtils.setShapeBg(findViewById<LinearLayout>(R.id.content_layout), GradientDrawable.RECTANGLE, Color.WHITE, AndroidPlatformUtil.dpToPx(16))
            ShadowDrawable.setShadowDrawable(findViewById<View>(R.id.submit_text) as TextView, shadowColor, AndroidPlatformUtil.dpToPx(48), endColor, AndroidPlatformUtil.dpToPx(6), 0, AndroidPlatformUtil.dpToPx(3))

            // 判断是否是包车游 包车游ui有差异
            if (requirementInfo?.customizeType != requirementInfo?.ITEM_CUSTOMIZE_PACK_BUS) {
                // When customizeType differs from ITEM_CUSTOMIZE_PACK_BUS, the mark icon is
                // hidden, the styled description is shown and the card slides in from the bottom;
                // the else branch does the reverse and has no entry animation.
                findViewById<ImageView>(R.id.mark_icon).visibility = View.GONE
                findViewById<TextView>(R.id.desc_text).visibility = View.VISIBLE
                SpannableStringUtils.setText(findViewById<TextView>(R.id.desc_text),
                        StringBuilder("* 提交后定制师会与您联系并沟通需求，确认后再支付定制费，不满意可全额退款。"),
                        SpannableStringUtils.TYPE_STYLE,
                        Typeface.BOLD,
                        29,
                        9)

                // 设置简易动画 push动画
                findViewById<LinearLayout>(R.id.content_layout).startAnimation(AnimationUtils.loadAnimation(context, R.anim.sliding_from_bottom_anim))
            } else {
                // 包车游
                findViewById<ImageView>(R.id.mark_icon).visibility = View.VISIBLE
                findViewById<TextView>(R.id.desc_text).visibility = View.GONE
            }
            // 设置数据
            setScheduleData()
            setDestinationData()
            setTravelDate()
            setGroupRequirementData()
            setPackageData()
            setProviderData()
            // On submit, the button is swapped for the progress area before the listener is told,
            // so the same tap cannot submit twice; listener is read at click time and may be null,
            // in which case only the views change.
            findViewById<TextView>(R.id.submit_text).setOnClickListener {
                findViewById<TextView>(R.id.submit_text).visibility = View.GONE
                findViewById<FrameLayout>(R.id.progress_layout).visibility = View.VISIBLE
                listener?.onClick(findViewById<TextView>(R.id.submit_text))
            }

            // A tap on the error text retries: it swaps the text back to the spinner and calls the
            // same listener, always passing submit_text so the listener sees one view for both the
            // first attempt and retries.
            findViewById<TextView>(R.id.error_tip_text).setOnClickListener {
                findViewById<TextView>(R.id.error_tip_text).visibility = View.GONE
                findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                listener?.onClick(findViewById<TextView>(R.id.submit_text))
            }
            //关闭当前弹窗
            findViewById<ImageView>(R.id.close_icon).setOnClickListener(View.OnClickListener {
                dismiss()
            })
        }
    }

    /**
     * 设置目的地数据
     */
    private fun setDestinationData() {
        // Names are joined with "、" and the trailing separator is removed, for example [东京, 大阪]
        // builds "东京、大阪、" and then becomes "东京、大阪"; the English name is used only when the Chinese
        // one is null, not when it is empty.
        if (!ListUtils.isEmpty(requirementInfo?.data)) {
            val spaceBuilder = StringBuilder()
            for (destination in requirementInfo?.data!!) {
                spaceBuilder.append(destination.place_name_cn
                        ?: destination.place_name_en).append("、")
            }

            if (spaceBuilder.isNotEmpty()) {
                findViewById<LinearLayout>(R.id.destination_layout).visibility = View.VISIBLE
                spaceBuilder.deleteCharAt(spaceBuilder.length - 1)
                findViewById<TextView>(R.id.destination_text).text = spaceBuilder.toString()
            }
        }
    }

    /**
     * 设置出行时间数据
     */
    private fun setTravelDate() {
        // Exact dates take priority: a non-empty date list gives daysBetween plus the
        // first-to-last range, otherwise dayCount is shown with the "not yet decided" note, for
        // example dayCount "5" gives "5天" and " (暂未确定出行时间)"; with neither value the two text views
        // are left untouched.
        if (!ListUtils.isEmpty(requirementInfo?.dateBean?.date) || !TextUtils.isEmpty(requirementInfo?.dayCount)) {
            val dayCountBuilder = StringBuilder()
            val dateBuilder = StringBuilder()
            if (!ListUtils.isEmpty(requirementInfo?.dateBean?.date)) {
                dayCountBuilder.append(requirementInfo?.dateBean?.daysBetween).append("天")
                dateBuilder.append(" (").append(DateUtilsl.dateToTime(requirementInfo?.dateBean?.date?.first(), requirementInfo?.dateBean?.date?.last())).append(")")
            } else {
                dayCountBuilder.append(requirementInfo?.dayCount).append("天")
                dateBuilder.append(" (暂未确定出行时间)")
            }
            findViewById<TextView>(R.id.date_text).text = dayCountBuilder.toString()
            findViewById<TextView>(R.id.date_desc_text).text = dateBuilder.toString()
        }
    }

    /**
     * 设置行程数据
     */
    private fun setScheduleData() {
        // The schedule row needs both a route object and a non-empty route name; a missing icon
        // URL hides only the icon, while the name is still shown.
        if (requirementInfo?.routeInfoBean != null && !TextUtils.isEmpty(requirementInfo?.routeInfoBean?.route_name)) {
            findViewById<LinearLayout>(R.id.schedule_layout).visibility = View.VISIBLE
            if (!TextUtils.isEmpty(requirementInfo?.routeInfoBean?.route_icon)) {
                findViewById<NetworkImageView>(R.id.schedule_icon).displayImage(requirementInfo?.routeInfoBean?.route_icon)
            } else {
                findViewById<NetworkImageView>(R.id.schedule_icon).visibility = View.GONE
            }
            findViewById<TextView>(R.id.schedule_text).text = requirementInfo?.routeInfoBean?.route_name
        }
    }

    /**
     * 设置包数据
     */
    private fun setPackageData() {
        // The label comes from Constants.PackageConstants.getPackageType for the package id; the
        // row stays hidden when the id is null or empty.
        if (!TextUtils.isEmpty(requirementInfo?.packageId)) {
            findViewById<LinearLayout>(R.id.package_layout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.package_text).text = Constants.PackageConstants.getPackageType(requirementInfo?.packageId)
        }
    }

    /**
     * 设置定制需求数据
     */
    private fun setGroupRequirementData() {
        // Shows the theme and then builds the people line from the raw count strings. Each count
        // is added only when stringToInt gives more than zero, and a full-width comma is added
        // only between two parts, for example adults "2" and children "1" give "2 成人，1 儿童", while
        // adults "0" and children "1" give "1 儿童".
        if (requirementInfo?.requirementBean != null) {
            findViewById<LinearLayout>(R.id.brand_requirement_layout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.theme_text).text = requirementInfo?.requirementBean?.custom_title
            val builder = StringBuilder()
            val adultNum = requirementInfo?.requirementBean?.adult_num
            if (ConvertUtils.stringToInt(adultNum) > 0) {
                builder.append(adultNum).append(" 成人")
            }
            val childrenNum = requirementInfo?.requirementBean?.children_num
            if (ConvertUtils.stringToInt(childrenNum) > 0) {
                if (builder.isNotEmpty()) {
                    builder.append("，")
                }

                builder.append(childrenNum).append(" 儿童")
            }

            if (builder.isNotEmpty()) {
                findViewById<LinearLayout>(R.id.people_layout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.people_count_text).text = builder.toString()
            }

            // The budget row is shown only for a non-empty budget text, which is displayed exactly
            // as received.
            val perBudgetText = requirementInfo?.requirementBean?.per_budget_text
            if (!TextUtils.isEmpty(perBudgetText)) {
                findViewById<LinearLayout>(R.id.budget_layout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.reserve_price_text).text = perBudgetText
            }
        }
    }

    /**
     * 设置定制@品牌或设计师的数据
     */
    private fun setProviderData() {
        // The provider row has three sources in priority order: a designer, then the brand
        // summary, then the pack-bus fallback label; when none applies the row keeps its layout
        // default.
        val providerIconSize = AndroidPlatformUtil.dpToPx(16)
        if (requirementInfo?.designerBean != null) {
            // 首先判断是不是@了设计师
            findViewById<LinearLayout>(R.id.provider_layout).visibility = View.VISIBLE
            if (!TextUtils.isEmpty(requirementInfo?.designerBean?.image)) {
                findViewById<NetworkImageView>(R.id.provider_icon).displayImage(requirementInfo?.designerBean?.image, providerIconSize, providerIconSize, true)
            } else {
                findViewById<NetworkImageView>(R.id.provider_icon).visibility = View.GONE
            }
            findViewById<TextView>(R.id.provider_text).text = requirementInfo?.designerBean?.name
            // The designer's auth_type is mapped to a display label, which is wrapped in
            // full-width parentheses and set only when non-empty, so an unknown type leaves
            // provider_desc_text as it was.
            val authType = requirementInfo?.designerBean?.auth_type
            val designerTypeDisplay = Constants.DesignerConstants.getDesignerType(authType)
            if (!TextUtils.isEmpty(designerTypeDisplay)) {
                findViewById<TextView>(R.id.provider_desc_text).text = "（$designerTypeDisplay）"
            }
        } else if (requirementInfo?.summary != null) {
            // 没有@设计师
            // 判断品牌信息是否为空
            findViewById<LinearLayout>(R.id.provider_layout).visibility = View.VISIBLE
            if (!TextUtils.isEmpty(requirementInfo?.summary?.brand_icon)) {
                findViewById<NetworkImageView>(R.id.provider_icon).displayImage(requirementInfo?.summary?.brand_icon, providerIconSize, providerIconSize, true)
            } else {
                findViewById<NetworkImageView>(R.id.provider_icon).visibility = View.GONE
            }
            findViewById<TextView>(R.id.provider_text).text = requirementInfo?.summary?.brand_name
        } else if (requirementInfo?.itemCustomizeType == requirementInfo?.ITEM_CUSTOMIZE_PACK_BUS) {
            // 包车游定制（包车游是单独处理）
            findViewById<LinearLayout>(R.id.provider_layout).visibility = View.VISIBLE
            findViewById<NetworkImageView>(R.id.provider_icon).visibility = View.GONE
            findViewById<TextView>(R.id.provider_text).text = "包车游服务商"
        }
    }

    /**
     *  设置错误提示信息
     */

    fun setErrorTips(errorTips: String) {
        // Ignored unless the dialog is on screen; otherwise it hides the spinner and shows the
        // message, which the user can then tap to retry via the handler set in onCreate.
        if (isShowing) {
            findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            findViewById<TextView>(R.id.error_tip_text).visibility = View.VISIBLE
            findViewById<TextView>(R.id.error_tip_text)?.text = errorTips
        }
    }


    /**
     * 设置提交按钮监听
     */
    fun setSubmitTextListener(listener: View.OnClickListener?) {
        // Stored and read only when submit or retry is tapped, so it can be set before or after
        // show as long as it is set before the first tap.
        this.listener = listener
    }


    /**
     * 开始提交成功动画
     */
    fun startAnimation() {
        // The animation layer first copies the card's layout params, so it starts where the card
        // is, and then the card and close icon are made INVISIBLE rather than GONE, so the card
        // keeps its measured width and height, which are read next as the start size.
        val layoutParams = findViewById<LinearLayout>(R.id.content_layout).layoutParams as RelativeLayout.LayoutParams
        val animatorParams = findViewById<LinearLayout>(R.id.animator_layout).layoutParams as RelativeLayout.LayoutParams
        animatorParams.width = layoutParams.width
        animatorParams.height = layoutParams.height
        findViewById<LinearLayout>(R.id.animator_layout).layoutParams = animatorParams
        findViewById<ImageView>(R.id.close_icon).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.content_layout).visibility = View.INVISIBLE

        val width = findViewById<LinearLayout>(R.id.content_layout).width
        val height = findViewById<LinearLayout>(R.id.content_layout).height
        // The end shape is a 100dp square with corner radius endSize / 2, that is 50dp, which
        // makes it a circle; the radius starts from the card's 16dp corners.
        val endSize = AndroidPlatformUtil.dpToPx(100)
        val cornerSize = AndroidPlatformUtil.dpToPx(16)
        val endCornerSize = endSize / 2
        val drawableSize = AndroidPlatformUtil.dpToPx(60)
        val okDrawable = ViewBgUtils.getDrawable(GradientDrawable.RECTANGLE, Color.WHITE, cornerSize) as GradientDrawable
        ViewCompat.setBackground(findViewById<LinearLayout>(R.id.animator_layout), okDrawable)
        val animatorSet = AnimatorSet()
        val animatorWidth = ValueAnimator.ofInt(width, endSize)
        val animatorHeight = ValueAnimator.ofInt(height, endSize)
        val cornerAnimator = ValueAnimator.ofInt(cornerSize, endCornerSize)
        val okIconAnimator = ValueAnimator.ofInt(1, drawableSize)
        val alphaAnimator = ObjectAnimator.ofFloat(findViewById<LinearLayout>(R.id.animator_layout), "alpha", 0f, 1f)
        animatorWidth.duration = ANIMATOR_DURATION.toLong()
        animatorHeight.duration = ANIMATOR_DURATION.toLong()
        cornerAnimator.duration = ANIMATOR_DURATION.toLong()
        alphaAnimator.duration = ANIMATOR_DURATION.toLong()
        okIconAnimator.duration = 100
        // Each update writes into the same animatorParams object and reassigns it to the view so
        // the new width or height triggers a layout pass.
        animatorWidth.addUpdateListener {
            animatorParams.width = it.animatedValue as Int
            findViewById<LinearLayout>(R.id.animator_layout).layoutParams = animatorParams
        }
        animatorHeight.addUpdateListener {
            animatorParams.height = it.animatedValue as Int
            findViewById<LinearLayout>(R.id.animator_layout).layoutParams = animatorParams
        }
        // The same GradientDrawable is changed in place and set again as the background on each
        // frame, so the corners round off as the size shrinks.
        cornerAnimator.addUpdateListener {
            val cornerValue = it.animatedValue as Int
            okDrawable.cornerRadius = cornerValue.toFloat()
            ViewCompat.setBackground(findViewById<LinearLayout>(R.id.animator_layout), okDrawable)
        }
        // The check image is revealed from left to right by cropping its bitmap to a width growing
        // from 1 to drawableSize at full drawableSize height; for example, halfway through, the
        // left half of the image is shown.
        val okCacheDrawable = ContextCompat.getDrawable(context, R.drawable.custom_submit_ok) as BitmapDrawable
        val bitmap = okCacheDrawable.bitmap
        okIconAnimator.addUpdateListener {
            val drawableWidth = it.animatedValue as Int
            val newBitmap = Bitmap.createBitmap(bitmap, 0, 0, drawableWidth, drawableSize)
            findViewById<ImageView>(R.id.ok_icon).setImageBitmap(newBitmap)
            // The animator's last frame delivers exactly drawableSize, so the delayed dismiss is
            // scheduled once, one second after the check is fully drawn.
            if (drawableWidth == drawableSize) {
                findViewById<LinearLayout>(R.id.animator_layout).postDelayed({
                    dismiss()
                }, 1000)
            }
        }
        //速率由快到慢
        animatorSet.play(animatorWidth).with(animatorHeight).with(cornerAnimator).with(alphaAnimator).before(okIconAnimator)
        animatorSet.interpolator = DecelerateInterpolator()
        animatorSet.start()


    }

    // 针对于一般的定制游
    override fun dismiss() {
        // Every close path goes through here: the close icon, the end of the success animation and
        // direct calls. For non-pack-bus requests the slide-out animation is started on the root
        // layout before the dialog is dismissed.
        if (requirementInfo?.itemCustomizeType != requirementInfo?.ITEM_CUSTOMIZE_PACK_BUS) {
            findViewById<RelativeLayout>(R.id.root_layout).startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_to_bottom_out))
        }
        super.dismiss()
    }

    /**
     * 重写显示 针对定制游有简单的动画
     */
    override fun show() {
        // super.show() runs first so the window exists before the `!!`; the custom window
        // animations are set only for non-pack-bus requests, judged by itemCustomizeType.
        super.show()
        if (requirementInfo?.itemCustomizeType != requirementInfo?.ITEM_CUSTOMIZE_PACK_BUS) {
            window!!.setWindowAnimations(R.style.NewUserDialogAnimation)
        }
    }
}
