package com.dordator.expenses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

/** J7 add from the gallery, J8 import PDFs: the add menu, the picker's result with content URIs, the saved records. */
@RunWith(RobolectricTestRunner.class)
public class GalleryPdfImportTest {

	/**
	 * Gives each test a fresh folder, and setUp points Picked.dir at it before any URI is read.
	 */
	@Rule
	public TemporaryFolder picked = new TemporaryFolder();

	/** The picker's side: content://picked/<name> is the file <name> in the picked folder, with its display name. */
	public static class Picked extends ContentProvider {
		/**
		 * Static so that the provider instance Robolectric creates can find the folder; it must be
		 * set before any open or query.
		 */
		static File dir;
		@Override public boolean onCreate() { return true; }
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The file name is the URI's last path segment, and a missing file makes open throw
			// FileNotFoundException.
			return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Returns one row holding only the display name, which is that same last path segment.
			MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			cursor.addRow(new Object[] { uri.getLastPathSegment() });
			return cursor;
		}
		/**
		 * Reports a null type, and the write methods do nothing, since the picker's side is only
		 * ever read.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Test shadow for the device's PDF engine, which Robolectric lacks (PdfRenderer's constructor stops in detachFd: no
	 * FileDescriptor.getOwnerId$ on the JVM, and no native pdfium). It answers as API 35's engine: no "%PDF-" header, IOException
	 * "Unable to load the document!"; an /Encrypt entry, SecurityException; else a page per page object, its MediaBox size, blank. */
	@Implements(PdfRenderer.class)
	public static class PdfEngine {
		/**
		 * This is the real PdfRenderer the shadow belongs to; openPage passes it on so that each
		 * Page shadow can find its engine.
		 */
		@RealObject PdfRenderer renderer;
		/**
		 * Holds the width and height, in points, of each page found, in file order.
		 */
		final List<int[]> pages = new ArrayList<>();

		@Implementation
		protected void __constructor__(ParcelFileDescriptor fd) throws IOException {
			// ISO-8859-1 maps every byte to exactly one char, so binary content survives and the
			// pattern can scan the whole file.
			String pdf = new String(new FileInputStream(fd.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
			if (!pdf.startsWith("%PDF-"))
				throw new IOException("Unable to load the document!");
			if (pdf.contains("/Encrypt"))
				throw new SecurityException("Password required to access document");
			// Each match is one page dictionary: "/Type/Page" followed directly by a slash, which
			// rules out "/Type/Pages", and [^>]* cannot leave the dictionary before the MediaBox
			// with its zero origin. For twoPagePdf this yields two entries of {200, 300}.
			Matcher page = Pattern.compile("/Type/Page/[^>]*/MediaBox\\[0 0 (\\d+) (\\d+)\\]").matcher(pdf);
			while (page.find())
				pages.add(new int[] { Integer.parseInt(page.group(1)), Integer.parseInt(page.group(2)) });
		}
		@Implementation protected int getPageCount() { return pages.size(); }
		@Implementation protected PdfRenderer.Page openPage(int index) {
			// Builds a real Page through its constructor, which the Page shadow intercepts to look
			// up the page size by index.
			return ReflectionHelpers.callConstructor(PdfRenderer.Page.class, from(PdfRenderer.class, renderer), from(int.class, index));
		}
		@Implementation protected void close() {}

		@Implements(PdfRenderer.Page.class)
		public static class Page {
			int[] size;
			@Implementation protected void __constructor__(PdfRenderer renderer, int index) {
				// Shadow.extract returns the renderer's PdfEngine shadow, whose pages list its
				// constructor filled; an index past the end throws IndexOutOfBoundsException.
				size = ((PdfEngine) Shadow.extract(renderer)).pages.get(index);
			}
			@Implementation protected int getWidth() { return size[0]; }
			@Implementation protected int getHeight() { return size[1]; }
			/**
			 * Rendering draws nothing, so every page comes out blank.
			 */
			@Implementation protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) {}
			@Implementation protected void close() {}
		}
	}

	private ReceiptActivity activity;

	@Before
	public void setUp() {
		Picked.dir = picked.getRoot();
		// Registers Picked under the authority "picked", matching the URIs that file returns.
		Robolectric.setupContentProvider(Picked.class, "picked");
		activity = ReceiptScreenTest.start();
	}

	/** Opens the add menu, presses the button and returns the picker it started. */
	private IntentForResult pick(int button, int requestCode) {
		activity.launchManualReceiptMenu(null);
		activity.popup.findViewById(button).performClick();
		IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		// The tests pass request code 1 for the gallery picker and 1235 for the PDF picker.
		assertEquals(requestCode, picker.requestCode);
		return picker;
	}

