/*
 * A contact page that lists the user name, activation code, app, OS and content versions. It
 * offers mail and messenger links and an optional help link. on_create underlines the links and
 * wires the clicks once; onUpdate refills the details and checks again whether the messenger
 * package is installed. Both send paths build the same prefilled message, start an external
 * activity and then call log_to_server.
 */
package com.lorvotro.theo2.presentation.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.lorvotro.theo2.ContentManager.ContentManager;
import com.lorvotro.theo2.Core.Theo;
import com.lorvotro.theo2.HTTPClient.Http_Connection;
import com.lorvotro.theo2.R;
import com.lorvotro.theo2.SYSTEM;
import com.lorvotro.theo2.Utilities.Logging.Log_Channel;
import com.lorvotro.theo2.Utilities.Logging.TheoLog;
import com.lorvotro.theo2.presentation.Dialogs.Custom_Dialog;

public class ContactFragment extends MainFragment {

    public ContactFragment(MainActivity root) {
        super(root,R.layout.contact_fragment);
    }

    @Override
    protected void on_create(){

        TextView mail = (TextView) findViewById(R.id.contact_mail);
        // OR-ing in the underline flag keeps the paint flags that were already set.
        mail.setPaintFlags(mail.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mail.setOnClickListener(this);
        TextView whatsapp = (TextView) findViewById(R.id.contact_whatsapp);
        whatsapp.setPaintFlags(whatsapp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        whatsapp.setOnClickListener(this);

        // The link is hidden when the messenger package is absent; onUpdate repeats the check for
        // its container.
        if (!isWhatsAppInstalled())
            whatsapp.setVisibility(View.GONE);
    }

    @Override
    protected void onUpdate() {
        super.onUpdate();
        ((TextView) findViewById(R.id.contact_name)).setText(Theo.getUsername());
        ((TextView) findViewById(R.id.contact_code)).setText(splitCode(Theo.ActivationCode));
        ((TextView) findViewById(R.id.contact_app)).setText(SYSTEM.getSWVersion());
        ((TextView) findViewById(R.id.contact_os)).setText(SYSTEM.getAndroidVersion());
        ((TextView) findViewById(R.id.contact_db)).setText(ContentManager.getDBVersion() + ":"+ Theo.getContentSelection() );
        ((TextView) findViewById(R.id.contact_time)).setText(SYSTEM.getContactDate());

        // This is checked again on every update, so installing or removing the app shows or hides
        // the container.
        if (!isWhatsAppInstalled())
            findViewById(R.id.contact_whatsapp_container).setVisibility(View.GONE);
        else
            findViewById(R.id.contact_whatsapp_container).setVisibility(View.VISIBLE);

        // The container starts hidden and is shown only when helplink contains the "<url>"
        // separator.
        findViewById(R.id.contact_helplink_container).setVisibility(View.GONE);
        TheoLog.debug(Log_Channel.HELPLINK,"helplink = " + SYSTEM.helplink);
        if (SYSTEM.helplink != null && SYSTEM.helplink.length() > 0) {
            // format: "<text><url><link>"
            String html[] = SYSTEM.helplink.split("<url>");
            String show = "";
            if (html.length > 1) {
                show =  "<a href=\"" + html[1] + "\">" + html[0] + "</a>";
                findViewById(R.id.contact_helplink_container).setVisibility(View.VISIBLE);
                TextView link = (TextView) findViewById(R.id.contact_helplink);
                link.setMovementMethod(LinkMovementMethod.getInstance());
                link.setText(Html.fromHtml(show));
            }
        }
    }

    private static final int CODEPARTLENGTH = 4;
    // splits the code into dash separated groups of CODEPARTLENGTH characters
    private String splitCode(String code) {
        // Example with length 10: ceil(10/4) gives 3 groups, so "ABCDEFGHIJ" becomes
        // "ABCD-EFGH-IJ". An empty code is returned unchanged, and code must not be null.
        if (code.length() > 0) {
            int parts = (int) Math.ceil((double) code.length()/(double)CODEPARTLENGTH);
            String codeparts[] = new String[parts];
            for (int i = 0;i<codeparts.length;i++) {
                // Math.min keeps the last group's end inside the string when the length is not a
                // multiple of CODEPARTLENGTH.
                codeparts[i] = code.substring(i * CODEPARTLENGTH, Math.min(code.length(), (i + 1) * CODEPARTLENGTH));
            }
            code = codeparts[0];
            for (int i = 1;i<codeparts.length;i++) {
                code += "-";
                code += codeparts[i];
            }
        }
        return code;
    }

    @Override
    public void onClick(View view) {
        // Only the two contact links are handled; clicks from any other view do nothing.
        switch(view.getId()) {
            case R.id.contact_mail     : sendEmail();break;
            case R.id.contact_whatsapp : openWhatsApp();break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void on_Click(Custom_Dialog md, View v) {

    }

    protected void sendEmail() {
        String subject;
        String mailto = getResources().getString(R.string.contact_mail_value);
        String[] mailtoarray = {mailto} ;
        String[] mailcc = {""} ;
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        subject = "Android-Nutzer-Feedback von " + Theo.getUsername();

        String message = createMessage();

        // setType clears the data set just before it, so the intent is matched by its text/plain
        // type.
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, mailtoarray);
        emailIntent.putExtra(Intent.EXTRA_CC, mailcc);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, message);
        try {
            // The chooser lets the user pick a mail app; the server log is sent only if
            // startActivity does not throw.
            root.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
            TheoLog.log(Log_Channel.SERVER_CLIENT,"sending mail");
            Http_Connection.log_to_server();
        } catch (ActivityNotFoundException ex) {
            // When no app can handle the intent, the exception is only logged and the user sees no
            // message.
            TheoLog.exception(Log_Channel.SERVER_CLIENT,ex);
        }
    }

    private void openWhatsApp() {
        try {
            Intent sendIntent = new Intent("android.intent.action.MAIN");
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, createMessage());
            String toNumber = "4900012345678";
            // The "jid" extra names a fixed recipient, and setPackage limits the intent to the
            // messenger package.
            sendIntent.putExtra("jid", toNumber + "@s.whatsapp.net");
            sendIntent.setPackage("com.whatsapp");
            root.startActivity(sendIntent);
            TheoLog.log(Log_Channel.SERVER_CLIENT,"sending whatsapp");
            Http_Connection.log_to_server();
        } catch (Exception e) {
            TheoLog.exception(Log_Channel.SERVER_CLIENT,e);
        }
    }

    private String createMessage() {
        String message = "Name : " + Theo.getUsername();
        message += "\nCode : " + Theo.ActivationCode;
        message += "\nAPP  : " + SYSTEM.getSWVersion();
        message += "\nOS   : " + SYSTEM.getAndroidVersion();
        // The message ends with the problem-description label so the user can type right after it.
        message += "\n Problembeschreibung : ";
        return message;
    }

    private boolean isWhatsAppInstalled() {
       PackageManager pm = getContext().getPackageManager();
        boolean app_installed = false;
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // is how its absence is detected.
            pm.getPackageInfo("com.whatsapp", 0);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed ;
    }

}
