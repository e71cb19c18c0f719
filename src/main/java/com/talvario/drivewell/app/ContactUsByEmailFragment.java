/*
 * Lets the user type a support message and send it through the model's support manager. The single
 * action-bar item does two jobs. While the text field is being edited (editTextFocused is true,
 * done icon) a tap only closes the keyboard; otherwise (send icon) it sends. The isSendingEnabled
 * resource flag, read in onCreate, decides whether onActivityCreated wires up the field and
 * whether onCreateOptionsMenu adds the item. The outcome arrives through the subscribed
 * onEmailSupportResponse: success opens a dialog that leaves the screen, failure shows a mapped
 * error dialog.
 */
package com.talvario.drivewell.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.talvario.drivewell.R;
import com.talvario.drivewell.model.types.EmailSupportRequest;
import com.talvario.drivewell.model.types.EmailSupportResponse;
import com.talvario.drivewell.model.util.ErrorCodeToErrorMessage;
import com.talvario.drivewell.service.CLog;
import com.talvario.drivewell.types.FeedbackSource;
import com.talvario.drivewell.widgets.PreImeEditText;
import com.squareup.otto.Subscribe;

public class ContactUsByEmailFragment extends DwFragment {

    public static final String TAG="ContactUsByEmailFragment";
    /**
     * Argument key under which newInstance stores the FeedbackSource and onOptionsItemSelected
     * reads it back when building the message body.
     */
    static final String ARG_SOURCE="source";

    PreImeEditText emailBodyTextView;
    /**
     * True after the field is touched; false after IME done, a tap on the surrounding layout,
     * onResume or a back event. It decides whether the menu item means done or send.
     */
    boolean editTextFocused=false;
    MenuItem sendDoneItem;
    /**
     * Defaults to true but is overwritten from a boolean resource in onCreate, before any view or
     * menu code reads it.
     */
    boolean isSendingEnabled=true;

    public ContactUsByEmailFragment() {
    }

    public static ContactUsByEmailFragment newInstance(FeedbackSource feedbackSource) {
        ContactUsByEmailFragment result = new ContactUsByEmailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SOURCE,feedbackSource);
        result.setArguments(args);
        CLog.v(TAG,"ContactUsByEmailFragment newInstance");
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLayoutResId=R.layout.fragment_contact_us_by_email;
        mTitleResId=R.string.menu_contact_us;
        mAnalyticsTitle= getString(R.string.analytics_emailus);
        isSendingEnabled=getResources().getBoolean(R.bool.contactUsByEmailEnabled);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // When sending is disabled, emailBodyTextView stays unassigned and no listeners are
        // attached. onCreateOptionsMenu returns early on the same flag, so it never touches the
        // field.
        if (!isSendingEnabled) {
            return;
        }

        emailBodyTextView = (PreImeEditText) mFragmentView.findViewById(R.id.contactUsEmailEditText);

        emailBodyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        emailBodyTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch unconsumed, so the EditText still handles it
                // normally (focus, cursor, keyboard).
                isKeyboardVisible(true); // user wants to edit
                return false;
            }
        });

        emailBodyTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the IME done action switches back to send mode. Returning false keeps the
                // editor's default handling of the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    isKeyboardVisible(false);
                }
                return false;
            }
        });


        emailBodyTextView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });

        ViewGroup contentView = (ViewGroup) mFragmentView.findViewById(R.id.contactUsEmailLayout);

        // Tapping the area around the field dismisses the keyboard and puts the menu item back
        // into send mode.
        contentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideSoftKeyboard();
                isKeyboardVisible(false); // user does not want to edit
            }
        });
    }



    private void isKeyboardVisible(boolean isShowing) {
        if (isShowing) {
            CLog.v(TAG,"Keyboard detected");
            editTextFocused=true;

            // sendDoneItem is only captured in onPrepareOptionsMenu and stays null if the menu
            // item was never inflated. The flag is updated either way.
            if (sendDoneItem!=null) { // in case called too early
                sendDoneItem.setIcon(R.drawable.ic_done_white_24dp);
            }
        } else {
            CLog.v(TAG,"Keyboard hidden");
            editTextFocused=false;
            if (sendDoneItem!=null) {
                sendDoneItem.setIcon(R.drawable.ic_send_white_24dp);
            }
        }

    }

    @Subscribe
    public void onEmailSupportResponse(final EmailSupportResponse emailSupportResponse) {
        CLog.v(TAG,"onEmailSupportResponse "+emailSupportResponse);

        if (emailSupportResponse.isSuccess) {

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.supportEmailSuccessTitle)
                    .setMessage(R.string.supportEmailSuccessBody)
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mActivity.popBackStack(false);
                        }
            });
            AlertDialog dialog = builder.create();
            dialog.show();



        } else {

            logResultAnalytics(getString(R.string.analytics_response_emailus_failed));

            //special codes
            ErrorCodeToErrorMessage<EmailSupportResponse> c = new ErrorCodeToErrorMessage<>(TAG);
            c.showErrorInDialog(mActivity,emailSupportResponse,R.array.appserver_error_code_strings,R.string.ok,
                    R.string.sorry,R.string.network_error_body);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts in send mode, whatever editing state was left before pausing.
        isKeyboardVisible(false);

    }

    @Override
    public void onPause() {
        super.onPause();
        hideSoftKeyboard();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (!isSendingEnabled) {
            return;
        }

        // An input type of 0 (InputType.TYPE_NULL) means the field is not editable, so no send
        // item is added.
        if (emailBodyTextView.getInputType()!=0) {
            // we just want to show send when editable
            inflater.inflate(R.menu.menu_send_message, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Runs each time the menu is prepared and re-captures the item. It is null when the menu
        // was not inflated, which isKeyboardVisible tolerates.
        sendDoneItem=menu.findItem(R.id.menu_send_message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id=item.getItemId();

        if (id == R.id.menu_send_message) {

            // The first tap while editing only closes the keyboard and swaps the icon to send. A
            // second tap is needed to actually send.
            if (editTextFocused) {
                hideSoftKeyboard();
                isKeyboardVisible(false);
            } else if (emailBodyTextView.getText().length()>0) {
                buttonPressAnalytics(getString(R.string.analytics_action_emailus_send));

                String body= emailBodyTextView.getText().toString();

                FeedbackSource feedbackSource=(FeedbackSource) getArguments().get(ARG_SOURCE);
                if (feedbackSource!=null) {
                    // For example, body "Hi" with a source appends a blank line and "source=" plus
                    // the source's string form. The result is "Hi \n\nsource=…".
                    body+=" \n\nsource="+feedbackSource;
                }

                EmailSupportRequest pin = new EmailSupportRequest(body);
                // Nothing is returned here; the EmailSupportResponse handler reacts to the
                // outcome.
                mModel.getSupportManager().emailSupportRequest(pin, null);
            } else   {
                //requires context
                Toast.makeText(mActivity,getString(R.string.contactUsByEmailNoMessageWarning),
                        Toast.LENGTH_SHORT).show();
            }
        }



        // The superclass result is returned for every item, including the send item handled above.
        return super.onOptionsItemSelected(item);
    }




    @Subscribe
    public void onBackPressed(KeyEvent event) {
        isKeyboardVisible(false);
    }

}
