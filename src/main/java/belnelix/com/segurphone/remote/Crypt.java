/*
 * Encrypts and decrypts raw byte blocks with Triple DES in ECB mode and no padding, using the
 * given key bytes directly as the DESede key. Both methods follow the same steps. Instead of
 * throwing a checked exception, they print its stack trace and return a one-byte array, so a
 * result of length 1 marks failure.
 */
package belnelix.com.segurphone.remote;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Crypt 
{
	public static byte[] encrypt(byte[] message, byte[] tdesKeyData)
	{
		Cipher c3des;
		byte[] cipherText;
		
		try 
		{
			// With NoPadding the message length must be a multiple of 8 bytes, the DES block size;
			// otherwise doFinal throws IllegalBlockSizeException and the one-byte result is
			// returned. For example, 16 bytes in gives 16 bytes out, while 10 bytes in gives 1.
			c3des = Cipher.getInstance("DESede/ECB/NoPadding");
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
			cipherText = new byte[1];
			return cipherText;
		} 
		catch (NoSuchPaddingException e) 
		{
			e.printStackTrace();
			cipherText = new byte[1];
			return cipherText;
		}

		// The key bytes are used without derivation; a key the provider rejects surfaces as
		// InvalidKeyException at init.
		SecretKeySpec myKey = new SecretKeySpec(tdesKeyData, "DESede");

		try 
		{
			c3des.init(Cipher.ENCRYPT_MODE, myKey);
		}
		catch (InvalidKeyException e) 
		{
			e.printStackTrace();
			cipherText = new byte[1];
			return cipherText;
		}

		try 
		{
			cipherText = c3des.doFinal(message);
		} 
		catch (IllegalBlockSizeException e) 
		{
			e.printStackTrace();
			cipherText = new byte[1];
		} 
		catch (BadPaddingException e) 
		{
			e.printStackTrace();
			cipherText = new byte[1];
		}
		
		return cipherText;
	}

	public static byte[] decrypt(byte[] message, byte[] tdesKeyData)
	{
		Cipher c3des;
		byte[] decipheredText;
		
		try 
		{
			c3des = Cipher.getInstance("DESede/ECB/NoPadding");
		} 
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
			decipheredText = new byte[1];
			return decipheredText;
		} 
		catch (NoSuchPaddingException e) 
		{
			e.printStackTrace();
			decipheredText = new byte[1];
			return decipheredText;
		}

		SecretKeySpec myKey = new SecretKeySpec(tdesKeyData, "DESede");

		try 
		{
			c3des.init(Cipher.DECRYPT_MODE, myKey);
		}
		catch (InvalidKeyException e) 
		{
			e.printStackTrace();
			decipheredText = new byte[1];
			return decipheredText;
		}

		try 
		{
			decipheredText = c3des.doFinal(message);
		} 
		catch (IllegalBlockSizeException e) 
		{
			e.printStackTrace();
			decipheredText = new byte[1];
		} 
		catch (BadPaddingException e) 
		{
			e.printStackTrace();
			decipheredText = new byte[1];
		}
		
		return decipheredText;
	}

}
