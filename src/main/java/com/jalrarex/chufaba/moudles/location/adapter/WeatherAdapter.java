/*
 * Binds a list of WeatherVO entries to rows. Each row shows a city, the current temperature and
 * condition with an icon, today's low and high, and up to five forecast day slots. setWeathers and
 * setCurrentCity supply the data, and the row whose city equals the current city gets a styled
 * label with a marker. Integer.MIN_VALUE in any temperature field means no value. Condition icons
 * are looked up by name among the app's drawables, falling back to m_nodata when the name is blank
 * or unknown. Each bind clears all five day slots before filling as many as the forecast has.
 */
package com.jalrarex.chufaba.moudles.location.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrarex.chufaba.R;
import com.jalrarex.chufaba.model.VO.WeatherVO;
import com.jalrarex.chufaba.util.LogUtils;
import com.jalrarex.chufaba.util.StringUtils2;

import java.util.List;

public class WeatherAdapter extends BaseAdapter {

    private Context context;
    /**
     * Null until setWeathers is called; getCount and getItem then report an empty list.
     */
    private List<WeatherVO> weathers;
    /**
     * Compared with each entry's city to pick the styled label; while it is null, no row matches.
     */
    private String currentCity;

    public WeatherAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so getView is not asked for any position.
        return null == weathers ? 0 : weathers.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for positions outside the list instead of throwing.
        return (null == weathers || position < 0 || position >= weathers.size()) ? null : weathers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WeatherViewHolder holder = null;

        if (convertView == null) {
            // A ViewHolder keeps references to children views to avoid unneccessary calls to findViewById() on each row.
            convertView = LayoutInflater.from(context).inflate(R.layout.location_weather_item, null);

            holder = new WeatherViewHolder();

            holder.city = (TextView) convertView.findViewById(R.id.weather_city_tv);
            holder.currentTemp = (TextView) convertView.findViewById(R.id.weather_current_temperature_tv);
            holder.lowestTemp = (TextView) convertView.findViewById(R.id.weather_lowest_temperature_tv);
            holder.highestTemp = (TextView) convertView.findViewById(R.id.weather_highest_temperature_tv);
            holder.currentStateIcon = (ImageView) convertView.findViewById(R.id.weather_current_state_iv);
            holder.currentStateText = (TextView) convertView.findViewById(R.id.weather_current_state_tv);

            holder.day0Weekday = (TextView) convertView.findViewById(R.id.weather_day0_tv);
            holder.day1Weekday = (TextView) convertView.findViewById(R.id.weather_day1_tv);
            holder.day2Weekday = (TextView) convertView.findViewById(R.id.weather_day2_tv);
            holder.day3Weekday = (TextView) convertView.findViewById(R.id.weather_day3_tv);
            holder.day4Weekday = (TextView) convertView.findViewById(R.id.weather_day4_tv);

            holder.day0Image = (ImageView) convertView.findViewById(R.id.weather_day0_img);
            holder.day1Image = (ImageView) convertView.findViewById(R.id.weather_day1_img);
            holder.day2Image = (ImageView) convertView.findViewById(R.id.weather_day2_img);
            holder.day3Image = (ImageView) convertView.findViewById(R.id.weather_day3_img);
            holder.day4Image = (ImageView) convertView.findViewById(R.id.weather_day4_img);

            holder.day0TempRange = (TextView) convertView.findViewById(R.id.weather_day0_temp_range_tv);
            holder.day1TempRange = (TextView) convertView.findViewById(R.id.weather_day1_temp_range_tv);
            holder.day2TempRange = (TextView) convertView.findViewById(R.id.weather_day2_temp_range_tv);
            holder.day3TempRange = (TextView) convertView.findViewById(R.id.weather_day3_temp_range_tv);
            holder.day4TempRange = (TextView) convertView.findViewById(R.id.weather_day4_temp_range_tv);

            holder.bottomLine = convertView.findViewById(R.id.weather_item_bottom_line);

            convertView.setTag(holder);
        } else {
            holder = (WeatherViewHolder) convertView.getTag();
        }

        final WeatherVO weatherVO = weathers.get(position);

