/*
 * Encrypts and decrypts byte data with textbook modular exponentiation, reading byte arrays as
 * little-endian unsigned integers. encryptBinary first appends a 0x01 marker byte. It then cuts
 * the resulting number into (key_length - 1)-bit chunks with subint, raises each chunk to exp
 * modulo modulus, and stores each result in a fixed-width little-endian block. decryptBinary
 * reverses this block by block, shifts each result back to its bit position, and checks and strips
 * the marker. The String methods wrap these with the platform default charset and Base64.
 */
package cmcc.js.rdc.common.cipher;

import java.io.IOException;
import java.math.BigInteger;

// Encrypt/Decrypt algorithm RSA

public class Crypt_RSA {

	/**
	 * Reverses the array so index 0 becomes least significant, then reads it as unsigned; e.g.
	 * {0x01, 0x02} gives 0x0201 = 513. Null or empty input gives zero.
	 */
	public static BigInteger bin2int(byte[] bin_data) { // convert byte-array to BigInt
		if (bin_data == null || bin_data.length == 0) {
			return BigInteger.ZERO;
		}
		byte[] data_be = new byte[bin_data.length];

		for (int i = bin_data.length - 1; i >= 0; i--) {
			data_be[bin_data.length - i - 1] = bin_data[i];
		}
		return (new BigInteger(1, data_be));
	}
	
	/**
	 * Output is toByteArray reversed into little-endian order, so it can end with an extra 0x00
	 * sign byte when the top bit is set; e.g. 128 gives {0x80, 0x00}.
	 */
	public static byte[] int2bin(BigInteger bi_data) { // convert BigInt to byte-array
		byte[] tmp = bi_data.toByteArray();
		byte[] res = new byte[tmp.length];
		
		for (int i = (tmp.length - 1); i >= 0; i--) {
			res[tmp.length - i - 1] = tmp[i];
		}
		return res;
	}
	
	public static BigInteger str2int(String str) {
		return bin2int(str.getBytes());
	}
	
	public static String int2str(BigInteger bi_data) { // convert BigInt to String
		return new String(int2bin(bi_data));
	}
	
