/* Part of the stand-in (stubs/) of the game: a seeded source of random numbers. */
package net.minecraft.util;

import java.util.Random;

/**
 * Unlike the game's RandomSource, this stub has no setSeed, fork or nextGaussian.
 */
public interface RandomSource {
    int nextInt(int bound);
    long nextLong();
    double nextDouble();
    float nextFloat();
    boolean nextBoolean();

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override public int nextInt(int bound) { return random.nextInt(bound); }
            @Override public long nextLong() { return random.nextLong(); }
            @Override public double nextDouble() { return random.nextDouble(); }
            @Override public float nextFloat() { return random.nextFloat(); }
            @Override public boolean nextBoolean() { return random.nextBoolean(); }
        };
    }

    static RandomSource create() { return create(new Random().nextLong()); }
}
