/*
 * Builds view backgrounds in code instead of XML shape and selector resources. Each shape path
 * creates a GradientDrawable from a shape constant, a solid colour or a gradient colour array with
 * an orientation, an optional stroke, and either one corner radius or a per-corner radius array.
 * The setShapeBg overloads attach that drawable to the view, while the getDrawable overloads
 * return it. Shorter overloads delegate with zero stroke colour and width. The selector methods
 * wrap two such drawables, or two drawable resources, in a StateListDrawable keyed on one state
 * attribute, with index 0 as the default and index 1 for the given state.
 */
package com.jalrarex.chufaba.moudles.custom.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

public class ViewBgUtils {

	/**
	 * Delegates with stroke colour 0 and stroke width 0, so the drawable gets only its fill and
	 * corners.
	 */
	public static void setShapeBg(View v, int shape, int color, int radius) {
		setShapeBg(v, shape, color, 0, 0, radius);
	}

	public static void setShapeBg(View v, int shape, int color, float[] radiusArray) {
		setShapeBg(v, shape, color, 0, 0, radiusArray);
	}
	
	/**
	 * The single radius is applied equally to all four corners; GradientDrawable uses corner radii
	 * only for the rectangle shape.
	 */
	public static void setShapeBg(View v, int shape, int color, int strokeColor, int strokeWidth, int radius) {
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(shape);
		gd.setColor(color);
		gd.setStroke(strokeWidth, strokeColor);
		gd.setCornerRadius(radius);
		v.setBackgroundDrawable(gd);
	}
	
	/**
	 * radiusArray follows GradientDrawable.setCornerRadii: eight values, an x and a y radius for
	 * each corner, starting top-left and going clockwise, e.g. {8,8,8,8,0,0,0,0} rounds only the
	 * top edge.
	 */
	public static void setShapeBg(View v, int shape, int color, int strokeColor, int strokeWidth, float[] radiusArray) {
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(shape);
		gd.setColor(color);
		gd.setStroke(strokeWidth, strokeColor);
		gd.setCornerRadii(radiusArray);
		v.setBackgroundDrawable(gd);
	}
	
	
	
	public static void setShapeBg(View v, int shape, GradientDrawable.Orientation orientation, int[] color, int radius) {
		setShapeBg(v, shape, orientation, color, 0, 0, radius);
	}
	
	public static void setShapeBg(View v, int shape, GradientDrawable.Orientation orientation, int[] color, float[] radiusArray) {
		setShapeBg(v, shape, orientation, color, 0, 0, radiusArray);
	}

	/**
	 * The colour array goes straight to the GradientDrawable constructor, so its order runs along
	 * the orientation, e.g. TOP_BOTTOM with {red, blue} fades from red at the top to blue at the
	 * bottom.
	 */
	public static void setShapeBg(View v, int shape, GradientDrawable.Orientation orientation, int[] color, int strokeColor, int strokeWidth, int radius) {
		GradientDrawable gd = new GradientDrawable(orientation, color);
		gd.setShape(shape);
		gd.setStroke(strokeWidth, strokeColor);
		gd.setCornerRadius(radius);
		v.setBackgroundDrawable(gd);
	}
	
	public static Drawable getDrawable(int shape, GradientDrawable.Orientation orientation, int[] color, int radius) {
		GradientDrawable gd = new GradientDrawable(orientation, color);
		gd.setShape(shape);
		gd.setCornerRadius(radius);
		return gd;
	}
	
	public static Drawable getDrawable(int shape, GradientDrawable.Orientation orientation, int[] color, float[] radiusArray) {
		GradientDrawable gd = new GradientDrawable(orientation, color);
		gd.setShape(shape);
		gd.setCornerRadii(radiusArray);
		return gd;
	}
	
	public static void setShapeBg(View v, int shape, GradientDrawable.Orientation orientation, int[] color, int strokeColor, int strokeWidth, float[] radiusArray) {
		GradientDrawable gd = new GradientDrawable(orientation, color);
		gd.setShape(shape);
		gd.setStroke(strokeWidth, strokeColor);
		gd.setCornerRadii(radiusArray);
		v.setBackgroundDrawable(gd);
	}
	
	public static Drawable getDrawable(int shape, int color, int radius) {
		return getDrawable(shape, color, 0, 0, radius);
	}
	
	public static Drawable getDrawable(int shape, int color, float[] radiusArray) {
		return getDrawable(shape, color, 0, 0, radiusArray);
	}
	
	public static Drawable getDrawable(int shape, int color, int strokeColor, int strokeWidth, int radius) {
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(shape);
		gd.setColor(color);
		gd.setStroke(strokeWidth, strokeColor);
		gd.setCornerRadius(radius);
		return gd;
	}
	
	public static Drawable getDrawable(int shape, int color, int strokeColor, int strokeWidth, float[] radiusArray) {
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(shape);
		gd.setColor(color);
		gd.setStroke(strokeWidth, strokeColor);
		gd.setCornerRadii(radiusArray);
		return gd;
	}
	
