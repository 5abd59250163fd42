/*
 * A list adapter that draws each history row from three parallel arrays: the text, the time label
 * and the icon resource. The text array backs the ArrayAdapter, so its length sets the row count,
 * and the time and drawable arrays are read at the same position, so they must be at least as
 * long. Each row is inflated once and then recycled through a ViewHolder stored in the view's tag.
 */
package beltanix.kencana.madani.investama.driver;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class History_List extends ArrayAdapter<String> {
    Activity activity;
    String[] content;
    String[] time;
    Integer[] drawable;

    public History_List (Activity activityObject, String[] descriptionObject, String[] timeObject, Integer[] iv_Object){
        super(activityObject, R.layout.history_list, descriptionObject);
        this.activity=activityObject;
        this.content=descriptionObject;
        this.time=timeObject;
        this.drawable=iv_Object;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View historyListView=convertView;
        ViewHolder viewHolder = null;
        // A null convertView means there is no recycled row, so a new one is inflated and its
        // holder is attached. Otherwise the cached holder is reused and no views are looked up.
        if (historyListView == null) {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            historyListView = layoutInflater.inflate(R.layout.history_list, null, true);
            viewHolder = new ViewHolder(historyListView);
            historyListView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) historyListView.getTag();
        }
        viewHolder.tv_content.setText(content[position]);
        viewHolder.tv_history_time.setText(time[position]);
        // setImageResource takes an int, so every drawable entry must be non-null.
        viewHolder.iv_images.setImageResource(drawable[position]);
        return historyListView;
    }
    /**
     * Caches the three child views so that recycled rows skip findViewById.
     */
    class ViewHolder {
        TextView tv_content,tv_history_time;
        ImageView iv_images;
        public ViewHolder (View v){
            tv_content= v.findViewById(R.id.tv_history_content);
            tv_history_time= v.findViewById(R.id.tv_history_time);
            iv_images= v.findViewById(R.id.iv_history);
        }
    }
}
