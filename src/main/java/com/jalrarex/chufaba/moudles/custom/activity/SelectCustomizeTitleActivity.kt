/*
 * A screen where the user picks one of four trip themes and fills in adult and child counts, a
 * per-person budget, a departure city, a free-text note and optional booking options; these are
 * written into the DestinationBean passed in, which then goes to
 * CustomizeRequirementSubmitActivity. initData reads the bean from the intent, fills the theme
 * list and requests booking options from the server. initActivity builds both grids and the submit
 * handler from that state. Touch and keyboard callbacks share keyBorderIsShown, isClickDemand and
 * the drag totals to decide when to drop focus and when to scroll the note field into view.
 */
package com.jalrarex.chufaba.moudles.custom.activity

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.jalrarex.chufaba.R
import com.jalrarex.chufaba.common.view.CustomScrollView
import com.jalrarex.chufaba.moudles.custom.adapter.BaseCommonAdapter
import com.jalrarex.chufaba.moudles.custom.adapter.BaseViewHolder
import com.jalrarex.chufaba.moudles.custom.model.CustomizeTitleBean
import com.jalrarex.chufaba.moudles.custom.model.DestinationBean
import com.jalrarex.chufaba.moudles.custom.model.OptionsDemandBean
import com.jalrarex.chufaba.moudles.custom.model.RequirementDataAdapter
import com.jalrarex.chufaba.moudles.custom.protocol.BaseHttpQuery
import com.jalrarex.chufaba.moudles.custom.protocol.ServerConfig
import com.jalrarex.chufaba.moudles.custom.protocol.ZnmHttpQuery
import com.jalrarex.chufaba.moudles.custom.utils.KeyboardChangeListener
import com.jalrarex.chufaba.moudles.custom.utils.VerificationUtil
import com.jalrarex.chufaba.moudles.custom.view.ChooseCustomizeTitleLayout
import com.jalrarex.chufaba.moudles.custom.view.GridViewForScrollview
import com.jalrarex.chufaba.moudles.custom.view.SingleChooseDialog
import com.jalrarex.chufaba.util.ToastUtils
import com.jalrarex.common.utils.AndroidPlatformUtil
import com.jalrarex.common.utils.ConvertUtils
import com.jalrarex.common.utils.ListUtils

import kotlin.properties.Delegates
import android.animation.ValueAnimator

/**
 * Handles the counter and city clicks itself, as well as touches on the note field and scroll
 * view, and keyboard show and hide events from KeyboardChangeListener.
 */
class SelectCustomizeTitleActivity : BaseProgressActivity(), View.OnClickListener, View.OnTouchListener, KeyboardChangeListener.KeyBoardListener {

    /**
     * Assigned in initData only when the intent carries the "destinationBean" extra; reading it
     * before assignment throws IllegalStateException, and the submit handler and onActivityResult
     * both read it.
     */
    var destinationBean: DestinationBean by Delegates.notNull()
    /**
     * Last touch position seen on the note field, updated on each ACTION_DOWN and ACTION_MOVE so
     * that the next move can add only its own delta.
     */
    var DownY: Float = 0.toFloat()
    var Downx: Float = 0.toFloat()
    /**
     * Created in getViews and released in onDestroy.
     */
    var mKeyboardChangeListener: KeyboardChangeListener? = null
    /**
     * Summed absolute movement since the last ACTION_DOWN on the note field; a moveY of zero at
     * ACTION_UP counts as a tap.
     */
    var moveX: Float = 0.toFloat()
    var moveY: Float = 0.toFloat()
    /**
     * Kept in sync by onKeyboardChange; focus is dropped on scroll view touches only while this is
     * true.
     */
    var keyBorderIsShown = false


    companion object {
        /**
         * The extra key must match the "destinationBean" key that initData reads with
         * getSerializableExtra.
         */
        fun enter(context: Context, destinationBean: DestinationBean) {
            val intent = Intent(context, SelectCustomizeTitleActivity::class.java)
            intent.putExtra("destinationBean", destinationBean)
            context.startActivity(intent)
        }
    }

