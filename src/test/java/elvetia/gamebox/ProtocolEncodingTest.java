/*
 * Robolectric tests that fix the wire formats of the request and device-message helpers: the
 * signed query URL, the encrypted report payload, RSA block encoding in both directions, the
 * helper-service component name, query parsing and the no-network result. Each test builds its
 * input and calls one helper. It then checks the output against a value recomputed here, such as
 * the signature, or decrypts it with a standard JCA cipher. The report test sets the static
 * SdkConfig.appSecret and clears it in finally, so other tests start with no secret.
 */
package elvetia.gamebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/** Signed URLs, the AES request body, the RSA message payload and the DES lib check. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolEncodingTest {

    /**
     * Splits everything after the first '?' on '&' into raw, still-encoded pairs, so "x=1" yields
     * x→1 and "a=" yields a→"". A later duplicate name overwrites an earlier one. A part without
     * '=' throws, because indexOf returns -1 and substring(0, -1) fails.
     */
    private static Map<String, String> query(String url) {
        Map<String, String> params = new HashMap<>();
        for (String part : url.substring(url.indexOf('?') + 1).split("&")) {
            int eq = part.indexOf('=');
            params.put(part.substring(0, eq), part.substring(eq + 1));
        }
        return params;
    }

    @Test
    public void signedUrlCarriesParamsInOrderAndSignsSortedParamsWithSecret() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url = HttpUtils.buildDxUrl(context, "http://h/api/v1/device/apply?x=1", "b=2&a=",
                "key1", "sec", "tok en", "dev");

        // auth_ver, appkey and nonce come first, then the common params, dc, sc, the body and s last.
        assertTrue(url, url.startsWith("http://h/api/v1/device/apply?x=1&auth_ver=2&appkey=key1&nonce="));
        // The token's space appears as '+', so it is form-encoded. The body pairs "b=2&a=" follow
        // sc as given, in their own order and not sorted.
        assertTrue(url, url.contains("&dc=tok+en&sc=dev&b=2&a=&s="));
        Map<String, String> params = query(url);
        assertEquals(DeviceId.getCuid(context), params.get("cuid"));

        // Sorted key+value (empty as "-"), space decoded, then the secret.
        java.util.TreeMap<String, String> sorted = new java.util.TreeMap<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!e.getKey().equals("s")) {
                // Values are decoded before signing, so the signature covers "tok en", not
                // "tok+en".
                sorted.put(e.getKey(), java.net.URLDecoder.decode(e.getValue(), "UTF-8"));
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            // An empty value becomes "-". With the sorted keys a, appkey, auth_ver and b, the
            // string begins "a-appkeykey1auth_ver2b2".
            sb.append(e.getKey()).append(e.getValue().isEmpty() ? "-" : e.getValue());
        }
        assertTrue(sb.toString(), sb.toString().startsWith("a-appkeykey1auth_ver2b2"));
        // The secret goes after the last pair, and the result must equal s exactly.
        assertEquals(SignatureUtils.sign(sb + "sec"), params.get("s"));
        assertEquals(32, params.get("s").length());
    }

    @Test
    public void reportPayloadDecryptsWithSecretAndCreateTimeOnly() throws Exception {
        SdkConfig.appSecret = "app-secret";
        try {
            JSONObject payload = new JSONObject(ReportEncoder.buildReportPayload("{\"padCode\":\"P1\"}"));
            long createTime = payload.getLong("createTime");
            String msg = payload.getString("msg");
            // Decryption uses only the secret and the payload's createTime.
            assertEquals("{\"padCode\":\"P1\"}", CryptoUtils.decrypt("app-secret", createTime, msg));
            try {
                // Shifting createTime by one must raise SecurityException, so the timestamp is
                // part of what decryption checks.
                CryptoUtils.decrypt("app-secret", createTime + 1, msg);
                org.junit.Assert.fail("a wrong createTime must not decrypt");
            } catch (SecurityException expected) {
            }
        } finally {
            SdkConfig.appSecret = null;
        }
    }

    @Test
    public void payloadCodecSplitsLongMessagesIntoRsaBlocks() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key gives 128-byte blocks. PKCS#1 padding leaves 117 plaintext bytes per
        // block, and 40 records of about 30 bytes each (around 1200 bytes) force encode to emit
        // many blocks.
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) pair.getPublic();
        String modulus = pub.getModulus().toString(16);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            text.append("{\"action\":\"CUSTOM_DATA\",\"i\":").append(i).append('}');
        }

        // encode: readable by the private key, in 128-byte blocks.
        byte[] cipherText = RsaUtil.base64Decode(PayloadCodec.encode(text.toString(), 65537, modulus));
        assertEquals(0, cipherText.length % 128);
        assertTrue(cipherText.length > 128);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        StringBuilder plain = new StringBuilder();
        // Each block is decrypted alone and the plaintexts are joined. This matches only if encode
        // split the UTF-8 text into block-sized chunks with no extra framing.
        for (int i = 0; i < cipherText.length; i += 128) {
            plain.append(new String(rsa.doFinal(cipherText, i, 128), "UTF-8"));
        }
        assertEquals(text.toString(), plain.toString());

        // decode: what the device encrypted with its private key.
        Cipher signer = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Encrypting with the private key imitates the device side, and decode must recover the
        // text from just the exponent 65537 and the modulus.
        signer.init(Cipher.ENCRYPT_MODE, pair.getPrivate());
        byte[] reply = "{\"pkg\":\"com.yun.receive\",\"action\":\"CUSTOM_DATA\",\"extraData\":{\"REVERT_RESULT\":\"ok\"}}".getBytes("UTF-8");
        String encoded = RsaUtil.base64Encode(signer.doFinal(reply));
        assertEquals(new String(reply, "UTF-8"), PayloadCodec.decode(encoded, 65537, modulus));
    }

    @Test
    public void messageToDeviceIsRsaEncryptedForTheHelperService() {
        Map<String, String> extra = new HashMap<>();
        extra.put("action_type", "REVERT");
        String msg = MessageCodec.buildMessage("com.yun.receive", ActionType.CUSTOM_DATA, extra);
        byte[] cipherText = RsaUtil.base64Decode(msg);
        // Whole 128-byte blocks, and no plaintext "REVERT", show that the extra map was encrypted
        // with the built-in key.
        assertEquals(0, cipherText.length % 128);
        assertFalse(msg.contains("REVERT"));
        assertEquals("com.yun.receive/com.baidu.operationsdk.BDGameService", MessageCodec.getServiceComponent("com.yun.receive"));
    }

    @Test
    public void urlQueryParserDecodesPairsInOrder() throws Exception {
        // "a" without '=' still yields a pair with an empty value, and %20 decodes to a space.
        java.util.List<android.util.Pair<String, String>> pairs =
                UrlQueryParser.parse(new java.net.URI("http://h/p?b=x%20y&a&c=3"), "UTF-8");
        assertEquals(3, pairs.size());
        assertEquals("b", pairs.get(0).first);
        assertEquals("x y", pairs.get(0).second);
        assertEquals("", pairs.get(1).second);
    }

    @Test
    public void networkUtilReportsNoNetworkAs177() {
        Context context = RuntimeEnvironment.getApplication();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the shadow's active network info set to null, both helpers take the no-connection
        // path, and the test fixes the exact code and text they return.
        org.robolectric.Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(177, NetworkUtil.getNetworkType(context));
        assertEquals("No network", NetworkUtil.getNetworkDetail(context));
    }
}
