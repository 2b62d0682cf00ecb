/*
 * Builds the screen for submitting a custom trip requirement from a DestinationBean passed in the
 * launching intent. initData reads the bean and fills the service list. It then fetches either
 * studio or designer details into the bean, or reports a finished load at once; each path ends in
 * notifyLoadFinish with a status. initActivity reads the bean to choose the provider card, grade
 * label, price and process image, binds the service grid and, for free-walker designers, requests
 * the best voucher. The vouchersLoad flag marks a voucher refresh so the view setup is not
 * repeated, and the next button hands submission to CommitOrderPresenter.
 */
package com.jalrarex.chufaba.moudles.custom.activity

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.jalrarex.chufaba.R
import com.jalrarex.chufaba.app.ChufabaApplication
import com.jalrarex.chufaba.moudles.custom.adapter.BaseCommonAdapter
import com.jalrarex.chufaba.moudles.custom.adapter.BaseViewHolder
import com.jalrarex.chufaba.moudles.custom.dialog.RequirementConfirmIdentifyingCodeDialog
import com.jalrarex.chufaba.moudles.custom.dialog.SubmitRequirementDialog
import com.jalrarex.chufaba.moudles.custom.model.Constants
import com.jalrarex.chufaba.moudles.custom.model.CustomDesignerBaseInfoBean
import com.jalrarex.chufaba.moudles.custom.model.CustomizeTitleBean
import com.jalrarex.chufaba.moudles.custom.model.DesignerHomeBean
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean
import com.jalrarex.chufaba.moudles.custom.model.StudioDetailBean
import com.jalrarex.chufaba.moudles.custom.model.VouchersMaxBean
import com.jalrarex.chufaba.moudles.custom.presenter.CommitOrderPresenter
import com.jalrarex.chufaba.moudles.custom.protocol.BaseHttpQuery
import com.jalrarex.chufaba.moudles.custom.protocol.ServerConfig
import com.jalrarex.chufaba.moudles.custom.protocol.ZnmHttpQuery
import com.jalrarex.chufaba.moudles.custom.utils.CountDownTimerUtils
import com.jalrarex.chufaba.moudles.custom.view.ChooseCustomizeTitleLayout
import com.jalrarex.chufaba.moudles.custom.view.GridViewForScrollview
import com.jalrarex.chufaba.moudles.custom.view.NetworkImageView
import com.jalrarex.chufaba.moudles.custom.view.StarRatingBar
import com.jalrarex.common.utils.AndroidPlatformUtil
import com.jalrarex.common.utils.ConvertUtils
import com.jalrarex.common.utils.ListUtils
import java.util.ArrayList
import java.util.LinkedHashMap

class CustomizeRequirementSubmitActivity : BaseProgressActivity() {

    /**
     * Created on the first tap of the next button and reused for every later tap, so all
     * submissions share one presenter built with the same destinationBean.
     */
    private var orderPresenter: CommitOrderPresenter? = null
    /**
     * Assigned only in initData from the "destinationBean" intent extra; the network callbacks and
     * initActivity write to and read from this one object, so it carries the fetched summary,
     * designer data and voucher value between them.
     */
    lateinit var destinationBean: DestinationBean
    /**
     * Place ids from destinationBean.data whose is_subject is not "1"; filled in initActivity only
     * while vouchersLoad is false.
     */
    private val destinationIDs = ArrayList<String>()
    /**
     * Place ids from destinationBean.data whose is_subject equals "1", collected in the same pass
     * as destinationIDs.
     */
    private val undestinationIDs = ArrayList<String>()
    /**
     * True only after a voucher response arrives; initActivity skips its whole view-building block
     * while it is true, so a rerun after the voucher refresh neither adds the place ids again nor
     * starts another voucher request. Each load callback in initData and requestStudioBaseInfo
     * sets it back to false.
     */
    var vouchersLoad = false

    /**
     * Service cards for the grid; initBaseData appends to it without clearing, so each call adds
     * another full set of entries.
     */
    var mServiceList = mutableListOf<CustomizeTitleBean>()