        if (weatherVO != null) {
            if (!StringUtils2.isBlank(weatherVO.city)) {
                // equals is called on the entry's city, which is known to be non-blank here, so a
                // null current city simply does not match.
                if (weatherVO.city.equals(currentCity)) {
                    // The label is the city, two spaces and a marker in parentheses. The first
                    // span sizes characters [0, len+1) at 24dp, covering the city and one space.
                    // The rest is sized at 14dp and drawn in the common_white_60 colour. For
                    // "Paris" (length 5), indices 0 to 5 are large and 6 onward are small.
                    SpannableString str = new SpannableString(currentCity + "  (\u5f53\u524d)");
                    str.setSpan(new AbsoluteSizeSpan(24, true), 0, currentCity.length() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    str.setSpan(new AbsoluteSizeSpan(14, true), currentCity.length() + 1, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    str.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.common_white_60)), currentCity.length() + 1, str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    holder.city.setText(str);
                } else {
                    holder.city.setText(weatherVO.city);
                }
            } else {
                holder.city.setText("");
            }

            // Integer.MIN_VALUE marks a missing reading, so the text is cleared rather than
            // showing that number.
            if (weatherVO.currentTemp != Integer.MIN_VALUE) {
                holder.currentTemp.setText(String.valueOf(weatherVO.currentTemp) + "\u00b0");
            } else {
                holder.currentTemp.setText("");
            }

            if (!StringUtils2.isBlank(weatherVO.currentCondition)) {
                holder.currentStateText.setText(weatherVO.currentCondition);
            } else {
                holder.currentStateText.setText("");
            }

            int resourceId;
            if (!StringUtils2.isBlank(weatherVO.currentConditionImageName)) {
                // Builds the drawable name "m_" plus the image name and asks Resources for its id.
                // getIdentifier returns 0 when no such drawable exists, which triggers the
                // m_nodata fallback. For example, an image name "rain" maps to drawable m_rain if
                // one exists.
                resourceId = context.getResources().getIdentifier("m_" + weatherVO.currentConditionImageName, "drawable", context.getPackageName());

                if (resourceId != 0) {
                    holder.currentStateIcon.setImageResource(resourceId);
                } else {
                    holder.currentStateIcon.setImageResource(R.drawable.m_nodata);
                }
            } else {
                holder.currentStateIcon.setImageResource(R.drawable.m_nodata);
            }

            List<WeatherVO.WeatherItem> forecast = weatherVO.forecast;

            // Days missing from the forecast are shown empty.
            holder.lowestTemp.setText("");
            holder.highestTemp.setText("");
            // Clearing first matters for recycled rows: a row that showed a five-day forecast and
            // is now bound to a two-day one would otherwise keep its old days 2 to 4.
            clearDay(holder.day0Weekday, holder.day0Image, holder.day0TempRange);
            clearDay(holder.day1Weekday, holder.day1Image, holder.day1TempRange);
            clearDay(holder.day2Weekday, holder.day2Image, holder.day2TempRange);
            clearDay(holder.day3Weekday, holder.day3Image, holder.day3TempRange);
            clearDay(holder.day4Weekday, holder.day4Image, holder.day4TempRange);

            // A null forecast leaves every day slot and both header temperatures empty.
            if (forecast != null) {
                if (forecast.size() > 0) {
                    // Entry 0 is today. It gets a fixed label instead of its weekday, and it is
                    // the only entry that feeds the header's lowest and highest temperatures.
                    WeatherVO.WeatherItem weatherItem = forecast.get(0);

                    holder.day0Weekday.setText("\u4eca\u5929");

                    if (!StringUtils2.isBlank(weatherItem.conditionImageName)) {
                        // Forecast slots look up icons with the "s_" prefix, while the current
                        // condition uses "m_"; both fall back to m_nodata.
                        resourceId = context.getResources().getIdentifier("s_" + weatherItem.conditionImageName, "drawable", context.getPackageName());

                        if (resourceId != 0) {
                            holder.day0Image.setImageResource(resourceId);
                        } else {
                            holder.day0Image.setImageResource(R.drawable.m_nodata);
                        }
                    } else {
                        holder.day0Image.setImageResource(R.drawable.m_nodata);
                    }

                    if (weatherItem.lowestTemp != Integer.MIN_VALUE) {
                        holder.lowestTemp.setText(weatherItem.lowestTemp + "\u00b0");
                    } else {
                        holder.lowestTemp.setText("");
                    }

                    if (weatherItem.highestTemp != Integer.MIN_VALUE) {
                        holder.highestTemp.setText(weatherItem.highestTemp + "\u00b0");
                    } else {
                        holder.highestTemp.setText("");
                    }

                    // The range is shown only when both ends are known. A low of 12 and a high of
                    // 20 give "12", unit symbol, "~20", unit symbol; if either end is missing, the
                    // slot stays empty.
                    if (weatherItem.lowestTemp != Integer.MIN_VALUE && weatherItem.highestTemp != Integer.MIN_VALUE) {
                        holder.day0TempRange.setText(weatherItem.lowestTemp + "\u00b0~" + weatherItem.highestTemp + "\u00b0");
                    } else {
                        holder.day0TempRange.setText("");
                    }
                }

                // Slot 1 takes forecast entry 1 and shows the entry's own weekday text. Slots 2 to
                // 4 follow the same steps with entries 2 to 4.
                if (forecast.size() > 1) {
                    WeatherVO.WeatherItem weatherItem = forecast.get(1);

                    if (!StringUtils2.isBlank(weatherItem.weekday)) {
                        holder.day1Weekday.setText(weatherItem.weekday);
                    } else {
                        holder.day1Weekday.setText("");
                    }

                    if (!StringUtils2.isBlank(weatherItem.conditionImageName)) {
                        resourceId = context.getResources().getIdentifier("s_" + weatherItem.conditionImageName, "drawable", context.getPackageName());

                        if (resourceId != 0) {
                            holder.day1Image.setImageResource(resourceId);
                        } else {
                            holder.day1Image.setImageResource(R.drawable.m_nodata);
                        }
                    } else {
                        holder.day1Image.setImageResource(R.drawable.m_nodata);
                    }

                    if (weatherItem.lowestTemp != Integer.MIN_VALUE && weatherItem.highestTemp != Integer.MIN_VALUE) {
                        holder.day1TempRange.setText(weatherItem.lowestTemp + "\u00b0~" + weatherItem.highestTemp + "\u00b0");
                    } else {
                        holder.day1TempRange.setText("");
                    }
                }

                // Reached only when the forecast has at least three entries; otherwise slot 2
                // stays as clearDay left it.
                if (forecast.size() > 2) {
                    WeatherVO.WeatherItem weatherItem = forecast.get(2);

                    if (!StringUtils2.isBlank(weatherItem.weekday)) {
                        holder.day2Weekday.setText(weatherItem.weekday);
                    } else {
                        holder.day2Weekday.setText("");
                    }

                    if (!StringUtils2.isBlank(weatherItem.conditionImageName)) {
                        resourceId = context.getResources().getIdentifier("s_" + weatherItem.conditionImageName, "drawable", context.getPackageName());

                        if (resourceId != 0) {
                            holder.day2Image.setImageResource(resourceId);
                        } else {
                            holder.day2Image.setImageResource(R.drawable.m_nodata);
                        }
                    } else {
                        holder.day2Image.setImageResource(R.drawable.m_nodata);
                    }

                    if (weatherItem.lowestTemp != Integer.MIN_VALUE && weatherItem.highestTemp != Integer.MIN_VALUE) {
                        holder.day2TempRange.setText(weatherItem.lowestTemp + "\u00b0~" + weatherItem.highestTemp + "\u00b0");
                    } else {
                        holder.day2TempRange.setText("");
                    }
                }

                // Reached only with at least four entries; a weekday, icon name or temperature
                // missing from this entry leaves just that part empty or shows m_nodata.
                if (forecast.size() > 3) {
                    WeatherVO.WeatherItem weatherItem = forecast.get(3);

                    if (!StringUtils2.isBlank(weatherItem.weekday)) {
                        holder.day3Weekday.setText(weatherItem.weekday);
                    } else {
                        holder.day3Weekday.setText("");
                    }

                    if (!StringUtils2.isBlank(weatherItem.conditionImageName)) {
                        resourceId = context.getResources().getIdentifier("s_" + weatherItem.conditionImageName, "drawable", context.getPackageName());

                        if (resourceId != 0) {
                            holder.day3Image.setImageResource(resourceId);
                        } else {
                            holder.day3Image.setImageResource(R.drawable.m_nodata);
                        }
                    } else {
                        holder.day3Image.setImageResource(R.drawable.m_nodata);
                    }

                    if (weatherItem.lowestTemp != Integer.MIN_VALUE && weatherItem.highestTemp != Integer.MIN_VALUE) {
                        holder.day3TempRange.setText(weatherItem.lowestTemp + "\u00b0~" + weatherItem.highestTemp + "\u00b0");
                    } else {
                        holder.day3TempRange.setText("");
                    }
                }

                // Slot 4 is the last one, so forecast entries after index 4 are never shown.
                if (forecast.size() > 4) {
                    WeatherVO.WeatherItem weatherItem = forecast.get(4);

                    if (!StringUtils2.isBlank(weatherItem.weekday)) {
                        holder.day4Weekday.setText(weatherItem.weekday);
                    } else {
                        holder.day4Weekday.setText("");
                    }

                    if (!StringUtils2.isBlank(weatherItem.conditionImageName)) {
                        resourceId = context.getResources().getIdentifier("s_" + weatherItem.conditionImageName, "drawable", context.getPackageName());

                        if (resourceId != 0) {
                            holder.day4Image.setImageResource(resourceId);
                        } else {
                            holder.day4Image.setImageResource(R.drawable.m_nodata);
                        }
                    } else {
                        holder.day4Image.setImageResource(R.drawable.m_nodata);
                    }

                    if (weatherItem.lowestTemp != Integer.MIN_VALUE && weatherItem.highestTemp != Integer.MIN_VALUE) {
                        holder.day4TempRange.setText(weatherItem.lowestTemp + "\u00b0~" + weatherItem.highestTemp + "\u00b0");
                    } else {
                        holder.day4TempRange.setText("");
                    }
                }
            }

            // The separator line is hidden on the last row and shown on all others. Both branches
            // are needed because a recycled row may have been last before.
            if (position == getCount() - 1) {
                holder.bottomLine.setVisibility(View.GONE);
            } else {
                holder.bottomLine.setVisibility(View.VISIBLE);
            }
        }


