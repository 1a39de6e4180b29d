/*
 * A login dialog that takes either a confirmation code or a username and password, and reports the
 * outcome to an OnLoginDialogListener. The positive button checks the fields, then calls back with
 * a login, an empty-field notice, or nothing if the listener is null. The dialog is dismissed
 * after either button. setUsernameVisible and setShowAllMessages change the checks and messages
 * used on later clicks.
 */
package com.selbero.azimov.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.util.ViewUtil;

import de.keyboardsurfer.android.widget.crouton.Style;

public class LoginDialog extends AlertDialog {
    
    public interface OnLoginDialogListener {
        public void onCreateAccountClick();
        public void onResetPasswordClick();
        public void onLoginClick(String username, String password, String confcode);
        public void onCancelClick();
        public void onEmptyUsernameOrPassword();
    }

    private EditText mUsernameET;
    private EditText mPasswordET;
    private EditText mTokenET;
    private View mCustomView;
    private OnLoginDialogListener mListener;
    /**
     * When false, the username is not required, so a password alone is enough.
     */
    private boolean mCheckUsername;
    /**
     * Controls only the alert message; the listener is notified of empty fields either way.
     */
    private boolean mShowEmptyPasswordToast;

    /**
     * This is called from the constructor, so a subclass override runs before the subclass's own
     * fields are set.
     */
    protected String getCancelButtonText(Activity activity) {
        return activity.getString(R.string.cancel);
    }
    
    protected String getLoginButtonText(Activity activity) {
        return activity.getString(R.string.login);
    }
    
    public LoginDialog (Activity activity, OnLoginDialogListener listener) {
        super(activity);

        mListener = listener;
        mCheckUsername = true;
        mShowEmptyPasswordToast = true;

        // inflate the custom view
        LayoutInflater factory = LayoutInflater.from(activity);
        // Inflated with no parent because setView attaches it to the dialog.
        mCustomView = factory.inflate(R.layout.sync_login, null);

        setView(mCustomView);

        // init edittexts
        mUsernameET = (EditText)mCustomView.findViewById(R.id.sync_userId);
        mPasswordET = (EditText)mCustomView.findViewById(R.id.sync_password);
        mTokenET = (EditText)mCustomView.findViewById(R.id.sync_conf_code);
        
        // init buttons
        setTitle(R.string.login_to_your_account);
        setButton(BUTTON_POSITIVE, getLoginButtonText(activity), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                String username = mUsernameET.getText().toString();
                String password = mPasswordET.getText().toString();
                String token = mTokenET.getText().toString();

                // A non-empty code wins over whatever is typed in the credential fields; username
                // and password are passed as null.
                if(!TextUtils.isEmpty(token)){
                    // We have a token. Send it to the login click listener.
                    if(mListener != null) {
                        mListener.onLoginClick(null, null, token);
                    }
                }
                else if((!TextUtils.isEmpty(username) && mCheckUsername) || !mCheckUsername){
                    if(!TextUtils.isEmpty(password)){
                        if(mListener != null) {
                            mListener.onLoginClick(username, password, null);
                        }
                    }
                    else {
                        if (mShowEmptyPasswordToast) {
                            // The same password error message is shown for a missing password and
                            // a missing username.
                            ViewUtil.displayMsgOnUI(R.string.login_password_error, Style.ALERT);
                        }
                        if(mListener != null) {
                            mListener.onEmptyUsernameOrPassword();
                        }
                    }
                }
                else {
                    if (mShowEmptyPasswordToast) {
                        ViewUtil.displayMsgOnUI(R.string.login_password_error, Style.ALERT);
                    }
                    if(mListener != null) {
                        mListener.onEmptyUsernameOrPassword();
                    }
                }


                // Closing the dialog
                dismiss();
            }
        });
        // Cancel notifies the listener, then dismisses.
        setButton(BUTTON_NEGATIVE, getCancelButtonText(activity), new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if(mListener != null) {
                    mListener.onCancelClick();
                }

                // Closing the dialog
                dismiss();
            }
        });
        
    }

    public void setShowAllMessages (boolean show) {
        mShowEmptyPasswordToast = show;
    }

    /**
     * Hiding the container also turns off the username check, keeping the two in step.
     */
    public void setUsernameVisible(boolean visible) {

        mCheckUsername = visible;

        View container = mCustomView.findViewById(R.id.username_container);

        container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Only null hides the message view; an empty string keeps it visible.
     */
    @Override
    public void setMessage(CharSequence message) {

        TextView messageTv = (TextView)mCustomView.findViewById(R.id.message);
        if (message == null) {
            messageTv.setVisibility(View.GONE);
        }
        else { 
            messageTv.setVisibility(View.VISIBLE);
        }
        messageTv.setText(message);
    }
}
