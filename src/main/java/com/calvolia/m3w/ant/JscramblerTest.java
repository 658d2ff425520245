/*
 * Runs the Ant tasks by hand with fixed connection settings. upload and delete each build a
 * JScrambler task, copy the static hostname, keys and port into it, call execute and print the
 * elapsed milliseconds. main calls neither of them. It reads an RSA private key from a PEM file,
 * decrypting it first if the file holds an encrypted key pair, rebuilds the public key from the
 * modulus and public exponent, and prints both keys.
 */
package com.calvolia.m3w.ant;

import com.calvolia.m3w.ant.task.JscramblerDeleteTask;
import com.calvolia.m3w.ant.task.JscramblerUploadTask;

import java.io.FileReader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPrivateCrtKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;

public class JscramblerTest {
    
    /** The api hostname. */
    public static String apiHostname = "api.jscrambler.com";
    
    /** The access key. */
    public static String accessKey = "YOUR_ACCESS_KEY";
    
    /** The secret key. */
    public static String secretKey = "YOUR_SECRET_KEY";
    
    /** The port. */
    public static Integer port = 443;

    /**
     * Upload.
     *
     * @param mode the mode
     * @param output the output
     * @param files the files
     * @param isDelete the is delete
     * @param sleep the sleep
     * @throws Exception the exception
     */
    public static void upload(String mode, String output, String files, Boolean isDelete, Integer sleep) throws Exception {
        JscramblerUploadTask task = new JscramblerUploadTask();
        task.setApiHostname(apiHostname);
        task.setAccessKey(accessKey);
        task.setSecretKey(secretKey);
        // setPort takes an int, so a null port fails here when it is unboxed. The inherited
        // execute also rejects a port that is zero or negative.
        task.setPort(port);
        task.setMode(mode);
        task.setOutput(output);
        task.setIsDelete(isDelete);
        task.setFiles(files);
        task.setSleep(sleep);

        // The timing covers only execute, so building and configuring the task is not counted in
        // the printed figure.
        long startTime = System.currentTimeMillis();
        task.execute();
        long endTime = System.currentTimeMillis();
        System.out.println("程序运行时间： " + (endTime - startTime) + "ms");
    }

    /**
     * Delete.
     *
     * @param isAll the is all
     * @param id the id
     * @throws Exception the exception
     */
    public static void delete(Boolean isAll, String id) throws Exception {
        JscramblerDeleteTask task = new JscramblerDeleteTask();
        task.setApiHostname(apiHostname);
        task.setAccessKey(accessKey);
        task.setSecretKey(secretKey);
        task.setPort(port);
        // isAll is unboxed, so a null value fails here. When it is true, no id is set at all.
        if (isAll) {
            task.setIsAll(true);
        } else {
            task.setId(id);
        }

        long startTime = System.currentTimeMillis();
        task.execute();
        long endTime = System.currentTimeMillis();
        System.out.println("程序运行时间： " + (endTime - startTime) + "ms");
    }
    
    /**
     * The main method.
     *
     * @param args the arguments
     * @throws Exception the exception
     */
    public static void main(String args[]) throws Exception {
        Security.addProvider(new BouncyCastleProvider());
        PEMParser pemParser = new PEMParser(new FileReader("/private/etc/apache2/htdocs/m3w/m3w_server/plugins/1.0.0/production.pem"));
        Object object = pemParser.readObject();
        if (object instanceof PEMEncryptedKeyPair) {
            // The encrypted pair is reduced to its PrivateKeyInfo, so the next branch handles
            // plain and encrypted PEM files the same way.
            object = ((PEMEncryptedKeyPair) object).decryptKeyPair(new JcePEMDecryptorProviderBuilder().build("xxxxxxxx".toCharArray())).getPrivateKeyInfo();
        }
        // Any other object, or null at the end of the stream, skips this branch, and nothing is
        // printed.
        if (object instanceof PrivateKeyInfo) {
            PrivateKeyInfo keyInfo = (PrivateKeyInfo) object;
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");

            PrivateKey privkey = converter.getPrivateKey(keyInfo);
            System.out.println(privkey);
            // The cast succeeds only for RSA keys that carry CRT parameters. Any other key type
            // throws ClassCastException.
            BCRSAPrivateCrtKey bcrPrivKey = (BCRSAPrivateCrtKey) privkey;
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // An RSA public key is just the modulus and public exponent, and the CRT private key
            // carries both.
            PublicKey publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(bcrPrivKey.getModulus(), bcrPrivKey.getPublicExponent()));
            System.out.println(publicKey.getEncoded());
        }
        pemParser.close();
    }
}
