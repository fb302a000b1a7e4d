package parser;

public class jPDBMath {

	/**
	 * Returns the signed torsion angle in degrees, in the range -180 to 180, for four consecutive
	 * atoms.
	 */
	public static float getDihedralAngle(jPDBAtom.jAtomItem iAtom1, jPDBAtom.jAtomItem iAtom2,
			jPDBAtom.jAtomItem iAtom3, jPDBAtom.jAtomItem iAtom4) throws Exception {

		float fDistance1 = 0;
		float fDistance2 = 0;
		float fDistance3 = 0;
		float fResult = 0;

		float[] fRR1 = new float[3];
		float[] fRR2 = new float[3];
		float[] fRR3 = new float[3];

		/* compute lengths of sides */
		for (int k = 0; k < 3; k++) {
			fRR1[k] = iAtom2.getValue(k) - iAtom1.getValue(k);
			fRR2[k] = iAtom3.getValue(k) - iAtom2.getValue(k);
			fRR3[k] = iAtom4.getValue(k) - iAtom3.getValue(k);
			fDistance1 += Math.pow(fRR1[k], 2);
			fDistance2 += Math.pow(fRR2[k], 2);
			fDistance3 += Math.pow(fRR3[k], 2);
		}

		fDistance1 = (float) Math.sqrt(fDistance1);
		fDistance2 = (float) Math.sqrt(fDistance2);
		fDistance3 = (float) Math.sqrt(fDistance3);

		// Any bond longer than 10 units is treated as a chain break and rejected with an
		// exception.
		if (fDistance1 > 10.0
				|| fDistance2 > 10.0
				|| fDistance3 > 10.0) {
			throw new Exception("Fragmented!");
		}

		/* compute cross product n1 = R1 x R2 */
		float[] n1 = new float[3];
		n1[0] = fRR1[1] * fRR2[2] - fRR1[2] * fRR2[1];
		n1[1] = fRR1[2] * fRR2[0] - fRR1[0] * fRR2[2];
		n1[2] = fRR1[0] * fRR2[1] - fRR1[1] * fRR2[0];

		/* compute cross product n2 = R2 x R3 */
		float[] n2 = new float[3];
		n2[0] = fRR2[1] * fRR3[2] - fRR2[2] * fRR3[1];
		n2[1] = fRR2[2] * fRR3[0] - fRR2[0] * fRR3[2];
		n2[2] = fRR2[0] * fRR3[1] - fRR2[1] * fRR3[0];

		// With collinear atoms a normal is zero, the division gives NaN and the result is NaN.
		float cosAlpha = (n1[0] * n2[0] + n1[1] * n2[1] + n1[2] * n2[2])
				/ (float) Math.sqrt((n1[0] * n1[0] + n1[1] * n1[1] + n1[2]
						* n1[2])
						* (n2[0] * n2[0] + n2[1] * n2[1] + n2[2] * n2[2]));
		// Rounding can push the cosine just past -1 or 1, where the arc cosine is NaN.
		cosAlpha = Math.max(-1f, Math.min(1f, cosAlpha));

		/* compute cross product scal = n1 x n2 */
		float[] scal = new float[3];
		scal[0] = n1[1] * n2[2] - n1[2] * n2[1];
		scal[1] = n1[2] * n2[0] - n1[0] * n2[2];
		scal[2] = n1[0] * n2[1] - n1[1] * n2[0];

		// build the dot product
		float ss = scal[0] * fRR2[0] + scal[1] * fRR2[1] + scal[2] * fRR2[2];

		// The sign of ss supplies the sign; an ss of 0 (0 or 180 degrees) counts as positive.
		// Math.acos(-1.0) is pi, converting radians to degrees.
		fResult = (float) ((ss < 0 ? -1 : 1) * Math.acos(cosAlpha) * 180.0 / Math
				.acos(-1.0));

		return fResult;
	}
}
