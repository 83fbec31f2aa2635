/*
 * Checks a job's photos end to end: taking one with the camera, picking one from the gallery or
 * Downloads, viewing and deleting, uploading to the local server, the Unsynched Photos screen, and
 * the upload question asked at login. Photos are real JPEG files written into the camera folder,
 * so the app can read their EXIF orientation and GPS tags and send their bytes. Each test reads
 * its results from three places: the current job's images in Session, the JSON unsynched photo
 * file SxSession keeps, and the file the server returns for an image's mbfID. Stopping and
 * restarting the server between steps makes uploads fail, leaving photos unsynched for later steps
 * to upload.
 */
package com.elsalix.main;

import static com.elsalix.main.StartApp.back;
import static com.elsalix.main.StartApp.click;
import static com.elsalix.main.StartApp.current;
import static com.elsalix.main.StartApp.drawer;
import static com.elsalix.main.StartApp.find;
import static com.elsalix.main.StartApp.network;
import static com.elsalix.main.StartApp.settle;
import static com.elsalix.main.StartApp.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galvemex.SxPref;
import com.galvemex.SxSession;
import com.galvemex.dataobjects.SxImage;
import com.galvemex.dataobjects.SxJob;
import com.galvemex.dataobjects.SxUnsynchedPhotoList;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Job photos: take, pick, view, delete and upload them; the Unsynched Photos screen; the photo question at login. */
public class PhotoJobsTest extends AppTest
{
	/** A real JPEG in the device's camera folder, as a camera or gallery keeps it, with these EXIF tags (name, value, ...). */
	private static String jpeg(String name, String... exif) throws Exception
	{
		// A solid colour is painted so the JPEG has real pixels; ExifInterface then writes the
		// tags into the written file.
		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.rgb(200, 120, 40));
		try (FileOutputStream out = new FileOutputStream(f))
		{
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface tags = new ExifInterface(f.getPath());
		// The tags come in name and value pairs, so an odd number of arguments fails on the last
		// name.
		for (int i = 0; i < exif.length; i += 2)
			tags.setAttribute(exif[i], exif[i + 1]);
		tags.saveAttributes();
		return f.getPath();
	}

	/** PJONES's delivery 2001, started (already, or here), on its Photos tab. */
	private void openPhotos() throws Exception
	{
		logIn("PJONES");
		click("Plot 4 Moor Lane");
		// A job already started shows Item List instead of Start Job, so this works both the first
		// time and after a reseed.
		click(find("Start Job") != null ? "Start Job" : "Item List");
		click("Notes");
		click("Photos");
	}

	/** The camera takes a photo of a new JPEG for the job; the upload fails (the stand-in is stopped) and the alert is closed. */
	private void takeOffline(String name) throws Exception
	{
		// With the server stopped, the connection alert follows the photo, and OK closes it.
		click("imgPhotoList_ImgPreview");
		StartApp.photo(jpeg(name));
		click("OK");
	}

	/** The photo list's row at a position (0 is the "add new image" row). */
	private static View row(int i)
	{
		// Only rows laid out in the list can be found, so index 1 is the newest photo.
		return ((ListView) find("lst_SxList_Content")).getChildAt(i);
	}

	private static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The photos of the current job. */
	private static List<SxImage> images()
	{
		return Session.getCurrentJob().getImages();
	}

	/** The photos the unsynched photo file holds. */
	private static List<SxImage> unsynched()
	{
		// Parses the file's JSON again on each call, so it reflects the latest write.
		return new Gson().fromJson(SxSession.mJsonPhoto.getJsonData(), SxUnsynchedPhotoList.class).ImageList;
	}

	/** The file the stand-in serves for a photo it holds. */
	private byte[] served(SxImage image) throws Exception
	{
		try (InputStream in = file(image).getInputStream())
		{
			// Holds the whole response in memory, which suits these small test images.
			return in.readAllBytes();
		}
	}

