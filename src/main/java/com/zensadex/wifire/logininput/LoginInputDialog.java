/*
 * Shows a non-cancellable dialog with one text field per name in a JSON array, and hands the
 * filled values to the host as a JSONObject keyed by field name. The host passes the field names,
 * and an optional subtitle message, through newInstance, which stores them in the arguments Bundle
 * that onCreateView later parses to build the rows. While attached, it listens on
 * LocalBroadcastManager for two actions: an "otpReceived" broadcast fills the OTP field and
 * submits automatically, and the action sent by sendInputUpdate closes the dialog. The host
 * receives OK or Cancel through LoginInputListener, but only if the host context implements it.
 */
package com.zensadex.wifire.logininput;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensadex.wifire.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginInputDialog extends DialogFragment
{
    /**
     * Set in onAttach; used to inflate the field rows and to reach the LocalBroadcastManager again
     * in onDetach.
     */
    Context context;
    /**
     * Stays null until onCreateView parses the "json" argument.
     */
    JSONArray fieldNames;
    LoginInputListener listener;
    /**
     * Holds one row per entry of fieldNames, in array order; both the OTP receiver and the OK
     * handler depend on child i matching field i.
     */
    LinearLayout inputContainer;
    View okButton, cancelButton;
    /**
     * Non-null only when a subtitle was passed; it also marks submitted data with "ARGS_UPDATED".
     */
    String message = null;

    /**
     * Handles "otpReceived" broadcasts: it writes the trimmed "otp" extra into the OTP field and
     * then presses OK for the user.
     */
    BroadcastReceiver otpReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // This receiver is registered in onAttach, before onCreateView parses the field names,
            // so a broadcast can arrive while fieldNames is still null.
            if (fieldNames == null)
                return;
            String otp = intent.getStringExtra("otp");
            if (otp != null)
            {
                otp = otp.trim();
                if (otp.length() == 0)
                    return;
                // Only the first row whose hint equals "otp", ignoring case and surrounding
                // spaces, is filled.
                for (int i = 0; i < fieldNames.length(); i++)
                {
                    View fieldView = inputContainer.getChildAt(i);
                    EditText inputField = (EditText) fieldView.findViewById(R.id.input_edittext);
                    if (inputField.getHint() != null && inputField.getHint().toString().trim().equalsIgnoreCase("otp"))
                    {
                        inputField.setText(otp);
                        break;
                    }
                }
                // The click runs 500 ms later even if no OTP row was found, so the dialog submits
                // whatever the other fields hold.
                okButton.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        okButton.performClick();
                    }
                }, 500);
            }
        }
    };

    /**
     * Closes the dialog when sendInputUpdate broadcasts. It uses dismissAllowingStateLoss so the
     * dismissal still works after the host has saved its state.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                if (isAdded() && LoginInputDialog.this.context != null)
                    dismissAllowingStateLoss();
            } catch (Exception e)
            {
                e.getMessage();
            }
        }
    };

    /**
     * The JSONArray is stored as its string form because a Bundle cannot hold a JSONArray; message
     * may be null.
     */
    public static LoginInputDialog newInstance(JSONArray fields, String message)
    {
        LoginInputDialog df = new LoginInputDialog();
        Bundle args = new Bundle();
        args.putString("json", fields.toString());
        args.putString("message", message);
        df.setArguments(args);
        return df;
    }

    /**
     * Every attached instance's updateReceiver picks up this broadcast, and each one dismisses
     * itself.
     */
    public static void sendInputUpdate(Context context)
    {
        Intent intent = new Intent("login_input_update_event");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void setupViews(View view)
    {
        inputContainer = (LinearLayout) view.findViewById(R.id.input_container);

        okButton = view.findViewById(R.id.ok);

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    JSONObject inputData = new JSONObject();

                    // Each hint becomes a key and the trimmed text its value; two fields with the
                    // same name leave only the later value.
                    for (int i = 0; i < inputContainer.getChildCount(); i++)
                    {
                        EditText inputField = (EditText) inputContainer.getChildAt(i).findViewById(R.id.input_edittext);
                        String inputName = inputField.getHint().toString();
                        String inputText = inputField.getText().toString().trim();
                        // An empty OTP stops the submission and keeps the dialog open; empty
                        // values in other fields are sent as "".
                        if (inputName.trim().equalsIgnoreCase("otp") && inputText.length() == 0)
                        {
                            inputField.setError("Please enter OTP");
                            return;
                        }
                        try
                        {
                            inputData.put(inputName, inputText);
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    if (message != null)
                        try
                        {
                            inputData.put("ARGS_UPDATED", "1");
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                    listener.onSubmitted(inputData);
                }

                // Runs whether or not a listener exists; with no listener the input is discarded.
                dismissAllowingStateLoss();
            }
        });

        cancelButton = view.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                    listener.onCancelled();
                dismissAllowingStateLoss();
            }
        });

        // Builds one row per field name; a name of "otp" in any letter case also switches that
        // field to a numeric keyboard.
        for (int i = 0; i < fieldNames.length(); i++)
        {
            View fieldView = LayoutInflater.from(context).inflate(R.layout.auto_login_user_input_field, null);
            EditText inputField = (EditText) fieldView.findViewById(R.id.input_edittext);
            try
            {
                String fieldName = fieldNames.getString(i);
                if (fieldName.equalsIgnoreCase("otp"))
                    inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
                inputField.setHint(fieldName);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            inputContainer.addView(fieldView);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
        // When the host does not implement LoginInputListener, OK and Cancel only close the
        // dialog.
        if (context instanceof LoginInputListener)
            listener = (LoginInputListener) context;
        // Both receivers are registered here and unregistered in onDetach, so they are live only
        // while the fragment is attached.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        IntentFilter otpFilter = new IntentFilter("otpReceived");
        localBroadcastManager.registerReceiver(otpReceiver, otpFilter);
        IntentFilter updateFilter = new IntentFilter("login_input_update_event");
        localBroadcastManager.registerReceiver(updateReceiver, updateFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_login_input, container, false);

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Back presses and outside touches do not close the dialog, so it closes only through OK,
        // Cancel or the update broadcast.
        setCancelable(false);

        try
        {
            // Must run before setupViews, which loops over fieldNames to create the rows.
            fieldNames = new JSONArray(getArguments().getString("json"));
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        setupViews(view);

        message = getArguments().getString("message", null);

        if (message != null)
            ((TextView) view.findViewById(R.id.input_subtitle)).setText(message);

        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Uses the context stored in onAttach.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.unregisterReceiver(otpReceiver);
        localBroadcastManager.unregisterReceiver(updateReceiver);
    }

    @Override
    public void show(FragmentManager manager, String tag)
    {
        // Adds the fragment in a plain transaction; if commit throws IllegalStateException, for
        // example after the host saved its state, the error is only printed and the dialog is not
        // shown.
        try
        {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commit();
        } catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by the host context; onSubmitted receives the name-to-value JSONObject and
     * onCancelled is called on Cancel.
     */
    public interface LoginInputListener
    {
        void onSubmitted(JSONObject inputData);

        void onCancelled();
    }
}
