/*
 * Hosts the sliding tabs fragment and stops that fragment's static timers when the user backs out
 * of the screen.
 */
package st.com.smartstreetlight;

import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import st.com.smartstreetlight.common.activities.SampleActivityBase;
import st.com.smartstreetlight.slidingtabsbasic.SlidingTabsBasicFragment;

public class SliderActivity extends SampleActivityBase implements WiFiConnectDialog.onSubmitListener, IntervalDialog.onSubmitListnerTime {

    private boolean mLogShown;
    public BluetoothGattService gattService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slider);
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // replace removes any fragment already in the container, so the container ends up holding
        // only the new tabs fragment.
        transaction.replace(R.id.sample_content_fragment, new SlidingTabsBasicFragment());
        transaction.commit();
    }


    /**
     * Both dialog callbacks are accepted and ignored.
     */
    @Override
    public void setOnSubmitListenerTime(int time) {

    }


    @Override
    public void setOnSubmitListener(String str) {

    }

    /**
     * Each timer is cancelled and purged, and its task cancelled, before the default back
     * handling, so no scheduled work keeps running after this screen closes.
     */
    @Override
    public void onBackPressed() {
        if (SlidingTabsBasicFragment.IoTTimer != null) {
            SlidingTabsBasicFragment.IoTTimer.cancel();
            SlidingTabsBasicFragment.IoTTimer.purge();
            SlidingTabsBasicFragment.doThis.cancel();
        }
        if (SlidingTabsBasicFragment.defaultTimer != null) {
            SlidingTabsBasicFragment.defaultTimer.cancel();
            SlidingTabsBasicFragment.defaultTimer.purge();
            SlidingTabsBasicFragment.tmDefaultTimerTask.cancel();
        }
        super.onBackPressed();

    }
}
