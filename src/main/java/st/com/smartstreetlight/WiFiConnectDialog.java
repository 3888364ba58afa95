/*
 * Shows the SSID of the Wi-Fi node chosen on a list screen and takes a password. On Connect it
 * writes an SSID-and-password packet over the shared Bluetooth service, then moves the list's
 * green highlight to the chosen row. The chosen node index, the list view and the current and
 * previous row positions all come from the CommonClass application object, so the host must store
 * the node index before showing the dialog. While the dialog is open it owns the Bluetooth
 * handler, and closing it by any path runs onDismiss, which calls the listener so the host can
 * reinstall its own handler.
 */
package st.com.smartstreetlight;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Dialog that shows the selected node's SSID, takes a password and sends both over Bluetooth. The
 * caller sets mListener; a dialog that the system recreates takes its activity instead.
 */
public class WiFiConnectDialog extends DialogFragment {
	onSubmitListener mListener;
	
	String strSSID;
	String strPassword;
	/**
	 * Connect replaces these with the strings' bytes in the platform default charset, so the sent
	 * length follows the text rather than 32. An empty password gives a zero-length array.
	 */
	byte[] bSSID = new byte[32];
	byte[] bPassword = new byte[32];
	
	CommonClass objCommonClass;
	Button btConnect,btCancel;
	TextView tvSSID;
	EditText etPassword;
	ListView objListView;
	CheckBox chShowLetter;
	
	/**
	 * Values that mHandlerSendSSID compares msg.what against; both list screens declare the same
	 * five values.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		final Dialog dialog= new Dialog(getActivity());
		// While open, this dialog takes over the shared Bluetooth handler. The host's
		// setOnSubmitListener hands it back, however the dialog closes.
		MainActivity.mBluetoothService.SetHandler(mHandlerSendSSID);
		if (mListener == null)
			mListener = (onSubmitListener) getActivity();
		objCommonClass = (CommonClass)getActivity().getApplication();
		
		// requestFeature must come before setContentView, or the platform throws.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.wificonnectdialog);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));  
		dialog.show();
		// This is the index of the tapped row, which the host stores as a byte on item click; it
		// picks the SSID that is shown and later sent.
		byte bSelectionNode = objCommonClass.GetSelectionWiFiNode();
		strSSID = objCommonClass.GetIndividualSSID(bSelectionNode);

		btConnect = (Button)dialog.findViewById(R.id.btnConnectWiFi);
		btCancel = (Button)dialog.findViewById(R.id.btnCancelWifi);
		tvSSID = (TextView)dialog.findViewById(R.id.tvWiFSSIDName);
		etPassword = (EditText)dialog.findViewById(R.id.etPassword);
		chShowLetter = (CheckBox)dialog.findViewById(R.id.chboxShowpwd);
		etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
		tvSSID.setText(strSSID);
		

		// Masking is on by default. Ticking the box swaps in a method that shows the letters, and
		// unticking it restores the dots.
		chShowLetter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
		public void onCheckedChanged(CompoundButton btCompData, boolean isCheck)
		{
				if(!chShowLetter.isChecked()){
					etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());}
				else{
					etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());}
		}
			});
		
		btConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bSSID = strSSID.getBytes();
				strPassword = etPassword.getText().toString();
				bPassword = strPassword.getBytes();
				byte[] tempSSIDPassword = CommandPackets.Set_SSID_Password(bSSID, bPassword);
				// When Bluetooth is not connected, nothing is written and no message appears, yet
				// the highlight change and dismissal below still run.
				sendMessageToBlueTooth(tempSSIDPassword);
				
				// Neither host reads the string. The call only hands the host's handler back, and
				// dismiss below triggers it again through onDismiss.
				mListener.setOnSubmitListener("ABC");
				ListView lvSelection = objCommonClass.GetListViewObject();
				int iCurrentSelection = objCommonClass.GetCurrentSelectedLocation();
				int iPreviousSelection = objCommonClass.GetPreviousSelectedLocation();
				// The previous row's colour is restored and the current row is marked green, where
				// those rows are on screen. Current then becomes previous, so the next Connect
				// clears this highlight.
				View previousRow =lvSelection.getChildAt(iPreviousSelection - lvSelection.getFirstVisiblePosition());
				if (previousRow != null)
					previousRow.setBackgroundColor(Color.TRANSPARENT);
				objCommonClass.SetPreviousSelectedLocation(iCurrentSelection);
				View currentRow = lvSelection.getChildAt(iCurrentSelection - lvSelection.getFirstVisiblePosition());
				if (currentRow != null)
					currentRow.setBackgroundColor(Color.GREEN);
				
				
				dismiss();
			}
		});
		
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel writes nothing, but onDismiss still restores the host's handler.
				dismiss();
				}
		});
	
		return dialog;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		mListener.setOnSubmitListener("ABC");
		super.onDismiss(dialog);
	}
	
	/**
	 * Both list screens implement this by reinstalling their own handler on the Bluetooth service.
	 */
	interface onSubmitListener{
		public void setOnSubmitListener(String strData);
	}
	
	/**
	 * Unlike the list screens' copies of this method, this one skips a disconnected service
	 * without any message.
	 */
	private void sendMessageToBlueTooth(byte[] Command) {

		// Check that we're actually connected before trying anything
		if (MainActivity.mBluetoothService.getState() != BluetoothService.STATE_CONNECTED) {
			return;
		}

		// Check that there's actually something to send
		if (Command.length > 0) {
			MainActivity.mBluetoothService.write(Command);
		}
	}
	
	private final Handler mHandlerSendSSID = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MESSAGE_WRITE:
				byte[] writeBuf = (byte[]) msg.obj;
				break;

			case MESSAGE_READ:
				byte[] readBuf = (byte[]) msg.obj;
				{
					// Only a reply whose first four bytes match this header is looked at, and its
					// status byte sits at offset 14.
					if((readBuf[0]==CommandPackets.SPIRIT1)&&(readBuf[1]==CommandPackets.ANDROID)&&readBuf[2]==0X32&&readBuf[3]==0X00)  {
						byte cbStatus = readBuf[14];
					}

				}

				break;

			default:
				break;
			}
		}
	};
}
