/*
 * Exposes cryptographic primitives to Lua scripts on the Kahlua VM as functions of a script class
 * named Crypto. Each nested JavaFunction checks its argument count and types, turns the Lua values
 * into byte arrays, and passes them to the shared static CryptoLib instance. That instance wraps
 * the JCA Cipher, Signature, KeyFactory, KeyPairGenerator and SecureRandom APIs. Legacy String
 * arguments are still accepted: they log a deprecation notice and make the function return a
 * String instead of a ByteArray (Base64 text for ciphertext, digests and signatures). register()
 * must run before any function is called, because it defines the functions and also creates the
 * instance they use.
 */
package com.jallador.m2active.client.b.crypto;

import com.jallador.m2active.client.bridge.ByteArray;
import com.jallador.m2active.client.bridge.ScriptModule;
import com.jallador.m2active.client.text.Base64;
import com.jallador.m2active.logging.LogDispatcher;
import com.jallador.m2active.logging.LogDispatcher.Kinds;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import se.krka.kahlua.vm.JavaFunction;
import se.krka.kahlua.vm.LuaCallFrame;
import se.krka.kahlua.vm.LuaTable;
import se.krka.kahlua.vm.LuaTableImpl;

/**
 * This module offers cryptographically strong random Byte Arrays, hashing,
 * Base64 helpers, RSA signatures and AES encryption and decryption.
 */
public class CryptoLib extends ScriptModule {
    
	/**
	 * Log tag for the instance methods below, so their warnings and errors can be traced to this
	 * class.
	 */
	private static final String TAG = CryptoLib.class.getSimpleName();
	
	/**
	 * AES Encryption function calls the CryptoLib encryption method.
	 *
	 * usage: encrypted = Crypto.aesEncrypt (ByteArray data, ByteArray key)
	 * usage: encrypted = Crypto.aesEncrypt (ByteArray data, ByteArray key, ByteArray iv)
	 */
    private static class AesEncryptFunction implements JavaFunction {
        /**
         * Takes either all-String arguments (plaintext as raw characters, key and IV as Base64) or
         * all-ByteArray arguments; any mix of the two is rejected. It pushes exactly one value
         * onto the Lua stack and returns that count.
         */
        @Override
        public int call(LuaCallFrame args, int numArguments)  {
            // Only the two- and three-argument forms are defined; the IV is the optional third
            // argument.
            if (numArguments != 2 && numArguments != 3) {
                throw new RuntimeException("aesEncrypt: Incorrect number of arguments");
            }
            Object input = args.get(0);
            Object keyObject = args.get(1);
            
            // With two arguments the IV stays null, and both type branches below accept a null IV.
            Object initVectorObject = null;
            if (3 == numArguments) {
            	initVectorObject = args.get(2);
                
            } 
            
            byte[] inputBytes, key, initVector;
    		boolean returnString;
            
            // The String form needs every supplied argument to be a String; for example, a String
            // plaintext with a ByteArray key fails both branches and reaches the
            // IllegalArgumentException.
            if (input instanceof String && keyObject instanceof String && (initVectorObject == null || initVectorObject instanceof String)) {
        		LogDispatcher.logDeprecated("aesEncrypt", Kinds.kindMethod, "aesEncrypt(ByteArray, ByteArray, ByteArray)");

        		// getBytes() uses the platform default charset, so non-ASCII plaintext encodes
        		// according to the device setting.
        		inputBytes = ((String)input).getBytes();
        		key = Base64.decode((String)keyObject);
        		// An omitted IV becomes 16 zero bytes, which is one AES block, the IV length CBC
        		// mode requires.
        		initVector = (initVectorObject == null ? new byte[16] : Base64.decode((String)initVectorObject));

            	// Records which form the caller used so the result is returned in the same form.
            	returnString = true;     		
            } else if (input instanceof ByteArray && keyObject instanceof ByteArray && (initVectorObject == null || initVectorObject instanceof ByteArray)) {
            	inputBytes = ((ByteArray)input).getData();
            	key = ((ByteArray)keyObject).getData();
            	initVector = (initVectorObject == null ? new byte[16] : ((ByteArray)initVectorObject).getData());
            		
            	returnString = false;
            } else {
            	throw new IllegalArgumentException("Expected aesEncrypt(ByteArray, ByteArray, ByteArray)");
            }

            // AES accepts only 16-, 24- or 32-byte keys (128/192/256 bits); a 20-byte key, for
            // example, is rejected here with a script error before any Cipher is created.
            int keyLength = key.length;
            if ((16 != keyLength) && (24 != keyLength) && (32 != keyLength)) {
                throw new RuntimeException("LuaRuntimeException - Aes Key length not 128/192/256 bits");
            }

            // aesEncrypt catches every cipher exception and returns null instead of throwing.
            byte[] encrypted = instance.aesEncrypt(inputBytes, key, initVector);

            if (returnString) {
            	// Legacy callers get the ciphertext as Base64 text, which is the form the String
            	// branch of aesDecrypt expects as input.
            	args.push(Base64.encodeToString(encrypted, false));
            } else {
            	args.push(new ByteArray(encrypted));
            }
            
            return 1;
        }
    }
    
