package st.com.smartstreetlight;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Dialog that takes an alias for the selected node. The caller must set mListener before OK is
 * pressed; the host stores the text for its selected node.
 */
public class AliasName extends DialogFragment {
	WiFiConnectDialog.onSubmitListener mListener;

	EditText etAliasName;
	Button btnAliasOk;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.aliasname);
		dialog.setTitle("Alias name");
		etAliasName = (EditText) dialog.findViewById(R.id.etAliasName);
		btnAliasOk = (Button) dialog.findViewById(R.id.btnAliasOk);

		btnAliasOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.setOnSubmitListener(etAliasName.getText().toString());
				dismiss();
			}
		});
		return dialog;
	}
}
