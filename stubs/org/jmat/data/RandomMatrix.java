/*
 * Stand-in for the JMat library's org.jmat.data.RandomMatrix, which no package registry serves: a
 * matrix that MatlabSyntax.unifRnd fills with random draws.
 */
package org.jmat.data;

public class RandomMatrix extends Matrix {
	public RandomMatrix(int rows, int columns) {
		super(rows, columns);
	}
}