    /**
     * Neither dialog is assigned in this class; onDestroy dismisses whichever one is showing.
     */
    var submitDialog: SubmitRequirementDialog? = null
    var codeDialog: RequirementConfirmIdentifyingCodeDialog? = null
    /**
     * Key passed to CountDownTimerUtils when removing a countdown callback; while it is empty,
     * onDestroy removes nothing.
     */
    var telNumber = ""

    override fun initData() {
        setNavigationTitle("提交定制需求")
        // Without this extra the lateinit property stays unset, and the first read of it in
        // initBaseData throws UninitializedPropertyAccessException.
        if (intent.getSerializableExtra("destinationBean") != null) {
            destinationBean = intent.getSerializableExtra("destinationBean") as DestinationBean
        }

        // Must follow the assignment above because initBaseData reads the item customize type from
        // destinationBean.
        initBaseData()

        // Three paths: a brand pack-bus item with route info loads studio data, a positive
        // designer_id loads designer data, and anything else reports MSG_LOAD_FINISH at once with no request.
        if (destinationBean.getItemCustomizeType() == destinationBean.ITEM_CUSTOMIZE_PACK_BUS
                && destinationBean.customizeType == destinationBean.CUSTOMIZE_BRAND
                && destinationBean.routeInfoBean != null) {
            // The studio request finishes the load itself by replacing destinationBean.summary, so
            // in this path the designer request below is never made.
            requestStudioBaseInfo(destinationBean.routeInfoBean.studio_id)
        } else if (ConvertUtils.stringToInt(destinationBean.designer_id) > 0) {
            // Designer path: a response with code 1 and non-null data copies the designer fields
            // into destinationBean and reports MSG_LOAD_FINISH. Any other response reports
            // MSG_LOAD_EMPTY, and a transport error reports MSG_LOAD_FAILURE.
            val httpQuery = ZnmHttpQuery(this, CustomDesignerBaseInfoBean::class.java, object : BaseHttpQuery.OnQueryFinishListener<CustomDesignerBaseInfoBean> {
                override fun onFinish(bean: CustomDesignerBaseInfoBean) {
                    if (bean.data != null && bean.code == 1) {
                        val designerData = bean.data
                        // Created on demand so the copies below have a target when the intent
                        // carried no designer object.
                        if (destinationBean.designerBean == null) {
                            destinationBean.designerBean = DesignerHomeBean.DesignerHomeItemBean()
                        }
                        destinationBean.designerBean.name = designerData.realname
                        destinationBean.designerBean.image = designerData.designer_icon
                        // These three fields use safe calls, so a response without designer_type
                        // leaves price, level and level_name null rather than failing.
                        destinationBean.designerBean.service_price = designerData.designer_type?.service_price
                        destinationBean.designerBean.level = designerData.designer_type?.designer_type
                        destinationBean.designerBean.level_name = designerData.designer_type?.designer_title
                        destinationBean.designerBean.level_icon = designerData.grade_icon
                        if (destinationBean.getItemCustomizeType() == destinationBean.ITEM_CUSTOMIZE_PACK_BUS) {
                            // For pack-bus items the studio summary from the designer response
                            // feeds the brand card that initActivity shows when summary is
                            // non-null.
                            destinationBean.summary = designerData.studio_summary
                        }
                        // Reset in every outcome so initActivity builds the views for this fresh
                        // load instead of treating it as a voucher refresh.
                        vouchersLoad = false
                        notifyLoadFinish(MSG_LOAD_FINISH)
                    } else {
                        vouchersLoad = false
                        notifyLoadFinish(MSG_LOAD_EMPTY)
                    }
                }

                override fun onError(errorCode: Int, message: String?) {
                    vouchersLoad = false
                    notifyLoadFinish(MSG_LOAD_FAILURE)
                }
            })
            // The designer_id string is placed into the query unchanged through %s.
            httpQuery.doGetQuery(ServerConfig.urlWithSuffix(String.format("designerapi/baseInfo?user_id=%s", destinationBean.designer_id)))
        } else {
            notifyLoadFinish(MSG_LOAD_FINISH)
        }
    }

