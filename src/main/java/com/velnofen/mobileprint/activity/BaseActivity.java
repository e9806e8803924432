/*
 * Routes NFC tag scans into a dialog-driven flow and supplies shared dialog, toast, orientation,
 * vibration and network-binding helpers to subclasses. onCreate gets the default NFC adapter and a
 * single-top PendingIntent back to the running subclass. onResume enables foreground dispatch with
 * that intent and onPause disables it, so tags scanned while the screen is in front arrive through
 * onNewIntent. handleNfcIntent reads the tag into an NdefProvider, and handleTag either asks for
 * confirmation in an NdefUpdateDialogFragment or calls onTagAccepted, which subclasses override.
 * Most dialogs use the fragment tag "Dialog_Tag", and isDialogShowing checks that tag so no second
 * scan is processed while one is open.
 */
package com.velnofen.mobileprint.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.velnofen.mobileprint.R;
import com.velnofen.mobileprint.browser.MyWebView;
import com.velnofen.mobileprint.model.wrapper.NdefWrapper;

import app.network.ConnectivityManagerAdapter;
import app.print2.NdefProvider;
import app.printui.MessageDialogFragment;
import app.printui.NdefUpdateDialogFragment;


public abstract class BaseActivity
        extends AppCompatActivity
        implements MessageDialogFragment.MessageDialogListener, NdefUpdateDialogFragment.UpdateListener
{

    /**
     * Numeric codes identify which dialog a callback comes from; showDialog stores them as the
     * fragment's request code and onMessageDismissed maps them back with fromCode.
     */
    public enum DialogCode
    {
        FAQ_NOT_FOUND(100),

        UNKNOWN_TAG_ERROR(400),
        MAX_REGISTERED_ERROR(401),
        NECESSARY_TO_AGREE_LICENSE(402),

        BROWSER_TLS_ERROR(500),

        NEW_NFC_REGISTER(600),
        NEW_DEFAULT_REGISTER(601),
        MODIFY_PRINTER(602),
        USER_AUTH(603),
        UPDATE_DEVICE_OPTION(604),
        DEVICE_OPTION(605),

        NOT_INSTALL_WIRELESS_MODULE_TO_PRINTER(700),
        NOT_ENABLE_WIRELESS_NETWORK(701),
        NOT_ENABLE_AP_MODE(702),

        WAIT_PROGRESS(800),
        PRINT_TIMEOUT(801),
        PRINT_CANCEL_CONFIRM(802),
        PRINT_CANCEL(803),
        PRINT_SEND(804),
        IMAGE_RELOAD(804),
        RESET_PAGE_SETTING(805),
        LICENSE_AGREEMENT(806),
        CREATE_JOB(807),
        ROTATE_LEFT(808),
        ROTATE_RIGHT(809),
        CONNECTION_FAILED_ERROR(810),
        DEVICE_NOT_FOUND_ERROR(811),
        OFFLINE_ERROR(812),
        SENDING_FAILED_ERROR(813),
        CONFIRM_RESET_PAGE(814),
        CONFIRM_RESET_NUP_PAGE(815),
        NEED_NETWORK_CONFIG(816),
        LOCATION_SERVICE_ERROR(817),
        PRINT_PROTOCOL_NOT_AVAILABLE(818),
        IPPS_TLS_ERROR(819),

        SETTING_PAGE_SCOPE(903);

        private final int codeValue;

        DialogCode(int codeValue)
        {
            this.codeValue = codeValue;
        }

        /**
         * Scans constants in declaration order and returns the first whose code matches. An
         * unmatched value such as 999 yields UNKNOWN_TAG_ERROR, never null, so a switch on the
         * result is never given null.
         */
        static DialogCode fromCode(int code)
        {
            for (DialogCode dialogCode : DialogCode.values())
            {
                if (dialogCode.getCode() == code)
                {
                    return dialogCode;
                }
            }
            return DialogCode.UNKNOWN_TAG_ERROR;
        }

        public int getCode()
        {
            return codeValue;
        }
    }

    public enum PermissionCode
    {
        //カメラ権限
        CAMERA(1),
        //スキャナ権限
        SCANNER(4),
        //プリンタ権限
        PRINTER(6),
        //アカウント権限
        GET_ACCOUNTS(7),
        //位置情報権限
        LOCALTION(8),
        UNKNOWN(-1);

        private final int codeValue;

        PermissionCode(int codeValue)
        {
            this.codeValue = codeValue;
        }

        /**
         * Same lookup as DialogCode.fromCode, but an unmatched value such as 3 yields UNKNOWN.
         */
        public static PermissionCode fromCode(int code)
        {
            for (PermissionCode permissionCode : PermissionCode.values())
            {
                if (permissionCode.getCode() == code)
                {
                    return permissionCode;
                }
            }
            return PermissionCode.UNKNOWN;
        }

        public int getCode()
        {
            return codeValue;
        }
    }

    private PendingIntent pendingIntent;
    private NfcAdapter nfcAdapter;

    /**
     * Must run before onResume uses these fields. getDefaultAdapter returns null on devices
     * without NFC, which onResume and onPause check. SINGLE_TOP delivers dispatched tags to the
     * existing instance through onNewIntent instead of starting a new activity, and FLAG_MUTABLE
     * lets the system add the tag extras to the intent.
     */
    private void initNfc()
    {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        pendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, this.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_MUTABLE);
    }

    private void dismissDialog(String tag)
    {
        DialogFragment f = (DialogFragment)getSupportFragmentManager().findFragmentByTag(tag);
        if (f != null)
        {
            Log.d("BaseActivity", "dismiss");
            f.dismiss();
        }
    }

    /**
     * Handler() binds to the calling thread's looper; dismissDialogOnUiThread calls this on the UI
     * thread, so the delayed dismissal also runs there. The fragment is looked up only when the
     * delay expires.
     */
    private void dismissDialogDelayed(String tag, int delayMillis)
    {
        new Handler().postDelayed(() -> dismissDialog(tag), delayMillis);
    }

    /**
     * Opens the in-app web view with a FAQ answer identifier in EXTRA_TEXT; BaseNfcActivity builds
     * that identifier with NdefMessageBuilder.
     */
    protected void openFaq(String answerId)
    {
        // FaqActivity is browser.MyWebView.
        Intent intent = new Intent(getApplicationContext(), MyWebView.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.putExtra(Intent.EXTRA_TEXT, answerId);
        startActivity(intent);
    }

    public void setUnspecifiedOrientation()
    {
        // -1 is ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, which releases the lock set by
        // resetOrientation.
        setRequestedOrientation(-1);
    }

    /**
     * A 100 ms one-shot at default amplitude (-1). Any exception, such as one from a missing
     * vibrator service, is only printed, so tag handling goes on.
     */
    protected void vibrate()
    {
        try
        {
            VibrationEffect vibrationEffect = VibrationEffect.createOneShot(100, -1);
            getVibrator().vibrate(vibrationEffect);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called when the user confirms the NdefUpdateDialogFragment; it joins the same path that
     * handleTag takes for an already confirmed tag.
     */
    @Override
    public void onProviderSelected(NdefProvider provider)
    {
        Log.d("@Base","click_ok___");
        onTagAccepted(provider);
    }

    protected void bindToWiFi()
    {
        Log.d("BaseActivity", "bindToWiFi");
        try{
            ConnectivityManagerAdapter.getInstance().requestDefaultNetwork();
        } catch (RuntimeException e){
            e.printStackTrace();
        }
    }

    /**
     * The default false makes handleNfcIntent ignore every tag; screens that accept scans override
     * it.
     */
    public boolean canHandleTag()
    {
        return false;
    }

    @Override
    public void onMessageDismissed(int code)
    {
        DialogCode d = DialogCode.fromCode(code);
        switch (d)
        {
            case UNKNOWN_TAG_ERROR:
                break;
        }
    }

    public void dismissDialogByTag(String tag)
    {
        Log.d("BaseActivity", "dismissDialog");
        Log.d("BaseActivity", "tag = " + tag);

        dismissDialogOnUiThread(tag, 0);
    }

    /**
     * Cancelling is handled exactly like dismissing.
     */
    public void cancelDialogByTag(String tag)
    {
        dismissDialogByTag(tag);
    }

    /**
     * Screens that hold tasks cancel them here.
     */
    protected void cancelPendingTasks()
    {
    }

    /**
     * runOnUiThread lets background callbacks call this; a delay of 0 still defers the dismissal
     * to a later message on the main looper.
     */
    protected void dismissDialogOnUiThread(String tag, int delayMillis)
    {
        runOnUiThread(() -> dismissDialogDelayed(tag, delayMillis));
    }

    protected Vibrator getVibrator()
    {
        return (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
    }

    protected boolean shouldUseShortAnswer()
    {
        return false;
    }

    /**
     * NdefUpdateDialogFragment and showDialogForCode both use "Dialog_Tag", so either kind of
     * dialog counts. isAdded excludes a fragment that is found but not attached.
     */
    protected boolean isDialogShowing()
    {
        DialogFragment d = (DialogFragment)getSupportFragmentManager().findFragmentByTag("Dialog_Tag");
        return (d != null && d.isAdded());
    }

    /**
     * Locks the activity to its current orientation, for example landscape stays landscape, so a
     * rotation cannot recreate it while a wait dialog is up; setUnspecifiedOrientation undoes
     * this.
     */
    public void resetOrientation()
    {
        setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void showToast(int messageId)
    {
        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
    }

    public void showToastMessage(String message)
    {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    protected void onOtherIntent(Intent intent)
    {
        Log.d("@Base","Intent:"+intent.getAction());
    }

    /**
     * Vibrates for every scan, valid or not. A null or invalid provider shows the unknown-tag
     * error. A valid but unconfirmed provider goes to a confirmation dialog, and
     * onProviderSelected finishes it later.
     */
    protected void handleTag(NdefProvider provider)
    {
        vibrate();

        if (provider != null && provider.isValid())
        {
            if (!provider.isConfirmed())
            {
                showTagDialog(provider);
            }
            else
            {
                onTagAccepted(provider);
            }
        }
        else
        {
            showUnknownTagError();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initNfc();
    }

    /**
     * Foreground dispatch delivers tags here. The three NFC discovery actions go to
     * handleNfcIntent; every other action goes to onOtherIntent.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        if (intent == null)
        {
            return;
        }
        String action = intent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action) || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))
        {
            handleNfcIntent(intent);
        }
        else
        {
            Log.d("@Base", "other intent");
            onOtherIntent(intent);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (nfcAdapter != null)
        {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (nfcAdapter != null)
        {
            // Null filters and tech lists make this activity receive tags of every type while it
            // is resumed.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, (IntentFilter[])null, (String[][])null);
        }
    }

    /**
     * Drops the tag silently when the subclass cannot handle tags or a "Dialog_Tag" dialog is
     * open. Any exception while reading or parsing the tag vibrates and shows the unknown-tag
     * error, as an invalid provider does.
     */
    protected void handleNfcIntent(Intent intent)
    {
        if (canHandleTag() && !isDialogShowing())
        {
            try
            {
                Tag tag = intent.getParcelableExtra("android.nfc.extra.TAG");

                Ndef ndef = Ndef.get(tag);
                NdefWrapper reader = new NdefWrapper(ndef);
                NdefProvider provider = NdefProvider.fromReader(reader);

                handleTag(provider);
            }
            catch (Exception e)
            {
                vibrate();
                showUnknownTagError();
            }
        }
    }

    /**
     * Empty hook that runs once a tag is valid and confirmed; BaseNfcActivity overrides it.
     */
    protected void onTagAccepted(NdefProvider provider)
    {
    }

    /**
     * Results arrive in onRequestPermissionsResult, where BaseNfcActivity reacts only to the
     * LOCALTION code.
     */
    public void requestAppPermissions(String[] permissions, int requestCode)
    {
        requestPermissions(permissions, requestCode);
    }

    /**
     * Reverses the default-network request made in bindToWiFi.
     */
    protected void resetNetworkBinding()
    {
        Log.d("BaseActivity", "resetBindProcessToNetwork");
        ConnectivityManagerAdapter.getInstance().unbindNetwork();
    }

    /**
     * Shown under "Dialog_Tag", so further tag scans are blocked until it is dismissed.
     */
    void showErrorDialog(int titleId, int messageId, DialogCode code)
    {
        showDialogForCode(MessageDialogFragment.newInstance(titleId, messageId), code);
    }

    /**
     * setTargetFragment with a null target stores the code as the fragment's request code, so the
     * code travels with the dialog.
     */
    public void showDialog(DialogFragment dialog, int requestCode, String tag)
    {
        dialog.setTargetFragment(null, requestCode);
        dialog.show(getSupportFragmentManager(), tag);
    }

    public void showDialogForCode(DialogFragment dialog, DialogCode code)
    {
        showDialog(dialog, code.getCode(), "Dialog_Tag");
    }

    public void showDialogWithTag(DialogFragment dialog, DialogCode code, String tag)
    {
        showDialog(dialog, code.getCode(), tag);
    }

    void showMaxRegisteredError()
    {
        showErrorDialog(android.R.string.dialog_alert_title, R.string.dialog_device_max_register, DialogCode.MAX_REGISTERED_ERROR);
    }

    /**
     * Uses "Dialog_Tag" like the error dialogs, so isDialogShowing blocks new scans until the user
     * answers.
     */
    protected void showTagDialog(NdefProvider provider)
    {
        NdefUpdateDialogFragment f = NdefUpdateDialogFragment.newInstance(provider);
        f.show(getSupportFragmentManager(), "Dialog_Tag");
    }

    protected void showUnknownTagError()
    {
        showErrorDialog(android.R.string.dialog_alert_title, R.string.dialog_tag_not_valid, DialogCode.UNKNOWN_TAG_ERROR);
    }
}
