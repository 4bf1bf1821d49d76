/*
 * Checks the scripts that WebViewCredentialsInjector sends to a page: credential fills, the
 * automatic login sequence, and the reading and writing of enrollment fields. A recording WebView
 * keeps each script in order and answers result callbacks from a table keyed by the exact script
 * text. The tests can then assert both on the JavaScript produced and on how the returned JSON
 * values are decoded.
 */
package com.obtebex.cuae.ui.plugin.mobilebanking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewCredentialsInjectorTest {

    /** Records each script and answers its callback with the JSON value that the page holds. */
    static class PageWebView extends WebView {
        final List<String> scripts = new ArrayList<>();
        final Map<String, String> answers = new HashMap<>();

        PageWebView() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            scripts.add(script);
            if (resultCallback != null) {
                // A script with no answer gets the JSON text null, which is what WebView reports
                // for an undefined result.
                resultCallback.onReceiveValue(answers.getOrDefault(script, "null"));
            }
        }
    }

    private final PageWebView page = new PageWebView();

    private void assertFills(String[] names, String quotedValue) {
        for (String name : names) {
            // The expected fill uses the second element named tbUsername and the first element for
            // every other name.
            int index = "tbUsername".equals(name) ? 1 : 0;
            String fill = "getElementsByName('" + name + "')[" + index + "]; if(field != undefined){field.value=" + quotedValue + ";}";
            assertTrue(name, page.scripts.stream().anyMatch(script -> script.contains(fill)));
        }
    }

    @Test
    public void injectCredentialsFillsEveryKnownFieldThenClicksTheFirstButton() {
        WebViewCredentialsInjector.injectCredentials(page, "ann", "p\"w");

        assertFills(ReflectionHelpers.getStaticField(WebViewCredentialsInjector.class, "usernameFields"), "\"ann\"");
        // The double quote in the password must reach the page escaped with a backslash inside a
        // double-quoted literal.
        assertFills(ReflectionHelpers.getStaticField(WebViewCredentialsInjector.class, "passwordFields"), "\"p\\\"w\"");
        assertTrue(page.scripts.get(page.scripts.size() - 1).contains("document.getElementsByTagName('button')[0];"));

        // A null password must produce no script at all, not even a fill of the username.
        page.scripts.clear();
        WebViewCredentialsInjector.injectCredentials(page, "ann", null);
        assertTrue(page.scripts.isEmpty());
    }

    @Test
    public void automaticLoginFiresKeyupBeforeClickingLogin() {
        WebViewCredentialsInjector.attemptAutomaticLogin(page);

        // Order matters: keyup fires on both fields before the login button is clicked.
        assertEquals(List.of("$('#Password').keyup(); $('#Username').keyup()", "$('#LoginButton').click()"), page.scripts);
    }

    @Test
    public void savedEnrollmentValuesAreDecoded() {
        Map<String, String> creds = new HashMap<>();
        // Only the keys matter here; the empty values should be overwritten with what the page
        // returns.
        creds.put("first", "");
        creds.put("secret", "");
        page.answers.put("javascript:document.getElementById('first').value", "\"Ann\"");
        // The page answers with JSON string literals, so the decoded values are Ann and a, quote,
        // b, backslash, c.
        page.answers.put("javascript:document.getElementById('secret').value", "\"a\\\"b\\\\c\"");

        WebViewCredentialsInjector.attemptToSaveEnrollmentCreds(page, creds);

        assertEquals(Map.of("first", "Ann", "secret", "a\"b\\c"), creds);
    }

    @Test
    public void injectedEnrollmentValuesAreEscapedAndTermsChecked() {
        Map<String, String> creds = new LinkedHashMap<>();
        // The apostrophe and the backslash must both be escaped inside the single-quoted literal,
        // giving it\'s a\\b.
        creds.put("secret", "it's a\\b");

        WebViewCredentialsInjector.attemptToInjectEnrollmentCreds(page, creds);

        // After the value, the two checkboxes named in the last two scripts are set to checked.
        assertEquals(List.of("javascript:document.getElementById('secret').value='it\\'s a\\\\b'",
                "javascript:document.getElementById('IHaveRead').checked='true'",
                "javascript:document.getElementById('ReadDisclosure').checked='true'"), page.scripts);
    }
}
