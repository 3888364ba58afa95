package st.com.smartstreetlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import st.com.smartstreetlight.stub.Gateway;

/**
 * Starts the app as its host does: permissions granted, the gateway stand-in in range, the BLE
 * service bindable, and MainActivity launched. Screens that the app starts are opened from the
 * intents it sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected Gateway gateway;
	protected MainActivity main;
	private final Map<Activity, ActivityController<? extends Activity>> opened = new LinkedHashMap<Activity, ActivityController<? extends Activity>>();

	@Before
	public void startApp() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.ACCESS_FINE_LOCATION);
		gateway = new Gateway();
		gateway.attach();
		BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				service.onBind(null));
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Leaves every screen opened, which stops the pollers that their back keys cancel. */
	@After
	public void leaveScreens() {
		for (Activity activity : opened.keySet()) {
			activity.onBackPressed();
		}
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds: replies may come from other threads. */
	protected void waitFor(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			letTimePass(20);
		}
	}

	/** Opens the screen that the given one started last. */
	protected <T extends Activity> T open(Activity from, Class<T> screen) {
		idle();
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(screen.getSimpleName() + " was not started", intent);
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return start(screen, intent);
	}

	/** Opens the screen that a reply over the classic link makes the given one start. */
	protected <T extends Activity> T awaitOpen(Activity from, Class<T> screen) {
		waitFor(screen.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null, 5000);
		return open(from, screen);
	}

	protected void awaitToast(String text) {
		waitFor("the toast " + text, () -> text.equals(toast()), 5000);
	}

	protected <T extends Activity> T start(Class<T> screen, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		T activity = controller.get();
		opened.put(activity, controller);
		idle();
		return activity;
	}

	protected <T extends Activity> T start(Class<T> screen) {
		return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
	}

	/** Closes a screen other than by its back key, as its own finish() and the system do. */
	protected void destroy(Activity screen) {
		screen.finish();
		opened.remove(screen).pause().stop().destroy();
		idle();
	}

	/** Builds a screen again from its saved state, as the system does after a rotation. */
	protected <T extends Activity> T recreate(T screen) {
		@SuppressWarnings("unchecked")
		ActivityController<T> controller = (ActivityController<T>) opened.remove(screen);
		T again = controller.recreate().get();
		opened.put(again, controller);
		idle();
		return again;
	}

	/** Lets real time pass, as replies and the pollers' timers take it, then handles what came. */
	protected void letTimePass(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		idle();
	}

	/** Adds nodes under the border router until the mesh holds count, each with its own address. */
	protected void growMeshTo(int count) {
		while (gateway.nodes.size() < count) {
			gateway.addNode(gateway.nodes.size() + 2, gateway.borderRouter);
		}
	}

	/** Brings an opened screen back to the front, as the back key from the screen above does. */
	protected void returnTo(Activity screen) {
		opened.get(screen).pause().stop().restart().start().resume();
		idle();
	}

	protected NodesCategory connectClassic() {
		clickRow(main.lvPairedDevices, 0);
		waitFor("the classic link", () -> MainActivity.mBluetoothService.getState() == 3, 5000);
		return open(main, NodesCategory.class);
	}

	protected BLENodesCategory connectBle() {
		main.btnBLEScan.performClick();
		BLEDeviceScanActivity scan = open(main, BLEDeviceScanActivity.class);
		clickRow(scan.lvBLEDevices, 0);
		idle();
		return open(scan, BLENodesCategory.class);
	}

	protected void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
		idle();
	}

	/** Chooses an item of the screen's own options menu, as a tap on it does. */
	protected void chooseMenuItem(Activity screen, int id) {
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		assertNotNull("no menu item " + id, item);
		screen.onOptionsItemSelected(item);
		idle();
	}

	protected void clickRow(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	protected static int imageOf(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	/** Presses the tree node whose label ends with the text, as a finger on its row does. */
	protected static boolean pressNode(View tree, String label, boolean longPress) {
		for (View view = find(tree, label); view != null; view = (View) view.getParent()) {
			if (longPress ? view.performLongClick() : view.performClick()) {
				return true;
			}
			if (!(view.getParent() instanceof View)) {
				break;
			}
		}
		return false;
	}

	protected static View find(View view, String textEnd) {
		if (view instanceof TextView && ((TextView) view).getText().toString().endsWith(textEnd)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), textEnd);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected int framesReceived(int module, int command) {
		int count = 0;
		synchronized (gateway.received) {
			for (byte[] frame : gateway.received) {
				if (frame.length > 2 && frame[1] == module && (frame[2] & 0xFF) == command) {
					count++;
				}
			}
		}
		return count;
	}
}
