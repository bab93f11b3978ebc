/*
 * Exposes an EmailClient module to Lua scripts that opens the device's e-mail composer through an
 * Android chooser. register publishes field-name and result-code constants plus the open function,
 * and creates the single instance that the static methods use, so it must run before open or
 * onDismissed. open hands an Email and an optional listener to openEmail, which builds a send
 * intent, starts it for a result and sets a static in-progress flag. onDismissed later clears that
 * flag and calls the listener once. A plain Lua table is still accepted through an older path that
 * starts the chooser with no listener and no flag.
 */
package com.jallador.m2active.client.bridge;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaTable;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.b.errors.ArgumentCountException;
import com.jallador.m2active.logging.LogDispatcher;

import java.util.List;

public class EmailClient extends ScriptModule {

    // ~~~~~ Fields ~~~~~

    private static EmailClient instance;

    private static final String TAG = EmailClient.class.getSimpleName();
    /**
     * Set when openEmail starts a composer and cleared only by onDismissed; while it is set,
     * further openEmail calls are dropped with a warning.
     */
    private static boolean emailInProgress = false;

    /**
     * Listener table waiting for the next onDismissed; it is invoked once and then cleared.
     */
    private LuaTable pendingListener;
    
    // ~~~~~ Module Registry ~~~~~
    
    public static void register() {
        registerClass("EmailClient", EmailClient.class);

        // Each field constant maps to its own name, so scripts can use these constants as keys of
        // the table that sendSimpleEmail reads.
        defineValue("EMAIL_FIELDS_TO", "EMAIL_FIELDS_TO");
        defineValue("EMAIL_FIELDS_SUBJECT", "EMAIL_FIELDS_SUBJECT");
        defineValue("EMAIL_FIELDS_BODY", "EMAIL_FIELDS_BODY");
        defineValue("EMAIL_FIELDS_HTML_BODY", "EMAIL_FIELDS_HTML_BODY");

        // Result codes are Lua numbers (doubles), the same type as the value onDismissed passes to
        // the listener.
        defineValue("EMAIL_SENT", Double.valueOf(0));
        defineValue("EMAIL_FAILED", Double.valueOf(1));
        defineValue("EMAIL_CANCELLED", Double.valueOf(2));
        defineValue("EMAIL_SAVED", Double.valueOf(3));
        defineValue("EMAIL_UNKNOWN", Double.valueOf(4));

        defineFunction("open", new OpenEmailFunction());

        // The instance must exist before onDismissed or open runs, since both reach
        // pendingListener or openEmail through it.
        instance = new EmailClient();

        finishClassValue(instance);
    }
    
    // ~~~~~ ScriptModule Implementation ~~~~~
    
    @Override
    protected String getModuleName() {
        return "EmailClient";
    }
    
    // ~~~~~ M2Active Specific Methods ~~~~~
    
    public static void onDismissed(int resultcode) {
        // The flag is cleared first, so a new e-mail can be opened even when no listener is
        // waiting. The listener then gets emailClientDismissed with the code as a Lua number and
        // is dropped, so it fires at most once per e-mail.
        emailInProgress = false;

        if (instance.pendingListener != null) {
            invokeScriptFunction(instance.pendingListener, "emailClientDismissed", Double
                    .valueOf(resultcode));
            instance.pendingListener = null;
        }
    }
    
    // ~~~~~ Private Methods ~~~~~

    private boolean sendSimpleEmail(LuaTable t) {
        // Older path for a plain table keyed by the EMAIL_FIELDS_* names; each value is cast to
        // String, so a non-string value throws ClassCastException, and missing or empty fields are
        // left out of the intent.
        final String TO = (String) t.rawget("EMAIL_FIELDS_TO");
        final String SUBJECT = (String) t.rawget("EMAIL_FIELDS_SUBJECT");
        final String HTML_BODY = (String) t.rawget("EMAIL_FIELDS_HTML_BODY");
        final String BODY = (String) t.rawget("EMAIL_FIELDS_BODY");

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc2822");

        if (TO != null && TO.length() > 0) {
            i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {TO});
        }

