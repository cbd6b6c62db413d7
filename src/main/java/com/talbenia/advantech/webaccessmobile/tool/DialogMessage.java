/*
 * Shows incoming push messages, each with a tag name, in one overlay AlertDialog and lets the user
 * page back and forth through them. All message state is static, so every DialogMessage instance
 * shares one dialog, one pair of message and tag-name lists and one current index.
 * showDialogMessage reads Constants.SHOW_PUSH_MESSAGE_DIALOG: when true, createDialog builds and
 * shows a new dialog and sets the flag false; when false, updateDialog appends to the dialog
 * already built. The close and view buttons cancel the dialog, set the flag back to true and
 * replace both lists, so the next message starts a fresh dialog. The previous and next buttons
 * move the index and call updateButtonBackground to show or hide their arrow images.
 */
package com.talbenia.advantech.webaccessmobile.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talbenia.advantech.webaccessmobile.MainActivity;
import com.talbenia.advantech.webaccessmobile.R;
import com.talbenia.advantech.webaccessmobile.define.Constants;
import com.talbenia.advantech.webaccessmobile.language.langController;
import com.talbenia.advantech.webaccessmobile.service.ServiceHelperKitKat;

import java.util.ArrayList;
import java.util.List;

public class DialogMessage {
    private static final String         TAG = "DialogMessage";
    /**
     * When true, the Log.d calls wrapped in "if (DEBUG)" run; it starts false, so they are
     * skipped.
     */
    private static boolean              DEBUG = false;
    /**
     * Created in the constructor with new rather than passed in; showDialogMessage and
     * updateButtonBackground post their work through its runOnUiThread and skip the work entirely
     * if it is null.
     */
    private Activity                    controlActivity;
    private Context                     mContext;
    private langController              lang;
    /**
     * Parallel to tagNameList: entry i of each list belongs to the same push message, so both are
     * appended together and replaced together.
     */
    private static List<String>         messageList = new ArrayList<>();
    private static List<String>         tagNameList = new ArrayList<>();
    /**
     * Static so that updateDialog and the button handlers of any instance reach the dialog that
     * createDialog last built.
     */
    private static AlertDialog          dialog;
    /**
     * Position, in both lists, of the entry on screen; the previous and next handlers keep it
     * between 0 and size - 1.
     */
    private static int                  messageListIndex;
    /**
     * Raised on every showDialogMessage call and reset to 1 when a new dialog is created; only the
     * debug log in updateDialog reads it.
     */
    private static int                  messageCount;

    /**
     * context is kept for starting MainActivity from the view button; webAccessLanguage selects
     * the lang object whose CLOSE_DIALOG, TITLE_DIALOG and VIEW_DIALOG strings label the dialog.
     */
    DialogMessage(Context context, String webAccessLanguage) {
        if (DEBUG) Log.d(TAG, "showDialogMessage");
        this.controlActivity = new Activity();
        this.mContext = context;

        Model model = Factory.getInstance().createModel();
        lang = model.getLangObject(webAccessLanguage);
    }

    /**
     * Checks the overlay permission that the TYPE_SYSTEM_ALERT window in createDialog relies on:
     * through API 23 (M) it returns true without asking, above that it returns
     * Settings.canDrawOverlays for the given context.
     */
    public boolean isShowDialog(Context context) {
        if (DEBUG) Log.d(TAG, "isShowDialog");
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.canDrawOverlays(context);
    }

