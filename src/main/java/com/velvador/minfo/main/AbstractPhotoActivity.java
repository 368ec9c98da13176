package com.velvador.minfo.main;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.velvador.minfo.R;

import java.io.InputStream;

import app.support.AppHelper;

/**
 * Base of the screens that take a table icon from a picture: showPickDialog lets the person pick
 * one from the gallery or take one with the camera, the picture is cropped to a square, written to
 * getFilePath() and handed to picCallback, which owns (and recycles) the bitmap.
 */
public abstract class AbstractPhotoActivity extends AbstractActivity {

	private static final int REQ_4_GALLERY = 9101;

	private static final int REQ_4_CAMERA = 9102;

	private static final int REQ_4_CAMERA_PERMISSION = 9103;

	/** Largest side of a kept picture: it only becomes an icon. */
	private static final int PICTURE_SIZE = 256;

	/** The picked picture, already written to getFilePath(). */
	protected abstract void picCallback(Bitmap bitmap);

	/** Where the picked picture is written. */
	protected abstract String getFilePath();

	protected void showPickDialog(int titleResId) {
		String[] choices = { getString(R.string.tables_pick_gallery), getString(R.string.tables_pick_camera) };
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(titleResId)
				.setItems(choices, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
							pick.setType("image/*");
							startPicker(pick, REQ_4_GALLERY);
						} else {
							takePhoto();
						}
					}
				}).setNegativeButton(R.string.cancel, null).create();
		dialog.show();
		AppHelper.styleDialog(dialog);
	}

	private void takePhoto() {
		// The manifest asks for CAMERA, so the camera app may only be started once it is granted.
		if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, REQ_4_CAMERA_PERMISSION);
			return;
		}
		startPicker(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQ_4_CAMERA);
	}

	private void startPicker(Intent intent, int requestCode) {
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, R.string.tables_pick_failed, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, perms, grantResults);
		if (requestCode == REQ_4_CAMERA_PERMISSION && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			takePhoto();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode != REQ_4_GALLERY && requestCode != REQ_4_CAMERA) || resultCode != RESULT_OK
				|| data == null) {
			return;
		}
		Bitmap picture = null;
		if (requestCode == REQ_4_GALLERY && data.getData() != null) {
			picture = decodePicture(data.getData());
		} else if (requestCode == REQ_4_CAMERA && data.getExtras() != null) {
			// Without EXTRA_OUTPUT the camera app returns a small picture, enough for an icon.
			picture = (Bitmap) data.getExtras().get("data");
		}
		if (picture == null) {
			Toast.makeText(this, R.string.tables_pick_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		Bitmap square = cropSquare(picture);
		AppHelper.saveBitmapToFile(square, getFilePath());
		picCallback(square);
	}

	private Bitmap decodePicture(Uri uri) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = 1;
			while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= PICTURE_SIZE) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	/** The centre square of the picture, at most PICTURE_SIZE wide; the source is recycled. */
	private Bitmap cropSquare(Bitmap picture) {
		int side = Math.min(picture.getWidth(), picture.getHeight());
		Bitmap square = Bitmap.createBitmap(picture, (picture.getWidth() - side) / 2,
				(picture.getHeight() - side) / 2, side, side);
		if (side > PICTURE_SIZE) {
			Bitmap scaled = Bitmap.createScaledBitmap(square, PICTURE_SIZE, PICTURE_SIZE, true);
			if (scaled != square) {
				square.recycle();
			}
			square = scaled;
		}
		if (square != picture) {
			picture.recycle();
		}
		return square;
	}
}
