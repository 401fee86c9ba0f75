/*
 * Opens one encrypted book archive as a process-wide singleton and decrypts its entry names and
 * contents with AES keys derived from strings returned by native code. getInstance opens the zip,
 * and the constructor walks its entries, decrypting each hex-encoded name and storing a map from
 * the plain name to the stored name. getToc, getMeta and getDocument look up the stored name, read
 * the entry and decrypt it with a key tied to the plain name. getBookPath instead copies the
 * stored book.pdf bytes beside the archive. destroyInstance resets the shared zip, map and
 * instance, which must happen before another book can be opened.
 */
package com.galridex.reader.utility;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

public class PdfFileDecryptManager {

    private String bookId;
    /**
     * Maps each decrypted entry name, e.g. "toc.json", to the encrypted name it is stored under in
     * the zip. The map is static, so it is shared by the current instance and emptied only by
     * destroyInstance.
     */
    private static Map<String, String> sfilesMap = new HashMap<String, String>();
    private static PdfFileDecryptManager sInstance;
    /**
     * Path of the archive. Its directory, cut at the last "/", is where getBookPath writes the
     * book copy and where destroyInstance deletes it.
     */
    private static String bookPath="";

    static {
        // Loads the native library behind the four native methods below. It runs once at class
        // initialisation, before any of them can be called.
        System.loadLibrary("hello-jni");
    }

