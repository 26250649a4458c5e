package com.fenmeno.cycling.model;

import com.fenmeno.cycling.type.TimeAndDistance;
import com.fenmeno.cycling.type.TripV3;

/**
 * ファイル及びストレージを操作するためのインターフェース
 *
 */
public interface FileIf {
	/** ファイルタイプ */
	public enum FileType {
		/** トリップファイル */
		Trip,
		/** トラックファイル */
		Track,
		/** サムネイルファイル */
		Thumbnail,
	}

	/***********************************************************************
	 * 全てのファイルを消去する
	 */
	void clearAll();
	/***********************************************************************
	 * ストレージを準備する
	 */
	void prepareFile(String name);
	/***********************************************************************
	 * ファイル名を解決する
	 */
	String resolveFileName(String fileName);
	/***********************************************************************
	 * フルパスを取得する
	 */
	String getFilePath(String fileName);
	/***********************************************************************
	 * ファイルを削除する
	 */
	void deleteFile(String filePath);
	/***********************************************************************
	 * 時間と距離を読み出す
	 */
	TimeAndDistance readTimeAndDistance(String path);
	/***********************************************************************
	 * トリップを保存する
	 */
	void saveTrip(TripV3 trip);
	/***********************************************************************
	 * ファイル名を生成する
	 */
	String buildFileName(long time, char identifier, boolean trailer, FileType fileType);
	/***********************************************************************
	 * トリップファイル名を生成する
	 */
	String buildTripFileName(TripV3 trip);
	/***********************************************************************
	 * ファイルを一覧する
	 */
	String[] listFiles(boolean withTrailer, String sortCondition);
}
