/*
 * Stand-in for the Ada support SDK's embed view (the SDK is not served): a plain chat view, a transcript
 * above a message box; sending adds the message to the transcript.
 */
package support.ada.embed.widget;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdaEmbedView extends LinearLayout {
    public AdaEmbedView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        TextView transcript = new TextView(context);
        transcript.setText("Ada: Hi! How can I help?");
        EditText message = new EditText(context);
        message.setHint("Message");
        message.setSingleLine();
        message.setImeOptions(EditorInfo.IME_ACTION_SEND);
        message.setOnEditorActionListener((view, actionId, event) -> {
            transcript.append("\nYou: " + message.getText());
            message.setText("");
            return true;
        });
        addView(transcript, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(message, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }
}
