/*
 * Runs Lua scripts through ScriptApp and checks the Lua globals they set, covering files,
 * persisted tables, JSON, ByteArray conversions and crypto. Each test starts a fresh program with
 * its script as the bootstrap module, then reads the results as Java values. Lua numbers arrive as
 * Double, booleans as Boolean and strings as String. One test also drives FileStorage from Java,
 * using a table built in the VM through ScriptApp.eval.
 */
package com.jallador.m2active.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jallador.m2active.ScriptApp;
import com.jallador.m2active.client.b.errors.ScriptException;
import com.jallador.m2active.client.bridge.FileStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.krka.kahlua.vm.LuaTable;

/**
 * Files, persisted tables, JSON, byte arrays and crypto, as scripts use them.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /**
     * Checks round trips through text and binary files, and a directory listing.
     */
    @Test
    public void filesWrittenAreReadBackAndListed() {
        // The whole script runs during start, so every global is already set when the assertions
        // below read it.
        ScriptApp.start("FileManager.newDir('internal/notes')\n"
                + "local f = FileManager.openFile('internal/notes/a.txt')\n"
                + "saved = f:save('hello\\nworld')\n"
                + "text = FileManager.openFile('internal/notes/a.txt'):load()\n"
                + "local b = FileManager.openFile('internal/notes/b.bin')\n"
                + "b:save(ByteArray.newFromHex('0x00ff10'))\n"
                + "refused = b:save('text')\n" // a string goes only to text files; the bytes stay
                + "bytes = b:load():toHex()\n"
                + "local list = FileManager.listDir('internal/notes')\n"
                + "listed = #list\n");
        // A save returns a numeric status, and 0 is what a successful save yields here.
        assertEquals(0.0, ScriptApp.global("saved"));
        assertEquals("hello\nworld", ScriptApp.global("text"));
        // The rejected save returns the nonzero status 4, and the bytes check below confirms the
        // file kept its earlier content.
        assertEquals(4.0, ScriptApp.global("refused"));
        // toHex returns lower-case digits with a "0x" prefix, the same form newFromHex accepted.
        assertEquals("0x00ff10", ScriptApp.global("bytes"));
        // The two files saved under internal/notes, a.txt and b.bin, give a count of 2.
        assertEquals(2.0, ScriptApp.global("listed"));
    }

    /**
     * Checks tables saved to a .luatable file through FileManager and FileStorage.
     */
    @Test
    public void nestedTablesPersistThroughFileManagerAndFileStorage() {
        // The table mixes strings, numbers, booleans, an array part, nesting and a ByteArray. The
        // check that sets same compares each of them after load.
        ScriptApp.start("local f = FileManager.openFile('internal/t.luatable')\n"
                + "saved = f:save({ name = 'x', n = 1.5, flag = false, list = { 1, 2, 'three' },\n"
                + "  nested = { deep = { ok = true } }, bytes = ByteArray.newFromHex('0x0102') })\n"
                + "local r = f:load()\n"
                + "same = r.name == 'x' and r.n == 1.5 and r.flag == false and #r.list == 3 and r.list[3] == 'three'\n"
                + "  and r.nested.deep.ok == true and r.bytes:toHex() == '0x0102'\n"
                + "local u = FileManager.openFile('internal/u.bin')\n" // { k = 'v' }, 'v' with unknown field 6
                + "u:save(ByteArray.newFromHex('0x0a0e0a0312016b120732027a7a120176'))\n"
                + "local ut = FileManager.openFile('internal/u.luatable')\n"
                + "ut:save(u)\n"
                + "unknown = ut:load().k\n");
        // unknown is set from a .luatable file that was saved from the file object u rather than
        // from a table. It must load back with k equal to "v".
        assertEquals(0.0, ScriptApp.global("saved"));
        assertEquals(Boolean.TRUE, ScriptApp.global("same"));
        assertEquals("v", ScriptApp.global("unknown"));

        // FileStorage is a singleton used straight from Java, outside any script.
        FileStorage storage = FileStorage.getInstance();
        // The table is built in the running VM, so it is a real LuaTable with both an array entry
        // and a keyed entry.
        storage.writeFile("payments", (LuaTable) ScriptApp.eval("return { { id = 'p1', qty = 2 }, done = true }"));
        assertTrue(storage.fileExists("payments"));
        LuaTable back = storage.readFile("payments");
        assertEquals(Boolean.TRUE, back.rawget("done"));
        // The array element is read back under the number key 1.0, because the VM keys arrays by
        // double.
        assertEquals(2.0, ((LuaTable) back.rawget(1.0)).rawget("qty"));
        // The first delete must succeed. The second, on a missing file, must throw
        // ScriptException, so fail is reached only if it does not. A failed assertFalse is an
        // AssertionError and is not caught here.
        try {
            storage.deleteFile("payments");
            assertFalse(storage.fileExists("payments"));
            storage.deleteFile("payments");
            fail("deleting a missing file throws");
        } catch (ScriptException expected) {
            assertFalse(storage.fileExists("payments"));
        }
    }

    /**
     * Checks JSON in both directions and the chain of ByteArray encodings.
     */
    @Test
    public void jsonAndByteArraysConvert() {
        // The base64, hex and utf8 globals are chained, each decoding the previous one, so utf8
        // must come back to the original text. long parses an array of 3000 "1," entries plus a
        // final "1", which is 3001 elements.
        ScriptApp.start("json = JSON.fromTable({ name = 'm2', list = { 1, 2, 3 }, obj = { flag = true } })\n"
                + "local t = JSON.toTable(json)\n"
                + "same = t.name == 'm2' and #t.list == 3 and t.list[2] == 2 and t.obj.flag == true\n"
                + "base64 = ByteArray.newFromUTF8('hello'):toBase64()\n"
                + "hex = ByteArray.newFromBase64(base64):toHex()\n"
                + "utf8 = ByteArray.newFromHex(hex):toUTF8()\n"
                + "long = #JSON.toTable('[' .. string.rep('1,', 3000) .. '1]')\n");
        // The JSON text is the failure message. Compact output without spaces is required for the
        // substring to match.
        assertTrue((String) ScriptApp.global("json"), ((String) ScriptApp.global("json")).contains("\"list\":[1,2,3]"));
        assertEquals(Boolean.TRUE, ScriptApp.global("same"));
        assertEquals("aGVsbG8=", ScriptApp.global("base64"));
        assertEquals("0x68656c6c6f", ScriptApp.global("hex"));
        assertEquals("hello", ScriptApp.global("utf8"));
        assertEquals(3001.0, ScriptApp.global("long"));
    }

    /**
     * Checks digest, RSA sign and verify, AES round trip and argument checking.
     */
    @Test
    public void cryptoDigestsSignsEncryptsAndChecksArguments() {
        // bad copies the signature and changes its first byte by one, modulo 256, so 255 wraps to
        // 0 and the value stays a byte. That single change must make validation fail.
        ScriptApp.start("local data = ByteArray.newFromUTF8('abc')\n"
                + "digest = Crypto.sha256Hash(data):toHex()\n"
                + "local keys = Crypto.generateRSAKeyPair(1024)\n"
                + "local sig = Crypto.sha1WithRsaSignature(data, keys.private)\n"
                + "valid = Crypto.validateSha1WithRsaSignature(sig, data, keys.public)\n"
                + "local bad = ByteArray.newFromHex(sig:toHex())\n"
                + "bad:set(1, (bad:get(1) + 1) % 256)\n"
                + "forged = Crypto.validateSha1WithRsaSignature(bad, data, keys.public)\n"
                + "local key = Crypto.generateSecureRandomByteArray(16)\n"
                + "aes = Crypto.aesDecrypt(Crypto.aesEncrypt(data, key), key):toUTF8()\n"
                + "local ok, err = pcall(Crypto.generateRSAKeyPair)\n"
                + "usage = err\n");
        // The SHA-256 of the three UTF-8 bytes of "abc", in toHex's 0x form.
        assertEquals("0xba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", ScriptApp.global("digest"));
        assertEquals(Boolean.TRUE, ScriptApp.global("valid"));
        assertEquals(Boolean.FALSE, ScriptApp.global("forged"));
        // Encrypting and decrypting with the same random 16-byte key must give back the UTF-8
        // text.
        assertEquals("abc", ScriptApp.global("aes"));
        // pcall catches the error from calling generateRSAKeyPair without its argument. The error
        // text must name the function and the argument-count problem.
        assertTrue(String.valueOf(ScriptApp.global("usage")),
                String.valueOf(ScriptApp.global("usage")).contains("generateRSAKeyPair: Incorrect number of arguments"));
    }
}