        return convertView;
    }

    /**
     * Empties one day slot: both texts are cleared, and the icon's drawable is removed rather than
     * replaced with the no-data image.
     */
    private void clearDay(TextView weekday, ImageView image, TextView tempRange) {
        weekday.setText("");
        image.setImageDrawable(null);
        tempRange.setText("");
    }

    /**
     * Stores the list by reference and logs each entry's city, or a marker for a null entry. A
     * null argument throws when the loop calls size(). Rows already on screen are rebound only
     * after notifyDataSetChanged is called on this adapter.
     */
    public void setWeathers(List<WeatherVO> weathers) {
        LogUtils.error("sss", "setWeatherList");
        this.weathers = weathers;

        for (int i=0; i<weathers.size(); ++i) {
            if (weathers.get(i) != null) {
                LogUtils.debug("sss", weathers.get(i).city + "");
            } else  {
                LogUtils.debug("sss", "null weathervo");
            }
        }
    }

    /**
     * Only stored; it takes effect the next time a row is bound.
     */
    public void setCurrentCity(String currentCity) {
        this.currentCity = currentCity;
    }


    /**
     * The holder class that contains weather item UI elements like city, state icon, temperature...
     */
    private class WeatherViewHolder {
        private TextView city;
        private TextView currentTemp;
        private TextView lowestTemp;
        private TextView highestTemp;
        private ImageView currentStateIcon;
        private TextView currentStateText;

        /**
         * Day slots 0 to 4 match forecast entries 0 to 4. Each slot has a weekday label, a
         * temperature range text and an icon.
         */
        private TextView day0Weekday;
        private TextView day0TempRange;
        private TextView day1Weekday;
        private TextView day1TempRange;
        private TextView day2Weekday;
        private TextView day2TempRange;
        private TextView day3Weekday;
        private TextView day3TempRange;
        private TextView day4Weekday;
        private TextView day4TempRange;

        private ImageView day0Image;
        private ImageView day1Image;
        private ImageView day2Image;
        private ImageView day3Image;
        private ImageView day4Image;

        /**
         * Separator under the row, hidden on the last row.
         */
        private View bottomLine;
    }
}
