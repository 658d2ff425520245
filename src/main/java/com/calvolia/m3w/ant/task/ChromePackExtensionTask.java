package com.calvolia.m3w.ant.task;

import com.calvolia.m3w.ant.AbstractTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import org.apache.tools.ant.BuildException;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jcajce.provider.asymmetric.rsa.BCRSAPrivateCrtKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * The Class ChromePackExtensionTask is extends {@link AbstractTask}. Packs a chrome extension zip into a crx file.
 */
public class ChromePackExtensionTask extends AbstractTask {
    
    /** The Constant THE MAGIC STRING 'Cr24'. */
    private static final String MAGIC = "Cr24";
    
    /** The Constant THE VERSION 2 OF THE PROTOCOL. */
    private static final int CRX_VERSION = 2;
    
    /** The chrome extension private pem file. */
    private String ext_pem;
    
    /** The chrome extension need pack zip file path . */
    private String ext_zip;
    
    /** The chrome extension crx file path. */
    private String ext_crx;
    
    /** The RSA private key. */
    private PrivateKey privateKey;
    
    /** The RSA public key. */
    private PublicKey publicKey;
    
    /**
     * Execute.
     *
     * @throws BuildException the build exception
     */
    public void execute() throws BuildException {
        // ext_zip is only checked for null, while ext_pem and ext_crx must also be non-empty.
        if (isEmpty(ext_pem)) {
            throw new BuildException("M3W: ext_pem[chrome extension privatekey pem file] is required");
        }
        if (ext_zip == null) {
            throw new BuildException("M3W: ext_zip[chrome extension source files package by zip] is required");
        }
        if (isEmpty(ext_crx)) {
            throw new BuildException("M3W: ext_crx[chrome extension crx file] is required");
        }
        try {
            generateCrx();
        } catch (UnsupportedEncodingException e) {
            throw new BuildException(e);
        } catch (IOException e) {
            throw new BuildException(e);
        } catch (GeneralSecurityException e) {
            throw new BuildException(e);
        }
    }

    /**
     * Generate the chrome extension crx file.
     *
     * @throws UnsupportedEncodingException the unsupported encoding exception
     * @throws IOException Signals that an I/O exception has occurred.
     * @throws GeneralSecurityException the general security exception
     */
    private void generateCrx() throws UnsupportedEncodingException, IOException,
            GeneralSecurityException {
        // Keys must be parsed first because both the signature and the header key field depend on
        // them.
        parseKeys();
        byte[] signature = generateSignature();

        // The header stores the encoded form of the public key, and its length goes in the key
        // length field.
        byte[] cert = publicKey.getEncoded();

        // Write output file
        log(ext_crx + " is creating by " + ext_pem + " AND " + ext_zip);
        File crx = new File(ext_crx);
        // The output is written as soon as the file is opened; a failure midway leaves a truncated
        // crx behind.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new FileOutputStream(crx)));

        // One 4-byte little-endian buffer is reused for every header integer; putInt at index 0
        // overwrites it each time. For example, version 2 is written as bytes 02 00 00 00.
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        // Magic Number (Octets 0-3)
        out.write(MAGIC.getBytes("UTF-8"));

        // Version (Octets 4-7)
        out.write(bb.putInt(0, CRX_VERSION).array());

        // Key Length (Octets 8-11)
        out.write(bb.putInt(0, cert.length).array());

        // Signature Length (Octets 12-15)
        out.write(bb.putInt(0, signature.length).array());

        // Public Key (Octets n-n)
        out.write(cert);

        // Signature (Octets n-n)
        out.write(signature);

        // Zip file (Octets n-n)
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(
                ext_zip));
        // The zip is read a second time here, after the signature was computed over the same file,
        // so it must not change between the two reads or the signature will not match the appended
        // bytes.
        int len = 0;
        byte[] buff = new byte[10240];
        while ((len = in.read(buff)) != -1) {
            out.write(buff, 0, len);
        }
        in.close();

        out.close();
    }

    /**
     * Generate signature.
     *
     * @return the binary array of signature
     * @throws GeneralSecurityException the general security exception
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private byte[] generateSignature() throws GeneralSecurityException,
            IOException {
        // The signature covers only the zip bytes, not the header or the public key.
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(privateKey);
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(
                ext_zip));
        byte[] buff = new byte[10240];
        int len = 0;
        while ((len = in.read(buff)) != -1) {
            sig.update(buff, 0, len);
        }
        in.close();

        return sig.sign();
    }

    /**
     * Parse the RSA certs' private key and public key.
     *
     * @throws InvalidKeySpecException the invalid key spec exception
     * @throws NoSuchAlgorithmException the no such algorithm exception
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private void parseKeys() throws InvalidKeySpecException,
            NoSuchAlgorithmException, IOException {
        // The BouncyCastle provider must be registered before the converter below asks for the
        // provider named BC.
        Security.addProvider(new BouncyCastleProvider());
        PEMParser pemParser = new PEMParser(new FileReader(ext_pem));
        try {
            Object object = pemParser.readObject();
            // Only an unencrypted PrivateKeyInfo is accepted; an encrypted PEM or a traditional
            // key-pair PEM fails with a parse error.
            if (object instanceof PrivateKeyInfo) {
                PrivateKeyInfo keyInfo = (PrivateKeyInfo) object;
                JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");

                privateKey = converter.getPrivateKey(keyInfo);
                // The cast requires an RSA private key in CRT form; other key types throw
                // ClassCastException.
                BCRSAPrivateCrtKey bcrPrivKey = (BCRSAPrivateCrtKey) privateKey;
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                // The public key is derived from the private key's modulus and public exponent, so one
                // PEM file supplies both keys.
                publicKey = keyFactory.generatePublic(new RSAPublicKeySpec(bcrPrivKey.getModulus(), bcrPrivKey.getPublicExponent()));
            } else {
                throw new BuildException("M3W: " + ext_pem + " parse error");
            }
        } finally {
            pemParser.close();
        }
    }

    /**
     * Gets the chrome extension private pem file
     *
     * @return the chrome extension private pem file
     */
    public String getExt_pem() {
        return ext_pem;
    }

    /**
     * Sets the ext_pem.
     *
     * @param ext_pem the chrome extension private pem file
     */
    public void setExt_pem(String ext_pem) {
        this.ext_pem = ext_pem;
    }

    /**
     * Gets the ext_zip.
     *
     * @return the chrome extension zip file
     */
    public String getExt_zip() {
        return ext_zip;
    }

    /**
     * Sets the ext_zip.
     *
     * @param ext_zip the chrome extension zip file
     */
    public void setExt_zip(String ext_zip) {
        this.ext_zip = ext_zip;
    }

    /**
     * Gets the ext_crx.
     *
     * @return the chrome extension ext_crx file
     */
    public String getExt_crx() {
        return ext_crx;
    }

    /**
     * Sets the ext_crx.
     *
     * @param ext_crx the chrome extension ext_crx file
     */
    public void setExt_crx(String ext_crx) {
        this.ext_crx = ext_crx;
    }

}
