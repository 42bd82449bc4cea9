/*
 * Stateless arithmetic for decoration: a density-scaled chance test, a tally of passing random
 * rolls, and a rotation-aware shift from a center to a corner.
 */
package hu.taldenex.reccomplex;

import java.util.Random;

public final class DecorationMath {

	public static boolean replaceAttempt(double roll, double replaceRate, double density) {
		// With roll in [0,1) this passes with probability r·d/(1+r·d), so rate 1 and density 1
		// need a roll above 0.5. A rate or density of zero or below never passes.
		return replaceRate > 0 && density > 0 && roll * (1 + replaceRate * density) > 1;
	}

	public static int amount(Random random, double replaceRate, double density, int attempts) {
		int count = 0;
		for (int i = 0; i < attempts; i++)
			if (replaceAttempt(random.nextDouble(), replaceRate, density))
				count++;
		return count;
	}

	// Converts a center position into the corner position of a rotated structure.
	public static int[] fromCenter(int posX, int posZ, int sizeX, int sizeZ, int rot) {
		if (rot < 0 || rot > 3 || sizeX < 1 || sizeZ < 1)
			throw new IllegalArgumentException("Invalid source center");
		int rotSizeX = rot % 2 == 0 ? sizeX : sizeZ;
		int rotSizeZ = rot % 2 == 0 ? sizeZ : sizeX;
		int borderX = rot == 1 ? -(sizeZ - 1) : rot == 2 ? -(sizeX - 1) : 0;
		int borderZ = rot == 2 ? -(sizeZ - 1) : rot == 3 ? -(sizeX - 1) : 0;
		// Example: size 5 by 3, rotation 0, center (10,10) gives corner (8,9).
		return new int[] { posX - rotSizeX / 2 - borderX, posZ - rotSizeZ / 2 - borderZ };
	}
}
