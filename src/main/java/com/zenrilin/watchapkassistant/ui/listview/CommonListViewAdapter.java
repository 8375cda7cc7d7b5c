/*
 * Fills each row with one CommonListView item, using the same inflate-or-reuse ViewHolder pattern
 * as the app list adapter. Here the image comes from a drawable resource id. The title and content
 * texts are hidden, with their space kept, when null. The button is shown or hidden per item, and
 * a click on it sends the bound item to the constructor's callback.
 */
package com.zenrilin.watchapkassistant.ui.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zenrilin.watchapkassistant.R;

import java.util.List;

public class CommonListViewAdapter extends ArrayAdapter<CommonListView> {

    /**
     * Layout id that getView inflates for each new row.
     */
    private int resourceId;

    OnListViewClickIf onListViewClickIf;

    public CommonListViewAdapter(Context context, int resource, List<CommonListView> objects, OnListViewClickIf onListViewClickIf) {
        super(context, resource, objects);
        this.resourceId = resource;
        this.onListViewClickIf = onListViewClickIf;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CommonListView item = getItem(position); // 获取当前项的实例
        View view;
        final ViewHolder viewHolder;
        if(convertView == null){
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(getContext()).inflate(resourceId, null);
            viewHolder.ivImage = view.findViewById(R.id.ivImage);
            viewHolder.tvName = view.findViewById(R.id.tvName);
            viewHolder.tvDesc = view.findViewById(R.id.tvDesc);
            viewHolder.btn = view.findViewById(R.id.eventBtn);
            // This tag is what a recycled row brings back as convertView.
            view.setTag(viewHolder); // 将ViewHolder存储在View中
        }else{
            view = convertView;
            viewHolder = (ViewHolder) view.getTag(); // 重新获取ViewHolder
        }
        // 每次绑定时设置点击事件，保证复用的View回调当前项
        viewHolder.btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onListViewClickIf.onClick(item);
            }
        });
        // Setting the image on every bind overwrites whatever image a recycled row showed before.
        viewHolder.ivImage.setImageResource(item.getImageId());
        // 标题,信息解释
        if (item.getTitle() == null) {
            viewHolder.tvName.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.tvName.setVisibility(View.VISIBLE);
            viewHolder.tvName.setText(item.getTitle());
        }
        if (item.getContent() == null) {
            viewHolder.tvDesc.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.tvDesc.setVisibility(View.VISIBLE);
            viewHolder.tvDesc.setText(item.getContent());
        }

        // Both branches are needed, since a recycled row keeps the button visibility of its
        // previous item. INVISIBLE still holds the button's space.
        if (item.isShowBtn()) {
            viewHolder.btn.setVisibility(View.VISIBLE);
        } else {
            viewHolder.btn.setVisibility(View.INVISIBLE);
        }

        return view;
    }

}
