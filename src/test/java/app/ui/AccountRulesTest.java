/*
 * Checks the account input rules through static MainActivity helpers (password strength, username
 * shape) and the clamping of the stored text-scale preference through AccountStore. Robolectric
 * supplies a real application context, so the preferences and the resource configuration read here
 * are genuine Android objects.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import art.lazying.echomind.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    @Test
    public void passwordsNeedEightCharactersBothCasesADigitAndASymbol() {
        assertTrue(MainActivity.isStrongPassword("Secret-pass-42"));
        // Each weak string breaks one rule: "Se-p4ss" has seven characters, the next two lack one
        // letter case, "Secret-pass-xx" has no digit and "Secretpass42" no symbol; the string is
        // the assertion message, so a failure names it.
        for (String weak : new String[]{"Se-p4ss", "secret-pass-42", "SECRET-PASS-42", "Secret-pass-xx", "Secretpass42"}) {
            assertFalse(weak, MainActivity.isStrongPassword(weak));
        }
    }

    @Test
    public void usernamesStartWithALetterAndHave3To32WordCharacters() {
        assertTrue(MainActivity.isValidUsername("a_1"));
        // One letter plus 31 more is exactly 32 characters, the inclusive upper bound.
        assertTrue(MainActivity.isValidUsername("A" + "b".repeat(31)));
        // "ab" is too short, "1abc" starts with a digit, "ab-c" has a non-word hyphen, the
        // 33-character name is one over the limit, and the empty name is rejected too.
        for (String bad : new String[]{"ab", "1abc", "ab-c", "A" + "b".repeat(32), ""}) {
            assertFalse(bad, MainActivity.isValidUsername(bad));
        }
    }

    @Test
    public void textScaleIsClampedTo80Through140() {
        Context context = RuntimeEnvironment.getApplication();
        AccountStore store = new AccountStore(context);
        // The raw value is written straight into the preferences the store reads, and commit() is
        // synchronous, so the out-of-range 30 is already stored when getAppTextScale clamps it up
        // to 80.
        context.getSharedPreferences("echomind_native", 0).edit().putInt("app_text_scale", 30).commit();
        assertEquals(80, store.getAppTextScale());
        context.getSharedPreferences("echomind_native", 0).edit().putInt("app_text_scale", 300).commit();
        // 300 clamps to 140, which applyTextScale turns into a font scale of 1.4 (140 / 100),
        // compared within 0.001.
        assertEquals(1.4f, AccountStore.applyTextScale(context).getResources().getConfiguration().fontScale, 0.001f);
    }
}
