/*
 * Pins the digest format behind signed requests and the photo helpers: resize keeps the aspect
 * within a box and returns images that already fit as they are, and getOrientation falls back to
 * 0.
 */
package com.veltaren.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the signed requests and the profile photos rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * The key comes first and the message second; the digest must come out as 64 lowercase hex
     * digits, the form the backend compares api_key against.
     */
    @Test
    public void hmacSha256IsLowercaseHexOfTheKeyedDigest() throws Exception {
        // RFC 4231, test case 2
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
                ShaEncoder.encodeSHA256("Jefe", "what do ya want for nothing?"));
    }

    @Test
    public void resizeKeepsAspectWithinBoundsAndNeverEnlarges() {
        // The results match scaling by the smaller ratio: 400×1200 into 300×300 uses 0.25, giving
        // 100×300; 1000×500 into 300×200 uses min(0.3, 0.4) = 0.3, giving 300×150.
        Bitmap tall = BitmapUtil.resize(Bitmap.createBitmap(400, 1200, Bitmap.Config.ARGB_8888), 300, 300);
        assertEquals(100, tall.getWidth());
        assertEquals(300, tall.getHeight());

        Bitmap wide = BitmapUtil.resize(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888), 300, 200);
        assertEquals(300, wide.getWidth());
        assertEquals(150, wide.getHeight());

        Bitmap small = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        // An image that already fits comes back as the same instance, not a copy.
        assertSame(small, BitmapUtil.resize(small, 300, 300));
    }

    @Test
    public void orientationIsZeroWhenMediaStoreDoesNotKnowTheImage() {
        // No provider is registered for the media authority in this test, so the lookup finds
        // nothing.
        assertEquals(0, BitmapUtil.getOrientation(RuntimeEnvironment.getApplication(),
                Uri.parse("content://media/external/images/media/404")));
    }
}
