package com.pelvatix.sdk.android.datatypes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvatix.sdk.android.diagnostics.DiagnosticsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;

/**
 * Points to a cached image file by id. Only the cache directory path and the id are stored, so the
 * object can be parcelled without a Context.
 */
public class PelvatixImage implements Parcelable {

	private static final Logger logger = DiagnosticsManager.getTextLogger(PelvatixImage.class);

	private final String cachePath;
	private final long imageId;
	private Throwable lastError;

	public PelvatixImage(final Context appContext, final long imageId) {
		// The cache path is resolved once, here. Parcelled copies carry this string rather than
		// asking a Context again.
		this.cachePath = appContext.getCacheDir().getAbsolutePath();
		this.imageId = imageId;
	}

	public long getImageId() {
		return this.imageId;
	}

	/**
	 * @return true if the image file exists in the application cache
	 */
	public boolean fileExists() {
		return new File(getFilePath()).exists();
	}

	public Bitmap asBitmap() {
		// may throw OutOfMemoryError, see tryAsBitmap()
		return BitmapFactory.decodeFile(getFilePath());
	}

	/**
	 * Tries to convert this object to Bitmap. Handles possible OutOfMemoryError
	 *
	 * @return a Bitmap object bound to the image file, or null if an error occurred
	 */
	public Bitmap tryAsBitmap() {
		// Returns null on OutOfMemoryError. BitmapFactory also returns null when the file is
		// missing or cannot be decoded, and that case sets no lastError.
		Bitmap result = null;
		try {
			result = asBitmap();
		} catch(OutOfMemoryError e) {
			// lastError is only replaced by a later failure. A later success never resets it.
			this.lastError = e;
			PelvatixImage.logger.error(e.toString());
		}
		return result;
	}

	public String getFilePath() {
		return buildImagePath(this.cachePath, this.imageId);
	}

	/**
	 * Gets the image cached file, or null if an error occurred.
	 *
	 * @return the image file wrapped on a FileInputStream
	 */
	public FileInputStream getFileInputStream() {
		// Returns null when the file is missing. The caller owns a returned stream and must close
		// it.
		FileInputStream result = null;
		try {
			result = new FileInputStream(this.getFilePath());
		} catch (FileNotFoundException e) {
			logger.error("Image file not found. Thrown exception: " + e);
			this.lastError = e;
		}
		return result;
	}

	public Throwable getLastThrownError() {
		return this.lastError;
	}

	/**
	 * Writes an image into the application cache with the specified id
	 *
	 * @return the full path to the written image file
	 * @throws IOException
	 */
	public static String writeImageFile(final Context appContext, final byte[] imageContents, final long imageId) throws IOException {
		// Uses the same naming as getFilePath, so an instance with this id reads the file written
		// here. An existing file with that name is overwritten.
		String imagePath = buildImagePath(appContext.getCacheDir().getAbsolutePath(), imageId);
		FileOutputStream fos = new FileOutputStream(imagePath);
		try {
			fos.write(imageContents, 0, imageContents.length);
		} finally {
			fos.close();
		}
		return imagePath;
	}

	private static String buildImagePath(String cachePath, final long imageId) {
		// For id 42 this yields "<cache dir>/bpimg_42". A negative id gives "bpimg_-42".
		return cachePath + File.separator + String.format("bpimg_%d", imageId);
	}

	public static final Parcelable.Creator<PelvatixImage> CREATOR = new Parcelable.Creator<PelvatixImage>() {
		public PelvatixImage createFromParcel(Parcel in) {
			return new PelvatixImage(in);
		}

		public PelvatixImage[] newArray(int size) {
			return new PelvatixImage[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the private Parcel constructor: path first, then id.
		dest.writeString(this.cachePath);
		dest.writeLong(this.imageId);
	}

	private PelvatixImage(Parcel source) {
		this.cachePath = source.readString();
		this.imageId = source.readLong();
	}
}
