/*
 * A dialog that shows the TimeInterval array as a single-choice list with nothing preselected.
 * Tapping an item passes its zero-based index to mListenerSS and closes the dialog.
 */
package st.com.smartstreetlight;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class IntervalDialog extends DialogFragment{
    String text="alexis";
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Getting the Alert builder
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.SetTimeInterval);
        builder.setSingleChoiceItems(R.array.TimeInterval, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mListenerSS.setOnSubmitListenerTime(which);
                dismiss();
            }
        });
        return builder.create();
    }
    /**
     * The dialog never assigns this field, so the caller must set it before an item is tapped.
     */
    SensorIoTBLE mListenerSS;
    //Callback interface for the chosen time interval
  interface onSubmitListnerTime
    {
        //Receives the index of the selected time interval
        void setOnSubmitListenerTime(int time);

    }


}
