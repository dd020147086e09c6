/*
 * Static helpers for images and text. They resolve a picked Uri to a filesystem path, shrink and
 * re-encode a photo into the images directory, hex-encode strings, format stamps relative to today
 * and style the status bar. compressImage reads the bounds, picks a sample size with
 * calculateInSampleSize, decodes, scales, rotates per EXIF and writes to a path from
 * newImageFilePath. currentTimestamp produces the dd/MM/yyyy HH:mm:ss layout that
 * formatRelativeDate and dayNumber read back by fixed character positions.
 */
package com.talreto.light.android.Chats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;

import com.talreto.light.R;
import com.talreto.light.chat.StoragePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class  ImageUtils
{

    public ImageUtils()
    {
    }

    public static int getColumnCount(Activity activity)
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        // Screen width in pixels is divided by the item dimension, also in pixels, and rounded to
        // nearest: a 1080-pixel width with a 300-pixel item gives 3.6, so 4 columns.
        return Math.round((float)displaymetrics.widthPixels / activity.getResources().getDimension(R.dimen.recycler_item_size));
    }

    /**
     * i is the requested width and j the requested height. The start value is the smaller rounded
     * ratio of actual to requested size. It then grows until the sampled pixel count is at most
     * twice the requested area. Example: 4000x3000 asked for 612x459 gives round(6.54)=7 on both
     * sides, and 12,000,000/49 is about 244,898, under 561,816, so 7 is returned.
     */
    public static int calculateInSampleSize(android.graphics.BitmapFactory.Options options, int i, int j)
    {
        int k = options.outHeight;
        int l = options.outWidth;
        int i1 = 1;
        if(k > j || l > i)
        {
            i1 = Math.round((float)k / (float)j);
            int j1 = Math.round((float)l / (float)i);
            if(i1 >= j1)
                i1 = j1;
        }
        // The loop body is empty; only i1++ runs. An image already within the requested size has
        // an area below twice the requested area, so it keeps 1.
        for(float f = l * k; f / (float)(i1 * i1) > (float)(2 * i * j); i1++);
        return i1;
    }

    public static String currentTimestamp()
    {
        Date date = new Date();
        return (new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")).format(date);
    }

    public static String byteToHex(byte byte0)
    {
        char ac[] = new char[2];
        // Shift binds tighter than &, so this is (byte0 >> 4) & 0xf. The mask drops the sign
        // extension, so byte -1 gives F here and F below.
        ac[0] = HEX_CHARS[0xf & byte0 >> 4];
        ac[1] = HEX_CHARS[byte0 & 15];
        // Two hex digits are padded to four, so each byte yields four characters: 0x4A becomes
        // "004A".
        return padToFourChars(new String(ac));
    }

    /**
     * i is the start offset and j the byte count; an offset plus count past the array end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String bytesToHex(byte abyte0[], int i, int j)
    {
        StringBuffer stringbuffer = new StringBuffer();
        for(int k = 0; k < j; k++)
            stringbuffer.append(byteToHex(abyte0[k + i]));

        return stringbuffer.toString();
    }

    @SuppressLint({"NewApi"})
    public static String getPathFromUri(Activity activity, Uri uri)
    {
        // DocumentsContract needs API 19, so earlier versions go straight to the content and file
        // scheme checks.
        int i = android.os.Build.VERSION.SDK_INT;
        boolean flag = false;
        if(i >= 19)
            flag = true;
        if(flag && android.provider.DocumentsContract.isDocumentUri(activity, uri))
        {
            if(isExternalStorageDocument(uri))
            {
                // A document id such as "primary:DCIM/a.jpg" becomes the external storage
                // directory plus "/DCIM/a.jpg"; ids naming another volume fall through to null.
                String as2[] = android.provider.DocumentsContract.getDocumentId(uri).split(":");
                if("primary".equalsIgnoreCase(as2[0]))
                    return (new StringBuilder()).append(Environment.getExternalStorageDirectory()).append("/").append(as2[1]).toString();
            } else
            if(isDownloadsDocument(uri))
            {
                // The downloads document id must parse as a long; otherwise Long.valueOf throws
                // NumberFormatException out of this method.
                android.net.Uri uri3 = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(android.provider.DocumentsContract.getDocumentId(uri)).longValue());
                return getDataColumn(activity, uri3, null, null);
            } else
            if(isMediaDocument(uri))
            {
                // Ids have the form "image:42": the prefix picks the media table, and the number
                // is matched against _id.
                String as1[] = android.provider.DocumentsContract.getDocumentId(uri).split(":");
                String s = as1[0];
                android.net.Uri uri2 = null;
                if("image".equals(s))
                {
                    uri2 = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else
                if("video".equals(s))
                {
                    uri2 = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else
                if("audio".equals(s))
                {
                    uri2 = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                return getDataColumn(activity, uri2, "_id=?", new String[] {
                        as1[1]
                });
            }
        } else
        {
            // Reached only below API 19 or for non-document URIs; a document URI from any other
            // authority returns null instead.
            if("content".equalsIgnoreCase(uri.getScheme()))
            {
                if(isGooglePhotosUri(uri))
                    return uri.getLastPathSegment();
                return getDataColumn(activity, uri, null, null);
            }
            if("file".equalsIgnoreCase(uri.getScheme()))
                return uri.getPath();
        }
        return null;
    }

    /**
     * Queries uri for the _data column with selection s and arguments as, and returns the first
     * row's value. Returns null when there is no cursor, no row, or an IllegalArgumentException
     * such as a missing column. The finally block closes the cursor in every case.
     */
    public static String getDataColumn(Activity activity, Uri uri, String s, String as[])
    {
        Cursor cursor = null;
        String as1[] = new String[1];
        as1[0] = "_data";
        try
        {
            cursor = activity.getContentResolver().query(uri, as1, s, as, null);
            if(cursor != null && cursor.moveToFirst()){
                String s1 = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                return s1;
            }
        }
        catch(IllegalArgumentException illegalargumentexception)
        {
            illegalargumentexception.printStackTrace();
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }
        return null;
    }

    public static boolean isDownloadsDocument(Uri uri)
    {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri)
    {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Fits the image within 612x816 keeping its aspect ratio, rotates it per EXIF, and writes a
     * quality-80 JPEG to a new file, returning its path; null when the image cannot be decoded or
     * the file cannot be written.
     */
    public static String compressImage(String s, Activity activity)
    {
        float f = 612F;
        float f1 = 816F;
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        // This first decode only fills in the dimensions and returns no bitmap, so bitmap stays
        // null unless the second decode succeeds.
        options.inJustDecodeBounds = true;
        android.graphics.Bitmap bitmap = BitmapFactory.decodeFile(s, options);
        int i = options.outHeight;
        int l = options.outWidth;
        float f2 = l;
        float f3 = i;
        float f4 = f2 / f3;
        int i1;
        int k;
        int j;
        // Example, 4000 wide by 3000 high: the ratio 1.33 exceeds 0.75, so width becomes 612 and
        // height becomes (612/4000)*3000 = 459. Images already within 612x816 keep their size.
        if(f3 > f1 || f2 > f)
        {
            if(f4 < f / f1)
            {
                i1 = (int)f1;
                k = (int)((f1 / f3) * f2);
            } else
            if(f4 > f / f1)
            {
                k = (int)f;
                i1 = (int)((f / f2) * f3);
            } else
            {
                i1 = (int)f1;
                k = (int)f;
            }
            j = k;
        } else
        {
            j = l;
            i1 = i;
        }
        options.inSampleSize = calculateInSampleSize(options, j, i1);
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        options.inTempStorage = new byte[16384];
        try
        {
            bitmap = BitmapFactory.decodeFile(s, options);
        }
        catch(OutOfMemoryError outofmemoryerror)
        {
            outofmemoryerror.printStackTrace();
        }
        // Covers both an undecodable file and an OutOfMemoryError caught above.
        if(bitmap == null)
            return null;
        android.graphics.Bitmap bitmap1 = null;
        try
        {
            bitmap1 = android.graphics.Bitmap.createBitmap(j, i1, android.graphics.Bitmap.Config.ARGB_8888);
        }
        catch(OutOfMemoryError outofmemoryerror1)
        {
            outofmemoryerror1.printStackTrace();
        }
        if(bitmap1 == null)
            return null;
        float f5 = j;
        // The scale factors map the decoded size reported in options onto the target size. Because
        // the scale is centred and the bitmap is drawn centred, it fills the whole j by i1 canvas.
        float f6 = f5 / (float)options.outWidth;
        float f7 = i1;
        float f8 = f7 / (float)options.outHeight;
        Matrix matrix = new Matrix();
        matrix.setScale(f6, f8, f5 / 2.0F, f7 / 2.0F);
        Canvas canvas = new Canvas(bitmap1);
        canvas.setMatrix(matrix);
        canvas.drawBitmap(bitmap, f5 / 2.0F - (float)(bitmap.getWidth() / 2), f7 / 2.0F - (float)(bitmap.getHeight() / 2), new Paint(2));
        try
        {
            // A missing orientation reads as 0. Values other than 6, 3 and 8 leave the identity
            // matrix, so the copy below is unrotated. An IOException skips rotation and keeps the
            // scaled bitmap.
            int j1 = (new ExifInterface(s)).getAttributeInt("Orientation", 0);
            android.util.Log.d("EXIF", (new StringBuilder()).append("Exif: ").append(j1).toString());
            Matrix matrix1 = new Matrix();
            if(j1 == 6)
            {
                matrix1.postRotate(90F);
                android.util.Log.d("EXIF", (new StringBuilder()).append("Exif: ").append(j1).toString());
            } else
            if(j1 == 3)
            {
                matrix1.postRotate(180F);
                android.util.Log.d("EXIF", (new StringBuilder()).append("Exif: ").append(j1).toString());
            } else
            if(j1 == 8)
            {
                matrix1.postRotate(270F);
                android.util.Log.d("EXIF", (new StringBuilder()).append("Exif: ").append(j1).toString());
            }
            // A rotation by 90 or 270 swaps width and height, so a 612x459 bitmap comes out
            // 459x612.
            bitmap1 = android.graphics.Bitmap.createBitmap(bitmap1, 0, 0, bitmap1.getWidth(), bitmap1.getHeight(), matrix1, true);
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        String s1 = newImageFilePath();
        try
        {
            java.io.FileOutputStream fileoutputstream = new FileOutputStream(s1);
            bitmap1.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, fileoutputstream);
            fileoutputstream.close();
        }
        catch(IOException ioexception1)
        {
            ioexception1.printStackTrace();
            return null;
        }
        return s1;
    }

    public static String newImageFilePath()
    {
        File file = new File(StoragePaths.imagesDir);
        if(!file.exists())
            file.mkdirs();
        // The name is the current time in milliseconds, so two calls in the same millisecond
        // return the same path.
        return (new StringBuilder()).append(file.getAbsolutePath()).append("/").append(System.currentTimeMillis()).append(".jpg").toString();
    }

    public static boolean isGooglePhotosUri(Uri uri)
    {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri)
    {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static String stringToHex(String s)
    {
        String s1 = null;
        try
        {
            // getBytes uses the platform default charset. A null s throws inside the try; the
            // exception is printed and null is returned.
            byte abyte0[] = s.getBytes();
            s1 = bytesToHex(abyte0, 0, abyte0.length);
            System.out.println((new StringBuilder()).append("Hex: ").append(s1).toString());
        }
        catch(Exception exception)
        {
            System.out.println(exception.toString());
        }
        return s1;
    }

    /**
     * s must start with "dd/MM/yyyy HH:mm". Whole calendar days are compared. With a saved day
     * of 10/03: today 12/03 or later → date part; 11/03 → fixed word; 10/03 → time.
     */
    public static String formatRelativeDate(String s)
    {
        Date date = new Date();
        // The first ten characters give today's dd/MM/yyyy, the same layout dayNumber reads from
        // s.
        String s1 = (new SimpleDateFormat("dd/MM/yyyy HH:mm")).format(date).substring(0, 10);
        // i is the day number of s plus one, so the tests read as today being at least two days
        // after s, then at least one. A stamp dated after today also takes the time branch.
        int i = 1 + dayNumber(s);
        int j = dayNumber(s1);
        // The time branch returns everything from index 11 on, so a currentTimestamp value yields
        // HH:mm:ss including seconds.
        if(j >= 1 + i)
            return s.substring(0, 10);
        if(j >= i)
            return "\u0627\u0645\u0633";
        else
            return s.substring(11);
    }

    // days since the epoch of the local date in the first ten characters, "dd/MM/yyyy"
    private static int dayNumber(String s)
    {
        // Strings shorter than ten characters or with non-digits in the date positions throw
        // StringIndexOutOfBoundsException or NumberFormatException.
        return (int) (new GregorianCalendar(Integer.parseInt(s.substring(6, 10)), Integer.parseInt(s.substring(3, 5)) - 1,
                Integer.parseInt(s.substring(0, 2))).getTimeInMillis() / DateUtils.DAY_IN_MILLIS);
    }

    public static void setStatusBarStyle(Activity activity)
    {
        // Only API 21 and above change the window; earlier versions leave it untouched. The color
        // comes from the colorPrimaryDark resource.
        if(android.os.Build.VERSION.SDK_INT >= 21)
        {
            Window window = activity.getWindow();
            window.addFlags(0x80000000);
            window.clearFlags(0x4000000);
            window.setStatusBarColor(activity.getResources().getColor(R.color.colorPrimaryDark));
        }
    }

    /**
     * Left-pads strings of one to three characters with zeros to length four. A length of 0 or
     * above four falls to default and is returned unchanged.
     */
    public static String padToFourChars(String s)
    {
        switch(s.length())
        {
            default:
                return s;

            case 4:
                return (new StringBuilder()).append("").append(s).toString();

            case 3:
                return (new StringBuilder()).append("0").append(s).toString();

            case 2:
                return (new StringBuilder()).append("00").append(s).toString();

            case 1:
                return (new StringBuilder()).append("000").append(s).toString();
        }
    }

    static char HEX_CHARS[] = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'A', 'B', 'C', 'D', 'E', 'F'
    };

}
