package st.com.smartstreetlight.common.view;

import android.content.Context;
import android.view.View;

/**
 * Tab strip above the ViewPager of SlidingTabsBasicFragment, which holds one page and shows no
 * tabs.
 */
public class SlidingTabLayout extends View {

	public SlidingTabLayout(Context context) {
		super(context);
	}
}