	/**
	 * Returns bits start to start+len-1 of num. Shifting by start%8 first aligns the wanted bits
	 * to a byte boundary, so whole bytes from start/8 can be copied and the top byte masked. E.g.
	 * start=10, len=12: shift by 2, copy 2 bytes from index 1, keep the low 4 bits of the second.
	 */
	public static BigInteger subint(BigInteger num, int start, int len) {
		int start_byte = start / 8;
		int start_bit = start % 8;

		int byte_length = len / 8;
		int bit_length = len % 8;
		if (bit_length != 0) {
			byte_length++;
		}
		num = num.shiftRight(start_bit);
		byte[] byte_num = int2bin(num);
		byte[] sub_bin = new byte[byte_length];
		
		for (int i = 0; i < byte_length; i++) {
			sub_bin[i] = (byte) 0;
		}
		// Bytes that would lie past the end of num stay zero in sub_bin.
		int copy_len = byte_num.length - start_byte;
		if (byte_length <= copy_len) {
			copy_len = byte_length;
		}
		System.arraycopy(byte_num, start_byte, sub_bin, 0, copy_len);
		sub_bin[byte_length - 1] &= ((1 << bit_length) - 1);
		return bin2int(sub_bin);
	}
	
	
	public static String encrypt(String plain_str, String exp_str, String modulus_str, int key_length)
	{
		return new String(Base64.encodeBytes(encryptBinary(plain_str.getBytes(), exp_str, modulus_str, key_length)));
	}
	
	
	public static byte[] encryptBinary(byte[] plain_data, String exp_str, String modulus_str, int key_length) { // RSA encrypt function
		byte [] plain_new = new byte[plain_data.length + 1];
		System.arraycopy(plain_data, 0, plain_new, 0, plain_data.length);
		// The marker becomes the most significant byte, so trailing zero bytes of the input still
		// count in bitLength and survive decryption, where the marker is checked and removed.
		plain_new[plain_data.length] = 1;
		
		BigInteger plain_bi = bin2int(plain_new);
		BigInteger exp_bi = new BigInteger(exp_str);
		BigInteger modulus_bi = new BigInteger(modulus_str);
		
		int data_len = plain_bi.bitLength();
		// Chunks are one bit shorter than key_length, so each chunk value is below
		// 2^(key_length-1). With key_length 1024 this gives 1023-bit chunks and 128-byte blocks,
		// so a 2000-bit input yields 2 blocks, 256 bytes.
		int chunk_len = key_length - 1;
		int block_len = (int) Math.ceil(chunk_len / 8.0);
		int curr_pos = 0;
		int data_pos = 0;
		
		int total_len = (int) Math.ceil((double) (data_len) / chunk_len) * block_len;
		byte[] enc_data = new byte[total_len];
		
		byte[] all_zero = new byte [block_len];
		for (int i = 0; i < block_len; i++) all_zero[i] = 0;
		
		while (curr_pos < data_len) {
			BigInteger tmp = subint(plain_bi, curr_pos, chunk_len);
			tmp = tmp.modPow(exp_bi, modulus_bi);
			byte[] b_tmp = int2bin(tmp);

			System.arraycopy(b_tmp, 0, enc_data, data_pos, Math.min(b_tmp.length, block_len)); // a sign byte of toByteArray may stand past the block
			
			// Zero-fills the block's high bytes when the result is short, keeping every block
			// exactly block_len bytes wide.
			if (b_tmp.length < block_len) {
				System.arraycopy(all_zero, 0, enc_data, data_pos + b_tmp.length, block_len - b_tmp.length);	
			}
			
			curr_pos += chunk_len;
			data_pos += block_len;
		}
		return enc_data;
	}
	
	
	public static String decrypt(String enc_data, String exp_str, String modulus_str, int key_length) // RSA decrypt function
	{
		byte[] t = null;
		try {
			t = decryptBinary(Base64.decode(enc_data), exp_str, modulus_str, key_length);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null comes back when the Base64 decode throws or the marker check fails.
		if (t == null) return null;
		return new String(t);
	}
	
	public static byte[] decryptBinary(byte[] enc_data, String exp_str, String modulus_str, int key_length) // RSA decrypt function
	{		
		BigInteger exp_bi = new BigInteger(exp_str);
		BigInteger modulus_bi = new BigInteger(modulus_str);
		
		int data_len = enc_data.length;
		int chunk_len = key_length - 1;
		int block_len = (int) Math.ceil(chunk_len / 8.0);
		int curr_pos = 0;
		int bit_pos = 0;
		
		BigInteger plain_bi = BigInteger.ZERO;
		
		int size;
		while (curr_pos < data_len) {
			// The last block may be shorter than block_len.
			size = block_len;
			if (curr_pos + block_len > data_len) {
				size = data_len - curr_pos;
			}
			byte[] b_tmp = new byte[size];
			System.arraycopy(enc_data, curr_pos, b_tmp, 0, size);
			
			BigInteger bi_tmp = bin2int(b_tmp);
			bi_tmp = bi_tmp.modPow(exp_bi, modulus_bi);
			// Each decrypted chunk is put back at its bit offset, a multiple of chunk_len, which
			// rebuilds the marked plaintext number.
			plain_bi = plain_bi.add((bi_tmp.shiftLeft(bit_pos)));			
			curr_pos += block_len;
			bit_pos += chunk_len;
		}
		byte[] result = int2bin(plain_bi);
		// The most significant byte must be the 0x01 marker added by encryptBinary; any other
		// value means the key or the data does not match, and null is returned.
		int tail = (int) (result[result.length-1]);
		if (tail != 1) {
			return null;
		} else {
			byte[] finalRes = new byte[result.length-1];
			System.arraycopy(result, 0, finalRes, 0, result.length-1);
			return finalRes;
		}		
	}
}
