/*
 * Handles long presses on a favourites list by asking for confirmation in a dialog. On confirm, it
 * deletes the pressed favourite through FavouriteService, lowers that url's favourite count in
 * RouteThemeCounter when the url is not blank, and shows a toast. One dialog is created on the
 * first long press and reused. Each long press swaps in a new confirm listener bound to the
 * pressed item.
 */
package com.jalrarex.chufaba.moudles.user.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.app.ChufabaApplication;
import com.jalrarex.chufaba.common.dialog.CommonDialog2;
import com.jalrarex.chufaba.common.report.RouteThemeCounter;
import com.jalrarex.chufaba.model.Favourite;
import com.jalrarex.chufaba.model.service.FavouriteService;
import com.jalrarex.chufaba.moudles.sync.FavoriteType;
import com.jalrarex.chufaba.util.StringUtils2;
import com.jalrarex.chufaba.util.ToastUtils;

import java.util.List;

public class FavouriteLongClickListener implements AdapterView.OnItemLongClickListener {

    /**
     * Built lazily on the first long press that hits a favourite, then kept for later presses;
     * only its confirm listener changes between presses.
     */
    private CommonDialog2 dialog;
    private Activity activity;
    private List<Favourite> favourites;

    public FavouriteLongClickListener(Activity activity, List<Favourite> favourites) {
        this.activity = activity;
        this.favourites = favourites;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The row position is shifted down by one to index into favourites, so the list's first
        // row maps to -1 and is ignored along with any position past the end.
        position = position - 1;
        if (position >= 0 && position < favourites.size()) {
            Favourite favourite = favourites.get(position);
            if (favourite != null) {
                if (dialog == null) {
                    dialog = new CommonDialog2(activity);
                    dialog.setShowTitle(false);
                    dialog.setConfirmText(activity.getString(R.string.confirm));
                    dialog.setMessage("确定取消收藏?");
                }
                // A fresh listener is set on every press, so confirming acts on the favourite
                // pressed most recently rather than on the one the dialog was first built for.
                dialog.setConfirmListener(new RemoveFavouriteListener(favourite));
                dialog.show();
            }
        }
        // The press is reported as consumed even when no dialog is shown, so no item click is
        // delivered after it.
        return true;
    }

    /**
     * Captures one favourite at long-press time; its onClick runs only when the dialog's confirm
     * button is pressed.
     */
    class RemoveFavouriteListener implements CommonDialog2.OnDialogButtonClickListener {
        private Favourite favourite;

        public RemoveFavouriteListener(Favourite favourite) {
            this.favourite = favourite;
        }

        @Override
        public void onClick(Object arg) {
            FavouriteService service = new FavouriteService();
            // Route, journal and theme favourites are deleted with the favourite alone, while
            // location favourites also pass the signed-in user; a type matching none of the four
            // is left untouched and shows no toast.
            if (favourite.type == FavoriteType.ROUTE.value()) {
                service.delete(favourite);
                if (!StringUtils2.isBlank(favourite.getUrl())) {
                    RouteThemeCounter.decrementFav(favourite.getUrl());
                }
                ToastUtils.showMessage(activity.getString(R.string.common_collect_cancel));
            } else if (favourite.type == FavoriteType.JOURNAL.value()) {
                service.delete(favourite);
                if (!StringUtils2.isBlank(favourite.getUrl())) {
                    RouteThemeCounter.decrementFav(favourite.getUrl());
                }
                ToastUtils.showMessage(activity.getString(R.string.common_collect_cancel));
            } else if (favourite.type == FavoriteType.THEME.value()) {
                service.delete(favourite);
                if (favourite != null && !StringUtils2.isBlank(favourite.getUrl())) {
                    RouteThemeCounter.decrementFav(favourite.getUrl());
                }
                ToastUtils.showMessage(activity.getString(R.string.common_collect_cancel));
            } else if (favourite.type == FavoriteType.LOCATION.value()) {
                service.delete(favourite, ChufabaApplication.getCurrentUser());
                if (!StringUtils2.isBlank(favourite.getUrl())) {
                    RouteThemeCounter.decrementFav(favourite.getUrl());
                }
                ToastUtils.showMessage(activity.getString(R.string.common_collect_cancel));
            }
        }
    }
}
