package app.bitmap;

import android.graphics.Bitmap;

import navigation.NavigationHelper;
import data.Cliente;

public interface BitmapProcessor {
    void process(Bitmap bitmap, NavigationHelper helper, Cliente client);
}
