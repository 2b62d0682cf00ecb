/*
 * List adapter over a caller-owned list that inflates layoutId for new rows and tags each with a
 * ViewHolder wrapping a ViewCache, so subclasses call super.getView and then bind values through
 * the cached views.
 */
package com.jalrarex.common.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class SimpleListAdapter<T> extends BaseAdapter {
    protected Context context;
    protected List<T> items;
    protected int layoutId;
    
    public SimpleListAdapter(List<T> items, Context context){
        this.items = items;
        this.context = context;
        // onInit runs inside the constructor, before subclass field initializers, so an override
        // must not rely on its own fields.
        onInit();
    }
    
    public SimpleListAdapter(List<T> items, Context context, int layoutId){
        this.items = items;
        this.context = context;
        this.layoutId = layoutId;
        onInit();
    }
    
    protected void onInit(){
        
    }
    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected static class ViewHolder {
        public ViewCache viewCache;

        public ViewHolder(View convertView) {
            viewCache = new ViewCache(convertView);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With layoutId 0 nothing is inflated and a null convertView comes back as is, so such
        // subclasses build rows themselves.
        if(convertView == null && layoutId != 0){
            convertView = View.inflate(context, layoutId, null);
            convertView.setTag(new ViewHolder(convertView));
        }
        return convertView;
    }
    
    public void setItems(List<T> items){
        this.items = items;
        notifyDataSetChanged();
    }

    public void removeItem(int index){
        // Needs a mutable list; later positions shift down by one, and getItemId follows since it
        // returns the position.
        items.remove(index);
        notifyDataSetChanged();
    }
    
    public static <T> T findView(int id, View convertView){
        return (T) convertView.findViewById(id);
    }

}
