/*
 * Shows an information screen with feedback text and the app version, and lets the user send
 * feedback by email. onCreate sets up the action bar and then calls initLayouts. initLayouts fills
 * the two text views and wires the button to setupEmail. setupEmail builds a send intent whose
 * body comes from buildExtraText. Both the screen and the email body get their version string from
 * getApplicationVersion, so a lookup failure shows the same placeholder in both places.
 */
package be.fenvevia.delijn.halteaankondiging.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import be.fenvevia.delijn.halteaankondiging.R;
import be.fenvevia.delijn.halteaankondiging.app.LijnApplication;
import be.fenvevia.delijn.halteaankondiging.app.base.BaseActivity;
import be.fenvevia.delijn.halteaankondiging.app.errorhandler.ErrorHelper;
import be.fenvevia.delijn.halteaankondiging.utils.VersionUtil;

public class InfoActivity extends BaseActivity
{
    /**
     * Kept as a String array because EXTRA_EMAIL takes an array of recipient addresses.
     */
    private static final String[] RECIPIENTS = { "feedback@transit-app.example" };

    public static void startNewIntent(Activity activity)
    {
        Intent intent = new Intent(activity, InfoActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        // getActionBar can return null when the theme has no action bar, so the up button and
        // title are set only when one exists.
        if(getActionBar() != null)
        {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(getString(R.string.tTitleInformation));
        }

        initLayouts();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Each time this screen comes to the foreground it registers itself with the shared route
        // watcher service.
        LijnApplication.getRouteWatcherService().setBaseActivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The up arrow just closes this screen, returning to whichever activity started
                // it.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initLayouts()
    {
        TextView feedbackTextView = (TextView) findViewById(R.id.feedbackInformation);
        // The resource string is parsed as HTML, so any markup in it is rendered as styled text
        // rather than shown literally.
        feedbackTextView.setText(Html.fromHtml(getString(R.string.tFeedbackInformation)));

        TextView buildInformationTextView = (TextView) findViewById(R.id.buildInformation);
        buildInformationTextView.setText(getApplicationVersion());

        Button feedbackButton = (Button) findViewById(R.id.feedbackButton);
        feedbackButton.setText(getString(R.string.tFeedbackSendButton));
        feedbackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setupEmail();
            }
        });
    }

    private void setupEmail()
    {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, RECIPIENTS);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.tFeedbackSubject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, buildExtraText());
        // The message/rfc822 type steers the chooser toward apps that handle email.
        emailIntent.setType("message/rfc822");

        // Wrapping the intent in a chooser makes the user pick an app each time, titled with the
        // send-email string.
        startActivity(Intent.createChooser(emailIntent, getString(R.string.tFeedbackSendEmail)));
    }

    private String buildExtraText()
    {
        StringBuilder sb = new StringBuilder();
        // Two leading newlines leave blank space at the top of the body for the user's own
        // message, above the app version and Android release lines.
        sb.append("\n\n");
        sb.append(getString(R.string.tFeedbackAppVersion));
        sb.append(" ");
        sb.append(getApplicationVersion());
        sb.append("\n");
        sb.append(getString(R.string.tFeedbackAndroidVersion));
        sb.append(" ");
        sb.append(Build.VERSION.RELEASE);
        return sb.toString();
    }

    private String getApplicationVersion()
    {
        String version;
        try
        {
            version = VersionUtil.getApplicationVersion(this);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // A missing package is reported to the application's error handler and "-" is used
            // instead, so the version text view and the email body still get a value.
            ErrorHelper.handleThrowable(LijnApplication.getErrorHandler(), e);
            version = "-";
        }
        return version;
    }
}
