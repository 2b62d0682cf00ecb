/*
 * Abstract RecyclerView adapter that holds a context and a caller-supplied list, leaving view
 * holder creation and binding to subclasses.
 */
package com.jalrarex.common.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.List;

public abstract class BaseRecycleAdapter<T> extends RecyclerView.Adapter {
    protected Context context;
    protected List<T> data;


    public BaseRecycleAdapter(Context context, List<T> data) {
        this.context = context;
        this.data = data;
    }

    public List<T> getData() {
        return data;
    }
    public void addData(List<T> data){
        // Appends into the list given at construction, so that list must be non-null and mutable;
        // every item is then redrawn.
        this.data.addAll(data);
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    /**
     * 在泛型抽象类中创建ViewHolder中的子控件，减少子类的书写
     */
    public static <T> T findView(int id, View itemView){
        return (T) itemView.findViewById(id);
    }
}
