/*
 * For each name, sets HASHES bits chosen by double hashing of its hashCode. mightContain
 * recomputes the same bits and answers false as soon as one of them is clear.
 */
package org.eclipse.lemminx.extensions.index;

import java.util.Collection;

/**
 * An immutable Bloom filter over the names of one indexed file: {@link #mightContain} is true for
 * every name the filter was created with and, rarely, for others. Nothing changes after creation,
 * so any number of threads may read it.
 */
public final class BloomFilter {

	/** Bits per name and hash functions per name: about 1 % false positives. */
	private static final int BITS_PER_NAME = 10;
	private static final int HASHES = 7;

	private final long[] bits;
	private final int size;

	private BloomFilter(int size) {
		this.size = size;
		// Rounded up to whole longs: 1000 bits give (1000 + 63) / 64 = 16 words.
		this.bits = new long[(size + 63) / 64];
	}

	public static BloomFilter create(Collection<String> names) {
		// At least 64 bits: 3 names give max(64, 30) = 64, and 100 names give 1000.
		BloomFilter filter = new BloomFilter(Math.max(64, names.size() * BITS_PER_NAME));
		for (String name : names) {
			int h1 = name.hashCode();
			int h2 = secondHash(h1);
			for (int i = 0; i < HASHES; i++) {
				int bit = filter.bitIndex(h1, h2, i);
				// bit >>> 6 picks the word, and the long shift uses only the low six bits of bit,
				// which is its place within that word.
				filter.bits[bit >>> 6] |= 1L << bit;
			}
		}
		return filter;
	}

	public boolean mightContain(String name) {
		if (name == null) {
			return false;
		}
		int h1 = name.hashCode();
		int h2 = secondHash(h1);
		for (int i = 0; i < HASHES; i++) {
			int bit = bitIndex(h1, h2, i);
			if ((bits[bit >>> 6] & (1L << bit)) == 0) {
				return false;
			}
		}
		return true;
	}

	/** The i-th bit of a name, by double hashing: h1 + i * h2, kept non-negative. */
	private int bitIndex(int h1, int h2, int i) {
		// floorMod keeps the index in [0, size) even when h1 + i * h2 overflows to a negative int.
		return Math.floorMod(h1 + i * h2, size);
	}

	/** A second hash, mixed from the first. */
	private static int secondHash(int h) {
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		return h ^ (h >>> 13);
	}
}
