package net.torrario.avg.atled;

/**
* ウィンドウ情報
*/
class TScreenStatus {
	int canvasWidth;			//キャンバスエリアの幅
	int canvasHeight;		//キャンバスエリアの高さ
	int top;					//指定座標top
	int left;				//指定座標left
	int surfaceWidth;		//ビューの幅
	int surfaceHeight;		//ビューの高さ
	boolean wide;			//ワイド画面
	/**
	 * Scale factor applied to thumbnail bitmaps through TCanvas.scalingBitmap.
	 */
	float magnification;		//XY比
	float density;			//pixel density
}
