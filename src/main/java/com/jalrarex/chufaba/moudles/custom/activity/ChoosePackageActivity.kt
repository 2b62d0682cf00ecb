/*
 * Lets the user pick a service package for a custom trip requirement. initData reads the
 * requirement from the intent, requests the visible packages for the requirement's designer, and
 * fills designer or studio details into that requirement. initActivity then builds two ViewPagers
 * over packageList: a card pager bound by TitleAdapter and a detail pager of ChoosePackageFragment
 * pages, each adding a LinkagePagerChangeListener built with the other. Tapping a card updates
 * packageId, requirementInfo and selectedCheckIcon, and submit either posts a reset event or hands
 * the requirement to CommitOrderPresenter. A phone number arriving over EventBus then triggers the
 * presenter's pre-commit step.
 */
package com.jalrarex.chufaba.moudles.custom.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.jalrarex.chufaba.R
import com.jalrarex.chufaba.app.ChufabaApplication
import com.jalrarex.chufaba.model.EventBusModel
import com.jalrarex.chufaba.moudles.custom.dialog.RequirementConfirmIdentifyingCodeDialog
import com.jalrarex.chufaba.moudles.custom.dialog.SubmitRequirementDialog
import com.jalrarex.chufaba.moudles.custom.fragment.ChoosePackageFragment
import com.jalrarex.chufaba.moudles.custom.model.Constants
import com.jalrarex.chufaba.moudles.custom.model.CustomDesignerBaseInfoBean
import com.jalrarex.chufaba.moudles.custom.model.DesignerHomeBean
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean
import com.jalrarex.chufaba.moudles.custom.model.PackageBean
import com.jalrarex.chufaba.moudles.custom.model.SubmitSummaryBean
import com.jalrarex.chufaba.moudles.custom.presenter.CommitOrderPresenter
import com.jalrarex.chufaba.moudles.custom.protocol.BaseHttpQuery
import com.jalrarex.chufaba.moudles.custom.protocol.ServerConfig
import com.jalrarex.chufaba.moudles.custom.protocol.ZnmHttpQuery
import com.jalrarex.chufaba.moudles.custom.utils.LinkagePagerChangeListener
import com.jalrarex.chufaba.moudles.custom.utils.PreferencesUtils
import com.jalrarex.chufaba.moudles.custom.utils.UserManager
import com.jalrarex.chufaba.moudles.custom.utils.ViewBgUtils
import com.jalrarex.chufaba.moudles.custom.view.NetworkImageView
import com.jalrarex.chufaba.moudles.custom.view.ShadowDrawable
import com.jalrarex.chufaba.moudles.setting.WebViewActivity
import com.jalrarex.chufaba.util.ToastUtils
import com.jalrarex.common.utils.AndroidPlatformUtil
import com.jalrarex.common.utils.ConvertUtils
import com.jalrarex.common.utils.FormatterUtils
import com.jalrarex.common.utils.ListUtils
import com.jalrarex.common.utils.SpannableStringUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChoosePackageActivity : BaseProgressActivity() {
    /**
     * Set by getCurrentIndex when the launching packageId matches a loaded package; while true,
     * cards are bound without selectors or click handlers, so nothing can be selected.
     */
    var viewPackage: Boolean = false
    /**
     * Id of the most recently selected package; it keeps its value when a card is deselected, so
     * selectedCheckIcon, not this field, decides whether submit may proceed.
     */
    var packageId: String = ""
    var telNumber: String = ""
    /**
     * Holds only packages whose visible flag is set, in server order; both pager adapters index
     * into it by position, so it must be filled before initActivity attaches them.
     */
    val packageList = ArrayList<PackageBean.DataBean>()
    /**
     * Place ids of requirement entries whose is_subject is not "1"; uncertainDestinationIds holds
     * those whose is_subject is "1".
     */
    private val destinationIds = ArrayList<String?>()
    private val uncertainDestinationIds = ArrayList<String?>()
    /**
     * This and codeDialog are dismissed in onDestroy if still showing.
     */
    var confirmDialog: SubmitRequirementDialog? = null
    var codeDialog: RequirementConfirmIdentifyingCodeDialog? = null
    /**
     * Cleared in every finish and error path of requestDesignerInfo and requestStudioInfo.
     */
    var vouchersLoad: Boolean = false
    /**
     * Check icon view of the currently selected card, or null when none is selected; the submit
     * click refuses to continue while it is null.
     */
    var selectedCheckIcon: ImageView? = null
    /**
     * Read from the destinationInfo extra in initData; stays null when launched with only a
     * packageId.
     */
    var requirementInfo: DestinationBean? = null
    var titlePagerListener: ViewPager.OnPageChangeListener? = null

    companion object {
        fun enter(context: Context, bean: DestinationBean?) {
            val intent = Intent(context, ChoosePackageActivity::class.java)
            intent.putExtra("destinationInfo", bean)
            context.startActivity(intent)
        }

        /**
         * Passes no requirement, so the bottom bar stays hidden; when the id matches a loaded
         * package, the pagers open on it with selection disabled.
         */
        fun enter(context: Context, packageId: String?) {
            val intent = Intent(context, ChoosePackageActivity::class.java)
            intent.putExtra("packageId", packageId)
            context.startActivity(intent)
        }

        /**
         * Same as the requirement overload but also adds an orderId extra.
         */
        fun enter(context: Context, bean: DestinationBean?, orderId: String?) {
            val intent = Intent(context, ChoosePackageActivity::class.java)
            intent.putExtra("destinationInfo", bean)
            intent.putExtra("orderId", orderId)
            context.startActivity(intent)
        }
    }

    override fun getLayoutResId(): Int = R.layout.activity_choose_package_layout

    override fun getViews() {

    }

    /**
     * Relies on initData having set requirementInfo and on packageList already holding the loaded
     * packages; with an empty list both pagers get zero pages and currentIndex is 0.
     */
    override fun initActivity() {
        // Without a requirement the bottom bar is hidden and no submit listener is attached, so
        // the screen only displays packages.
        if (requirementInfo == null) {
            findViewById<View>(R.id.bottom_line).visibility = GONE
            findViewById<LinearLayout>(R.id.bottom_layout).visibility = GONE
        } else {
            // A null data list adds nothing; an entry with a null is_subject goes to
            // destinationIds.
            if (requirementInfo?.data?.indices != null) {
                for (index in requirementInfo?.data?.indices!!) {
                    if ("1" == requirementInfo?.data?.get(index)?.is_subject) {
                        uncertainDestinationIds.add(requirementInfo?.data?.get(index)?.place_id)
                    } else {
                        destinationIds.add(requirementInfo?.data?.get(index)?.place_id)
                    }
                }
            }

            findViewById<TextView>(R.id.submit_text).setOnClickListener {
                if (selectedCheckIcon == null) {
                    ToastUtils.showMessage("请先选择套餐~")
                } else {
                    // A resetPackage extra on the launching intent turns submit into posting the
                    // chosen packageId over EventBus and closing, without creating an order.
                    if (intent?.getBooleanExtra("resetPackage", false) == true) {
                        EventBus.getDefault().post(EventBusModel.ResetPackageEvent(packageId));
                        finish()
                    } else {
                        // The presenter is created once and reused on later taps and by onEvent.
                        if (orderPresenter == null) {
                            orderPresenter = CommitOrderPresenter(this@ChoosePackageActivity, packageId, requirementInfo)
                        }
                        orderPresenter?.startCommitOrder()
                    }
                }
            }
        }

        ShadowDrawable.setShadowDrawable(findViewById<TextView>(R.id.submit_text), ContextCompat.getColor(this, R.color.z1), AndroidPlatformUtil.dpToPx(24), ContextCompat.getColor(this, R.color.z1_40), AndroidPlatformUtil.dpToPx(3), 0, AndroidPlatformUtil.dpToPx(3))

        val pageCount = packageList.size
        // Computed before the adapters are attached, so viewPackage is already set when
        // TitleAdapter binds the cards.
        val currentIndex = getCurrentIndex()
        val offsetPadding = AndroidPlatformUtil.dpToPx(12)
        findViewById<ViewPager>(R.id.title_pager).pageMargin = AndroidPlatformUtil.dpToPx(12)
        findViewById<ViewPager>(R.id.title_pager).adapter = TitleAdapter()
        // Setting the limit to the page count keeps every card instantiated, so a selected check
        // icon view is not destroyed and re-inflated while swiping, which would lose its selected
        // state.
        findViewById<ViewPager>(R.id.title_pager).offscreenPageLimit = pageCount
        findViewById<ViewPager>(R.id.title_pager).setCurrentItem(currentIndex)
        // Listeners are added in both directions: here for the title pager and below for the
        // fragment pager, each built from itself and the other pager.
        findViewById<ViewPager>(R.id.title_pager).addOnPageChangeListener(LinkagePagerChangeListener(findViewById<ViewPager>(R.id.title_pager), findViewById<ViewPager>(R.id.fragment_pager)))

        findViewById<ViewPager>(R.id.fragment_pager).pageMargin = offsetPadding
        findViewById<ViewPager>(R.id.fragment_pager).adapter = FragmentAdapter(this.supportFragmentManager)
        findViewById<ViewPager>(R.id.fragment_pager).offscreenPageLimit = pageCount
        findViewById<ViewPager>(R.id.fragment_pager).setCurrentItem(currentIndex)
        findViewById<ViewPager>(R.id.fragment_pager).addOnPageChangeListener(LinkagePagerChangeListener(findViewById<ViewPager>(R.id.fragment_pager), findViewById<ViewPager>(R.id.title_pager)))
    }

    /**
     * 获取当前定位的index，没有匹配到传递进来的packageId时为0
     */
    private fun getCurrentIndex(): Int {
        // The return inside forEach is a non-local return from this function because forEach is
        // inline. Example: ids "1","2","3" with extra "2" returns 1 and sets viewPackage; a null
        // or unmatched extra returns 0 and leaves viewPackage unchanged.
        val packageId = intent?.getStringExtra("packageId")
        packageList.forEach { bean ->
            if (packageId != null && packageId == bean.id) {
                viewPackage = true
                return packageList.indexOf(bean)
            }
        }
        return 0
    }

    /**
     * Creates a new ChoosePackageFragment for each position from packageList; the page count
     * follows the list size.
     */
    inner class FragmentAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            return ChoosePackageFragment.newInstance(packageList[position])
        }

        override fun getCount(): Int {
            return packageList.size
        }

    }

    override fun initData() {
        super.initData()
        setNavigationTitle("选择服务套餐")
        // The query object is built first; its request is sent only after requirementInfo and
        // designerId are resolved below.
        val packageQuery = ZnmHttpQuery(this, PackageBean::class.java, object : BaseHttpQuery.OnQueryFinishListener<PackageBean> {
            override fun onFinish(bean: PackageBean?) {
                if (bean != null && bean.code == 1 && !ListUtils.isEmpty(bean.data)) {
                    packageList.addAll(bean.data.filter { it.visible })
                    // MSG_LOAD_FINISH is passed whenever code is 1 and data is non-empty, even if the visible
                    // filter leaves packageList empty. MSG_LOAD_EMPTY covers a null bean, another code, or
                    // empty data. MSG_LOAD_FAILURE covers a transport error.
                    notifyLoadFinish(MSG_LOAD_FINISH)
                } else {
                    notifyLoadFinish(MSG_LOAD_EMPTY)
                }
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                notifyLoadFinish(MSG_LOAD_FAILURE)
            }

        })

        // A missing extra, or one of another type, yields null through the safe cast instead of
        // throwing.
        requirementInfo = intent.getSerializableExtra("destinationInfo") as? DestinationBean
        // Any designer_id that stringToInt does not turn into a positive number, for example "0"
        // or null, gives an empty id. The pricing URL then carries an empty designer_id, and
        // requestDesignerInfo skips its request.
        val designerId = if (ConvertUtils.stringToInt(requirementInfo?.designer_id) > 0) requirementInfo?.designer_id else ""
        packageQuery.doGetQuery(ServerConfig.urlWithSuffix("/triporder/pricing?designer_id=" + designerId))
        if (requirementInfo != null) {
            // A brand customization of the pack-bus item type that has route info takes its
            // summary from the studio; every other requirement takes designer details.
            if (requirementInfo?.itemCustomizeType == requirementInfo?.ITEM_CUSTOMIZE_PACK_BUS && requirementInfo?.customizeType == requirementInfo?.CUSTOMIZE_BRAND && requirementInfo?.routeInfoBean != null) {
                requestStudioInfo(requirementInfo?.routeInfoBean?.studio_id)
            } else {
                requestDesignerInfo(designerId)
            }
        }
    }

    /**
     * Copies name, image, service price, level fields and grade icon onto
     * requirementInfo.designerBean, creating it when absent. The summary is copied only for the
     * pack-bus item type. Unlike requestStudioInfo, it never calls notifyLoadFinish.
     */
    private fun requestDesignerInfo(designerId: String?) {
        if (!TextUtils.isEmpty(designerId)) {
            ZnmHttpQuery(this, CustomDesignerBaseInfoBean::class.java, object : BaseHttpQuery.OnQueryFinishListener<CustomDesignerBaseInfoBean> {
                override fun onFinish(bean: CustomDesignerBaseInfoBean) {
                    if (bean.data != null && bean.code == 1) {
                        val data = bean.data
                        if (requirementInfo?.designerBean == null) {
                            requirementInfo?.designerBean = DesignerHomeBean.DesignerHomeItemBean()
                        }
                        requirementInfo?.designerBean?.name = data.realname
                        requirementInfo?.designerBean?.image = data.designer_icon
                        requirementInfo?.designerBean?.service_price = data.designer_type?.service_price
                        requirementInfo?.designerBean?.level = data.designer_type?.designer_type
                        requirementInfo?.designerBean?.level_name = data.designer_type?.designer_title
                        requirementInfo?.designerBean?.level_icon = data.grade_icon
                        if (requirementInfo?.itemCustomizeType == requirementInfo?.ITEM_CUSTOMIZE_PACK_BUS) {
                            requirementInfo?.summary = data.studio_summary
                        }
                        vouchersLoad = false
                    } else {
                        vouchersLoad = false
                    }
                }

                override fun onError(errorCode: Int, errorMessage: String?) {
                    vouchersLoad = false
                }

            }).doGetQuery(ServerConfig.urlWithSuffix(String.format("designerapi/baseInfo?user_id=%s", designerId)))
        }
    }

    /**
     * Re-checks the pack-bus type and a non-empty studio id. On success, the response data becomes
     * requirementInfo.summary and completion is reported, so in this branch notifyLoadFinish is
     * called here as well as by the package query.
     */
    private fun requestStudioInfo(studioId: String?) {
        if (requirementInfo?.itemCustomizeType == requirementInfo?.ITEM_CUSTOMIZE_PACK_BUS && !TextUtils.isEmpty(studioId)) {
            ZnmHttpQuery(this, SubmitSummaryBean::class.java, object : BaseHttpQuery.OnQueryFinishListener<SubmitSummaryBean> {
                override fun onFinish(bean: SubmitSummaryBean) {
                    vouchersLoad = false
                    requirementInfo?.summary = bean.data
                    notifyLoadFinish(MSG_LOAD_FINISH)
                }

                override fun onError(errorCode: Int, errorMessage: String?) {
                    vouchersLoad = false
                    notifyLoadFinish(MSG_LOAD_FAILURE)
                }

            }).doGetQuery(ServerConfig.urlWithSuffix(String.format("designerStudio/homeData?id=%s", studioId)))
        }
    }

    /**
     * 创建单次定制需求订单
     */
    var orderPresenter: CommitOrderPresenter? = null

    /**
     * The inflated view is returned as the page key, so isViewFromObject matches a page by
     * comparing the view with that key.
     */
    inner class TitleAdapter : PagerAdapter() {
        override fun isViewFromObject(view: View, any: Any): Boolean {
            return view == any
        }

        override fun getCount(): Int {
            return packageList.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val itemView: View = View.inflate(this@ChoosePackageActivity, R.layout.item_package_header_tab_layout, null)
            val itemData = packageList[position]
            setItemData(itemView, itemData)
            container.addView(itemView)
            // The container's layout height is set to 132dp again on every instantiation.
            container.getLayoutParams().height = AndroidPlatformUtil.dpToPx(132)
            return itemView
        }

        override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
            container.removeView(any as View)
        }

        private fun setItemData(itemView: View, bean: PackageBean.DataBean) {
            itemView.findViewById<TextView>(R.id.price_text).text = bean.day_price
            itemView.findViewById<TextView>(R.id.package_type_text).text = bean.name
            // A null remark falls back to a default description.
            itemView.findViewById<TextView>(R.id.package_desc_text).text = bean.remark ?: "定制师 + 预定顾问 2v1服务"
            ChufabaApplication.setFontApe(itemView.findViewById(R.id.money_sign_text))
            ChufabaApplication.setFontApe(itemView.findViewById(R.id.price_text))

            if (bean.enable) {
                // Only the first package gets the free presentation, and only when the
                // key_is_target_user preference is true; with no stored value the default is true
                // for a logged-out user. Example: a logged-out user with no stored preference sees
                // price "0" with the old price struck through on position 0.
                var showActivityIcon = packageList.indexOf(bean) == 0 && PreferencesUtils.getBoolean("key_is_target_user", !UserManager.getInstance(applicationContext).isLogin)
                if (showActivityIcon) {
                    itemView.findViewById<TextView>(R.id.price_text).text = "0"
                    itemView.findViewById<View>(R.id.delete_line).visibility = VISIBLE
                    itemView.findViewById<LinearLayout>(R.id.old_price_layout).visibility = VISIBLE
                    itemView.findViewById<NetworkImageView>(R.id.free_customize_icon).visibility = VISIBLE
                    // Loads the icon from the string stored under key_free_customize_bubble_icon;
                    // tapping the icon opens the free customize web page.
                    itemView.findViewById<NetworkImageView>(R.id.free_customize_icon).displayImage(PreferencesUtils.getString("key_free_customize_bubble_icon"))
                    itemView.findViewById<NetworkImageView>(R.id.free_customize_icon).setOnClickListener {
                        WebViewActivity.startFreeCustomize(this@ChoosePackageActivity.mContext)
                    }
                } else {
                    itemView.findViewById<View>(R.id.delete_line).visibility = GONE
                    itemView.findViewById<LinearLayout>(R.id.old_price_layout).visibility = GONE
                    itemView.findViewById<NetworkImageView>(R.id.free_customize_icon).visibility = GONE
                }
                itemView.findViewById<ImageView>(R.id.not_support_icon).visibility = GONE
                // In view-only mode the check icon gets no selector and the card gets no click
                // handler.
                if (!viewPackage) {
                    ViewBgUtils.setSelectorBg(this@ChoosePackageActivity.mContext, itemView.findViewById<ImageView>(R.id.check_icon), android.R.attr.state_selected, intArrayOf(R.drawable.package_unselected_icon, R.drawable.package_selected_icon))
                    itemView.findViewById<RelativeLayout>(R.id.base_layout).setOnClickListener {
                        // Only one card can be selected: another card's icon is cleared first,
                        // then this one toggles, so a second tap on the same card deselects it.
                        if (selectedCheckIcon != null && selectedCheckIcon != itemView.findViewById<ImageView>(R.id.check_icon)) {
                            selectedCheckIcon?.isSelected = false
                        }
                        itemView.findViewById<ImageView>(R.id.check_icon).isSelected = !itemView.findViewById<ImageView>(R.id.check_icon).isSelected
                        if (itemView.findViewById<ImageView>(R.id.check_icon).isSelected) {
                            packageId = bean.id
                            requirementInfo?.packageId = bean.id
                            requirementInfo?.packageName = bean.name
                            // packagePrice keeps bean.day_price even when the card shows 0; only
                            // the summary text below uses the zero price.
                            requirementInfo?.packagePrice = bean.day_price
                            selectedCheckIcon = itemView.findViewById<ImageView>(R.id.check_icon)
                            findViewById<TextView>(R.id.hint_text).visibility = GONE
                            findViewById<TextView>(R.id.desc_text).visibility = VISIBLE
                            val actualPrice = if (showActivityIcon) "0" else bean.day_price
                            val message = StringBuilder().append("已选择 ").append(bean.name).append(" (").append(FormatterUtils.formatPrice(actualPrice)).append("/天)")
                            // The bold span starts at index 3, the space after the three-character
                            // prefix, and ends at length - 3, so the package name and formatted
                            // price are bold and the trailing "/天)" is not.
                            SpannableStringUtils.setText(findViewById<TextView>(R.id.desc_text), message, SpannableStringUtils.TYPE_STYLE, Typeface.BOLD, 3, message.length - 3)
                        } else {
                            findViewById<TextView>(R.id.hint_text).visibility = VISIBLE
                            findViewById<TextView>(R.id.desc_text).visibility = GONE
                            selectedCheckIcon = null
                        }
                    }
                }
            } else {
                // Disabled packages show the not-supported icon, get no click handler, and have
                // their base layout disabled below.
                itemView.findViewById<ImageView>(R.id.not_support_icon).visibility = VISIBLE
                itemView.findViewById<View>(R.id.delete_line).visibility = GONE
                itemView.findViewById<LinearLayout>(R.id.old_price_layout).visibility = GONE
                itemView.findViewById<NetworkImageView>(R.id.free_customize_icon).visibility = GONE
            }

            //标签
            when (ConvertUtils.stringToInt(bean.id)) {
                Constants.PackageConstants.PACKAGE_TYPE_AWESOME -> {
                    if (bean.enable) {
                        itemView.findViewById<ImageView>(R.id.label_icon).visibility = VISIBLE
                        itemView.findViewById<ImageView>(R.id.label_icon).setImageResource(R.drawable.comment_best_icon)
                    }
                    itemView.findViewById<ImageView>(R.id.bg_image).setImageResource(R.drawable.package_awesome_bg)
                }
                Constants.PackageConstants.PACKAGE_TYPE_STANDARD -> {
                    if (bean.enable) {
                        itemView.findViewById<ImageView>(R.id.label_icon).visibility = VISIBLE
                        itemView.findViewById<ImageView>(R.id.label_icon).setImageResource(R.drawable.most_popular_icon)
                    }
                    itemView.findViewById<ImageView>(R.id.bg_image).setImageResource(R.drawable.package_common_bg)
                }
                else -> {
                    itemView.findViewById<ImageView>(R.id.bg_image).setImageResource(R.drawable.package_common_bg)
                }
            }

            val baseBgLayout = itemView.findViewById<RelativeLayout>(R.id.base_layout)
            setBgColor(bean, baseBgLayout)
            itemView.findViewById<RelativeLayout>(R.id.base_layout).setEnabled(bean.enable)
        }

        /**
         * Disabled cards get a solid rounded shape. Enabled cards of the four listed type ids get
         * a left-to-right gradient with 16dp corners. Other enabled ids keep whatever background
         * the layout gives them.
         */
        private fun setBgColor(bean: PackageBean.DataBean, itemView: View) {
            val cornerRadius = AndroidPlatformUtil.dpToPx(16)
            if (!bean.enable) {
                ViewBgUtils.setShapeBg(itemView, GradientDrawable.RECTANGLE, ContextCompat.getColor(this@ChoosePackageActivity.mContext, R.color.b4), cornerRadius)
            } else {
                var bgColor: IntArray = when (ConvertUtils.stringToInt(bean.id)) {
                    Constants.PackageConstants.PACKAGE_TYPE_FIND -> intArrayOf(Color.parseColor("#c6ccac"), Color.parseColor("#9fb296"))
                    Constants.PackageConstants.PACKAGE_TYPE_BASE -> intArrayOf(Color.parseColor("#70e095"), Color.parseColor("#33cc99"))
                    Constants.PackageConstants.PACKAGE_TYPE_STANDARD -> intArrayOf(Color.parseColor("#70e1ca"), ContextCompat.getColor(this@ChoosePackageActivity.mContext, R.color.z1))
                    Constants.PackageConstants.PACKAGE_TYPE_AWESOME -> intArrayOf(Color.parseColor("#f5d431"), ContextCompat.getColor(this@ChoosePackageActivity.mContext, R.color.t1))
                    else -> intArrayOf()
                }
                if (bgColor.isNotEmpty()) {
                    //设置渐变色
                    ViewBgUtils.setShapeBg(itemView, GradientDrawable.RECTANGLE, GradientDrawable.Orientation.LEFT_RIGHT, bgColor, cornerRadius)
                }
            }
        }
    }

    /**
     * Runs on the main thread. It stores the phone number and, after 300ms, calls preCommitOrder;
     * the safe call does nothing if no presenter has been created yet.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EventBusModel.SubmitOrderPhoneNum) {
        telNumber = event.phone
        Handler().postDelayed({
            orderPresenter?.preCommitOrder()
        }, 300)

    }

    /**
     * Dismisses whichever of the two dialogs is still showing after the base class has handled
     * destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (confirmDialog != null && confirmDialog!!.isShowing) {
            confirmDialog!!.dismiss()
        }
        if (codeDialog != null && codeDialog!!.isShowing) {
            codeDialog!!.dismiss()
        }
    }
}
