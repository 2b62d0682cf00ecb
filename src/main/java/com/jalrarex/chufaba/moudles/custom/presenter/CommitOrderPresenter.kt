/*
 * Submits a custom trip order: it shows a confirmation dialog, collects a phone number and
 * verification code, posts the order, and then checks whether the user already has orders.
 * Construction splits the requirement's places into two destination lists that later become
 * request parameters. startCommitOrder comes first. It shows the confirm dialog, whose submit
 * button leads through preCommitOrder to SetMobileActivity, and that screen's callback calls
 * realCommitOrder. The phone number is kept in telNumber across these steps, and the two dialog
 * fields are shared so that network callbacks can dismiss them or write errors into them.
 */
package com.jalrarex.chufaba.moudles.custom.presenter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.View
import com.jalrarex.chufaba.app.ChufabaApplication
import com.jalrarex.chufaba.model.EventBusModel
import com.jalrarex.chufaba.moudles.custom.activity.SetMobileActivity
import com.jalrarex.chufaba.moudles.custom.dialog.RequirementConfirmIdentifyingCodeDialog
import com.jalrarex.chufaba.moudles.custom.dialog.SubmitRequirementDialog
import com.jalrarex.chufaba.moudles.custom.model.CustomRequirementBean
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean
import com.jalrarex.chufaba.moudles.custom.model.LoginRegBean
import com.jalrarex.chufaba.moudles.custom.model.NewUserBean
import com.jalrarex.chufaba.moudles.custom.model.RequirementDataAdapter
import com.jalrarex.chufaba.moudles.custom.model.VouchersMaxBean
import com.jalrarex.chufaba.moudles.custom.protocol.BaseHttpQuery
import com.jalrarex.chufaba.moudles.custom.protocol.BaseProtocolBean
import com.jalrarex.chufaba.moudles.custom.protocol.ServerConfig
import com.jalrarex.chufaba.moudles.custom.protocol.ZnmHttpQuery
import com.jalrarex.chufaba.moudles.custom.utils.DateUtilsl
import com.jalrarex.chufaba.moudles.custom.utils.PreferencesUtils
import com.jalrarex.chufaba.moudles.custom.utils.UserManager
import com.jalrarex.chufaba.moudles.home.HomeActivity
import com.jalrarex.chufaba.util.ToastUtils
import com.jalrarex.common.utils.ConvertUtils
import com.jalrarex.common.utils.ListUtils
import com.umeng.analytics.MobclickAgent
import org.greenrobot.eventbus.EventBus
import java.util.Hashtable

class CommitOrderPresenter(context: Context, packageId: String?, requirementInfo: DestinationBean?) {
    private var context: Context? = context
    /**
     * Ids of places whose is_subject is not "1". They are joined with commas and sent as
     * "destination".
     */
    private val destinationIds = ArrayList<String?>()
    /**
     * Ids of places whose is_subject is "1". They are joined with commas and sent as
     * "undestination".
     */
    private val uncertainDestinationIds = ArrayList<String?>()
    private var requirementInfo: DestinationBean? = requirementInfo
    private var codeDialog: RequirementConfirmIdentifyingCodeDialog? = null
    private var confirmDialog: SubmitRequirementDialog? = null
    /**
     * Set to true only in the voucher query's onFinish, so it stays false while that request is
     * pending or after it fails.
     */
    private var vouchersLoad: Boolean = false
    private val packageId: String? = packageId
    /**
     * Last phone number reported by SetMobileActivity or the code dialog. It is the fallback
     * default number and is sent as order_phone.
     */
    private var telNumber: String? = null

    /**
     * Leaves packageId null, so pricing_id is put into the order parameters as null.
     */
    constructor(context: Context, requirementInfo: DestinationBean?) : this(context, null, requirementInfo)

    /**
     * A null data list leaves both id lists empty. A null place has a null is_subject, so it adds
     * a null id to destinationIds.
     */
    init {
        val places = requirementInfo?.data
        if (places != null) {
            for (i in places.indices) {
                val place = places[i]
                if (place?.is_subject == 1.toString()) {
                    uncertainDestinationIds.add(place?.place_id)
                } else {
                    destinationIds.add(place?.place_id)
                }
            }
        }
    }