	/**
	 * AES Decryption function calls the CryptoLib decryption method.
	 *
	 * usage: decrypted = Crypto.aesDecrypt (ByteArray data, ByteArray key)
	 * usage: decrypted = Crypto.aesDecrypt (ByteArray data, ByteArray key, ByteArray iv)
	 */
    private static class AesDecryptFunction implements JavaFunction {
        /**
         * Mirrors aesEncrypt, except that a String input is treated as Base64 ciphertext and a
         * String result is the plaintext decoded as characters rather than Base64.
         */
        @Override
        public int call(LuaCallFrame args, int numArguments)  {
            if (numArguments != 2 && numArguments != 3) {
                throw new RuntimeException("aesEncrypt: Incorrect number of arguments");
            }
            Object input = args.get(0);
            Object keyObject = args.get(1);
            
            Object initVectorObject = null;
            if (3 == numArguments) {
            	initVectorObject = args.get(2);
                
            } 
            
            byte[] inputBytes, key, initVector;
            boolean returnString;
            
            if (input instanceof String && keyObject instanceof String && (initVectorObject == null || initVectorObject instanceof String)) {
        		LogDispatcher.logDeprecated("aesDecrypt", Kinds.kindMethod, "aesDecrypt(ByteArray, ByteArray, ByteArray)");

        		// The ciphertext is Base64-decoded here, which matches the Base64 text the legacy
        		// encrypt path produces.
        		inputBytes = Base64.decode((String)input);
        		key = Base64.decode((String)keyObject);
        		initVector = (initVectorObject == null ? new byte[16] : Base64.decode((String)initVectorObject));

            	returnString = true;
            }else if (input instanceof ByteArray && keyObject instanceof ByteArray && (initVectorObject == null || initVectorObject instanceof ByteArray)) {
            	inputBytes = ((ByteArray)input).getData();
            	key = ((ByteArray)keyObject).getData();
            	initVector = (initVectorObject == null ? new byte[16] : ((ByteArray)initVectorObject).getData());	
            		
            	returnString = false;
            }else {
            	throw new IllegalArgumentException("Expected aesDecrypt(ByteArray, ByteArray, ByteArray)");
            }

            int keyLength = key.length;
            if ((16 != keyLength) && (24 != keyLength) && (32 != keyLength)) {
                throw new RuntimeException("LuaRuntimeException - Aes Key length not 128/192/256 bits");
            }

            byte[] decrypted = instance.aesDecrypt(inputBytes, key, initVector);

            // aesDecrypt returns null for a wrong key, broken padding or any other cipher failure,
            // so the script receives nil rather than an error.
            if (decrypted != null) {
	            // Legacy callers get the plaintext rebuilt with the platform default charset,
	            // which reverses the getBytes() call on the encrypt side.
	            if (returnString)
	            	args.push(new String(decrypted));
	            else 
	            	args.push(new ByteArray(decrypted));
            } else {
                args.push(null);
            }
            
            return 1;
        }
    }    
    