    public static synchronized PdfFileDecryptManager getInstance(Context context, String bookKey,String bookFilePath)
    {
        // Only the first call opens an archive. Later calls return the existing instance and
        // ignore their key and path until destroyInstance resets it.
        if (sInstance == null) {
            bookPath= bookFilePath;
            try {
                // The zip must be open before the constructor runs, because the constructor reads
                // its entries. If opening fails, the error is only printed and bookFile stays
                // null. The constructor's failure is then caught as well, leaving the name map
                // empty.
                bookFile= new ZipFile(new File(bookPath));
            } catch (ZipException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            sInstance = new PdfFileDecryptManager(bookKey);
        }
        return sInstance;
    }

    private static ZipFile bookFile;

    private PdfFileDecryptManager(String bookKey)
    {
        try
        {
            bookId = bookKey;
            SecretKeySpec enckey = generateFilenameDecryptKey();
            Cipher dec = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = getEncryptedIV();
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            iv = Arrays.copyOf(md.digest(iv), 16);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            dec.init(Cipher.DECRYPT_MODE, enckey, ivSpec);
            Enumeration<? extends ZipEntry> entries = bookFile.entries();
            SecretKeySpec secret = getFileNameEncryptedKey();
            ZipEntry zipEntry;
            // Each stored name is hex-encoded AES/CBC ciphertext. Decrypting it with the filename
            // key gives the plain path used as the map key, and the stored name is kept as the
            // value for later getEntry lookups.
            while (entries.hasMoreElements()) {
                zipEntry = entries.nextElement();
                String unDecodedName = this.decryptFileName(zipEntry.getName(), secret);
                sfilesMap.put(unDecodedName, zipEntry.getName());
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public native String generateFilenameDecryptKeyFromJNI(String bookKey);
    public native String getBookContentDecryptKeyFromJNI(String fileNameKey, String bookKey);
    public native String getEncryptedIVFromJNI();
    public native String getPdfEncryptionKeyFromJni(String bookKey);

    public static synchronized void destroyInstance(Context context) {
        // Removes the copy of book.pdf that getBookPath wrote next to the archive, then closes the
        // archive and clears the name map. That copy is named by its stored entry name.
        if(bookFile != null && sfilesMap != null)
        {
            String bookEntryName = sfilesMap.get("documents/book.pdf");
            ZipEntry bookEntry = bookEntryName != null ? bookFile.getEntry(bookEntryName) : null;
            if(bookEntry != null)
            {

                File presentBookFile = new File(bookPath.substring(0, bookPath.lastIndexOf("/")), bookEntry.getName());
                if (presentBookFile.exists()) {
                    presentBookFile.delete();
                }
            }
        }
        if (bookFile != null) {
            try {
                bookFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            bookFile = null;
        }
        sfilesMap.clear();
        sInstance = null;
    }

    /**
     * Derives the AES-128 key for entry names. The native string for this book is UTF-8 encoded,
     * hashed with SHA-1 into 20 bytes and cut to its first 16.
     */
    private SecretKeySpec getFileNameEncryptedKey() {

        final String type = "AES";
        byte[] keyData = null;
        String fileNameDecryptKey = generateFilenameDecryptKeyFromJNI(this.bookId);

        try {
            keyData = fileNameDecryptKey.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            keyData = md.digest(keyData);
            keyData = Arrays.copyOf(keyData, 16);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return new SecretKeySpec(keyData, type);
    }

    /**
     * Uses the same derivation as getFileNameEncryptedKey, but encoding and digest errors are
     * thrown to the caller instead of printed.
     */
    private SecretKeySpec generateFilenameDecryptKey() throws NoSuchAlgorithmException,
            UnsupportedEncodingException {

        final String type = "AES";
        String filenameDecryptkey = this.generateFilenameDecryptKeyFromJNI(this.bookId);
        byte[] keyData = null;
        keyData = filenameDecryptkey.getBytes("UTF-8");
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        keyData = md.digest(keyData);
        keyData = Arrays.copyOf(keyData, 16);
        return new SecretKeySpec(keyData, type);
    }

    /**
     * Builds the 16-byte CBC IV used for both name and content decryption: SHA-1 of the native
     * string's UTF-8 bytes, keeping 16 of the 20 bytes. Returns null if hashing fails.
     */
    private byte[] getEncryptedIV() {

        String decryptedIV =  getEncryptedIVFromJNI();
        byte[] decryptedDigest = null;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] decryptedbyteIV = decryptedIV.getBytes("UTF-8");
            decryptedbyteIV = md.digest(decryptedbyteIV);
            decryptedbyteIV = Arrays.copyOf(decryptedbyteIV, 16);
            decryptedDigest = decryptedbyteIV;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decryptedDigest;
    }

    /**
     * Returns null when decryption fails, for example on a wrong key or bad padding, because every
     * exception is printed and swallowed.
     */
    private String decryptFileName(String encFileName, SecretKeySpec secret) throws UnsupportedEncodingException {
        String decryptedString = null;
        try {
            Cipher dec = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = getEncryptedIV();
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            dec.init(Cipher.DECRYPT_MODE, secret, ivSpec);
            byte[] decodeByte = dec.doFinal(hexStringToByteArray(encFileName));
            decryptedString = new String(decodeByte, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptedString;
    }

    /**
     * Each pair of hex digits becomes one byte, high digit first: "4f" gives 4*16+15 = 79. The
     * input is expected to have even length.
     */
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
                    .digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Content keys differ per entry, because the plain name is passed with the book id to native
     * code to build the key. On any failure an empty array is returned instead of an exception, so
     * callers receive an empty string or document.
     */
    private byte[] decryptBookContent(byte[] fileFromZip, String unDecodedName) throws UnsupportedEncodingException {

        byte[] data;
        try {
            Cipher dec = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = getEncryptedIV();
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            dec.init(Cipher.DECRYPT_MODE, getBookContentDecryptKey(unDecodedName), ivSpec);
            data = dec.doFinal(fileFromZip);
        } catch (Exception e) {
            e.printStackTrace();
            String data1 = "";
            return data1.getBytes("UTF-8");
        }
        return data;
    }

    /**
     * The plain name "toc.json" selects both the stored entry, through the map, and the per-entry
     * content key.
     */
    public String getToc() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        InputStream is = bookFile.getInputStream(bookFile
                .getEntry(sfilesMap.get("toc.json")));
        byte[] fileFromZip = IOUtils.toByteArray(is);
        String result = new String(decryptBookContent(fileFromZip, "toc.json"), "UTF-8");
        return result;
    }

    /**
     * Works like getToc, using the plain name "meta.json".
     */
    public String getMeta() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        InputStream is = bookFile.getInputStream(bookFile
                .getEntry(sfilesMap.get("meta.json")));
        byte[] fileFromZip = IOUtils.toByteArray(is);
        String result = new String(decryptBookContent(fileFromZip, "meta.json"), "UTF-8");
        return result;
    }

    /**
     * Hashes the native key string for this name and book with SHA-1 and keeps 16 bytes, as the
     * filename key does.
     */
    private SecretKeySpec getBookContentDecryptKey(String unDecodedName) {

        final String type = "AES";
        byte[] keyData = null;
        String subDocumentContentName = unDecodedName;
        String fileNameDecryptKey = getBookContentDecryptKeyFromJNI(subDocumentContentName, this.bookId);

        try {
            keyData = fileNameDecryptKey.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            keyData = md.digest(keyData);
            keyData = Arrays.copyOf(keyData, 16);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return new SecretKeySpec(keyData, type);
    }

    /**
     * The id is wrapped into a plain path, e.g. "intro" becomes "documents/intro.pdf". That path
     * is used both for the map lookup and for the content key.
     */
    public byte[] getDocument(String docFeatureId) throws IOException {
        InputStream is = bookFile.getInputStream(bookFile
                .getEntry(sfilesMap.get("documents/" + docFeatureId + ".pdf")));
        byte[] fileFromZip = IOUtils.toByteArray(is);
        return decryptBookContent(fileFromZip, "documents/" + docFeatureId + ".pdf");
    }

    public String getBookPath() throws IOException {
        ZipEntry entry = bookFile.getEntry(sfilesMap.get("documents/book.pdf"));

        // The copy keeps the entry's stored, encrypted name and sits in the archive's own
        // directory.
        File file = new File(bookPath.substring(0, bookPath.lastIndexOf("/")), entry.getName());
        String canonicalPath = file.getCanonicalPath();
        // Rejects a stored name whose canonical path leaves the archive's directory, such as a
        // name containing "../".
        if (!canonicalPath.startsWith(bookPath.substring(0, bookPath.lastIndexOf("/")))) {
            throw new SecurityException("security exception while unzipping");
        }

        // An existing copy is returned as it is, with no size or content check. This is why a
        // failed copy is deleted below.
        if(file.exists())
        {
            return file.getAbsolutePath();
        }
        InputStream in;
        try
        {
            in = bookFile.getInputStream(entry);
            FileOutputStream fos = null;
            try {

                fos = new FileOutputStream(file);
                // Copies the stored bytes without decrypting them. On an error the partial file is
                // deleted and the error passed to the caller, so a later call extracts it again.
                CopyStream(in, fos);
                in.close();
                fos.close();
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                file.delete();
                throw new IOException(ex);
            }
        }
        catch (RuntimeException ex)
        {
            ex.printStackTrace();
        }

        return file.getAbsolutePath();
    }

    /**
     * Returns the native key string for the given book key unchanged; unlike the AES keys above,
     * it is not hashed.
     */
    public String getPdfKey(String bookKey)
    {
        return getPdfEncryptionKeyFromJni(bookKey);
    }

    /**
     * Reads in 2048-byte chunks until read returns -1. Errors stop the copy and are rethrown
     * unchecked, and neither stream is closed here.
     */
    private void CopyStream(InputStream Input, OutputStream Output)
    {
        try
        {
            byte[] buffer = new byte[2048];
            int length;
            while ((length = Input.read(buffer, 0, 2048)) != -1)
            {
                Output.write(buffer, 0, length);
            }

        } catch (Exception e) { throw new RuntimeException(e); }
    }

}
