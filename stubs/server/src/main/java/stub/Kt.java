// Stand-in for the app's server, for local runs and tests: the key transparency log (Merkle tree, Ed25519-signed heads).
package stub;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

final class Kt {
    private final KeyPair key;
    final List<JSONObject> entries = new ArrayList<>();
    private final List<byte[]> leaves = new ArrayList<>();

    Kt() throws Exception { key = KeyPairGenerator.getInstance("Ed25519").generateKeyPair(); }

    byte[] publicKey() {
        byte[] enc = key.getPublic().getEncoded();
        return Arrays.copyOfRange(enc, enc.length - 32, enc.length);
    }

    void append(String userId, String identityKey) {
        long ts = System.currentTimeMillis();
        entries.add(new JSONObject().put("index", entries.size()).put("userId", userId).put("identityKey", identityKey).put("timestamp", ts));
        leaves.add(sha(new byte[]{0}, ("fir-kt-v1|" + userId + "|" + identityKey + "|" + ts).getBytes(StandardCharsets.UTF_8)));
    }

    JSONObject sth() throws Exception {
        int n = leaves.size();
        String root = b64(root(0, n));
        long ts = System.currentTimeMillis();
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(key.getPrivate());
        s.update(("fir-kt-sth-v1|" + n + "|" + root + "|" + ts).getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("treeSize", n).put("rootHash", root).put("timestamp", ts).put("signature", b64(s.sign()));
    }

    JSONArray inclusion(int m, int lo, int hi) {
        JSONArray out = new JSONArray();
        path(m, lo, hi, out);
        return out;
    }

    private void path(int m, int lo, int hi, JSONArray out) {
        if (hi - lo <= 1) return;
        int k = split(hi - lo);
        if (m < k) { path(m, lo, lo + k, out); out.put(b64(root(lo + k, hi))); }
        else { path(m - k, lo + k, hi, out); out.put(b64(root(lo, lo + k))); }
    }

    JSONArray consistency(int m, int n) {
        JSONArray out = new JSONArray();
        if (m > 0 && m < n) sub(m, 0, n, true, out);
        return out;
    }

    private void sub(int m, int lo, int hi, boolean whole, JSONArray out) {
        if (m == hi - lo) { if (!whole) out.put(b64(root(lo, hi))); return; }
        int k = split(hi - lo);
        if (m <= k) { sub(m, lo, lo + k, whole, out); out.put(b64(root(lo + k, hi))); }
        else { sub(m - k, lo + k, hi, false, out); out.put(b64(root(lo, lo + k))); }
    }

    private byte[] root(int lo, int hi) {
        if (hi - lo == 0) return sha(new byte[0]);
        if (hi - lo == 1) return leaves.get(lo);
        int k = split(hi - lo);
        return sha(new byte[]{1}, root(lo, lo + k), root(lo + k, hi));
    }

    private static int split(int n) { int k = 1; while (k * 2 < n) k *= 2; return k; }

    private static byte[] sha(byte[]... parts) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) d.update(p);
            return d.digest();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }
}
