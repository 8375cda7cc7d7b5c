/*
 * Fills each row with one AppListView item, inflating new rows from the layout id given to the
 * constructor and reusing recycled rows through the ViewHolder kept in the row tag. The icon
 * string is loaded into the image view with Glide. The name and description texts are hidden, with
 * their space kept, when null. The button is labeled with the item's type, and a click on it
 * passes the row's item to the callback given to the constructor.
 */
package com.zenrilin.watchapkassistant.ui.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bumptech.glide.Glide;
import com.zenrilin.watchapkassistant.R;

import java.util.List;

public class AppListViewAdapter extends ArrayAdapter<AppListView> {

    /**
     * Layout id, handed to the superclass and used again in getView to inflate each new row.
     */
    private int resourceId;

    OnAppListViewClickIf onListViewClickIf;

    public AppListViewAdapter(Context context, int resource, List<AppListView> objects, OnAppListViewClickIf onListViewClickIf) {
        super(context, resource, objects);
        this.resourceId = resource;
        this.onListViewClickIf = onListViewClickIf;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AppListView item = getItem(position); // 获取当前项的实例
        View view;
        final ViewHolder viewHolder;
        if(convertView == null){
            viewHolder = new ViewHolder();
            // With a null root, the inflated layout's own root layout attributes are not applied.
            view = LayoutInflater.from(getContext()).inflate(resourceId, null);
            viewHolder.ivImage = view.findViewById(R.id.ivImage);
            viewHolder.tvName = view.findViewById(R.id.tvName);
            viewHolder.tvDesc = view.findViewById(R.id.tvDesc);
            viewHolder.btn = view.findViewById(R.id.eventBtn);
            view.setTag(viewHolder); // 将ViewHolder存储在View中
        }else{
            view = convertView;
            // Recycled rows always come from this adapter, so the tag is a ViewHolder.
            viewHolder = (ViewHolder) view.getTag(); // 重新获取ViewHolder
        }
        // 每次绑定时设置点击事件，保证复用的View回调当前项
        viewHolder.btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is captured when the row is bound, so a click reports the item the row
                // shows now.
                onListViewClickIf.onClick(item);
            }
        });
        // 如果有图标url的话，则使用Glide去加载
        if (item.getIcon() != null && !"".equals(item.getIcon())) {
            Glide.with(viewHolder.ivImage.getContext())
                    .load(item.getIcon())
                    .into(viewHolder.ivImage);
        } else {
            // a recycled row drops the icon, or its pending load, of the app it showed before
            Glide.with(viewHolder.ivImage.getContext()).clear(viewHolder.ivImage);
        }
        // 标题,信息解释
        if (item.getName() == null) {
            // INVISIBLE keeps the text's space, so rows with and without a name line up the same
            // way.
            viewHolder.tvName.setVisibility(View.INVISIBLE);
        } else {
            // Visibility must be reset here because a recycled row may have been hidden for an
            // earlier item.
            viewHolder.tvName.setVisibility(View.VISIBLE);
            viewHolder.tvName.setText(item.getName());
        }
        if (item.getDesc() == null) {
            viewHolder.tvDesc.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.tvDesc.setVisibility(View.VISIBLE);
            viewHolder.tvDesc.setText(item.getDesc());
        }
        // The label is set on every bind, so a recycled row never keeps the previous item's type.
        viewHolder.btn.setText(item.getType());

        return view;
    }

}
