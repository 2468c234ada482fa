/*
 * Returns a UI string for the device language, picked from a table with one row per message and
 * one column per language.
 */
package com.admixer.core;

import java.util.Locale;

public class LangResManager {
	static String[][] messageList = {
		{"닫기",		"OK",			"閉じる",				"关闭"},
		{"업데이트",		"Update Now",	"アップデート",			"更新"},
		{"닫기",			"Later",		"閉じる",				"关闭"},
		{"리뷰남기기",		"Rate Now",		"レビューを書く",			"发表评论"},
		{"열기",			"Open",			"開く",					"开盘"},
		{"다운로드",		"Install",		"ダウンロード",			"下载"},
		{"취소",			"Later",		"キャンセル",				"取消"},
		{"오늘 더 이상 보지 않기",	"Don't show this message again today", "今日はもう表示しない", "今天, 要停止"},
		{"T-Store 클라이언트가 설치되어 있지 않습니다.",	"No T-Store Client", "No T-Store Client", "No T-Store Client"},
	};

	public enum MsgId {
		OK,
		Update,
		Close,
		Review,
		Open,
		Download,
		Cancel,
		NotToday,
		NoTStore
	}

	public static String getMessage(MsgId msgId) {
		// The enum order must match the table's row order, because the ordinal is used directly as
		// the row index.
		int msgIndex = msgId.ordinal();
		int langIndex = getLanguageIndex();
		return messageList[msgIndex][langIndex];
	}
	
	static int getLanguageIndex() {
		final Locale locale = Locale.getDefault();
		final String code = locale.getLanguage();
		if (code.startsWith("ko"))
			return 0;
		if (code.startsWith("ja"))
			return 2;
		if (code.startsWith("zh"))
			return 3;
		// Any language other than Korean, Japanese or Chinese falls back to the English column.
		return 1;
	}
}