    /**
     * Digest function computing an MD5 hash.
     * Accept ByteArray.
     *
     * usage: digest = Crypto.md5Hash (ByteArray data)
     */
    private static class Md5HashFunction implements JavaFunction {
        /**
         * Hashes either a String (its default-charset bytes) or a ByteArray and returns the digest
         * in the same form, as Base64 text for the String form.
         */
        @Override
        public int call(LuaCallFrame args, int numArguments) {
            if (numArguments != 1) {
                throw new RuntimeException("md5Hash: Incorrect number of arguments");
            }
            byte[] bytes;
            boolean returnString;
            
            Object input = args.get(0);
            
            if (input instanceof String) {
        		LogDispatcher.logDeprecated("md5Hash", Kinds.kindMethod, "md5Hash(ByteArray)");

        		bytes = ((String)input).getBytes();
        		
            	returnString = true;
            } else if (input instanceof ByteArray) {
            	bytes = ((ByteArray)input).getData();        		
            		
            	returnString = false;
            } else {
            	throw new RuntimeException("md5Hash: Usage md5Hash(ByteArray)");
            }

            // createDigest builds a new Digest on each call, so no hashing state carries over
            // between script calls.
            final Digest d = instance.createDigest("MD5");
            d.update(bytes);

            // The output buffer is sized from the digest's reported length before digestInto fills
            // it.
            byte[] hash = new byte[d.getDigestLength()];
            d.digestInto(hash);

            if (returnString)
            	args.push(Base64.encodeToString(hash, false));
            else 
            	args.push(new ByteArray(hash));
            
            return 1;
        }
    }
    
    /**
     * Digest function computing a SHA-256 hash.
     * Accept ByteArray.
     *
     * usage: digest = Crypto.sha256Hash (ByteArray data)
     */
    private static class Sha256HashFunction implements JavaFunction {
        /**
         * Same flow as md5Hash, but with the SHA256 digest; the String form returns Base64 text.
         */
        @Override
        public int call(LuaCallFrame args, int numArguments) {
            if (numArguments != 1) {
                throw new RuntimeException("sha256Hash: Incorrect number of arguments");
            }
            byte[] bytes;
            boolean returnString;
            
            Object input = args.get(0);
            
            if (input instanceof String) {
        		LogDispatcher.logDeprecated("sha256Hash", Kinds.kindMethod, "sha256Hash(ByteArray)");

        		bytes = ((String)input).getBytes();
            	returnString = true;
            } else if (input instanceof ByteArray) {
            	bytes = ((ByteArray)input).getData();
            	returnString = false;
            } else {
                throw new RuntimeException("sha256Hash: Wrong arguments. Usage: sha256(ByteArray)");
            }

            // A fresh digest per call, as in md5Hash.
            final Digest d = instance.createDigest("SHA256");
            d.update(bytes);

            byte[] hash = new byte[d.getDigestLength()];
            d.digestInto(hash);

            if (returnString)
               	args.push(Base64.encodeToString(hash, false));
            else 
            	args.push(new ByteArray(hash));
            
            return 1;
        }
    }
    
    /**
     * Digest function computing a SHA-1 hash.
     * Accept ByteArray.
     *
     * usage: digest = Crypto.sha1Hash (ByteArray data)
     */
    private static class Sha1HashFunction implements JavaFunction {
        /**
         * Same flow as md5Hash, but with the SHA1 digest; the String form returns Base64 text.
         */
        @Override
        public int call(LuaCallFrame args, int numArguments) {
            if (numArguments != 1) {
                throw new RuntimeException("sha1Hash: Incorrect number of arguments");
            }
            byte[] bytes;
            boolean returnString;
            
            Object input = args.get(0);
            
            if (input instanceof String) {
        		LogDispatcher.logDeprecated("Sha1Hash", Kinds.kindMethod, "Sha1Hash(ByteArray)");

        		bytes = ((String)input).getBytes();
            	returnString = true;
            } else if (input instanceof ByteArray) {
            	bytes = ((ByteArray)input).getData();
            	returnString = false;
            }
            else {
                throw new RuntimeException("sha1Hash: Usage sha1Hash(ByteArray)");
            }

            // A fresh digest per call, as in md5Hash.
            final Digest d = instance.createDigest("SHA1");
            d.update(bytes);

            byte[] hash = new byte[d.getDigestLength()];
            d.digestInto(hash);

            if (returnString)
               	args.push(Base64.encodeToString(hash, false));
            else 
            	args.push(new ByteArray(hash));
            
            return 1;
        }
    }
    
