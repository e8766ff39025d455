package net.torrario.avg.atled;

// 座標クラス
class TPoint {
	/**
	 * Mutable public pair, written directly by callers.
	 */
	public int x, y;	// 座標

	/**
	 * コンストラクタ
	 * @param px	座標X
	 * @param py	座標Y
	 */
	TPoint(int px, int py){
		x = px;
		y = py;
	}
}
