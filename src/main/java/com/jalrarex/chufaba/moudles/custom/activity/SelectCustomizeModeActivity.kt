/*
 * Lets the user pick one of two customization modes for a DestinationBean received in the intent,
 * then forwards the bean to the screen for that mode. Tapping a mode row restyles the bottom
 * ChooseCustomizeTitleLayout and both check icons, and stores the choice both in customizeType and
 * on the bean. The next listener reads customizeType to decide where to go, so customizeType is
 * the state shared between the row clicks and the next button. Until a row is tapped, next only
 * shows a toast.
 */
package com.jalrarex.chufaba.moudles.custom.activity

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.jalrarex.chufaba.R
import com.jalrarex.chufaba.moudles.custom.model.Constants
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean
import com.jalrarex.chufaba.moudles.custom.view.ChooseCustomizeTitleLayout
import com.jalrarex.chufaba.moudles.custom.view.CommonNavigationBar
import com.jalrarex.chufaba.util.ToastUtils

class SelectCustomizeModeActivity : BaseActivity(), View.OnClickListener {
    internal lateinit var from: Constants.EnterForm
    lateinit var destinationBean:DestinationBean
    /**
     * 0 means nothing chosen yet, 1 the free row, 2 the pack row; only onClick changes it.
     */
    var customizeType = 0

    override fun initData() {
        findViewById<CommonNavigationBar>(R.id.navigationBar).setTitle("选择定制方式")
        // The cast needs the extra to be present and a DestinationBean, which enter supplies.
        destinationBean = intent.getSerializableExtra("destinationBean") as DestinationBean
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_select_customize_mode
    }

    override fun getViews() {

    }

    override fun initActivity() {
        findViewById<RelativeLayout>(R.id.select_customize_mode_free_rl).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.select_customize_mode_pack_rl).setOnClickListener(this)
        findViewById<ChooseCustomizeTitleLayout>(R.id.select_customize_mode_next).setOnNextListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // For example, after the pack row is tapped customizeType is 2, so next sets
                // ITEM_CUSTOMIZE_PACK_BUS and opens SelectCustomizeTitleActivity; with 0 it only
                // shows the toast.
                when(customizeType) {
                    1-> {
                        // Sets the type again right before handing the bean on, so the bean passed
                        // forward matches customizeType.
                        destinationBean.itemCustomizeType = destinationBean.ITEM_CUSTOMIZE_FREE_WALKER
                        ChoosePackageActivity.enter(this@SelectCustomizeModeActivity, destinationBean)
                    }
                    2-> {
                        destinationBean.itemCustomizeType = destinationBean.ITEM_CUSTOMIZE_PACK_BUS
                        SelectCustomizeTitleActivity.enter(this@SelectCustomizeModeActivity, destinationBean)
                    }
                    else-> ToastUtils.showMessage("请选择定制类型")
                }
            }
        })
    }

    /**
     * Only the two rows register this listener, so any id other than the free row is handled as
     * the pack row. Both branches style the next bar alike and swap the two check icons, leaving
     * exactly one shown as selected.
     */
    override fun onClick(v: View) {
        when(v.id) {
            com.jalrarex.chufaba.R.id.select_customize_mode_free_rl -> {
                findViewById<ChooseCustomizeTitleLayout>(R.id.select_customize_mode_next).setTitleTextAndColor("已选择 ", resources.getColor(R.color.b1))
                findViewById<ChooseCustomizeTitleLayout>(R.id.select_customize_mode_next).setTitleTypeText("自由行定制")
                findViewById<ChooseCustomizeTitleLayout>(R.id.select_customize_mode_next).setNextClickAble(true)
                findViewById<ChooseCustomizeTitleLayout>(R.id.select_customize_mode_next).setNextColorAndImage(resources.getColor(R.color.z1), R.drawable.common_right_blue_arrow)
                findViewById<ImageView>(R.id.select_customize_mode_check_icon_iv).setImageResource(R.drawable.require_submit_selected)
                findViewById<ImageView>(R.id.select_customize_mode_pack_check_icon_iv).setImageResource(R.drawable.require_submit_unselected)
                customizeType = 1
                destinationBean.itemCustomizeType = destinationBean.ITEM_CUSTOMIZE_FREE_WALKER
            }
            else -> {
                findViewById<ChooseCustomizeTitleLayout>(R.id.select_customize_mode_next).setTitleTextAndColor("已选择 ", resources.getColor(R.color.b1))
                findViewById<ChooseCustomizeTitleLayout>(R.id.select_customize_mode_next).setTitleTypeText("包车游定制")
                findViewById<ChooseCustomizeTitleLayout>(R.id.select_customize_mode_next).setNextClickAble(true)
                findViewById<ChooseCustomizeTitleLayout>(R.id.select_customize_mode_next).setNextColorAndImage(resources.getColor(R.color.z1), R.drawable.common_right_blue_arrow)
                findViewById<ImageView>(R.id.select_customize_mode_pack_check_icon_iv).setImageResource(R.drawable.require_submit_selected)
                findViewById<ImageView>(R.id.select_customize_mode_check_icon_iv).setImageResource(R.drawable.require_submit_unselected)
                customizeType = 2
                destinationBean.itemCustomizeType = destinationBean.ITEM_CUSTOMIZE_PACK_BUS
            }
        }
    }

    companion object {

        /**
         * The DestinationBean goes in as a serializable extra, read back in initData under the
         * same key.
         */
        fun enter(context: Context, destinationBean: DestinationBean) {
            val intent = Intent(context, SelectCustomizeModeActivity::class.java)
            intent.putExtra("destinationBean", destinationBean)
            context.startActivity(intent)
        }
    }
}