    /**
     * Base64 decode string function. Class: Crypto
     * Function base64DecodeString
     *
     * usage: decoded = Crypto.base64DecodeString (base64)
     */
    private static class Base64DecodeFunction implements JavaFunction {
        /**
         * Logs a deprecation notice on every call, since this function has only a String form.
         */
        @Override
        public int call(LuaCallFrame args, int numArguments)  {
            if (numArguments != 1) {
                throw new RuntimeException("base64DecodeString: Incorrect number of arguments");
            }
            
            LogDispatcher.logDeprecated("base64DecodeString", Kinds.kindMethod, "ByteArray:toUTF8()");

            // The argument is cast directly, so a non-String argument raises a ClassCastException
            // instead of a usage message.
            String value = (String)args.get(0);
            // Decodes the Base64 text and reads the resulting bytes as a String in the platform
            // default charset.
            value = new String(Base64.decode(value.getBytes()));

            args.push(value);
            return 1;
        }
    }
    
    /**
     * Base64 encode string function. Class: Crypto
     * Function base64EncodeString
     *
     * usage: encoded = Crypto.base64EncodeString ("MY test")
     */
    private static class Base64EncodeFunction implements JavaFunction {
        /**
         * Logs a deprecation notice on every call, then returns the Base64 text of the argument's
         * default-charset bytes.
         */
        @Override
        public int call(LuaCallFrame args, int numArguments)  {
            if (numArguments != 1) {
                throw new RuntimeException("base64EncodeString: Incorrect number of arguments");
            }
            
            LogDispatcher.logDeprecated("base64EncodeString", Kinds.kindMethod, "ByteArray:toBase64()");

            // A non-String argument raises a ClassCastException here.
            String value = (String)args.get(0);
            value = Base64.encodeToString(value.getBytes(), false);
           
            args.push(value);
            return 1;
        }
    }
    
    /**
     * This function allows to check the validity of a RSA signature using SHA1
     */
    private static class ValidateSignatureFunction implements JavaFunction {
        /**
         * Expects (signature, signed data, CryptoKey holding an X.509-encoded RSA public key) and
         * pushes a Boolean. The second argument is passed to verifySignature as the data that was
         * signed.
         */
        @Override
        public int call(LuaCallFrame args, int numArguments) {
            if (numArguments != 3) {
                throw new RuntimeException("validateSha1WithRsaSignature: Incorrect number of arguments");
            }

            // The key type is checked first, so a wrong third argument is reported before the
            // other two are examined.
            if (!(args.get(2) instanceof CryptoKey)) {
                throw new RuntimeException(
                        "LuaRuntimeException - Wrong parameters. Use Crypto.validateSha1WithRsaSignature(ByteArray, ByteArray, CryptoKey)"
                );
            }

            Object signatureObject = args.get(0);
            Object keyObject = args.get(1);

            CryptoKey key = (CryptoKey)args.get(2);
            
            byte[] signature, keyBytes;
            
            // In the legacy form the signature is Base64 text and the data is taken as raw
            // default-charset bytes; both must be Strings, or else both must be ByteArrays.
            if (signatureObject instanceof String && keyObject instanceof String) {
            	LogDispatcher.logDeprecated("validateSha1WithRsaSignature(string, string, CryptoKey)", Kinds.kindMethod, "validateSha1WithRsaSignature(ByteArray, ByteArray, Cryptokey)");
            	
            	signature = Base64.decode((String) signatureObject);
            	keyBytes = ((String)keyObject).getBytes();
            	
            } else if (signatureObject instanceof ByteArray && keyObject instanceof ByteArray) {
            	signature = ((ByteArray)signatureObject).getData();
            	keyBytes = ((ByteArray)keyObject).getData();
            } else {
                throw new RuntimeException(
                        "LuaRuntimeException - Wrong parameters. Use Crypto.validateSha1WithRsaSignature(ByteArray, ByteArray, CryptoKey)"
                );
            }

            // verifySignature turns any exception (bad key encoding, malformed signature) into
            // false, so a script cannot tell "invalid" from "could not check".
            args.push(instance.verifySignature(signature, keyBytes, key.data) ? Boolean.TRUE : Boolean.FALSE);
            return 1;
        }
    }

