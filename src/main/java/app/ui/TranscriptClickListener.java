/*
 * Click listener that opens EchoTalkTranscriptActivity for one call, passing the dm id and call id
 * as extras.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import art.lazying.echomind.EchoTalkTranscriptActivity;
import art.lazying.echomind.MainActivity;

public final class TranscriptClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String dmId;
    public final long callId;

    public TranscriptClickListener(MainActivity mainActivity, String str, long j) {
        this.activity = mainActivity;
        this.dmId = str;
        this.callId = j;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        Context context = this.activity;
        long j = this.callId;
        // A call id of zero or below means there is no transcript, so a short toast is shown and
        // nothing is launched.
        if (j <= 0) {
            Toast.makeText(context, "This call has no transcript.", Toast.LENGTH_SHORT).show();
            return;
        }
        String str = this.dmId;
        // A null dm id is sent as an empty string; other dm ids are trimmed.
        if (str == null) {
            str = "";
        }
        context.startActivity(new Intent(context, EchoTalkTranscriptActivity.class).putExtra("dm_id", str.trim()).putExtra("call_id", j));
    }
}
