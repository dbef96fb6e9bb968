/*
 * Stand-in for the JMat library's org.jmat.data.Matrix, which no package registry serves: a dense
 * matrix with only the members GenSynData calls.
 */
package org.jmat.data;

public class Matrix {
	private final int rows;
	private final int columns;
	private final double[][] values;

	public Matrix(int rows, int columns) {
		this.rows = rows;
		this.columns = columns;
		values = new double[rows][columns];
	}

	public int getRowDimension() {
		return rows;
	}

	public int getColumnDimension() {
		return columns;
	}

	public double get(int i, int j) {
		return values[i][j];
	}

	public void set(int i, int j, double value) {
		values[i][j] = value;
	}
}
