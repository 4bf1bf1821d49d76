/*
 * Fills a login page shown in a WebView with a user's username and password by running small
 * JavaScript snippets against fixed lists of field names, then clicks the page's first button.
 * injectCredentials drives this: for each listed name it writes the value into the element with
 * that name, clicks the element with that id, and finally submits. A second pair of methods moves
 * enrollment form values between the page and a caller-supplied map keyed by element id. The save
 * side fills the map from asynchronous callbacks, and the inject side writes the map back and
 * ticks two terms checkboxes.
 */
package com.obtebex.cuae.ui.plugin.mobilebanking;

import android.util.Log;
import android.webkit.WebView;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class WebViewCredentialsInjector {
    /**
     * In each template %1$s is an element id and %2$s a value placed between single quotes, so a
     * value must be escaped with escapeForSingleQuotedJs before formatting.
     */
    private static final String JAVASCRIPT_SET_VALUE = "javascript:document.getElementById('%1$s').value='%2$s'";
    private static final String JAVASCRIPT_CHECKED_TERMS = "javascript:document.getElementById('%1$s').checked='%2$s'";
    private static final String JAVASCRIPT_GET_ID = "javascript:document.getElementById('%1$s')";

    /**
     * Each entry is used both as a name for getElementsByName when setting the value and as an id
     * for getElementById when clicking.
     */
    private static final String[] usernameFields = {
            "tbUsername",
            "memberNumber",
            "Username",
            "ctl00$phContent$txtUsername",
            "UserNameText",
            "USER",
            "ctl00$ctl00$body$body$txtUserNameWatermark",
            "ctl00$ctl00$body$body$txtUserName",
            "name",
            "mat-input-0",
            "user",
            "ctl00$tbUsername",
            "ctl00_tbUsername",
            "ctl00$MainContent$txtUserId"};

    private static final String[] passwordFields = {
            "password",
            "Password",
            "pinNumber",
            "ctl00$phContent$txtPassword",
            "PasswordText",
            "PASSWORD",
            "ctl00$ctl00$body$body$txtPasswordWatermark",
            "ctl00$ctl00$body$body$txtPassword",
            "mat-input-1",
            "pinNumber",
            "ctl00$main$tbPassword",
            "ctl00_main_tbPassword",
            "ctl00_main_btnLogin",
            "ctl00$MainContent$txtPassword"};

    /**
     * Nothing is injected when either credential is null. Every listed name is tried, so a page
     * that uses several of them gets the value in each one. The submit click is queued only after
     * all the value and click scripts.
     */
    public static void injectCredentials(WebView webView, String username, String password) {
        // iterate over "known" usernameFields and inject user's username
        Log.e("WebViewCredInj", "WebViewCredentialsInjector -> injectCredentials -> username = " + username + ", password = ***");
        if (username != null && password != null) {
            for (String usernameField : usernameFields) {
                Log.e("WebViewCredInj", "WebViewCredentialsInjector -> injectCredentials -> usernameField = " + usernameField);
                // For "tbUsername" the second element with that name (index 1) is filled rather
                // than the first, while every other name uses index 0.
                if ("tbUsername".equals(usernameField)) {
                    tryToInjectFieldValue(webView, usernameField, username, 1);
                } else {
                    tryToInjectFieldValue(webView, usernameField, username);
                }
                tryToInjectFieldClick(webView, usernameField);
            }

            // iterate over "known" passwordFields and inject user's password
            for (String passwordField : passwordFields) {
                Log.e("WebViewCredInj", "WebViewCredentialsInjector -> injectCredentials -> passwordField = " + passwordField);
                tryToInjectFieldValue(webView, passwordField, password);
                tryToInjectFieldClick(webView, passwordField);
            }
            // click button
            Log.e("WebViewCredInj", "WebViewCredentialsInjector -> injectCredentials -> click submit button");
            tryToClickSubmitButton(webView);
        }
    }

    /**
     * Relies on the page having loaded jQuery as $. Firing keyup first lets handlers bound to the
     * two inputs run before #LoginButton is clicked.
     */
    public static void attemptAutomaticLogin(WebView webView) {
        // Fire keyup on the fields before clicking the login button
        webView.evaluateJavascript("$('#Password').keyup(); $('#Username').keyup()", null);
        webView.evaluateJavascript("$('#LoginButton').click()", null);
    }

    private static void tryToInjectFieldValue(WebView webView, String fieldName, String fieldValue) {
        tryToInjectFieldValue(webView, fieldName, fieldValue, 0);
    }

    /**
     * Builds an immediately invoked function that looks up the i-th element with this name and
     * leaves the page untouched if there is none. JSONObject.quote turns the value into a
     * double-quoted literal, so ab"c becomes "ab\"c". The field name is inserted raw between
     * single quotes, so it must not contain a quote.
     */
    private static void tryToInjectFieldValue(WebView webView, String fieldName, String fieldValue, int i) {
        String action_fullJs = "(function() {var field = document.getElementsByName('" + fieldName + "')[" + i + "]; if(field != undefined){field.value=" + JSONObject.quote(fieldValue) + ";}})()";
        webView.evaluateJavascript(action_fullJs, null);
    }

    private static void tryToInjectAllFieldValue(WebView webView, String fieldName, String fieldValue) {
        //inject the values into all the fields that match the field names passed
        String action_fullJs =
                "    (function() { var fields = document.getElementsByName('" + fieldName + "'); if (fields && fields.length > 0){ for(field of fields){ field.value=" + JSONObject.quote(fieldValue) + "; } } })();\n";

        webView.evaluateJavascript(action_fullJs, null);
    }

    private static void tryToInjectAllFieldsValue(WebView webView, String[] fieldNames, String fieldValue) {
        //iterate over all field names that need values from credentials and inject the values into all these fields

        String quotedFieldValue = JSONObject.quote(fieldValue);

        //set all the values per field
        String action_fullJs = "(function() { " +
                "var fieldsNames = " + fieldNames + "; " +
                "if (fieldsNames && fieldsNames.length > 0){ " +
                "fieldsNamesLoop: " +
                "for(fieldName of fieldsNames){ " +
                " " +
                "var fields = document.getElementsByName(fieldName); " +
                "if (fields && fields.length > 0) { " +
                "fieldsLoop: for(field of fields){ " +
                "field.value=" + quotedFieldValue + "; " +
                "field.click(); " +
                "} " +
                "break fieldsNamesLoop; " +
                "} " +
                "} " +
                "} " +
                "})();";

        webView.evaluateJavascript(action_fullJs, null);
    }

    /**
     * Clicks the element whose id equals the given name, which focuses or activates it after its
     * value has been set.
     */
    private static void tryToInjectFieldClick(WebView webView, String fieldName) {
        webView.evaluateJavascript(
                String.format(JAVASCRIPT_GET_ID, fieldName) + ".click()", null);
    }

    private static void tryToClickSubmitButton(WebView webView) {
        // Clicks the first button element in the document, and does nothing if the page has no
        // button.
        String action_fullJs = "( function() { var firstButton = document.getElementsByTagName('button')[0]; if(firstButton != undefined){ firstButton.click(); } } )()";
        webView.evaluateJavascript(action_fullJs, null);
    }

    /**
     * The map is updated later, as each asynchronous callback arrives, not by the time this
     * returns. Only existing keys are written, so the key set never changes. The returned JSON string
     * is decoded, so quotes and backslashes inside the value are kept.
     */
    public static void attemptToSaveEnrollmentCreds(WebView webView, Map<String, String> enrollmentCreds) {
        // One script is started per key. Because the keys are iterated and the map is written only
        // from callbacks, the caller must not read the map for a key until its callback has run.
        for (String key : enrollmentCreds.keySet()) {
            webView.evaluateJavascript(String.format(JAVASCRIPT_GET_ID, key) + ".value", value -> {
                try {
                    // The callback receives the result as JSON, so a field holding O'Brien arrives
                    // as "O'Brien" with its quotes, and nextValue strips them to give O'Brien.
                    enrollmentCreds.put(key, String.valueOf(new JSONTokener(value).nextValue()));
                } catch (JSONException e) {
                    Log.e("WebViewCredInj", "WebViewCredentialsInjector -> attemptToSaveEnrollmentCreds -> not JSON: " + key, e);
                }
            });
        }
    }

    public static void attemptToInjectEnrollmentCreds(WebView webView, Map<String, String> enrollmentCreds) {
        // For each entry the value is escaped and written into the element with that id. With an
        // empty map no script runs, so the two terms boxes are not ticked either.
        for (Map.Entry<String, String> entry : enrollmentCreds.entrySet()) {
            String key = entry.getKey();
            String value = escapeForSingleQuotedJs(entry.getValue());

            webView.evaluateJavascript(
                    String.format(JAVASCRIPT_SET_VALUE, key, value), null);
            // The two terms boxes are set again on every iteration, so they are ticked once for
            // each entry in the map.
            webView.evaluateJavascript(
                    String.format(JAVASCRIPT_CHECKED_TERMS, "IHaveRead", "true"), null);
            webView.evaluateJavascript(
                    String.format(JAVASCRIPT_CHECKED_TERMS, "ReadDisclosure", "true"), null);
        }
    }

    // Escapes backslashes and single quotes so the value stays inside a single-quoted JS string
    private static String escapeForSingleQuotedJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes must be doubled before quotes are escaped. Otherwise the backslash added
        // before a quote would itself be doubled. For example a'b\c correctly becomes a\'b\\c, but
        // in the reverse order ' would turn into \\' and end the string early.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
