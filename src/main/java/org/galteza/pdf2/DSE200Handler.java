/*
 * Signs by hashing the signed bytes with MD5 and sending only that digest to a timestamp server
 * over HTTP or TCP. The server's response becomes the signature, and its TSTInfo supplies the
 * values that getVariable fills in afterwards, so sign must run before getVariable. For
 * verification, parseToken reads the token once from the value stored under strings[0] and caches
 * it in the token field. verify, getSignerCertificate, getSignatureDate and getTimeStampToken all
 * share that cached token. The nested factory holds only the server settings and builds a fresh
 * handler for each signature.
 */
package org.galteza.pdf2;

import com.datum.tti.AlgorithmIdentifier;
import com.datum.tti.DataImprint;
import com.datum.tti.DecodingException;
import com.datum.tti.PolicyIdentifier;
import com.datum.tti.TSTInfo;
import com.datum.tti.TTIException;
import com.datum.tti.TimeStampRequest;
import com.datum.tti.TimeStampServerHTTP;
import com.datum.tti.TimeStampServerTCP;
import com.datum.tti.TimeStampToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import org.galteza.util.MD5;
import org.galteza.util.MetaString;
import org.galteza.util.OrderedMap;
import org.galteza.util.SHA1;

/**
 * Signature Handler for use with a DSE200 Digital Timestamp Server.
 * The timestamp is requested from the server when signing, so a connection
 * to that server is required.
 */
public class DSE200Handler extends SignatureHandler {
    private String serverUrl;
    /**
     * Chooses the transport in sign: 0 means HTTP, and any other value means TCP.
     */
    private int transport;
    /**
     * Passed unchanged to submitRequest for either transport.
     */
    private int timeout;
    /**
     * Set by sign from the server's response, or lazily by parseToken from the stored value; once
     * set, parseToken returns it unchanged.
     */
    private TimeStampToken token;
    /**
     * Decoded info of the token obtained in sign; getVariable reads the date and TSA name from it,
     * so it is null until sign has run.
     */
    private TSTInfo tstInfo;

