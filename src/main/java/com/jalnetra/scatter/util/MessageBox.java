/*
 * Shows modal dialogs through the Activity's managed-dialog mechanism. Each public show or query
 * method wraps its dialog construction in an anonymous MessageBox and passes it to showDialog.
 * showDialog stores the box in the static shownBox and asks the Activity for dialog ID. The
 * Activity's onCreateDialog is expected to call MessageBox.onCreateDialog, which builds the
 * pending box, keeps the result weakly in shownDialog and clears shownBox. Results reach callers
 * through Runnable, TextRunnable, TimeRunnable or VoidRunnable callbacks, and the canRun methods
 * decide whether buttons are enabled.
 */
package com.jalnetra.scatter.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.TimePicker;
import android.content.DialogInterface;

import com.jalnetra.scatter.R;

import java.lang.ref.WeakReference;
import java.util.Date;

public abstract class MessageBox {
    // !!! static ID needs to be unique in the entire application
    private static int ID = 123456;

    /**
     * The box waiting to be built; set by showDialog and reset to null by onCreateDialog. Only one
     * can wait at a time, so a later showDialog call replaces an earlier box that was never built.
     */
    private static MessageBox shownBox;
    // Weak, so that a dialog no longer shown does not keep its Activity alive.
    private static WeakReference<Dialog> shownDialog;

    /**
     * removeDialog before showDialog makes the Activity drop its cached dialog for ID and call
     * onCreateDialog again, so the new box is built rather than the previous dialog being reshown.
     * While the last built dialog is still showing, nothing is shown, but shownBox still holds box
     * and is built on the next onCreateDialog for ID.
     */
    public static void showDialog(Activity a, MessageBox box) {
        shownBox = box;
        if (shownDialog == null || shownDialog.get() == null || !shownDialog.get().isShowing()) {
            a.removeDialog(ID);
            a.showDialog(ID);
        }
    }

    /**
     * Called from onCreateDialog once per request, with the Activity passed there; the returned
     * Dialog is what the Activity shows.
     */
    protected abstract Dialog buildDialog(final Activity a);

    /**
     * Resolves the message resource and delegates with no callbacks for No or cancel, so those
     * only close the dialog.
     */
    public static void queryYesNo(final Activity a, final int title, int message, final Runnable yes) {
        queryYesNo(a, title, a.getResources().getString(message), yes, null, null);
    }

    public static void queryYesNo(final Activity a, final int title, final String message, final Runnable yes) {
        queryYesNo(a, title, message, yes, null, null);
    }

