package st.com.smartstreetlight;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the node tree of the TreeView fragment, whose menu expands and collapses it.
 */
public class BLE_SensorNode_TreeView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_slider);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(R.id.sample_content_fragment, new TreeView()).commit();
		}
	}
}
