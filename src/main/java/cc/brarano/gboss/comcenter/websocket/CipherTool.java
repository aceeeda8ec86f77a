/*
 * Frames a byte payload for transport and unframes it, with optional zlib compression and a
 * per-byte bit shuffle. Encode writes destion as 0xFE, 0x10, a compress flag, an encrypt flag, two
 * length bytes, two zero bytes, the payload from offset 8, and a CRC32C of everything before it in
 * the last four bytes. Decode checks the marker, length and checksum, then undoes the steps in
 * reverse order, unshuffling before decompressing. Encode replaces source with the processed
 * bytes, so each instance suits one call.
 */
package cc.brarano.gboss.comcenter.websocket;

import cc.brarano.lib.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.zip.DataFormatException;

public class CipherTool {

    private byte[] source;
    public byte[] destion;
    public static int[] EN_KEY = new int[8];  //加密密钥
    public static int[] DE_KEY = new int[8];  //解密密钥

    static{
        EN_KEY[0] = 7;
        EN_KEY[1] = 2;
        EN_KEY[2] = 5;
        EN_KEY[3] = 4;
        EN_KEY[5] = 1;
        EN_KEY[6] = 3;
        EN_KEY[7] = 6;

        DE_KEY[0] = 4;
        DE_KEY[1] = 5;
        DE_KEY[2] = 1;
        DE_KEY[3] = 6;
        DE_KEY[4] = 3;
        DE_KEY[5] = 2;
        DE_KEY[6] = 7;
    }


    public CipherTool(byte[] src) {
        source = src;
        destion = null;
    }

    public static byte Decryption(byte nSrc) {
        byte nDst = 0;
        byte nBit = 0;

        for ( int i = 0; i < 8; ++i ) {
            // Example: an entry of 3 at index i copies bit 3 of nSrc into bit i of the result.
            nBit = (byte) (1 << DE_KEY[i]);
            if ( ( nSrc & nBit ) != 0 )
                nDst |= (1 << i);
        }

        return nDst;
    }


    public static byte Encryption(byte nSrc) {
        byte nDst = 0;
        byte nBit = 0;
        for(int i = 0; i < 8; ++i ) {
            nBit = (byte) (1 << EN_KEY[i] );
            if ( ( nSrc & nBit ) != 0 )
                nDst |= (1 << i);
        }
        return nDst;
    }

    public static byte[] Decryption(byte[] src) {
        byte[] dst = new byte[src.length];
        for (int i = 0; i < src.length; i++) {
            dst[i] = Decryption(src[i]);
        }
        return dst;
    }

    /**
     * Returns null instead of throwing for an out-of-range slice; Decode uses it to skip the
     * 8-byte header and the 4-byte checksum.
     */
    public static byte[] Decryption(byte[] src, int start, int length) {
        if (start < 0 || length < 0 || start+length > src.length) {
            return null;
        }

        byte[] dst = new byte[length];
        for (int i = 0; i < length; i++) {
            dst[i] = Decryption(src[start+i]);
        }
        return dst;
    }

    public static byte[] Encryption(byte[] src){
        byte[] dst=new byte[src.length];
        for(int i=0;i<src.length;i++) {
            dst[i] = Encryption(src[i]);
        }
        return dst;
    }

    /**
     * Each shuffled byte becomes one char, and negative bytes sign-extend to chars above 0xFF00;
     * the string Decryption keeps only the low 8 bits, so the pair round-trips. Blank input
     * returns an empty string.
     */
    public static String Encryption(String source) throws UnsupportedEncodingException {
        if (source.trim().equals("")){
            return "";
        }
        byte[] src=source.getBytes("UTF-8");
        byte dst;
        StringBuilder sbb=new StringBuilder();
        for(int i=0;i<src.length;i++){
            dst=Encryption(src[i]);
            sbb.append((char)dst);
        }
        return sbb.toString();
    }

    public static String Decryption(String source) throws UnsupportedEncodingException {
        if (source.trim().equals("")){
            return "";
        }
        byte[] dst = new byte[source.length()];
        for (int i=0; i<dst.length; i++) {
            dst[i] = Decryption((byte) source.charAt(i));
        }
        return new String(dst, "UTF-8");
    }

    public int  Decode(){
        int ret=-1;
        if(source.length<=12){
            return ret;
        }
        if(source[0]!=(byte)0xFE){
            return ret;
        }
        // The length field must equal the received size, which rejects truncated or joined frames.
        int nlen=Util.getShort(source,4);
        if(nlen!=source.length){
            return ret;
        }
        int crc32c=(int)Util.CRC32C(source,0,source.length-4);
        int crc32s=Util.getInt(source,source.length-4);
        if(crc32c != crc32s){
            return ret;
        }
        if(source[3]==1){//encryption
            destion=Decryption(source,8,source.length-12);
        }else{
            destion=new byte[source.length-12];
            System.arraycopy(source, 8, destion, 0, source.length-12);
        }
        try {
            if (source[2] == 1) {//compress
                destion = Util.ZlibDecompress(destion);
            }
        } catch (DataFormatException e) {
            e.printStackTrace();
            return ret;
        }
        return 0;
    }

    public int  Encode(boolean compress,boolean encrypt){
        int ret=-1;
        if(source==null || source.length<=0){
            return ret;
        }
        // Payloads under 256 bytes are sent uncompressed and flagged 0, so Decode will not try to
        // inflate them.
        if(source.length<256){
            compress=false;
        }
        if(compress){
            source = Util.ZlibCompress(source);
        }
        if(encrypt){
            source = Encryption(source);
        }

        // Example: a 10-byte payload gives totallength 22, written as 0x00 0x16 at offsets 4 and
        // 5, with the CRC in bytes 18 to 21.
        int totallength=source.length+12;
        destion=new byte[totallength];
        destion[0]=(byte)0xFE;
        destion[1]=(byte)0x10;
        destion[2]=(byte)(compress?1:0);
        destion[3]=(byte)(encrypt?1:0);
        destion[4]=(byte)((totallength>>8)&0xFF);
        destion[5]=(byte)(totallength&0xFF);
        System.arraycopy(source,0,destion,8,source.length);

        long crc32=Util.CRC32C(destion,0,destion.length-4);
        destion[source.length+8]=(byte)((crc32>>24)&0xFF);
        destion[source.length+9]=(byte)((crc32>>16)&0xFF);
        destion[source.length+10]=(byte)((crc32>>8)&0xFF);
        destion[source.length+11]=(byte)(crc32&0xFF);
        return 0;
    }
}
