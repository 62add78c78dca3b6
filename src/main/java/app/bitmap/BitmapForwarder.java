package app.bitmap;

import android.graphics.Bitmap;

import navigation.NavigationHelper;
import data.Cliente;

public final class BitmapForwarder implements BitmapProcessor {

    @Override
    public void process(Bitmap bitmap, NavigationHelper helper, Cliente client) {
        helper.render(bitmap);
    }

}