    /**
     * 获取代金券
     */
    fun requestVouchers(money: String) {
        // LinkedHashMap keeps the parameters in insertion order: order_type first, then price.
        val paramMap = LinkedHashMap<String, String>()
        paramMap["order_type"] = "trip"
        // Gets the designer's service_price string as passed from initActivity, for example "300".
        paramMap["price"] = money

        val httpQuery = ZnmHttpQuery(this, VouchersMaxBean::class.java, object : BaseHttpQuery.OnQueryFinishListener<VouchersMaxBean> {

            override fun onFinish(t: VouchersMaxBean?) {
                // Set before the notification so that, if initActivity runs again in response, it
                // skips rebuilding the views.
                vouchersLoad = true
                if (t?.data != null) {
                    destinationBean.vouchersMax = t.data.voucher_value
                } else {
                    // A response without data clears any earlier voucher value instead of keeping
                    // it.
                    destinationBean.vouchersMax = ""
                }
                // Reports MSG_REFRESH_FINISH, not a load status, keeping the voucher result apart
                // from the first page load.
                notifyLoadFinish(MSG_REFRESH_FINISH)
            }

            override fun onError(errorCode: Int, message: String?) {
                // On a transport error only vouchersMax is cleared; vouchersLoad is left unchanged
                // and no load status is reported.
                destinationBean.vouchersMax = ""
            }
        })

        httpQuery.doPostQuery(ServerConfig.urlWithSuffix("userapi/voucherBestUseWay"), paramMap)
    }

