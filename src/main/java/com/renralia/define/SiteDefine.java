package com.renralia.define;

/**
 * ゲーム固有の設定値を定義します。
 */
public class SiteDefine {

	/** コンテンツロード時のエラーページ */
    public static final String ERROR_HTML =
"<html><head><meta http-equiv=\"Content-type\" content=\"text/html; charset=UTF-8\" /><title></title>"
+ "<style type=\"text/css\">body {"
+ "margin: 0% 0% 0% 0%;-webkit-user-select: none;font-family: \"メイリオ\", Meiryo, Verdana, \"游ゴシック\", YuGothic, \"ヒラギノ角ゴ ProN W3\", \"Hiragino Kaku Gothic ProN\", sans-serif;"
+ "background-color: #191819;color: #FFFFFF;"
+ "-webkit-touch-callout: none;-webkit-user-select: none;"
+ "}"
+ "</style></head>"
+ "<body>"
+ "通信に失敗しました。"
+ "<br />電波の良い所で再度お試しください。"
+ "<br /><br />タイトル画面への遷移は <a href=\"unity:UnitBoot\">こちら</a>"
+ "</body></html>";

}