	static void answer(Activity activity, IntentForResult picker, Uri... uris) {
		Intent result = new Intent();
		// A single pick goes in the intent's data; several go in ClipData, where the first URI
		// creates the clip with an empty label and the rest are added as items.
		if (uris.length == 1) {
			result.setData(uris[0]);
		} else {
			ClipData clip = ClipData.newRawUri("", uris[0]);
			for (int i = 1; i < uris.length; i++)
				clip.addItem(new ClipData.Item(uris[i]));
			result.setClipData(clip);
		}
		// Delivers RESULT_OK against the picker's own intent, so the activity takes it as the
		// answer to that request.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
	}

	static Uri file(String name, byte[] content) throws IOException {
		// Writes into Picked.dir, so setUp must have run first.
		Files.write(new File(Picked.dir, name).toPath(), content);
		return Uri.parse("content://picked/" + name);
	}

	private Uri image(String name, int w, int h) throws IOException {
		return file(name, MultipageCopyScanTest.jpeg(w, h));
	}

	/** A PDF of two empty 200 x 300 pt pages: catalog, page tree, pages and the cross-reference table. */
	static Uri twoPagePdf(String name) throws IOException {
		String[] objects = { "<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R 4 0 R]/Count 2>>",
				"<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]>>", "<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 300]>>" };
		StringBuilder out = new StringBuilder("%PDF-1.4\n");
		// Entry 0 is the free-list head with generation 65535, so the count of 5 is the four
		// objects plus that entry.
		StringBuilder xref = new StringBuilder("xref\n0 5\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			// Each entry records, as ten digits, the object's offset before the object is
			// appended; the text is ASCII, so the char count equals the byte count.
			xref.append(String.format("%010d 00000 n \n", out.length()));
			out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		// startxref must point at the byte where the xref table begins.
		int start = out.length();
		out.append(xref).append("trailer\n<</Size 5/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
		return file(name, out.toString().getBytes(StandardCharsets.US_ASCII));
	}

	@Test
	public void galleryPicksBecomeRecordsAndATooLargeImageIsRefused() throws Exception {
		IntentForResult picker = pick(R.id.add_gallery_button, 1);
		// The gallery button starts a chooser whose wrapped intent is ACTION_GET_CONTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		RandomAccessFile big = new RandomAccessFile(new File(picked.getRoot(), "big.jpg"), "rw");
		// big.jpg is 8,000,000 zero bytes and not a real JPEG; the test expects the too-large
		// dialog for the batch that holds it.
		big.setLength(8000000);
		big.close();
		answer(activity, picker, image("a.jpg", 40, 30), Uri.parse("content://picked/big.jpg"));
		ExpensesClientTest.dialogSaying(R.string.gallery_image_too_large);
		activity.mAdapter.refreshPhotos();
		// No record comes from the refused batch, not even from the valid a.jpg picked with it.
		assertEquals(0, activity.mAdapter.getCurrentActivityCount());

		// A second pick of two valid images ends with two records; until keeps polling until the
		// count reaches two.
		answer(activity, pick(R.id.add_gallery_button, 1), image("a.jpg", 40, 30), image("b.jpg", 30, 40));
		ReceiptScreenTest.until(() -> activity.mAdapter.getCurrentActivityCount() == 2);
	}

	@Test
	@Config(shadows = { PdfEngine.class, PdfEngine.Page.class })
	public void aTwoPagePdfBecomesOneStitchedRecordAndABrokenOneShowsItsDialog() throws Exception {
		// out-of-pocket on by choice, off by default
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("OutOfPocket", true).commit();
		// The PDF picker uses request code 1235, and its intent asks for the type application/pdf.
		IntentForResult picker = pick(R.id.import_pdf_button, 1235);
		assertEquals("application/pdf", picker.intent.getType());
		answer(activity, picker, twoPagePdf("trip.pdf"));
		ReceiptScreenTest.until(() -> activity.mAdapter.getCurrentActivityCount() == 1);
		// the two 200 x 300 pages one under another: three times as high as wide
		File[] jpg = activity.getFilesDir().listFiles((dir, name) -> name.matches("\\d{14}\\.JPG"));
		int[] size = MultipageCopyScanTest.size(jpg[0]);
		assertEquals(3 * size[0], size[1]);
		String dat = new String(Files.readAllBytes(new File(jpg[0].getPath().replace(".JPG", ".DAT")).toPath()));
		// The imported record is saved with oop=false even though the OutOfPocket preference was
		// set to true above.
		assertTrue(dat, dat.contains("oop=false"));

		// broken.pdf lacks the %PDF- header, so the shadow throws IOException and the import error
		// dialog shows.
		answer(activity, pick(R.id.import_pdf_button, 1235), file("broken.pdf", "no PDF".getBytes(StandardCharsets.US_ASCII)));
		ExpensesClientTest.dialogSaying(R.string.importpdf_import_error_message);
		activity.mAdapter.refreshPhotos();
		// The failed import adds no record, so the count stays at one.
		assertEquals(1, activity.mAdapter.getCurrentActivityCount());
	}
}