    /**
     * Stays null if the request fails or returns no data.
     */
    var optionDemandBean: OptionsDemandBean.OptionsDemandInfoBean? = null
    /**
     * Sets up the bean and the theme list before the layout is used; the four titles are added in
     * grid order, so grid position p corresponds to id p + 1.
     */
    override fun initData() {
        if (this.intent.getSerializableExtra("destinationBean") != null) {
            destinationBean = this.intent.getSerializableExtra("destinationBean") as DestinationBean
            // Ensures later code can write requirement fields without a null check.
            if (destinationBean.requirementBean == null) {
                destinationBean.requirementBean = DestinationBean.RequirementBean()
            }
        }
        navigationBar.setTitle("选择定制主题")
        titls.add(CustomizeTitleBean(1, R.drawable.custom_title_one, "家庭出游"))
        titls.add(CustomizeTitleBean(2, R.drawable.custom_title_two, "朋友约伴"))
        titls.add(CustomizeTitleBean(3, R.drawable.custom_title_three, "班级游学"))
        titls.add(CustomizeTitleBean(4, R.drawable.custom_title_four, "公司团建"))
        // Both outcomes call notifyLoadFinish(MSG_LOAD_FINISH). optionDemandBean is set only when the response
        // carries data, and the booking section is hidden while it is null.
        ZnmHttpQuery(this, OptionsDemandBean::class.java,
                object : BaseHttpQuery.OnQueryFinishListener<OptionsDemandBean> {
                    // Only a non-null body with non-null data replaces optionDemandBean; any other
                    // result leaves it as it was.
                    override fun onFinish(bean: OptionsDemandBean?) {
                        if (bean != null && bean.data != null) {
                            optionDemandBean = bean.data
                        }
                        notifyLoadFinish(MSG_LOAD_FINISH)
                    }

                    override fun onError(statusCode: Int, errorMsg: String?) {
                        notifyLoadFinish(MSG_LOAD_FINISH)

                    }
                }).doGetQuery(ServerConfig.urlWithSuffix("tripapi/optionsDemand"))
    }

    /**
     * Layout inflated for this screen; the view ids looked up below all belong to it.
     */
    override fun getLayoutResId(): Int {
        return R.layout.activity_select_customize_title
    }