    /**
     * context is used only when a new dialog is built. messageCount rises on the calling thread,
     * while the flag is read inside the posted Runnable, so the create-or-update choice follows
     * the flag's value at the time the Runnable runs.
     */
    public void showDialogMessage(Context context, String message, String tagName) {
        if (DEBUG) Log.d(TAG, "showDialogMessage");
        messageCount++;

        if (controlActivity != null) {
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The flag is true before the first message and after a close or view click;
                    // createDialog clears it only once the dialog is shown.
                    if (Constants.SHOW_PUSH_MESSAGE_DIALOG) {
                        messageCount = 1;
                        createDialog(context, message, tagName);
                    } else {
                        updateDialog(message, tagName);
                    }
                }
            });
        }
    }

    /**
     * Requires the static dialog to have been built by createDialog. It appends the message and
     * jumps the view to it, so the newest message is always shown. previousButton gets its image
     * because there is now at least one earlier entry; nextButton loses its image as none follows.
     */
    private void updateDialog(String message, String tagName) {
        if (DEBUG) Log.d(TAG, "updateDialog " + messageCount);

        TextView messageView = dialog.findViewById(R.id.message_dialog);
        TextView tagNameView = dialog.findViewById(R.id.tag_name_dialog);
        ImageButton previousButton = dialog.findViewById(R.id.previous_message_button);
        ImageButton nextButton = dialog.findViewById(R.id.next_message_button);

        previousButton.setImageResource(R.drawable.before);
        nextButton.setImageResource(0);

        messageList.add(message);
        tagNameList.add(tagName);

        // Jumps to the newest entry: with three messages queued, size is 3 and the index becomes
        // 2.
        messageListIndex = messageList.size() - 1;
        messageView.setText(messageList.get(messageListIndex));
        tagNameView.setText(tagNameList.get(messageListIndex));
    }

    /**
     * Expects both lists to be empty here, as they are at start and after a close or view click,
     * so the new entry sits at index 0; setTextInit then puts the same message on screen. If the
     * inflater or the window is null, only an error is logged and the flag stays true, so the next
     * message calls createDialog again with this entry still in the lists.
     */
    private void createDialog(Context context, String message, String tagName) {
        if (DEBUG) Log.d(TAG, "createDialog");
        messageList.add(message);
        tagNameList.add(tagName);
        messageListIndex = 0;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.dialog);

        if (inflater != null) {
            View alertLayout = inflater.inflate(R.layout.dialog, null);
            setTextInit(alertLayout, message, tagName);

            dialogBuilder.setView(alertLayout);
            setButtonOnClickListener(alertLayout);
            dialog = dialogBuilder.create();

            if (dialog.getWindow() != null) {
                // Outside touches and the back key cannot dismiss the dialog, so only the close
                // and view handlers remove it, and they are what reset the flag and the lists.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                // TYPE_SYSTEM_ALERT lets the dialog appear as a system window over other apps,
                // which is why isShowDialog checks the overlay permission.
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                dialog.show();

                // Cleared only after show(), so later messages go to updateDialog and join this
                // dialog.
                Constants.SHOW_PUSH_MESSAGE_DIALOG = false;
            } else {
                Log.e(TAG, "dialog.getWindow() null");
            }
        } else {
            Log.e(TAG, "LayoutInflater null");
        }
    }

    private void setTextInit(View alertLayout, String message, String tagName) {
        if (DEBUG) Log.d(TAG, "setTextInit");
        TextView title = alertLayout.findViewById(R.id.title_dialog);
        TextView tagNameView = alertLayout.findViewById(R.id.tag_name_dialog);
        TextView messageView = alertLayout.findViewById(R.id.message_dialog);
        Button closeButton = alertLayout.findViewById(R.id.dialog_close_button);
        // Lets a message longer than the view scroll inside it.
        messageView.setMovementMethod(ScrollingMovementMethod.getInstance());

        Button activeButton = alertLayout.findViewById(R.id.active_button_dialog);

        closeButton.setText(lang.CLOSE_DIALOG);
        title.setText(lang.TITLE_DIALOG);
        activeButton.setText(lang.VIEW_DIALOG);
        tagNameView.setText(tagName);
        messageView.setText(message);
    }

    /**
     * The listeners read the static dialog when clicked, which is after createDialog has assigned
     * it.
     */
    private void setButtonOnClickListener(View alertLayout) {
        if (DEBUG) Log.d(TAG, "setButtonOnClickListener");
        Button closeButton = alertLayout.findViewById(R.id.dialog_close_button);
        Button activeButton = alertLayout.findViewById(R.id.active_button_dialog);
        ImageButton previousButton = alertLayout.findViewById(R.id.previous_message_button);
        ImageButton nextButton = alertLayout.findViewById(R.id.next_message_button);

        // Cancels the dialog, sets the flag to true and installs fresh lists so the next message
        // builds a new dialog; messageListIndex itself is reset by createDialog.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                Constants.SHOW_PUSH_MESSAGE_DIALOG = true;
                messageList = new ArrayList<>();
                tagNameList = new ArrayList<>();

                ServiceHelperKitKat.releaseDialogResource();
            }
        });

        // Same reset as the close button, then opens MainActivity with the extra action set to
        // "alarmSummary".
        activeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                Constants.SHOW_PUSH_MESSAGE_DIALOG = true;
                messageList = new ArrayList<>();
                tagNameList = new ArrayList<>();

                Intent intent = new Intent(mContext, MainActivity.class);
                intent.putExtra("action", "alarmSummary");
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that
                // is not an Activity, and FLAG_ACTIVITY_CLEAR_TASK clears the existing task so
                // MainActivity becomes its root.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mContext.startActivity(intent);

                ServiceHelperKitKat.releaseDialogResource();
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (DEBUG) Log.d(TAG, "previousMessageButton " + messageListIndex);

                // At index 0 the click does nothing, so the index never goes below 0.
                if (messageListIndex - 1 >= 0) {
                    TextView messageView = dialog.findViewById(R.id.message_dialog);
                    TextView tagNameView = dialog.findViewById(R.id.tag_name_dialog);

                    messageListIndex--;
                    messageView.setText(messageList.get(messageListIndex));
                    tagNameView.setText(tagNameList.get(messageListIndex));

                    updateButtonBackground(alertLayout);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "nextMessageButton " + messageListIndex);

                // On the last entry the click does nothing: with size 3 and index 2, 3 < 3 is
                // false.
                if (messageListIndex + 1 < messageList.size()) {
                    TextView messageView = dialog.findViewById(R.id.message_dialog);
                    TextView tagNameView = dialog.findViewById(R.id.tag_name_dialog);

                    messageListIndex++;
                    messageView.setText(messageList.get(messageListIndex));
                    tagNameView.setText(tagNameList.get(messageListIndex));

                    updateButtonBackground(alertLayout);
                }
            }
        });
    }

    /**
     * The last-entry test runs first, so with a single entry (size 1, index 0) previous shows its
     * image and next shows none. With three entries, index 0 shows only next, index 1 both, index
     * 2 only previous; setImageResource(0) clears an image.
     */
    private void updateButtonBackground(View alertLayout) {
        if (controlActivity != null) {
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageButton nextButton = alertLayout.findViewById(R.id.next_message_button);
                    ImageButton previousButton = alertLayout.findViewById(R.id.previous_message_button);

                    if (messageListIndex + 1 >= messageList.size()) {
                        previousButton.setImageResource(R.drawable.before);
                        nextButton.setImageResource(0);
                    } else if (messageListIndex <= 0) {
                        previousButton.setImageResource(0);
                        nextButton.setImageResource(R.drawable.next);
                    } else {
                        previousButton.setImageResource(R.drawable.before);
                        nextButton.setImageResource(R.drawable.next);
                    }
                }
            });
        }
    }
}
