package com.example.thinkpad.jlhsapp;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** The phone's camera: a picture taken is the JPEG the tester holds up to it (Robolectric's hands over empty bytes). */
@Implements(Camera.class)
public class PhotoCamera extends ShadowCamera {
    static byte[] jpeg = new byte[0];

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback picture) {
        picture.onPictureTaken(jpeg.clone(), null);
    }
}