    /**
     * This function allows to get and RSA signature using SHA1
     */
    private static class Sha1WithRsaSignatureFunction implements JavaFunction {
        /**
         * Signs data with the RSA private key held by a CryptoKey, using SHA1withRSA, and returns
         * the signature in the caller's form, as Base64 text for the String form.
         */
        @Override
        public int call(LuaCallFrame args, int numArguments)  {
            if (numArguments != 2) {
                throw new RuntimeException("sha1WithRsaSignature: Incorrect number of arguments");
            }

            Object input = args.get(0);
            byte[] bytes;
            boolean returnString;
                     
            if (input instanceof String) {
            	LogDispatcher.logDeprecated("sha1WithRsaSignature(string)", Kinds.kindMethod, "sha1WithRsaSignature(ByteArray)");

          		bytes = ((String)input).getBytes();
            	
            	returnString = true;
            } else if (input instanceof ByteArray) {
            	bytes = ((ByteArray)input).getData();
            		
            	returnString = false;
            } else {
                throw new RuntimeException(
                        "LuaRuntimeException - Wrong parameters. Use Crypto.sha1WithRsaSignature(ByteArray, CryptoKey)"
                );
            }

            // The data argument is checked before the key, so with two bad arguments the error
            // comes from the data check; both checks give the same message.
            if (!(args.get(1) instanceof CryptoKey)) {
                throw new RuntimeException(
                        "LuaRuntimeException - Wrong parameters. Use Crypto.sha1WithRsaSignature(ByteArray, CryptoKey)"
                );
            }
            CryptoKey key = (CryptoKey)args.get(1);

            // key.data must be a PKCS#8-encoded RSA private key; sign returns null instead of
            // throwing when decoding or signing fails.
            byte[] signature = instance.sign(bytes, key.data);

            if (returnString)
            	args.push(Base64.encodeToString(signature, false));
            else 
            	args.push(new ByteArray(signature));
            
            return 1;
        }
    }
    
    /**
	 * Generate a SecureRandomNumber of length specified by parameter numBytes.
	 * Class: Crypto
	 * Function: generateSecureRandom
	 *
	 * usage: random = Crypto.generateSecureRandom(25)
	 * return: Base64 encoded string of 25 bytes.
	 */    
    private static class SecureRandomFunction implements JavaFunction {
        /**
         * Deprecated variant that returns the random bytes as Base64 text; it logs a deprecation
         * notice on every call.
         */
        @Override
        public int call(LuaCallFrame args, int numArguments)  {
            if (numArguments != 1) {
                throw new RuntimeException("generateSecureRandom: Incorrect number of arguments");
            }
            
            LogDispatcher.logDeprecated("generateSecureRandom", Kinds.kindMethod, "generateSecureRandomByteArray");

            // Lua numbers arrive as Double, and intValue truncates, so 2.9 requests 2 bytes; a
            // non-number argument raises a ClassCastException.
            int bytesNumber = ((Double)args.get(0)).intValue();

            // Zero and negative counts are rejected, and so are fractions below one, since 0.5
            // truncates to 0.
            if (bytesNumber < 1) {
                throw new RuntimeException("The number of random bytes to generate should be > 0");
            }

            byte[] randomBytes = instance.generateRandomBytes(bytesNumber);

            args.push(Base64.encodeToString(randomBytes, false));
            return 1;
        }
    }
    
    /**
	 * Generate secure random bytes of the length given by parameter numBytes.
	 * Class: Crypto
	 * Function: generateSecureRandomByteArray
	 *
	 * usage: random = Crypto.generateSecureRandomByteArray(25)
	 * return: ByteArray of 25 bytes.
	 */
    private static class SecureRandomBytesFunction implements JavaFunction {
        /**
         * Same as generateSecureRandom without the deprecation notice, and it returns the bytes as
         * a ByteArray.
         */
        @Override
        public int call(LuaCallFrame args, int numArguments)  {
            if (numArguments != 1) {
                throw new RuntimeException("generateSecureRandom: Incorrect number of arguments");
            }
            // As above, the count is truncated toward zero from the Lua Double.
            int bytesNumber = ((Double)args.get(0)).intValue();

            if (bytesNumber < 1) {
                throw new RuntimeException("The number of random bytes to generate should be > 0");
            }

            byte[] randomBytes = instance.generateRandomBytes(bytesNumber);

            args.push(new ByteArray(randomBytes));

            return 1;
        }
    }