    /**
     * Runs only for pack-bus items with a non-empty studio id; when either check fails, no request
     * is made and no load status is reported. Unlike the designer request, a reply without code 1
     * or data reports MSG_LOAD_FAILURE rather than MSG_LOAD_EMPTY.
     */
    private fun requestStudioBaseInfo(id: String) {
        if (destinationBean.getItemCustomizeType() == destinationBean.ITEM_CUSTOMIZE_PACK_BUS
                && !TextUtils.isEmpty(id)) {
            val httpQuery = ZnmHttpQuery(this, StudioDetailBean::class.java, object : BaseHttpQuery.OnQueryFinishListener<StudioDetailBean> {
                override fun onFinish(bean: StudioDetailBean) {
                    vouchersLoad = false
                    if (bean.code == 1 && bean.data != null) {
                        destinationBean.summary = bean.data.summary
                        notifyLoadFinish(MSG_LOAD_FINISH)
                    } else {
                        notifyLoadFinish(MSG_LOAD_FAILURE)
                    }
                }

                override fun onError(errorCode: Int, message: String?) {
                    vouchersLoad = false
                    notifyLoadFinish(MSG_LOAD_FAILURE)
                }
            })
            httpQuery.doGetQuery(ServerConfig.urlWithSuffix(String.format("designerStudio/homeData?id=%s", id)))

        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_customize_requirement_submit
    }

    override fun initActivity() {
        // Runs on every call, before the vouchersLoad check, so the next button's title color is
        // set even on a voucher refresh.
        findViewById<ChooseCustomizeTitleLayout>(R.id.customize_requirement_submit_next).setTitleColor(resources.getColor(R.color.b1))

        if (destinationBean != null) {

            if (!vouchersLoad) {
                // Sorts each place by its is_subject flag; an empty or null list leaves both id
                // lists unchanged.
                if (!ListUtils.isEmpty(destinationBean.data)) {
                    for (i in destinationBean.data.indices) {
                        if ("1" == destinationBean.data.get(i).is_subject) {
                            undestinationIDs.add(destinationBean.data.get(i).place_id)
                        } else {
                            destinationIDs.add(destinationBean.data.get(i).place_id)
                        }
                    }
                }
                if (destinationBean.getItemCustomizeType() == destinationBean.ITEM_CUSTOMIZE_PACK_BUS) {
                    if (destinationBean.getCustomizeType() == destinationBean.CUSTOMIZE_BRAND) {
                        // A non-null summary, from the studio or designer request, selects the
                        // branded card; without one the generic pack-bus provider card and label
                        // are shown.
                        if (destinationBean.summary != null) {
                            val summary = destinationBean.summary

                            findViewById<RelativeLayout>(R.id.customize_requirement_submit_pack_rv).visibility = View.VISIBLE
                            findViewById<RelativeLayout>(R.id.customize_requirement_submit_pack_brand_layout).visibility = View.VISIBLE
                            findViewById<NetworkImageView>(R.id.customize_requirement_submit_pack_brand_icon).displayImage(summary.brand_icon)
                            findViewById<TextView>(R.id.customize_requirement_submit_pack_brand_title).text = summary.brand_name
                            findViewById<TextView>(R.id.customize_requirement_submit_pack_brand_desc).text = summary.slogan
                            findViewById<StarRatingBar>(R.id.comment_rating_bar).rating = ConvertUtils.stringToFloat(summary.avg_star_num)

                            // good_appraise_rate is treated as a fraction: "0.956" becomes 95.6
                            // and is shown as "95.60%".
                            findViewById<TextView>(R.id.comment_value_text).text = String.format("%.2f", ConvertUtils.stringToFloat(summary.good_appraise_rate) * 100) + "%"
                            ChufabaApplication.setFontApe(findViewById<TextView>(R.id.comment_value_text))

                            findViewById<ChooseCustomizeTitleLayout>(R.id.customize_requirement_submit_next).setTitleTypeText(summary.brand_name)
                        } else {
                            findViewById<RelativeLayout>(R.id.customize_requirement_submit_pack_rv).visibility = View.VISIBLE
                            findViewById<RelativeLayout>(R.id.customize_requirement_submit_pack_layout).visibility = View.VISIBLE
                            findViewById<ChooseCustomizeTitleLayout>(R.id.customize_requirement_submit_next).setTitleTypeText("包车游服务商")
                        }

                    } else if (destinationBean.getCustomizeType() == destinationBean.CUSTOMIZE_DESIGNER) {
                        if (destinationBean.summary != null) {
                            val summary = destinationBean.summary

                            // The designer card here always shows the fixed brand-designer label
                            // in the b6 color, whatever the designer's own level. The brand icon
                            // and name come from the summary.
                            findViewById<TextView>(R.id.customize_requirement_submit_designer_title).text = "服务提供方："
                            findViewById<RelativeLayout>(R.id.customize_requirement_submit_invite_rv).visibility = View.VISIBLE

                            // Reads designerBean without a null check, so this branch needs it
                            // set, either by the intent or by the designer request in initData. A
                            // designer-type item with a null summary shows no provider card at
                            // all.
                            findViewById<NetworkImageView>(R.id.customize_requirement_submit_designer_icon).displayImage(destinationBean.designerBean.image)
                            findViewById<TextView>(R.id.customize_requirement_submit_designer_name).text = destinationBean.designerBean.name
                            findViewById<NetworkImageView>(R.id.customize_requirement_submit_designer_grade_iv).displayImage("", R.drawable.designer_level_gray_icon, R.drawable.designer_level_gray_icon)
                            findViewById<TextView>(R.id.customize_requirement_submit_designer_grade_tv).text = "品牌定制师"
                            findViewById<TextView>(R.id.customize_requirement_submit_designer_grade_tv).setTextColor(resources.getColor(R.color.b6))

                            findViewById<LinearLayout>(R.id.customize_requirement_submit_brand_layout).visibility = View.VISIBLE
                            findViewById<NetworkImageView>(R.id.customize_requirement_submit_brand_icon).displayImage(destinationBean.summary.brand_icon)
                            findViewById<TextView>(R.id.customize_requirement_submit_brand_title).text = summary.brand_name

                            findViewById<ChooseCustomizeTitleLayout>(R.id.customize_requirement_submit_next).setTitleTypeText(destinationBean.designerBean.name)
                        }

                    } else if (destinationBean.getCustomizeType() == destinationBean.CUSTOMIZE_NORMAL) {
                        findViewById<RelativeLayout>(R.id.customize_requirement_submit_pack_rv).visibility = View.VISIBLE
                        findViewById<RelativeLayout>(R.id.customize_requirement_submit_pack_layout).visibility = View.VISIBLE
                        findViewById<ChooseCustomizeTitleLayout>(R.id.customize_requirement_submit_next).setTitleTypeText("包车游服务商")
                    }

                    // Pack-bus items always get the pack process image, whichever customize type
                    // was matched above.
                    findViewById<ImageView>(R.id.customize_requirement_submit_service_procedure_iv).setImageResource(R.drawable.custom_pack_step)

                } else {
                    // Only free-walker items with a designer get a provider card and a voucher
                    // request. Any other item type falls through to the free process image alone.
                    if (destinationBean.getItemCustomizeType() == destinationBean.ITEM_CUSTOMIZE_FREE_WALKER) {
                        if (destinationBean.designerBean != null) {
                            val designer = destinationBean.designerBean

                            if (destinationBean.getCustomizeType() == destinationBean.CUSTOMIZE_NORMAL) {
                                findViewById<RelativeLayout>(R.id.customize_requirement_submit_free_rv).visibility = View.VISIBLE
                                // The grade row follows service_type: Znm designers take icon and
                                // title from auth_type, brand designers get the gray icon and
                                // fixed label, and any other service_type keeps the layout's
                                // default grade views.
                                if(Constants.DesignerConstants.isZnmDesigner(designer.service_type)){
                                    findViewById<NetworkImageView>(R.id.customize_requirement_submit_designer_gradle_icon).setImageResource(Constants.DesignerConstants.getDesignerIcon(designer.auth_type))
                                    findViewById<TextView>(R.id.customize_requirement_submit_designer_gradle_name).text = Constants.DesignerConstants.getDesignerType(designer.auth_type)
                                }else if(Constants.DesignerConstants.isBrandDesigner(designer.service_type)){
                                    findViewById<NetworkImageView>(R.id.customize_requirement_submit_designer_gradle_icon).setImageResource(R.drawable.designer_level_gray_icon)
                                    findViewById<TextView>(R.id.customize_requirement_submit_designer_gradle_name).text = "品牌定制师"
                                }
                                // Plain string concatenation, so a price of "300" shows "300 /天";
                                // a null price shows "null /天".
                                findViewById<TextView>(R.id.customize_requirement_submit_designer_gradle_day_total_tv).text = designer.service_price + " /天"
                                findViewById<ChooseCustomizeTitleLayout>(R.id.customize_requirement_submit_next).setTitleTypeText(designer.level_name)
                            } else {
                                // Non-normal customize types show the invite card with avatar,
                                // name and daily price, and use the designer's name as the next
                                // button title instead of level_name.
                                findViewById<RelativeLayout>(R.id.customize_requirement_submit_invite_rv).visibility = View.VISIBLE
                                findViewById<RelativeLayout>(R.id.customize_requirement_submit_desinger_money_layout).visibility = View.VISIBLE

                                findViewById<NetworkImageView>(R.id.customize_requirement_submit_designer_icon).displayImage(designer.image)
                                if(Constants.DesignerConstants.isZnmDesigner(designer.service_type)){
                                    findViewById<NetworkImageView>(R.id.customize_requirement_submit_designer_grade_iv).setImageResource(Constants.DesignerConstants.getDesignerIcon(designer.auth_type))
                                    findViewById<TextView>(R.id.customize_requirement_submit_designer_grade_tv).text = Constants.DesignerConstants.getDesignerType(designer.auth_type)
                                }else if(Constants.DesignerConstants.isBrandDesigner(designer.service_type)){
                                    findViewById<NetworkImageView>(R.id.customize_requirement_submit_designer_grade_iv).setImageResource(R.drawable.designer_level_gray_icon)
                                    findViewById<TextView>(R.id.customize_requirement_submit_designer_grade_tv).text = "品牌定制师"
                                }
                                findViewById<TextView>(R.id.customize_requirement_submit_designer_name).text = designer.name
                                findViewById<TextView>(R.id.customize_requirement_submit_day_total_tv).text = designer.service_price + " /天"

                                findViewById<ChooseCustomizeTitleLayout>(R.id.customize_requirement_submit_next).setTitleTypeText(designer.name)
                            }
                            // The voucher lookup needs the daily price; when service_price is null
                            // no voucher is requested and vouchersLoad stays false.
                            designer.service_price?.let { requestVouchers(it) }
                        }
                    }
                    // Shown for every non-pack-bus item, including those where no designer card
                    // was built.
                    findViewById<ImageView>(R.id.customize_requirement_submit_service_procedure_iv).setImageResource(R.drawable.custom_free_step)
                }

                val gridView = findViewById<GridViewForScrollview>(R.id.customize_requirement_submit_service_grid_view)
                gridView.adapter = object : BaseCommonAdapter<CustomizeTitleBean>(this, mServiceList, R.layout.item_customize_requirement_submit_service_grid) {
                    override fun convert(holder: BaseViewHolder?, bean: CustomizeTitleBean?) {
                        // Each cell's height is three quarters of half the screen width minus 60:
                        // a width of 1080 gives viewW 480 and viewH 360. Only the height is
                        // applied, and the cell width matches the parent.
                        val viewW = (AndroidPlatformUtil.getDeviceScreenWidth() / 2 - 60).toFloat()
                        var viewH = viewW * 3 / 4
                        holder!!.setLayoutParams(R.id.submit_service_title_root_ll, AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, viewH.toInt()))
                        holder.setText(R.id.submit_service_title_tv, bean!!.title)
                        holder.setText(R.id.submit_service_content_tv, bean.content)
                        holder.setImageResource(R.id.submit_service_icon_iv, bean.icon)
                    }
                }
            }

            // Attached on every call, including a voucher refresh, so the button always submits
            // the current destinationBean.
            findViewById<ChooseCustomizeTitleLayout>(R.id.customize_requirement_submit_next).setOnNextListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (orderPresenter == null) {
                        orderPresenter = CommitOrderPresenter(this@CustomizeRequirementSubmitActivity, destinationBean)
                    }
                    orderPresenter?.startCommitOrder()
                }
            })
        }
    }

    fun initBaseData() {
        // Every item type gets these three cards with ids 1 to 3. The fourth id depends on the
        // item type, so pack-bus items end with six cards and all others with four.
        mServiceList.add(CustomizeTitleBean(1, R.drawable.custom_service_chat, "行前咨询", "出行相关问题咨询"))
        mServiceList.add(CustomizeTitleBean(2, R.drawable.custom_service_designer, "行程设计", "1对1定制行程方案"))
        mServiceList.add(CustomizeTitleBean(3, R.drawable.custom_service_booking, "全程预订", "落实机酒玩乐预订"))
        if (destinationBean.getItemCustomizeType() == destinationBean.ITEM_CUSTOMIZE_PACK_BUS) {
            mServiceList.add(CustomizeTitleBean(4, R.drawable.custom_service_pack, "全程包车", "当地包车全程接送"))
            mServiceList.add(CustomizeTitleBean(5, R.drawable.custom_service_guide, "随行导游", "当地导游全程陪同"))
            mServiceList.add(CustomizeTitleBean(6, R.drawable.custom_service_guarantee, "全程保障", "售后权益平台全保障"))
        } else {
            mServiceList.add(CustomizeTitleBean(4, R.drawable.custom_service_support, "行中支持", "行中电子行程支持"))
        }
    }

    override fun getViews() {
    }

    /**
     * 动画监听
     */
    interface DialogAnimatorListener {
        /**
         * 动画start监听
         */
        fun onAnimationStart()

        /**
         * 动画end监听
         */
        fun onAnimationEnd()
    }

    /**
     * Removes the phone number's countdown callback and dismisses any showing dialog while the
     * activity is destroyed, so no dialog window stays attached to a finished activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!TextUtils.isEmpty(telNumber))
            CountDownTimerUtils.getInstance().removeCallBack(telNumber)

        if (submitDialog != null && submitDialog!!.isShowing) {
            submitDialog!!.dismiss()
        }
        if (codeDialog != null && codeDialog!!.isShowing) {
            codeDialog!!.dismiss()
        }
    }

    companion object {

        /**
         * Stores the bean under the same "destinationBean" key that initData reads back with
         * getSerializableExtra, so the two keys must stay identical.
         */
        fun enter(context: Context, destinationBean: DestinationBean) {
            val intent = Intent(context, CustomizeRequirementSubmitActivity::class.java)
            intent.putExtra("destinationBean", destinationBean)
            context.startActivity(intent)
        }
    }
}
