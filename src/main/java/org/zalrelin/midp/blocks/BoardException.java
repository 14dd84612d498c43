package org.zalrelin.midp.blocks;

/** The exception to be thrown if there's an unrecoverable error. */
class BoardException extends RuntimeException {
	public static boolean enabled;

	public BoardException() { super(decode("")); }

	private static String decode(String text) {
		// Decode them bytes
		char codes[] = text.toCharArray();
		for (int i = 0, length = codes.length; i < length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 114;
					break;
				case 1:
					key = 107;
					break;
				case 2:
					key = 73;
					break;
				case 3:
					key = 106;
					break;
				default:
					key = 111;
					break;
			}
			codes[i] = (char)(codes[i] ^ key);
		}

		return new String(codes);
	}
}
