package com.dormerel.android.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * 文本文件的字符集，detect 从文件开头的字节判断。
 */
public enum Encoding {
	GBK("GBK"), UTF8("UTF-8"), UTF16LE("UTF-16LE"), UTF16BE("UTF-16BE");

	private static final int SAMPLE_SIZE = 8192;

	private final String name;

	private Encoding(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** 字节序标记的长度（UTF-8 为3，UTF-16 为2），没有时为0 */
	public static int bomLength(byte[] b, int len) {
		if (len >= 3 && (b[0] & 0xff) == 0xef && (b[1] & 0xff) == 0xbb && (b[2] & 0xff) == 0xbf) {
			return 3;
		}
		if (len >= 2 && (((b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xfe) || ((b[0] & 0xff) == 0xfe && (b[1] & 0xff) == 0xff))) {
			return 2;
		}
		return 0;
	}

	public static Encoding detect(File file) throws IOException {
		byte[] buf = new byte[SAMPLE_SIZE];
		FileInputStream in = new FileInputStream(file);
		int len = 0;
		try {
			int n;
			while (len < buf.length && (n = in.read(buf, len, buf.length - len)) != -1) {
				len += n;
			}
		} finally {
			FileUtil.closeCloseable(in);
		}
		return detect(buf, len);
	}

	/**
	 * 有字节序标记时按标记；没有时，含0字节的是UTF-16（0多在偶数位为BE，奇数位为LE，
	 * GBK和UTF-8文本没有0字节），含多字节字符的合法UTF-8为 UTF8，其余（包括纯ASCII）为 GBK。
	 */
	public static Encoding detect(byte[] b, int len) {
		if (bomLength(b, len) == 3) {
			return UTF8;
		}
		if (bomLength(b, len) == 2) {
			return (b[0] & 0xff) == 0xff ? UTF16LE : UTF16BE;
		}
		int evenZeros = 0, oddZeros = 0;
		for (int i = 0; i < len; i++) {
			if (b[i] == 0) {
				if (i % 2 == 0) {
					evenZeros++;
				} else {
					oddZeros++;
				}
			}
		}
		if (evenZeros + oddZeros > 0) {
			return evenZeros > oddZeros ? UTF16BE : UTF16LE;
		}
		return isUtf8(b, len) ? UTF8 : GBK;
	}

	private static boolean isUtf8(byte[] b, int len) {
		boolean multiByte = false;
		int i = 0;
		while (i < len) {
			int c = b[i] & 0xff;
			int follow;
			if (c < 0x80) {
				follow = 0;
			} else if (c >= 0xc2 && c <= 0xdf) {
				follow = 1;
			} else if (c >= 0xe0 && c <= 0xef) {
				follow = 2;
			} else if (c >= 0xf0 && c <= 0xf4) {
				follow = 3;
			} else {
				return false;
			}
			for (int k = 1; k <= follow; k++) {
				if (i + k >= len) {
					// 样本末尾被截断的字符
					return multiByte;
				}
				if ((b[i + k] & 0xc0) != 0x80) {
					return false;
				}
			}
			multiByte |= follow > 0;
			i += follow + 1;
		}
		return multiByte;
	}
}