    /**
     * Generate an RSA KeyPair
     * Class: Crypto
     * Function: generateRSAKeyPair
     * usage: keys = Crypto.generateRSAKeyPair(1024)
     * return: table with "public" and "private" CryptoKey entries.
     */
    private static class GenerateRsaKeyPairFunction implements JavaFunction {
        @Override
        public int call(LuaCallFrame args, int numArguments)  {
            if (numArguments != 1) {
                throw new RuntimeException("generateRSAKeyPair: Incorrect number of arguments");
            }

            // The Lua number is truncated to an int, so 1024.7 becomes 1024.
            int keySize = ((Double)args.get(0)).intValue();

            // For example, 1020 fails this check (1020 % 8 = 4), while 1000 passes it.
            if ( keySize % 8 != 0) {
                throw new RuntimeException(
                        "LuaRuntimeException - keySize must be multiple of 8 and greater or equal than 512"
                );
            }

            // This check is separate from the one above, so 256, a multiple of 8, is still
            // rejected here.
            if (keySize < 512) {
                throw new RuntimeException(
                        "LuaRuntimeException - keySize must be multiple of 8 and greater or equal than 512"
                );
            }

            // generateKeyPair returns null if the RSA algorithm is unavailable; a keysize that
            // passes the checks above but is not accepted by KeyPairGenerator.initialize throws
            // from there.
            KeyPair2 keyPair = instance.generateKeyPair(keySize);

            // The keys are wrapped as encoded bytes: getEncoded gives X.509 for the public key and
            // PKCS#8 for the private key, the formats that verifySignature and sign expect.
            CryptoKey publicKey   = new CryptoKey(keyPair.publicKey);
            CryptoKey privateKey  = new CryptoKey(keyPair.privateKey);

            // The result is a table whose "public" and "private" entries are set with rawset,
            // which bypasses any metamethods.
            LuaTable returnTable = new LuaTableImpl();
            returnTable.rawset("public", publicKey);
            returnTable.rawset("private", privateKey);

            args.push(returnTable);

            return 1;
        }
    }
    
    /**
     * The shared singleton used by every nested function; it is assigned once in register(), and
     * volatile makes the assignment visible to other threads that call the functions.
     */
    private static volatile CryptoLib instance;
    /**
     * Registers the Crypto class and its functions with the script engine.
     */
    public static final void register() {
    	// Register Module
        ScriptModule.registerClass("Crypto", CryptoLib.class);
                
        // Register Functions
        ScriptModule.defineFunction("generateRSAKeyPair",
                                    new GenerateRsaKeyPairFunction());
        // Each name defined here becomes a function on the Crypto class registered just above.
        ScriptModule.defineFunction("sha1WithRsaSignature",
                                    new Sha1WithRsaSignatureFunction());
        ScriptModule.defineFunction("validateSha1WithRsaSignature",
                                    new ValidateSignatureFunction());
        ScriptModule.defineFunction("base64EncodeString",
                                    new Base64EncodeFunction());
        ScriptModule.defineFunction("base64DecodeString",
                                    new Base64DecodeFunction());
        
        // Secure Random number 
        ScriptModule.defineFunction("generateSecureRandom",
            						new SecureRandomFunction());
        
        ScriptModule.defineFunction("generateSecureRandomByteArray",
				new SecureRandomBytesFunction());
        
        // Digest functions
        ScriptModule.defineFunction("sha1Hash",
        							new Sha1HashFunction());
        ScriptModule.defineFunction("sha256Hash",
									new Sha256HashFunction());
        ScriptModule.defineFunction("md5Hash",
 									new Md5HashFunction());
        // AES
        ScriptModule.defineFunction("aesEncrypt",
 									new AesEncryptFunction());
        ScriptModule.defineFunction("aesDecrypt",
 									new AesDecryptFunction());
               
        // The functions read instance only when they are called, so it may be assigned after they
        // are defined; the same object is then handed to finishClassValue as the class value.
        instance = new CryptoLib();
        ScriptModule.finishClassValue(instance);
    }

	/**
	 * Matches the class name passed to registerClass in register().
	 */
	@Override protected String getModuleName() {
		return "Crypto";
	}

	/**
	 * One SecureRandom per CryptoLib, reused for every random-byte request.
	 */
	public CryptoLib() {
		random = new SecureRandom();
	}

	/**
	 * Returns a new Digest for each request; callers own it and use it once.
	 */
	public Digest createDigest(String name) {
		return new Digest(name);
	}

