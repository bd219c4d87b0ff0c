/*
 * A settings panel hosted by the splash activity that shows and edits the selected domain entry, a
 * strap solution index, and the GM and overwrite-token flags. onCreateView binds the views.
 * onActivityCreated then fills them from DES-backed shared preferences and LowSdkStrapSlnHelper,
 * and wires the buttons. OK saves every field before calling the host's S2_SubmitTempAcitive.
 * Cancel calls it without saving, so either button moves the splash flow on.
 */
package com.telvetro.ace;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.telvetro.acesdk.R;
import com.telvetro.lowsdk.LowSdkEnvir;
import com.telvetro.lowsdk.LowSdkStrapSlnHelper;

public class StrapConsoleFragment extends AceSplashActivitySubFragmentAbstract {

    ////////////////////////////////////////////////////////////////////////////////
    //VIEWS
    private TextView tvJointProductExpress;
    private EditText edtSelectedDomainEntry;
    private EditText edtStrapSlnIndex;
    private CheckBox chkGmMode;
    private CheckBox chkOverwriteTokenMode;
    private Button btnOk;
    private Button btnCancel;


    ////////////////////////////////////////////////////////////////////////////////
    //FACTORY
    public static StrapConsoleFragment newInstance() {
        // The empty arguments Bundle follows the factory pattern, so the system can rebuild the
        // fragment through the no-argument constructor.
        StrapConsoleFragment fragment = new StrapConsoleFragment();

        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs this public no-argument constructor to recreate the fragment after a
     * configuration change or process restore.
     */
    public StrapConsoleFragment() {
    }


    ////////////////////////////////////////////////////////////////////////////////
    //FRAGMENT LIFE CYCLE
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_strap_console, container, false);

        this.tvJointProductExpress = rootView.findViewById(R.id.strap_console_tvJointProductExpress);
        this.edtSelectedDomainEntry = rootView.findViewById(R.id.strap_console_edtSelectedDomainEntry);
        this.edtStrapSlnIndex = rootView.findViewById(R.id.strap_console_edtStrapSlnIndex);
        this.chkGmMode = rootView.findViewById(R.id.strap_console_chkGmMode);
        this.chkOverwriteTokenMode = rootView.findViewById(R.id.strap_console_chkOverwriteToken);
        this.btnOk = rootView.findViewById(R.id.strap_console_btnOk);
        this.btnCancel = rootView.findViewById(R.id.strap_console_btnCancel);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The value is read through AceUtils' DES variant. When nothing has been saved yet, the
        // null result shows as an empty field.
        String strSelectedDomainEntry = AceUtils.GetSharedPrefs_WithDes(AceSplashActivityAbstract.EnSharedPrefsKey.SELECTED_DOMAIN_ENTRY.toString());
        this.edtSelectedDomainEntry.setText(strSelectedDomainEntry == null ? "" : strSelectedDomainEntry);
        this.tvJointProductExpress.setText(LowSdkEnvir.Joint.getRec().GetJointProductExpress());
        // The index is shown as decimal text and parsed back into a number when OK is pressed.
        this.edtStrapSlnIndex.setText(String.valueOf(LowSdkStrapSlnHelper.GetOrReadIndex()));
        this.chkGmMode.setChecked(LowSdkStrapSlnHelper.GetOrReadGmMode());
        this.chkOverwriteTokenMode.setChecked(LowSdkStrapSlnHelper.GetOrReadOverwriteTokenMode());

        // set event
        this.btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strSelectedDomainEntry = StrapConsoleFragment.this.edtSelectedDomainEntry.getText().toString();
                // The value is saved even when the field is empty, which replaces any earlier
                // entry with an empty string.
                AceUtils.SetSharedPrefs_WithDes(AceSplashActivityAbstract.EnSharedPrefsKey.SELECTED_DOMAIN_ENTRY.toString(), strSelectedDomainEntry == null ? "" : strSelectedDomainEntry);

                String strStrapSlnIndex = StrapConsoleFragment.this.edtStrapSlnIndex.getText().toString();
                int intStrapSlnIndex = 0;
                // Empty or non-numeric input such as "" or "3a" leaves the index at 0, and that 0
                // is then saved; "12" saves 12.
                try { intStrapSlnIndex = Integer.parseInt(strStrapSlnIndex); } catch (NumberFormatException e) { }
                LowSdkStrapSlnHelper.SaveIndex(intStrapSlnIndex);
                LowSdkStrapSlnHelper.SaveGmMode(StrapConsoleFragment.this.chkGmMode.isChecked());
                LowSdkStrapSlnHelper.SaveOverwriteTokenMode(StrapConsoleFragment.this.chkOverwriteTokenMode.isChecked());

                // submit temp activation
                WhenChangeInitSettingOver();
            }
        });
        this.btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // submit temp activation
                WhenChangeInitSettingOver();
            }
        });
    }

    ////////////////////////////////////////////////////////////////////////////////
    //METHOD
    private void WhenChangeInitSettingOver() {
        // Hands control back to the host splash activity through the inherited
        // getAceSplashActivity, and both buttons end here.
        this.getAceSplashActivity().S2_SubmitTempAcitive();
    }
}
