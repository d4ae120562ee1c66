/*
 * Wraps two AES/CBC/PKCS5Padding ciphers, one for encrypting and one for decrypting, that share
 * one key and IV, and applies them to streams, strings, byte arrays and serializable wrapper
 * objects. The key comes from one of three places: a random 256-bit generator, the SHA-256 hash of
 * bytes passed in, or (for the Context constructor) the static password combined with characters
 * of the stored "second key" preference. getInstance(Context) creates the shared instance only
 * once password is non-empty, and getInstance() returns that instance or null. String encryption
 * hex-encodes the ciphertext, and string decryption expects that hex form. Both stream methods
 * reuse the same buf field.
 */
package com.solrero.SecureMe;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrero.SecureMe.breakAttempts.BreakAttemptsWrapper;
import com.solrero.SecureMe.imageHider.PictureWrapper;
import com.solrero.SecureMe.imageHider.ThumbnailWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoService
{
	//TODO: must checked if encryption and decryption really work!?!?!?!?!?11
	
    //alphabet for converting from byte to Hex representation
    final static String HEXES ="0123456789ABCDEF";
    /**
     * Set by setupCrypto and used by every encrypt and seal method; if Cipher.getInstance throws
     * there, it stays null and later calls fail.
     */
    private Cipher ecipher;
    private Cipher dcipher;
    // Buffer used to transport the bytes from one stream to another
    byte[] buf = new byte[1024];
    private SharedPreferences sharedPref;
    private Context con;
    /**
     * Cached by getInstance(Context); no shown code resets it, so once built it keeps the key
     * derived from the password at that moment.
     */
    private static CryptoService self;
    // the key typed at login, kept in memory only; "" while the app is locked
    public static String password = "";
    
    /**
     * The generated key is never stored, so only this same instance can decrypt what it encrypts.
     */
    public CryptoService()
    {
        try
        {
            final KeyGenerator kgen = KeyGenerator.getInstance("AES");
            kgen.init(256);
            setupCrypto(kgen.generateKey());
        }
        catch (Exception e)
        {
        	Utilities.appendLog(e);
        }  
    }

    //derives the AES key from the SHA-256 hash of the given bytes
    public CryptoService(final byte[] pass)          
    {
        final SecretKeySpec skey = new SecretKeySpec(getSHA256(pass), "AES");
        setupCrypto(skey);
    }
    
    /**
     * getKey derives the key and calls setupCrypto; the key copy it returns is discarded here.
     */
    public CryptoService(Context con)
    {
    	sharedPref = con.getSharedPreferences("pref", Context.MODE_PRIVATE);
    	this.con = con;
    	getKey();
    }
    
    public static CryptoService getInstance(Context con)
    {
    	// While password is "" and no instance exists this returns null; after creation, later
    	// password values have no effect.
    	if (self == null && !password.equals(""))
    		self = new CryptoService(con);
    	
    	return self;
    }
    
    public static CryptoService getInstance()
    {
    	if (self == null)
    		return null;
    	else
    		return self;
    }
    
    /*
     * Sets up encryption
     */
    
    private void setupCrypto(final SecretKey key)
    { 
        // Create a 16-byte initialization vector
        final byte[] iv = new byte[] { 0x00, 0x01, 0x02, 0x03,
            0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f  };

        // Both ciphers get the same IV, so dcipher can decrypt anything ecipher produced without
        // an IV being stored with the data; doFinal resets each cipher to this initial state after
        // every call.
        final AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
        
        try
        {
            ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            //CBC requires an initialization vector
            ecipher.init(Cipher.ENCRYPT_MODE, key, paramSpec); 
            dcipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
        }
        catch (Exception e)
        {
        	// Failures are only logged, so the ciphers may be left null or uninitialised.
        	Utilities.appendLog(e);
        }
    }
    
    /*
     * encryption methods leaving out Objects
     */
    
    public void encrypt(final InputStream in, final OutputStream out) throws Exception 
    {
    	// Reads until read returns -1; closing cipherOut writes the final padded block and also
    	// closes out, so without it the last block would be lost. in is never closed here.
    	try {
            // Bytes written to out will be encrypted
            final OutputStream cipherOut = new CipherOutputStream(out, ecipher);  
            // Read in the cleartext bytes and write to out to encrypt
            int numRead = 0;
            while ((numRead = in.read(buf)) >= 0)
            {
            	cipherOut.write(buf, 0, numRead);
            }
            
            cipherOut.close();
        } catch (final IOException e) 
        {
        	out.close();
        	Utilities.appendLog(e);
        	// out is closed before the exception is rethrown to the caller.
        	throw e;
        }
    }
    
    /**
     * Example: "hello" is 5 UTF-8 bytes, padded to one 16-byte block, giving 32 hex characters; a
     * 16-byte input gains a full padding block and yields 64 characters.
     */
    public String encrypt(final String str) throws Exception
    {
    	// Encode the string into bytes using utf-8
		final byte[] utf8 = str.getBytes("UTF-8");

		// Encrypt
		final byte[] enc = ecipher.doFinal(utf8);

		// Encode bytes to hex to get a string
		return byteToHex(enc);
    }
    
    /**
     * Returns the UTF-8 bytes of the hex text, twice the ciphertext length, not the raw
     * ciphertext.
     */
    public byte[] encrypt(byte[] bytes) throws Exception
    {
    	// Encrypt
    	final byte[] enc = ecipher.doFinal(bytes);
    	
        // Encode bytes to hex and return its utf-8 bytes
    	return byteToHex(enc).getBytes("UTF-8");
    }
    
    /*
     * decryption methods leaving out object decryption
     */
    public void decrypt(final InputStream in, final OutputStream out) throws Exception 
    {
    	// CipherInputStream strips the padding when the stream ends; out is closed after the loop,
    	// but in is not.
    	try {
            // Bytes read from in will be decrypted
            final InputStream cipherIn = new CipherInputStream(in, dcipher);

            // Read in the decrypted bytes and write the cleartext to out
            int numRead = 0;
            while ((numRead = cipherIn.read(buf)) >= 0) 
            {
                out.write(buf, 0, numRead);
            }
            out.close();
        } catch (final IOException e) 
        {
        	out.close();
        	Utilities.appendLog(e);
        	throw e;
        }
    }
    
    /**
     * str must be an even-length hex string such as encrypt(String) returns; a wrong key or
     * corrupted text makes doFinal throw.
     */
    public String decrypt(final String str) throws Exception
    {
        // Decode hex to get bytes
    	final byte[] dec  = hexToByte(str);
        // Decrypt
        final byte[] utf8 = dcipher.doFinal(dec);

        // Decode using utf-8
        return new String(utf8, "UTF-8");
    }
    
    /**
     * Takes raw ciphertext and returns the plaintext bytes as-is, with no hex decoding.
     */
    public byte[] decrypt(byte[] bytes) throws Exception
    {
        // Decrypt
        final byte[] utf8 = dcipher.doFinal(bytes);
        
        return utf8;
    }
    
    /**
     * Returns null if the digest cannot be computed, after logging the failure.
     */
    private static byte[] getSHA256(byte[] input)
    {
    	byte[] encryptedPassword = null;
    	
    	try
    	{
    		final MessageDigest md = MessageDigest.getInstance("SHA256");
        	final byte[] messageDigest = md.digest(input);
        	encryptedPassword = messageDigest;
    	}
    	catch (Exception e)
    	{
    		Utilities.appendLog(e);
    	}
    	
    	return encryptedPassword;
    }
    
    /**
     * Null input gives null. Each byte becomes two uppercase hex characters, high nibble first;
     * e.g. 0xA7 gives (0xA7 & 0xF0) >> 4 = 10, which is 'A', and 0x07, which is '7'. The masks
     * stop sign extension of negative bytes.
     */
    public static String byteToHex(final byte[] raw) throws Exception
    {
    	final String s;
    	if (raw == null)
    		s = null;
    	else
    	{
	        final StringBuilder hex = new StringBuilder(2 * raw.length);
	        for (final byte b : raw) 
	        {
	            hex.append(HEXES.charAt((b & 0xF0) >> 4))
	                .append(HEXES.charAt((b & 0x0F)));
	        }
	        s = hex.toString();
    	}
        return s;
    }
    
    /**
     * Reads characters in pairs; "A7" gives (10 << 4) + 7 = 167, stored as byte -89. An odd length
     * makes charAt(i+1) throw, and a non-hex character gives digit -1, which quietly produces a
     * wrong byte.
     */
    public static byte[] hexToByte(String hexString) 
    {
    	int len = hexString.length();
    	byte[] ba = new byte[len / 2];
    	for (int i = 0; i < len; i += 2)
    	{
    		ba[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
    				+ Character.digit(hexString.charAt(i+1), 16));
    	}
    	return ba;
    }
    
    /**
     * With a stored second key, the characters at indices 1, 3, 6 and 7 are appended to password,
     * so the key needs at least 8 characters or substring throws. Example: password "pw" with
     * "abcdefgh" gives "pwbdgh". The result is hashed to a 32-byte AES key.
     */
    private byte[] getKey()
    {
    	byte[] key;
    	byte[] key2 = sharedPref.getString("second key", "").getBytes();
    	final byte[] key3;
    	
    	if (key2.length != 0)
    	{
    		key = (password + 
        			sharedPref.getString("second key", "").substring(1, 2) + 
        			sharedPref.getString("second key", "").substring(3, 4) +
        			sharedPref.getString("second key", "").substring(6, 8)).getBytes();
    		
    		// Overwrites only the byte copy from getBytes, not the stored preference string.
    		clearKey(key2);
    	}
    	else
    		key = password.getBytes();
    	
    	SecretKeySpec skey = new SecretKeySpec(getSHA256(key), "AES");
    	setupCrypto(skey);
    	
    	
    	// Returns a clone and then overwrites the working array in place.
    	key3 = key.clone();
    	clearKey(key);
    	
    	return key3;
    }
    
    private void clearKey(byte[] b)
    {
    	for (int i=0; i < b.length; i++)
    		b[i] = '?';
    }
    
    /*
     * encryption with objects stuff is implemented below
     */
    
    public SealedObject encryptFullPicture(PictureWrapper pic) throws Exception
    {
    	// The wrapper is serialized and encrypted right away, so it must be Serializable; reading
    	// it back needs dcipher with the same key.
    	final SealedObject sealObject = new SealedObject(pic, ecipher);
    	
    	return sealObject;
    }
    
    public SealedObject encryptThumbnail(ThumbnailWrapper thumbnail) throws Exception
    {
    	final SealedObject sealObject = new SealedObject(thumbnail, ecipher);
    	
    	return sealObject;
    }
    
    public SealedObject encryptBreakAttempts(BreakAttemptsWrapper frontCamShot) throws Exception
    {
    	final SealedObject sealObject = new SealedObject(frontCamShot, ecipher);
    	
    	return sealObject;
    }
    
    /*
     * decryption with objects stuff below
     */
    public PictureWrapper decryptedSealedObject(SealedObject so)
    {    	
    	// Any failure, including a wrong key, bad padding or a class-cast error, is logged and
    	// returns null.
    	PictureWrapper picWrapper = null;
    	try 
    	{
			picWrapper = (PictureWrapper) so.getObject(dcipher);
		} 
    	catch (Exception e) 
		{
			e.printStackTrace();
    		Utilities.appendLog(e);
		}
    	return picWrapper;
    }
    
    public ThumbnailWrapper decryptedThumbnailSealedObject(SealedObject so)
    {
    	ThumbnailWrapper thumbnailWrapper = null;
    	
    	try 
    	{
    		thumbnailWrapper = (ThumbnailWrapper)so.getObject(dcipher);
    	}
    	catch (Exception e) 
    	{
    		Utilities.appendLog(e);
    	}
    	return thumbnailWrapper;
    }
    
    public BreakAttemptsWrapper decryptedBreakAttemptsSealedObject(SealedObject so)
    {
    	BreakAttemptsWrapper breakAttemptWrapper = null;
    	
    	try 
    	{
    		breakAttemptWrapper = (BreakAttemptsWrapper)so.getObject(dcipher);
    	}
    	catch (Exception e) 
    	{
    		Utilities.appendLog(e);
    	}
    	return breakAttemptWrapper;
    }
    
    /**
     * The cast is unchecked; element types are only checked when elements are read.
     */
    @SuppressWarnings("unchecked")
	public ArrayList<PictureWrapper> decryptPictureArray(SealedObject so)
    {
    	ArrayList<PictureWrapper> list = null;
    	
    	try
    	{
    		list = (ArrayList<PictureWrapper>)so.getObject(dcipher);
    	}
    	catch (Exception e)
    	{
    		Utilities.appendLog(e);
    	}
    	
        return list;
    }
}