    /**
     * Generates an RSA pair of the given bit size and returns both keys in encoded form. Only
     * NoSuchAlgorithmException is caught, and in that case the method returns null.
     */
    public KeyPair2 generateKeyPair(int keysize) {
    	KeyPair2 keyPair = null;
        try {
			final KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(keysize);
			java.security.KeyPair kp = kpg.generateKeyPair();
			// The private encoding is passed first, then the public one.
			keyPair = new KeyPair2(kp.getPrivate().getEncoded(), kp.getPublic().getEncoded());
		}
        catch(NoSuchAlgorithmException nsae) {
			LogDispatcher.logError(TAG, "generateKeyPair: NoSuchAlgorithmException", nsae);
			keyPair = null;
		}
        return keyPair;
    }
    
	private SecureRandom random;
    /**
     * numBytes must not be negative, or the array allocation throws; the script functions make
     * sure it is at least 1.
     */
    public byte[] generateRandomBytes(final int numBytes) {
    	byte[] bytes = new byte[numBytes];
        random.nextBytes(bytes);
        return bytes;
    }

    /**
     * Decodes privateKey as PKCS#8 and signs the bytes with SHA1withRSA; any exception is logged
     * as a warning and null is returned.
     */
    public byte[] sign(byte[] bytes, byte[] privateKey) {
    	byte[] signature = null;
        try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			RSAPrivateKey key = (RSAPrivateKey)kf.generatePrivate(new PKCS8EncodedKeySpec(privateKey));
			Signature signEngine = Signature.getInstance("SHA1withRSA");
			signEngine.initSign(key);
			signEngine.update(bytes);
			signature = signEngine.sign();
        } 
        catch(Exception ex) {
        	LogDispatcher.logWarning(TAG, "unable to generate signature", ex);
        }
        return signature;
    }
    
    /**
     * Decodes publicKey as X.509 and checks the signature over bytes with SHA1withRSA; any
     * exception is logged and the method returns false.
     */
    public boolean verifySignature(byte[] signature, byte[] bytes, byte[] publicKey) {
        boolean valid = false;
        try {
			KeyFactory kf = KeyFactory.getInstance("RSA");
			RSAPublicKey key = (RSAPublicKey)kf.generatePublic(new X509EncodedKeySpec(publicKey));
	        
			Signature signEngine = Signature.getInstance("SHA1withRSA");
			signEngine.initVerify(key);
			signEngine.update(bytes);
	
	        valid = signEngine.verify(signature);
		} 
        catch(Exception ex) {
			LogDispatcher.logWarning(TAG, "unable to validate signature", ex);
        }
        return valid;
    }

	/**
	 * Encrypts with AES in CBC mode with PKCS7 padding, so output is the input rounded up to the
	 * next multiple of 16 bytes. For example, 20 bytes gives 32, and exactly 16 bytes also gives
	 * 32 because a full padding block is added. Any exception is logged as an error and null is
	 * returned.
	 */
	public byte[] aesEncrypt(byte[] inputBytes,
                              byte[] key,
                              byte[] initVector) {

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            SecretKeySpec keyParamSpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivParamSpec = new IvParameterSpec(initVector);

			cipher.init(Cipher.ENCRYPT_MODE, keyParamSpec, ivParamSpec);
            byte[] encrypted = cipher.doFinal(inputBytes);

			return encrypted;
		} catch (Exception e) {
			LogDispatcher.logError(TAG, "aesEncrypt exception",
					e);
			return null;
		}
	}

    /**
     * Reverses aesEncrypt with the same mode, key and IV. A BadPaddingException, which a wrong key
     * or altered ciphertext usually causes, is logged only at debug level; other failures are
     * logged as warnings. Both cases return null.
     */
    public byte[] aesDecrypt(byte[] inputBytes,
                              byte[] key,
                              byte[] initVector) {

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            SecretKeySpec keyParamSpec = new SecretKeySpec(key, "AES");
            IvParameterSpec ivParamSpec = new IvParameterSpec(initVector);

			cipher.init(Cipher.DECRYPT_MODE, keyParamSpec, ivParamSpec);
            byte[] decrypted = cipher.doFinal(inputBytes);

			return decrypted;
        } catch (BadPaddingException e)
		{
			LogDispatcher.logDebug(TAG, "aesDecrypt exception",
					e);
			return null;
        } catch (Exception e)
		{
			LogDispatcher.logWarning(TAG, "aesDecrypt exception",
					e);
			return null;
		}
	}
}
