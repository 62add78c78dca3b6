package typeface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import java.util.concurrent.ConcurrentHashMap;

import fontloader.f_2;

class TypefaceProvider {

    @SuppressLint("BanConcurrentHashMap")
    private ConcurrentHashMap<Long, t.a_2.b_2> cachedFamilies = new ConcurrentHashMap<>();

    public Typeface createFromFontFamily(Context context, t.a_2.b_2 request, Resources resources, int style) {
        // throw null raises NullPointerException, so every method here must be overridden, as
        // FontFamilyImpl does.
        throw null;
    }

    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, f_2.b_2[] fonts, int style) {
        throw null;
    }

    public Typeface createFromResource(Context context, Resources resources, int id, String path, int style) {
        throw null;
    }
}
