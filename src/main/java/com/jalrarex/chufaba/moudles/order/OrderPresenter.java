/*
 * Builds and drives an order form from an OrderWriteInfo response, then sends the filled form as a
 * single JSON payload. bindOrderWriteInfo turns each datum into an ItemSection and runs
 * setupSection on each one, which wires the count, date, discount, voucher and contact-picker
 * listeners. Sections that declare updates become per-traveler groups. Count and date changes
 * update the shared itemPrices and itemDeposits maps, and every change ends in refreshTotal, which
 * recomputes the displayed price. Contact picks come back through onContactPicked, keyed by
 * request code. submitOrder reads the sections and traveler groups, and it returns without sending
 * if a required value is empty.
 */
package com.jalrarex.chufaba.moudles.order;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.model.Voucher.Quan;
import com.jalrarex.chufaba.model.allProduct.Product;
import com.jalrarex.chufaba.model.calendarInfo.Specification;
import com.jalrarex.chufaba.model.contactList.Contact;
import com.jalrarex.chufaba.model.orderDetail.Order;
import com.jalrarex.chufaba.model.orderDetail.OrderDetail;
import com.jalrarex.chufaba.model.orderWriteInfo.Datum;
import com.jalrarex.chufaba.model.orderWriteInfo.Depends;
import com.jalrarex.chufaba.model.orderWriteInfo.Item;
import com.jalrarex.chufaba.model.orderWriteInfo.OrderWriteInfo;
import com.jalrarex.chufaba.moudles.base.BaseActivity;
import com.jalrarex.chufaba.moudles.contact.ContactActivity;
import com.jalrarex.chufaba.moudles.fund.VoucherActivity;
import com.jalrarex.chufaba.moudles.order.views.BaseOrderItemView;
import com.jalrarex.chufaba.moudles.order.views.CalendarDialog;
import com.jalrarex.chufaba.moudles.order.views.FundItem;
import com.jalrarex.chufaba.moudles.order.views.ItemSection;
import com.jalrarex.chufaba.moudles.order.views.NoOpListener;
import com.jalrarex.chufaba.moudles.order.views.NumberItem;
import com.jalrarex.chufaba.moudles.order.views.QuanItem;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.ToastUtils;
import com.jalrarex.chufaba.util.DisplayUtil;
import com.jalrarex.common.base.ActivityHolder;
import com.jalrarex.common.base.HttpTask;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class OrderPresenter<T extends BaseActivity> extends ActivityHolder<T> {

    /**
     * Two-decimal pattern for fractional amounts; refreshTotal uses integerFormat instead whenever
     * the amount is a whole number.
     */
    private static final DecimalFormat priceFormat = new DecimalFormat("#.00");
    private static final DecimalFormat integerFormat = new DecimalFormat("#");

    public OrderPresenter(T activity) {
        super(activity);
    }

    private LinearLayout container;
    private Product product;
    /**
     * Id of the most recently picked contact, or -1 before any pick; when positive, each picker
     * launch passes it so the picker can preselect it.
     */
    private int contactId = -1;
    private CalendarDialog.DateSelection calendarHelper = CalendarDialog.DateSelection.newInstance();
    /**
     * Insertion order follows the response's data order. It sets the order of setupSection calls
     * and of the keys in the submitted payload.
     */
    private LinkedHashMap<String, ItemSection> sections = new LinkedHashMap<>();
    /**
     * pendingTraveler holds the traveler section whose title was tapped last, so the result for
     * request code 2 fills that section only.
     */
    private ItemSection discountGroup, pendingTraveler;
    /**
     * Set by buildTravelerViews, then read and cleared by the loop in bindOrderWriteInfo right
     * after setupSection returns.
     */
    boolean pendingRemoval = false;
    private QuanItem voucherItem = null;
    /**
     * maxBookAmount caps the sum of all count items, totalNumber is that sum, and dayCount
     * multiplies the per-item price for date-range products.
     */
    int maxBookAmount = 99, totalNumber = 0, dayCount = 1;
    /**
     * Keyed by count-item name, with one entry each put in setupNumberItems. Prices already
     * include the deposit, and refreshTotal sums both maps.
     */
    Map<String, Double> itemPrices = new HashMap<>(), itemDeposits = new HashMap<>();
    List<NumberItem> numberItems = new ArrayList<>();
    /**
     * grossPrice is the deposit-inclusive total before discounts. totalPrice starts equal to it
     * and has each discount and the voucher subtracted.
     */
    double depositTotal = 0, totalPrice = 0, grossPrice = 0;
    /**
     * One list of traveler sections per entry in a section's updates, in the same order; travelers
     * are numbered across all groups in this order.
     */
    List<LinkedList<ItemSection>> travelerGroups = new ArrayList<>();

    public void bindOrderWriteInfo(OrderWriteInfo orderWriteInfo) {
        container = (LinearLayout) activity.getViewById(R.id.container);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = DisplayUtil.dpToPx(16);

        // On any status other than "ok", nothing is bound: a toast is shown and the retry button
        // is made visible.
        if (orderWriteInfo.getStatus().equals("ok")) {
            for (Datum datum : orderWriteInfo.getData()) {
                ItemSection itemSection = new ItemSection();
                Datum temp = datum.clone();
                itemSection.bind(activity, temp);
                // A repeated datum name replaces the earlier map entry, but both views stay in the
                // container.
                sections.put(datum.getName(), itemSection);
                container.addView(itemSection.getContainer(), layoutParams);
            }
            // An explicit Iterator is used so that sections turned into traveler groups can be
            // removed from the map during the walk. Removing them keeps submitOrder from sending
            // them as plain sections; their data goes out through travelerGroups instead.
            Iterator<String> iterator = sections.keySet().iterator();
            while (iterator.hasNext()) {
                String name = iterator.next();
                ItemSection section = sections.get(name);
                setupSection(name, section);
                // sections that were turned into traveler groups are dropped from the map
                if (pendingRemoval) {
                    iterator.remove();
                    pendingRemoval = false;
                }
            }

            // Called once after all listeners are wired, so the summary shows the starting prices
            // before any user input.
            refreshTotal();
        } else {
            ToastUtils.showMessage("获取订单数据失败！");
            activity.findViewById(R.id.retry_btn).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sends each section to its wiring by name. Any section, whatever its name, whose datum lists
     * updates is then rebuilt as traveler groups.
     */
    private void setupSection(String name, ItemSection itemSection) {
        switch (name) {
            case "product_info":
                setupNumberItems(itemSection);
                break;
            case "travelers":
            case "contact_info":
            case "shipping_info":
                bindContactPicker(itemSection, itemSection.getDatum().getName());
                break;
            case "discount":
                discountGroup = itemSection;
                // Fund items recompute the total on every change. The voucher item instead opens
                // VoucherActivity with its current list and the deposit-free gross as the limit.
                for (final BaseOrderItemView view : discountGroup.getItemViews()) {
                    if (view instanceof FundItem) {
                        view.addListener(new BaseOrderItemView.ValueListener<Float>() {
                            @Override
                            public void onValueChanged(Float value) {
                                refreshTotal();
                            }
                        });
                    }
                    if (view instanceof QuanItem) {
                        voucherItem = (QuanItem) view;
                        view.addListener(new NoOpListener() {
                            @Override
                            public void onValueChanged(Object value) {
                                ArrayList<Quan> list = new ArrayList<Quan>();
                                List<Quan> quans = view.getItem().getQuans();
                                if (quans != null) {
                                    list.addAll(quans);
                                }
                                Intent intent = new Intent(activity, VoucherActivity.class);
                                intent.putExtra(VoucherActivity.EXTRA_QUAN, list);
                                intent.putExtra(VoucherActivity.EXTRA_QUAN_LIMIT, grossPrice - depositTotal);
                                activity.startActivityForResult(intent, 0x05);
                            }
                        });
                    }
                }
                break;
        }
        if (itemSection.getDatum().getUpdates() != null && itemSection.getDatum().getUpdates().size() > 0) {
            buildTravelerViews(itemSection);
        }
    }

    /**
     * Walks the product section's views in order. The date item re-fires only the count items
     * registered before it, so the order of items in the response matters.
     */
    private void setupNumberItems(ItemSection itemSection) {
        for (final BaseOrderItemView view : itemSection.getItemViews()) {
            if (view.getItem().getType().equals("num")) {
                final String name = view.getItem().getName();
                itemPrices.put(name, 0d);
                itemDeposits.put(name, 0d);
                numberItems.add((NumberItem) view);
                view.addListener(new BaseOrderItemView.ValueListener<Integer>() {
                    // Last accepted count for this item, used to undo a change that pushes the sum
                    // over maxBookAmount.
                    int previous = 0;

                    @Override
                    public void onValueChanged(Integer value) {
                        // The sum is rebuilt from every count item and not kept as a running
                        // total. On overflow the item is set back and the sum is reduced by the
                        // step. For example, with max 99, other items at 97 and this one going
                        // from 1 to 3: the sum is 100, so the item is reset to 1 and the sum
                        // becomes 99.
                        int inc = value - previous;
                        totalNumber = 0;
                        for (NumberItem numberItem : numberItems) {
                            totalNumber += numberItem.getNum();
                        }
                        if (totalNumber > maxBookAmount) {
                            ToastUtils.showMessage("最多只能预订" + maxBookAmount + "份");
                            ((NumberItem) view).setNum(previous);
                            totalNumber -= inc;
                        } else {
                            previous = value;
                            double total = 0;
                            double deposit = 0;
                            // The item's own price wins over the product price. For example, price
                            // 100, count 2, dayCount 3 and deposit 50: 200 × 3 = 600, plus a 100
                            // deposit gives 700 stored in itemPrices and 100 in itemDeposits.
                            if (view.getItem().getPrice() != null) {
                                total = view.getItem().getPrice() * value;
                            } else if (product.getPrice() != null) {
                                total = product.getPrice() * value;
                            }
                            if (product.getDeposit() != null) {
                                deposit = product.getDeposit() * value;
                            }
                            if (dayCount > 1) {
                                total *= dayCount;
                            }
                            total += deposit;
                            itemPrices.put(name, total);
                            itemDeposits.put(name, deposit);
                            totalPrice = 0;
                            refreshTotal();
                        }
                    }
                });
                // Resetting fires the listener just added, so the maps get a first entry from the
                // item's starting count.
                view.reset();
            } else if (view.getItem().getType().equals("date_double")) {
                final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                if (view.getItem().getLimit() != null) {
                    // The item's limit is the starting day count, used until a range is picked.
                    dayCount = view.getItem().getLimit();
                }
                view.addListener(new BaseOrderItemView.ValueListener<List<String>>() {
                    @Override
                    public void onValueChanged(List<String> value) {
                        try {
                            Date start = dateFormat.parse(value.get(0));
                            Date end = dateFormat.parse(value.get(1));
                            long left = start.getTime();
                            long right = end.getTime();
                            long time = right - left;
                            // Milliseconds per day, plus one so both end dates count. A start and
                            // end two days apart give 2 + 1 = 3 days. Every count item is then
                            // re-fired so its price picks up the new day count.
                            int day = (int) (time / (24 * 60 * 60 * 1000) + 1);
                            dayCount = day;
                            for (NumberItem numberItem : numberItems) {
                                numberItem.notifyListeners(numberItem.getNum());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // Applies the starting dayCount to the count items registered so far.
                for (NumberItem numberItem : numberItems) {
                    numberItem.notifyListeners(numberItem.getNum());
                }
            } else if (view.getItem().getType().equals("calendar")) {
                // Kept for addTravelerEntries, which looks up each traveler's specification id and
                // unit price here.
                calendarHelper.specifications = view.getItem().getSpecifications();
            } else if (view.getItem().getName().equals("max_book_amount")) {
                try {
                    // A value of zero or less lifts the cap to 999. A default that fails to parse
                    // leaves the cap at 99.
                    int value = Integer.parseInt(view.getItem().getDefaultValue() + "");
                    if (value <= 0) {
                        value = 999;
                    }
                    maxBookAmount = value;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Replaces the section's own fields with one vertical container per update entry. Each update
     * is tied to the product count item of the same name, and that item's count decides how many
     * cloned traveler sections its group holds.
     */
    public void buildTravelerViews(final ItemSection itemSection) {
        final List<BaseOrderItemView> viewList = sections.get("product_info").getItemViews();
        List<Depends> updates = itemSection.getDatum().getUpdates();
        final List<LinearLayout> dependViews = new ArrayList<>();
        final LinearLayout container = (LinearLayout) itemSection.getContainer();
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        container.removeAllViews();
        for (int i = 0; i < updates.size(); i++) {
            LinearLayout linearLayout = new LinearLayout(activity);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(params);
            dependViews.add(linearLayout);
            container.addView(linearLayout);
            travelerGroups.add(new LinkedList<ItemSection>());
        }
        // Tells the loop in bindOrderWriteInfo to drop this section from the map once setupSection
        // returns.
        pendingRemoval = true;
        for (final BaseOrderItemView view : viewList) {
            for (final Depends depends : updates) {
                if (view.getItem().getName().equals(depends.getName())) {
                    // Strips a bracketed part written with ASCII or full-width parentheses. The
                    // match is greedy from the first opening bracket to the last closing one, so
                    // "Adult (12+)" becomes "Adult ".
                    final String title = view.getItem().getTitle().replaceAll("[\\(（][\\s\\S]*[\\)）]", "");
                    final int cursor = updates.indexOf(depends);
                    final LinearLayout linearLayout = dependViews.get(cursor);
                    final LinkedList<ItemSection> group = travelerGroups.get(cursor);
                    // The count item's default value must be an integer string; anything else
                    // throws NumberFormatException out of this method.
                    final int count = Integer.parseInt(view.getItem().getDefaultValue() + "");
                    if (count > 0) {
                        for (int i = 0; i < count; i++) {
                            ItemSection temp = createTravelerSection(itemSection);
                            temp.setSectionHint(title);
                            temp.setSectionKey(depends.getName());
                            // New sections go in at the front, and removals also take from the
                            // front, so the most recently added traveler is removed first.
                            group.addFirst(temp);
                        }
                    }
                    // Numbering continues from earlier groups. With group sizes [2, 3], group 0
                    // gets travelers 1–2 and group 1 starts at 1 + 2 = 3, giving 3–5.
                    int base = 1;
                    for (int j = 0; j < cursor; j++) {
                        base += travelerGroups.get(j).size();
                    }
                    for (ItemSection temp : group) {
                        temp.getDatum().setTitle("旅客 " + base + "（" + title + "）");
                        temp.refreshTitle();
                        linearLayout.addView(temp.getContainer(), linearLayout.getChildCount());
                        base += 1;
                    }

                    view.addListener(new BaseOrderItemView.ValueListener<Integer>() {
                        // Starts at the initial count, so the first change is measured against the
                        // number of sections built above.
                        int previous = count;

                        @Override
                        public void onValueChanged(Integer value) {
                            try {
                                // A count refused for passing the cap was already set back and
                                // changes no section.
                                if (totalNumber <= maxBookAmount && ((NumberItem) view).getNum() == value) {
                                    int inc = previous - value;
                                    // Going back to the initial count brings the group to that size.
                                    if (value == count && count >= 0) {
                                        while (group.size() > count) {
                                            group.removeFirst();
                                        }
                                        while (group.size() < count) {
                                            ItemSection temp = createTravelerSection(itemSection);
                                            temp.setSectionHint(title);
                                            temp.setSectionKey(depends.getName());
                                            group.addFirst(temp);
                                        }
                                    } else {
                                        // Each event adds or removes a single section by the sign
                                        // of the step, so the group tracks the count only while
                                        // the count moves by one per event. A removal on an empty
                                        // group is skipped.
                                        if (inc < 0) {
                                            ItemSection temp = createTravelerSection(itemSection);
                                            temp.setSectionHint(title);
                                            temp.setSectionKey(depends.getName());
                                            group.addFirst(temp);
                                        } else {
                                            if (group.size() > 0) {
                                                group.removeFirst();
                                            }
                                        }
                                    }
                                    // Every group is laid out again, not just this one, because a
                                    // size change here shifts the running numbers of all later
                                    // groups.
                                    int index = 0;
                                    for (LinearLayout ll : dependViews) {
                                        ll.removeAllViews();
                                        LinkedList<ItemSection> list = travelerGroups.get(index);
                                        int base = 1;
                                        for (int j = 0; j < index; j++) {
                                            base += travelerGroups.get(j).size();
                                        }
                                        for (ItemSection temp : list) {
                                            temp.getDatum().setTitle("旅客 " + base + "（" + temp.getSectionHint() + "）");
                                            temp.refreshTitle();
                                            ll.addView(temp.getContainer(), ll.getChildCount());
                                            base += 1;
                                        }
                                        index++;
                                    }
                                    previous = value;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Sums the price and deposit maps, then subtracts each qualifying discount and the voucher
     * from totalPrice. It writes a summary line (total, deposit, discount) and the payable amount.
     * Discount thresholds are compared with the deposit-free total taken before any discount.
     */
    private void refreshTotal() {
        totalPrice = 0;
        for (String key : itemPrices.keySet()) {
            double value = itemPrices.get(key);
            totalPrice += value;
        }
        Iterator<String> it = itemDeposits.keySet().iterator();
        depositTotal = 0;
        while (it.hasNext()) {
            String key = it.next();
            depositTotal += itemDeposits.get(key);
        }
        String mark = "";
        grossPrice = totalPrice;
        double total = totalPrice - depositTotal;
        // Casting to int and comparing tests for a whole number. 120.0 prints as "120", while
        // 120.5 goes through priceFormat as "120.50".
        if (((double) (int) grossPrice - grossPrice) == 0) {
            mark += "总计¥" + integerFormat.format(grossPrice);
        } else {
            mark += "总计¥" + priceFormat.format(grossPrice);
        }
        if (discountGroup != null && discountGroup.getDatum().getItems() != null && discountGroup.getItemViews().size() > 0) {
            for (BaseOrderItemView view : discountGroup.getItemViews()) {
                Item itemModel = view.getItem();
                // An item with no price limit is left untouched.
                if (itemModel.getPriceLimit() == null) {
                } else if (total > itemModel.getPriceLimit()) {
                    // A fund item becomes editable only above its threshold, and only its positive
                    // use value is taken off.
                    if (view instanceof FundItem) {
                        FundItem fund = (FundItem) view;
                        fund.setEditable(true);
                        double value = fund.getUseValue();
                        if (value > 0) {
                            totalPrice -= value;
                        }
                    } else if (itemModel.getMultiply() != null && itemModel.getMultiply() == 1) {
                        // A stacking discount gives the amount once per full limit, capped by max
                        // when max is set and non-zero. For example, total 350, limit 100, amount
                        // 20 and max 50: (int)3.5 = 3, 3 × 20 = 60, capped to 50.
                        int value = (int) (total / itemModel.getPriceLimit()) * itemModel.getAmount();
                        if (itemModel.getMax() != null && itemModel.getMax() != 0) {
                            if (value > itemModel.getMax()) {
                                value = itemModel.getMax();
                            }
                        }
                        totalPrice -= value;
                        view.getItem().setPrice(0d + value);
                        view.setValue("-¥" + value);
                    } else {
                        totalPrice -= itemModel.getAmount();
                        view.setValue("-¥" + itemModel.getAmount());
                        view.getItem().setPrice(0d + itemModel.getAmount());
                    }
                } else {
                    // Below the threshold, a fund item is locked and any other discount is cleared
                    // to a zero price and an empty label.
                    if (view instanceof FundItem) {
                        ((FundItem) view).setEditable(false);
                    } else {
                        view.setValue("");
                        view.getItem().setPrice(0d);
                    }
                }
            }
        }
        // The voucher item is given the deposit-free gross, and the price it then reports is
        // subtracted.
        if (voucherItem != null) {
            voucherItem.setPrice(grossPrice - depositTotal);
            totalPrice -= voucherItem.getPrice();
        }
        if (depositTotal > 0) {
            if (((double) (int) depositTotal - depositTotal) == 0) {
                mark += "，押金¥" + integerFormat.format(depositTotal);
            } else {
                mark += "，押金¥" + priceFormat.format(depositTotal);
            }
        }
        // The discount shown is everything taken off the gross, meaning discounts plus voucher,
        // because both totals include the deposit.
        if (grossPrice > totalPrice) {
            double discount = grossPrice - totalPrice;
            if (((double) (int) discount - discount) == 0) {
                mark += "，优惠¥" + integerFormat.format(discount);
            } else {
                mark += "，优惠¥" + priceFormat.format(discount);
            }
        }
        viewCache.setText(R.id.mark, mark);
        if ((double) (int) totalPrice - totalPrice == 0) {
            viewCache.setText(R.id.total_price, integerFormat.format(totalPrice));
        } else {
            viewCache.setText(R.id.total_price, priceFormat.format(totalPrice));
        }
    }

    /**
     * Opens the contact picker from the section title. Request code 3 is for travelers, 4 for
     * shipping_info and 1 for anything else; onContactPicked uses the same codes to choose the
     * section to fill.
     */
    private void bindContactPicker(ItemSection itemSection, final String name) {
        itemSection.setTitleListener(new BaseOrderItemView.ValueListener<Integer>() {
            @Override
            public void onValueChanged(Integer value) {
                Intent intent = new Intent(activity, ContactActivity.class);
                intent.putExtra("ContactActivity_choose_contact", true);
                if (contactId > 0) {
                    intent.putExtra("ContactActivity_choose_contact_id", contactId);
                }
                if ("travelers".equals(name)) {
                    activity.startActivityForResult(intent, 3);
                } else if ("shipping_info".equals(name)) {
                    activity.startActivityForResult(intent, 4);
                } else {
                    activity.startActivityForResult(intent, 1);
                }
            }
        });
    }

    /**
     * Clones the template section's datum so each traveler edits its own copy. The title tap
     * records the section and uses request code 2. If cloning or binding throws, the trace is
     * printed and the section is still returned.
     */
    private ItemSection createTravelerSection(ItemSection itemSection) {
        final ItemSection temp = new ItemSection();
        try {
            Datum datum = itemSection.getDatum().clone();
            temp.bind(activity, datum);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.topMargin = DisplayUtil.dpToPx(16);
            temp.getContainer().setLayoutParams(layoutParams);
            temp.setTitleListener(new BaseOrderItemView.ValueListener() {
                @Override
                public void onValueChanged(Object value) {
                    pendingTraveler = temp;
                    Intent intent = new Intent(activity, ContactActivity.class);
                    intent.putExtra("ContactActivity_choose_contact", true);
                    if (contactId > 0) {
                        intent.putExtra("ContactActivity_choose_contact_id", contactId);
                    }
                    activity.startActivityForResult(intent, 2);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return temp;
    }

    private void fillSectionFromContact(String name, Contact contact) {
        ItemSection itemSection = sections.get(name);
        if (itemSection != null) {
            fillContactFields(contact, itemSection);
        }
    }

    /**
     * Prefixed and unprefixed names map to the same contact field, so one contact fills the
     * contact, shipping and traveler forms alike. Fields with other names are left unchanged.
     */
    private void fillContactFields(Contact contact, ItemSection itemSection) {
        for (BaseOrderItemView view : itemSection.getItemViews()) {
            switch (view.getItem().getName()) {
                case "name":
                case "contact_name":
                case "shipping_name":
                    view.setValue(contact.getName());
                    break;
                case "phone":
                case "contact_phone":
                case "shipping_phone":
                    view.setValue(contact.getPhone());
                    break;
                case "email":
                case "contact_email":
                case "shipping_email":
                    view.setValue(contact.getEmail());
                    break;
                case "passport":
                case "contact_passport":
                case "shipping_passport":
                    view.setValue(contact.getPassport());
                    break;
                case "en_surname":
                    view.setValue(contact.getEnSurname());
                    break;
                case "en_firstname":
                    view.setValue(contact.getEnFirstName());
                    break;
                case "birthday":
                    view.setValue(contact.getBirthday());
                    break;
            }
        }
    }

    /**
     * The first step keeps the picked id for the next picker launch. Codes 1, 3 and 4 fill a named
     * section only if it is still in the map, and code 2 fills the section recorded when its title
     * was tapped.
     */
    protected void onContactPicked(int requestCode, Contact contact) {
        contactId = contact.getId();
        switch (requestCode) {
            case 1:
                fillSectionFromContact("contact_info", contact);
                break;
            case 2:
                if (pendingTraveler != null) {
                    fillContactFields(contact, pendingTraveler);
                }
                // Cleared after use, so a later code-2 result with no fresh title tap fills
                // nothing.
                pendingTraveler = null;
                break;
            case 3:
                fillSectionFromContact("travelers", contact);
                break;
            case 4:
                fillSectionFromContact("shipping_info", contact);
                break;
        }
    }

    /**
     * Applies the chosen voucher position and recomputes the totals.
     */
    protected void onPositionChanged(int requestCode, int value) {
        voucherItem.setPosition(value);
        refreshTotal();
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    /**
     * Creates the order with a POST when there is no order or no id, and updates it with a PUT to
     * the id's path otherwise. Each section becomes a map of field values under its own name, and
     * traveler entries are added beside them.
     */
    public void submitOrder(Order order) {
        String uri;
        HttpTask task;
        if (order == null || order.getId() == null) {
            uri = "https://api.tripbook.example/v2/orders";
            task = HttpTask.obtain(4097, "httpPost", OrderDetail.class, activity.getTaskListener(), uri);
        } else {
            uri = "https://api.tripbook.example/v2/orders/" + order.getId();
            task = HttpTask.obtain(4097, "httpPut", OrderDetail.class, activity.getTaskListener(), uri);
        }
        for (String name : sections.keySet()) {
            ItemSection section = sections.get(name);
            Map<String, Object> params = new HashMap<>();
            // Discount fields are optional: only non-empty values are sent, and an empty one never
            // stops the submission.
            if ("discount".equals(name)) {
                for (BaseOrderItemView view : section.getItemViews()) {
                    if (view.getValue() != null && !"".equals(view.getValue())) {
                        params.put(view.getItem().getName(), view.getValue());
                    }
                }
            } else {
                for (BaseOrderItemView view : section.getItemViews()) {
                    // Hidden fields always send their default value, whether or not they are
                    // visible.
                    if (view.getItem().getType().equals("hidden")) {
                        params.put(view.getItem().getName(), view.getItem().getDefaultValue());
                    }
                    // Every visible field other than the product must have a value; the first
                    // empty one ends the method without sending anything.
                    if (view.getVisibility() == View.VISIBLE && !"product".equals(view.getItem().getName())) {
                        if (view.getValue() != null && !"".equals(view.getValue())) {
                            params.put(view.getItem().getName(), view.getValue());
                        } else {
                            return;
                        }
                    }
                    // When the product item carries a second title, its subtitle and that title
                    // are sent as the sale and calendar values.
                    if ("product".equals(view.getItem().getName()) && !StringUtils.isEmpty(view.getItem().getTitle2())) {
                        params.put("sale", view.getItem().getSubtitle());
                        params.put("calendar", view.getItem().getTitle2());
                    }
                }
                if ("product_info".equals(name)) {
                    params.put("vendor", product.getVendor());
                    params.put("product_id", product.getProductId());
                    // The total is rounded to two decimals through a locale-independent format
                    // before being sent.
                    params.put("total_price", Float.valueOf(new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(totalPrice)));
                }
            }
            task.params.put(name, params);
        }
        // Traveler entries are added as top-level keys beside the section maps, one key per
        // traveler.
        for (LinkedList<ItemSection> group : travelerGroups) {
            boolean result = addTravelerEntries(task.params, group);
            // an incomplete traveler form cancels the submission
            if (!result) return;
        }
        // The collected parameters are serialized with Jackson and replaced by a single
        // json_object entry holding that string before the task is queued.
        try {
            activity.onShowProgressBar();
            ObjectMapper objectMapper = new ObjectMapper();
            String json = objectMapper.writeValueAsString(task.params);
            task.params.clear();
            task.params.put("json_object", json);
            LogUtils.warn("json>", json);
            ChufabaApplication.app.addTask(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false on the first empty field in any traveler section; an empty group counts as
     * complete. The entry counter restarts for each group.
     */
    private boolean addTravelerEntries(Map<Object, Object> params, List<ItemSection> group) {
        if (group.size() > 0) {
            int i = 0;
            for (ItemSection section : group) {
                Map<String, Object> options = new HashMap<>();
                for (BaseOrderItemView view : section.getItemViews()) {
                    if (view.getValue() != null && !"".equals(view.getValue())) {
                        options.put(view.getItem().getName(), view.getValue());
                    } else {
                        return false;
                    }
                }
                // A traveler gets a specification id and unit price only when a calendar
                // specification id equals its section key.
                for (Specification specification : calendarHelper.specifications) {
                    if (specification.getSpecificationId().equals(section.getSectionKey())) {
                        options.put("specification_id", specification.getSpecificationId());
                        options.put("unit_price", specification.getPrice());
                    }
                }
                options.put("specification_name", section.getSectionHint());
                // Keys have the form travelers_<section key>_<index>, so a group keyed k with two
                // travelers gives travelers_k_0 and travelers_k_1.
                params.put("travelers_" + section.getSectionKey() + "_" + (i++), options);
            }
        }
        return true;
    }

    /**
     * Nothing happens when the window has no decor view yet; otherwise the soft keyboard is hidden
     * for that window's token.
     */
    public void hideKeyboard() {
        View v = activity.getWindow().peekDecorView();
        if (null != v) {
            InputMethodManager imm = ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
