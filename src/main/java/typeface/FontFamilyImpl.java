/*
 * Builds Typeface objects with the platform Font and FontFamily builders from three sources:
 * font-family resource entries, font files reached by content URI, and a single font resource.
 * Each family method turns every entry it can load into a Font, skips entries that fail with an
 * IOException, returns null if none loaded, and otherwise wraps the family in a
 * CustomFallbackBuilder with a weight and slant taken from the style flags. Any exception ends in
 * a null result instead of being thrown.
 */
package typeface;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.provider.FontsContractCompat;

public class FontFamilyImpl extends TypefaceProvider {

    @Override
    public Typeface createFromFontFamily(Context context, FontResourcesParserCompat.FontFamilyFilesResourceEntry request, Resources resources, int style) {
        Typeface typeface = null;
        try {
            FontFamily.Builder familyBuilder = null;

            FontResourcesParserCompat.FontFileResourceEntry[] fonts = request.getEntries();

            for (FontResourcesParserCompat.FontFileResourceEntry font : fonts) {
                try {
                    Font nativeFont = new Font.Builder(resources, font.getResourceId())
                            .setWeight(font.getWeight())
                            .setSlant(font.isItalic() ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)
                            .setTtcIndex(font.getTtcIndex())
                            .setFontVariationSettings(font.getVariationSettings())
                            .build();

                    // FontFamily.Builder needs one font to be constructed, so the first loaded
                    // font seeds it and later ones are added; addFont rejects a second font with
                    // the same style by an IllegalArgumentException, which the outer catch turns
                    // into null.
                    if (familyBuilder == null)
                        familyBuilder = new FontFamily.Builder(nativeFont);
                    else
                        familyBuilder.addFont(nativeFont);
                } catch (IOException ignore) {}
            }

            // Null when nothing loaded, e.g. an empty entry array or entries whose files all
            // failed.
            if (familyBuilder == null)
                return null;

            // Only the BOLD and ITALIC bits matter: style 3 gives weight 700 with italic slant,
            // style 0 gives 400 upright. The fallback builder matches this requested style against
            // the fonts of the family.
            FontStyle fontStyle = new FontStyle(
                    (style & Typeface.BOLD) != 0 ? FontStyle.FONT_WEIGHT_BOLD : FontStyle.FONT_WEIGHT_NORMAL,
                    (style & Typeface.ITALIC) != 0 ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT);

            Typeface.CustomFallbackBuilder builder = new Typeface.CustomFallbackBuilder(familyBuilder.build());
            typeface = builder.setStyle(fontStyle).build();
        } catch (Exception ignored) {
        }
        return typeface;
    }

    @Override
    public Typeface createFromFontInfo(Context context, CancellationSignal cancellationSignal, FontsContractCompat.FontInfo[] fonts, int style) {
        ContentResolver resolver = context.getContentResolver();
        try {
            FontFamily.Builder familyBuilder = null;
            for (FontsContractCompat.FontInfo font : fonts) {
                // try-with-resources closes each descriptor when its iteration ends; a null
                // descriptor or a failed open skips only that font.
                try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(font.getUri(), "r", cancellationSignal)) {
                    if(pfd == null) continue;
                    Font nativeFont = new Font.Builder(pfd)
                            .setWeight(font.getWeight())
                            .setSlant(font.isItalic() ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)
                            .setTtcIndex(font.getTtcIndex())
                            .build();

                    if (familyBuilder == null)
                        familyBuilder = new FontFamily.Builder(nativeFont);
                    else
                        familyBuilder.addFont(nativeFont);
                } catch (IOException ignored) {}
            }

            if (familyBuilder == null)
                return null;

            FontStyle fontStyle = new FontStyle(
                    (style & Typeface.BOLD) != 0 ? FontStyle.FONT_WEIGHT_BOLD : FontStyle.FONT_WEIGHT_NORMAL,
                    (style & Typeface.ITALIC) != 0 ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT);

            Typeface.CustomFallbackBuilder builder = new Typeface.CustomFallbackBuilder(familyBuilder.build());
            return builder.setStyle(fontStyle).build();
        } catch (Exception ignored) {

        }
        return null;
    }

    @Override
    public Typeface createFromResource(Context context, Resources resources, int id, String path, int style) {
        try {
            // The fallback style comes from the built font's own getStyle, not from the caller's
            // style flags.
            Font font = new Font.Builder(resources, id).build();
            FontFamily family = new FontFamily.Builder(font).build();
            return new Typeface.CustomFallbackBuilder(family).setStyle(font.getStyle()).build();
        } catch (Exception ignored) {}
        return null;
    }
}