    /**
     * Wires views only; it neither loads nor computes data. The adult minus button starts enabled
     * and the child one disabled, and the text watchers keep them updated after that.
     */
    override fun getViews() {
        // Reports keyboard visibility to onKeyboardChange through the KeyBoardListener interface.
        mKeyboardChangeListener = KeyboardChangeListener(this)
        mKeyboardChangeListener?.setKeyBoardListener(this)
        findViewById<ImageView>(R.id.select_customize_title_adult_decrease_iv).setOnClickListener(this)
        findViewById<ImageView>(R.id.select_customize_title_child_decrease_iv).setOnClickListener(this)
        findViewById<ImageView>(R.id.select_customize_title_adult_decrease_iv).isEnabled = true
        findViewById<ImageView>(R.id.select_customize_title_child_decrease_iv).isEnabled = false
        findViewById<ImageView>(R.id.select_customize_title_adult_increase_iv).setOnClickListener(this)
        findViewById<ImageView>(R.id.select_customize_title_child_increase_iv).setOnClickListener(this)
        findViewById<TextView>(R.id.select_customize_title_start_city_tv).setOnClickListener(this)
        // Both the note field and the scroll view share onTouch, which branches on the view id.
        findViewById<EditText>(R.id.select_customize_title_edit_text).setOnTouchListener(this)
        findViewById<CustomScrollView>(R.id.select_customize_title_scroll_view).setOnTouchListener(this)
        // Any edit to a count field, typed or set by choosePeople, passes through checkEditNumber.
        findViewById<EditText>(R.id.select_customize_title_adult_count_tv).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Reads the field again rather than using s, so the trimmed text is checked.
            override fun afterTextChanged(s: Editable?) {
                val str = findViewById<EditText>(R.id.select_customize_title_adult_count_tv).text.toString().trim()
                checkEditNumber(str, findViewById<ImageView>(R.id.select_customize_title_adult_decrease_iv), findViewById<EditText>(R.id.select_customize_title_adult_count_tv))
            }
        })
        findViewById<EditText>(R.id.select_customize_title_child_count_tv).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                val str = findViewById<EditText>(R.id.select_customize_title_child_count_tv).text.toString().trim()
                checkEditNumber(str, findViewById<ImageView>(R.id.select_customize_title_child_decrease_iv), findViewById<EditText>(R.id.select_customize_title_child_count_tv))
            }
        })
        // Updates only the character-count label; the note text itself is never shortened here.
        findViewById<EditText>(R.id.select_customize_title_edit_text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // The over-limit label shows only above MAX_NOTE_LEN characters, because the
                // check is >. For example, 501 characters shows "超过 500 字" in t2.
                if (s!!.length > MAX_NOTE_LEN) {
                    findViewById<TextView>(R.id.select_customize_title_edit_size).text = "超过 $MAX_NOTE_LEN 字"
                    findViewById<TextView>(R.id.select_customize_title_edit_size).setTextColor(resources.getColor(R.color.t2))
                } else {
                    findViewById<TextView>(R.id.select_customize_title_edit_size).text = "不超过 $MAX_NOTE_LEN 字"
                    findViewById<TextView>(R.id.select_customize_title_edit_size).setTextColor(resources.getColor(R.color.x2))
                }
            }
        })
        // The scroll view reports the down point, so focus is kept when the touch lands inside the
        // focused field or either count field.
        findViewById<CustomScrollView>(R.id.select_customize_title_scroll_view).setOnDownEventListener(object : CustomScrollView.OnDownEventListener {
            override fun onDown(x: Int, y: Int) {
                if (keyBorderIsShown) {
                    clearFocus(Point(x, y), true)
                }
            }
        })
    }

    /**
     * Keeps a count field normalised: the minus button is enabled only when the parsed value is
     * above zero.
     */
    fun checkEditNumber(content: String, img: ImageView, edit: EditText) {
        // Plain input takes this branch, and so does a lone "0"; empty text or a leading zero with
        // more digits, such as "05", goes to the else branch.
        if (!TextUtils.isEmpty(content) && (!content.startsWith("0") || content.length <= 1)) {
            img.isEnabled = ConvertUtils.stringToInt(content) > 0
            edit.setSelection(content.length)
        } else {
            // The field is rewritten with the parsed value, which fires the watcher again with the
            // new text, and the cursor is placed at index 1.
            img.isEnabled = ConvertUtils.stringToInt(content) > 0
            edit.setText(ConvertUtils.stringToInt(content).toString())
            edit.setSelection(1)
        }
    }

    /**
     * Backs the theme grid adapter; filled in initData.
     */
    var titls: MutableList<CustomizeTitleBean> = ArrayList()
    /**
     * Grid position of the chosen theme, or -1 when none is chosen; the submit handler refuses to
     * continue while it is -1.
     */
    var currentIndex = -1
    /**
     * Budget key used to look up labels in RequirementDataAdapter.groupBudgetMap; "0" means no
     * budget was chosen, and then per_budget_text is not written on submit.
     */
    var currentBudget = "0"
    /**
     * Allows one automatic scroll to the note field; the scroll animation clears it and hiding the
     * keyboard sets it back.
     */
    var isClickDemand = true
    /**
     * Builds the theme grid, the budget picker, the booking options and the submit action from the
     * state that initData prepared.
     */
    override fun initActivity() {
        val baseAdapter = object : BaseCommonAdapter<CustomizeTitleBean>(this, titls, R.layout.item_select_customize_title_grid) {
            override fun convert(viewholder: BaseViewHolder, bean: CustomizeTitleBean) {
                viewholder.setText(R.id.item_select_customize_title_tv, bean.title)
                viewholder.setImageResource(R.id.item_select_customize_title_iv, bean.icon)
                // Row height is three quarters of half the screen width minus 60 px; on a 1080 px
                // wide screen this gives (540 - 60) * 0.75 = 360 px.
                val rootHeight = (AndroidPlatformUtil.getDeviceScreenWidth() / 2 - 60) * 0.75f
                viewholder.setLayoutParams(R.id.item_select_customize_title_root_rv, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rootHeight.toInt()))
                // Binding the selected item also turns the bottom bar to its selected state and
                // copies the title into it, which the submit handler reads back as custom_title.
                if (currentIndex == viewholder.position) {
                    viewholder.setImageResource(R.id.item_select_customize_title_check_iv, R.drawable.require_submit_selected)
                    findViewById<ChooseCustomizeTitleLayout>(R.id.select_customize_grade_title_next).setTitleTextAndColor("已选择 ", resources.getColor(R.color.b1))
                    findViewById<ChooseCustomizeTitleLayout>(R.id.select_customize_grade_title_next).setTitleTypeText(bean.title)
                    findViewById<ChooseCustomizeTitleLayout>(R.id.select_customize_grade_title_next).setNextClickAble(true)
                    findViewById<ChooseCustomizeTitleLayout>(R.id.select_customize_grade_title_next).setNextColorAndImage(resources.getColor(R.color.z1), R.drawable.common_right_blue_arrow)
                } else {
                    viewholder.setImageResource(R.id.item_select_customize_title_check_iv, R.drawable.require_submit_unselected)
                }
            }
        }
        findViewById<GridViewForScrollview>(R.id.select_customize_title_grid_view).adapter = baseAdapter
        // A tap records the position and rebinds every row, so only the new row shows the check
        // icon.
        findViewById<GridViewForScrollview>(R.id.select_customize_title_grid_view).onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                currentIndex = position
                baseAdapter.notifyDataSetChanged()
            }
        }
        findViewById<TextView>(R.id.select_customize_title_avg_price_tv).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                chooseRequirement(findViewById<TextView>(R.id.select_customize_title_avg_price_tv))
            }
        })

        // optionDemandBean is read once here, so the booking section reflects its value at the
        // time this runs.
        if (optionDemandBean != null) {
            if (!ListUtils.isEmpty(optionDemandBean!!.booking)) {
                findViewById<LinearLayout>(R.id.select_customize_title_booking_ll).visibility = View.VISIBLE

                // Rows share the BookingBean objects from optionDemandBean, so the selected flags
                // toggled here are the ones that submit reads later.
                val optionsDemandAdapter = object : BaseCommonAdapter<OptionsDemandBean.OptionsDemandInfoBean.BookingBean>(this, optionDemandBean!!.booking, R.layout.item_select_customize_title_booking) {
                    override fun convert(holder: BaseViewHolder?, bean: OptionsDemandBean.OptionsDemandInfoBean.BookingBean?) {
                        holder?.setText(R.id.item_select_customize_title_booking_title_tv, bean?.name)
                        // Each tap flips the bean's flag and swaps this row's icon directly,
                        // without rebinding the grid.
                        holder?.convertView?.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                if (bean != null) {
                                    bean.selected = !(bean.selected!!)
                                }
                                if (bean!!.selected!!) {
                                    holder.setImageResource(R.id.item_select_customize_title_booking_icon_iv, R.drawable.require_submit_selected)
                                } else {
                                    holder.setImageResource(R.id.item_select_customize_title_booking_icon_iv, R.drawable.require_submit_unselected)
                                }
                            }
                        })
                    }
                }
                findViewById<GridViewForScrollview>(R.id.select_customize_title_booking_grid_view).adapter = optionsDemandAdapter
            } else {
                findViewById<LinearLayout>(R.id.select_customize_title_booking_ll).visibility = View.GONE
            }
        } else {
            findViewById<LinearLayout>(R.id.select_customize_title_booking_ll).visibility = View.GONE
        }

        // The submit action checks the theme, then the two counts, and writes the requirement
        // fields only when both pass.
        findViewById<ChooseCustomizeTitleLayout>(R.id.select_customize_grade_title_next).setOnNextListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (currentIndex > -1) {
                    val adultCount = findViewById<EditText>(R.id.select_customize_title_adult_count_tv).text.toString().trim()
                    val childCount = findViewById<EditText>(R.id.select_customize_title_child_count_tv).text.toString().trim()
                    // Both counts must pass VerificationUtil.isValidNumber; if either fails a
                    // toast is shown and nothing is written.
                    if (!VerificationUtil.isValidNumber(adultCount) || !VerificationUtil.isValidNumber(childCount)) {
                        ToastUtils.showMessage("人数格式不对，请重新填写")
                    } else {
                        // Converts the grid position back to the theme id, so position 2 is stored
                        // as "3".
                        destinationBean.requirementBean.custom_type = (currentIndex + 1).toString()
                        destinationBean.requirementBean.custom_title = findViewById<ChooseCustomizeTitleLayout>(R.id.select_customize_grade_title_next).titleTypeText
                        destinationBean.requirementBean.adult_num = adultCount
                        destinationBean.requirementBean.children_num = childCount
                        destinationBean.requirementBean.per_budget = currentBudget
                        // Writes the label shown in the budget text view, but only when a budget
                        // key other than "0" is held.
                        if ("0" != currentBudget) {
                            destinationBean.requirementBean.per_budget_text = findViewById<TextView>(R.id.select_customize_title_avg_price_tv).text.toString()
                        }
                        destinationBean.requirementBean.custom_service_provider = "包车游服务商"
                        destinationBean.setItemCustomizeType(destinationBean.ITEM_CUSTOMIZE_PACK_BUS)
                        destinationBean.requirementBean.destine_mark = findViewById<EditText>(R.id.select_customize_title_edit_text).text.toString()
                        if (optionDemandBean != null) {
                            if (!ListUtils.isEmpty(optionDemandBean?.booking)) {
                                // The list is cleared before the selected values are added, so
                                // pressing submit again does not leave duplicate entries.
                                destinationBean.requirementBean.booking.clear()
                                for (bookingBean in optionDemandBean!!.booking) {
                                    if (bookingBean.selected) {
                                        destinationBean.requirementBean.booking.add(bookingBean.value)
                                    }
                                }
                            }
                        }
                        // Hands the filled bean on to the submit screen; this screen stays open.
                        CustomizeRequirementSubmitActivity.enter(this@SelectCustomizeTitleActivity, destinationBean)
                    }
                } else {
                    ToastUtils.showMessage("请选择定制主题")
                }
            }
        })
    }

    /**
     * Opens a single-choice dialog seeded with the label for currentBudget and stores the picked
     * index as the new budget key.
     */
    private fun chooseRequirement(valueText: TextView) {
        // The label lookup needs a real key, so "0" is raised to "1" before the dialog opens; this
        // happens even if the dialog is closed without OK.
        if (ConvertUtils.stringToInt(currentBudget) <= 0) {
            currentBudget = "1"
        }
        // The !! asserts that groupBudgetMap has a label for currentBudget.
        val budgetItemInfo = RequirementDataAdapter.ItemBean(1, "人均预算", arrayOf(RequirementDataAdapter.groupBudgetMap.get(currentBudget)!!))
        val menuData = RequirementDataAdapter.getMenuData(budgetItemInfo.key, true)
        if (menuData!!.isSingle) {
            // The preselected budget label passed to the dialog, not a grid position.
            var selectedValue = if (budgetItemInfo.value != null && budgetItemInfo.value.size > 0) budgetItemInfo.value[0] else null
            // The dialog shows the menu's values in the map's iteration order.
            val menus: Array<String> = menuData.menus.values.toTypedArray()
            val dialog = SingleChooseDialog(this@SelectCustomizeTitleActivity, selectedValue, menus)
            dialog.show()
            // The listener is attached after show(); only OK changes currentBudget.
            dialog.setOkButtonClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The dialog's index becomes the budget key directly, for example index 3
                    // becomes "3", and that key is then used to look up the label.
                    currentBudget = dialog.currentIndex.toString().trim()
                    budgetItemInfo.value[0] = RequirementDataAdapter.groupBudgetMap.get(currentBudget)
                    valueText.text = budgetItemInfo.value[0]
                    findViewById<TextView>(R.id.select_customize_title_avg_price_tv).setTextColor(resources.getColor(R.color.b1))
                    findViewById<TextView>(R.id.select_customize_title_avg_price_tv).text = RequirementDataAdapter.groupBudgetMap.get(currentBudget)
                }
            })
        }
    }

    /**
     * type 0 lowers the count and any other value raises it; the field is updated only when the
     * result is in 0..999.
     */
    private fun choosePeople(type: Int, decrease: ImageView, editText: TextView) {
        var number = ConvertUtils.stringToInt(editText.text.toString())
        if (type == 0) {
            number--
        } else {
            number++
        }
        // Reaching zero disables the minus button, so lowering stops at 0.
        if (number == 0) {
            decrease.isEnabled = false
            editText.text = number.toString()
        } else if (number in 1..999) {
            decrease.isEnabled = true
            editText.text = number.toString()
        } else {
            // For example, raising 999 gives 1000, which lands here, so a toast is shown and the
            // field keeps 999.
            ToastUtils.showMessage("不能再加了~")
        }
    }

    /**
     * Limit used only by the note's counter label.
     */
    val MAX_NOTE_LEN = 500

    /**
     * Each counter branch moves the cursor to the end of the field after the count changes.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.select_customize_title_adult_decrease_iv -> {
                choosePeople(0, findViewById<ImageView>(R.id.select_customize_title_adult_decrease_iv), findViewById<EditText>(R.id.select_customize_title_adult_count_tv))
                findViewById<EditText>(R.id.select_customize_title_adult_count_tv).setSelection(findViewById<EditText>(R.id.select_customize_title_adult_count_tv).text.toString().trim().length)
            }
            R.id.select_customize_title_adult_increase_iv -> {
                choosePeople(1, findViewById<ImageView>(R.id.select_customize_title_adult_decrease_iv), findViewById<EditText>(R.id.select_customize_title_adult_count_tv))
                findViewById<EditText>(R.id.select_customize_title_adult_count_tv).setSelection(findViewById<EditText>(R.id.select_customize_title_adult_count_tv).text.toString().trim().length)
            }
            R.id.select_customize_title_child_decrease_iv -> {
                choosePeople(0, findViewById<ImageView>(R.id.select_customize_title_child_decrease_iv), findViewById<EditText>(R.id.select_customize_title_child_count_tv))
                findViewById<EditText>(R.id.select_customize_title_child_count_tv).setSelection(findViewById<EditText>(R.id.select_customize_title_child_count_tv).text.toString().trim().length)
            }
            R.id.select_customize_title_child_increase_iv -> {
                choosePeople(1, findViewById<ImageView>(R.id.select_customize_title_child_decrease_iv), findViewById<EditText>(R.id.select_customize_title_child_count_tv))
                findViewById<EditText>(R.id.select_customize_title_child_count_tv).setSelection(findViewById<EditText>(R.id.select_customize_title_child_count_tv).text.toString().trim().length)
            }
            // Opens the city picker with request code 1; the chosen city comes back through
            // onActivityResult.
            R.id.select_customize_title_start_city_tv -> {
                var intent = Intent(this@SelectCustomizeTitleActivity, ChooseLocateCityActivity::class.java)
                intent.putExtra("title", "出发城市")
                intent.putExtra("countryId", "8")
                intent.putExtra("countryName", "中国")
                startActivityForResult(intent, 1)
            }
        }
    }


    /**
     * Showing the keyboard hides the bottom bar and cuts the bottom padding to 24 dp; hiding it
     * restores both after 200 ms and allows one more automatic scroll.
     */
    override fun onKeyboardChange(show: Boolean, keyboardHeight: Int) {
        keyBorderIsShown = show
        if (show) {
            findViewById<ChooseCustomizeTitleLayout>(R.id.select_customize_grade_title_next).visibility = View.GONE
            findViewById<CustomScrollView>(R.id.select_customize_title_scroll_view).setPadding(0, AndroidPlatformUtil.dpToPx(24), 0, AndroidPlatformUtil.dpToPx(24))
        } else {
            isClickDemand = true
            // The restore waits 200 ms before it runs.
            findViewById<ChooseCustomizeTitleLayout>(R.id.select_customize_grade_title_next).postDelayed({
                findViewById<ChooseCustomizeTitleLayout>(R.id.select_customize_grade_title_next).visibility = View.VISIBLE
                findViewById<CustomScrollView>(R.id.select_customize_title_scroll_view).setPadding(0, AndroidPlatformUtil.dpToPx(24), 0,
                        AndroidPlatformUtil.dpToPx(88))
            }, 200)
        }
    }

    /**
     * Always returns false, so the touched view still handles the event itself, for example by
     * focusing or placing the cursor.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        var viewId = v?.id
        // Any press on the scroll view while the keyboard is up drops focus, whatever the touch
        // position.
        if (viewId == R.id.select_customize_title_scroll_view) {
            if (event?.action == MotionEvent.ACTION_DOWN && keyBorderIsShown) {
                clearFocus(null, true)
            }
        } else if (viewId == R.id.select_customize_title_edit_text) {
            // Stops the scroll view from taking the gesture while the note field is touched; the
            // hold is released on ACTION_UP.
            v?.parent!!.requestDisallowInterceptTouchEvent(true)
            if (event != null && event?.action == MotionEvent.ACTION_DOWN) {
                Downx = event!!.x
                DownY = event!!.y
                moveX = 0f
                moveY = 0f
            } else if (event != null && event?.action == MotionEvent.ACTION_MOVE) {
                // Adds the distance since the last event, so a drag that goes down and back still
                // counts as movement.
                moveX += Math.abs(event!!.x - Downx)
                moveY += Math.abs(event!!.y - DownY)
                Downx = event!!.x
                DownY = event!!.y
            } else if (event != null && event?.action == MotionEvent.ACTION_UP) {
                // Only a tap with no vertical drag, while isClickDemand allows it, leads to the
                // delayed scroll below.
                v?.parent!!.requestDisallowInterceptTouchEvent(false)
                // A tap without dragging scrolls the note field into view
                if (moveY <= 0f && isClickDemand) {
                    findViewById<CustomScrollView>(R.id.select_customize_title_scroll_view).postDelayed({
                        val position = IntArray(2)
                        findViewById<EditText>(R.id.select_customize_title_edit_text).getLocationOnScreen(position)
                        // Distance from the scroll view's measured height to the note field's top
                        // on screen; for example, a field top at 1500 px with a 1200 px tall
                        // scroll view gives 300 px down.
                        val scrollHeight = position[1] - findViewById<CustomScrollView>(R.id.select_customize_title_scroll_view).measuredHeight
                        // scrollTo takes absolute offsets, so the animation runs from the current
                        // scroll offset on by scrollHeight over 200 ms.
                        val startScrollY = findViewById<CustomScrollView>(R.id.select_customize_title_scroll_view).scrollY
                        val animator = ValueAnimator.ofInt(startScrollY, startScrollY + scrollHeight)
                        animator.addUpdateListener {
                            val scrollvalue: Int = it?.animatedValue as Int
                            findViewById<CustomScrollView>(R.id.select_customize_title_scroll_view).scrollTo(0, scrollvalue)
                            // Cleared on each animation frame, so no more automatic scrolls happen
                            // until the keyboard is hidden again.
                            isClickDemand = false
                        }
                        animator.duration = 200
                        animator.start()
                    }, 200)
                }
            }

        }
        return false
    }

    /**
     * Compares the note text's laid-out height with the field's visible height inside its compound
     * padding.
     */
    fun canVerticalScroll(editText: EditText): Boolean {
        val scrollY = editText.scrollY
        // For example, a 600 px layout in a 300 px field with 20 px top and bottom padding gives
        // 600 - 260 = 340.
        val scrollRange = editText.getLayout().getHeight() - (editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom())
        // With a range of 340, scrollY 0 returns true since 0 < 339; a range of zero always
        // returns false.
        return scrollRange != 0 && (scrollY > 0 || scrollY < scrollRange - 1)
    }

    /**
     * With a null point focus is dropped unconditionally; with a point it is kept when the point
     * lies inside the focused field or either count field.
     */
    private fun clearFocus(point: Point?, clearEdit: Boolean) {
        val currentFocus = this@SelectCustomizeTitleActivity.getCurrentFocus()
        if (currentFocus != null && currentFocus is EditText) {
            // Only an EditText that holds focus is affected; focus on other views is left alone.
            if (point == null || !touchPointInView(currentFocus, point.x, point.y)) {
                currentFocus.clearFocus()
                // The parent is made focusable and given focus so that focus does not jump to
                // another EditText.
                val parentView = currentFocus.getParent() as View
                parentView.isFocusable = true
                parentView.isFocusableInTouchMode = true
                parentView.requestFocus()
            }
        }
    }

    /**
     * Counts the count fields as inside, so a touch there while another field is focused does not
     * drop focus.
     */
    private fun touchPointInView(view: View, x: Int, y: Int): Boolean {
        return pointInView(view, x, y) || (pointInView(findViewById<EditText>(R.id.select_customize_title_adult_count_tv), x, y)
                || pointInView(findViewById<EditText>(R.id.select_customize_title_child_count_tv), x, y))
    }

    /**
     * Uses screen coordinates and measured size, with edges inclusive; a view at left 100 and 50
     * wide contains x = 150 but not x = 151.
     */
    private fun pointInView(view: View, x: Int, y: Int): Boolean {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val left = location[0]
        val top = location[1]
        val right = left + view.measuredWidth
        val bottom = top + view.measuredHeight
        return if (x < left || x > right || y < top || y > bottom) false else true
    }

    /**
     * Any returned intent with a non-empty cityName updates the start city, without checking the
     * request or result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            var cityId = data.getStringExtra("cityId")
            var cityName = data.getStringExtra("cityName")
            if (!TextUtils.isEmpty(cityName)) {
                destinationBean.requirementBean.start_city = cityName
                findViewById<TextView>(R.id.select_customize_title_start_city_tv).text = cityName
                findViewById<TextView>(R.id.select_customize_title_start_city_tv).setTextColor(resources.getColor(R.color.b1))
            }
        }
    }

    /**
     * Releases the keyboard listener created in getViews.
     */
    override fun onDestroy() {
        super.onDestroy()
        mKeyboardChangeListener?.destroy()
    }

}
