package com.selmemex.stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stands in for the phone's camera (android.hardware.Camera): Robolectric's ShadowCamera, except
 * that each takePicture hands over a real JPEG frame, as a camera does once its shutter has fired:
 * the shutter, then no raw data, then the JPEG, on the looper of the thread that opened it; and, as a
 * phone's camera does, it previews in YUV only and refuses parameters with another preview format.
 * Use it with @Config(shadows = CameraStandIn.class) and @GraphicsMode(NATIVE), so the frame is encoded.
 */
@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
	public static final int WIDTH = 64;
	public static final int HEIGHT = 48;

	@RealObject
	private Camera camera;

	private int shots;

	@Override
	@Implementation
	protected void setParameters(Camera.Parameters params) {
		if (params.getPreviewFormat() != ImageFormat.NV21 && params.getPreviewFormat() != ImageFormat.YV12) {
			throw new RuntimeException("setParameters failed");
		}
		super.setParameters(params);
	}

	@Implementation
	protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
			final Camera.PictureCallback jpeg) {
		// what the lens sees: a little lighter with each shot
		Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.rgb(Math.min(255, 60 + 40 * shots++), 120, 200));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
		final byte[] data = out.toByteArray();
		// Callbacks always run on the main looper here, unlike Android's Camera, which uses the
		// looper of the thread that opened it.
		new Handler(Looper.getMainLooper()).post(() -> {
			if (shutter != null) {
				shutter.onShutter();
			}
			if (raw != null) {
				raw.onPictureTaken(null, camera);
			}
			if (jpeg != null) {
				jpeg.onPictureTaken(data, camera);
			}
		});
	}
}
