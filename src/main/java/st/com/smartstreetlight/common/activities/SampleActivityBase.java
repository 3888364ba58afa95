package st.com.smartstreetlight.common.activities;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the screens that host support fragments, such as SliderActivity.
 */
public class SampleActivityBase extends FragmentActivity {
}
