/*
 * Runs LoginActivity under Robolectric with the device MAC and name extras it is opened with, and
 * checks three results: the prefilled password starts DetailActivity with MAC, name and password
 * and finishes the login screen, a password of another length only shows a hint toast, and the eye
 * icon switches the field between plain and masked text.
 */
package com.welmelin.aromatherapy.password.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import com.welmelin.aromatherapy.Diffuser;
import com.welmelin.aromatherapy.R;
import com.welmelin.aromatherapy.detail.DetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** As MainActivity opens it after a connect. */
    private static LoginActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("EXTRA_MAC", Diffuser.MAC).putExtra("EXTRA_NAME", Diffuser.NAME);
        // setup() takes the activity through create, start and resume, so its views and click
        // listeners are ready for performClick.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    @Test
    public void prefilledPasswordOpensDetail() {
        LoginActivity login = open();
        // Nothing is typed, so the field's prefilled value goes out; the EXTRA_PASSWORD check
        // below shows that value is 1111.
        login.findViewById(R.id.btnLogin).performClick();
        Intent detail = shadowOf(login).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(Diffuser.MAC, detail.getStringExtra("EXTRA_MAC"));
        assertEquals(Diffuser.NAME, detail.getStringExtra("EXTRA_NAME"));
        assertEquals("1111", detail.getStringExtra("EXTRA_PASSWORD"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void otherLengthShowsTheHint() {
        LoginActivity login = open();
        ((EditText) login.findViewById(R.id.etPassword)).setText("123");
        // Three digits fail where the four-digit prefill passes, and the click stops at the toast:
        // nothing is started and the screen stays open.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.hint_password), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void eyeTogglesMasking() {
        LoginActivity login = open();
        EditText password = login.findViewById(R.id.etPassword);
        // The first tap shows the text plain and the second masks it again; the field's starting
        // state is not asserted.
        login.findViewById(R.id.ivShow).performClick();
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        login.findViewById(R.id.ivShow).performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
    }
}