	private HttpURLConnection file(SxImage image) throws Exception
	{
		// The image is named by its mbfID; the file name at the end of the path is fixed.
		return (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/SyrinxAndroidService/api/syrinx/Files/" + image.getMbfID() + "/a.jpg").openConnection();
	}

	private static int rotation(SxImage image)
	{
		// Read by its field name from Gson's JSON form of the image.
		return new Gson().toJsonTree(image).getAsJsonObject().get("imageRotation").getAsInt();
	}

	private static byte[] bytes(String path) throws Exception
	{
		return Files.readAllBytes(Paths.get(path));
	}

	private static SxJob job(int mbwId)
	{
		// Returns the first job with that id, or null when none has it.
		for (SxJob j : Session.getJobLists())
			if (j.getSyrinxMbwId() == mbwId)
				return j;
		return null;
	}

	@Test
	public void takeAPhotoItJoinsTheJobAndIsUploaded() throws Exception
	{
		openPhotos();
		click("imgPhotoList_ImgPreview");
		// The chooser offers the camera, which writes into a file the app's FileProvider names.
		assertEquals(Intent.ACTION_CHOOSER, StartApp.outside.getAction());
		// The first initial intent of the chooser is the camera one, whose output goes to a file
		// named through the app's provider.
		Intent camera = (Intent) StartApp.outside.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals("com.elsalix.main.provider", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());

		// Orientation 6 must become a rotation of 90; 53/1,40/1,48/1 N is 53 + 40/60 + 48/3600 =
		// 53.68, and 1/1,29/1,51/1 W is -(1 + 29/60 + 51/3600) = -1.4975.
		String shot = jpeg("shot.jpg", ExifInterface.TAG_ORIENTATION, "6", ExifInterface.TAG_GPS_LATITUDE, "53/1,40/1,48/1",
				ExifInterface.TAG_GPS_LATITUDE_REF, "N", ExifInterface.TAG_GPS_LONGITUDE, "1/1,29/1,51/1", ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
		StartApp.photo(shot);
		assertEquals("Photo uploaded", ShadowToast.getTextOfLatestToast());
		SxImage image = images().get(0);
		// The camera file is renamed with the app's prefix rather than keeping the name written
		// here.
		assertTrue(new File(image.getDetails()).getName().startsWith("JPEG_Syrinx_"));
		assertEquals(90, rotation(image));
		assertEquals(53.68, Double.parseDouble(image.getImageLat()), 0.0001);
		assertEquals(-1.4975, Double.parseDouble(image.getImageLong()), 0.0001);
		// An uploaded photo has an empty mode, a server id and leaves nothing in the unsynched
		// file.
		assertEquals("", image.getMode());
		assertNotNull(image.getMbfID());
		assertArrayEquals(bytes(shot), served(image));
		assertTrue(unsynched().isEmpty());
		// The camera's photo joins the device's gallery.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.DATA + "=?", new String[]{image.getDetails()}, null))
		{
			assertEquals(1, c.getCount());
		}

		assertEquals(new File(image.getDetails()).getName(), text(row(1), R.id.lblPhotoList_Filename));
		assertEquals("Uploaded", text(row(1), R.id.lblPhotoList_Status));
		assertTrue(((ImageView) row(1).findViewById(R.id.imgPhotoList_ImgPreview)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void pickFromTheGalleryUnlessOnlyTheCameraIsAllowed() throws Exception
	{
		openPhotos();
		click("imgPhotoList_ImgPreview");
		// The camera file prepared for this tap is remembered so that picking from the gallery can
		// be checked to delete it.
		String temp = SxSession.tempCameraImagePath;
		String picked = jpeg("IMG_0001.jpg", ExifInterface.TAG_ORIENTATION, "3");
		StartApp.pick(picked);
		assertEquals("Photo uploaded", ShadowToast.getTextOfLatestToast());
		SxImage image = images().get(0);
		// A picked photo keeps its own path; orientation 3 becomes a rotation of 180.
		assertEquals(picked, image.getDetails());
		assertEquals(180, rotation(image));
		assertArrayEquals(bytes(picked), served(image));
		assertFalse(new File(temp).exists());
		assertEquals("IMG_0001.jpg", text(row(1), R.id.lblPhotoList_Filename));

		// With only the camera allowed, the tap sends a capture intent directly, with no chooser.
		reseed("\"THG01-OnlyUseCameraForPhotos\", \"value\": \"0\"", "\"THG01-OnlyUseCameraForPhotos\", \"value\": \"1\"");
		openPhotos();
		click("imgPhotoList_ImgPreview");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, StartApp.outside.getAction());
		assertNotNull(StartApp.outside.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
	}

	/** The gallery or another picker hands back the image at this address. */
	private static void pick(Uri picked) throws Exception
	{
		// Hands the result to the current activity as the answer to the last intent that left the
		// app.
		shadowOf(current()).receiveResult(StartApp.outside, Activity.RESULT_OK, new Intent().setData(picked));
		settle(0.5);
	}

	@Test
	public void pickFromDownloadsByPathOrMediaIdAndOneNoLongerHeld() throws Exception
	{
		// The device's Downloads, whose documents newer versions name "raw:" and a path or "msf:" and a media store id.
		ProviderInfo downloads = new ProviderInfo();
		downloads.authority = "com.android.providers.downloads.documents";
		downloads.packageName = "com.android.providers.downloads";
		downloads.name = downloads.packageName + ".DownloadStorageProvider";
		// The provider is registered with the documents interface filter, so the app treats its
		// addresses as documents rather than plain content addresses.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(downloads);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForProvider(new ComponentName(downloads.packageName, downloads.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
		openPhotos();
		String raw = jpeg("raw.jpg", ExifInterface.TAG_ORIENTATION, "3"), media = jpeg("media.jpg");
		click("imgPhotoList_ImgPreview");
		// A "raw:" document gives its path directly, and orientation 3 in that file becomes 180.
		pick(DocumentsContract.buildDocumentUri(downloads.authority, "raw:" + raw));
		assertEquals(raw, images().get(0).getDetails());
		assertEquals(180, rotation(images().get(0)));
		assertEquals("Photo uploaded", ShadowToast.getTextOfLatestToast());

		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, media);
		// The media store row created here gives the id an "msf:" document names, which the app
		// resolves back to the path.
		Uri held = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		click("imgPhotoList_ImgPreview");
		pick(DocumentsContract.buildDocumentUri(downloads.authority, "msf:" + ContentUris.parseId(held)));
		assertEquals(media, images().get(0).getDetails());

		// An image the media store no longer holds: its address stands in for the path, and it is not uploaded.
		Uri gone = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999);
		click("imgPhotoList_ImgPreview");
		pick(gone);
		// The address itself is kept as the photo's details, and the upload alert follows.
		assertEquals(gone.toString(), images().get(0).getDetails());
		assertEquals("The photo was not uploaded, please try again", alert());
	}

	@Test
	public void viewAServerPhotoAndDeleteSynchedAndUnsynchedOnes() throws Exception
	{
		// Moves the server's photo 5001 onto job 2001 so it appears on this job's Photos tab.
		reseed("{\"mbwId\": 1002, \"mbfID\": 5001,", "{\"mbwId\": 2001, \"mbfID\": 5001,");
		openPhotos();
		// Gives the preview time to download from the photo's URL.
		settle(1);
		// The server's photo shows from its URL, and full size when tapped.
		SxImage held = images().get(0);
		assertTrue(held.getDetails().startsWith("http://127.0.0.1:" + server.getPort() + "/"));
		assertEquals("site_gate2.png", text(row(1), R.id.lblPhotoList_Filename));
		assertTrue(((ImageView) row(1).findViewById(R.id.imgPhotoList_ImgPreview)).getDrawable() instanceof BitmapDrawable);
		// Tapping the preview opens the full size image in a dialog.
		row(1).findViewById(R.id.imgPhotoList_ImgPreview).performClick();
		settle(0.5);
		assertTrue(((ImageView) find("imgPhotoView_Dialog_Image")).getDrawable() instanceof BitmapDrawable);
		click("Close");

		// A photo not yet uploaded is dropped from the job and the photo file.
		server.stop();
		takeOffline("shot.jpg");
		SxImage taken = images().get(0);
		assertEquals(taken.getDetails(), unsynched().get(0).getDetails());
		// The first delete button belongs to the newest photo, the one just taken.
		click("btnPhotoList_Delete");
		click("Yes");
		assertFalse(images().contains(taken));
		assertTrue(unsynched().isEmpty());
		server.restart();

		// A synched photo becomes "D" and the next synch deletes it on the server.
		click("btnPhotoList_Delete");
		click("Yes");
		assertEquals("D", held.getMode());
		assertEquals(1, ((ListView) find("lst_SxList_Content")).getCount());
		back();
		click("menu_Synch");
		settle(1);
		// After the synch the server no longer serves the deleted file.
		assertEquals(404, file(held).getResponseCode());
	}

	@Test
	public void aServerPhotoThatCannotBeFetchedIsNotFetchedOverAndOver() throws Exception
	{
		reseed("{\"mbwId\": 1002, \"mbfID\": 5001,", "{\"mbwId\": 2001, \"mbfID\": 5001,");
		logIn("PJONES");
		click("Plot 4 Moor Lane");
		click("Start Job");
		server.stop();
		click("Notes");
		click("Photos");
		// The failed download leaves the row as it is: no redraw, no new download.
		View shown = row(1);
		settle(1);
		assertSame(shown, row(1));
	}

	@Test
	public void anUploadWithTheStandInStoppedStaysUnsynchedUntilUploadedAgain() throws Exception
	{
		openPhotos();
		server.stop();
		click("imgPhotoList_ImgPreview");
		String shot = jpeg("shot.jpg");
		StartApp.photo(shot);
		assertEquals(current().getString(R.string.lib_Alert_ConnectionError), alert());
		click("OK");
		SxImage image = images().get(0);
		// A failed upload leaves mode "A", no server id, and an entry numbered 1 in the unsynched
		// file.
		assertEquals("A", image.getMode());
		assertNull(image.getMbfID());
		assertEquals(image.getDetails(), unsynched().get(0).getDetails());
		assertEquals(1, unsynched().get(0).getUnsynchedImageId());
		assertEquals("Error Uploading", text(row(1), R.id.lblPhotoList_Status));

		server.restart();
		// Uploading again from the row sends the same bytes and empties the unsynched file.
		click("btnPhotoList_Upload");
		assertEquals("Photo uploaded", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(bytes(shot), served(image));
		assertTrue(unsynched().isEmpty());
		assertEquals("Uploaded", text(row(1), R.id.lblPhotoList_Status));
	}

	@Test
	public void atLoginYesUploadsTheUnsynchedPhotosThenSynchsAndNoSynchsAtOnce() throws Exception
	{
		openPhotos();
		server.stop();
		takeOffline("shot.jpg");
		String name = new File(images().get(0).getDetails()).getName();
		server.restart();
		logOutAndInAgain();
		assertEquals("You have unsynched photos awaiting synch.  Do you want to attempt to synch them now?", alert());
		// Yes uploads the photo and then synchs, ending on the job list; the uploaded image's
		// details then end with the file's name.
		click("Yes");
		settle(1);
		assertTrue(Session.currentFragment instanceof JobListFragment);
		assertEquals("Synchronise Complete", ShadowToast.getTextOfLatestToast());
		assertTrue(unsynched().isEmpty());
		SxImage uploaded = job(2001).getImages().get(0);
		assertTrue(uploaded.getDetails().endsWith("/" + name));
		assertNotNull(served(uploaded));

		click("Plot 4 Moor Lane");
		click("Item List");
		click("Notes");
		click("Photos");
		server.stop();
		takeOffline("later.jpg");
		server.restart();
		logOutAndInAgain();
		// No skips the upload but still synchs, so the later photo stays in the unsynched file.
		click("No");
		settle(1);
		assertTrue(Session.currentFragment instanceof JobListFragment);
		assertEquals("Synchronise Complete", ShadowToast.getTextOfLatestToast());
		assertEquals(1, unsynched().size());
	}

	/** The person logs out from the drawer and in again as the same user. */
	private static void logOutAndInAgain() throws Exception
	{
		// Opens the drawer first, since Logout is found only there.
		drawer();
		click("Logout");
		type("txtLogin_UserName", "PJONES");
		click("btnLogin_Enter");
		settle(1);
	}

	@Test
	public void theUnsynchedPhotosScreenUploadsEachInTurnAndSaysSoOffline() throws Exception
	{
		openPhotos();
		server.stop();
		takeOffline("one.jpg");
		takeOffline("two.jpg");
		server.restart();
		drawer();
		click("Unsynched Photos");
		assertEquals(2, ((ListView) find("lstUnsynched_List")).getCount());

		// With no network, Upload All stops with an alert before any upload.
		network(false);
		click("Upload All");
		assertEquals("No network connection to upload photo", alert());
		click("OK");
		network(true);

		// A photo whose file is gone is not uploaded; the next one still is, and its job's photo gets the server's id.
		SxImage two = images().get(0), one = images().get(1);
		// The file of two is removed, so only one can be uploaded and only two remains in the
		// unsynched file.
		new File(two.getDetails()).delete();
		click("Upload All");
		assertNull(two.getMbfID());
		assertNotNull(one.getMbfID());
		assertNotNull(served(one));
		assertEquals(1, unsynched().size());
		assertEquals(two.getDetails(), unsynched().get(0).getDetails());
	}

	/** The person taps a photo's Upload and goes back before the upload starts, as the app's background work is busy meanwhile. */
	private static void uploadAndGoBack() throws Exception
	{
		// The task waits on the latch, keeping background work busy while the upload is tapped and
		// the back press is made; counting down then lets it finish.
		final CountDownLatch busy = new CountDownLatch(1);
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... none)
			{
				try
				{
					busy.await();
				}
				catch (InterruptedException e)
				{
				}
				return null;
			}
		}.execute();
		// The first upload button on either screen belongs to the first photo that is not yet
		// uploaded.
		find("btnPhotoList_Upload").performClick();
		current().onBackPressed();
		busy.countDown();
		// Progress is shown once a quarter second has passed since the upload began.
		Thread.sleep(400);
		// The back press has already left the list for the job list while the upload carries on.
		assertTrue(Session.currentFragment instanceof JobListFragment);
		// Gives the upload time to finish before the caller checks its server id.
		settle(0.5);
	}

	@Test
	public void anUploadCarriesOnWhenThePersonGoesBackFromItsList() throws Exception
	{
		openPhotos();
		server.stop();
		takeOffline("one.jpg");
		takeOffline("two.jpg");
		server.restart();
		SxImage two = images().get(0), one = images().get(1);
		uploadAndGoBack();
		// The first upload started on the Photos tab; the second starts on the Unsynched Photos
		// screen, where only one is left.
		assertNotNull(two.getMbfID());
		drawer();
		click("Unsynched Photos");
		// The drawer has closed.
		settle(1);
		uploadAndGoBack();
		assertNotNull(one.getMbfID());
		assertEquals("Photo uploaded", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thePhotoFileHoldsAddedAndDeletedPhotosNumberedAcrossJobs() throws Exception
	{
		logIn("JSMITH");
		// Uses two of job 1002's server photos: one marked "D" to be deleted and one given an id 7
		// though it has nothing to synch.
		SxImage held = job(1002).getImages().get(0), kept = job(1002).getImages().get(1);
		held.setMode("D");
		kept.setUnsynchedImageId(7);
		// A new photo on job 1003 and a signature on job 1004 are added in memory only.
		SxImage added = new SxImage(1003, "/sdcard/DCIM/a.jpg"), signature = new SxImage(1004, "signature", "AAAA");
		job(1003).getImages().add(added);
		job(1004).getImages().add(signature);
		SxSession.createJsonPhotoFile();
		List<SxImage> file = unsynched();
		// The file holds the deleted photo and the added one, numbered 1 and 2 across jobs, while
		// the signature is left out and both it and the kept photo end with an id of 0.
		assertEquals(2, file.size());
		assertEquals(held.getMbfID(), file.get(0).getMbfID());
		assertEquals("D", file.get(0).getMode());
		assertEquals(1, file.get(0).getUnsynchedImageId());
		assertEquals("/sdcard/DCIM/a.jpg", file.get(1).getDetails());
		assertEquals(2, file.get(1).getUnsynchedImageId());
		assertEquals(0, kept.getUnsynchedImageId());
		assertEquals(0, signature.getUnsynchedImageId());
	}

	@Test
	public void anUploadFallsBackToTheSecondAddressOnATimeoutOrARefusal() throws Exception
	{
		// A short connection timeout keeps the waits on silent addresses brief.
		reseed("\"name\": \"ConnectionTimeout\", \"value\": \"10\"", "\"name\": \"ConnectionTimeout\", \"value\": \"1\"");
		openPhotos();
		String live = SxPref.getStringPref("PrimaryURL");
		// These sockets are bound but never accept, so a connection can complete into the backlog
		// yet no answer comes and the read times out.
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()); ServerSocket silent2 = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
		{
			// A first address that never answers: the photo goes to the second, which comes first from then on.
			String dead = "http://127.0.0.1:" + silent.getLocalPort() + "/SyrinxAndroidService/";
			SxPref.setStringPref("PrimaryURL", dead);
			SxPref.setStringPref("SecondaryURL", live);
			click("imgPhotoList_ImgPreview");
			StartApp.photo(jpeg("one.jpg"));
			assertEquals("Photo uploaded", ShadowToast.getTextOfLatestToast());
			assertNotNull(images().get(0).getMbfID());
			// After the second address worked, the two addresses are swapped, so the working one
			// is tried first next time.
			assertEquals(live, SxPref.getStringPref("PrimaryURL"));
			assertEquals(dead, SxPref.getStringPref("SecondaryURL"));

			// Neither answers: the order stays and the alert says the connection timed out.
			String dead2 = "http://127.0.0.1:" + silent2.getLocalPort() + "/SyrinxAndroidService/";
			SxPref.setStringPref("PrimaryURL", dead2);
			SxPref.setStringPref("SecondaryURL", dead);
			click("imgPhotoList_ImgPreview");
			StartApp.photo(jpeg("two.jpg"));
			// With neither answering, the timeout alert shows and the order stays as set.
			assertEquals(current().getString(R.string.lib_Alert_ConnectionTimeout), alert());
			click("OK");
			assertEquals(dead2, SxPref.getStringPref("PrimaryURL"));
			assertEquals(dead, SxPref.getStringPref("SecondaryURL"));
		}
		// A first address that refuses the connection: the photo goes to the second too.
		SxPref.setStringPref("SecondaryURL", live);
		// The closed port has nothing listening, so the connection is refused and the upload moves
		// to the second address, which becomes first again.
		SxPref.setStringPref("PrimaryURL", "http://127.0.0.1:" + closedPort() + "/SyrinxAndroidService/");
		click("imgPhotoList_ImgPreview");
		StartApp.photo(jpeg("three.jpg"));
		assertNotNull(images().get(0).getMbfID());
		assertEquals(live, SxPref.getStringPref("PrimaryURL"));
	}

	private static int closedPort() throws Exception
	{
		// Binds a free loopback port and closes it on leaving the try, so the number it returns
		// has nothing listening on it.
		try (ServerSocket s = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
		{
			return s.getLocalPort();
		}
	}
}
