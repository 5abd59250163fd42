/*
 * Builds each drawer row by pairing title[position] with icon[position]. getView reuses a recycled
 * row together with the ViewHolder stored in its tag, so a row's two child views are looked up
 * only once, when that row is first inflated.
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

/**
 * Drawer adapter over two parallel arrays indexed by list position. title sets the row count, so
 * icon must be at least as long.
 */
public class NavigationMenus_List extends ArrayAdapter<String> {
    Activity activity;
    String[] title;
    Integer[] icon;

    public NavigationMenus_List (Activity activityObject, String[] titleObject, Integer[] iconObject){
        super(activityObject, R.layout.navigationmenus_list, titleObject);
        this.activity=activityObject;
        this.title=titleObject;
        this.icon=iconObject;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View navigationView=convertView;
        ViewHolder viewHolder = null;
        if (navigationView == null) {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            // With a null parent, the layout's root params are not measured against the list, and
            // the attach flag has no effect.
            navigationView = layoutInflater.inflate(R.layout.navigationmenus_list, null, true);
            viewHolder = new ViewHolder(navigationView);
            // Keeping the holder as the view's tag lets a recycled convertView hand back its
            // cached TextView and ImageView without another findViewById.
            navigationView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) navigationView.getTag();
        }
        // Both arrays are read at the same position. If icon is shorter than title, the last rows
        // throw ArrayIndexOutOfBoundsException.
        viewHolder.tv_title.setText(title[position]);
        viewHolder.iv_icon.setImageResource(icon[position]);
        return navigationView;
    }
    /**
     * Holds the row's title and icon views. It is filled once for each inflated row and reused
     * whenever that row is recycled.
     */
    class ViewHolder {
        TextView tv_title;
        ImageView iv_icon;
        public ViewHolder (View v){
            tv_title= v.findViewById(R.id.tv_navigationmenus);
            iv_icon= v.findViewById(R.id.iv_navigationmenus);
        }
    }
}