	private static String[] strings = { decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")) };

    /*
     * Package-level only.
     */
    DSE200Handler(String serverUrl, int transport, int timeout) {
        this.serverUrl = serverUrl;
        this.timeout = timeout;
        this.transport = transport;
    }

    /**
     * Return a factory for handlers that time-stamp through the given server, to sign with
     * {@link FormSignature#FormSignature(KeyStore,String,char[],SignatureHandlerFactory)}
     * (no key is needed: the KeyStore, alias and password may be null).
     * @param serverUrl the server's URL for HTTP, or its host:port for TCP
     * @param transport 0 for HTTP, anything else for TCP
     * @param timeout the timeout for the server's answer in milliseconds
     */
    public static SignatureHandlerFactory getFactory(String serverUrl, int transport, int timeout) {
        // Each getHandler call on the returned factory builds a new handler, so no token or
        // TSTInfo is shared between signatures.
        return new DSE200HandlerFactory(serverUrl, transport, timeout);
    }
    
    public String getFilter() {
		return strings[7];
	}

	public String getSubFilter() {
		return strings[24];
    }
    
    public Map getVariables() throws GeneralSecurityException {
        Map variables = new OrderedMap();
        // The byte arrays reserve space for values filled in later; the 6146-byte slot under
        // strings[0] is the one parseToken later reads the token from.
        variables.put(strings[1], new byte[31]);
        variables.put("", new byte[25]);
        variables.put(strings[0], new byte[6146]);
        return variables;
    }

    public boolean isVariableEncrypted(String name) {
        // Every variable is reported as encrypted, whatever its name.
        return true;
    }
    
	public byte[] getVariable(String name) throws GeneralSecurityException {
		try {
			byte[] value = null;
			if (name.equals("")) {
				// Takes the token's time, moves its time zone with MetaString.moveTimeZone, and
				// encodes the result as a PDF date string.
				Calendar cal = Calendar.getInstance();
				cal.setTime(tstInfo.getDate());
				cal = MetaString.moveTimeZone(cal, null);
				value = new PDFString(cal).copyBytes();
			} else if (name.equals(strings[1])) {
				StringTokenizer st = new StringTokenizer(tstInfo.getTsaName(), "", false);
				while (st.hasMoreTokens()) {
					String str = st.nextToken();
					// If several tokens of the TSA name start with strings[9], the last one wins;
					// its first three characters are dropped before encoding.
					if (str.startsWith(strings[9])) {
						value = new PDFString(str.substring(3), TextEncoding.DEFAULT).copyBytes();
					}
				}
			}
			// The value is written between parentheses through PDFString's escaping stream, giving
			// a PDF literal string.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write('(');
			PDFString.escapingStream(out).write(value);
			out.write(')');
			return out.toByteArray();
		} catch (IOException e) {
			// An IOException from the in-memory stream yields null rather than an exception.
			return null;
        } catch (TTIException e) {
            e.printStackTrace();
            throw new GeneralSecurityException(strings[8]+e); 
        }
	}
    
    protected void prepareToSign(KeyStore keystore, String alias, char[] privateKeyPassword)
        throws GeneralSecurityException {
        // Signing needs a server, so this check runs before super.prepareToSign sets anything up.
        if (this.serverUrl == null) {
            throw new IllegalStateException(strings[19]);
        }
		super.prepareToSign(keystore, alias, privateKeyPassword);
        // Stores the sub-filter under the name strings[18] via putNameValue.
        putNameValue(strings[18], getSubFilter());
    }

    public byte[] sign(InputStream in) throws GeneralSecurityException {
        try {
            // The whole stream is hashed one byte at a time with MD5; the server only ever
            // receives this digest.
            MD5 md5 = new MD5();
            int b;
            while ((b=in.read())>=0)   {
                md5.update((byte)b);
            }
            byte[] digest = md5.getValue();
    
            DataImprint di = new DataImprint();
            di.setHashAlgorithm(new AlgorithmIdentifier(AlgorithmIdentifier.md5));
            di.setHashedData(digest);
    
            TimeStampRequest request = new TimeStampRequest();
            request.setDataImprint(di);
            // The nonce is a random long from a generator seeded with the current time in
            // milliseconds.
            request.setNonce(BigInteger.valueOf(new Random(new Date().getTime()).nextLong()));
            // Asks the server to include its certificate in the token, which getSignerCertificate
            // later reads.
            request.setCertReq(true);
            request.setReqPolicy(new PolicyIdentifier(PolicyIdentifier.serviceClass));
    
			byte[] response;
			// Transport 0 is HTTP, anything else is TCP
    		if (transport == 0) {
		        response = new TimeStampServerHTTP(serverUrl).submitRequest(request.encodeRequest(), timeout);
			} else {
		        response = new TimeStampServerTCP(serverUrl).submitRequest(request.encodeRequest(), timeout);
			}

            // Token and TSTInfo are cached before the signature check, so they stay set even when
            // that check fails.
            token = new TimeStampToken(response);
            tstInfo = token.getTSTInfo();
            if (!token.verifySignature()) {
                throw new GeneralSecurityException(strings[10]); 
            }
            // The raw server response, not the digest, is returned as the signature bytes.
            return response;
        } catch (TTIException e) {
            e.printStackTrace();
            throw new GeneralSecurityException(strings[8]+e); 
        } catch (IOException e) {
            // I/O failures become unchecked RuntimeExceptions, while TTIExceptions are reported as
            // GeneralSecurityException.
            throw new RuntimeException(strings[11]+e); 
        }
    }

    public boolean verify(InputStream in) throws GeneralSecurityException {
        // The hash algorithm named in the token decides how the stream is re-hashed; only SHA-1
        // and MD5 are accepted, and any other algorithm raises GeneralSecurityException.
        TimeStampToken token = parseToken();
        DataImprint di = token.getTSTInfo().getDataImprint();
        
        byte[] required;
        AlgorithmIdentifier hashAlgorithm = di.getHashAlgorithm();
        try {
	        if (Arrays.equals(hashAlgorithm.getValue(), AlgorithmIdentifier.sha_1)) {
	            SHA1 sha = new SHA1();
	            int b;
	            while ((b=in.read())>=0) sha.update((byte)b);
	            required = sha.getValue();
	        } else if (Arrays.equals(hashAlgorithm.getValue(), AlgorithmIdentifier.md5)) {
	            MD5 md5 = new MD5();
	            int b;
	            while ((b=in.read())>=0) md5.update((byte)b);
	            required = md5.getValue();
	        } else {
	            throw new GeneralSecurityException(strings[21]+hashAlgorithm);
	        }
		} catch (IOException e) {
			throw new RuntimeException(strings[22]+e);
		}
        
        // A digest mismatch means the covered bytes differ from those that were timestamped.
        byte[] hash = di.getHashedData();
        if (!Arrays.equals(required, hash)) {
        	return false;
        }
        // Uses the inherited date rather than the overridden getSignatureDate, which would return
        // the token's own time. The stored date must equal the token time truncated to whole
        // seconds; for example, a token time of 1234567 ms must match 1234000 ms.
        long sd = super.getSignatureDate().getTime().getTime();
        long td = token.getTSTInfo().getDate().getTime();
        if (sd != td - td%1000) {
        	return false;
        }
        
        try {
			// The token's signature is checked last, after the cheaper hash and date comparisons.
			if (!token.verifySignature()) {
				return false;
			}
		} catch (TTIException e) {
			throw new IllegalArgumentException(strings[20]+e); 
		}
		return true;
    }
    
    private TimeStampToken parseToken() {
        try {
            // Parsing happens at most once; after sign has run, the server's token is returned
            // instead of the stored value.
            if (token == null) {
                token = new TimeStampToken(getStringValue(strings[0]));
            }
            return token;
        } catch (IOException e) {
            throw new IllegalArgumentException(strings[23]+e); 
        } catch (DecodingException e) {
            throw new IllegalArgumentException(strings[23]+e); 
        }
    }

    public X509Certificate getSignerCertificate() {
		try {
	        return parseToken().getSignerCertificate();
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(strings[17]+e); 
		} catch (TTIException e) {
			throw new IllegalArgumentException(strings[17]+e); 
		}
    }
        
    public Calendar getSignatureDate() {
        // Keeps the inherited Calendar object and only replaces its time with the token's time.
        Calendar c = super.getSignatureDate();
        c.setTime(parseToken().getTSTInfo().getDate());
        return c;
    }
    
    public byte[] getTimeStampToken() {
        return parseToken().getEncodedTST();
    }
    
    public String[] getLayerNames() {
        // Five layers in this order; getLayerAppearance recognises each by the same string.
        return new String[] { strings[3], strings[2], strings[5], strings[6], strings[4] };
    }

    public PDFCanvas getLayerAppearance(String layerName, PDFStyle sharedStyle) {
        PDFCanvas can = null;
        if (layerName.equals(strings[3])) {
            can = new PDFCanvas(100,100);
        } else if (layerName.equals(strings[2])) {
            can = new PDFCanvas(strings[15], 1);
        } else if (layerName.equals(strings[5])) {
            can = new PDFCanvas(100,100);
            boolean fit;
            // Starts at 10 points and drops by 0.5 each pass until the text, laid out 79 units
            // wide, is at most 40 tall. For example, if 10 and 9.5 are too tall, the pass at 9
            // fits and is drawn.
            float size = 10;
            // Shrink the font until the text fits in the layer
            do {
                LayoutBox box = new LayoutBox(79);
                // The shared style is changed in place, not copied, so the font set here stays set
                // on the caller's style.
                PDFStyle style = sharedStyle;
	            style.setFont(new StandardFont(4), size);
	            box.addText(strings[16], style, null);
	            box.addText(strings[14]+getLocation()+"\n", style, null);
	            box.flush();
	            fit = box.getHeight() <= 40;
	            size -= 0.5;
	            if (fit) {
	                can.drawLayoutBox(box, 20,99);
	            }
            } while (!fit);
        } else if (layerName.equals(strings[6])) {
            can = new PDFCanvas(100,100);
            // Drawn once at 10 points with no fit check, unlike the layer above.
            LayoutBox box = new LayoutBox(98);
            PDFStyle style = sharedStyle;
            style.setFont(new StandardFont(4), 10);
            box.addText(strings[13], style, null);
            can.drawLayoutBox(box, 1, 50);
        } else if (layerName.equals(strings[4])) {
            can = new PDFCanvas(strings[12], 1);
        }
        can.flush();
        return can;
    }

	// Decodes the obfuscated string constants
	private static char[] decodeChars(String s) {
		char[] c = s.toCharArray();
		// A one-character input gets an extra XOR before decodeString applies the positional key.
		if (c.length==1)
			c[0] ^= 114;
		return c;
	}

	private static String decodeString(char[] c) {
		// Each character is XORed with a key chosen by its position modulo 5, and the resulting
		// string is interned.
		for (int i = 0, l = c.length; i < l; i++)
			c[i] ^= (i%5==0?36:(i%5==1?01:(i%5==2?80:(i%5==3?79:114))));
		return new String(c).intern();
	}

    /**
     * Holds only the settings, so every handler it builds starts with no token and no TSTInfo.
     */
    private static final class DSE200HandlerFactory implements SignatureHandlerFactory {
        private final String serverUrl;
        private final int transport, timeout;

        DSE200HandlerFactory(String serverUrl, int transport, int timeout) {
            this.serverUrl = serverUrl;
            this.transport = transport;
            this.timeout = timeout;
        }

        public SignatureHandler getHandler() {
            return new DSE200Handler(serverUrl, transport, timeout);
        }
    }
}
