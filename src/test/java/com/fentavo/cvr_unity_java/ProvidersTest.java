/*
 * Checks how the plug-in reads device properties from the client's PropertyContentProvider and
 * moves files through AvnfsContentProvider, with UnityPlayerActivity set up before each test.
 * CVRProperties turns the provider's device row into a JSON object and falls back to defaults when
 * the provider is absent or the row is incomplete or unrecognised. AvnfsUploadHelper uploads bytes
 * or a URI's contents and answers with JSON carrying Success, AlreadyExisted, AvnfsUrl or Error.
 * ContentProviderHelper copies the content behind a provider URL into a local cache and returns
 * the file's path. Each test moves the default time zone away from UTC and restores it afterwards.
 */
package com.fentavo.cvr_unity_java;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.avnfs.AvnfsContentProvider;
import com.fentavo.client.PropertyContentProvider;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The plug-in's reads of the FentaVo client's and AVNFS's providers, with the launcher up. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    /**
     * The fake client provider is registered under this authority; with nothing registered here,
     * properties() sees no client at all, as withoutTheClientOnlyTheDefaultOrganisation shows.
     */
    static final String DEVICE_AUTHORITY = "com.fentavo.client.PropertyContentProvider";
    /**
     * The zone in force before the test, put back by restoreZone.
     */
    TimeZone deviceZone;

    @Before
    public void launchOnADeviceOutsideUtc() {
        deviceZone = TimeZone.getDefault();
        // In a zone hours away from UTC, a default LastModified built from local time but marked Z
        // would fall far outside the one-minute window in assertDefaultOrganisation.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland"));
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    static JsonObject properties() {
        return JsonParser.parseString(CVRProperties.getFentaVoProperties()).getAsJsonObject();
    }

    /**
     * The default organisation has a fixed Id and a LastModified of the current time, with seven
     * fractional digits whose last four are zero and then Z, e.g. a seconds part of 05.1230000Z.
     * Instant.parse reads it as UTC, and the result must lie between one minute ago and now.
     */
    static void assertDefaultOrganisation(JsonObject properties) throws Exception {
        JsonObject org = properties.getAsJsonObject("OrganizationInfo");
        assertEquals(18579, org.get("Id").getAsInt());
        String lastModified = org.get("LastModified").getAsString();
        assertTrue(lastModified, lastModified.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}0000Z"));
        long age = System.currentTimeMillis() - Instant.parse(lastModified).toEpochMilli();
        assertTrue("LastModified names now in UTC, off by " + age + " ms", age >= 0 && age < 60_000);
    }

    @Test
    public void fullDeviceRow() {
        // setupContentProvider registers this instance under DEVICE_AUTHORITY, so the plug-in's
        // query reaches this object and its device map.
        PropertyContentProvider client = Robolectric.setupContentProvider(PropertyContentProvider.class, DEVICE_AUTHORITY);
        // The row uses lowercase keys; the JSON uses other names for the same values, such as
        // DeviceSecret for devicesecret and DisplayName for name.
        client.device.put("id", "dev-1");
        client.device.put("devicesecret", "secret");
        client.device.put("name", "Headset 7");
        client.device.put("devicejwt", "jwt");
        client.device.put("channel", "Beta");
        client.device.put("tilttospin", 3);
        client.device.put("lastmodified", "2026-12-01T10:00:00Z");
        client.device.put("organizationid", 42);
        client.device.put("organizationlastmodified", "2026-11-30T09:00:00Z");
        JsonObject p = properties();
        assertEquals("dev-1", p.get("Id").getAsString());
        assertEquals("secret", p.get("DeviceSecret").getAsString());
        assertEquals("Headset 7", p.get("DisplayName").getAsString());
        assertEquals("jwt", p.get("DeviceJWT").getAsString());
        // The channel name is mapped to a number: Beta gives 2 here, Release gives 3 in the next
        // test, and an unrecognised name gives 0.
        assertEquals(2, p.get("Channel").getAsInt());
        // tilttospin 3 reads as true, while 0 reads as false in the next test.
        assertTrue(p.get("TiltToSpin").getAsBoolean());
        assertEquals("2026-12-01T10:00:00Z", p.get("LastModified").getAsString());
        assertEquals(42, p.getAsJsonObject("OrganizationInfo").get("Id").getAsInt());
        // With both organisation values present, they replace the default organisation.
        assertEquals("2026-11-30T09:00:00Z", p.getAsJsonObject("OrganizationInfo").get("LastModified").getAsString());
    }

    /** The client's provider, keeping each cursor it hands out. */
    public static class WatchedClient extends PropertyContentProvider {
        /**
         * Appended on every query in call order; the test reads it only after all reads are done.
         */
        final List<Cursor> given = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            given.add(cursor);
            return cursor;
        }
    }

    @Test
    public void incompleteOrganisationOrUnknownChannelKeepsDefaults() throws Exception {
        WatchedClient client = Robolectric.setupContentProvider(WatchedClient.class, DEVICE_AUTHORITY);
        client.device.put("id", "dev-1");
        client.device.put("channel", "Release");
        client.device.put("tilttospin", 0);
        client.device.put("organizationid", 42);
        // An organisation Id without its LastModified counts as incomplete, so the whole default
        // organisation is kept rather than a mix of the two.
        client.device.put("organizationlastmodified", null);
        JsonObject p = properties();
        assertEquals(3, p.get("Channel").getAsInt());
        assertFalse(p.get("TiltToSpin").getAsBoolean());
        assertDefaultOrganisation(p);

        // Removing both keys covers a row with no organisation at all.
        client.device.remove("organizationlastmodified");
        client.device.remove("organizationid");
        assertDefaultOrganisation(properties());

        client.device.put("channel", "Nightly");
        client.device.put("tilttospin", 1);
        client.device.put("lastmodified", "2026-12-01T10:00:00Z");
        client.device.put("organizationid", 42);
        client.device.put("organizationlastmodified", "2026-11-30T09:00:00Z");
        p = properties();
        assertEquals("dev-1", p.get("Id").getAsString());
        // With the unrecognised channel Nightly, Id is still read but Channel is 0. TiltToSpin,
        // LastModified and the organisation also keep their defaults, although the row holds
        // values for all three.
        assertEquals(0, p.get("Channel").getAsInt());
        assertFalse(p.get("TiltToSpin").getAsBoolean());
        assertNull(p.get("LastModified"));
        assertDefaultOrganisation(p);
        // Every cursor returned across the three reads must have been closed by the plug-in.
        for (Cursor cursor : client.given) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void withoutTheClientOnlyTheDefaultOrganisation() throws Exception {
        JsonObject p = properties();
        // No provider under DEVICE_AUTHORITY: there is no Id, Channel is 0 and only the default
        // organisation is present.
        assertNull(p.get("Id"));
        assertEquals(0, p.get("Channel").getAsInt());
        assertDefaultOrganisation(p);
    }

    static JsonObject json(String result) {
        return JsonParser.parseString(result).getAsJsonObject();
    }

    @Test
    public void uploadsAreStoredOnceAndRefusedWithoutJwt() throws Exception {
        // The provider's stored map is keyed by the last path segment of the returned URL, which
        // lets the test see which name was kept.
        AvnfsContentProvider avnfs = Robolectric.setupContentProvider(AvnfsContentProvider.class, "avnfs.com");
        JsonObject first = json(AvnfsUploadHelper.uploadByteArray(new byte[] {1, 2, 3}, "application/octet-stream", "a.bin", "jwt"));
        assertTrue(first.get("Success").getAsBoolean());
        assertFalse(first.get("AlreadyExisted").getAsBoolean());
        String url = first.get("AvnfsUrl").getAsString();
        assertTrue(url.startsWith(AvnfsContentProvider.FILES));
        assertEquals("a.bin", avnfs.stored.get(Uri.parse(url).getLastPathSegment()).name);

        CompletableFuture<String> again = new CompletableFuture<>();
        // The same bytes are sent again, this time with an empty name and through the asynchronous
        // call. The result reports AlreadyExisted and hands back the first URL, so a match follows
        // the content, not the name. The callback may run on another thread, hence the future with
        // a five-second limit.
        AvnfsUploadHelper.uploadByteArrayAsync(new byte[] {1, 2, 3}, "application/octet-stream", "", "jwt", again::complete);
        JsonObject second = json(again.get(5, TimeUnit.SECONDS));
        assertTrue(second.get("AlreadyExisted").getAsBoolean());
        assertEquals(url, second.get("AvnfsUrl").getAsString());

        // An empty JWT is refused with Missing jwt and no AvnfsUrl; null names succeed in other
        // calls here, so the JWT is what causes the refusal.
        JsonObject refused = json(AvnfsUploadHelper.uploadByteArray(new byte[] {4}, "text/plain", null, ""));
        assertFalse(refused.get("Success").getAsBoolean());
        assertEquals("Missing jwt", refused.get("Error").getAsString());
        assertNull(refused.get("AvnfsUrl"));
    }

    @Test
    public void uploadFromUriReadsTheSource() throws Exception {
        Robolectric.setupContentProvider(AvnfsContentProvider.class, "avnfs.com");
        File source = File.createTempFile("capture", ".txt");
        Files.write(source.toPath(), "frames".getBytes());
        JsonObject uploaded = json(AvnfsUploadHelper.uploadFromUri(Uri.fromFile(source).toString(), "text/plain", "capture.txt", "jwt"));
        assertTrue(uploaded.get("Success").getAsBoolean());

        CompletableFuture<String> async = new CompletableFuture<>();
        AvnfsUploadHelper.uploadFromUriAsync(Uri.fromFile(source).toString(), "text/plain", null, "jwt", async::complete);
        // The file's contents are unchanged, so the asynchronous upload reports AlreadyExisted
        // with the same AvnfsUrl.
        JsonObject again = json(async.get(5, TimeUnit.SECONDS));
        assertTrue(again.get("AlreadyExisted").getAsBoolean());
        assertEquals(uploaded.get("AvnfsUrl"), again.get("AvnfsUrl"));

        // A URI to a file that does not exist gives Success false with an Error naming the path,
        // checked here by its .gone suffix.
        JsonObject missing = json(AvnfsUploadHelper.uploadFromUri(Uri.fromFile(new File(source + ".gone")).toString(), "text/plain", null, "jwt"));
        assertFalse(missing.get("Success").getAsBoolean());
        assertTrue(missing.get("Error").getAsString(), missing.get("Error").getAsString().contains(".gone"));
    }

    @Test
    public void withoutAvnfsTheUploadAsksForTheClient() {
        // With no provider registered under avnfs.com, the call returns a failure result with this
        // message rather than throwing.
        JsonObject result = json(AvnfsUploadHelper.uploadByteArray(new byte[] {1}, "text/plain", null, "jwt"));
        assertFalse(result.get("Success").getAsBoolean());
        assertEquals("ContentProvider returned null. Is the FentaVo client installed?", result.get("Error").getAsString());
    }

    @Test
    public void contentIsCachedUnderItsDisplayName() throws Exception {
        Robolectric.setupContentProvider(AvnfsContentProvider.class, "avnfs.com");
        // The display name has a ../ prefix, yet the cached copy below sits directly in
        // content_provider_cache as notes.txt.
        String named = json(AvnfsUploadHelper.uploadByteArray("named".getBytes(), "text/plain", "../notes.txt", "jwt")).get("AvnfsUrl").getAsString();
        String unnamed = json(AvnfsUploadHelper.uploadByteArray("unnamed".getBytes(), "text/plain", null, "jwt")).get("AvnfsUrl").getAsString();

        String path = ContentProviderHelper.getFileFromContentProvider(named);
        assertTrue(path, path.endsWith("/content_provider_cache/notes.txt"));
        assertArrayEquals("named".getBytes(), Files.readAllBytes(new File(path).toPath()));

        CompletableFuture<String> async = new CompletableFuture<>();
        ContentProviderHelper.getFileFromContentProviderAsync(unnamed, async::complete);
        String fallback = async.get(5, TimeUnit.SECONDS);
        // With no display name, the cache file is named content_ followed by the Uri's hashCode.
        assertTrue(fallback, fallback.endsWith("/content_" + Uri.parse(unnamed).hashCode()));
        assertArrayEquals("unnamed".getBytes(), Files.readAllBytes(new File(fallback).toPath()));

        // An unknown file under FILES yields null instead of a path.
        assertNull(ContentProviderHelper.getFileFromContentProvider(AvnfsContentProvider.FILES + "unknown"));
        // clearCache returns how many files it deleted: both cached copies the first time, none
        // the second.
        assertEquals(2, ContentProviderHelper.clearCache());
        assertEquals(0, ContentProviderHelper.clearCache());
    }
}