        // The HTML body wins over BODY: when both are set, only HTML_BODY is sent, rendered
        // through Html.fromHtml as styled EXTRA_TEXT.
        if (HTML_BODY != null && HTML_BODY.length() != 0) {
            i.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(HTML_BODY));
        } else if (BODY != null && BODY.length() > 0) {
            i.putExtra(android.content.Intent.EXTRA_TEXT, BODY);
        }

        if (SUBJECT != null && SUBJECT.length() > 0) {
            i.putExtra(android.content.Intent.EXTRA_SUBJECT, SUBJECT);
        }

        // Started without a request code and without setting the in-progress flag or a listener,
        // and true is returned whether or not any app can handle the intent.
        M2ActiveClient.initializedClient.startActivity(Intent.createChooser(i, ""));

        return true;
    }

    private boolean openEmail(Email e, LuaTable listener) {
        boolean createOK = false;

        // Only one composer at a time: while the flag is set, the e-mail is dropped and false is
        // returned without touching the listener.
        if(emailInProgress){
            LogDispatcher.logWarning(TAG, "E-mail discarded. Do not try to open more than one e-mail at a time.");
        } else{
            // Attachments need ACTION_SEND_MULTIPLE so that EXTRA_STREAM can carry a list of
            // parcelables; a single attachment still selects the multiple form.
            String eventType = e.getAttachments().size() > 0 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND;
    
            Intent i = new Intent(eventType);
            i.setType("message/rfc2822");
    
            // TO
            if (e.getTo().size() > 0) {
                String tos[] = new String[e.getTo().size()];
                i.putExtra(android.content.Intent.EXTRA_EMAIL, e.getTo().toArray(tos));
            }
    
            // CC
            if (e.getCc().size() > 0) {
                String ccs[] = new String[e.getCc().size()];
                i.putExtra(android.content.Intent.EXTRA_CC, e.getCc().toArray(ccs));
            }
    
            // BCC
            if (e.getBcc().size() > 0) {
                String bccs[] = new String[e.getBcc().size()];
                i.putExtra(android.content.Intent.EXTRA_BCC, e.getBcc().toArray(bccs));
            }
    
            // SUBJECT
            if (e.getSubject() != null) {
                i.putExtra(android.content.Intent.EXTRA_SUBJECT, e.getSubject());
            }
    
            // BODY
            if (e.hasHtmlBody()) {
                Spanned s = Html.fromHtml(e.getBody(true));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    i.putExtra(android.content.Intent.EXTRA_HTML_TEXT, e.getBody(true));
                }
                i.putExtra(android.content.Intent.EXTRA_TEXT, s);
            } else {
                i.putExtra(android.content.Intent.EXTRA_TEXT, e.getBody(false));
            }
    
            // ATTACHMENTS
            if (e.getAttachments().size() > 0) {
                i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, e.getAttachments());
            }
    
            // A null listener leaves pendingListener as it is rather than clearing it.
            if (listener != null) {
                instance.pendingListener = listener;
            }
            
            // The chooser is started for a result with request code 8, and the flag is set right
            // after, so later opens are refused until onDismissed runs.
            M2ActiveClient.initializedClient.startActivityForResult(Intent.createChooser(i, ""), 8);
            emailInProgress = true;
    
            // E-mail app found in device?
            List<ResolveInfo> list = M2ActiveClient.getInstance().getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
            // The return value comes from querying the plain intent, not the chooser: it is true
            // when at least one activity matches with MATCH_DEFAULT_ONLY. The chooser has already
            // been started either way.
            createOK = list.size() > 0;
        }
            
        return createOK;
    }
    
    // ~~~~~ Custom LuaFunctions ~~~~~
        
    private static class OpenEmailFunction implements JavaFunction {
        @Override
        public int call(LuaCallFrame args, int nargs) {
            // Accepts open(email) or open(email, listener); any other count raises
            // ArgumentCountException.
            if (1 != nargs && 2 != nargs) {
                throw new ArgumentCountException(1, nargs, "email [, listener]");
            }

            if (args.get(0) instanceof Email) {
                Email email = (Email) args.get(0);
                // A second argument is cast to LuaTable, so a non-table listener throws
                // ClassCastException.
                LuaTable listener = 2 == nargs ? (LuaTable) args.get(1) : null;
                args.push(Boolean.valueOf(instance.openEmail(email, listener)));
            } else if (args.get(0) instanceof LuaTable) {
                LogDispatcher.logDeprecated("open(fields)", LogDispatcher.Kinds.kindMethod, "open(anEmail [, listener])");
                args.push(Boolean.valueOf(instance.sendSimpleEmail((LuaTable) args.get(0))));
            } else {
                LogDispatcher.logError(TAG, "The e-mail must be a M2Active Email.");
                args.push(Boolean.valueOf(false));
            } 
            
            // Each branch that returns pushes exactly one boolean result.
            return 1;
        }
    }
}
