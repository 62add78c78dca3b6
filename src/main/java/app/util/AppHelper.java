/*
 * Static helpers for an Android sales app. They resolve folders under a storage root that
 * prepareStorageDir writes into shared preferences and getAppDirectory later reads. They format
 * and parse Brazilian postal codes, CPF/CNPJ numbers, phones, money, dates and numbers. They check
 * licenses, server URLs and APK updates through remote clients, then store the outcome in
 * preferences. Most members read or write the one SharedPreferences instance from AFVApplication,
 * so their results depend on preference keys set by other members here, and path helpers give
 * usable paths only after prepareStorageDir has stored a readable, writable root.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.TextViewCompat;

import br.newm.afvconsorcio.R;
import br.newm.afvconsorcio.app.AFVApplication;
import br.newm.afvconsorcio.app.HomeActivity;
import br.newm.afvconsorcio.model.Identificavel;
import br.newm.afvconsorcio.model.LicenseModel;

import com.google.android.gms.common.util.ArrayUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import db.AppDatabase;
import json.JsonException;
import json.JsonObject;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import app.license.LicenseApiClient;
import app.license.LicenseServerClient;
import app.store.AppDataStore;
import app.sync.AuthService;
import app.sync.Result;
import app.sync.WebService;
import app.ui.ToastUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract and holding only static members, so it is used through the class name and
 * never instantiated itself.
 */
public abstract class AppHelper {

    /**
     * TAG padrão para nomear os logs do App
     */
    private static final String logTag = "i";

    /**
     * Guards checkDataSyncNotification: a call that cannot take it returns at once without doing
     * anything, and the holder always releases it in a finally block, including on early returns.
     */
    private static BinarySemaphore syncGuard = new BinarySemaphore();

    /**
     * Resolves through the application context, so it works from background threads and code with
     * no Activity at hand.
     */
    public static String getStringRes(int resId) {
        return AFVApplication.getContext().getResources().getString(resId);
    }

    /**
     * Goes through getAppDirectory and therefore buildSubPath: the temp folder is created if
     * missing, and if a directory already sits at the exact foto.jpg path it is deleted
     * recursively, so the returned path points at a free location.
     */
    public static String getPhotoPath() {
        return getTempPath("foto.jpg");
    }

    /**
     * The path argument is the sub-path under the temp folder, and the result is neither created
     * nor checked as a file.
     */
    public static String getTempPath(String path) {
        return getAppDirectory("temp", path);
    }

    /**
     * isDebugMode always returns false here, so the second key is the one actually read. An unset
     * key yields 0.
     */
    public static int getSyncIntervalMinutes() {
        return AFVApplication.getPreferences().getInt(isDebugMode() ? "adf2803dc7c6bcdfc0f55e2ef7d5fba3" : "48de0a2d85eba0f7ca1637b6f966025c", 0);
    }

    /**
     * Compares the installed versionName with the server's "nome_versao", both run through
     * AppDatabase.parseVersion. It returns true only when the server is newer and no downloaded
     * APK is present yet. When the newer APK already sits in the storage root, it marks it for
     * installation and returns false, so callers skip downloading again.
     */
    public static boolean isUpdateAvailable(Context context) {
        boolean result = false;
        try {
            LicenseServerClient licenseServerClient = new LicenseServerClient();
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            String versionName = packageInfo.versionName;
            int currentVersion = AppDatabase.parseVersion(versionName);
            SharedPreferences preferences = AFVApplication.getPreferences();
            // The stored license id, or 0 when unset, is what the version request is made for.
            int idLicenca = preferences.getInt("ca54c22d20f7668526ed070fc12550b4", 0);
            JSONObject jsonRetorno = licenseServerClient.fetchApkVersion(idLicenca, context);
            // A null reply leaves result false, so a failed request looks the same as "no update".
            if (jsonRetorno != null) {
                String nomeVersao = jsonRetorno.getString("nome_versao");
                int novaVersao = AppDatabase.parseVersion(nomeVersao);
                if (novaVersao > currentVersion) {
                    result = true;
                    SharedPreferences.Editor edit = preferences.edit();
                    edit.apply();
                }
            }
            if (result) {
                // Builds the APK paths from the raw preference value rather than getAppDirectory,
                // which avoids buildSubPath creating the APK folder or deleting an existing
                // directory there during a mere check.
                if (new File(preferences.getString("58d3665f407399b4e759fbe286644b92", "") + "/APK").exists()) {
                    if (new File(preferences.getString("58d3665f407399b4e759fbe286644b92", "") + "/APK/APPAFV.apk").exists()) {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putString("488cf70657a3db3fb409c7875c0ae2db", "atualizar");
                        editor.apply();

                        // APK already downloaded: it is only flagged for installation
                        return false;
                    }

                }
            }
        } catch (PackageManager.NameNotFoundException | JSONException e4) {
            // Both caught exceptions can only be thrown before result turns true (package lookup,
            // or a missing "nome_versao"), so these paths return false.
            Log.e(logTag, "", e4);
        }

        return result;
    }

    /**
     * True only when tb_permissao has at least one row whose permissao equals the key. The key is
     * passed as a bound argument, so quotes in it need no escaping. A null cursor counts as no
     * permission.
     */
    public static boolean hasPermission(String chave) {
        final Cursor cursor = AppDatabase.getDatabase()
                .rawQuery("SELECT * FROM tb_permissao WHERE permissao = ?", new String[]{chave});
        if (cursor != null) {
            boolean temPermissao = cursor.moveToFirst();
            cursor.close();
            if (temPermissao) {
                return true;
            }
        }

        return false;

    }

    /**
     * Always uses internal app storage: the folder is the afv_arquivos string resource under
     * getFilesDir(). It stores that folder's absolute path under the key that getAppDirectory
     * reads, or an empty string when the folder cannot be both read and written. commit() is
     * synchronous, so path helpers called right after see the new root.
     */
    @SuppressLint({"CommitPrefEdits", "ApplySharedPref"})
    public static boolean prepareStorageDir() {
        SharedPreferences.Editor editor = AFVApplication.getPreferences().edit();
        Context context = AFVApplication.getContext();
        String directoryName = getStringRes(R.string.afv_arquivos);
        boolean isSdPresent = Environment.getExternalStorageState().equals("mounted");
        File appDir = new File(context.getFilesDir(), directoryName);

        if (!appDir.exists()) {
            appDir.mkdirs();
        }

        boolean canAccess = appDir.canRead() && appDir.canWrite();
        editor.putString("58d3665f407399b4e759fbe286644b92", canAccess ? appDir.getAbsolutePath() : "");
        editor.commit();
        return canAccess;
    }

