/*
 * Builds two vertical LinearLayout views in code and keeps no state between calls. One stacks a
 * one-pixel divider above an inflated experience banner whose text uses a font loaded from the app
 * assets. The other lays out destination titles in rows of three. Each shown title is wired
 * through the private click binder, so a tap opens RecommendWebActivity with that destination's
 * URL under the extra key "url".
 */
package com.jalrarex.chufaba.moudles.home.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.indexBuy.Destination;
import com.jalrarex.chufaba.moudles.product.RecommendWebActivity;
import com.jalrarex.chufaba.util.DisplayUtil;

import java.util.List;

public class IndexBuyViewFactory {
    /**
     * A null view is skipped. The context is captured when the listener is set, and a tap does
     * nothing if that context was null. The URL is passed on as given, even if null.
     */
    private void bindUrlClick(View textView, final Context context, final String url) {
        if (textView != null)
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context != null) {
                        Intent intent = new Intent(context, RecommendWebActivity.class);
                        intent.putExtra("url", url);
                        context.startActivity(intent);
                    }
                }
            });
    }

    public View createExperienceView(Context context) {
        LinearLayout linearView = new LinearLayout(context);
        linearView.setOrientation(LinearLayout.VERTICAL);

        View view = new View(context);
        // The height of 1 is in raw pixels, not dp, so the divider stays one pixel thick on every
        // screen density.
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        view.setBackgroundColor(context.getResources().getColor(R.color.black_10));
        dividerParams.setMargins(DisplayUtil.dpToPx(8.0F), 0, DisplayUtil.dpToPx(8.0F), 0);
        linearView.addView(view, dividerParams);

        View experienceView = View.inflate(context, R.layout.index_buy_experience, null);
        TextView textView = (TextView) experienceView.findViewById(R.id.experience);
        // The font is read from assets each time this method runs, so the same typeface is rebuilt
        // on every call.
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Rundkursiv.ttf");
        textView.setTypeface(typeface);
        linearView.addView(experienceView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(64.0F)));
        return linearView;
    }

    /**
     * An empty list gives an empty layout with no rows. With 5 destinations, rows start at i = 0
     * and i = 3, and the second row fills its first two slots.
     */
    public View createLocationsView(Context context, List<Destination> destinations) {
        LinearLayout linearView = new LinearLayout(context);
        linearView.setOrientation(LinearLayout.VERTICAL);
        // each inflated row shows up to three destinations
        for (int i = 0; i < destinations.size(); i += 3) {
            View moreView = View.inflate(context, R.layout.index_buy_location_more, null);
            TextView location1 = (TextView) moreView.findViewById(R.id.txt1);
            TextView location2 = (TextView) moreView.findViewById(R.id.txt2);
            TextView location3 = (TextView) moreView.findViewById(R.id.txt3);
            location1.setText(destinations.get(i).getTitle());
            bindUrlClick(location1, context, destinations.get(i).getUrl());
            if (destinations.size() > i + 1) {
                location2.setText(destinations.get(i + 1).getTitle());
                bindUrlClick(location2, context, destinations.get(i + 1).getUrl());
                if (destinations.size() > i + 2) {
                    location3.setText(destinations.get(i + 2).getTitle());
                    bindUrlClick(location3, context, destinations.get(i + 2).getUrl());
                } else location3.setVisibility(View.INVISIBLE);
            } else {
                // INVISIBLE keeps the unused slots' space, so a short last row stays aligned with
                // the full rows above it.
                location2.setVisibility(View.INVISIBLE);
                location3.setVisibility(View.INVISIBLE);
            }
            linearView.addView(moreView);
        }

        return linearView;
    }

}
