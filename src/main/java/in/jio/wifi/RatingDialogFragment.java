/*
 * Shows a rating prompt that the user must answer with rate, never or later, since the dialog
 * cannot be cancelled. Each button dismisses the dialog and stores the choice under user_reaction
 * in the default shared preferences, and rate also opens the app's store page. onCreateView
 * inflates the layout and attaches the listeners, and only then loads preferences, which the
 * listeners read when clicked.
 */
package in.jio.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

public class RatingDialogFragment extends DialogFragment {

    TextView laterButton, neverButton, rateButton;
    Context context;
    SharedPreferences preferences;

    public static RatingDialogFragment newInstance() {
        return new RatingDialogFragment();
    }

    private void initViews(View rootView) {
        laterButton = (TextView) rootView.findViewById(R.id.later);
        neverButton = (TextView) rootView.findViewById(R.id.never);
        rateButton = (TextView) rootView.findViewById(R.id.rate);
        // Rating stores the same value as never, and the store page opens after the dialog is
        // dismissed.
        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                preferences.edit().putString("user_reaction", "never").apply();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=in.jio.wifi"));
                // When no app handles the view intent, startActivity throws and a toast is shown;
                // the preference has already been written by then.
                try {
                    startActivity(intent);
                } catch (Exception ex) {
                    Toast.makeText(context, "Looks like you do not have Play store installed on your device",
                            Toast.LENGTH_LONG).show();
                }
            }
        });
        neverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                preferences.edit().putString("user_reaction", "never").apply();
            }
        });
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                preferences.edit().putString("user_reaction", "later").apply();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_rating, container, false);
        // Removes the dialog's title bar so only the inflated layout shows.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.setCancelable(false);

        // Kept for the toast in the rate listener.
        context = getActivity();
        initViews(rootView);
        // Loaded after initViews, which works because the listeners only read preferences when a
        // button is clicked.
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
