/*
 * Shows the login screen: it forwards input and button clicks to a LoginPresenter and implements
 * LoginView, so the presenter can switch the screen between the form and an animated progress
 * state. onResume binds CmsService through the presenter's connection and onPause unbinds it, so
 * login works only while the fragment is resumed. Every edit to either field re-checks whether the
 * login button is enabled. Google sign-in returns through onActivityResult with request code 0.
 * The loggingIn flag is saved with the instance state, so a recreated fragment comes back in its
 * progress state.
 */
package com.branovex.playmaker.app.login;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.branovex.playmaker.app.AppPreferences;
import com.branovex.playmaker.app.R;
import com.branovex.playmaker.app.data.CmsService;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.material.snackbar.Snackbar;

public class LoginFragment extends Fragment implements LoginView, TextWatcher,
        View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * These fields are filled by ButterKnife.bind in onCreateView and are null before that, so
     * nothing may touch them earlier.
     */
    @Bind(R.id.button_login)
    Button buttonLogin;
    @Bind(R.id.button_login_google)
    Button buttonGoogleLogin;
    @Bind(R.id.button_login_demo)
    Button buttonDemoLogin;
    @Bind(R.id.edittext_username)
    EditText textUsername;
    @Bind(R.id.edittext_password)
    EditText textPassword;
    @Bind(R.id.logo)
    ImageView logo;
    @Bind(R.id.login_container)
    ViewGroup loginContainer;
    @Bind(R.id.progress)
    ProgressBar progress;


    /**
     * Created in onCreate, before onCreateView registers the listeners that call into it.
     */
    LoginPresenter presenter;
    /**
     * Set by showLoading and cleared by hideLoading; onSaveInstanceState saves it.
     */
    boolean loggingIn;

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields use this watcher, so any edit re-checks both values. For example, "demo"
        // with an empty password disables the button.
        presenter.validateCredentials(textUsername.getText().toString(), textPassword.getText().toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            if (acct == null) {
                showMessage("Login failed");
                presenter.showLoadingIfConnected();
            } else {
                // The ID token from the signed-in account is handed on to the presenter's token
                // login.
                String idToken = acct.getIdToken();
                presenter.loginWithGoogleToken(idToken);
            }
        } else {
            showMessage("Login failed");
            presenter.showLoadingIfConnected();
        }
    }

    private void hideKeyboard() {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard by the window token of the activity's root view; this does
            // nothing once the fragment is detached.
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView().getWindowToken(), 0);
        }
    }

    @Override
    public void showLoading() {
        loggingIn = true;
        // The form fades out while the logo moves to sit above the progress bar. The offset is
        // progress.y − logo.y − 1.5 × logo height. With the progress bar at y 800, the logo at y
        // 200 and a logo height of 100, that is 800 − 200 − 150 = 450, so the logo's bottom ends
        // 50 pixels above the bar.
        loginContainer.animate().alpha(0).setDuration(200).start();
        progress.setVisibility(View.VISIBLE);
        logo.animate()
                .translationY(progress.getY() - logo.getY() - logo.getHeight() * 1.5f)
                .setDuration(250)
                .start();
        progress.animate()
                .alpha(1)
                .setStartDelay(100)
                .setDuration(250)
                .start();
    }

    @Override
    public void showConnectionError(ConnectionResult connectionResult) {
        DialogFragment dialogFragment = new LoginErrorDialogFragment();
        Bundle args = new Bundle();
        // The key "dialog_error" must match the one LoginErrorDialogFragment reads back in
        // onCreateDialog.
        args.putInt("dialog_error", connectionResult.getErrorCode());
        dialogFragment.setArguments(args);
        dialogFragment.show(getActivity().getFragmentManager(), "errordialog");
    }

    @Override
    public void showMessage(String message) {
        // Snackbar needs an attached root view, so messages are dropped while the fragment is
        // detached.
        if (getActivity() != null && getView() != null) {
            Snackbar.make(getView(), message, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void setLoginEnabled(boolean enabled) {
        buttonLogin.setEnabled(enabled);
    }

    @Override
    public void hideLoading() {
        loggingIn = false;
        // Reverses showLoading; a translation of 0 puts the logo back at its layout position.
        loginContainer.animate().alpha(1).setStartDelay(100).setDuration(200).start();
        logo.animate()
                .translationY(0)
                .setDuration(250)
                .start();
        progress.animate()
                .alpha(0)
                .setDuration(250)
                .start();
    }

    @Override
    public void onTokenReceived(String token) {
        if (getActivity() != null) {
            // Stores the value received as the username. The host activity must implement
            // LoginSuccessListener, or the cast below throws.
            AppPreferences preferences = new AppPreferences(getContext());
            preferences.setUsername(token);
            ((LoginSuccessListener) getActivity()).onLoginSuccess();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 matches the one LoginPresenter.loginWithGoogle passes to
        // startActivityForResult.
        if (requestCode == 0) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    @Override
    public void onClick(View v) {
        hideKeyboard();
        // The demo button logs in with fixed credentials, and the Google button hands this
        // fragment over so the presenter can start the sign-in activity from it.
        switch (v.getId()) {
            case R.id.button_login:
                presenter.login(textUsername.getText().toString(), textPassword.getText().toString());
                break;
            case R.id.button_login_demo:
                presenter.login("demo", "demo");
                break;
            case R.id.button_login_google:
                presenter.loginWithGoogle(this);
                break;
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.e("LoginFragment", "Error while trying to connect to the google API: " + connectionResult.getErrorMessage());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new LoginPresenter(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Inflates through a copy of the inflater themed with AppThemeLogin, so the layout uses
        // the login theme whatever the activity's theme is.
        LayoutInflater inflaterWithTheme = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.AppThemeLogin));
        View view = inflaterWithTheme.inflate(R.layout.fragment_login, container, false);
        ButterKnife.bind(this, view);

        textUsername.addTextChangedListener(this);
        textPassword.addTextChangedListener(this);

        buttonLogin.setOnClickListener(this);
        buttonGoogleLogin.setOnClickListener(this);
        buttonDemoLogin.setOnClickListener(this);

        // Restores the progress state saved by onSaveInstanceState after the fragment is
        // recreated.
        if (savedInstanceState != null && savedInstanceState.getBoolean("LOGGING_IN", false)) {
            showLoading();
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
        // Pairs with the bindService call in onResume; both use the presenter's single connection
        // object.
        getActivity().unbindService(presenter.serviceConnection);
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent serviceIntent = new Intent(getActivity(), CmsService.class);
        getActivity().bindService(serviceIntent, presenter.serviceConnection, Context.BIND_AUTO_CREATE);
        // Re-checks the fields on each resume so the button matches their current contents.
        presenter.validateCredentials(textUsername.getText().toString(), textPassword.getText().toString());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("LOGGING_IN", loggingIn);
    }

    public interface LoginSuccessListener {
        void onLoginSuccess();
    }

    /**
     * Shows the Google Play services error dialog for the error code stored by
     * showConnectionError, passing 1001 as the request code.
     */
    public static class LoginErrorDialogFragment extends DialogFragment {

        public LoginErrorDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int error = getArguments().getInt("dialog_error");
            return GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), error, 1001);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
        }
    }
}
