/*
 * Base type for the typeface builders used by TypefaceCompat: each of its three create methods
 * throws a NullPointerException through throw null, so a typeface only comes from a subclass that
 * overrides them, such as FontFamilyImpl.
 */
package typeface;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import java.util.concurrent.ConcurrentHashMap;

import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.provider.FontsContractCompat;

class TypefaceProvider {

    /**
     * A concurrent map allows access from several threads with no outside locking.
     */
    @SuppressLint("BanConcurrentHashMap")
    private ConcurrentHashMap<Long, FontResourcesParserCompat.FontFamilyFilesResourceEntry> cachedFamilies = new ConcurrentHashMap<>();

    public Typeface createFromFontFamily(Context context, FontResourcesParserCompat.FontFamilyFilesResourceEntry request, Resources resources, int style) {
        throw null;
    }

    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, FontsContractCompat.FontInfo[] fonts, int style) {
        throw null;
    }

    public Typeface createFromResource(Context context, Resources resources, int id, String path, int style) {
        throw null;
    }
}
