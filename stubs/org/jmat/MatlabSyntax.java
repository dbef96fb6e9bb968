/*
 * Stand-in for the JMat library's org.jmat.MatlabSyntax, which no package registry serves: the
 * uniform draw, transpose and matrix product that GenSynData calls.
 */
package org.jmat;

import java.util.Random;

import org.jmat.data.Matrix;
import org.jmat.data.RandomMatrix;

public class MatlabSyntax {
	private static final Random random = new Random();

	/**
	 * A rows x columns matrix of independent draws, uniform in [min, max).
	 */
	public static RandomMatrix unifRnd(int rows, int columns, double min, double max) {
		RandomMatrix m = new RandomMatrix(rows, columns);
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				m.set(i, j, min + (max - min) * random.nextDouble());
			}
		}
		return m;
	}

	public static Matrix t(Matrix a) {
		Matrix m = new Matrix(a.getColumnDimension(), a.getRowDimension());
		for (int i = 0; i < a.getRowDimension(); i++) {
			for (int j = 0; j < a.getColumnDimension(); j++) {
				m.set(j, i, a.get(i, j));
			}
		}
		return m;
	}

	public static Matrix times(Matrix a, Matrix b) {
		Matrix m = new Matrix(a.getRowDimension(), b.getColumnDimension());
		for (int i = 0; i < a.getRowDimension(); i++) {
			for (int j = 0; j < b.getColumnDimension(); j++) {
				double sum = 0;
				for (int k = 0; k < a.getColumnDimension(); k++) {
					sum += a.get(i, k) * b.get(k, j);
				}
				m.set(i, j, sum);
			}
		}
		return m;
	}
}