    /**
     * Shows the confirm dialog and, alongside it, starts the voucher lookup, whose result is
     * written back into requirementInfo.vouchersMax.
     */
    fun startCommitOrder() {
        confirmDialog = SubmitRequirementDialog(context!!, requirementInfo)
        confirmDialog?.setSubmitTextListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                preCommitOrder()
            }
        })
        confirmDialog?.show()

        //请求代金券
        var realDayCount = getRealDayCount()
        // Vouchers are requested only for a positive day count. For example, packagePrice "500"
        // and 3 days request a price of "1500".
        if (realDayCount > 0) {
            requestVouchers("" + ConvertUtils.stringToInt(requirementInfo?.packagePrice) * realDayCount)
        }
    }

    /**
     * Closes the confirm dialog before leaving for SetMobileActivity, so the user returns to the
     * flow only through the listener below.
     */
    fun preCommitOrder() {
        val mobile = UserManager.getInstance(ChufabaApplication.getContext()).mobile
        if (confirmDialog != null && confirmDialog!!.isShowing) {
            confirmDialog!!.dismiss()
        }

        // The mobile number stored for the user wins. telNumber is used only when none is stored.
        val inputMobile = if (TextUtils.isEmpty(mobile)) telNumber else mobile
        SetMobileActivity.enter(context, inputMobile, object : SetMobileActivity.LoginZnmListener {
            override fun loginZnm(phone: String?, code: String?) {
                telNumber = phone
                // Commits with a null userInfo and the code returned by SetMobileActivity.
                realCommitOrder(null, code)
            }

        })
    }

    /**
     * 通过获取验证码的返回，进行登录操作，然后请求提交订单的操作
     */
    private fun requestCodeDialog(isLogin: Boolean, phone: String?) {
        // Passes "4" when isLogin is true and "1" otherwise as the dialog's type string.
        val type = if (isLogin) "4" else "1"
        // The dialog and its listener are built once and then reused. Each call only resets it to
        // the new phone and shows it.
        if (codeDialog == null) {
            val completeListener = object : RequirementConfirmIdentifyingCodeDialog.EditInputCompleteListener {
                override fun resultPhone(phone: String) {
                    telNumber = phone
                }

                // When isLogin is false, the code is used to log in first, and login commits on
                // success. Otherwise the code goes straight into the order request.
                override fun inputComplete(code: String, phone: String) {
                    if (!isLogin) {
                        login(code, phone)
                    } else {
                        realCommitOrder(null, code)
                    }
                }

                override fun deleteContent() {
                }
            }
            codeDialog = RequirementConfirmIdentifyingCodeDialog(context!!, phone, type, completeListener)
        }
        codeDialog?.reset(phone)
        codeDialog?.show()
    }


    /**
     * Logs in by SMS code with type "3" and, on success, immediately submits the order.
     */
    private fun login(identify: String, phone: String) {
        val loginListener = object : BaseHttpQuery.OnQueryFinishListener<LoginRegBean> {
            override fun onFinish(bean: LoginRegBean) {
                val userInfo = bean.data
                // Only code 1 with user data continues. The order is committed with an empty code,
                // and then the stored user is updated and a LoginEvent is posted.
                if (userInfo != null && bean.code == 1) {
                    realCommitOrder(userInfo, "")
                    UserManager.getInstance(ChufabaApplication.getContext()).updateLoginUserInfo(userInfo)
                    EventBus.getDefault().post(EventBusModel.LoginEvent())
                }
            }

            // Login errors appear only in the code dialog, and only while it is showing.
            override fun onError(errorCode: Int, errMsg: String) {
                if (codeDialog != null && codeDialog!!.isShowing) {
                    codeDialog!!.setHideText(errMsg)
                }
            }
        }
        val loginHttpQuery = ZnmHttpQuery(context!!, LoginRegBean::class.java, loginListener)
        val params = Hashtable<String, String>()
        params["account"] = phone
        params["type"] = "3"
        params["code"] = identify
        MobclickAgent.onEvent(context!!, "Login_SMS")
        loginHttpQuery.doPostQuery(ServerConfig.urlWithSuffix("userapi/login"), params)
    }

    /**
     * 真正的提交订单
     */
    private fun realCommitOrder(userInfo: LoginRegBean.UserInfoBean?, code: String?) {
        // Success needs code 1 and non-null data. Anything else, including a null bean, shows the
        // server message as a toast.
        val listener = object : BaseHttpQuery.OnQueryFinishListener<CustomRequirementBean?> {
            override fun onFinish(bean: CustomRequirementBean?) {
                if (bean != null && bean.code == 1 && bean.data != null) {
                    if (codeDialog != null) {
                        codeDialog!!.dismiss()
                    }

                    if (confirmDialog != null) {
                        confirmDialog!!.dismiss()
                    }

                    // Passing true makes isNewUser finish the hosting activity once its request
                    // returns, whether it succeeds or fails.
                    isNewUser(true)

                    // Saves the phone number under "key_znm_tel_number" for later sessions.
                    PreferencesUtils.putString("key_znm_tel_number", telNumber)
                    MobclickAgent.onEvent(context!!, "commitOrder")
                    val current = System.currentTimeMillis()
                    val enterAppTime = PreferencesUtils.getLong("key_user_enter_time")
                    if (enterAppTime > 0) {
                        // Integer division yields whole days. For example, 20 hours since entry
                        // gives 0 and counts as within one day, while 30 hours gives 1 and does
                        // not.
                        val value = (current - enterAppTime) / DateUtils.DAY_IN_MILLIS
                        if (value < 1) {
                            MobclickAgent.onEvent(context!!, "commitOrderInOneDay")
                        }
                    }
                    context?.startActivity(Intent(context, HomeActivity::class.java))

                    EventBus.getDefault().post(EventBusModel.SubmitOrderEvent())
                } else {
                    ToastUtils.showMessage(bean?.msg)
                }
            }

            override fun onError(errorCode: Int, errMsg: String) {
                ToastUtils.showMessage(errMsg)
            }
        }
        val commitOrderHttpQuery = ZnmHttpQuery(context!!, CustomRequirementBean::class.java, listener)

        val params = HashMap<String, String?>()
        val dateBean = requirementInfo?.dateBean
        val dates = dateBean?.date
        // When dates were picked, the first and last entries become start_date and end_date.
        // Otherwise only day_num is sent.
        if (!ListUtils.isEmpty(dates)) {
            params["start_date"] = DateUtilsl.StrChangTime(dates!![0])
            params["end_date"] = DateUtilsl.StrChangTime(dates!![dates.size - 1])
        } else {
            params["day_num"] = requirementInfo?.dayCount
        }

        // An empty list is joined into the parameter as well, so both keys are always present.
        params["destination"] = ListUtils.join(destinationIds, ",")
        params["undestination"] = ListUtils.join(uncertainDestinationIds, ",")
        params["order_phone"] = telNumber
        params["code"] = code
        params["pricing_id"] = packageId
        val route = requirementInfo?.routeInfoBean
        // With route info, each route field is sent only when it is non-empty. Without it, the
        // designer and studio ids come from requirementInfo itself.
        if (route != null) {
            if (!TextUtils.isEmpty(route.route_id)) {
                params["route_id"] = route.route_id
            }
            if (!TextUtils.isEmpty(route.custom_route_type)) {
                params["custom_route_type"] = route.custom_route_type
            }
            if (!TextUtils.isEmpty(route.designer_id)) {
                params["designer_id"] = route.designer_id
            }
            if (!TextUtils.isEmpty(route.studio_id)) {
                params["studio_id"] = route.studio_id
            }
            if (!TextUtils.isEmpty(route.star_shop_id)) {
                params["star_shop_id"] = route.star_shop_id
            }
        } else {
            // designer_id is sent only when it parses to an int greater than 0.
            if (ConvertUtils.stringToInt(requirementInfo?.designer_id) > 0) {
                params["designer_id"] = requirementInfo?.designer_id
            }
            if (requirementInfo?.summary != null) {
                val studio_id = requirementInfo?.summary?.id
                if (!TextUtils.isEmpty(studio_id)) {
                    params["studio_id"] = studio_id
                }
            }

        }

        // Falls back to an empty string when the designer level is missing.
        params["designer_type"] = if (requirementInfo?.designerBean?.level != null) requirementInfo?.designerBean?.level else ""


        //处理车辆定制参数
        val itemCustomizeType = requirementInfo?.getItemCustomizeType()
        // The packaged-bus customization type adds the group order type and the requirement
        // serialized as JSON, or "" when there is no requirement bean.
        if (itemCustomizeType == requirementInfo?.ITEM_CUSTOMIZE_PACK_BUS) {
            params["order_type"] = RequirementDataAdapter.ORDER_TYPE_GROUP
            val orderDemand = requirementInfo?.requirementBean
            params["order_demand"] = if (orderDemand != null) orderDemand.toJson() else ""
        }
        commitOrderHttpQuery.doPostQuery(ServerConfig.urlWithSuffix("tripapi/saveorder"), params)
    }

    /**
     * 请求代金券
     */
    private fun requestVouchers(totalPrice: String) {
        // An insertion-ordered map keeps order_type before price.
        val params = LinkedHashMap<String, String?>()
        params["order_type"] = "trip"
        params["price"] = totalPrice
        val queryListener = object : BaseHttpQuery.OnQueryFinishListener<VouchersMaxBean?> {
            override fun onFinish(bean: VouchersMaxBean?) {
                // Marks vouchers as loaded even when the response has no data. In that case
                // vouchersMax is cleared to "".
                vouchersLoad = true
                val data = bean?.data
                if (data != null) {
                    requirementInfo?.vouchersMax = data.voucher_value
                } else {
                    requirementInfo?.vouchersMax = ""
                }
            }

            // A failed lookup clears vouchersMax but leaves vouchersLoad false.
            override fun onError(errorCode: Int, errmsg: String?) {
                requirementInfo?.vouchersMax = ""
            }
        }
        val vouchersQueryHttpQuery = ZnmHttpQuery(context, VouchersMaxBean::class.java, queryListener)
        vouchersQueryHttpQuery.doPostQuery(ServerConfig.urlWithSuffix("userapi/voucherBestUseWay"), params)
    }

    /**
     * Reports whether the voucher query has finished successfully. It stays false until that
     * callback runs.
     */
    fun vouchersIsLoad(): Boolean {
        return vouchersLoad
    }

    /**
     * Sends a GET with the user id and packageId placed in the query string. A success closes both
     * dialogs, and a failure shows the message in whichever dialog is showing.
     */
    private fun changeOrderPackage(userId: String) {
        val onQueryFinishListener = object : BaseHttpQuery.OnQueryFinishListener<BaseProtocolBean> {
            override fun onFinish(bean: BaseProtocolBean) {
                if (bean.code == 1) {
                    if (codeDialog != null) {
                        codeDialog!!.dismiss()
                    }
                    if (confirmDialog != null) {
                        confirmDialog!!.dismiss()
                    }
                } else {
                    if (confirmDialog!!.isShowing) {
                        confirmDialog!!.setErrorTips(bean.msg)
                    }
                    if (codeDialog != null && codeDialog!!.isShowing) {
                        codeDialog!!.setHideText(bean.msg)
                    }
                }
            }

            override fun onError(errorCode: Int, errMsg: String) {
                if (confirmDialog!!.isShowing) {
                    confirmDialog!!.setErrorTips(errMsg)
                }
                if (codeDialog != null && codeDialog!!.isShowing) {
                    codeDialog!!.setHideText(errMsg)
                }
            }
        }
        val httpQuery = ZnmHttpQuery<BaseProtocolBean>(context!!, BaseProtocolBean::class.java, onQueryFinishListener)
        // A null packageId is formatted as the text "null" in the URL.
        val url = String.format("tripapi/changedesigner?id=%s&pricing_id=%s", userId, packageId)
        httpQuery.doGetQuery(ServerConfig.urlWithSuffix(url))
    }

    /**
     * Asks the server whether the user has any order and stores the result in preferences.
     */
    private fun isNewUser(autoFinish: Boolean) {
        val queryListener = object : BaseHttpQuery.OnQueryFinishListener<NewUserBean> {
            override fun onFinish(bean: NewUserBean) {
                val data = bean.data
                if (bean.code == 1 && data != null) {
                    // Any has_order value other than "1", including null, marks the user as new
                    // and posts a NewUserEvent.
                    val isNewUser = "1" != data.has_order
                    PreferencesUtils.putBoolean("key_is_new_user", isNewUser)
                    if (isNewUser) {
                        EventBus.getDefault().post(EventBusModel.NewUserEvent())
                    }
                }
                // Finishing here depends only on autoFinish and not on the response code, so the
                // activity closes even when code is not 1.
                if (autoFinish) {
                    (context!! as Activity).finish()
                }
            }

            // Errors leave the stored new-user flag unchanged but still finish the activity when
            // autoFinish is set.
            override fun onError(errorCode: Int, errMsg: String) {
                if (autoFinish) {
                    (context!! as Activity).finish()
                }
            }
        }
        val httpQuery = ZnmHttpQuery(context!!, NewUserBean::class.java, queryListener)
        val url = ServerConfig.urlWithSuffix("userapi/hasOrder")
        httpQuery.doGetQuery(url)
    }

    /**
     * Picked dates take precedence: daysBetween is used when dateBean exists, and the parsed
     * dayCount string is used otherwise.
     */
    private fun getRealDayCount(): Int {
        if (requirementInfo?.dateBean != null) {
            return requirementInfo?.dateBean?.daysBetween!!
        } else {
            return ConvertUtils.stringToInt(requirementInfo?.dayCount)
        }
    }

}
