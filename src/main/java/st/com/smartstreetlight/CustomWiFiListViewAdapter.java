/*
 * Builds Wi-Fi list rows, each showing an SSID and its RSSI text in the same colour, with a fixed
 * signal icon. RSSIvalues is the adapter's backing array, so it sets the row count, and SSIDvalues
 * is read at the same index.
 */
package st.com.smartstreetlight;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomWiFiListViewAdapter extends ArrayAdapter<String> {

    private final Context context;
    private final String[] SSIDvalues;
    private final String[] RSSIvalues;

    public CustomWiFiListViewAdapter(Context context, String[] RSSIvalues, String[] SSIDvalues) {
        // RSSIvalues is the array passed to super, so getCount follows its length. SSIDvalues must
        // be at least as long, or getView throws for the extra rows.
        super(context, R.layout.wifi_list, RSSIvalues);
        this.context = context;
        this.RSSIvalues = RSSIvalues;
        this.SSIDvalues = SSIDvalues;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView = inflater.inflate(R.layout.wifi_list, parent, false);
        TextView wifiName =  (TextView) rowView.findViewById(R.id.tvWiFiName);
        TextView tvRSSIValue = (TextView) rowView.findViewById(R.id.tvRSSIValue);
        ImageView imgWiFiNode = (ImageView) rowView.findViewById(R.id.imgWiFiNode);

        tvRSSIValue.setText(RSSIvalues[position]);

        wifiName.setText(SSIDvalues[position]);
        // Every row gets the same icon whatever its RSSI value, so signal strength appears only as
        // text.
        imgWiFiNode.setImageResource(R.drawable.signal_strength_50);
        // The same parsed colour is applied to both text views of every row.
        wifiName.setTextColor(Color.parseColor("#39A9DC"));
        tvRSSIValue.setTextColor(Color.parseColor("#39A9DC"));
        return rowView;
    }
}
