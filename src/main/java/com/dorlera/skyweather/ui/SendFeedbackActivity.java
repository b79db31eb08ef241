/*
 * Screen with a text box and a send button; send hands non-blank text to a mail app of the user's
 * choice through a chooser and closes the screen.
 */
package com.dorlera.skyweather.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dorlera.skyweather.R;

public class SendFeedbackActivity extends Activity
{
    private EditText message;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_feedback);
        message = (EditText) findViewById(R.id.feedback_text);
        findViewById(R.id.feedback_send).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                send();
            }
        });
    }

    /**
     * An empty message is not sent; otherwise the platform's mail apps are offered.
     */
    private void send()
    {
        String text = message.getText().toString().trim();
        if (text.length() == 0)
        {
            Toast.makeText(this, R.string.feedback_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that take mail.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, getString(R.string.feedback_send)));
        // The screen closes at once; the text then lives only in the intent, so backing out of the
        // chooser loses it.
        finish();
    }
}
