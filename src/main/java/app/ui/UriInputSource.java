/*
 * Opens the image's content Uri through the activity's content resolver. Each open call returns a
 * new stream that the caller must close, a missing target surfaces as FileNotFoundException, and
 * both modes behave the same.
 */
package app.ui;

import android.net.Uri;

import art.lazying.echomind.MainActivity;

import java.io.FileNotFoundException;
import java.io.InputStream;

public final class UriInputSource implements InputSource, StreamSource {
        public final int mode;
        public final MainActivity activity; public final Image image;

        public UriInputSource(MainActivity activity, Image image, int mode){this.mode=mode;this.activity=activity;this.image=image;}

        @Override
        public final InputStream open()throws FileNotFoundException{
            switch(mode){
            case 1:
                return activity.getContentResolver().openInputStream((Uri)image.uri);
            default:
                return activity.getContentResolver().openInputStream((Uri)image.uri);
            }
        }
    }