    /**
     * A title of -1 means no title. Yes and No dismiss the dialog first and then run their
     * callback if it is non-null. Cancelling with back or a tap outside runs cancelled, not no.
     */
    private static void queryYesNo(final Activity a, final int title, final String message, final Runnable yes, final Runnable no, final Runnable cancelled) {
        showDialog(a, new MessageBox() {
            @Override
            public Dialog buildDialog(final Activity a) {
                AlertDialog.Builder builder = new AlertDialog.Builder(a);
                builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton(a.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (yes != null) {
                            yes.run();
                        }
                    }
                })
                .setNegativeButton(a.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (no != null) {
                            no.run();
                        }
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (cancelled != null) {
                            cancelled.run();
                        }
                    }
                });
                if (title != -1)
                    builder.setTitle(title);
                // setCanceledOnTouchOutside(true) turns a tap outside the dialog into a cancel,
                // which reaches the OnCancelListener above.
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                return dialog;
            }
        });
    }

    /**
     * Errors use exactly the same dialog as showInfo; nothing marks them as errors apart from the
     * texts given.
     */
    public static void showError(final Activity a, int titleId, int messageId) {
        showError(a, titleId, a.getResources().getString(messageId));
    }

    public static void showError(final Activity a, int titleId, String message) {
        showInfo(a, titleId, message);
    }

    public static void showInfo(final Activity a, int titleId, int messageId) {
        showInfo(a, titleId, a.getResources().getString(messageId));
    }
    
    /**
     * Takes the message and OK label as resource ids. The click handler does not dismiss;
     * AlertDialog closes the dialog itself after a button click. Cancelling runs nothing, so ok
     * runs only when the button is pressed.
     */
    public static void showInfo(final Activity a, final int title, final int messageId, final int okButtonId, final Runnable ok) {
    	showDialog(a, new MessageBox() {
            @Override
            public Dialog buildDialog(final Activity a) {
                AlertDialog.Builder builder = new AlertDialog.Builder(a);
                builder.setMessage(messageId).setCancelable(true);
                builder.setPositiveButton(a.getResources().getString(okButtonId), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ok.run();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                if (title != -1)
                    builder.setTitle(title);
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                return dialog;
            }
        });    	
    }

    /**
     * Shows the message with a single OK button. Neither OK nor cancel runs any code beyond
     * closing the dialog.
     */
    public static void showInfo(final Activity a, final int title, final String message) {
        showDialog(a, new MessageBox() {
            @Override
            public Dialog buildDialog(final Activity a) {
                AlertDialog.Builder builder = new AlertDialog.Builder(a);
                builder.setMessage(message).setCancelable(true);
                builder.setPositiveButton(a.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) { }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                if (title != -1)
                    builder.setTitle(title);
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                return dialog;
            }
        });
    }

    /**
     * Same as queryText, but Enter inserts line breaks instead of confirming. The only ways to
     * accept are the OK button and canRun has to approve.
     */
    public static void queryMultilineText(final Activity a, final int title, final int message, final String text, final TextRunnable ok) {
        queryText(a, title, message, -1, R.string.ok, R.string.cancel, text, true, ok, null, null);
    }

    /**
     * Single-line variant with OK and Cancel labels, no neutral button and no cancel callback.
     */
    public static void queryText(final Activity a, final int title, final int message, final String text, final TextRunnable ok) {
        queryText(a, title, message, -1, R.string.ok, R.string.cancel, text, false, ok, null, null);
    }

    /**
     * Builds a text-entry dialog. The entered text is always trimmed before canRun or run sees it,
     * so "  abc " becomes "abc". OK can be triggered by the positive button, the Enter key or the
     * IME Done action. The last two act only when canRun accepts the text.
     */
    private static void queryText(final Activity a, final int title, final int message, final int neutral, 
            final int okButton, final int cancelButton, final String text, final boolean multiline, 
            final TextRunnable ok, final Runnable neutralYes, final Runnable cancelled) {
        showDialog(a, new MessageBox() {
            @Override
            public Dialog buildDialog(final Activity a) {
                // One-element array because the EditText and its listeners are created before
                // builder.create() returns the dialog, and anonymous classes can only capture
                // final variables.
                final AlertDialog[] dialog = new AlertDialog[1];
                final EditText input = new EditText(a) {
                    @Override
                    public boolean onKeyDown(int keyCode, KeyEvent event) {
                        // In single-line mode Enter is swallowed on key down so no newline is
                        // inserted; the actual handling happens on key up.
                        if (!multiline && keyCode == KeyEvent.KEYCODE_ENTER) {
                            // do nothing
                            return true;
                        }
                        return super.onKeyDown(keyCode, event);
                    }

                    @Override
                    public boolean onKeyUp(int keyCode, KeyEvent event) {
                        // On Enter release the dialog closes and ok runs only if canRun accepts
                        // the trimmed text. Otherwise the key is still consumed and the dialog
                        // stays open.
                        if (!multiline && keyCode == KeyEvent.KEYCODE_ENTER) {
                            // ok, if the OK button would take the text
                            if (ok.canRun(getText().toString().trim())) {
                                InputMethodManager imm = (InputMethodManager) a.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(getWindowToken(), 0);
                                dialog[0].dismiss();
                                ok.run(getText().toString().trim());
                            }
                            return true;
                        }
                        return super.onKeyUp(keyCode, event);
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(a);

                builder.setView(input)
                .setCancelable(true)
                .setPositiveButton(a.getResources().getString(okButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        InputMethodManager imm = (InputMethodManager) a.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                        dialog.dismiss();
                        ok.run(input.getText().toString().trim());
                    }
                })
                .setNegativeButton(a.getResources().getString(cancelButton), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        InputMethodManager imm = (InputMethodManager) a.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                        dialog.dismiss();
                        if (cancelled != null) {
                            cancelled.run();
                        }
                    }
                });

                // -1 serves as the "not given" value for message, title and neutral button.
                if (message != -1)
                    builder.setMessage(message);

                if (title != -1)
                    builder.setTitle(title);

                if (neutral != -1) {
                    builder.setNeutralButton(a.getResources().getString(neutral), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            InputMethodManager imm = (InputMethodManager) a.getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                            dialog.dismiss();
                            neutralYes.run();
                        }
                    });
                }
                // Cancelling the dialog with back or a tap outside runs nothing; only the Cancel
                // button runs cancelled.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });

                dialog[0] = builder.create();
                // Run by the show listener set below.
                final DialogInterface.OnShowListener showKeyboard = new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface d) {
                        InputMethodManager imm = (InputMethodManager) a.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
                        input.selectAll();
                    }                  
                };

                // The text is set before the TextWatcher is added. The watcher therefore does not
                // fire for the initial text, at a point when the dialog's buttons do not exist
                // yet.
                input.setText(text);
                // IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening a full-screen editor,
                // which in landscape would hide the dialog.
                input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                if (multiline) {
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                } else {
                    input.setInputType(InputType.TYPE_CLASS_TEXT);
                }
                input.setTypeface(Typeface.DEFAULT);
                // Re-evaluates the OK button after every edit, so it follows canRun as the user
                // types.
                input.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) { }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Enable the Ok button only if the entered text can be accepted
                        Button okButton = dialog[0].getButton(DialogInterface.BUTTON_POSITIVE);
                        okButton.setEnabled(ok.canRun(input.getText().toString().trim()));
                    }
                });

                if (!multiline) {
                    // Reacts to the keyboard's Done action with the same rule as Enter. Returning
                    // false leaves the event unconsumed for default handling.
                    input.setOnEditorActionListener(new OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_DONE && ok.canRun(input.getText().toString().trim())) {
                                InputMethodManager imm = (InputMethodManager) a.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                                dialog[0].dismiss();
                                ok.run(input.getText().toString().trim());
                            }
                            return false;
                        }
                    });
                }

                input.selectAll();
                
                // The initial OK state can only be set once the dialog is shown, because its
                // buttons exist only then. For example, if the prefilled text is empty and canRun
                // rejects empty text, OK starts disabled.
                dialog[0].setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface d) {
                        showKeyboard.onShow(d);
                        Button okButton = dialog[0].getButton(DialogInterface.BUTTON_POSITIVE);
                        okButton.setEnabled(ok.canRun(input.getText().toString().trim()));
                    }
                });
                dialog[0].setCanceledOnTouchOutside(true);
                return dialog[0];
            }
        }); 
    }

    /**
     * Fills the pickers from time using the deprecated Date getters, which work in the default
     * time zone. getYear counts from 1900, so the +1900 here and the -1900 on OK cancel out.
     * Seconds and milliseconds of time are not kept: the result has minute precision.
     */
    public static void queryDateTime(final Activity a, final long time, final TimeRunnable ok) {
        showDialog(a, new MessageBox() {
            @Override
            public Dialog buildDialog(final Activity a) {
                final AlertDialog[] dialog = new AlertDialog[1];

                LayoutInflater inflater = LayoutInflater.from(a);
                // Inflated with no parent; the view becomes the dialog content through
                // builder.setView.
                View v = inflater.inflate(R.layout.messagebox_tabs, null);

                TabHost t = (TabHost)v.findViewById(R.id.messageboxTabhost);
                t.setup();

                final DatePicker datePicker = new DatePicker(a);
                TabSpec dateTab = t.newTabSpec("Tab1");
                dateTab.setIndicator(a.getResources().getString(R.string.date));
                datePicker.setId(101);
                dateTab.setContent(new PreExistingViewFactory(datePicker));
                t.addTab(dateTab);

                final TimePicker timePicker = new TimePicker(a);
                TabSpec timeTab = t.newTabSpec("Tab2");
                timeTab.setIndicator(a.getResources().getString(R.string.time));
                timePicker.setId(102);
                timeTab.setContent(new PreExistingViewFactory(timePicker));
                t.addTab(timeTab);

                Date fillTime = new Date(time);
                datePicker.updateDate(fillTime.getYear() + 1900, fillTime.getMonth(), fillTime.getDate());
                // setCalendarViewShown exists only from API 11.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)
                	datePicker.setCalendarViewShown(false);
                timePicker.setCurrentHour(fillTime.getHours());
                timePicker.setCurrentMinute(fillTime.getMinutes());

                AlertDialog.Builder builder = new AlertDialog.Builder(a);
                builder.setView(v)
                .setPositiveButton(a.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Builds the result from both pickers in local time with seconds set to
                        // zero. For example, day 5 of month index 2 at 14:30 gives that local date
                        // at 14:30:00.000, passed to ok as epoch milliseconds.
                        dialog.dismiss();
                        @SuppressWarnings("deprecation")
                        Date enteredDate = new Date(
                                datePicker.getYear() - 1900, 
                                datePicker.getMonth(), 
                                datePicker.getDayOfMonth(), 
                                timePicker.getCurrentHour(), 
                                timePicker.getCurrentMinute());
                        ok.run(enteredDate.getTime());
                    }
                })
                .setNegativeButton(a.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                // Cancelling does nothing, so ok is not called and the caller gets no result.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });

                dialog[0] = builder.create();
                dialog[0].setCanceledOnTouchOutside(true);
                return dialog[0];
            }
        }); 
    }

    /**
     * Receives the chosen moment as epoch milliseconds, as returned by Date.getTime.
     */
    public interface TimeRunnable {
        void run(long millis);
    }

    /**
     * canRun gates the OK button, the Enter key and the Done action; run receives the accepted
     * trimmed text.
     */
    public interface TextRunnable {
        boolean canRun(String text);
        void run(String value);
    }

    /**
     * canRun is asked once, when the dialog is shown, to set a button's enabled state; run is the
     * click action.
     */
    public interface VoidRunnable {
        boolean canRun();
        void run();
    }

    /**
     * Up to three buttons. The neutral button exists only when neutralButtonId is not -1. The ok
     * and cancelled callbacks are null-checked on click.
     */
    public static void query3Buttons(final Activity a, final int title, final int message, final int neutralButtonId,
            final int okButtonId, final int cancelButtonId, final VoidRunnable ok, final VoidRunnable neutral, 
            final VoidRunnable cancelled) {
        
        showDialog(a, new MessageBox() {
            @Override
            public Dialog buildDialog(final Activity a) {
                final AlertDialog[] dialog = new AlertDialog[1];

                AlertDialog.Builder builder = new AlertDialog.Builder(a);

                builder.setCancelable(true)
                .setPositiveButton(a.getResources().getString(okButtonId), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (ok != null) {
                            ok.run();
                        }
                    }
                })
                .setNegativeButton(a.getResources().getString(cancelButtonId), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        if (cancelled != null) {
                            cancelled.run();
                        }
                    }
                });

                if (message != -1)
                    builder.setMessage(message);

                if (title != -1)
                    builder.setTitle(title);

                if (neutralButtonId != -1) {
                    builder.setNeutralButton(a.getResources().getString(neutralButtonId), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                                neutral.run();
                        }
                    });
                }
                dialog[0] = builder.create();
                // Button states are set once on show and are not re-evaluated while the dialog is
                // open. The Cancel button keeps its default enabled state when cancelled is null.
                dialog[0].setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface d) {
                        Button okButton = dialog[0].getButton(DialogInterface.BUTTON_POSITIVE);
                        okButton.setEnabled(ok.canRun());

                        Button cancelButton = dialog[0].getButton(DialogInterface.BUTTON_NEGATIVE);
                        if (cancelled != null) {
                            cancelButton.setEnabled(cancelled.canRun());
                        }

                        Button neutralButton = dialog[0].getButton(DialogInterface.BUTTON_NEUTRAL);
                        neutralButton.setEnabled(neutral.canRun());
                    }                  
                });

                dialog[0].setCanceledOnTouchOutside(true);
                return dialog[0];
            }
        });
    }

    /**
     * Returns null when no box is pending or id is not ID. The Activity's own dialog handling must
     * deal with other ids.
     */
    public static Dialog onCreateDialog(Activity a, int id) {
        Dialog dialog = null;
        if (shownBox != null) {
            if (id == ID) {
                dialog = shownBox.buildDialog(a);
                // Kept weakly so showDialog can check whether this dialog is still showing.
                shownDialog = new WeakReference<Dialog>(dialog);
                // Clearing the pending box means a later callback for ID with no new showDialog
                // call builds nothing and returns null.
                shownBox = null;
            }
        }
        return dialog;
    }
}
