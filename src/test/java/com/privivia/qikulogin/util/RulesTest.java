/*
 * Checks the utility rules the screens depend on: email format, the language code, MD5, the device
 * pseudo id, credentials drawn onto the template picture and saved to the gallery, closing
 * registered screens, saved-account storage, and random strings. Each test starts from
 * TestSupport.resetSdk, so storage and the screen list hold nothing left by earlier tests. Drawing
 * is checked by counting dark pixels in sampled regions of the bitmap rather than comparing
 * images.
 */
package com.privivia.qikulogin.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import com.privivia.qikulogin.QikuLoginApplication;
import com.privivia.qikulogin.TestSupport;
import com.privivia.qikulogin.model.UserAccount;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** The rules of the utility classes that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The Robolectric application, used wherever a Context is needed; no activity is built for
     * these checks.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void reset() throws Exception {
        TestSupport.resetSdk();
    }

    @Test
    public void emailFormat() {
        assertTrue(QikuLoginUtil.isEmailFormat("player.one@mail.example.com"));
        assertFalse(QikuLoginUtil.isEmailFormat(null));
        assertFalse(QikuLoginUtil.isEmailFormat("  "));
        assertFalse(QikuLoginUtil.isEmailFormat("player@"));
        assertFalse(QikuLoginUtil.isEmailFormat("player.example.com"));
        // A domain without a dot is rejected, as are null, blank, no domain and no @.
        assertFalse(QikuLoginUtil.isEmailFormat("player@mail"));
    }

    @Test
    public void languageCodeOfAnEnglishDevice() {
        // Robolectric's default locale gives "en".
        assertEquals("en", QikuLoginUtil.getCurrentLanguage());
    }

    @Test
    @Config(qualifiers = "ja")
    public void languageCodeOfAJapaneseDevice() {
        // A Japanese device reports "jp", not the locale's own "ja".
        assertEquals("jp", QikuLoginUtil.getCurrentLanguage());
    }

    @Test
    public void md5OfAKnownInput() {
        // The digest is lowercase hex of 32 digits, and the first expected value includes a byte
        // below 0x10, so the check also needs each byte padded to two digits.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", EncryptUtil.MD5("abc"));
        assertEquals("7035c62fb00576fed9b3a1f2b7d48e6c", EncryptUtil.MD5("账号"));
    }

    @Test
    public void pseudoIdIsStableOnOneDevice() {
        assertEquals(QikuLoginUtil.getUniquePsuedoID(), QikuLoginUtil.getUniquePsuedoID());
    }

    @Test
    public void credentialsAreDrawnOnTheTemplateAndSavedToTheGallery() throws Exception {
        int template = GetItemId.getDrawableResIDByName(context, "lib_blank_template");
        Bitmap blank = BitmapFactory.decodeResource(context.getResources(), template);
        // A code of wide letters, longer than the stand-in's, still lies whole inside the picture.
        Bitmap drawn = QikuLoginUtil.drawTextToBitmap(context, template, "12345678", "WWWWWWWWWWWWW");
        // The result must be a mutable bitmap of the template's width, with text on it.
        assertTrue(drawn.isMutable());
        assertEquals(blank.getWidth(), drawn.getWidth());
        assertTrue("no text drawn", darkPixels(drawn, 0) > 200);
        // Sampling only the last twentieth of columns, for example from 475 in a 500-wide picture,
        // must find no dark pixels, so even the wide letters stop short of the right edge.
        assertEquals("text runs past the right edge", 0, darkPixels(drawn, drawn.getWidth() * 19 / 20));
        // The template itself has no dark pixels, so every dark pixel in the drawn picture comes
        // from the text.
        assertEquals(0, darkPixels(blank, 0));

        QikuLoginUtil.saveImageToGallery(context, drawn);
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        // The saved file must also be passed to the media scanner so that it appears in the
        // gallery.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getAbsolutePath()));
        try (FileInputStream in = new FileInputStream(saved[0])) {
            // Decoding the saved file gives the same dark-pixel count, so the text survives
            // saving.
            assertEquals(darkPixels(drawn, 0), darkPixels(BitmapFactory.decodeStream(in), 0));
        }
    }

    /** Counts the dark pixels (every second one) from column fromX to the right edge. */
    private static int darkPixels(Bitmap bitmap, int fromX) {
        // Only every second row and column is sampled, about a quarter of the pixels; a pixel
        // counts as dark when its red, green and blue are all below 100.
        int dark = 0;
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = fromX; x < bitmap.getWidth(); x += 2) {
                int c = bitmap.getPixel(x, y);
                if (Color.red(c) < 100 && Color.green(c) < 100 && Color.blue(c) < 100) {
                    dark++;
                }
            }
        }
        return dark;
    }

    @Test
    public void exitFinishesEveryAddedScreen() {
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        QikuLoginApplication.getInstance().addActivity(first);
        QikuLoginApplication.getInstance().addActivity(second);
        QikuLoginApplication.getInstance().exit();
        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
        // exit finishes only the screens added through addActivity; a screen never added stays
        // open.
        assertFalse(other.isFinishing());
    }

    @Test
    public void storageKeepsOneEntryPerUserIdAndRemovesByNameOrId() {
        DataStorage.init(context);
        DataStorage storage = DataStorage.instance();
        storage.putUserAccount(account("1", "alice"));
        // A second entry with user id "1" does not replace the first, so "alice" is kept and three
        // entries remain.
        storage.putUserAccount(account("1", "alice again"));
        storage.putUserAccount(account("2", "bob"));
        storage.putUserAccount(account("3", "bob"));
        List<UserAccount> list = storage.getUseraccountList();
        assertEquals(3, list.size());
        assertEquals("alice", list.get(0).getNickname());

        // Removal by nickname drops every entry with that name, here both "bob" entries, while a
        // blank name removes nothing.
        storage.removeUserAccountByNickname("bob");
        storage.removeUserAccountByNickname(" ");
        assertEquals(1, storage.getUseraccountList().size());
        storage.removeUserAccountByUserId("1");
        assertTrue(storage.getUseraccountList().isEmpty());
    }

    private static UserAccount account(String userId, String nickname) {
        // Email and password are empty; only user id and nickname matter to storage here.
        UserAccount account = new UserAccount("", nickname, "");
        account.setUserId(userId);
        return account;
    }

    @Test
    public void stringUtilMainPrintsARandomString() throws Exception {
        String first = TestSupport.printed(() -> {
            StringUtil.main(new String[0]);
            return null;
        }).trim();
        // main prints one random string of ten lowercase letters and digits.
        assertTrue(first, first.matches("[a-z0-9]{10}"));
        // A fresh string of the same length must differ from the printed one.
        assertNotEquals(first, StringUtil.getRandomString(10));
        assertTrue(StringUtil.isEmpty("  "));
        assertFalse(StringUtil.isNotEmpty(null));
    }
}