    /**
     * Inicialização do Cache de Imagens, com o proposito de tornar mais rápido o processamento dos imagens e
     * diminuir o processamento, memória, dados etc na aplicação.
     */
    public static void loadImageCache() {
        // Does nothing when no connection is saved, leaving ImageLoader uninitialised. The cache
        // folder name is "cache_" plus the client's CNPJ/CPF, appended with no separator to the
        // images folder path. That whole path is placed under external storage when it is mounted,
        // otherwise the app cache directory is used instead.
        LicenseModel licenseModel = AppDataStore.getConexao();
        if (licenseModel != null) {
            String booleanPrefValue = licenseModel.getCnpj_cpf_cliente();
            String imageDirKey = "cache_" + booleanPrefValue;
            String directory = getDirectory("imagens") + imageDirKey;
            Context context = AFVApplication.getContext();
            File cacheDir;
            if (Environment.getExternalStorageState().equals("mounted")) {
                cacheDir = new File(Environment.getExternalStorageDirectory(), directory);
            } else {
                cacheDir = context.getCacheDir();
            }

            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            // One builder is shared by the downloader below, and build() is called per image
            // request.
            OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();

            ImageLoaderConfiguration imageLoaderConfiguration = new ImageLoaderConfiguration.Builder(context)
                    .imageDownloader(new ImageDownloader() {
                        @Override
                        public InputStream getStream(String imageUri, Object extra)
                                throws IOException {
                            InputStream inputStream;

                            // file: URIs are opened from disk. All others are fetched
                            // synchronously with OkHttp on the loader's download thread, sending
                            // WebService.sessionCookie so images behind a login session can be
                            // read. The response body stream is handed to the loader, which reads
                            // it.
                            if (imageUri.startsWith("file")) {
                                inputStream = new FileInputStream(new File(URI.create(imageUri)));
                            } else {
                                Request.Builder requestBuilder = new Request.Builder()
                                        .url(imageUri);
                                requestBuilder.addHeader("Cookie", WebService.sessionCookie);
                                Request request = requestBuilder.build();
                                Call call = httpClientBuilder.build()
                                        .newCall(request);

                                Response response = call.execute();
                                inputStream = response.body().byteStream();
                            }
                            Log.d("ImageLoader", imageUri);
                            return inputStream;
                        }

                    })
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCache(new UnlimitedDiskCache(cacheDir, null, new FileNameGenerator() {
                        FileNameGenerator generator;

                        {
                            // Fallback naming for URIs without an id parameter, run through the
                            // hash-code generator.
                            generator = new HashCodeFileNameGenerator();
                        }

                        @Override
                        public String generate(String imageUri) {
                            if (imageUri.contains("?id=")) {
                                String uriMediaId;

                                uriMediaId = imageUri.substring(imageUri.indexOf("?id=") + 1);

                                if (uriMediaId.contains("&")) {
                                    uriMediaId = uriMediaId.substring(0, uriMediaId.indexOf("&"));
                                }

                                return uriMediaId + (imageUri.contains("thumb") ? "_thumb" : "");
                            }

                            // Other URIs get a "url_" prefix, so their hash-based names cannot
                            // collide with the id-based names above.
                            return "url_" + generator.generate(imageUri);
                        }
                    }))
                    .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                            .cacheInMemory(false)
                            .cacheOnDisk(true)
                            .build())
                    .build();
            // The display options keep decoded images off the memory cache and only on disk, and
            // IN_SAMPLE_INT scales large images down by integer factors while decoding.
            ImageLoader.getInstance().init(imageLoaderConfiguration);
        }
    }


    /**
     * Creates two channels: "default" with high importance, which checkDataSyncNotification posts
     * to, and "default2" with low importance. Creating a channel id that already exists does not
     * add a duplicate, so calling this on every start is harmless.
     */
    public static void createNotificationChannels() {
        NotificationManager notificationManager = (NotificationManager) AFVApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel channel = new NotificationChannel("default", "Notificações", NotificationManager.IMPORTANCE_HIGH);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }

        NotificationChannel channel2 = new NotificationChannel("default2", "name2", NotificationManager.IMPORTANCE_LOW);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel2);
        }
    }


    /**
     * pos must be between 0 and str.length(), otherwise substring throws. For example,
     * insertAt("12345678", "-", 5) gives "12345-678".
     */
    public static String insertAt(String str, String insertStr, int pos) {
        return str.substring(0, pos) + insertStr + str.substring(pos);
    }

    /**
     * Work runs on a new thread: the database and preferences are backed up first, so data is
     * saved before the installer replaces the app. The intent then points at APPAFV.apk through
     * the FileProvider authority "<package>.provider". Any exception, such as a missing APK or
     * provider setup, is only logged, and then no installer opens.
     */
    public static void startApkInstall(final Context context) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {

                    BackupUtils.backupDatabase("bancodedados_principal_atual_backup");
                    BackupUtils.backupPreferences("prefs_backup");


                    File file = new File(getAppDirectory("APK", "APPAFV.apk"));
                    Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);


                    Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    install.setData(uri);
                    // setFlags replaces all earlier flags, leaving only the read grant on the
                    // content URI.
                    install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


                    // Grants read access explicitly to every activity that can handle the install
                    // intent, in addition to the intent flag, so whichever installer is picked can
                    // open the URI.
                    List<ResolveInfo> resInfoList = context.getPackageManager()
                            .queryIntentActivities(install, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        context.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    // The call runs from the worker thread with whatever context was passed in.
                    context.startActivity(install);
                } catch (Exception e) {
                    Log.e(logTag, "Upgrade Version", e);
                }
            }
        };
        thread.start();

    }

    /**
     * Always true, which makes isSecondaryFlavor, isSellerMode and isDirectMode always false.
     */
    public static boolean isEnabled() {
        return true;
    }

    /**
     * True when any network reports itself connected.
     */
    public static boolean hasNetwork() {
        return getActiveNetworkInfo() != null;
    }

    /**
     * Because nullToEmpty maps them to "", null and the literal text "null" count as blank, just
     * like whitespace-only strings. For example, isBlank("null") is true.
     */
    public static boolean isBlank(String val) {
        return nullToEmpty(val).trim().isEmpty();
    }

    /**
     * Always false, so every debug-only branch keyed on it is skipped.
     */
    public static boolean isDebugMode() {
        return false;
    }

    /**
     * The app's other flavour (the second "flavor" value AuthService sends at login), the
     * complement of isEnabled().
     */
    public static boolean isSecondaryFlavor() {
        return !isEnabled();
    }

    /**
     * Sales by the flavour's own sellers ("Ass. Vendedor"), with no partner e-mail: the secondary
     * flavour.
     */
    public static boolean isSellerMode() {
        return isSecondaryFlavor();
    }

    /**
     * Direct sales with no partner e-mail and no token login: the secondary flavour.
     */
    public static boolean isDirectMode() {
        return isSecondaryFlavor();
    }

    /**
     * Rejects null and empty input before the platform e-mail pattern runs, which must match the
     * whole text.
     */
    public static boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Strips formatting, then masks. For example, "01310100" becomes "01310-100". A short input
     * stops after its last digit and the literal after it: "01310" gives "01310-".
     */
    public static String formatCep(String value) {
        String pattern = "#####-###";
        value = removeFormatting(value);
        return applyMask(value, pattern);
    }

    /**
     * Only 12 to 14 characters after stripping get the CNPJ mask. CPF-length input (11 or fewer)
     * and anything longer than 14 come back stripped. For example, "11222333000181" gives
     * "11.222.333/0001-81". value must not be null: removeFormatting passes null through and
     * length() then throws.
     */
    public static String formatCnpj(String value) {
        String editado = removeFormatting(value);
        if (editado.length() <= 11 || editado.length() > 14) {
            return editado;
        }

        String pattern = "##.###.###/####-##";
        editado = applyMask(value, pattern);

        return editado;
    }

    /**
     * Inputs with fewer than 11 characters come back stripped. From 11 on, the mask takes the
     * first 11 characters and drops the rest. For example, "12345678901" gives "123.456.789-01". A
     * null value throws, as in formatCnpj.
     */
    public static String formatCpf(String value) {
        String editado = removeFormatting(value);
        // se for cpf
        if (editado.length() < 11) {
            return editado;
        }

        String pattern = "###.###.###-##";
        editado = applyMask(value, pattern);

        return editado;
    }

    /**
     * Walks the pattern: non-'#' characters are copied literally, and each '#' takes the next
     * character of the stripped value. Running out of value throws inside charAt, and the catch
     * returns the text built so far. For example, "12345" with "#####-###" gives "12345-", and an
     * empty value gives "" because the first literal is skipped when the value is empty.
     */
    public static String applyMask(String value, String pattern) {
        String saida = "";
        int i = 0;
        value = removeFormatting(value);
        for (char m : pattern.toCharArray()) {
            if (m != '#' && value.length() > 0) {
                saida = saida + m;
                continue;
            }
            try {
                saida = saida + value.charAt(i);
            } catch (Exception e) {
                return saida;
            }
            i++;
        }

        return saida;
    }

    /**
     * 10 or fewer characters after stripping use the landline mask, exactly 11 the mobile mask,
     * and longer input comes back stripped. For example, "11987654321" gives "(11) 98765-4321" and
     * "1133334444" gives "(11) 3333-4444".
     */
    public static String formatPhone(String value) {
        String pattern;
        String formatted;
        if (removeFormatting(value).length() <= 10) {
            pattern = "(##) ####-####";
        } else if (removeFormatting(value).length() > 10
                && removeFormatting(value).length() <= 11) {
            pattern = "(##) #####-####";
        } else {
            return removeFormatting(value);
        }

        formatted = applyMask(value, pattern);
        return formatted;
    }

    /**
     * The digest algorithm name is Base64-decoded from a literal at run time. The digest is read
     * as an unsigned BigInteger and printed as lowercase hex zero-padded to 32 digits. The input
     * is encoded with the platform default charset, which is UTF-8 on Android. The method returns
     * null when the algorithm is unavailable.
     */
    private static String md5Hash(String valor) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance(new String(Base64.decode("TUQ1", 0)));
            md.update(valor.getBytes());
            return String.format("%032x", new BigInteger(1, md.digest()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static double parseDoubleOrZero(String str) {
        // Shorthand for a default of 0, so unparseable text and a real "0" give the same result.
        return parseDoubleOrDefault(str, 0);
    }

    /**
     * Leading and trailing spaces are trimmed before parsing, and text that does not parse gives
     * defaultValue. A null str is not caught: trim() throws NullPointerException.
     */
    public static double parseDoubleOrDefault(String str, double defaultValue) {
        double parsed = defaultValue;
        try {
            parsed = Double.parseDouble(str.trim());
        } catch (NumberFormatException e) {
            // do nothing
        }
        return parsed;
    }

    /**
     * Changes the map in place. When "_" is present it must be a String. Its characters are
     * reordered as even indexes first, then odd: "abcdef" becomes "ace" + "bdf" = "acebdf". It
     * then adds "_k", a hash of a fixed prefix plus the device's local "yy-MM-dd-HH" time, so the
     * value changes every hour and follows the device clock and time zone. Finally it adds fixed
     * "origem" and "flavor" entries.
     */
    public static void buildRequestParams(Map<String, Object> map) {
        int i;
        String valor;
        String impar = "";
        String par = "";
        valor = (String) map.get("_");
        if (valor != null) {
            for (i = 0; i < valor.length(); i++) {
                if (i % 2 == 0) {
                    par += valor.charAt(i);
                } else {
                    impar += valor.charAt(i);
                }
            }
            map.put("_", par + impar);
        }

        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd-HH", Locale.US);


        String dataFormatada = dateFormat.format(new Date());
        String chave = "SECRET_PLACEHOLDER" + dataFormatada;
        valor = md5Hash(chave);
        map.put("_k", valor);
        map.put("origem", "app");
        valor = "Exemplo";
        map.put("flavor", valor);
    }

    /**
     * Each listed accented letter becomes its plain ASCII form, and all other characters pass
     * through. For example, "Ação" becomes "Acao". A null value throws.
     */
    public static String removeAccents(String value) {

        value = value.replaceAll("[ÂÀÁÄÃ]", "A");
        value = value.replaceAll("[âãàáä]", "a");

        value = value.replaceAll("[ÊÈÉË]", "E");
        value = value.replaceAll("[êèéë]", "e");

        value = value.replaceAll("[ÎÍÌÏ]", "I");
        value = value.replaceAll("[îíìï]", "i");

        value = value.replaceAll("[ÔÕÒÓÖ]", "O");
        value = value.replaceAll("[ôõòóö]", "o");

        value = value.replaceAll("[ÛÙÚÜ]", "U");
        value = value.replaceAll("[ûúùü]", "u");

        value = value.replaceAll("Ç", "C");
        value = value.replaceAll("ç", "c");

        value = value.replaceAll("[ýÿ]", "y");
        value = value.replaceAll("Ý", "Y");

        value = value.replaceAll("ñ", "n");
        value = value.replaceAll("Ñ", "N");

        return value;
    }

    /**
     * Reads a PEM public key from raw/afv_rsa, drops its first and last lines, and Base64-decodes
     * the rest as an X.509 key. It encrypts with RSA-OAEP, using SHA-256 for both the digest and
     * MGF1. Any failure is reported to Crashlytics and the input is returned unchanged, so a
     * caller cannot tell ciphertext from plaintext by type.
     */
    public static String encryptRsa(String value) {
        String publicKey = "";

        try {
            publicKey = IOUtils.toString(
                    AFVApplication.getContext().getResources().openRawResource(R.raw.afv_rsa),
                    StandardCharsets.UTF_8
            );

            // split drops the trailing empty string after a final newline, so the last element is
            // still the closing marker line that the loop skips.
            String[] publicKeyLines = publicKey.split("\n");

            publicKey = "";

            for (int i = 1; i < publicKeyLines.length - 1; i++) {
                publicKey += publicKeyLines[i];
            }

            byte[] pubKeyBytes = Base64.decode(publicKey.getBytes(), 0);

            // generate public key
            X509EncodedKeySpec spec = new X509EncodedKeySpec(pubKeyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey pk = kf.generatePublic(spec);

            // encrypt the message
            Cipher encryptCipher = Cipher.getInstance("RSA/ECB/OAEPPadding");
            OAEPParameterSpec oaepParams = new OAEPParameterSpec(
                    "SHA-256",
                    "MGF1",
                    new MGF1ParameterSpec("SHA-256"),
                    PSource.PSpecified.DEFAULT
            );
            encryptCipher.init(Cipher.ENCRYPT_MODE, pk, oaepParams);

            byte[] secretMessageBytes = value.getBytes();
            // OAEP with SHA-256 limits the input to the key size in bytes minus 66. With a
            // 2048-bit key that is 256 - 66 = 190 bytes, and longer values throw here and fall
            // back to the plain input.
            byte[] encryptedMessageBytes = encryptCipher.doFinal(secretMessageBytes);

            // Base64.DEFAULT output contains line breaks.
            return Base64.encodeToString(encryptedMessageBytes, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().log(e.getMessage());
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return value;
    }

    /**
     * Accents are removed first, then the listed punctuation is deleted. Spaces, underscores, '&',
     * '?', ':' and ';' are kept. For example, "São Paulo (SP)" becomes "Sao Paulo SP".
     */
    public static String stripSpecialChars(String src) {
        src = removeAccents(src);
        src = src.replaceAll("[-+=*%$#@!'\"<>(){}\\\\.,|/]", "");
        return src;
    }

    /**
     * Removes only the keys in the fixed list that are currently stored. The list includes the
     * license-id key read by isUpdateAvailable, the user-name key shown in
     * showChangePasswordDialog, and the key checkLicense removes on a multi-device error. It then
     * clears the saved connection and the sync dates.
     */
    public static void clearLegacyPrefs() {
        SharedPreferences preferences = AFVApplication.getPreferences();
        SharedPreferences.Editor editor = preferences.edit();

        String[] oldPrefNames = {
                "29275abebd0118445cac2dac62cf4ff3",
                "3e1a20cd03ef6b2d642003b8e8b10996",
                "d6323046eda898ffdd93545167c8ad6b",
                "18ae9c3acb3f14b9881961099173967d",
                "609c3e493bcfe352e9eff197c603d21f",
                "e3928a3bc4be46516aa33a79bbdfdb08",
                "ca54c22d20f7668526ed070fc12550b4",
        };

        for (String prefName : preferences.getAll().keySet()) {
            if (!isBlank(prefName) && ArrayUtils.contains(oldPrefNames, prefName)) {
                editor.remove(prefName);
            }
        }
        editor.apply();

        AppDataStore.clearConexao();
        WebService.clearSyncDates();
    }

    /**
     * Joins base, directory and sub-path, and creates base/directory if it is missing. The
     * sub-path itself is never created. When the directory already existed and a sub-path is
     * given, an existing directory at the full path is deleted recursively, and a failure there is
     * only printed. A regular file at that path is left alone. For example, "/r" + "APK" +
     * "APPAFV.apk" gives "/r/APK/APPAFV.apk".
     */
    private static String buildSubPath(String basePath, String directoryName, String subDirectoryName) {
        directoryName = nullToEmpty(directoryName);
        subDirectoryName = nullToEmpty(subDirectoryName);

        String directory = joinPath(basePath, directoryName);
        String fullPath = joinPath(directory, subDirectoryName);

        final File path = new File(directory);

        if (!path.exists()) {
            path.mkdirs();
        } else if (!subDirectoryName.isEmpty()) {
            File subDir = new File(fullPath);

            if (subDir.isDirectory()) {
                try {
                    FileUtils.deleteDirectory(subDir);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return fullPath;
    }

    /**
     * A "/" is added only when neither side provides one, and null or "null" count as empty. For
     * example, ("/a", "b") gives "/a/b" and ("/a/", "/b") gives "/a//b". An empty path2 returns
     * path1 unchanged.
     */
    private static String joinPath(String path1, String path2) {
        path1 = nullToEmpty(path1);
        path2 = nullToEmpty(path2);

        if (path2.isEmpty()) {
            return path1;
        }

        if (!path1.endsWith("/") && !path2.startsWith("/")) {
            path1 += "/";
        }

        return path1 + path2;
    }

    public static void setViewBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Opens a dialog that cannot be cancelled, titled with the stored user name. OK disables the
     * controls and, on a worker thread, first finds a reachable server, then logs in with the
     * typed password through AuthService.doLogin. Results are posted back to the UI thread. An
     * empty password shows a toast and re-enables the controls at once, with no thread started.
     */
    public static void showChangePasswordDialog(final Context context) {
        final Dialog dialog = new Dialog(context, R.style.customDialog);
        dialog.setContentView(R.layout.dialog_atualizar_senha);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        final Button okButton = dialog.findViewById(R.id.dialog_atualizar_senha_btn_ok);
        final TextView userTitle = dialog.findViewById(R.id.dialog_atualizar_senha_txt_titulo_usuario);
        final EditText newPasswordField = dialog.findViewById(R.id.dialog_atualizar_senha_txt_nova_senha);
        final LinearLayout progressLayout = dialog.findViewById(R.id.dialog_email_linear_progresso);
        final Button closeButton = dialog.findViewById(R.id.dialog_atualizar_senha_btn_fechar);
        String uName;

        uName = AFVApplication.getPreferences().getString("18ae9c3acb3f14b9881961099173967d", "");

        final String userName = uName;
        userTitle.setText(userName);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String newPassword = newPasswordField.getText().toString();
                newPasswordField.setEnabled(false);
                closeButton.setEnabled(false);
                okButton.setEnabled(false);

                if (!newPassword.isEmpty()) {
                    progressLayout.setVisibility(View.VISIBLE);

                    // Created inside onClick, which runs on the main thread, so the posted
                    // runnables update views on that thread.
                    final Handler handler = new Handler();

                    new Thread() {
                        @Override
                        public void run() {
                            // Also stores the reachable server URL in preferences before the login
                            // uses it. A missing saved connection makes it return false, which
                            // shows "Servidor indisponível".
                            boolean serverOK = checkServerAvailable(AppDataStore.getConexao());

                            if (serverOK) {
                                final Result result = AuthService.doLogin(userName, newPassword);

                                if (!result.isSuccess()) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            newPasswordField.setError(result.getMessage());

                                            ToastUtils.show(context, result.getMessage());
                                        }
                                    });
                                } else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ToastUtils.show(context, "Senha atualizada com sucesso!");

                                            dialog.dismiss();
                                        }
                                    });
                                }
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtils.show(context, "Servidor indisponível");
                                    }
                                });
                            }

                            // Posted after the result runnable, so it always runs last and
                            // re-enables the controls on every path, even after a successful
                            // dismiss.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressLayout.setVisibility(View.GONE);
                                    closeButton.setEnabled(true);
                                    okButton.setEnabled(true);
                                    newPasswordField.setEnabled(true);
                                }
                            });
                        }
                    }.start();
                } else {
                    ToastUtils.show(context, "Informe a senha");
                    closeButton.setEnabled(true);
                    okButton.setEnabled(true);
                    newPasswordField.setEnabled(true);
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The view's background must be a non-null GradientDrawable, otherwise the cast or
     * getConstantState fails. Copying through the constant state and calling mutate() keeps the
     * new colour off other views built from the same drawable resource.
     */
    public static void setViewBackgroundColor(View view, int color) {
        GradientDrawable newDrawable = (GradientDrawable) view.getBackground()
                .getConstantState()
                .newDrawable()
                .mutate();

        newDrawable.setColor(color);

        setViewBackground(view, newDrawable);
    }

    public static void showOkDialog(Context context, String titulo, String mensagem) {
        final Dialog dialog = new Dialog(context, R.style.customDialog);
        // The title bar is removed here; the layout supplies its own title view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_ok);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // Texts
        final TextView dialogoTitulo = dialog.findViewById(R.id.dialog_ok_txt_titulo);
        final TextView dialogoMensagem = dialog.findViewById(R.id.dialog_ok_txt_mensagem);
        dialogoTitulo.setText(titulo);
        dialogoMensagem.setText(mensagem);

        // Buttons
        Button btnOk = dialog.findViewById(R.id.dialog_ok_btn_ok);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public static void setViewBackgroundColorRes(View view, int colorRes) {
        // The colour resource is resolved through the application context, so the view's theme
        // does not change the value.
        setViewBackgroundColor(view, ContextCompat.getColor(AFVApplication.getContext(), colorRes));
    }

    /**
     * Uppercases only the first character and leaves the rest as is, and null or empty gives "".
     * For example, "samsung" becomes "Samsung".
     */
    private static String capitalize(String string) {
        if (string == null || string.length() == 0) {
            return "";
        }

        char first = string.charAt(0);

        if (Character.isUpperCase(first)) {
            return string;
        }

        return Character.toUpperCase(first) + string.substring(1);
    }

    public static <T> ArrayAdapter<T> createSpinnerAdapter(List<T> list, Spinner spinner) {
        // Uses the app's default spinner item layouts.
        return createSpinnerAdapterWithLayouts(list, spinner, R.layout.spinner_text, R.layout.spinner_dropdown_text);
    }

    @SafeVarargs
    public static <T> T firstNonNull(T... args) {
        // A null array, or one holding only nulls, gives null.
        if (args != null) {
            for (T t : args) {
                if (t != null) {
                    return t;
                }
            }
        }

        return null;
    }

    /**
     * Attaches the adapter to the spinner and returns it. The dropdown layout's root must be a
     * TextView because of the cast. Single-line mode is set in a posted runnable, after the
     * current layout pass, and only when the view is limited to one line.
     */
    public static <T> ArrayAdapter<T> createSpinnerAdapterWithLayouts(List<T> list, Spinner spinner, int layoutResource, int dropdownResource) {
        ArrayAdapter<T> adapter = new ArrayAdapter<T>(spinner.getContext(), layoutResource, list) {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                final TextView textView = (TextView) super.getDropDownView(position, convertView, parent);

                textView.post(new Runnable() {
                    @Override
                    public void run() {
                        textView.setSingleLine(TextViewCompat.getMaxLines(textView) == 1);
                    }
                });

                return textView;
            }
        };

        adapter.setDropDownViewResource(dropdownResource);

        spinner.setAdapter(adapter);

        return adapter;
    }

    /**
     * Creates <filesDir>/documentos/<id> with all parents.
     */
    public static void ensureDirectoryById(int id) {
        String dir = getDirectoryById(id);
        File directory = new File(dir);

        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    public static String nullToEmpty(String string) {
        // The literal text "null" is mapped to "" too, so stringified nulls display as empty.
        if (string == null || string.equals("null")) {
            return "";
        }

        return string;
    }

    /**
     * Visits every pixel, so the cost grows with width times height. It finds the bounding box of
     * pixels that are not 0, which is fully transparent black. A bitmap with no such pixel gives a
     * negative width, createBitmap throws, and the method returns null, as it does for any other
     * failure.
     */
    public static Bitmap cropBitmap(Bitmap original) {
        try {
            int width = original.getWidth();
            int height = original.getHeight();
            int x1 = width, y1 = height, x2 = 0, y2 = 0;
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    if (original.getPixel(x, y) != 0) {
                        x1 = Math.min(x1, x);
                        y1 = Math.min(y1, y);
                        x2 = Math.max(x2, x);
                        y2 = Math.max(y2, y);
                    }
                }
            }
            Bitmap cropped = Bitmap.createBitmap(original, x1, y1, x2 - x1, y2 - y1);
            return cropped;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Tries the full date-time pattern first, then falls back to parseDate, which falls back to
     * the current time. The result is therefore never null for non-null input. A null input throws
     * NullPointerException, which neither catch handles.
     */
    public static Date parseDateTime(String dateTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

        try {
            return simpleDateFormat.parse(dateTime);
        } catch (ParseException e) {
            return parseDate(dateTime);
        }
    }

    public static String formatDecimal(double number) {
        // Only positive numbers are printed; zero and negatives give "". new BigDecimal(double)
        // uses the exact binary value, so 2.675, stored as 2.67499..., prints "2.67", while 1.5
        // prints "1.50".
        return number > 0 ? new BigDecimal(number).setScale(2, RoundingMode.HALF_UP).toPlainString() : "";
    }

    /**
     * Keeps only digits, commas and dots, and turns commas into dots. The last dot-separated piece
     * becomes the fraction and the earlier pieces are joined as the integer part. For example, "R$
     * 1.234,56" gives ["1","234","56"], then "1234.56". A single separator is always the decimal
     * point, so "1.234" is 1.234. Text with no digits, such as "abc", throws
     * NumberFormatException.
     */
    public static double parseLocalizedDouble(String number) {
        if (number == null || number.isEmpty() || number.equals(".")) {
            return 0.0;
        }

        String[] matches = number.replaceAll("[^0-9,.]", "")
                .replaceAll(",", ".").split("[.]");

        String last = matches[matches.length - 1];
        String[] floating = org.apache.commons.lang3.ArrayUtils.remove(matches, matches.length - 1);

        String number2 = "";
        number2 += floating.length > 0 ? StringUtils.join(floating) + "." : "";
        number2 += last;

        return Double.parseDouble(number2);
    }

    public static String formatNumber(double number) {
        // Whole values print without ".0": 3.0 gives "3" and 2.5 gives "2.5". The int cast clamps
        // larger whole values, so 3e9 prints "2147483647".
        return number % 1 == 0 ? String.valueOf((int) number) : String.valueOf(number);
    }

    /**
     * A parse failure returns the current time rather than null. parse reads only the leading
     * yyyy-MM-dd and ignores any trailing time text.
     */
    public static Date parseDate(String date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            return simpleDateFormat.parse(date);
        } catch (ParseException e) {
            return new Date();
        }
    }

    /**
     * Returns "" when parsing or formatting fails, and the exception is only logged.
     */
    public static String convertDateFormat(String date, SimpleDateFormat inputFormat, SimpleDateFormat outputFormat) {
        String dataSaida = "";

        try {
            final Date data = inputFormat.parse(date);
            dataSaida = outputFormat.format(data);
        } catch (Exception e) {
            Log.e(logTag, e.toString());
        }

        return dataSaida;
    }

    /**
     * Builds a case- and accent-insensitive pattern with bracket classes and '*' wrappers. Accents
     * are stripped first. Each letter without accent variants becomes a two-case class, then each
     * vowel and c, y, n becomes a class holding its plain and accented forms. For example, "são"
     * gives "sao", then "[sS]ao", then "[sS][ÂÀÁÄÃAâãàáäa][ÔÕÒÓÖOôõòóöo]", then wrapped in '*'.
     * Other characters, including regex metacharacters, pass through unescaped.
     */
    public static String toAccentInsensitiveRegex(String text) {
        // A LinkedHashMap keeps keys and values in insertion order; the second replaceEach needs
        // the two arrays built from them to line up index by index.
        Map<String, String> mapaACDs = new LinkedHashMap<String, String>() {{
            put("A", "[ÂÀÁÄÃA" + "âãàáä" + "a]");
            put("a", "[ÂÀÁÄÃA" + "âãàáä" + "a]");
            put("E", "[ÊÈÉËE" + "êèéë" + "e]");
            put("e", "[ÊÈÉËE" + "êèéë" + "e]");
            put("I", "[ÎÍÌÏI" + "îíìï" + "i]");
            put("i", "[ÎÍÌÏI" + "îíìï" + "i]");
            put("O", "[ÔÕÒÓÖO" + "ôõòóö" + "o]");
            put("o", "[ÔÕÒÓÖO" + "ôõòóö" + "o]");
            put("U", "[ÛÙÚÜU" + "ûúùü" + "u]");
            put("u", "[ÛÙÚÜU" + "ûúùü" + "u]");
            put("C", "[ÇC" + "çc" + "]");
            put("c", "[ÇC" + "çc" + "]");
            put("y", "[ÝŸY" + "ýÿ" + "y]");
            put("Y", "[ÝŸY" + "ýÿ" + "y]");
            put("n", "[ÑN" + "ñ" + "n]");
            put("N", "[ÑN" + "ñ" + "n]");
        }};

        String alfabeto = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

        Set<String> acdsMaiusculos = mapaACDs.keySet();

        // Removes the mapped letters from the alphabet, so the first pass never touches them and
        // the second pass never sees letters inside the brackets the first pass inserted.
        for (String acd : acdsMaiusculos) {
            alfabeto = alfabeto.replace(acd, "");
        }

        Character[] alpha = org.apache.commons.lang3.ArrayUtils.toObject(alfabeto.toCharArray());
        ArrayList<Character> alphaArr = new ArrayList<>(Arrays.asList(alpha));

        ArrayList<String> maiusculo = new ArrayList<>();
        ArrayList<String> minusculo = new ArrayList<>();

        for (Character caractere : alphaArr) {
            maiusculo.add(caractere.toString());
            minusculo.add("[" + caractere.toString().toLowerCase() + caractere.toString().toUpperCase() + "]");
        }

        String regex = removeAccents(text);

        // Each replaceEach call is a single pass, so brackets added in one call are not rewritten
        // within that same call.
        regex = StringUtils.replaceEach(
                regex,
                maiusculo.toArray(new String[maiusculo.size()]),
                minusculo.toArray(new String[minusculo.size()])
        );

        regex = StringUtils.replaceEach(
                regex,
                mapaACDs.keySet().toArray(new String[mapaACDs.size()]),
                mapaACDs.values().toArray(new String[mapaACDs.size()])
        );

        return ("*" + regex + "*");
    }

    /**
     * Builds a UUID from two hash codes: the ANDROID_ID text, sign-extended to a long, as the high
     * half, and the Wi-Fi MAC text as the low half. When the MAC is null, 9987 is used instead. A
     * null ANDROID_ID becomes the text "null" through the concatenation. Any exception leaves uuid
     * null, and the method then returns the string "null".
     */
    @SuppressLint({"WifiManagerPotentialLeak", "HardwareIds"})
    public static String getDeviceId() {
        UUID uuid = null;

        try {
            Context context = AFVApplication.getContext();

            WifiManager manager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);

            @SuppressLint("MissingPermission")
            String macAddress = manager.getConnectionInfo()
                    .getMacAddress();

            long id = (("" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)).hashCode());
            long macCode = (macAddress == null ? 9987L : macAddress.hashCode());
            uuid = new UUID(id, macCode);
        } catch (Exception ex) {
            Log.e(logTag, "", ex);
        }

        Log.d(logTag, "generateDeviceId: " + uuid);

        return String.valueOf(uuid);
    }

    /**
     * Returns {"ok": false, "mensagem": ...} with the exception's toString(), or a fixed message
     * when ex is null, and logs ex under the given tag.
     */
    public static JsonObject buildErrorResponse(String tag, Exception ex) {
        JsonObject json = new JsonObject();

        try {
            json.putBoolean("ok", false);
            json.putValue("mensagem", ex != null ? ex.toString() : "Objeto é nulo");
            Log.e(tag, "", ex);
        } catch (JsonException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Returns the first network, in getAllNetworks order, that reports itself connected, or null
     * when none does or the service is unavailable.
     */
    private static NetworkInfo getActiveNetworkInfo() {
        Context context = AFVApplication.getContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            Network[] networks = connectivityManager.getAllNetworks();

            for (Network mNetwork : networks) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(mNetwork);
                if (networkInfo.isConnected()) {
                    return networkInfo;
                }
            }
        }

        return null;
    }

    /**
     * Removes '-', '.', '/', '(', ')' and spaces, and returns null for null. For example, "(11)
     * 9876-5432" gives "1198765432".
     */
    public static String removeFormatting(String value) {
        if (value == null) {
            return null;
        }
        return value.replaceAll("[-./() ]", "");
    }

    /**
     * A model that already begins with the manufacturer, matched case-sensitively, is returned
     * alone. Otherwise the two are joined: "samsung" and "SM-X" give "Samsung SM-X".
     */
    public static String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static boolean isValidNumberOrExempt(String value) {
        // Verificar se o numero é integer ou ISENTO
        return value.matches("[0-9]+") || value.equals("ISENTO");
    }

    /**
     * Counts the difference in calendar months, ignoring days: the last day of one month and the
     * first day of the next differ by 1. A future date gives a negative value. An unparseable date
     * falls back to the current time through parseDateTime and gives 0.
     */
    public static int monthsSince(String dataStr) {
        int diff = 0;

        try {
            Calendar ultimaDataPgto = Calendar.getInstance();
            ultimaDataPgto.setTime(parseDateTime(dataStr));
            Calendar hoje = Calendar.getInstance();
            diff = (hoje.get(Calendar.YEAR) * 12 + hoje.get(Calendar.MONTH))
                    - (ultimaDataPgto.get(Calendar.YEAR) * 12 + ultimaDataPgto.get(Calendar.MONTH));
        } catch (Exception ignored) {
        }

        return diff;
    }

    /**
     * Runs at most once per calendar day, tracked by a stored check date. It counts the weekdays
     * from the last sync to today and warns through a notification. When those weekdays reach the
     * stored limit, it also sets a blocking flag. For example, with a limit of 5 and a last sync
     * on a Monday, a Thursday check counts Monday to Wednesday as 3 and announces "até 2 dias".
     */
    @SuppressLint("ApplySharedPref")
    public static void checkDataSyncNotification() {
        if (syncGuard.tryAcquire()) {
            try {
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                Context context = AFVApplication.getContext();
                SharedPreferences preferences = AFVApplication.getPreferences();
                SharedPreferences.Editor prefsEditor = preferences.edit();
                int diasLimiteSinc = preferences.getInt("df9124aeb6527875ade117b0cca911d6", 0);
                String dataSinc = preferences.getString("b27cf3521090345aaa5b44711018b969", "");
                String dataVerificadaSinc = preferences.getString("160d57e496ec2d2859c13468272b6d13", "");

                Log.d(logTag, "data_sincronismo: " + dataSinc);
                Log.d(logTag, "qtd_dias_limite_sincronismo: " + diasLimiteSinc);
                Log.d(logTag, "data_verificacao_sincronismo: " + dataVerificadaSinc);

                // With no stored sync date or a limit of 0 or less the check is off. Today is not
                // recorded then, so the next call checks again.
                if (dataSinc.isEmpty() || diasLimiteSinc <= 0) {
                    return;
                }

                // Formatting and parsing the current time again drops the time of day, so all
                // comparisons below are by whole days.
                Date hoje = fmt.parse(fmt.format(Calendar.getInstance().getTime()));
                Date ultimaVerificacao = dataVerificadaSinc.isEmpty() ? null : fmt.parse(dataVerificadaSinc);

                // A stored check date on or after today means this day was already handled.
                if (ultimaVerificacao != null && !hoje.after(ultimaVerificacao)) {
                    return;
                }

                Date dataSincronismo = fmt.parse(dataSinc);

                int workDays = countWorkDays(dataSincronismo, hoje);
                Log.d(logTag, "workDays: " + workDays);

                // Zero weekdays, such as a sync today or only weekend days since, posts nothing,
                // but today is still recorded below.
                if (workDays > 0) {
                    int daysLeftToSync = diasLimiteSinc - workDays;
                    String message;

                    if (daysLeftToSync <= 0) {
                        message = "O aplicativo foi bloqueado por informações desatualizadas, por favor sincronize bens e planos.";

                        // commit() writes the flag synchronously, before the notification appears.
                        prefsEditor.putBoolean("866230210021225ee9a0ad70849a37db", true);
                        prefsEditor.commit();
                    } else {
                        message = "Sincronize as informações de bens e planos em até " + daysLeftToSync + " dia" + (daysLeftToSync > 1 ? "s" : "") + " " +
                                "para manter seus dados atualizados.";
                    }

                    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                    String CHANNEL_ID = "default";
                    NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);
                    Intent resultIntent = new Intent(context, HomeActivity.class);
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
                    // refreshes its extras on each post.
                    final int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;

                    PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, flags);
                    Bitmap bigPicture = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_afv);
                    notifyBuilder.setContentIntent(resultPendingIntent)
                            .setSmallIcon(R.drawable.icon_afv_notification)
                            .setLargeIcon(bigPicture)
                            .setWhen(System.currentTimeMillis())
                            .setAutoCancel(true)
                            .setContentTitle("Dados desatualizados")
                            .setTicker("Dados desatualizados")
                            .setContentText(message)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

                    Notification result = notifyBuilder.build();

                    if (mNotificationManager != null) {
                        // The fixed id 3 replaces the previous warning instead of stacking a new
                        // one.
                        mNotificationManager.notify(3, result);
                    }
                }

                prefsEditor.putString("160d57e496ec2d2859c13468272b6d13", fmt.format(hoje)).apply();
            } catch (ParseException e) {
                // A malformed stored date skips recording today, so the whole check repeats on the
                // next call.
                e.printStackTrace();
            } finally {
                syncGuard.release();
            }
        }
    }

    /**
     * A folder directly under the storage root, created if missing.
     */
    public static String getDirectory(String name) {
        return getAppDirectory(name, null);
    }

    /**
     * Tries the local URL first and the internet URL only when local is unreachable. The first
     * reachable URL is stored under a preference key, and the method returns true. Each base loses
     * one trailing slash and gets "_v1.39/WebService" appended, so "host/afv/" becomes
     * "host/afv_v1.39/WebService". A null model or URL throws, and the exception is logged through
     * buildErrorResponse, whose JSON is discarded, so the result is false.
     */
    public static boolean checkServerAvailable(LicenseModel licenseModel) {
        try {
            SharedPreferences preferences = AFVApplication.getPreferences();
            SharedPreferences.Editor editor = preferences.edit();

            String url_local = licenseModel.getUrl_local().replaceAll("/$", "") + "_v1.39/WebService";
            String url_internet = licenseModel.getUrl_internet().replaceAll("/$", "") + "_v1.39/WebService";

            if (UiUtils.isUrlReachable(url_local)) {
                editor.putString("ded336177cf0e23e79a8f60a841fd3e5", url_local);
                editor.apply();

                return true;
            } else if (UiUtils.isUrlReachable(url_internet)) {
                editor.putString("ded336177cf0e23e79a8f60a841fd3e5", url_internet);
                editor.apply();

                return true;
            }

            return false;
        } catch (Exception ex) {
            buildErrorResponse("Funcoes-verificaServidor", ex);
            return false;
        }
    }

    /**
     * The root is the path prepareStorageDir stored. See buildSubPath for which folders are
     * created or deleted on the way.
     */
    public static String getAppDirectory(String directoryName, String subDirectoryName) {
        directoryName = nullToEmpty(directoryName);
        subDirectoryName = nullToEmpty(subDirectoryName);
        String result = buildSubPath(AFVApplication.getPreferences().getString("58d3665f407399b4e759fbe286644b92", ""), directoryName, subDirectoryName);
        return result;
    }

    /**
     * Needs both the APK file in the storage root and the "atualizar" marker that
     * isUpdateAvailable sets. Resolving the path also creates the APK folder when it is missing.
     */
    public static boolean isApkReadyToInstall() {
        SharedPreferences preferences = AFVApplication.getPreferences();
        if (new File(getAppDirectory("APK", "APPAFV.apk")).exists()) {
            return (nullToEmpty(preferences.getString("488cf70657a3db3fb409c7875c0ae2db", "")).equals("atualizar"));
        } else {
            return false;
        }

    }

    /**
     * True when no order has status "Pendente" or "Finalizado". A null cursor counts as no orders.
     */
    public static boolean hasNoPendingOrders() {
        final Cursor cursor = AppDatabase.getDatabase().query(
                "tb_pedido",
                new String[]{"id_pedido"},
                "status = ? OR status = ?",
                new String[]{"Pendente", "Finalizado"},
                null,
                null,
                null,
                null
        );

        boolean hasPedidos = false;

        if (cursor != null) {
            hasPedidos = cursor.moveToFirst();
            cursor.close();
        }

        return !hasPedidos;
    }

    /**
     * Resolves under the internal files directory, not under the stored storage root.
     */
    private static String getFilesPath(String directoryName) {
        return getFilesSubPath(directoryName, null);
    }

    /**
     * Returns null when the license is accepted, otherwise a message to show. The reference date
     * is the server time when available, else the device date. With the server reachable,
     * checkValidity decides and an accepted reply overwrites the entity's id, URLs and expiry
     * date. Offline, only the locally stored expiry date is compared and nothing is saved. Any
     * exception, including a malformed stored expiry date even when online, gives the
     * erro_servidor message.
     */
    public static String checkLicense(Context context, LicenseModel entity) {
        String message = null;

        try {
            @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String hora = WebService.fetchServerTime();
            // Both dates use yyyy-MM-dd, so comparisons ignore the time of day, and a later expiry
            // date counts as valid through that whole day.
            Date date = hora != null ? format.parse(hora) : new Date();
            Date entityExpDate = format.parse(entity.getData_validade());

            LicenseApiClient client = new LicenseApiClient("", "");
            SharedPreferences preferences = AFVApplication.getPreferences();
            // The expired message is the default; only the accepting branches below clear it.
            message = context.getResources().getString(R.string.licenca_expirada);
            String chave = preferences.getString("209ec137e567c9b70d1f9e5bb1a25c86", "");

            boolean serverOK = UiUtils.isAfvServerReachable(chave);
            if (serverOK) {
                JSONObject result = client.checkValidity(entity.getId_licenca(), true, context);

                if (result == null) {
                    message = context.getString(R.string.erro_licenca);
                } else if (!result.getBoolean("ok")) {
                    message = result.getString("msg");

                    // On a multi-device error the reply also drops a stored key, one of those
                    // clearLegacyPrefs removes as well.
                    if (result.optBoolean("erro_varios_dispositivos")) {
                        preferences.edit().remove("29275abebd0118445cac2dac62cf4ff3").apply();
                    }
                } else if (result.has("expirado")) {
                    // A reply carrying "expirado" accepts the returned data only when that value
                    // is 1; any other value keeps the expired message.
                    if (result.getInt("expirado") == 1) {
                        entity.setId_licenca(result.getInt("id_licenca"));
                        entity.setUrl_internet(result.getString("url_internet"));
                        entity.setUrl_local(result.getString("url_local"));
                        entity.setData_validade(result.getString("data_validade"));
                        message = null;
                    }
                } else {
                    Date dataValidade = format.parse(result.getString("data_validade"));

                    // Accepted when the server's expiry date is on or after the reference date.
                    if (dataValidade.compareTo(date) >= 0) {
                        entity.setId_licenca(result.getInt("id_licenca"));
                        entity.setUrl_internet(result.getString("url_internet"));
                        entity.setUrl_local(result.getString("url_local"));
                        entity.setData_validade(result.getString("data_validade"));
                        message = null;
                    }
                }

                // only an accepted license is stored
                if (message == null) {
                    AppDataStore.saveConexao(entity);
                }
            } else if (entityExpDate.compareTo(date) >= 0) {
                message = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            message = context.getString(R.string.erro_servidor);
        }

        return message;
    }

    /**
     * Same create-and-delete rules as buildSubPath, rooted at the internal files directory.
     */
    private static String getFilesSubPath(String directoryName, String subDirectoryName) {
        String filesDir = AFVApplication.getContext().getFilesDir().getAbsolutePath();
        return buildSubPath(filesDir, directoryName, subDirectoryName);
    }

    /**
     * Counts days from start (inclusive) to end (exclusive) that fall on neither Saturday (7) nor
     * Sunday (1). A start on or after the end gives 0. For example, a Friday start and the
     * following Tuesday as end count Friday and Monday, giving 2.
     */
    private static int countWorkDays(Date dateStart, Date dateEnd) {
        int count = 0;

        Calendar start = Calendar.getInstance();
        start.setTime(dateStart);
        Calendar end = Calendar.getInstance();
        end.setTime(dateEnd);

        while (start.before(end)) {
            int dayOfWeek = start.get(Calendar.DAY_OF_WEEK);

            if (!Arrays.asList(new Integer[]{7, 1}).contains(dayOfWeek)) {
                count++;
            }

            // Steps by calendar day, not by 24 hours, so a daylight-saving change cannot skip or
            // repeat a day.
            start.add(Calendar.DAY_OF_MONTH, 1);
        }

        return count;
    }

    /**
     * "documentos" under the internal files directory, created if missing.
     */
    private static String getDocumentsDir() {
        return getFilesPath("documentos");
    }

    /**
     * Undoes xorEncode: Base64-decodes, reads the bytes as a String with the default charset, and
     * XORs each char with the key char at the same index modulo the key length. An empty key
     * leaves the text unchanged. A null argument or bad Base64 gives null. The round trip holds
     * only if the default charset turns the XOR-ed chars into bytes and back unchanged.
     */
    public static String xorDecode(String b64Str, String strKey) {
        if (b64Str == null || strKey == null) {
            return null;
        }

        try {
            char[] key = strKey.toCharArray();
            char[] b64DecStr = new String(Base64.decode(b64Str, 0)).toCharArray();
            char[] decodedChars = new char[b64DecStr.length];

            int i, b64DecStrLen = b64DecStr.length, keyLen = key.length;

            for (i = 0; i < b64DecStrLen; i++) {
                decodedChars[i] = (char) (keyLen == 0 ? b64DecStr[i] : b64DecStr[i] ^ key[i % keyLen]);
            }

            return new String(decodedChars);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the path only; ensureDirectoryById creates it. For example, id 42 gives
     * "<filesDir>/documentos/42".
     */
    public static String getDirectoryById(int id) {
        return joinPath(getDocumentsDir(), String.valueOf(id));
    }

    /**
     * XORs each char with the key, repeating the key cyclically, then Base64-encodes the result's
     * default-charset bytes. DEFAULT flags add line breaks to the output. An empty key only
     * Base64-encodes the text, and a null argument gives null.
     */
    public static String xorEncode(String strSrc, String strKey) {
        if (strSrc == null || strKey == null) {
            return null;
        }

        try {
            char[] key = strKey.toCharArray();
            char[] srd = strSrc.toCharArray();
            char[] encodedChars = new char[srd.length];

            int i, srdLen = srd.length, keyLen = key.length;

            for (i = 0; i < srdLen; i++) {
                encodedChars[i] = (char) (keyLen == 0 ? srd[i] : srd[i] ^ key[i % keyLen]);
            }

            return Base64.encodeToString(new String(encodedChars).getBytes(), Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * With the "R$ " prefix: 1234.5 prints "R$ 1.234,50" and -3 prints "R$ -3,00".
     */
    public static DecimalFormat getCurrencyFormat() {
        return createCurrencyFormat(true);
    }

    /**
     * Starts from the US format for a known pattern, then swaps in '.' for grouping and ',' for
     * decimals. It always prints exactly two decimals, rounded half-up. Every call returns a new
     * instance, so callers do not share one DecimalFormat across threads.
     */
    public static DecimalFormat createCurrencyFormat(boolean withSymbol) {
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setMaximumFractionDigits(2);

        DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        decimalFormat.setDecimalFormatSymbols(symbols);

        if (withSymbol) {
            decimalFormat.setPositivePrefix("R$ ");
            decimalFormat.setNegativePrefix("R$ -");
        }

        return decimalFormat;
    }

    /**
     * Linear scan for the first element whose getId() equals id. It returns 0 when nothing matches
     * or the list is empty. A null list throws.
     */
    public static int indexOfId(ArrayList<? extends Identificavel> list, int id) {
        for (int i = 0; i < list.size(); i++) {
            if (id == list.get(i).getId()) {
                return i;
            }
        }

        return 0;
    }

}
