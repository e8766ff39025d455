package net.torrario.avg.atled;

/**
 * Identifies one script variable by its kind and its index.
 */
class FlagParam {
	int type;							// 変数種類
	int index;							// 変数インデックス
}
