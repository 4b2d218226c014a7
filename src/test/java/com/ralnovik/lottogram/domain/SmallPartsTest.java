/*
 * Tests one small domain type or helper at a time under Robolectric, so Parcel, Geocoder and
 * Address work on the JVM. Most tests check a round trip (text, parcel, compression) or a fallback
 * rule against fixed expected values. giveawayDescriptionsFallBack changes the default Locale,
 * which is process-wide.
 */
package com.ralnovik.lottogram.domain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.github.luben.zstd.ZstdOutputStream;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.compression.ZstdCodec;
import app.security.RequestSigner;

/**
 * The small public parts give the right values.
 */
@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {

    /**
     * Builds a new Action with the same fixed fields on each call, so a decoded copy can be
     * compared by equals with a fresh instance, and one copy can be changed without affecting the
     * others.
     */
    private static Action action() {
        Action action = new Action();
        action.setTimestamp(1700000000000L);
        action.setCountdown(30);
        action.setExtra("x");
        action.setItem("12345");
        action.setType(Action.ActionType.LIKE_MEDIA);
        return action;
    }

    @Test
    public void actionSerializesAndRejectsMalformedText() {
        Action back = Action.fromString(action().serialize());
        assertEquals(action(), back);
        assertEquals(1700000000000L, back.getTimestamp());
        assertEquals(30, back.getCountdown());
        assertEquals("x", back.getExtra());
        Action bare = action();
        bare.setExtra(null);
        // A null extra must come back as null after the text round trip.
        assertNull(Action.fromString(bare.serialize()).getExtra());
        // serialize joins five fields with this three-character separator, so splitting gives
        // exactly five parts.
        String[] parts = action().serialize().split("\u00ba\u00a2\u00b2");
        assertEquals(5, parts.length);
        // With only the first two fields kept, fromString returns null rather than a partial
        // Action.
        assertNull(Action.fromString(parts[0] + "\u00ba\u00a2\u00b2" + parts[1]));
        // An unknown type name also makes fromString return null.
        assertNull(Action.fromString(action().serialize().replace("LIKE_MEDIA", "JUMP")));
    }

    @Test
    public void actionSurvivesAParcel() {
        Parcel parcel = Parcel.obtain();
        action().writeToParcel(parcel, 0);
        // Writing leaves the parcel position at the end. Rewinding to 0 lets CREATOR read the
        // fields from the start.
        parcel.setDataPosition(0);
        Action back = Action.CREATOR.createFromParcel(parcel);
        // The copy is checked by its text form and its timestamp, not by equals.
        assertEquals(action().toString(), back.toString());
        assertEquals(1700000000000L, back.getTimestamp());
    }

    @Test
    public void zstdRoundTrip() throws Exception {
        byte[] data = "comment, comment, comment, comment".getBytes(StandardCharsets.UTF_8);
        byte[] packed = ZstdCodec.compress(data);
        assertArrayEquals(data, ZstdCodec.decompress(packed));
        // A streamed frame's header holds no size.
        ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        // Closing the stream writes the end of the frame before toByteArray reads it.
        try (ZstdOutputStream out = new ZstdOutputStream(streamed)) {
            out.write(data);
        }
        assertArrayEquals(data, ZstdCodec.decompress(streamed.toByteArray()));
    }

    @Test
    public void requestSignerGivesTheHmacInHex() {
        // A fixed input must give exactly this lowercase 64-hex-digit value, so any change to
        // RequestSigner's key, hash or text encoding fails here.
        assertEquals("0c2b25067d84ba598cddd0d901c84fd0bdd1da2b1176b1e79bddbb87e6620fd8",
                RequestSigner.sign("123|false|NO_PAYMENT|none|abc"));
    }

    @Test
    public void giveawayDescriptionsFallBack() {
        Map<String, String> text = new HashMap<>();
        text.put("en", "Phones");
        text.put("pt", "Celulares");
        GiveawayCategory category = new GiveawayCategory();
        category.setText(text);
        assertEquals("Celulares", category.getDescription("pt"));
        // A language with no entry falls back to the en text.
        assertEquals("Phones", category.getDescription("de"));
        Locale.setDefault(Locale.GERMANY);
        // With the default Locale set to Germany and no def entry, toString gives null. It does
        // not use getDescription's en fallback.
        assertNull(category.toString());
        // An entry added after setText is seen, so the category reads the map it was given.
        // toString then returns the def text.
        text.put("def", "Telefone");
        assertEquals("Telefone", category.toString());

        GiveawayCategoryGroup group = new GiveawayCategoryGroup();
        group.setText(text);
        assertEquals("Phones", group.getDescription("fr"));
        // fromOrdinal maps 1 to BEACH and an out-of-range -1 to null.
        assertEquals(GiveawayCategory.CategoryValue.BEACH, GiveawayCategory.CategoryValue.fromOrdinal(1));
        assertNull(GiveawayCategory.CategoryValue.fromOrdinal(-1));
    }

    @Test
    public void purchaseIsValidOnlyWhenComplete() {
        PurchaseInfo purchase = new PurchaseInfo();
        purchase.setPurchaseId("p1");
        purchase.setPaymentMode(PurchaseInfo.PaymentMode.GOOGLE_PAY);
        // An id and a payment mode are not enough: without a purchase time isValid is false, and
        // clearing the mode later makes it false again.
        assertFalse(purchase.isValid());
        purchase.setPurchaseTs(1);
        assertTrue(purchase.isValid());
        purchase.setPaymentMode(null);
        assertFalse(purchase.isValid());
    }

    @Test
    public void userProfileResolvesItsLocation() throws Exception {
        Geocoder geocoder = new Geocoder(RuntimeEnvironment.getApplication());
        Address noCountry = new Address(Locale.US);
        Address address = new Address(Locale.US);
        address.setCountryCode("br");
        address.setAdminArea("S\u00e3o Paulo");
        // The shadow geocoder returns two addresses, and the first has no country code, so the
        // profile has to use the second.
        shadowOf(geocoder).setFromLocation(Arrays.asList(noCountry, address));
        UserProfile profile = new UserProfile();
        profile.loadLocation(-23.5, -46.6, 10, geocoder);
        // loadLocation finishes in the background, so the loop polls isLocationReady every 20 ms,
        // at most 100 times (about two seconds), before asserting.
        for (int i = 0; i < 100 && !profile.isLocationReady(); i++) {
            Thread.sleep(20);
        }
        // The country code comes back in upper case, and the area in lower case with its accent
        // removed.
        assertEquals("BR", profile.getCountry());
        assertEquals("sao paulo", profile.getArea());
        assertEquals(-23.5, profile.getLocation().get("lat"));

        UserProfile unknown = new UserProfile();
        // useUnknownLocation marks the profile ready at once, with no geocoder.
        unknown.useUnknownLocation();
        assertTrue(unknown.isLocationReady());
    }
}