	/**
	 * Passing null for the stroke colour list resolves to the int[] overload, which leaves both
	 * stroke colours at 0.
	 */
	public static void setSelectorBg(View v, int state, int shape, int[] color, int radius) {
		setSelectorBg(v, state, shape, color, null, 0, radius);
	}
	
	public static void setSelectorBg(View v, int state, int shape, int[] color, float[] radiusArray) {
		setSelectorBg(v, state, shape, color, null, 0, radiusArray);
	}
	
	/**
	 * Builds the same state list as the matching setSelectorBg but returns it instead of attaching
	 * it; color[0] is the normal fill and color[1] the fill shown while the view has the given
	 * state.
	 */
	public static Drawable getDrawable(int state, int shape, int[] color, int strokeColor, int strokeWidth, int radius)
	{
		// Fewer than two colours throws; entries past index 1 are ignored.
		if (null == color || color.length < 2) {
			throw new IllegalArgumentException();
		}
		StateListDrawable sld = new StateListDrawable();
		// The state entry must be added before the empty-state entry, because StateListDrawable
		// picks the first entry whose states match and an empty set matches every state; in the
		// reverse order the state colour would never show. E.g. state =
		// android.R.attr.state_pressed with color = {white, grey} gives grey while pressed.
		sld.addState(new int[]{state}, getDrawable(shape, color[1], strokeColor, strokeWidth, radius));
		sld.addState(new int[] {}, getDrawable(shape, color[0], strokeColor, strokeWidth, radius));
		return sld;
	}
	
	public static void setSelectorBg(View v, int state, int shape, int[] color, int strokeColor, int strokeWidth, int radius) {
		if (null == color || color.length < 2) {
			throw new IllegalArgumentException();
		}
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[]{state}, getDrawable(shape, color[1], strokeColor, strokeWidth, radius));
		sld.addState(new int[] {}, getDrawable(shape, color[0], strokeColor, strokeWidth, radius));
		v.setBackgroundDrawable(sld);
	}
	
	public static void setSelectorBg(View v, int state, int shape, int[] colorList, int[] strokeColorList, int strokeWidth, int radius) {
		if (null == colorList || colorList.length < 2) {
			throw new IllegalArgumentException();
		}
		int normalStorkColor = 0;
		int checkedStrokeColor = 0;
		// Stroke colours are read only when the list has exactly two entries, [normal, in-state];
		// null or any other length leaves both at 0.
		if (null != strokeColorList) {
			if (2 == strokeColorList.length) {
				normalStorkColor = strokeColorList[0];
				checkedStrokeColor = strokeColorList[1];
			}
		}
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[]{state}, getDrawable(shape, colorList[1], checkedStrokeColor, strokeWidth, radius));
		sld.addState(new int[] {}, getDrawable(shape, colorList[0], normalStorkColor, strokeWidth, radius));
		v.setBackgroundDrawable(sld);
	}
	
	public static void setSelectorBg(View v, int state, int shape, int[] colorList, int[] strokeColorList, int strokeWidth, float[] radiusArray) {
		if (null == colorList || colorList.length < 2) {
			throw new IllegalArgumentException();
		}
		int normalStorkColor = 0;
		int checkedStrokeColor = 0;
		if (null != strokeColorList) {
			if (2 == strokeColorList.length) {
				normalStorkColor = strokeColorList[0];
				checkedStrokeColor = strokeColorList[1];
			}
		}
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[]{state}, getDrawable(shape, colorList[1], checkedStrokeColor, strokeWidth, radiusArray));
		sld.addState(new int[] {}, getDrawable(shape, colorList[0], normalStorkColor, strokeWidth, radiusArray));
		v.setBackgroundDrawable(sld);
	}
	
	public static void setSelectorBg(Context ctx, View v, int state, int[] resIdList) {
		if (null == resIdList || resIdList.length < 2) {
			throw new IllegalArgumentException();
		}
		// Drawables are loaded from the view's own context; if that context or its resources are
		// null, the method returns without changing the background.
		if(v.getContext()!=null && v.getContext().getResources()!=null){
			StateListDrawable sld = new StateListDrawable();
			sld.addState(new int[]{state}, v.getContext().getResources().getDrawable(resIdList[1]));
			sld.addState(new int[] {}, v.getContext().getResources().getDrawable(resIdList[0]));
			v.setBackgroundDrawable(sld);
		}
	}
	
	public static Drawable getSelectorBg(Context ctx, int state, int[] resIdList) {
		// Unlike setSelectorBg, this requires exactly two resource ids, which are loaded through
		// ContextCompat from ctx.
		if (null == resIdList || resIdList.length != 2) {
			throw new IllegalArgumentException();
		}
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[]{state}, ContextCompat.getDrawable(ctx, resIdList[1]));
		sld.addState(new int[] {}, ContextCompat.getDrawable(ctx, resIdList[0]));
		return sld;
	}
}
