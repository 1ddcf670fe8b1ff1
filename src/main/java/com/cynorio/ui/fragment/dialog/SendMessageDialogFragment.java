/*
 * Builds an alert dialog that lists every stored Message text above a free-text field. Tapping a
 * row sends that row's text and closes the dialog, while the positive button sends the trimmed
 * typed text. Both paths end in send, which wraps the text in a MessagePacket for the client of
 * the inherited app field.
 */
package com.cynorio.ui.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.cynorio.R;
import com.cynorio.db.Message;
import com.cynorio.socket.packet.MessagePacket;
import com.cynorio.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends a message to the dispatcher: tapping a stored message sends it at once, or the driver
 * types a text and sends it with the button.
 */
public class SendMessageDialogFragment extends BaseDialogFragment {
    public static void show(FragmentActivity activity) {
        // Utils.showDialog tags the dialog by class name, so calling show while this dialog is
        // already added does nothing.
        Utils.showDialog(new SendMessageDialogFragment(), activity.getSupportFragmentManager());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated without a parent, since setView on the builder below attaches it.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_send_message, null);
        final EditText editText = (EditText) view.findViewById(R.id.send_message_editText);
        ListView listView = (ListView) view.findViewById(R.id.send_message_listView);

        // Reads every Message row on the calling thread; with an empty table the list shows no
        // rows and only the text field is usable.
        List<Message> messages = new Select().from(Message.class).execute();
        // Row positions in the adapter match indexes in texts, so onItemClick can look a text up
        // by its position.
        final List<String> texts = new ArrayList<String>();
        for (Message message : messages) {
            texts.add(message.text);
        }
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, texts));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                send(texts.get(position));
                // A list click does not close an AlertDialog the way its buttons do, so the dialog
                // is dismissed here.
                dismiss();
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.send_message)
                .setView(view)
                .setPositiveButton(R.string.dialog_send_message_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty text is not sent.
                        if (!TextUtils.isEmpty(editText.getText().toString().trim())) {
                            // The trimmed text is sent: "  hi " goes out as "hi". The button
                            // closes the dialog in either case, so a blank entry just closes it
                            // without sending.
                            send(editText.getText().toString().trim());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private void send(String text) {
        app.getClient().send(new MessagePacket(text));
    }
}
