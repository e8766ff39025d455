/*
 * Holds an operator code with pos and size; STRNEG, STRNOT and STRINV pair with the codes NEG, NOT
 * and INV.
 */
package net.torrario.avg.atled;

class Operator {
	static final String		STRNEG = "neg";		// 単項マイナス
	static final String		STRNOT = "!";		// 否定
	static final String		STRINV = "~";		// ビット反転
	static final int			NEG = 1;
	static final int			NOT = 2;
	static final int			INV = 3;

	int						operator;
	int						pos;
	int						size;
}
